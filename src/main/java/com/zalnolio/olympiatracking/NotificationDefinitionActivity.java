/*
 * Builds an editing screen for one notification definition and saves it into the application's
 * shared cache. onCreate loads units and definitions from disk and either finds the definition
 * named in the launching Intent or starts a blank one. It then derives the unit-type choices and
 * the reason-code tables. A single ListView shows seven field rows plus an action-button row.
 * Tapping a row opens a dialog fragment whose callback writes into mDefinition and calls
 * refreshDisplay, so the rows are always re-read from that one object. verifyNotification gates
 * every save path, and saveNotification writes the whole definition list back to disk.
 */
package com.zalnolio.olympiatracking;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalnolio.olympiatracking.DialogFragments.CheckboxesDialogFragment;
import com.zalnolio.olympiatracking.DialogFragments.GetTextDialogFragment;
import com.zalnolio.olympiatracking.DialogFragments.HourDialogFragment;
import com.zalnolio.olympiatracking.DialogFragments.MessageDialogFragment;
import com.zalnolio.olympiatracking.DialogFragments.UnitTypeDialogFragment;
import com.zalnolio.olympiatracking.DialogFragments.YesNoDialogFragment;
import com.zalnolio.starcomonlineservices.Globals;
import com.zalnolio.starcomonlineservices.StarcomDataCache;
import com.zalnolio.starcomonlineservices.StarcomNotificationDefinition;
import com.zalnolio.starcomonlineservices.StarcomUnit;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

public class NotificationDefinitionActivity extends AppCompatActivity
		implements AdapterView.OnItemClickListener {
	
	/**
	 * Definition being edited; every display and edit method reads or writes it. It is set to null
	 * only after a delete, and the adapter then binds no rows.
	 */
	private StarcomNotificationDefinition mDefinition = null;
	/**
	 * Adapter for the single ListView that makes up the whole screen; refreshDisplay on it redraws
	 * every row from mDefinition.
	 */
	private final DefinitionListAdapter mListAdapter = new DefinitionListAdapter();
	/**
	 * Seven localized weekday names, with index 0 matching the first entry of the definition's
	 * enabledWeekDays array; used both as checkbox labels and in the days summary.
	 */
	private String[] mDayNames;
	/**
	 * Application-wide cache holding the unit list and the saved definition list; this activity
	 * mutates its notificationDefinitions and persists them.
	 */
	private StarcomDataCache mCache;
	/**
	 * Maps dialog position to unit type code. Keys are 0..n-1 in insertion order, so keyAt(i)
	 * equals i and valueAt(i) is the type shown at position i.
	 */
	private final SparseIntArray mUnitsTypesMap = new SparseIntArray();
	/**
	 * Labels for the unit type dialog, parallel to mUnitsTypesMap positions; it stays null if
	 * findUnitTypes returns before building it.
	 */
	private CharSequence [] mUnitTypeNames;
	/**
	 * Maps reason checkbox position to the reason code stored in enabledReasons, rebuilt per unit
	 * type by updateReasonNames; keys run 0..n-1 like mUnitsTypesMap.
	 */
	private final SparseIntArray mReasonsMap = new SparseIntArray();
	/**
	 * Checkbox labels for reasons, parallel to mReasonsMap keys. It starts empty so a unit type
	 * without a reason table shows no reasons rather than failing.
	 */
	private String [] mReasonNames = new String[0];
	/**
	 * True when no saved definition matched the Intent name. This decides whether saving appends
	 * to the list, whether back saves at all, and whether delete asks for confirmation.
	 */
	private boolean mCreatingNewNotification;
	
	/**
	 * SimpleDateFormat patterns chosen by getHourString according to the device's 12/24-hour
	 * setting.
	 */
	public static final CharSequence  DEFAULT_FORMAT_12_HOUR = "h:mm a";
	public static final CharSequence  DEFAULT_FORMAT_24_HOUR = "H:mm";
	
	/**
	 * Loads the cache from disk before looking up the definition, so the lookup sees saved
	 * definitions. Any load failure leaves mDefinition null and falls through to creating a new
	 * one.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The weekday array is indexed by Calendar day constants starting at 1, so slot 0 is
		// unused.
		DateFormatSymbols symbols = new DateFormatSymbols();
		mDayNames = symbols.getWeekdays();
		
		// Dropping slot 0 leaves seven names, with index 0 being the day for Calendar.SUNDAY.
		mDayNames = Arrays.copyOfRange(mDayNames, 1, mDayNames.length);
		String name = null;
		// An IOException is swallowed silently and a JSONException only printed; in both cases the
		// screen continues as if creating a new definition.
		try {
			
			Intent intent = getIntent();
			name =  intent.getStringExtra("definition-name");
			Olympia olympiaApp = (Olympia) getApplication();
			mCache = olympiaApp.cache;
			
			mCache.loadUnitsFromDisk();
			mCache.loadNotificationDefinitionsFromDisk();
			
			// The name comes from the "definition-name" extra; a missing extra or an unmatched
			// name yields null here.
			mDefinition = Globals.findDefinition(mCache.notificationDefinitions, name);
		} catch (IOException ignored) {
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Must run before a new definition is built, since its return value becomes the new
		// definition's unit type. It also fills mUnitsTypesMap and mUnitTypeNames used by the unit
		// type row.
		int defaultUnitType =  findUnitTypes();
		setTitle(getString(R.string.create_custom_notification_title));
		
		// A definition is treated as new only when no saved one matched; the flag set here
		// controls all later save and delete paths.
		if (mDefinition == null) {
			
			//then make a new definition
			mDefinition = new StarcomNotificationDefinition();
			mDefinition.unitType = defaultUnitType;
			
			mCreatingNewNotification = true;
		} else {
			mCreatingNewNotification = false;
		}
		
		// Runs after mDefinition is non-null because it switches on the definition's unitType to
		// pick the reason table.
		updateReasonNames();
		
		
		// The list is built in code and used as the whole content view, so no layout file supplies
		// it.
		ListView detailList = new ListView(this);
		detailList.setAdapter(mListAdapter);
		detailList.setOnItemClickListener(this);
		detailList.setFooterDividersEnabled(false);
		detailList.setClipToPadding(false);
		detailList.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// A transparent overscroll footer hides the platform's default footer shading below the
		// action-button row.
		detailList.setOverscrollFooter(ContextCompat.getDrawable(this, android.R.color.transparent));
		setContentView(detailList);
	}
	
	//builds the list of unit types present and returns the most common one as the default.
	private int  findUnitTypes() {
		
		// Counts units per type, then lists the types present in a fixed order. It returns the
		// most common type as the default for a new definition. With no cache or unit array it
		// returns 7 and leaves both type tables unbuilt; with an empty unit array it returns 9.
		if (mCache == null || mCache.units == null)
			return 7;
		
		//count how many units there are of each type, of which
		//there are at least 1
		
		int defaultUnitType = 9;
		
		// Per-type counts; the default is the type whose running count first exceeds the previous
		// maximum. For types [9,5,5] the counts end at 9:1, 5:2, giving 5. For [5,9] the type 5
		// stays, because 1 is not greater than 1.
		SparseIntArray counts = new SparseIntArray();
		
		int maxCount = 0;
		for (StarcomUnit unit: mCache.units) {
			
			int count = counts.get(unit.unitType, 0);
			count += 1;
			
			counts.put(unit.unitType, count);
			
			if (count > maxCount) {
				defaultUnitType = unit.unitType;
				maxCount = count;
			}
		}
		
		// Positions are assigned in this fixed order, not by count, so the dialog ordering is
		// stable. With units of types 9 and 5 present, position 0 is 5 and position 1 is 9. Types
		// outside these eight codes are counted but never offered.
		int pos = 0;
		if (counts.get(5, 0) > 0)
			mUnitsTypesMap.put(pos++, 5);
		
		if (counts.get(7, 0) > 0)
			mUnitsTypesMap.put(pos++, 7);
		
		if (counts.get(3, 0) > 0)
			mUnitsTypesMap.put(pos++, 3);
		
		if (counts.get(9, 0) > 0)
			mUnitsTypesMap.put(pos++, 9);
		
		if (counts.get(16, 0) > 0)
			mUnitsTypesMap.put(pos++, 16);
		
		if (counts.get(0, 0) > 0)
			mUnitsTypesMap.put(pos++, 0);
		
		if (counts.get(12, 0) > 0)
			mUnitsTypesMap.put(pos++, 12);
		
		if (counts.get(14, 0) > 0)
			mUnitsTypesMap.put(pos++, 14);
		
		// Sized to the number of listed types, so every position in mUnitsTypesMap has a label
		// slot.
		mUnitTypeNames = new String[pos];
		for (int i = 0; i < pos; i += 1) {
			
			// A code without a case here leaves its label null and is only logged.
			switch (mUnitsTypesMap.valueAt(i))	{
				case 5:
					mUnitTypeNames[i] = "Helios";
					break;
				case 3:
					mUnitTypeNames[i] = "Rainbow";
					break;
				case 16:
					mUnitTypeNames[i] = "Zeppos";
					break;
				case 14:
					mUnitTypeNames[i] = "Nimble";
					break;
				case 7:
					mUnitTypeNames[i] = "Tetis";
					break;
				case 9:
					mUnitTypeNames[i] = "Lokies/Kylos";
					break;
				case 12:
					mUnitTypeNames[i] = "SpecMTS";
					break;
				case 0:
					mUnitTypeNames[i] = "LCU500";
					break;
				default:
					Log.d("DefinitionActivity", String.format("Unit type %d, not known",
							mUnitsTypesMap.valueAt(i)));
			}
			
		}
		return defaultUnitType;
	}
	
	/**
	 * Redraws on every return to the screen so rows reflect the current definition state.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mListAdapter.refreshDisplay();
	}
	
	/**
	 * Appends the definition to the cache list only when it is new; an existing definition is not
	 * added again, and the list is written to disk as it stands. A null list is replaced with an
	 * empty one first so the append cannot fail.
	 */
	private void saveNotification() {
		
		if (mDefinition != null) {
			//add the definition to the list of definitions
			
			if (mCache.notificationDefinitions == null)
				mCache.notificationDefinitions = new ArrayList<>();
			
			if (mCreatingNewNotification)
				mCache.notificationDefinitions.add(mDefinition);
			
			mCache.saveNotificationDefinitionsToDisk();
		}
	}
	
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_notification_definition, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	
	/**
	 * The Up button saves only after verifyNotification passes; otherwise the screen stays open
	 * with the failing field's dialog shown. Delete on a new, never-saved definition simply leaves
	 * the screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			case android.R.id.home:
				if (verifyNotification()) {
					saveNotification();
					finish();
				}
				return true;
			case R.id.action_delete_definition:
				if (!mCreatingNewNotification) {
					
					// Runs only on a Yes answer. It deletes and then finishes, so the screen never
					// redraws a null definition.
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							
							deleteCurrentNotification();
							
							//leave.
							NotificationDefinitionActivity.this.finish();
						}
					};
					YesNoDialogFragment.create(getString(R.string.delete_notification_title),
							getString(R.string.delete_notification_message),
							listener, null)
							.
							show(getSupportFragmentManager(), "NameDialog");
				}
				else {
					finish();
				}
				return true;
			default:
				// If we got here, the user's action was not recognized.
				// Invoke the superclass to handle it.
				return super.onOptionsItemSelected(item);
			
		}
	}
	
	/**
	 * Back on a new definition discards it without saving. Back on an existing one is blocked
	 * until it verifies, and is then saved.
	 */
	@Override
	public void onBackPressed() {
		
		if (mCreatingNewNotification) {
			super.onBackPressed();
			return;
		}
		
		if (!verifyNotification()) {
			return;
		}
		
		super.onBackPressed();
		saveNotification();
		
	}
	
	/**
	 * Checks fields in a fixed order: name, units, weekdays, reasons. It opens the editor for the
	 * first failing one and stops there, so the user fixes one field per attempt. Returns true
	 * only when all four are filled.
	 */
	private boolean verifyNotification() {
		
		// The definition's unitNumbers, enabledWeekDays and enabledReasons arrays are read without
		// null checks below, so they must never be null.
		if (mDefinition.name == null || mDefinition.name.isEmpty()) {
			
			editNotificationName();
			return false;
		}
		
		if (mDefinition.unitNumbers.length == 0) {
			
			editUnitList();
			return false;
		}
		
		if (Globals.getEnabledCount(mDefinition.enabledWeekDays) == 0) {
			
			editNotificationWeekdays();
			return false;
		}
		
		if (mDefinition.enabledReasons.length == 0) {
			
			editNotificationReasons();
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * Row positions 0-6 match the adapter's getView cases. Position 7, the action-button row, does
	 * nothing here because its button handles its own clicks.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
		
		switch (index) {
			case 0:
				editNotificationName();
				break;
			case 1:
				editUnitType();
				break;
			case 2:
				editUnitList();
				break;
			case 3:
				editNotificationWeekdays();
				break;
			case 4:
				editNotificationReasons();
				break;
			case 5:
				editNotificationStart();
				break;
			case 6:
				editNotificationEnd();
				break;
			default:
				break;
		}
	}
	/**
	 * Looks the definition up by name and removes it only when present, so deleting an unsaved one
	 * writes nothing. mDefinition is cleared afterwards, and the caller finishes the activity.
	 */
	private void deleteCurrentNotification() {
		
		//if found, then delete it
		StarcomNotificationDefinition found = Globals.findDefinition(mCache.notificationDefinitions,
				mDefinition.name);
		
		//remove us! but only if found
		if (found != null) {
			mCache.notificationDefinitions =
					Globals.removeNotification(mCache.notificationDefinitions, mDefinition);
			
			
			//resave them after deletion
			mCache.saveNotificationDefinitionsToDisk();
		}
		
		mDefinition = null;
		
	}
	/**
	 * Opens a text dialog seeded with the current name. Confirmed text is trimmed, so an all-space
	 * entry becomes empty and later fails verification. A cancelled dialog changes nothing.
	 */
	private void editNotificationName() {
		
		
		GetTextDialogFragment.create(getString(R.string.notifications_definition_choose_notification_name),
				mDefinition.name, new GetTextDialogFragment.Result() {
					@Override
					public void textDialogClosed(boolean confirmed, String text) {
						
						if (confirmed)
							mDefinition.name = text.trim();
						
					}
				}).show(getSupportFragmentManager(), "NameDialog");
		
	}
	
	/**
	 * An empty or null name shows the error icon centered and an explanatory summary; otherwise
	 * the name is shown with a transparent icon.
	 */
	private void displayNotificationName(DefinitionRowContainer row) {
		
		
		row.icon.setImageBitmap(null);
		row.name.setText(getString(R.string.notification_name_title));
		if (mDefinition.name == null || mDefinition.name.isEmpty()) {
			row.summary.setText(getString(R.string.notification_definition_has_no_name));
			
			row.icon.setImageResource(R.drawable.ic_notification_field_error);
			row.icon.setScaleType(ImageView.ScaleType.CENTER);
			
			return;
		}
		
		row.summary.setText(mDefinition.name);
		row.icon.setImageResource(android.R.color.transparent);
	}
	
	
	/**
	 * Converts the stored type code to its dialog position so the dialog can preselect it. A type
	 * not in the map gives -1, which is passed on as is.
	 */
	private void editUnitType() {
		int currentUnitType = mUnitsTypesMap.indexOfValue(mDefinition.unitType);
		
		if (currentUnitType > 0)
			currentUnitType = mUnitsTypesMap.keyAt(currentUnitType);
		
		UnitTypeDialogFragment.create(currentUnitType,
				mUnitTypeNames,new UnitTypeDialogFragment.Result() {
					@Override
					public void unitTypeDialogClosed(boolean confirmed, int index) {
						// Reason codes and unit numbers are specific to a unit type, so both are
						// cleared when the type changes.
						if (confirmed) {
							mDefinition.unitType = mUnitsTypesMap.get(index);
							
							//reset reasons and units
							mDefinition.enabledReasons = new int[0];
							mDefinition.unitNumbers = new long[0];
							
							// if only 1 unit of the chosen type exists, then
							// add that unit to the notification definition
							int unitType = mUnitsTypesMap.get(index);
							
							// For example, if the cache holds exactly one unit of the chosen type,
							// with number 300, unitNumbers becomes [300] and the units row is
							// already valid.
							int count = getUnitCountForType(unitType);
							
							if (count == 1) {
								
								//then there is only 1 unit.
								//if there is a unit with this type, then
								//add it
								for (StarcomUnit unit: mCache.units) {
									if (unit.unitType == unitType) {
										mDefinition.unitNumbers = new long[1];
										mDefinition.unitNumbers[0] = unit.unitNumber;
										break;
									}
								}
							}
							
							// The reason tables are rebuilt for the new type here, after unitType
							// has been updated.
							mListAdapter.refreshDisplay();
							updateReasonNames();
						}
					}
				}).show(getSupportFragmentManager(), "NameDialog");
	}
	
	/**
	 * Rebuilds the reason labels and the position-to-code map for the definition's unit type. For
	 * a type without a case, both keep their previous contents, which are empty on first use. Both
	 * tables must be rebuilt together so that position i labels code mReasonsMap.get(i).
	 */
	private void updateReasonNames() {
		
		switch (mDefinition.unitType) {
			case 16: // Zeppos
				mReasonNames = new String[]{
						getString(R.string.reason_4),
						getString(R.string.reason_16_3),
						getString(R.string.reason_16_6),
						getString(R.string.reason_16_5),
						getString(R.string.reason_16_10),
						getString(R.string.reason_16_11),
						getString(R.string.reason_16_15),
						getString(R.string.reason_16_16)
				};
				
				mReasonsMap.clear();
				mReasonsMap.put(0, 4);
				mReasonsMap.put(1, 3);
				mReasonsMap.put(2, 6);
				mReasonsMap.put(3, 5);
				mReasonsMap.put(4, 10);
				mReasonsMap.put(5, 11);
				mReasonsMap.put(6, 15);
				mReasonsMap.put(7, 16);
				
				break;
			case 0: // LCU500
				mReasonNames = new String[]{
						getString(R.string.reason_0_4),
						getString(R.string.reason_0_11),
						getString(R.string.reason_0_14),
						getString(R.string.reason_0_15),
						getString(R.string.reason_0_16),
						getString(R.string.reason_0_17),
						getString(R.string.reason_0_18),
						getString(R.string.reason_0_19),
						getString(R.string.reason_0_20),
						getString(R.string.reason_0_21),
						getString(R.string.reason_0_22),
						getString(R.string.reason_0_23),
						getString(R.string.reason_0_24),
						getString(R.string.reason_0_25),
						getString(R.string.reason_0_26),
						getString(R.string.reason_0_28),
						getString(R.string.reason_0_32),
						getString(R.string.reason_0_33),
						getString(R.string.reason_0_34),
						getString(R.string.reason_0_35),
						getString(R.string.reason_0_36),
						getString(R.string.reason_0_37),
						getString(R.string.reason_0_38),
						getString(R.string.reason_0_39),
						getString(R.string.reason_0_40),
						getString(R.string.reason_0_41),
						getString(R.string.reason_0_42),
						getString(R.string.reason_0_43),
						getString(R.string.reason_0_44),
						getString(R.string.reason_0_254),
						getString(R.string.reason_0_255)
				};
				
				mReasonsMap.clear();
				mReasonsMap.put(0, 4);
				mReasonsMap.put(1, 11);
				mReasonsMap.put(2, 14);
				mReasonsMap.put(3, 15);
				mReasonsMap.put(4, 16);
				mReasonsMap.put(5, 17);
				mReasonsMap.put(6, 18);
				mReasonsMap.put(7, 19);
				mReasonsMap.put(8, 20);
				mReasonsMap.put(9, 21);
				mReasonsMap.put(10, 22);
				mReasonsMap.put(11, 23);
				mReasonsMap.put(12, 24);
				mReasonsMap.put(13, 25);
				mReasonsMap.put(14, 26);
				mReasonsMap.put(15, 28);
				mReasonsMap.put(16, 32);
				mReasonsMap.put(17, 33);
				mReasonsMap.put(18, 34);
				mReasonsMap.put(19, 35);
				mReasonsMap.put(20, 36);
				mReasonsMap.put(21, 37);
				mReasonsMap.put(22, 38);
				mReasonsMap.put(23, 39);
				mReasonsMap.put(24, 40);
				mReasonsMap.put(25, 41);
				mReasonsMap.put(26, 42);
				mReasonsMap.put(27, 43);
				mReasonsMap.put(28, 44);
				mReasonsMap.put(29, 254);
				mReasonsMap.put(30, 255);
				
				break;
			case 3: // Rainbow
				mReasonNames = new String[]{
						getString(R.string.reason_4),
						getString(R.string.reason_7),
						getString(R.string.reason_3_10),
						getString(R.string.reason_11),
						getString(R.string.reason_12),
						getString(R.string.reason_3_13),
						getString(R.string.reason_29)
				};
				
				mReasonsMap.clear();
				mReasonsMap.put(0, 4);
				mReasonsMap.put(1, 7);
				mReasonsMap.put(2, 10);
				mReasonsMap.put(3, 11);
				mReasonsMap.put(4, 12);
				mReasonsMap.put(5, 13);
				mReasonsMap.put(6, 29);
				
				break;
			case 5: // Helios
				mReasonNames = new String[]{
						getString(R.string.reason_3),
						getString(R.string.reason_4),
						getString(R.string.reason_5),
						getString(R.string.reason_6),
						getString(R.string.reason_7),
						getString(R.string.reason_8),
						getString(R.string.reason_9),
						getString(R.string.reason_10),
						getString(R.string.reason_11),
						getString(R.string.reason_12),
						getString(R.string.reason_14),
						getString(R.string.reason_15),
						getString(R.string.reason_16),
						getString(R.string.reason_17),
						getString(R.string.reason_18),
						getString(R.string.reason_19),
						getString(R.string.reason_21),
						getString(R.string.reason_22),
						getString(R.string.reason_23),
						getString(R.string.reason_24),
						getString(R.string.reason_25),
						getString(R.string.reason_26),
						getString(R.string.reason_27),
						getString(R.string.reason_28),
						getString(R.string.reason_29),
						getString(R.string.reason_37)
				};
				
				mReasonsMap.clear();
				mReasonsMap.put(0, 3);
				mReasonsMap.put(1, 4);
				mReasonsMap.put(2, 5);
				mReasonsMap.put(3, 6);
				mReasonsMap.put(4, 7);
				mReasonsMap.put(5, 8);
				mReasonsMap.put(6, 9);
				mReasonsMap.put(7, 10);
				mReasonsMap.put(8, 11);
				mReasonsMap.put(9, 12);
				mReasonsMap.put(10, 14);
				mReasonsMap.put(11, 15);
				mReasonsMap.put(12, 16);
				mReasonsMap.put(13, 17);
				mReasonsMap.put(14, 18);
				mReasonsMap.put(15, 19);
				mReasonsMap.put(16, 21);
				mReasonsMap.put(17, 22);
				mReasonsMap.put(18, 23);
				mReasonsMap.put(19, 24);
				mReasonsMap.put(20, 25);
				mReasonsMap.put(21, 26);
				mReasonsMap.put(22, 27);
				mReasonsMap.put(23, 28);
				mReasonsMap.put(24, 29);
				mReasonsMap.put(25, 37);
				
				break;
			case 7: // Tetis
				mReasonNames = new String[]{
						getString(R.string.reason_4),
						getString(R.string.reason_7_5),
						getString(R.string.reason_7_6),
						getString(R.string.reason_7_7),
						getString(R.string.reason_8),
						getString(R.string.reason_9),
						getString(R.string.reason_3_10),
						getString(R.string.reason_7_11),
						getString(R.string.reason_7_12),
						getString(R.string.reason_3_13),
						getString(R.string.reason_29),
						getString(R.string.reason_7_30),
						getString(R.string.reason_7_31),
						getString(R.string.reason_7_32),
						getString(R.string.reason_7_33),
						getString(R.string.reason_7_35),
						getString(R.string.reason_7_36),
						getString(R.string.reason_7_40),
						getString(R.string.reason_7_41),
						getString(R.string.reason_7_42)
				};
				
				mReasonsMap.clear();
				mReasonsMap.put(0, 4);
				mReasonsMap.put(1, 5);
				mReasonsMap.put(2, 6);
				mReasonsMap.put(3, 7);
				mReasonsMap.put(4, 8);
				mReasonsMap.put(5, 9);
				mReasonsMap.put(6, 10);
				mReasonsMap.put(7, 11);
				mReasonsMap.put(8, 12);
				mReasonsMap.put(9, 13);
				mReasonsMap.put(10, 29);
				mReasonsMap.put(11, 30);
				mReasonsMap.put(12, 31);
				mReasonsMap.put(13, 32);
				mReasonsMap.put(14, 33);
				mReasonsMap.put(15, 35);
				mReasonsMap.put(16, 36);
				mReasonsMap.put(17, 40);
				mReasonsMap.put(18, 41);
				mReasonsMap.put(19, 42);
				break;
			case 9: // Lokies/Kylos
				mReasonNames = new String[]{
						getString(R.string.reason_4),
						getString(R.string.reason_9_6),
						getString(R.string.reason_7),
						getString(R.string.reason_3_10),
						getString(R.string.reason_3_13),
						getString(R.string.reason_9_22),
						getString(R.string.reason_9_23),
						getString(R.string.reason_9_25),
						getString(R.string.reason_9_26),
						getString(R.string.reason_29),
						getString(R.string.reason_7_30),
						getString(R.string.reason_7_31),
						getString(R.string.reason_7_32),
						getString(R.string.reason_7_33),
						getString(R.string.reason_9_40),
						getString(R.string.reason_7_41)
				};
				
				mReasonsMap.clear();
				mReasonsMap.put(0, 4);
				mReasonsMap.put(1, 6);
				mReasonsMap.put(2, 7);
				mReasonsMap.put(3, 10);
				mReasonsMap.put(4, 13);
				mReasonsMap.put(5, 22);
				mReasonsMap.put(6, 23);
				mReasonsMap.put(7, 25);
				mReasonsMap.put(8, 26);
				mReasonsMap.put(9, 29);
				mReasonsMap.put(10, 30);
				mReasonsMap.put(11, 31);
				mReasonsMap.put(12, 32);
				mReasonsMap.put(13, 33);
				mReasonsMap.put(14, 40);
				mReasonsMap.put(15, 41);
				
				break;
		}
	}
	
	/**
	 * Counts cached units of one type. It assumes mCache.units is non-null.
	 */
	private int getUnitCountForType(int unitType) {
		
		int count = 0;
		for (int i = 0; i < mCache.units.length; i += 1) {
			if (mCache.units[i].unitType == unitType)
				count += 1;
		}
		return count;
	}
	
	/**
	 * Looks up the dialog position of the stored type to find its label. A type missing from the
	 * map, such as one with no cached units, shows an unknown-type text and the icon for -1.
	 */
	private void displayNotificationUnitType(DefinitionRowContainer row) {
		
		int index = mUnitsTypesMap.indexOfValue(mDefinition.unitType);
		
		row.name.setText(getString(R.string.unit_type_title));
		
		if (index == -1) {
			row.summary.setText(String.format("Unknown unit type %d", mDefinition.unitType));
			row.icon.setImageDrawable(Olympia.getImageForUnitType(this,-1));
			return;
		}
		
		index = mUnitsTypesMap.keyAt(index);
		
		row.summary.setText(mUnitTypeNames[index]);
		
		row.icon.setImageDrawable(Olympia.getImageForUnitType(this, mDefinition.unitType));
	}
	
	/**
	 * Offers only units matching the definition's type, with ticks preloaded from unitNumbers.
	 * Returns silently when the cache has no units at all, and shows a message when none match the
	 * type.
	 */
	private void editUnitList() {
		
		if (mCache.units == null || mCache.units.length == 0)
			return;
		
		// These arrays are sized for every cached unit and filled only up to displayCount, then
		// cut down below.
		boolean [] chosen = new boolean[mCache.units.length];
		String [] displays = new String[mCache.units.length];
		long [] enabledNumbers = new long[mCache.units.length];
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The user preference decides whether checkbox labels include the unit number or only the
		// name.
		boolean displayUnitNumber =prefs.getBoolean("displayUnitNumber", false);
		
		int displayCount = 0;
		for (int index = 0; index < mCache.units.length; index += 1) {
			
			StarcomUnit unit = mCache.units[index];
			
			if (unit.unitType != mDefinition.unitType)
				continue;
			
			if (displayUnitNumber)
				displays[displayCount] = UnitListAdapter.formatUnitDisplay(unit.unitNumber, unit.name);
			else
				displays[displayCount] = unit.name;
			
			chosen[displayCount] = Globals.arrayContains(mDefinition.unitNumbers, unit.unitNumber);
			
			// Parallel to the checkboxes, so a ticked position maps back to a unit number. For
			// units A#100 (type 5), B#200 (type 9), C#300 (type 5) on a type-5 definition, this
			// holds [100,300].
			enabledNumbers[displayCount] = unit.unitNumber;
			displayCount += 1;
		}
		
		if (displayCount == 0) {
			MessageDialogFragment.create(getString(R.string.no_units),
					getString(R.string.no_units_message)).show(getSupportFragmentManager(), "NameDialog");
			return;
		}
		
		if (displayCount != mCache.units.length) {
			
			chosen = Globals.truncate(chosen, displayCount);
			displays = Globals.truncate(displays, displayCount);
			enabledNumbers = Globals.truncate(enabledNumbers, displayCount);
		}
		
		// Copied into a final local so the anonymous callback can read the filtered numbers.
		final long [] finalEnabledNumbers = enabledNumbers;
		CheckboxesDialogFragment.create(getString(R.string.notifications_definition_choose_units),
				chosen, displays, new CheckboxesDialogFragment.Result() {
					
					@Override
					public void checkboxesDialogClosed(boolean confirmed, boolean[] chosen) {
						
						//take the results, update the notification and display
						if (confirmed) {
							
							//reallocate the array
							int count = 0;
							// The new array is sized by counting ticks first. In the example
							// above, ticks [false,true] give unitNumbers [300].
							for (boolean b : chosen) {
								if (b)
									count += 1;
							}
							mDefinition.unitNumbers = new long[count];
							int pos = 0;
							for (int i = 0; i < chosen.length; i += 1) {
								if (chosen[i]) {
									mDefinition.unitNumbers[pos] = finalEnabledNumbers[i];
									pos += 1;
								}
							}
							mListAdapter.refreshDisplay();
						}
					}
				}).show(getSupportFragmentManager(), "NameDialog");
	}
	
	/**
	 * Zero units shows the error icon. One unit shows that unit's name, found by type and number,
	 * or a generic text if it is absent from the cache. Two or more show "all units" when the
	 * count equals the cached count for the type, otherwise the number chosen.
	 */
	private void displayUnitList(DefinitionRowContainer row) {
		
		row.name.setText(getString(R.string.notifications_definition_chosen_units));
		row.icon.setImageBitmap(null);
		
		row.summary.setText(Globals.toString(mDefinition.unitNumbers));
		
		switch (mDefinition.unitNumbers.length) {
			
			case 0:
				row.summary.setText(getString(R.string.notifications_definition_no_units_selected));
				row.icon.setImageResource(R.drawable.ic_notification_field_error);
				row.icon.setScaleType(ImageView.ScaleType.CENTER);
				return;
			
			case 1:
				row.icon.setImageResource(android.R.color.transparent);
				
				StarcomUnit foundUnit = null;
				for (StarcomUnit unit : mCache.units) {
					
					if (unit.unitType == mDefinition.unitType &&
							unit.unitNumber == mDefinition.unitNumbers[0])  {
						foundUnit = unit;
						break;
					}
				}
				
				if (foundUnit != null) {
					
					row.summary.setText(foundUnit.name);
				}
				else
					row.summary
						.setText(getString(R.string.notifications_definition_one_unit));
				return;
		}
		
		row.icon.setImageResource(android.R.color.transparent);
		
		if (mDefinition.unitNumbers.length == getUnitCountForType(mDefinition.unitType)) {
			
			row.summary.setText(R.string.all_units_chosen);
		}
		else {
			
			row.summary
					.setText(String.format(getString(R.string
									.notifications_definition_units_chosen),
							mDefinition.unitNumbers.length));
		}
		
	}
	/**
	 * The dialog gets a clone so unconfirmed ticks never touch the definition. On confirm, the
	 * dialog's array replaces enabledWeekDays.
	 */
	private void editNotificationWeekdays() {
		
		CheckboxesDialogFragment.create(getString(R.string.notifications_definition_choose_days),
				mDefinition.enabledWeekDays.clone(), mDayNames, new CheckboxesDialogFragment.Result() {
			
					@Override
					public void checkboxesDialogClosed(boolean confirmed, boolean[] chosen) {
						
						if (confirmed) {
				
							mDefinition.enabledWeekDays = chosen;
							mListAdapter.refreshDisplay();
						}
					}
				}).show(getSupportFragmentManager(), "NameDialog");
	}
	
	/**
	 * The error icon appears when no weekday is enabled, matching the weekday check in
	 * verifyNotification.
	 */
	private void displayNotificationDays(DefinitionRowContainer row) {
		
		row.name.setText(getString(R.string.notifications_definition_days_of_week));
		row.summary.setText(getDaysSummary(mDefinition.enabledWeekDays));
		
		if (Globals.getEnabledCount(mDefinition.enabledWeekDays) == 0) {
			row.icon.setImageResource(R.drawable.ic_notification_field_error);
			row.icon.setScaleType(ImageView.ScaleType.CENTER);
		}
		else
			row.icon.setImageResource(android.R.color.transparent);
		
	}
	/**
	 * Ticks are derived from stored codes through getEnabledReasonsArray and written back through
	 * setEnabledReasons. Both rely on mReasonsMap matching mReasonNames for the current unit type.
	 */
	private void editNotificationReasons() {
		
		CheckboxesDialogFragment.create(getString(R.string.notification_definition_reasons_for_notification),
				getEnabledReasonsArray(mDefinition, mReasonNames),
				mReasonNames,
						new CheckboxesDialogFragment.Result() {
					
							@Override
							public void checkboxesDialogClosed(boolean confirmed, boolean[] chosen) {
								
								if (confirmed) {
									
									//interpret the results.
									//build a listof ints
									setEnabledReasons(mDefinition, chosen);
									
									mListAdapter.refreshDisplay();
								}
							}
				}).show(getSupportFragmentManager(), "NameDialog");
	}
	
	private boolean []  getEnabledReasonsArray(StarcomNotificationDefinition definition,
	                                          String [] reasonNames) {
		
		boolean [] result = new boolean[reasonNames.length];
		// Stored reason codes are turned back into checkbox positions through the map's values.
		// For Helios, reason 14 sits at key 10, so checkbox 10 is ticked. Keys run 0..n-1, so the
		// index found equals the key. A code this unit type has no checkbox for is skipped.
		for (int reason: definition.enabledReasons) {
			
			// remap from the reason number to index of the checkbox
			int mapIndex = mReasonsMap.indexOfValue(reason);
			if (mapIndex < 0) continue;
			
			//bring it around.
			mapIndex = mReasonsMap.keyAt(mapIndex);
			
			//set the list positon
			result[mapIndex] = true;
		}
		
		return result;
	}
	/**
	 * Converts ticked checkbox positions into stored reason codes, sizing the array by counting
	 * ticks first. For the Helios table, ticks at positions 0 and 10 store [3,14].
	 */
	private void setEnabledReasons(StarcomNotificationDefinition definition, boolean [] chosen) {
		
		
		//use the currently displayed way
		int enabledCount = 0;
		for (boolean b: chosen) {
			if (b)
				enabledCount += 1;
		}
		
		//the index's are in the boolean array chosen
		definition.enabledReasons = new int[enabledCount];
		int pos = 0;
		for (int i = 0; i < chosen.length; i += 1) {
			
			if (chosen[i]) {
				
				//map using the reasons map
				definition.enabledReasons[pos] = mReasonsMap.get(i);
				pos += 1;
			}
		}
	}
	/**
	 * Zero reasons shows the error icon. One or two list their labels, skipping any code without a
	 * checkbox for this type. Three or more show "all reasons" only when the count equals the
	 * number of labels, otherwise the count.
	 */
	private void displayReasons(DefinitionRowContainer row) {
		row.name.setText(getString(R.string.notification_definition_reasons_for_notification));
		
		int count = mDefinition.enabledReasons.length;
		
		switch (count) {
			case 0:
				row.summary.setText(getString(R.string.notification_definitions_no_reasons));
				row.icon.setImageResource(R.drawable.ic_notification_field_error);
				row.icon.setScaleType(ImageView.ScaleType.CENTER);
				return;
			case 1:
			case 2: {
				
				StringBuilder builder = new StringBuilder();
				
				for (int reason : mDefinition.enabledReasons) {
					
					//get the position in the list of reasons.
					int index = mReasonsMap.indexOfValue(reason);
					
					//woah.   bad.
					if (index < 0)
						continue;
					
					//get the index into mReasonNames
					index = mReasonsMap.keyAt(index);
					
					builder.append(mReasonNames[index]);
					builder.append(", ");
				}
				
				// A length of 2 or less means no label was appended, so the summary is left blank.
				if (builder.length() > 2) {
					//remove the last comma.
					
					builder.deleteCharAt(builder.length() - 2);
					row.summary.setText(builder.toString());
				}
				else {
					row.summary.setText("");
				}
				row.icon.setImageResource(android.R.color.transparent);
				break;
			}
			default: {
				
				if (mDefinition.enabledReasons.length == mReasonNames.length) {
					row.summary.setText(R.string.all_reasons_chosen);
				} else {
					row.summary.setText(String.format(getString(R.string.notification_definitions_some_reasons),
							mDefinition.enabledReasons.length));
				}
				row.icon.setImageResource(android.R.color.transparent);
			}
		}
	}
	
	/**
	 * The dialog is seeded from startTime's hour and minute, so startTime must be non-null. The
	 * confirmed time is passed as minutes since midnight, for example 7:30 becomes 7*60+30 = 450.
	 */
	private void editNotificationStart() {
		
		HourDialogFragment.create(getString(R.string.notifications_definition_start_hour),
				mDefinition.startTime.hour, mDefinition.startTime.minute,
				new HourDialogFragment.Result() {
					
					@Override
					public void hourDialogClosed(boolean confirmed, int hour, int minute) {
						
						if (confirmed) {
			
							mDefinition.startTime = Globals.convertDayOffsetToTime(hour * 60 + minute);
							mListAdapter.refreshDisplay();
						}
					}
				}).show(getSupportFragmentManager(), "NameDialog");
	}
	
	private void displayNotificationStart(DefinitionRowContainer row) {
		
		row.name.setText(getString(R.string.notifications_definition_start_hour));
		row.summary.setText(getHourString(mDefinition.startTime));
		row.icon.setImageBitmap(null);
	}
	
	/**
	 * Mirrors editNotificationStart for endTime; for example 18:15 is passed as 1095.
	 */
	private void editNotificationEnd() {
		
		HourDialogFragment.create(getString(R.string.notifications_definition_end_hour),
				mDefinition.endTime.hour, mDefinition.endTime.minute, new HourDialogFragment.Result() {
			
					@Override
					public void hourDialogClosed(boolean confirmed, int hour, int minute) {
						
						if (confirmed) {
			
							mDefinition.endTime = Globals.convertDayOffsetToTime(hour * 60 + minute);
							mListAdapter.refreshDisplay();
						}
					}
				}). show(getSupportFragmentManager(), "NameDialog");
	}
	private void displayNotificationEnd(DefinitionRowContainer row) {
		
		row.name.setText(getString(R.string.notifications_definition_end_hour));
		row.summary.setText(getHourString(mDefinition.endTime));
		row.icon.setImageBitmap(null);
	}
	
	/**
	 * The label reads Create when no saved definition has the current name and Save otherwise. On
	 * click, it rejects an empty name and refuses a new definition whose name is already saved. It
	 * then verifies, logs an analytics event with the name, saves and finishes.
	 */
	private void displayActionButton(View within) {
		
		Button button = within.findViewById(android.R.id.button1);
		
		//create or save
		StarcomNotificationDefinition found = Globals.findDefinition(mCache.notificationDefinitions, mDefinition.name);
		
		if (found == null)
			button.setText(getString(R.string.notifications_definition_create));
		else
			button.setText(getString(R.string.notifications_definition_save));
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				//verify the name is not used
				if (mDefinition.name == null || mDefinition.name.isEmpty()) {
					
					//choose a name?
					MessageDialogFragment.create(null,
							getString(R.string.notification_definition_no_name_whensaving))
							.show(getSupportFragmentManager(), "NameDialog");
					return;
				}
				
				//search for the name
				if (mCreatingNewNotification) {
					
					//dont overwrite
					StarcomNotificationDefinition found = Globals
							.findDefinition(mCache.notificationDefinitions,
							mDefinition.name);
					
					if (found != null) {
						MessageDialogFragment.create(null,
								getString(R.string.notification_definition_name_used))
								.show(getSupportFragmentManager(), "NameDialog");
						return;
					}
				}
				
				if (verifyNotification()) {
					
					Bundle bundle = new Bundle();
					
					bundle.putString("name", mDefinition.name);
					FirebaseAnalytics.getInstance(view.getContext()).logEvent(Globals.EVENT_CREATE_CUSTOM, bundle);
					
					saveNotification();
					finish();
				}
			}
		});
	}
	/**
	 * Sets the hour and minute on the current date's Calendar and formats them with the pattern
	 * for the device's clock setting. For example, hour 13 and minute 5 give "13:05" with the
	 * 24-hour setting, or "1:05 PM" in an English locale otherwise.
	 */
	public CharSequence getHourString(Time time) {
		CharSequence      format;
		
		format = DateFormat.is24HourFormat(this) ? DEFAULT_FORMAT_24_HOUR : DEFAULT_FORMAT_12_HOUR;
		
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, time.hour);
		calendar.set(Calendar.MINUTE, time.minute);
		
		SimpleDateFormat      sdf = new SimpleDateFormat(format.toString());
		return sdf.format(calendar.getTime());
	}
	
	/**
	 * No enabled days returns the never text and all seven the all-week text. Five or six give a
	 * count. One to four list the names, for example ticks at indexes 1 and 3 give those two
	 * names. The names are gathered in a HashSet before being joined.
	 */
	public String getDaysSummary(boolean []  available) {
		
		Set<String> activeNames = new HashSet<>();
		
		int numDaysActive = 0;
		for (int index = 0; index < available.length; index += 1) {
			
			
			if (available[index]) {
				activeNames.add(mDayNames[index]);
				numDaysActive += 1;
			}
		}
		
		if (numDaysActive == 0)
			return getString(R.string.notifications_definition_never);
		
		if (numDaysActive == 7) {
			
			return getString(R.string.notifications_definition_all_week);
		}
		else if (numDaysActive > 4) {
			
			return String.format(getString(R.string.notifications_definition_some_days),
					numDaysActive);
		}
		
		return Globals.toString(activeNames);
	}
	
	
	
	/**
	 * Holds the row's three views, found by the standard android text1, text2 and icon ids, and
	 * stored as the row's tag so recycled rows skip the lookups.
	 */
	public static class DefinitionRowContainer {
		
		public final TextView name;
		public final TextView summary;
		public final ImageView icon;
		
		DefinitionRowContainer(View viewRow) {
			name = viewRow.findViewById(android.R.id.text1);
			summary = viewRow.findViewById(android.R.id.text2);
			icon = viewRow.findViewById(android.R.id.icon);
		}
	}
	
	
	/**
	 * Serves a fixed set of rows backed by mDefinition rather than by item objects. Positions 0-6
	 * are field rows and position 7 is the action button.
	 */
	class DefinitionListAdapter extends BaseAdapter {
		
		/**
		 * Seven field rows plus the action-button row.
		 */
		@Override
		public int getCount() {
			return 8;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Field rows reuse a recycled view only if its tag is a DefinitionRowContainer. The button
		 * row is inflated fresh and has no tag, so it is never reused for a field row. When
		 * mDefinition is null, the view is returned unbound.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View answer;
			
			//reuse  convertView
			if (convertView != null && (convertView.getTag() == null ||
					!(convertView.getTag() instanceof DefinitionRowContainer))) {
				convertView = null;
			}
			
			DefinitionRowContainer theRow;
			
			if (convertView == null) {
				
				answer = inflater.inflate(R.layout.notification_list_item, parent, false);
				theRow = new DefinitionRowContainer(answer);
				answer.setTag(theRow);
			}
			else {
				answer = convertView;
				theRow = (DefinitionRowContainer) convertView.getTag();
			}
			
			if (mDefinition != null) {
				
				switch (position) {
					case 0:
						displayNotificationName(theRow);
						break;
					case 1:
						displayNotificationUnitType(theRow);
						break;
					
					case 2:
						displayUnitList(theRow);
						break;
					
					case 3:
						displayNotificationDays(theRow);
						break;
					
					case 4:
						displayReasons(theRow);
						break;
					
					case 5:
						displayNotificationStart(theRow);
						break;
					case 6:
						displayNotificationEnd(theRow);
						break;
					
					case 7:
						// Replaces the row inflated above with the button layout; this view gets
						// no tag.
						answer = inflater.inflate(R.layout.notification_action_button, parent, false);
						displayActionButton(answer);
						break;
					
					default:
						break;
				}
			}
			
			return answer;
		}
		
		/**
		 * Every edit callback calls this after changing mDefinition so that all rows are rebound.
		 */
		void refreshDisplay() {
			
			notifyDataSetChanged();
		}
	}
	
}
