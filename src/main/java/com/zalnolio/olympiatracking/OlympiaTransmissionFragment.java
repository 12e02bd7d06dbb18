package com.zalnolio.olympiatracking;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalnolio.olympiatracking.maps.GMapCluster;
import com.zalnolio.olympiatracking.maps.GoogleMapsFragment;
import com.zalnolio.olympiatracking.maps.MapboxFragment;
import com.zalnolio.starcomonlineservices.Globals;
import com.zalnolio.starcomonlineservices.StarcomUserInfo;

/**
 * Chooses the TransmissionFragment subclass for a map type. Type 1 is Google Maps, and types 2 and
 * 3 are MapBox. A stored preference can force MapBox ahead of the requested type.
 */
public class OlympiaTransmissionFragment {
    // map strings
    private static final String TAG = "TransmissionFragment";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 90012;
    private static final String FORCE_MAPBOX_SETTING = "forceMapBox";

    public static TransmissionFragment instance(StarcomUserInfo user, boolean supportsClustering, final Activity parent, Boolean toBestLevel) {
        // A null user gives type 0, which the overload below treats as Google Maps.
        int mapType = (user != null) ? user.mapType : 0;
        return instance(mapType, supportsClustering, parent, toBestLevel);
    }
    /*
        create a new instance of the appropriate transmission helper class
        @param  supportsClustering true if the caller can display the TransmissionFragment as a clustering type
                (this function may return a different type of fragment if clustering is not possible)
     */
    private static TransmissionFragment instance(int mapType, boolean supportsClustering, final Activity parent, Boolean toBestLevel) {
        TransmissionFragment transmission = null;

        // the default is Google Maps
        if(mapType == 0)
            mapType = 1;

        // set if this is a Google Maps -> MapBox fail over
        boolean reportFail = false;

        // check for the MapBox setting
        if(isForcingMapBox(parent))
            mapType = 2;

        // Only Google Maps needs a Play Services check. Any result other than SUCCESS counts as
        // unavailable.
        if(mapType == 1) {
            // load Google Maps API
            boolean googlePlayServicesInstalled = false;
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            int resultCode = api.isGooglePlayServicesAvailable(parent);
            switch (resultCode) {
                case ConnectionResult.SUCCESS:
                    googlePlayServicesInstalled = true;
                    break;

                default:
                    googlePlayServicesInstalled = false;
                    break;
            }
            if(googlePlayServicesInstalled) {
                // create the Google Maps fragment
                if(supportsClustering) {
                    transmission = new GMapCluster();
                }
                else {
                    transmission = new GoogleMapsFragment();
                }

                // make sure the fragment is usable
                if(transmission.isFragmentUsable()) {
                    reportFail = false;
                }
                else {
                    // Logs the failure to Crashlytics and sends a "GMapsFail" analytics event with
                    // no parameters, then falls back to MapBox below.
                    String fail = String.format("GMaps - failed with reason %s", ((GoogleMapsFragment)transmission).mConnectionResult);
                    Log.d(TAG, fail);
                    FirebaseCrashlytics.getInstance().log(fail);
                    FirebaseAnalytics.getInstance(parent.getApplicationContext()).logEvent(Globals.EVENT_GMAPS_FAIL, null);
                    reportFail = true;
                }
            } else {
                reportFail = true;
            }
            // toBestLevel is unboxed here, so it must not be null when this branch runs. The error
            // dialog only offers a repair. This call still returns MapBox either way.
            if (reportFail) {
                // no google play services installed, or error during load
                if(toBestLevel) {
                    if (api.isUserResolvableError(resultCode)) {
                        // give the option to install Google Play Services
                        Dialog dialog = api.getErrorDialog(parent, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);
                        dialog.show();
                    }
                }
                // fall back to MapBox (alternative maps)
                mapType = 2;
            }
        }
        // Types 2 and 3 both produce a MapboxFragment. Any other type skips both branches and
        // returns null, unless the Google Maps branch already built a usable fragment.
        if(mapType == 2) {
            transmission = new MapboxFragment();
        }
        else if(mapType == 3) {
            transmission = new MapboxFragment();
        }
        return transmission;
    }

    /**
     * Resolves the effective map type with the same defaulting as instance(). It does not read the
     * forced-MapBox preference. Type 0 or 1 becomes 2 when Play Services is unavailable, and all
     * other values pass through unchanged.
     */
    static int mapType(int mapType, Context parent) {
        // the default is Google Maps
        if(mapType == 0)
            mapType = 1;

        // check if Google Maps is installed
        if(mapType == 1) {
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(parent) != ConnectionResult.SUCCESS)
                mapType = 2;
        }

        return mapType;
    }


    /*
        force map box
     */
    static void forceMapbox(Activity parent) {
        android.content.SharedPreferences prefs = Globals.getPreferences(parent);
        android.content.SharedPreferences.Editor edit = prefs.edit();
        // apply() writes asynchronously, but the in-memory preferences show the new value
        // immediately.
        edit.putBoolean(FORCE_MAPBOX_SETTING, true);
        edit.apply();
    }

    /*
        return to using the highest level of map supported by the device
     */
    static void useBest(Activity parent) {
        android.content.SharedPreferences prefs = Globals.getPreferences(parent);
        android.content.SharedPreferences.Editor edit = prefs.edit();
        // Stores false rather than removing the key, so forceMapBoxOnFirstRun will not force
        // MapBox again afterwards.
        edit.putBoolean(FORCE_MAPBOX_SETTING, false);
        edit.apply();
    }

    /*
        read the stored prefs to determine if we should force map box
        this flag is used to prevent use of Google Maps
     */
    static boolean isForcingMapBox(Activity parent) {
        android.content.SharedPreferences prefs = Globals.getPreferences(parent);
        return prefs.getBoolean(FORCE_MAPBOX_SETTING, false);
    }

    /*
        if this is the first time we've been run on this device, default to MapBox
     */
    public static void forceMapBoxOnFirstRun(Activity parent) {

        android.content.SharedPreferences prefs = Globals.getPreferences(parent);
        // "First run" means the key has never been written. Any stored value, true or false,
        // leaves the setting alone.
        if(!prefs.contains(FORCE_MAPBOX_SETTING)) {
            // this is the first execution: set the prefs to use MapBox

            android.content.SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(FORCE_MAPBOX_SETTING, true);
            edit.apply();
        }
    }
}
