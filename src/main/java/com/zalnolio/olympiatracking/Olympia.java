/*
 * Application object that wires up app-wide services on launch and offers static helpers used
 * across screens. onCreate turns on crash reporting with device keys, builds the single
 * StarcomDataCache, hands it to StarcomRequest, resets preferences when no user is stored,
 * schedules the repeating poll and, after an app upgrade, resends the notification registration.
 * The static helpers launch the login screen, set the launcher badge, pick unit icons and build
 * unit display names; NotificationsBackend uses the badge and name helpers when it shows a new
 * message.
 */
package com.zalnolio.olympiatracking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalnolio.olympiatracking.nonpush.StartupSession;
import com.zalnolio.starcomonlineservices.Globals;
import com.zalnolio.starcomonlineservices.StarcomDataCache;
import com.zalnolio.starcomonlineservices.StarcomNotification;
import com.zalnolio.starcomonlineservices.StarcomRequest;
import com.zalnolio.starcomonlineservices.StarcomTransmission;
import com.zalnolio.starcomonlineservices.StarcomUnit;

import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;

/**
 * This is the Olympia application object.
 * 
 * This class has application level methods for interacting with the
 * Starcom Systems servers.
 * 
 * It holds a single StarcomDataCache and sets up StarcomRequest with it.
 */
public class Olympia extends MultiDexApplication
{
	private static final String TAG = "OlympiaApp";

	/**
	 * Both maps use keys 0 to 19; a missing key read with SparseIntArray.get(key) yields 0, not a
	 * drawable.
	 */
	public static final SparseIntArray UnitsIconMap = new SparseIntArray();
	public static final SparseIntArray UnitsSelectedIconMap;
	static
	{
		UnitsIconMap.put(0, R.drawable.icon_car0);
		UnitsIconMap.put(1, R.drawable.icon_car1);
		UnitsIconMap.put(2, R.drawable.icon_car2);
		UnitsIconMap.put(3, R.drawable.icon_car3);
		UnitsIconMap.put(4, R.drawable.icon_car4);
		UnitsIconMap.put(5, R.drawable.icon_car5);
		UnitsIconMap.put(6, R.drawable.icon_car6);
		UnitsIconMap.put(7, R.drawable.icon_car7);
		UnitsIconMap.put(8, R.drawable.icon_car8);
		UnitsIconMap.put(9, R.drawable.icon_car9);
		UnitsIconMap.put(10, R.drawable.icon_car10);
		UnitsIconMap.put(11, R.drawable.icon_car11);
		UnitsIconMap.put(12, R.drawable.icon_car12);
		UnitsIconMap.put(13, R.drawable.icon_car13);
		UnitsIconMap.put(14, R.drawable.icon_car14);
		UnitsIconMap.put(15, R.drawable.icon_car15);
		UnitsIconMap.put(16, R.drawable.icon_car16);
		UnitsIconMap.put(17, R.drawable.icon_car17);
		UnitsIconMap.put(18, R.drawable.icon_car18);
		UnitsIconMap.put(19, R.drawable.icon_car19);
	} 
	static
	{
		// Static blocks run in source order, so this block assigns the final field before any code
		// can read it.
		UnitsSelectedIconMap = new SparseIntArray();
		UnitsSelectedIconMap.put(0, R.drawable.icon_car0s);
		UnitsSelectedIconMap.put(1, R.drawable.icon_car1s);
		UnitsSelectedIconMap.put(2, R.drawable.icon_car2s);
		UnitsSelectedIconMap.put(3, R.drawable.icon_car3s);
		UnitsSelectedIconMap.put(4, R.drawable.icon_car4s);
		UnitsSelectedIconMap.put(5, R.drawable.icon_car5s);
		UnitsSelectedIconMap.put(6, R.drawable.icon_car6s);
		UnitsSelectedIconMap.put(7, R.drawable.icon_car7s);
		UnitsSelectedIconMap.put(8, R.drawable.icon_car8s);
		UnitsSelectedIconMap.put(9, R.drawable.icon_car9s);
		UnitsSelectedIconMap.put(10, R.drawable.icon_car10s);
		UnitsSelectedIconMap.put(11, R.drawable.icon_car11s);
		UnitsSelectedIconMap.put(12, R.drawable.icon_car12s);
		UnitsSelectedIconMap.put(13, R.drawable.icon_car13s);
		UnitsSelectedIconMap.put(14, R.drawable.icon_car14s);
		UnitsSelectedIconMap.put(15, R.drawable.icon_car15s);
		UnitsSelectedIconMap.put(16, R.drawable.icon_car16s);
		UnitsSelectedIconMap.put(17, R.drawable.icon_car17s);
		UnitsSelectedIconMap.put(18, R.drawable.icon_car18s);
		UnitsSelectedIconMap.put(19, R.drawable.icon_car19s);
	}
	
	/**
	 * Null until onCreate runs; NotificationsBackend copies this field in its constructor, so it
	 * must be built after onCreate.
	 */
	public StarcomDataCache cache;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Application started");
        // Firebase must be initialized before FirebaseCrashlytics.getInstance() is called on the
        // next line.
        FirebaseApp.initializeApp(this);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);

        Log.d("MainActivity", "RELEASE");

        Locale locale;
        // From API 24 the configuration holds a locale list, so its first entry is the primary
        // locale; older releases only have the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            locale = getResources().getConfiguration().getLocales().get(0);
        }
        else
        {
            //noinspection deprecation
            locale =  getResources().getConfiguration().locale;
        }
        crashlytics.setCustomKey("deviceid", Globals.getUniqueId(this));
        crashlytics.setCustomKey("devicename", Build.MODEL);
        crashlytics.setCustomKey("lang", locale.toString());
        crashlytics.setCustomKey("operator", Globals.getCellularOperator(this));
        crashlytics.setCustomKey("density", getResources().getDisplayMetrics().density);

        /* Start data cache and move assets */
        cache = new StarcomDataCache(this);
        // The cache is created and its assets moved before StarcomRequest.setup, which is given
        // this same cache.
        cache.moveAssetsToDataDir();

        /* Set up the StarcomRequest configuration. */
        StarcomRequest.setup(this, cache);
		StarcomRequest.DEBUG_NETWORK = false;
		StarcomRequest.PROTOCOL_SOURCE_NAME = BuildConfig.PROTOCOL_VERSION;

        // Load the stored credentials; without a logged in user, reset the preferences to defaults.

        cache.loadCredentialsFromDisk();
        // TextUtils.isEmpty treats null and "" alike, so a missing or blank stored username wipes
        // both preference stores back to defaults.
        if (TextUtils.isEmpty(cache.username))
        {
            setDefaultPreferences(this);
        }
        // Called on every launch, not only after login.
        StartupSession.scheduleRepeatingPoll(this);

        // Check if there is a newer version, and redo the notify request if it is needed.
        SharedPreferences prefs = Globals.getPreferences(this);
        // Defaulting to the current code means a first install, with no saved key, never triggers
        // the automatic request; only a saved older code does, e.g. saved 41 with build 42.
        int savedVersion = prefs.getInt("VERSION_CODE", BuildConfig.VERSION_CODE);

        if ( savedVersion != BuildConfig.VERSION_CODE) {
            try {
                // Sends the stored registration ID with an empty old ID and the "auto" flag; the
                // timestamp is written only if the call does not throw.
                new NotificationsBackend(this).automaticNotifySet();
                prefs.edit().putLong(AutoNotifySet.LAST_AUTO_NOTIFYSET, System.currentTimeMillis()).apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        /* Save the current version code in the preferences */
        prefs.edit().putInt("VERSION_CODE", BuildConfig.VERSION_CODE).apply();
    }
	
	/**
	 * Clears the launcher badge, opens the login screen in a fresh task and finishes the caller
	 * when it is an Activity.
	 */
	public static void startLoginActivity(Context context, String message)
	{
		// Clear the unread badge before showing the login screen.
		showUnreadNotifications(context, 0);
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Used with FLAG_ACTIVITY_NEW_TASK, this clears the existing task so Back cannot return to
        // screens that were open before login.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// This is required to start activities from a non activity
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("MESSAGE", message);
		context.startActivity(intent);
		// A non-Activity context, such as the application, has nothing to finish.
		if ( context instanceof Activity ) {
			((Activity)context).finish();
		}
	}
	
	/**
	 * Any count of zero or less removes the badge instead of showing a number.
	 */
	public static void showUnreadNotifications(Context context, int unread)
	{
		/* Use badger library to show the unread count on the launcher icon */
		if (unread > 0) {
			ShortcutBadger.applyCount(context, unread);
		} else {
			ShortcutBadger.removeCount(context); /* Remove the badge */
		}
	}

	/**
	 * Only the listed types get their own icon; for example type 3 gives icon_car12, while any
	 * unlisted type such as 4 falls to icon_car17.
	 */
	public static Drawable getImageForUnitType(Context context, int unitType)
    {
        int imageId;
        switch (unitType)
        {
            case 3:
                imageId = R.drawable.icon_car12;
                break;
            case 5:
                imageId = R.drawable.icon_car0;
                break;
            case 9:
                imageId = R.drawable.icon_car15;
                break;
            case 16:
                imageId = R.drawable.icon_car14;
                break;
            case 7:
                imageId = R.drawable.icon_car13;
                break;                
            case 0:
                imageId = R.drawable.icon_car7;
                break;
            default:
                imageId = R.drawable.icon_car17;
                break;
        }
        return ContextCompat.getDrawable(context, imageId);
    }
	
	/**
	 * Both stores are cleared first, so with readAgain set to true every key in each XML file
	 * below gets its default value. The Globals store also holds the registration ID and last-read
	 * message ID that NotificationsBackend keeps, so these are removed too.
	 */
	public static void setDefaultPreferences(Context context)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().apply();
		Globals.getPreferences(context).edit().clear().apply();
		PreferenceManager.setDefaultValues(context, R.xml.helios_preferences, true);
        PreferenceManager.setDefaultValues(context, R.xml.rainbow_preferences, true);
        PreferenceManager.setDefaultValues(context, R.xml.tetis_preferences, true);
        PreferenceManager.setDefaultValues(context, R.xml.watchlock_preferences, true);
        PreferenceManager.setDefaultValues(context, R.xml.zeppos_preferences, true);
        PreferenceManager.setDefaultValues(context, R.xml.lcu500_preferences, true);
        PreferenceManager.setDefaultValues(context, R.xml.specmts_preferences, true);
        PreferenceManager.setDefaultValues(context, R.xml.nimble_preferences, true);
        PreferenceManager.setDefaultValues(context, R.xml.ui_tweaks_preferences, true);
	}
	
	/**
	 * With no matching unit the name comes from the gcm_unknown_unit format filled with the
	 * message's unit type and number; either way the result is the name, " - " and the message
	 * text.
	 */
	public static String getMessageString( Context context, StarcomUnit unit, StarcomNotification message )
	{
		String unitName;
        if (unit == null)
        {
            unitName = String.format(
	            context.getString(R.string.gcm_unknown_unit),
	            message.unitType,
	            message.unitNumber);
        }
        else 
        {
            unitName = unit.name;
        }
		return unitName + " - " + message.message;
	}
	

	/**
	 * With displayNumber set, a unit numbered 12 named "Truck" yields "(12) Truck"; Locale.ENGLISH
	 * keeps the digits Western whatever the device language.
	 */
	public static String getUnitName( StarcomUnit unit, StarcomTransmission transmission, Context context, boolean displayNumber)
	{
		if (unit != null) {
			if (displayNumber)
			{
				return String.format(Locale.ENGLISH, "(%d) %s", unit.unitNumber, unit.name);
			}
			else
			{	
				return unit.name;
			}
        } else {
            // A null unit always ends in the unknown-unit string built from the transmission's
            // type and number, so displayNumber has no effect on that path.
            return getUnitName(unit, transmission.unitType,transmission.unitNumber,context,displayNumber);
        }
	}

    /**
     * NotificationsBackend uses this overload for the title of the system notification, passing
     * the unit found in the cache for the message.
     */
    public static String getUnitName( StarcomUnit unit, StarcomNotification notification, Context context, boolean displayNumber)
    {
        if (unit != null) {
            if (displayNumber)
            {
                return String.format(Locale.ENGLISH, "(%d) %s", unit.unitNumber, unit.name);
            }
            else
            {
                return unit.name;
            }
        } else {
            return getUnitName(unit, notification.unitType, notification.unitNumber, context, displayNumber);
        }
    }

	/**
	 * The two overloads above delegate here only when the unit is null, so in that case this
	 * method always returns the localized unknown-unit text with type and number.
	 */
	public static String getUnitName(StarcomUnit unit, int unitType, long unitNumber, Context context, boolean displayNumber) {
		if (unit != null) {
			if (displayNumber)
			{
				return String.format(Locale.ENGLISH, "(%d) %s", unit.unitNumber, unit.name);
			}
			else
			{
				return unit.name;
			}
		} else {
			return context.getString(R.string.gcm_unknown_unit, unitType,unitNumber);
		}
	}
}
