/*
 * Builds a dialog that lists units through a UnitListAdapter, narrows the list as the user types
 * into the hint field, and reports the tapped unit to a Result callback before dismissing itself.
 * A factory sets the units, optional transmissions, current unit and notification-toggle listener;
 * onCreateDialog then copies them into a new adapter, so setUnits only works after the dialog has
 * been built. Without a toggle listener the status icons are hidden and notification states are
 * never loaded.
 */
package com.zalnolio.olympiatracking.DialogFragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalnolio.olympiatracking.Olympia;
import com.zalnolio.olympiatracking.R;
import com.zalnolio.olympiatracking.Reports.ActivityReportShow;
import com.zalnolio.olympiatracking.UnitListAdapter;
import com.zalnolio.starcomonlineservices.StarcomNotificationDefinition;
import com.zalnolio.starcomonlineservices.StarcomTransmission;
import com.zalnolio.starcomonlineservices.StarcomUnit;

import java.util.List;

// Allows user to filter the list of units
// and then select the unit they want.
// Triggers once as the unit is clicked or long clicked.
//
public class ChooseUnitFragment extends DialogFragment {
	private StarcomUnit[] mUnits;
	private List<StarcomTransmission> mTransmissions;
	private UnitListAdapter mAdapter;
	private UnitListAdapter.IOnCheckboxClicked mUnitNotificationChanged;
	private StarcomUnit mCurrentUnit;
	private Result mResult;


	/**
	 * Leaves transmissions, current unit and toggle listener null, which hides the status icons.
	 */
	public static ChooseUnitFragment create
			 (StarcomUnit[] units, 
			  Result result) {
		
		ChooseUnitFragment frag = 
				new ChooseUnitFragment();

		frag.mResult = result;
		frag.mUnits = units;
		return frag;
	}



	/**
	 * Supplying a non-null unitNotificationChanged shows the per-unit status icons and passes
	 * their taps to that listener.
	 */
	public static ChooseUnitFragment create(StarcomUnit[] units, List<StarcomTransmission> transmissions, StarcomUnit currentUnit, UnitListAdapter.IOnCheckboxClicked unitNotificationChanged, Result result) {

		ChooseUnitFragment frag =
				new ChooseUnitFragment();

		frag.mResult = result;
		frag.mUnits = units;
		frag.mTransmissions = transmissions;
		frag.mUnitNotificationChanged = unitNotificationChanged;
		frag.mCurrentUnit = currentUnit;

		return frag;
	}

	public interface Result {
		/**
		 * toggleUnit is true only for a long click; selected is always true from both click paths.
		 */
		public void ChooseUnitFragmentClosed
				(boolean selected,
				 StarcomUnit unit,
				 boolean toggleUnit);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		ActivityReportShow.UnitLocale unitLocale = ActivityReportShow.UnitLocale.getDefault(prefs, ((Olympia) getActivity().getApplication()).cache);
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View layout = inflater.inflate(R.layout.history_unit_list, null);
		// The filter box and the list are looked up by the framework ids android.R.id.hint and
		// android.R.id.list inside history_unit_list.
		final EditText editor = layout.findViewById(android.R.id.hint);
		final ListView listView = layout.findViewById(android.R.id.list);

		// Setup the unit list/notification list
		mAdapter = new UnitListAdapter(getActivity(), null, null, unitLocale);
		mAdapter.setCurrentUnit(mCurrentUnit);
		mAdapter.mHideStatus = mUnitNotificationChanged == null;
		// No custom notifications are passed here, so every status icon comes from the
		// enabled-units lookup alone.
		mAdapter.setUnits(mUnits, null);
		mAdapter.updateTransmissions(mTransmissions);
		mAdapter.onCheckboxClicked = mUnitNotificationChanged;
		// The displayUnitNumber preference switches row labels to the "(number) name" form.
		mAdapter.mDisplayUnitNumber = prefs.getBoolean("displayUnitNumber", false);
		listView.setAdapter(mAdapter);

		// Hook up a listener to refresh the list
		editor.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				// Runs on every keystroke, so each change logs an analytics event and refilters
				// the list.
				editorModified(text);
			}

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				onItemClicked(position);
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
										   int position, long id) {

				return ChooseUnitFragment.this.onItemLongClick(position);
			}
		});

		if (!mAdapter.mHideStatus)
			mAdapter.refreshStatus(); // do this just before user sees it.

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.report_choose_unit)).setView(layout);

		return builder.create();
	}

	/**
	 * Replaces the adapter's units and custom notifications; mAdapter is only assigned in
	 * onCreateDialog, so calling this earlier fails.
	 */
	public void setUnits(StarcomUnit[] units, List<StarcomNotificationDefinition> customNotifications) {
		mAdapter.setUnits(units, customNotifications);
	}

	private void editorModified(CharSequence filter) {
		Bundle params = new Bundle();
		// The logged search term is a fixed label, not the typed text.
		params.putString(FirebaseAnalytics.Param.SEARCH_TERM, "Filtering units");

		// log that we searched for a unit.
		FirebaseAnalytics.getInstance(getContext()).logEvent(FirebaseAnalytics.Event.SEARCH, params);

		mAdapter.setUnitFilter(filter.toString());
	}

	private void onItemClicked(int position) {
		// With no filter, position 0 is the logo header, for which getItem returns null, so the
		// callback can receive a null unit.
		StarcomUnit unit = (StarcomUnit) mAdapter.getItem(position);
		if (mResult != null) {
			mResult.ChooseUnitFragmentClosed(true, unit, false);
		}
		this.dismissAllowingStateLoss();
	}

	/**
	 * Returning false when no callback is set leaves the long click unconsumed and keeps the
	 * dialog open.
	 */
	private boolean onItemLongClick(int position) {
		StarcomUnit unit = (StarcomUnit) mAdapter.getItem(position);
		if (mResult != null) {
			mResult.ChooseUnitFragmentClosed(true, unit, true); // flag as long click
			this.dismissAllowingStateLoss();
			return true;
		}
		return false;
	}

}
