/*
 * Static helpers shared across the app: bearing and distance checks between coordinates, screen
 * size and orientation tests, conversion between fixed-width digit date strings and Calendar,
 * bitmap rendering with a glow, and assorted parsing, hex and escape utilities. The class keeps no
 * mutable fields, so every method works only on its arguments, the Android framework and
 * SharedPreferences. Two preference stores are used: the private "globals" file holds the
 * generated device id, while the default preferences are scanned for boolean keys shaped
 * unit_notifications_<type>_<number> and reason_<type>_<n>. getConfigurationNotificationKeyForUnit
 * writes the first shape, and getUnitFromConfigName and getFcmSettings parse it back, so they must
 * change together. The unit and transmission lookups chain through overloads that take type and
 * number from an object and end in one linear scan.
 */
package com.zalnolio.starcomonlineservices;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static members and one nested enum; callers never create an instance.
 */
public class Globals {
    public static final String TAG = "FleetTracker";

    public static final String REQUEST_SERVER = "mobile.fleettracker.example";
    public static final String REQUEST_SERVER_PROXY = "proxy1.fleettracker.example";

    public static final boolean FORCE_TABLET = false;

    public static final int FORCE_MAP = 0;

    /**
     * Event names
     */
    public static final String EVENT_LOGOUT = "Logout";
    public static final String EVENT_NOTIFICATIONS_SIDEBAR = "NotificationSidebar";
    public static final String EVENT_NOTIFICATIONS_TOOLBAR = "ToolbarNotification";
    public static final String EVENT_CREATE_CUSTOM = "CreateCustom";
    public static final String EVENT_TOGGLE_TOOLBAR = "ToolbarToggle";
    public static final String EVENT_RELOAD = "Reload";
    public static final String EVENT_REPORT_SETTINGS = "ReportSettings";
    public static final String EVENT_REPORT_SHOW = "ReportShow";
    public static final String EVENT_REPORT_GRAPH = "ReportGraph";
    public static final String EVENT_ADD_UNIT_TORCH = "AddUnitTorch";
    public static final String EVENT_MAP = "Map";
    public static final String EVENT_MAP_SAT = "MapSap";
    public static final String EVENT_UNIT_DETAILS = "Details";
    public static final String EVENT_MY_LOCATION = "MyLocation";
    public static final String EVENT_SHOW_TRANSMISSIONS = "ShowTransmissions";
    public static final String EVENT_NOTIFICATIONS = "Notifications";
    public static final String EVENT_NOTIFICATIONS_SMALL = "NotificationsSmall";
    public static final String EVENT_CHOOSE_UNIT = "ChooseUnit";
    public static final String EVENT_ADD_UNIT = "AddUnit";
    public static final String EVENT_ADD_UNIT_MANUALLY = "AddUnitManually";
    public static final String EVENT_ADD_SHARED_UNIT = "AddSharedUnit";
    public static final String EVENT_TOGGLE_LIST = "ToggleList";
    public static final String EVENT_SETTINGS = "Settings";
    public static final String EVENT_GMAPS_FAIL = "GMapsFail";
    public static final String EVENT_USING_MAPBOX = "UsingMapBox";
    public static final String EVENT_COMMANDS_FAIL = "CommandsFail";
    public static final String EVENT_COMMANDS_SENT = "CommandsSent";
    public static final String EVENT_COMMANDS_CHOOSE = "CommandsChoose";
    public static final String EVENT_GCM_DELETED = "GcmDeleted";
    public static final String EVENT_GCM_CREATED = "GcmCreated";
    public static final String EVENT_GCM_CHANGED = "GcmChanged";
    public static final String EVENT_GCM_CHANGED_NOUSER = "GcmChangedFAIL";
    public static final String EVENT_GCME_GENERATED = "GCME";
    public static final String EVENT_API_ERROR = "ApiError";

    /**
     * Shared preference that holds all global preferences
     */
    public static final String GLOBAL_PREFERENCES = "globals";

    /**
     * The stored key string differs from the constant name, so renaming the constant is harmless
     * but changing the string orphans values already saved under the old key.
     */
    public static final String LAST_USERINFO_RELOAD = "LAST_RELOADINFO_RELOAD";

    /**
     * last selected unit type and id
     */
    public static final String LAST_UNIT_TYPE = "LAST_UNIT_TYPE";
    public static final String LAST_UNIT_ID = "LAST_UNIT_ID";

    /**
     * As with the reload key, the saved string is not the constant name; edit the string and
     * existing preferences stop being found.
     */
    public static final String NEEDS_TO_UPDATE_GCM = "NEEDSTO_UPDATE_GCM";

    /**
     * These keys are camel case, unlike the upper case keys above, so match each exactly when
     * reading or writing preferences.
     */
    public static final String CLUSTER_UNITS = "clusterUnits";
    public static final String SHOW_CARS_NEARBY = "showCarsNearBy";
    public static final String SHOW_SATELLITE = "showSatellite";
    public static final String EDIT_CUSTOM_TOOLBAR = "ToolbarEditCustom";
    /**
     * Activity request codes
     */
    public static final int ACTIVITY_SETTINGS = 1000;
    public final static int ACTIVITY_HISTORY_REPORT_SETTINGS = 1001;
    public final static int ACTIVITY_ADD_UNIT = 1002;

    /**
     * Default reload timeout
     */
    public static final int RELOAD_TIMEOUT = 60000;

    public static double getBearing(final double unitLatitude, final double unitLongitude,
                                    final double myLatitude, final double myLongitude) {
        final double lat1 = unitLatitude * Math.PI / 180.0;
        final double lat2 = myLatitude * Math.PI / 180.0;
        final double lon1 = unitLongitude * Math.PI / 180.0;
        final double lon2 = myLongitude * Math.PI / 180.0;
        // Unit minus mine here; the negation below compensates, so swap neither line alone or the
        // bearing turns to its mirror image.
        final double dLon = lon1 - lon2;
        final double y = Math.sin(dLon) * Math.cos(lat2);
        final double x = (Math.cos(lat1) * Math.sin(lat2))
                - (Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon));

        double bearing = Math.atan2(y, x);
        // atan2 returns -pi to pi; after negating, values below zero get a full turn added so the
        // result never goes negative.
        bearing *= -1;
        if (bearing < 0) {
            bearing += 2 * Math.PI;
        }

        bearing *= 180 / Math.PI;
        return bearing;
    }

    /**
     * Smallest of three values, used by the edit distance table for delete, insert and substitute
     * costs.
     */
    private static int minimum(final int a, final int b, final int c) {
        return Math.min(Math.min(a, b), c);
    }

    /**
     * Formats a millisecond timestamp for display, with detail shrinking as the time grows older.
     * Less than 1.25 days ago shows weekday and time to the second; less than a week shows time
     * and abbreviated weekday through DateUtils; anything older shows time and date. A timestamp
     * in the future gives a negative span and so takes the first branch.
     */
    public static String starcomFriendlyDate(final Context ctx, final long when) {
        final long timespan = System.currentTimeMillis() - when;
        // 1.25 days rather than one day so that something from late yesterday still shows with its
        // weekday and seconds instead of the coarser format.
        if (timespan < DateUtils.DAY_IN_MILLIS * 1.25) {
            final SimpleDateFormat fmt = new SimpleDateFormat("EEE  HH:mm:ss");
            return fmt.format(new Date(when));
        }
        return DateUtils.formatDateTime(ctx, when,
                timespan < DateUtils.WEEK_IN_MILLIS
                        ? DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY
                        : DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
    }

    /**
     * Decides whether a multi-pane layout should be used. With IgnoreOrientation only the tablet
     * check counts; otherwise the device must be a tablet and currently in either landscape
     * orientation. Despite its name, largeScreen is true for landscape or reverse landscape, not
     * for a size bucket.
     */
    public static boolean shouldShowMultiPanelActivity(final Activity activity, final OrientationStatus status) {
        final int orientation = getScreenOrientation(activity);
        final boolean largeScreen = orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        final boolean isTablet = isTablet(activity);

        if (status == OrientationStatus.IgnoreOrientation) {
            // in this case we simply ignore the fact that the device can be rotated and only check for a tablet.
            return isTablet;
        }
        return (largeScreen && isTablet);
    }

    /**
     * Check if the screen size is good enough to be considered a tablet
     *
     * @param activity the current activity
     * @return true for tablets
     */
    public static boolean isTablet(final Context activity) {
        // todo - there has GOT to be a better way than this
        final boolean xlarge = ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        final boolean large = ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE);
        // Both the large and the xlarge size buckets count as a tablet; normal and small screens
        // do not.
        return xlarge || large;
    }

    /**
     * Uses greater-or-equal on the masked size bucket, so unlike isTablet it accepts only xlarge
     * and any bucket numbered above it.
     */
    public static boolean isXLargeTablet(final Context activity) {
        return ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    /**
     * Works out the actual screen orientation by combining the display rotation with the current
     * pixel width and height, because rotation alone does not say which way the device is
     * naturally held. A tall screen at rotation 0 or 180, or a wide one at 90 or 270, means a
     * naturally portrait device; every other combination is treated as naturally landscape.
     */
    public static int getScreenOrientation(final Activity activity) {
        final Display display = activity.getWindowManager().getDefaultDisplay();

        final int rotation = display.getRotation();
        final DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Get the width and height of the screen.
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        int orientation;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width
                || (rotation == Surface.ROTATION_90
                || rotation == Surface.ROTATION_270) && width > height) {
            // Naturally portrait devices: rotation 0 is portrait and each quarter turn moves to
            // landscape, reverse portrait and reverse landscape in turn.
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    Log.e(Globals.TAG, "Unknown screen orientation. Defaulting to portrait.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        } else {
            // Naturally landscape devices, typically tablets: rotation 0 already is landscape.
            // Example: width 1280, height 800 at rotation 0 fails the portrait test and lands here
            // as LANDSCAPE.
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    Log.e(TAG, "Unknown screen orientation. Defaulting to landscape.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return orientation;
    }

    /**
     * The private "globals" store, separate from the default preferences that the notification
     * helpers scan.
     */
    public static SharedPreferences getPreferences(final Context ctx) {
        return ctx.getSharedPreferences(GLOBAL_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Returns the network operator name, or an empty string when the telephony service is not
     * available.
     */
    public static String getCellularOperator(final Context ctx) {
        final TelephonyManager tel = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (tel != null) {
            return tel.getNetworkOperatorName();
        }
        return "";
    }

    /**
     * Returns the device locale, reporting the legacy hebrew locale iw_IL as he_IL
     *
     * @return the locale to report to the server
     */
    public static String getLocale(final Context ctx) {
        String ret;
        // From API level N the configuration holds a locale list and the first entry is used;
        // older levels read the single deprecated locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ret = ctx.getResources().getConfiguration().getLocales().get(0).toString();
        } else {
            ret = ctx.getResources().getConfiguration().locale.toString();
        }
        if ("iw_IL".equals(ret)) {
            ret = "he_IL";
        }
        return ret;
    }

    /**
     * Returns a random UUID that is generated on first use and kept in the globals store under
     * "uniqueid". A missing value or one shorter than two characters is replaced, so an empty
     * stored string also produces a fresh id. The write uses apply, which saves in the background,
     * and the new id is returned at once.
     */
    public static String getUniqueId(final Context ctx) {
        final SharedPreferences prefs = getPreferences(ctx);
        String id = prefs.getString("uniqueid", null);
        if (id == null || id.length() < 2) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("uniqueid", id).apply();
        }
        return id;
    }

    /**
     * Builds the fourteen-digit yyyyMMddHHmmss form with no separators from the Calendar's own
     * time zone fields. Calendar months are zero-based, so the +1 turns month index 0 into 01.
     * Locale.ENGLISH keeps the digits ASCII whatever the device language.
     */
    public static String convertToStarcomDateTime(final Calendar date) {
        return String.format(Locale.ENGLISH, "%04d%02d%02d%02d%02d%02d", date.get(Calendar.YEAR),
                date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.HOUR_OF_DAY),
                date.get(Calendar.MINUTE), date.get(Calendar.SECOND));
    }


    /**
     * Same fields as the compact form, but with slashes between date parts, a space before the
     * time and colons inside it.
     */
    public static String convertToStarcomDateTime2(final Calendar date) {
        return String.format(Locale.ENGLISH, "%04d/%02d/%02d %02d:%02d:%02d", date.get(Calendar.YEAR),
                date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.HOUR_OF_DAY),
                date.get(Calendar.MINUTE), date.get(Calendar.SECOND));
    }

    /**
     * Only month and day, four digits with no year, for example month index 2 and day 5 give 0305.
     */
    public static String convertToStarcomDate(final Calendar date) {
        return String.format(Locale.ENGLISH, "%02d%02d", date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Parses a UTC time string into a Calendar in the UTC time zone
     *
     * @param starcomDate the time in the UTC time zone
     * @return the converted Calendar object, or null for an empty string
     */
    public static Calendar convertUtcStarcomToAndroidDate(final String starcomDate) {
        if (TextUtils.isEmpty(starcomDate)) {
            return null;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);

        // the times are in UTC
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The Calendar is created before parsing, so on a ParseException the stack trace is
        // printed and the Calendar still holds the current instant rather than null.
        final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        try {
            final Date originalDate = dateFormat.parse(starcomDate);
            c.setTime(originalDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Convert a time stored as string in LTZ to a calendar
     *
     * @param starcomDate local time represented in yyyyMMddHHmmss format
     * @return the parsed calendar, or null for an empty string
     */
    public static Calendar convertLtzStarcomToAndroidDate(String starcomDate) {
        if (starcomDate == null || starcomDate.isEmpty())
            return null;
        // we are parsing and getting an android date to get a proper (and valid) java hour representation of
        // the ltz timestamp.
        // ltz times are represented as NO TIMEZONE (although LTZ actually means TIME IN LOCAL ZONE).
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);

        // the times are parsed as UTC
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Parsing and storing in UTC on both sides keeps the wall-clock digits unchanged in the
        // Calendar fields, so reading HOUR_OF_DAY gives the hour written in the string with no
        // device offset added. As above, a parse failure returns the current instant.
        final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        try {
            final Date originalDate = dateFormat.parse(starcomDate);
            c.setTime(originalDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Finds the transmission of the given unit
     *
     * @param transmissions the transmissions
     * @param type          the unit type
     * @param unit          the unit number
     * @return the matching transmission, or null
     */
    public static StarcomTransmission findTransmission(final List<StarcomTransmission> transmissions,
                                                       final int type, final long unit) {
        if (transmissions == null) {
            return null;
        }
        // Linear scan returning the first transmission whose type and number both match.
        for (final StarcomTransmission t : transmissions) {
            if (t.unitType == type && t.unitNumber == unit) {
                return t;
            }
        }
        return null;
    }


    /**
     * Expects a non-null array; getFcmSettings checks for null before calling.
     */
    public static boolean hasUnitType(final StarcomUnit[] units, int unitType) {
        for (final StarcomUnit unit : units) {
            if (unit.unitType == unitType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts the given array in place by name, ignoring case, and returns that same array rather
     * than a copy.
     */
    public static StarcomUnit[] sortUnits(final StarcomUnit[] units) {
        // todo - we really only want to sort this if we haven't already sorted it...
        Arrays.sort(units, new Comparator<StarcomUnit>() {
            @Override
            public int compare(final StarcomUnit o1, final StarcomUnit o2) {
                return o1.name.compareToIgnoreCase(o2.name);
            }
        });
        return units;
    }

    /**
     * Holds the string <b>unit_location_</b> used for caching unit locations by type & id
     *
     * @param unitType   the unit type
     * @param unitNumber the unit number
     * @return cache key
     */
    public static String getUnitCacheKey(final int unitType, final long unitNumber) {
        return "unit_location_" + unitType + "_" + unitNumber;
    }


    /**
     * Create a key in the shared preferences for saving notification configuration for a specific unit
     *
     * @param unitType   the unit type
     * @param unitNumber the unit number
     * @return a string for the preferences to operate on
     */
    public static String getConfigurationNotificationKeyForUnit(int unitType, long unitNumber) {
        return "unit_notifications_" + unitType + "_" + unitNumber;
    }

    /**
     * Key built from the unit's type and number, the same shape getUnitFromConfigName and
     * getFcmSettings parse back.
     */
    public static String getConfigurationNotificationKeyForUnit(final StarcomUnit unit) {
        return getConfigurationNotificationKeyForUnit(unit.unitType, unit.unitNumber);
    }

    public static String getUnitCacheKey(final StarcomTransmission t) {
        return getUnitCacheKey(t.unitType, t.unitNumber);
    }

    /**
     * Extracts the unit number from a unit_notifications_ key, ignoring the type part. Example:
     * "unit_notifications_3_1234" leaves "3_1234", the last underscore is at index 1, and 1234 is
     * returned.
     */
    public static Long getUnitFromConfigName(String key) {
        final String KEY_START = "unit_notifications_";
        if (!key.startsWith(KEY_START)) {
            return null;
        }
        final String value = key.substring(KEY_START.length());
        final int lastUnderscore = value.lastIndexOf("_");
        // Returns null when there is no underscore or nothing comes before it, so a key with no
        // type part is rejected.
        if (lastUnderscore < 1) {
            return null;
        }
        final String unit = value.substring(lastUnderscore + 1);
        // A non-numeric tail makes Long.parseLong throw NumberFormatException; it is not caught
        // here.
        return Long.parseLong(unit);
    }

    /**
     * True for "1" or "true" in any letter case; every other string is false. The value must not
     * be null.
     */
    public static boolean getBoolean(String value) {
        return (value.equals("1") || value.equalsIgnoreCase("true"));
    }

    @Deprecated
    public static LongSparseArray getUnitsWithNotifications(Context ctx) {
        // Reads the default preferences, not the globals store, and maps each unit number found in
        // a unit_notifications_ key to its stored value. The type part of the key is dropped, so
        // two units that share a number but differ in type end up in one entry.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        Map<String, ?> all = sp.getAll();
        LongSparseArray ret = new LongSparseArray();
        for (Map.Entry<String, ?> kv : all.entrySet()) {
            final Long unit = Globals.getUnitFromConfigName(kv.getKey());
            if (unit == null) {
                continue;
            }
            final boolean val = (Boolean) kv.getValue();
            ret.put(unit, val);
        }
        return ret;
    }

    /**
     * Builds the two comma-separated subscription strings from the default preferences: first the
     * enabled units as "type_number", second the enabled reasons as "type_n". A unit that appears
     * in a custom notification definition is left out of the unit list. A reason is included only
     * when units is null or some unit has that reason's type. Example: unit_notifications_3_1234
     * true, reason_3_17 true and reason_5_2 true, with units holding only type 3 and no
     * definitions, give "3_1234" and "3_17".
     */
    public static Pair<String,String> getFcmSettings(Context ctx, StarcomUnit[] units, List<StarcomNotificationDefinition> notificationDefinitions) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        Map<String, ?> all = sp.getAll();

        StringBuilder unitSubscriptionBuilder = new StringBuilder();
        StringBuilder notifications = new StringBuilder();
        for (Map.Entry<String, ?> kv : all.entrySet()) {
            final String key = kv.getKey();
            // Only boolean entries can be subscriptions; this also makes the casts to boolean
            // below valid.
            if (!(kv.getValue() instanceof Boolean)) {
                continue;
            }

            boolean enabled;
            if (key.startsWith("unit_notifications_")) {
                // When the key does not fit this pattern the entry is only logged and still goes
                // on to the enabled check below.
                Pattern p = Pattern.compile("unit_notifications_([0-9]+)_([0-9]+)");
                Matcher m = p.matcher(key);
                if (m.matches()) {
                    int unitType = Integer.parseInt(m.group(1));
                    long unitNumber = Long.parseLong(m.group(2));
                    // Units covered by a custom definition are reported through that definition
                    // instead of the plain unit list.
                    if (doesUnitHaveCustomNotification(unitType, unitNumber, notificationDefinitions)) {
                        Log.d(Globals.TAG, String.format("Unit %d:%d has custom notification, not adding it to the unit lists", unitType, unitNumber));
                        continue;
                    }
                }
                else {
                    Log.d(Globals.TAG, "WTF WTF WTF... cannot get unit number from notification... ??!@?#!");
                }

                enabled = (boolean) kv.getValue();
                // What follows the prefix is sent as is, so it has to keep the type_number shape;
                // without an underscore it is treated as disabled.
                String unit = key.substring("unit_notifications_".length());
                if (!unit.contains("_")) {
                    enabled = false;
                }
                if (enabled) {
                    unitSubscriptionBuilder.append(unit).append(",");
                }
            }

            else {
                // Reason keys must be exactly two digit groups; other non-unit keys are ignored.
                Pattern p2 = Pattern.compile("reason_([0-9]+)_([0-9]+)");
                Matcher m2 = p2.matcher(key);
                if (m2.matches()) {
                    enabled = (boolean) kv.getValue();
                    int unitType = Integer.parseInt(m2.group(1));
                    // A null units array lets every enabled reason through rather than filtering
                    // by type.
                    if (enabled && (units == null || hasUnitType(units, unitType))) {
                        notifications.append(key.substring("reason_".length())).append(",");
                    }
                }
            }
        }

        // Each entry was appended with a trailing comma, so the last one is removed; an empty
        // builder is left untouched.
        if (notifications.length() != 0) {
            notifications.deleteCharAt(notifications.length() - 1);
        }
        if (unitSubscriptionBuilder.length() != 0) {
            unitSubscriptionBuilder.deleteCharAt(unitSubscriptionBuilder.length() - 1);
        }
        return new Pair<>(unitSubscriptionBuilder.toString(), notifications.toString());
    }

    /**
     * Writes the value, or an empty string when it is null, NaN or infinite, because
     * JSONObject.put rejects non-finite numbers with a JSONException.
     */
    public static void storeDouble(JSONObject values, String key, Double value) throws JSONException {
        if (value != null && !value.equals(Double.NaN) && !value.equals(Double.POSITIVE_INFINITY) && !value.equals(Double.NEGATIVE_INFINITY)) {
            values.put(key, value);
        }
        else {
            values.put(key, "");
        }
    }

    /**
     * Returns the default for null or unparsable text instead of throwing; the long and double
     * versions below follow the same rule.
     */
    public static int parseInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long parseLong(String value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static double parseDouble(String value, double defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * False for a null unit; otherwise delegates by type and number.
     */
    public static boolean doesUnitHaveCustomNotification(final StarcomUnit unit, List<StarcomNotificationDefinition> definitions) {
        if (unit == null) {
            return false;
        }
        return doesUnitHaveCustomNotification(unit.unitType, unit.unitNumber, definitions);
    }

    /**
     * True when any definition of the same unit type lists this unit number; definitions with a
     * null number array are skipped. A null list gives false.
     */
    private static boolean doesUnitHaveCustomNotification(int unitType, long unitNumber, List<StarcomNotificationDefinition> definitions) {
        if (definitions == null) {
            return false;
        }
        for (final StarcomNotificationDefinition def : definitions) {
            if (def.unitType != unitType) {
                continue;
            }
            if (def.unitNumbers != null) {
                for (final long number : def.unitNumbers) {
                    if(unitNumber == number) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Renders the HTML into an off-screen TextView and draws that view into a new bitmap of
     * exactly its natural size. When the background is not transparent, the result is passed
     * through highlightImage with the background as glow colour and a transparent outline, so the
     * bitmap grows by the glow margin on every side.
     */
    public static Bitmap htmlToImage(String htmlContents, int backgroundColor, Context context) {
        TextView text = new TextView(context);
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text.setText(Html.fromHtml(htmlContents, Html.FROM_HTML_MODE_LEGACY));
        }
        else {
            text.setText(Html.fromHtml(htmlContents));
        }

        // UNSPECIFIED specs let the view take whatever size its text needs, with no limit on width
        // or height.
        int spaceX = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int spaceY = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        text.measure(spaceX, spaceY);

        int w = text.getMeasuredWidth();
        int h = text.getMeasuredHeight();

        text.layout(0,0, w, h);

        // measure and layout must run first, because the measured width and height size this
        // bitmap and draw needs the layout bounds.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.TRANSPARENT);

        Canvas c = new Canvas(b);
        text.setPadding(0,0,0,0);
        text.setBackgroundColor(backgroundColor);
        text.draw(c);

        // The padding and background are applied after layout and just before drawing, so they
        // affect this drawing only.
        if (backgroundColor != Color.TRANSPARENT) {
            return highlightImage(b, backgroundColor, Color.TRANSPARENT, context);
        }
        return b;
    }

    /**
     * Yellow for both the glow and the outline circle.
     */
    public static Bitmap highlightImage(Bitmap src, Context c) {
        return highlightImage(src, Color.YELLOW, Color.YELLOW, c);
    }


    /**
     * Returns a new bitmap that is the source surrounded by a soft glow of glowColor and a stroked
     * circle of outlineColor at its centre. Example at density 2: glowExtent is 20 px, a 48 by 48
     * source gives an 88 by 88 result, and the circle is centred at 44,44 with radius 28 and
     * stroke 7.4.
     */
    public static Bitmap highlightImage(Bitmap src, int glowColor, int outlineColor, Context ctx) {
        float dpi = ctx.getResources().getDisplayMetrics().density;

        // The glow margin is 10 dp converted to pixels, and the output is enlarged by it on each
        // side so the blur is not clipped.
        int glowExtent = (int) (10.0f * dpi);

        // create the output bitmap that's the same size as the
        // image, plus the extra edge for the glow.
        // must leave an expanded rim of the same size so the image isn't clipped.
        Bitmap dest = Bitmap.createBitmap(
                src.getWidth() + 2 * glowExtent,
                src.getHeight() + 2 * glowExtent,
                Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(dest);

        c.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

        // extract alpha channel from source
        Paint alphaOnly = new Paint();
        alphaOnly.setMaskFilter(new BlurMaskFilter(glowExtent, BlurMaskFilter.Blur.OUTER));
        int[] offset = new int[2];
        // extractAlpha with an outer blur returns just the blurred halo outside the shape, plus in
        // offset where that mask starts relative to the source, usually negative.
        Bitmap alphaArea = src.extractAlpha(alphaOnly, offset);

        Paint shadowPaint = new Paint();
        shadowPaint.setColor(glowColor);
        // draw the shadow, leaving the margin for the glow radius
        c.drawBitmap(alphaArea, offset[0] + glowExtent, offset[1] + glowExtent, shadowPaint);
        // The alpha mask is only needed for the glow drawn just above, so it is released right
        // after.
        alphaArea.recycle();
        // draw the source image on top of the shadow
        c.drawBitmap(src, glowExtent, glowExtent, null);

        // draw a circle outline around the image
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(outlineColor);

        // The circle centre is the middle of the enlarged bitmap, which is also the middle of the
        // source image drawn at the margin offset.
        float circleX = (float) ((src.getWidth() + 2 * glowExtent) / 2.0);
        float circleY = (float) ((src.getHeight() + 2 * glowExtent) / 2.0);
        float radius = 14 * dpi;
        shadowPaint.setStrokeWidth(3.7f * dpi);
        c.drawCircle(circleX, circleY, radius, shadowPaint);

        return dest;
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel by adding 0.5 before the cast. Example:
     * 11 dp at density 1.5 is 16.5, plus 0.5 gives 17.
     */
    public static int d2p(Context ctx, float dips) {
        return (int) (dips * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Linear scan returning the first unit whose type and number match; null array or no match
     * gives null.
     */
    public static StarcomUnit findUnit(final StarcomUnit[] units, final int type, final long unit) {
        if (units == null) {
            return null;
        }
        for (final StarcomUnit u : units) {
            if (u.unitType == type && u.unitNumber == unit) {
                return u;
            }
        }
        return null;
    }

    /**
     * A null transmission gives null; otherwise looks up by its type and number.
     */
    public static StarcomUnit findUnit(final StarcomUnit[] u, final StarcomTransmission t) {
        if (t == null) {
            return null;
        }
        return findUnit(u, t.unitType, t.unitNumber);
    }

    /**
     * Same lookup keyed by the notification's type and number; a null notification gives null.
     */
    public static StarcomUnit findUnit(final StarcomUnit[] u, final StarcomNotification n) {
        if (n == null) {
            return null;
        }
        return findUnit(u, n.unitType, n.unitNumber);
    }

    /**
     * A null unit gives null; otherwise finds the transmission with the same type and number.
     */
    public static StarcomTransmission findTransmission(final List<StarcomTransmission> t, final StarcomUnit u) {
        if (u == null) {
            return null;
        }
        return findTransmission(t, u.unitType, u.unitNumber);
    }

    /**
     * Levenshtein edit distance by the full dynamic-programming table: cell i,j is the cheapest
     * way to turn the first i characters of str1 into the first j of str2. Memory is (length1 + 1)
     * times (length2 + 1) ints. Example: "kitten" and "sitting" give 3.
     */
    public static int computeLevenshteinDistance(final CharSequence str1, final CharSequence str2) {
        int[][] distance = new int[str1.length() + 1][str2.length() + 1];

        for (int i = 0; i <= str1.length(); i++) {
            distance[i][0] = i;
        }
        for (int j = 1; j <= str2.length(); j++) {
            distance[0][j] = j;
        }

        for (int i = 1; i <= str1.length(); i++) {
            for (int j = 1; j <= str2.length(); j++) {
                // Deleting, inserting or substituting each costs 1; matching characters cost
                // nothing on the diagonal.
                distance[i][j] = minimum(
                        distance[i - 1][j] + 1,
                        distance[i][j - 1] + 1,
                        distance[i - 1][j - 1] + ((str1.charAt(i - 1) == str2.charAt(j - 1)) ? 0 : 1));
            }
        }

        return distance[str1.length()][str2.length()];
    }

    /**
     * First definition whose name equals settingName exactly, with case counted; null list or no
     * match gives null.
     */
    public static StarcomNotificationDefinition findDefinition(final List<StarcomNotificationDefinition> definitions, final String settingName) {
        if (definitions == null) {
            return null;
        }
        for (StarcomNotificationDefinition d : definitions) {
            if (d.name.equals(settingName)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Splits on commas into longs; StringTokenizer skips empty tokens, so "1,,2" gives two values
     * and an empty string an empty array. A token that is not a number throws
     * NumberFormatException.
     */
    public static long[] getLongs(String str) {
        final StringTokenizer tok = new StringTokenizer(str, ",");
        final long[] ret = new long[tok.countTokens()];
        int i = 0;
        while (tok.hasMoreTokens()) {
            ret[i++] = Long.parseLong(tok.nextToken());
        }
        return ret;
    }

    public static int[] getIntegers(String str) {
        final StringTokenizer tok = new StringTokenizer(str, ",");
        final int[] ret = new int[tok.countTokens()];
        int i = 0;
        while (tok.hasMoreTokens()) {
            ret[i++] = Integer.parseInt(tok.nextToken());
        }
        return ret;
    }

    /**
     * Keeps the first amount elements. When the array is shorter than amount the same array is
     * returned, not a copy; at exactly amount a copy is still made.
     */
    public static String[] truncate(final String[] values, final int amount) {
        if (values.length < amount) {
            return values;
        }
        final String[] ret = new String[amount];
        System.arraycopy(values, 0, ret, 0, amount);
        return ret;
    }


    /**
     * Same rule as the String version: a shorter array comes back as is, otherwise the first
     * amount values are copied.
     */
    public static long[] truncate(final long[] values, final int amount) {
        if (values.length < amount) {
            return values;
        }
        final long[] ret = new long[amount];
        System.arraycopy(values, 0, ret, 0, amount);
        return ret;
    }

    public static boolean[] truncate(final boolean[] values, final int amount) {
        if (values.length < amount) {
            return values;
        }
        final boolean[] ret = new boolean[amount];
        System.arraycopy(values, 0, ret, 0, amount);
        return ret;
    }

    /**
     * Linear search; an empty array gives false.
     */
    public static boolean arrayContains(final long[] values, final long value) {
        for (long v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the values with commas and no spaces, giving "" for an empty array; the result can be
     * parsed back by getLongs.
     */
    public static String toString(final long[] values) {
        final StringBuilder builder = new StringBuilder();
        for (final long v : values) {
            if (builder.length() != 0) {
                builder.append(',');
            }
            builder.append(v);
        }
        return builder.toString();
    }

    public static String toString(final int[] values) {
        final StringBuilder builder = new StringBuilder();
        for (final int v : values) {
            if (builder.length() != 0) {
                builder.append(',');
            }
            builder.append(v);
        }
        return builder.toString();
    }

    /**
     * Joins in the set's own iteration order, which depends on the Set implementation passed in.
     */
    public static String toString(final Set<String> values) {
        final StringBuilder builder = new StringBuilder();
        for (final String v : values) {
            if (builder.length() != 0) {
                builder.append(',');
            }
            builder.append(v);
        }
        return builder.toString();
    }

    /**
     * Returns a new list holding every element not equal to definition, compared with definition's
     * equals; the input list is not changed.
     */
    public static List<StarcomNotificationDefinition> removeNotification(List<StarcomNotificationDefinition> input, final StarcomNotificationDefinition definition) {
        final List<StarcomNotificationDefinition> ret = new ArrayList<>();
        for (final StarcomNotificationDefinition d : input) {
            if (!definition.equals(d)) {
                ret.add(d);
            }
        }
        return ret;
    }

    public static int getEnabledCount(boolean[] values) {
        int ret = 0;
        for (final boolean val : values) {
            if (val) {
                ret += 1;
            }
        }
        return ret;
    }

    /**
     * Bit (i + 6) mod 7 holds day index i, so index 0 sits in bit 6 and index 1 in bit 0. Example:
     * mask 65 (bits 0 and 6) gives indexes 0 and 1 set. getWeekDayBitMask is the exact inverse.
     */
    public static boolean[] getWeekdaysFromBitMask(int bitMask) {
        final boolean[] ret = new boolean[7];
        for (int i = 0; i < 7; i++) {
            ret[i] = (bitMask & (1 << ((i + 6) % 7))) != 0;
        }
        return ret;
    }

    /**
     * The array needs at least seven entries. Example: indexes 0 and 1 selected give 64 + 1 = 65.
     */
    public static int getWeekDayBitMask(final boolean[] selected) {
        int mask = 0;
        for (int i = 0; i < 7; i++) {
            if (selected[i]) {
                mask += 1 << ((i + 6) % 7);
            }
        }
        return mask;
    }

    /**
     * Treats the argument as minutes since midnight and returns a Time with that hour and minute
     * and all date fields zero. Example: 90 gives hour 1, minute 30. Values of 1440 or more are
     * not wrapped, so 1500 gives hour 25.
     */
    public static Time convertDayOffsetToTime(int day) {
        final Time time = new Time();
        final int minute = day % 60;
        final int hour = (day / 60);
        time.set(0, minute, hour, 0, 0, 0);
        return time;
    }

    /**
     * Runs reportToServerSync on an AsyncTask background thread so the calling thread is not held
     * up by it.
     */
    public static void reportToServer(final String response) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                reportToServerSync(response);
                return null;
            }
        }.execute(null, null, null);
    }

    /**
     * Sends the text as the "response" parameter of a notify_log request; a success reply is
     * ignored and an error is only printed and logged.
     */
    public static void reportToServerSync(String response) {
        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("response", response);
        StarcomRequest.request(TAG, "notify_log", postParams,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        Log.d(TAG, "response of notify_log is:\n" + error.getMessage());
                    }
                });
    }


    /**
     * Compares the coordinates and returns true if they are far enough from each other (using a default distance).
     */
    public static boolean isFarEnough(final double lat1, final double lon1, final double lat2, final double lon2) {
        return isFarEnough(lat1, lon1, lat2, lon2, 0.03, 0.03);
    }

    /**
     * Compares the coordinates and returns true if they are far enough from each other (using a custom distance).
     */
    public static boolean isFarEnough(final double lat1, final double lon1, final double lat2, final double lon2, double minDiffLat, double minDiffLong) {
        // Compares each axis separately in degrees, and either axis beyond its threshold is
        // enough. Example with the defaults of 0.03: latitude apart 0.02 and longitude apart 0.04
        // gives true.
        return Math.abs(lon1 - lon2) > minDiffLong || Math.abs(lat1 - lat2) > minDiffLat;
    }

    /**
     * Create a string that contains bytes array in hex format
     */
    public static String byteArrayToString(byte[] array) {
        StringBuilder sb = new StringBuilder();
        for (byte b : array) {
            // For a Byte the %x conversion uses the unsigned value, so -1 becomes "ff"; output is
            // always two lower case digits per byte.
            sb.append(String.format(Locale.ENGLISH, "%02x", b));
        }
        return sb.toString();
    }

    /**
     * Convert a string of hex data into a byte array
     */
    public static byte[] stringToByteArray(String s) {
        // Odd-length input gives an empty array instead of throwing. Each pair of hex digits,
        // upper or lower case, becomes one byte, so "0aff" gives 0x0a and 0xff.
        if (s.length() % 2 == 1) {
            return new byte[0];
        }
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Chooses whether shouldShowMultiPanelActivity checks landscape orientation as well as screen
     * size.
     */
    public enum OrientationStatus {IgnoreOrientation, UseOrientation}

    /**
     * Turns Java-style escape sequences in the text back into the characters they stand for,
     * reading left to right. Example: "a\\tb" becomes a, tab, b, and "\\101" becomes "A".
     */
    public static String unescapeJavaString(String source) {
        final StringBuilder writer = new StringBuilder(source.length());
        for (int i = 0; i < source.length(); i++) {
            char ch = source.charAt(i);
            if (ch == '\\') {
                // a trailing backslash is kept as is
                final char next = (i == source.length() - 1) ? '\\' : source.charAt(i + 1);

                // octal escape of up to three digits
                if (next >= '0' && next <= '7') {
                    // The loop index is moved onto each octal digit as it is consumed, so the
                    // loop's own increment then lands on the character after the escape.
                    String octal = "" + next;
                    i++;
                    if (i < source.length() - 1 && source.charAt(i + 1) >= '0' && source.charAt(i + 1) <= '7') {
                        octal += source.charAt(i + 1);
                        i++;
                        if (i < source.length() - 1 && source.charAt(i + 1) >= '0' && source.charAt(i + 1) <= '7') {
                            octal += source.charAt(i + 1);
                            i++;
                        }
                    }
                    // Up to three octal digits are read, so values above 255 are possible; "\\777"
                    // yields character 511.
                    writer.append((char) Integer.parseInt(octal, 8));
                    continue;
                }

                switch (next) {
                    case '\"':
                        ch = '"';
                        break;
                    case '\'':
                        ch = '\'';
                        break;
                    case '\\':
                        ch = '\\';
                        break;
                    case 'b':
                        ch = '\b';
                        break;
                    case 'f':
                        ch = '\f';
                        break;
                    case 'n':
                        ch = '\n';
                        break;
                    case 'r':
                        ch = '\r';
                        break;
                    case 't':
                        ch = '\t';
                        break;
                    case 'u':
                        // unicode escape of four hex digits
                        if (i < source.length() - 5) {
                            // The guard before this needs the 'u' and four more characters after
                            // the backslash; with fewer, the sequence falls through and emits a
                            // plain 'u' with the backslash dropped.
                            final char c1 = source.charAt(i + 2);
                            final char c2 = source.charAt(i + 3);
                            final char c3 = source.charAt(i + 4);
                            final char c4 = source.charAt(i + 5);
                            // i is advanced past the 'u' and its four hex digits; a non-hex digit
                            // among them makes Integer.parseInt throw NumberFormatException.
                            writer.append(Character.toChars(Integer.parseInt("" + c1 + c2 + c3 + c4, 16)));
                            i += 5;
                            continue;
                        }
                        ch = 'u';
                        break;
                    default:
                        // unknown escapes keep the backslash and drop the escaped character
                        break;
                }
                // skip the escaped character
                i++;
            }
            // Plain characters are copied as is; after an escape, ch holds the decoded character.
            writer.append(ch);
        }
        return writer.toString();
    }

    /**
     * Converts a byte array to an upper case hex string
     */
    public static String bytesToHex(byte[] bytes) {
        // Upper case digits, unlike byteArrayToString which writes lower case.
        final char[] HEX_CHAR_TABLE = {
                '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
        };
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF gives the unsigned value 0 to 255, so the shift and mask below
            // pick the high and low nibble. Example: -1 becomes 255 and yields "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_CHAR_TABLE[v >>> 4];
            hexChars[j * 2 + 1] = HEX_CHAR_TABLE[v & 0x0F];
        }
        return new String(hexChars);
    }

}
