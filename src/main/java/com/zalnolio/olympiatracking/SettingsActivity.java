/*
 * Runs the app's settings screen on the platform's preference activity, in one of two layouts
 * chosen by Globals.shouldShowMultiPanelActivity. In single-pane mode, onCreate reads the
 * launching intent's action. It then either loads one unit type's preference XML or builds the
 * top-level list, pruning entries for unit types that the shared StarcomDataCache does not hold.
 * In multi-pane mode, onBuildHeaders loads and prunes headers in the same way, the nested static
 * fragments render each page, and isValidFragment whitelists those fragments. User-defined
 * notification definitions live in the application's cache and are edited in
 * NotificationDefinitionActivity; a result with ADD_MODIFY_NOTIFICATION makes the screen reload
 * them from disk. Logout and reset each ask for confirmation in a dialog, and fragments reach them
 * by casting their host to SettingsActivity.
 */
package com.zalnolio.olympiatracking;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zalnolio.olympiatracking.Reports.ActivityReportShow;
import com.zalnolio.starcomonlineservices.Globals;
import com.zalnolio.starcomonlineservices.StarcomDataCache;
import com.zalnolio.starcomonlineservices.StarcomNotification;
import com.zalnolio.starcomonlineservices.StarcomNotificationDefinition;

import java.io.IOException;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * A {@link android.preference.PreferenceActivity} that presents a set of application settings. On
 * handset devices, settings are presented as a single list. On tablets,
 * settings are split by category, with category headers shown to the left of
 * the list of settings.
 */

public class SettingsActivity extends AppCompatPreferenceActivity {

    private static final String TAG = "Settings";
    /**
     * Points at the application-wide cache, assigned in onCreate after super.onCreate, so the
     * activity and its fragments (through casts of getActivity()) read and change the same
     * definitions and units. The list adapter checks it for null before use.
     */
    private StarcomDataCache mCache = null;
    /**
     * Request code for opening NotificationDefinitionActivity, used both by the preference rows
     * and by CustomNotificationsFragment; onActivityResult matches it to rebuild the notification
     * list.
     */
    private static final int ADD_MODIFY_NOTIFICATION = 123478;


    /**
     * Intent extra key; when the launching intent carries a string under it, onCreate shows it as
     * a long toast. This happens only on the single-pane path, because the multi-pane branch
     * returns before that point.
     */
    public static final String MESSAGE = "MESSAGE";

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static final Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        // One static listener shared by every page, so it holds no activity reference. It formats
        // the summary by preference type and returns true, so the platform always accepts and
        // stores the new value.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            // A ListPreference stores a value but displays an entry, so the summary shows the
            // entry text that matches the stored value.
            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 when no entry value matches; the summary is then
                // cleared to null instead of indexing the entries array with -1.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference
                        .setSummary(index >= 0 ? listPreference.getEntries()[index]
                                : null);

            } else if (preference instanceof RingtonePreference) {
                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                if (TextUtils.isEmpty(stringValue)) {
                    // Empty values correspond to 'silent' (no ringtone).
                    preference.setSummary(R.string.preferences_ringtone_silent);

                } else {
                    // The stored string is a ringtone URI; getRingtone may return null when it
                    // can't be resolved, which the next check handles.
                    Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));

                    if (ringtone == null) {
                        // Clear the summary if there was a lookup error.
                        preference.setSummary(null);
                    } else {
                        // Set the summary to reflect the new ringtone display
                        // name.
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    public static void bindPreferenceSummaryToValue(Preference preference,
                                                    Preference.OnPreferenceChangeListener listener) {
        // Installs the listener, then fires it once by hand with the stored value, so the summary
        // is correct on first display and not only after the user changes something. The value is
        // read as a String with "" as the default, so a missing key gives an empty summary, or the
        // silent label for a ringtone preference.
        preference.setOnPreferenceChangeListener(listener);
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(preference.getContext());
        String key = preference.getKey();
        String value = "";

        try {
            // getString throws ClassCastException when the key holds a non-string value such as a
            // boolean. The catch swallows that, and any listener failure, and leaves the summary
            // unchanged.
            value = sharedPreferences.getString(key, value);
            listener.onPreferenceChange(preference, value);
        } catch (Exception castEx) {
            Log.d("TAG", "WTF cannot set initial value of preference");
        }
    }

    /**
     * Does the single-pane setup only; in multi-pane mode onBuildHeaders and the static fragments
     * build the screen, and this method returns early.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        // Casts the Application to Olympia; the cache is shared, so definitions loaded here are
        // the same objects the fragments and the notification editor work with.
        mCache = ((Olympia) this.getApplication()).cache;

        try {
            // Loads definitions before any list is built. An IOException is ignored silently, a
            // JSON error is printed, and setup continues in both cases.
            mCache.loadNotificationDefinitionsFromDisk();
        } catch (IOException e1) {
            //NOP
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        ActionBar bar = getSupportActionBar();
        if (null != bar) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        // In multi-pane mode the platform shows the headers from onBuildHeaders and loads pages
        // through the static fragments, so none of the per-action setup below applies.
        if (onIsMultiPane()) {
            return;
        }

        // The action selects one page: each known action string loads its own XML and title, the
        // same XML the matching fragment uses in multi-pane mode. Any other action, including null
        // (the literal's equals handles it), falls through to the top-level list.
        String action = getIntent().getAction();
        if ("lcu500".equals(action)) {
            setTitle(getString(R.string.preferences_lcu500));
            addPreferencesFromResource(R.xml.lcu500_preferences);
        } else if ("rainbow".equals(action)) {
            setTitle(getString(R.string.preferences_rainbow));
            addPreferencesFromResource(R.xml.rainbow_preferences);
        } else if ("helios".equals(action)) {
            setTitle(getString(R.string.preferences_helios));
            addPreferencesFromResource(R.xml.helios_preferences);
        } else if ("tetis".equals(action)) {
            setTitle(getString(R.string.preferences_tetis));
            addPreferencesFromResource(R.xml.tetis_preferences);
        } else if ("watchlock".equals(action)) {
            setTitle(getString(R.string.preferences_watchlock));
            addPreferencesFromResource(R.xml.watchlock_preferences);
        } else if ("spec".equals(action)) {
            setTitle(getString(R.string.preferences_spec));
            addPreferencesFromResource(R.xml.specmts_preferences);
        } else if ("nimble".equals(action)) {
            setTitle(getString(R.string.preferences_nimble));
            addPreferencesFromResource(R.xml.nimble_preferences);
        } else if ("zeppos".equals(action)) {
            setTitle(getString(R.string.preferences_zeppos));
            addPreferencesFromResource(R.xml.zeppos_preferences);
        } else if ("reset".equals(action)) {
            setTitle(getString(R.string.preferences_reset));
            addPreferencesFromResource(R.xml.reset_notifications_preferences);
        } else if ("notifications".equals(action)) {
            setTitle(getString(R.string.preferences_notifications_title));
            addPreferencesFromResource(R.xml.preference_notification);
            // Only the ringtone preference gets a live summary on this page.
            bindPreferenceSummaryToValue(findPreference("notifications_new_message_ringtone"), sBindPreferenceSummaryToValueListener);
        } else {
            // Top-level list. The code below expects keys from preference_headers_legacy such as
            // legacy_category, notifications_category, resetButton, logoutButton and
            // versionButton, and uses each findPreference result without a null check.
            addPreferencesFromResource(R.xml.preference_headers_legacy);

            PreferenceCategory category = (PreferenceCategory) findPreference("legacy_category");

            try {

                // Reloads units from disk so hasUnitType reflects the user's current units, then
                // removes each entry whose type has no unit. The pairs here, type 5 with helios, 7
                // with tetis and so on, match onBuildHeaders, so both layouts show the same unit
                // pages.
                mCache.loadUnitsFromDisk();

                // Hide the settings of unit types the user doesn't have
                if (!mCache.hasUnitType(0)) {
                    category.removePreference(category.findPreference("lcu500_settings"));
                }
                if (!mCache.hasUnitType(3)) {
                    category.removePreference(category.findPreference("rainbow_settings"));
                }
                if (!mCache.hasUnitType(5)) {
                    category.removePreference(category.findPreference("helios_settings"));
                }
                if (!mCache.hasUnitType(7)) {
                    category.removePreference(category.findPreference("tetis_settings"));
                }
                if (!mCache.hasUnitType(9)) {
                    category.removePreference(category.findPreference("watchlock_settings"));
                }
                if (!mCache.hasUnitType(12)) {
                    category.removePreference(category.findPreference("spec_settings"));
                }
                if (!mCache.hasUnitType(14)) {
                    category.removePreference(category.findPreference("nimble_settings"));
                }
                if (!mCache.hasUnitType(16)) {
                    category.removePreference(category.findPreference("zeppos_settings"));
                }
            } catch (JSONException | IOException e1) {
                // If loading or parsing fails, control jumps here before the remaining removals,
                // so those unit entries stay visible.
                e1.printStackTrace();
            }

            // Builds the custom notification rows from the definitions loaded above; onResume runs
            // updateCustomNotifications right afterwards, which reloads and rebuilds them again.
            PreferenceCategory cat = (PreferenceCategory) findPreference("notifications_category");
            addCustomNotifications(cat);

            bindPreferenceSummaryToValue(findPreference(ActivityReportShow.UnitLocale.METRIC_PREFERENCES_KEY), sBindPreferenceSummaryToValueListener);

            Olympia app = (Olympia) this.getApplication();
            NotificationsBackend notificationsBackend = new NotificationsBackend(app);
            // The registration ID may be null; getAppVersionString then shows "..." in its place.
            String deviceId = notificationsBackend.getRegistrationID();

            // The multi-pane fragments route to the same reset and logout handlers, so both
            // layouts behave alike.
            findPreference("resetButton").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return onResetButtonClicked();
                }
            });

            findPreference("logoutButton").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return onLogoutButtonClicked();
                }
            });


            Preference version = findPreference("versionButton");
            // The summary is set before the try block, so it is shown even if the package lookup
            // fails; in that case only the title keeps its XML value.
            version.setSummary(getAppVersionString(this, deviceId));
            try {
                PackageManager pm = getPackageManager();
                ApplicationInfo applicationInfo = pm.getApplicationInfo(getPackageName(), 0);
                CharSequence appName = pm.getApplicationLabel(applicationInfo);
                version.setTitle(appName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // android.preference offers no long-click callback, so the listener is attached to the
            // underlying ListView and maps the row position back to its Preference. Category rows
            // are Preferences too, so the cast holds. Only the version row reacts; returning false
            // for every other row leaves the normal behavior in place.
            getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

                    Preference preference = (Preference) getListView().getItemAtPosition(i);

                    String key = preference.getKey();
                    if (null != key) {
                        if (key.equalsIgnoreCase("versionButton")) {
                            return onVersionLongClicked();
                        }
                    }
                    return false;
                }
            });

        }

        String msg = getIntent().getStringExtra(MESSAGE);

        if (null != msg) {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs after onCreate and on every return to this screen. It logs the settings analytics event
     * and reloads definitions from disk, so edits saved by the notification editor appear.
     */
    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        analytics.logEvent(Globals.EVENT_SETTINGS, null);
        updateCustomNotifications();
    }

    /**
     * Set up the action bar, if one is available.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Rebuilds a category in place. It keeps the first row that is not a
     * NotificationDefinitionPreference (the fixed row F), empties the category, puts F back first,
     * and then appends one row per cached definition in list order. For example, [A, B, F] with
     * three cached definitions becomes [F, A', B', C'], and calling it again yields the same
     * layout, never duplicated rows.
     */
    private void addCustomNotifications(PreferenceCategory category) {

        if (null == category) {
            return;
        }

        // Find where the custom elements start, then delete all of them and readd with the new settings.
        Preference addPreference = null;
        // The scan stops at the first non-definition row; addPreference is reset to null after
        // each definition row, so only that fixed row survives the loop.
        for (int i = 0; i < category.getPreferenceCount(); i++) {
            addPreference = category.getPreference(i);
            if (!(addPreference instanceof NotificationDefinitionPreference)) {
                break;
            }
            addPreference = null;
        }
        category.removeAll();
        category.addPreference(addPreference);

        // With no definitions loaded, the category keeps only the fixed row.
        if (mCache.notificationDefinitions == null) {
            return;
        }

        for (final StarcomNotificationDefinition definition : mCache.notificationDefinitions) {

            // A plain Preference has nowhere to keep the definition, so this subclass carries it,
            // and the click handler reads it back from the clicked preference instead of from the
            // loop variable.
            Preference notificationPref = new NotificationDefinitionPreference(this, definition);

            notificationPref.setTitle(definition.name);


            // Preference icons require API 11; on older releases the row shows only the name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                notificationPref.setIcon(Olympia.getImageForUnitType(this, definition.unitType));
            }

            notificationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    NotificationDefinitionPreference pref = (NotificationDefinitionPreference) preference;

                    StarcomNotificationDefinition definition = pref.definition;
                    Intent intent = new Intent(SettingsActivity.this, NotificationDefinitionActivity.class);
                    // Only the definition's name travels to the editor, under "definition-name";
                    // CustomNotificationsFragment sends the same extra to edit a definition and
                    // leaves it out to create a new one.
                    intent.putExtra("definition-name", definition.name);
                    startActivityForResult(intent, ADD_MODIFY_NOTIFICATION);

                    return true;
                }
            });

            category.addPreference(notificationPref);
        }
    }

    /**
     * Reloads definitions and rebuilds the category when it exists. In multi-pane mode the
     * activity has loaded no preference screen of its own, so findPreference returns null and only
     * the reload happens.
     */
    protected void updateCustomNotifications() {
        try {
            mCache.loadNotificationDefinitionsFromDisk();
            final PreferenceCategory cat = (PreferenceCategory) findPreference("notifications_category");

            if (null != cat) {
                addCustomNotifications(cat);
            }
        } catch (IOException e1) {
            //NOP
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not checked, so returning from the editor triggers a reload whether the
        // user saved or cancelled.
        if (requestCode == ADD_MODIFY_NOTIFICATION) {
            updateCustomNotifications();
        }
    }

    /**
     * Toggles the map-provider setting held by OlympiaTransmissionFragment: if the alternative
     * provider is forced it returns to useBest, otherwise it forces the alternative. Returning
     * true consumes the long press, so no click follows it.
     */
    private boolean onVersionLongClicked() {

        if (OlympiaTransmissionFragment.isForcingMapBox(this)) {
            Toast.makeText(this, "Using GoogleMaps", Toast.LENGTH_LONG).show();
            OlympiaTransmissionFragment.useBest(this);
        } else {
            Toast.makeText(this, "Achievement unlocked - using Mapbox instead of GoogleMaps", Toast.LENGTH_LONG).show();
            OlympiaTransmissionFragment.forceMapbox(this);
        }

        return true;
    }

    /**
     * Shows a confirmation dialog and returns at once; all logout work runs in the OK handler on
     * the main thread, and Cancel just closes the dialog.
     */
    private boolean onLogoutButtonClicked() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The final true makes the progress dialog indeterminate; it is dismissed later in
                // this same handler.
                final ProgressDialog progress = ProgressDialog.show(SettingsActivity.this, getString(R.string.preferences_logout_title), getString(R.string.preferences_logout_message), true);

                Bundle bundle = new Bundle();
                bundle.putString("Activity", "SettingsActivity");
                FirebaseAnalytics eventsLogger = FirebaseAnalytics.getInstance(SettingsActivity.this);
                eventsLogger.logEvent(Globals.EVENT_LOGOUT, bundle);

                Olympia app = (Olympia) SettingsActivity.this.getApplication();
                NotificationsBackend backend = new NotificationsBackend(app);
                // Removing system notifications and unsubscribing from the backend are best
                // effort: any exception is recorded to Crashlytics and logout carries on.
                try {
                    backend.removeSystemNotifications();
                    backend.notifyUnset();
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }

                // Starts the deletion on its own thread and does not wait for it, so the remaining
                // steps run at once.
                deleteFcmInBackground();

                progress.dismiss();
                // Clears the cache in memory before the disk cache is wiped and the credentials
                // are saved, so saveCredentialsToDisk writes whatever clear left behind. The
                // stored message database is then deleted and defaults are restored before the
                // login screen opens.
                mCache.clear();
                mCache.clearAllDiskCache();
                mCache.saveCredentialsToDisk();
                deleteDatabase(MessageDataSource.NAME);

                Olympia.setDefaultPreferences(SettingsActivity.this);
                Olympia.startLoginActivity(SettingsActivity.this, null);

            }
        });

        dialogBuilder.setNegativeButton(android.R.string.cancel, null);
        String text = getString(R.string.unitlist_logout_question);
        dialogBuilder.setMessage(text);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        return true;
    }

    private void deleteFcmInBackground() {
        // The event is logged before the background deletion has run, so it records the attempt,
        // not a confirmed deletion.
        FirebaseAnalytics eventsLogger = FirebaseAnalytics.getInstance(SettingsActivity.this);
        eventsLogger.logEvent(Globals.EVENT_GCM_DELETED, null);

        // deleteInstanceId refuses the main thread, so it runs on a thread of its own. An
        // IOException is only printed, and logout continues.
        new Thread(() -> {
            try {
                FirebaseInstanceId.getInstance().deleteInstanceId();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * A Preference that remembers which definition it shows. addCustomNotifications also uses this
     * type to tell the generated rows from the fixed row when it rebuilds the category.
     */
    public static class NotificationDefinitionPreference extends Preference {
        final StarcomNotificationDefinition definition;

        NotificationDefinitionPreference(Context context, StarcomNotificationDefinition definition) {
            super(context);
            this.definition = definition;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBuildHeaders(List<Header> target) {

        // Builds the multi-pane headers: the headers file is loaded only when
        // shouldShowMultiPanelActivity agrees, the same test onIsMultiPane uses. Headers for unit
        // types the user lacks are then removed.
        super.onBuildHeaders(target);

        Log.d("settings", "Building headers");

        if (Globals.shouldShowMultiPanelActivity(this, Globals.OrientationStatus.IgnoreOrientation)) {
            loadHeadersFromResource(R.xml.preference_headers, target);

            try {
                // The platform calls onBuildHeaders from inside super.onCreate, before mCache is
                // assigned, so a fresh cache is read from disk here instead.
                StarcomDataCache cache = new StarcomDataCache(this);
                cache.loadUnitsFromDisk();

                if (!cache.hasUnitType(5)) {
                    removeHeader(target, "HeliosFragment");
                }
                if (!cache.hasUnitType(7)) {
                    removeHeader(target, "TetisFragment");
                }
                if (!cache.hasUnitType(3)) {
                    removeHeader(target, "RainbowFragment");
                }
                if (!cache.hasUnitType(9)) {
                    removeHeader(target, "WatchlockFragment");
                }
                if (!cache.hasUnitType(16)) {
                    removeHeader(target, "ZepposFragment");
                }
                if (!cache.hasUnitType(0)) {
                    removeHeader(target, "Lcu500Fragment");
                }
                if (!cache.hasUnitType(12)) {
                    removeHeader(target, "SpecFragment");
                }
                if (!cache.hasUnitType(14)) {
                    removeHeader(target, "NimbleFragment");
                }
            } catch (JSONException | IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Removes the first header whose fragment class name ends with the given simple name; for
     * example "…SettingsActivity$HeliosFragment" ends with "HeliosFragment". The break is
     * required, because removing from a list inside a for-each loop and then continuing would
     * throw ConcurrentModificationException.
     */
    private void removeHeader(List<Header> target, String name) {

        for (Header header : target) {
            if (header.fragment.endsWith(name)) {
                target.remove(header);
                break;
            }
        }

    }

    @Override
    public boolean onIsMultiPane() {
        // Uses the same test as onBuildHeaders, with orientation ignored, so the headers and the
        // two-pane layout are always chosen together.
        return Globals.shouldShowMultiPanelActivity(this, Globals.OrientationStatus.IgnoreOrientation);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up in the action bar simply finishes this screen instead of navigating to a parent
        // activity.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {

        // Whitelist of fragment class names the platform may instantiate from headers or intent
        // extras. Any other name returns false, and PreferenceActivity then refuses to load it, so
        // a new page fragment needs an entry here as well as in the headers XML.
        if (HeliosFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (TetisFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (RainbowFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (ResetFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (WatchlockFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (ZepposFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (Lcu500Fragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (SpecFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (NimbleFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (ResetFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (UiTweaksFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (UiTweaksTabletFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (NotificationsFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (LogoutFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (VersionFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (CustomNotificationsFragment.class.getName().equals(fragmentName)) {
            return true;
        }

        return false;
    }

    /**
     * Inserts 15 synthetic messages into the message database. The random int and i are appended
     * as text, so with reasonRandomInt 42 the reasons run "Message 420" to "Message 4214". Unit
     * numbers fall in 10000..14999, unit types in 0..9, latitudes in [32.123, 33.123) and
     * longitudes in [34.123, 35.123).
     */
    protected boolean onRandomNotificationsClicked() {

        MessageDataSource datasource = new MessageDataSource(this);
        datasource.open();

        int reasonRandomInt;
        int HALF_AN_HOUR = 1000 * 60 * 30;

        Random random = new Random();
        reasonRandomInt = random.nextInt(300);

        for (int i = 0; i < 15; i++) {

            StarcomNotification notification = new StarcomNotification();
            notification.reason = ("Message " + reasonRandomInt) + i;
            notification.unitNumber = 10000 + random.nextInt(5000);
            notification.unitType = random.nextInt(10);
            notification.arrivalEpoch = System.currentTimeMillis();
            // HALF_AN_HOUR * 2 is 3,600,000 ms, so actualEpoch is now minus a whole number of
            // hours from 0 to 14; nextInt(15) = 3 gives three hours ago. The largest product,
            // 50,400,000, fits in an int.
            notification.actualEpoch = System.currentTimeMillis() - (random.nextInt(15) * (HALF_AN_HOUR * 2));
            notification.latitude = 32.123 + random.nextFloat();
            notification.longitude = 34.123 + random.nextFloat();
            notification.message = "Long" + " message of" +
                    " unit " + notification.unitNumber + " very long, wow, so long, much message";

            datasource.insertMessage(notification);
        }

        datasource.close();
        return true;
    }

    /**
     * After confirmation, restores default preferences and deletes all custom notification
     * definitions, while the user stays logged in and registered.
     */
    protected boolean onResetButtonClicked() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                StarcomDataCache cache = ((Olympia) SettingsActivity.this.getApplication()).cache;
                // Credentials and the registration are captured before the defaults are restored
                // and written back afterwards, so the same login and registration stay after reset.
                String username = cache.username;
                String password = cache.password;
                String sessionID = cache.sessionID;
                String registrationID = NotificationsBackend.getRegistrationID(SettingsActivity.this);


                // The null list is saved to disk, and updateCustomNotifications at the end reloads
                // from disk and rebuilds the rows from what was saved.
                cache.notificationDefinitions = null;
                cache.saveNotificationDefinitionsToDisk();

                Olympia.setDefaultPreferences(SettingsActivity.this);
                cache.username = username;
                cache.password = password;
                cache.sessionID = sessionID;
                cache.saveCredentialsToDisk();
                NotificationsBackend.storeRegistrationID(SettingsActivity.this, registrationID);

                updateCustomNotifications();
            }
        });

        dialogBuilder.setNegativeButton(android.R.string.cancel, null);
        String text = getString(R.string.preferences_reset_all);
        dialogBuilder.setMessage(text);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        return true;
    }

    /**
     * Formats the version summary as versionName followed by the device ID in brackets. With
     * deviceId "abc:0123456789" the prefix is "abc:", and because the ID has 14 characters only
     * its last 8, "23456789", are shown, giving "v (abc:23456789)" for versionName v. A null ID
     * gives "v (...)", and an ID of 8 characters or fewer is shown whole.
     */
    public static String getAppVersionString(Context context, String deviceId) {
        String versionAsString = "%1 - %2 (%3)";
        PackageManager manager = context.getPackageManager();
        String displayableDeviceId = null == deviceId ? "..." : deviceId;
        String providerNameString = "";

        if (deviceId != null) {
            // The greedy (.+) makes the prefix run up to the last colon, so "a:b:c" yields "a:b:".
            // With no colon, or with a colon only at either end, the match fails and the prefix
            // stays empty.
            final Pattern pattern = Pattern.compile("(.+):.+");
            final Matcher matcher = pattern.matcher(deviceId);
            if (matcher.matches()) {
                final String provider = matcher.group(1);
                providerNameString = provider + ":";
            }

            if (deviceId.length() > 8) {
                displayableDeviceId = deviceId.substring(deviceId.length() - 8);
            }
        }

        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            // The second %s is always filled with "". If getPackageInfo fails, the unformatted
            // template "%1 - %2 (%3)" is returned as it stands.
            versionAsString = String.format("%s%s (%s%s)", info.versionName, "", providerNameString, displayableDeviceId);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionAsString;
    }

    /**
     * This fragment shows the notification reset preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(11)
    public static class ResetFragment extends PreferenceFragment {
        /**
         * Multi-pane counterpart of the "reset" action. The click is passed to the host activity,
         * which must be a SettingsActivity for the cast to work.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.reset_notifications_preferences);
            findPreference("resetButton").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsActivity act = (SettingsActivity) getActivity();
                    return act.onResetButtonClicked();
                }
            });
        }
    }

    /**
     * This fragment shows Nimble preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(11)
    public static class NimbleFragment extends PreferenceFragment {
        /**
         * Like the other per-type fragments below, it only inflates the XML that the matching
         * single-pane action loads; onBuildHeaders drops its header when no unit of that type
         * exists.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.nimble_preferences);
        }
    }

    /**
     * This fragment shows Spec preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(11)
    public static class SpecFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.specmts_preferences);
        }
    }

    /**
     * This fragment shows LCU500 preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(11)
    public static class Lcu500Fragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.lcu500_preferences);
        }
    }

    /**
     * This fragment shows ZeppOS preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(11)
    public static class ZepposFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.zeppos_preferences);
        }
    }

    /**
     * This fragment shows Watchlock preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(11)
    public static class WatchlockFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.watchlock_preferences);
        }
    }

    /**
     * This fragment shows Rainbow preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(11)
    public static class RainbowFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.rainbow_preferences);
        }
    }

    /**
     * This fragment shows Tetis preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(11)
    public static class TetisFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.tetis_preferences);
        }
    }

    /**
     * This fragment shows Helios preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(11)
    public static class HeliosFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.helios_preferences);
        }
    }

    /**
     * This fragment shows general preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(11)
    public static class UiTweaksTabletFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.ui_tweaks_tablet);
            // Tablet version of the top-level items, with unit system, ringtone, version, logout
            // and reset on one page. The registration ID is read first for the version summary.
            Olympia app = (Olympia) getActivity().getApplication();
            NotificationsBackend notificationsBackend = new NotificationsBackend(app);
            String deviceId = notificationsBackend.getRegistrationID();

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value.

            bindPreferenceSummaryToValue(findPreference(ActivityReportShow.UnitLocale.METRIC_PREFERENCES_KEY), sBindPreferenceSummaryToValueListener);
            bindPreferenceSummaryToValue(findPreference("notifications_new_message_ringtone"), sBindPreferenceSummaryToValueListener);


            Preference version = findPreference("versionButton");

            // Here both title and summary are set inside the try block, so a failed package lookup
            // leaves both unchanged.
            PackageManager pm = getActivity().getPackageManager();
            try {

                ApplicationInfo applicationInfo = pm.getApplicationInfo(getActivity().getPackageName(), 0);
                CharSequence appName = pm.getApplicationLabel(applicationInfo);
                version.setTitle(appName);
                version.setSummary(getAppVersionString(getActivity(), deviceId));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }


            findPreference("logoutButton").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Logout and reset run on the activity because they use its dialogs and
                    // mCache; the cast assumes this fragment is hosted by SettingsActivity.
                    SettingsActivity act = (SettingsActivity) getActivity();
                    return act.onLogoutButtonClicked();
                }
            });

            findPreference("resetButton").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsActivity act = (SettingsActivity) getActivity();
                    return act.onResetButtonClicked();
                }
            });

        }
    }

    public static class UiTweaksFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Phone-layout page; only the unit-system summary is bound here.
            addPreferencesFromResource(R.xml.ui_tweaks_preferences);

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value.
            bindPreferenceSummaryToValue(findPreference(ActivityReportShow.UnitLocale.METRIC_PREFERENCES_KEY), sBindPreferenceSummaryToValueListener);

        }
    }

    public static class NotificationsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_notification);
            // Binds both the unit-system and ringtone summaries, and expects both keys to exist in
            // preference_notification because the results go straight to
            // bindPreferenceSummaryToValue.
            bindPreferenceSummaryToValue(findPreference(ActivityReportShow.UnitLocale.METRIC_PREFERENCES_KEY), sBindPreferenceSummaryToValueListener);
            bindPreferenceSummaryToValue(findPreference("notifications_new_message_ringtone"), sBindPreferenceSummaryToValueListener);
        }
    }

    public static class VersionFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Olympia app = (Olympia) getActivity().getApplication();
            NotificationsBackend notificationsBackend = new NotificationsBackend(app);
            // The registration ID is fetched before the XML is inflated; only the version summary
            // uses it.
            String deviceId = notificationsBackend.getRegistrationID();

            addPreferencesFromResource(R.xml.version_preferences);


            Preference version = findPreference("versionButton");

            PackageManager pm = getActivity().getPackageManager();
            try {

                ApplicationInfo applicationInfo = pm.getApplicationInfo(getActivity().getPackageName(), 0);
                CharSequence appName = pm.getApplicationLabel(applicationInfo);
                version.setTitle(appName);
                version.setSummary(getAppVersionString(getActivity(), deviceId));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public static class LogoutFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Multi-pane counterpart of the logout row, with the click passed to the activity's
            // confirmation dialog.
            addPreferencesFromResource(R.xml.logout_preferences);

            findPreference("logoutButton").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsActivity act = (SettingsActivity) getActivity();
                    return act.onLogoutButtonClicked();
                }
            });
        }
    }

    /**
     * Lists custom definitions in a plain ListView rather than as preferences, with one extra last
     * row for creating a definition. Clicks start the editor through the activity's
     * startActivityForResult, so SettingsActivity.onActivityResult receives the result and reloads
     * the cache.
     */
    public static class CustomNotificationsFragment extends PreferenceFragment implements AdapterView.OnItemClickListener {

        /**
         * Created in onCreateView, which the fragment lifecycle runs before onResume, so refresh
         * always has an adapter.
         */
        private NotificationsAdapter adapter;

        @Override
        public void onResume() {
            super.onResume();
            // The activity reloads mCache in onActivityResult and onResume; refresh makes the list
            // re-read its count and rows from it.
            adapter.refresh();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            Activity act = getActivity();

            adapter = new NotificationsAdapter();
            ListView listView = new ListView(getActivity());
            // PreferenceFragment looks up its list by android.R.id.list, so the custom ListView
            // takes that id.
            listView.setId(android.R.id.list);
            listView.setDrawSelectorOnTop(false);
            listView.setOnItemClickListener(this);
            listView.setAdapter(adapter);

            FrameLayout frameLayout = new FrameLayout(act);
            frameLayout.addView(listView);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            frameLayout.setLayoutParams(params);
            return frameLayout;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            SettingsActivity act = (SettingsActivity) getActivity();

            // Maps a position to an action. With n definitions the count is n+1 and position n is
            // the create row: n = 3 gives lengthDefinitions 4, positions 0 to 2 edit a definition
            // and 3 creates one. With no cache or no list the value stays 0 and any click creates.
            int lengthDefinitions = 0;

            if ((act.mCache != null) && (act.mCache.notificationDefinitions != null)) {
                lengthDefinitions = act.mCache.notificationDefinitions.size() + 1;
            }

            if ((0 == lengthDefinitions) || (i == lengthDefinitions - 1)) {
                // Create new
                Intent intent = new Intent(getActivity(), NotificationDefinitionActivity.class);
                getActivity().startActivityForResult(intent, ADD_MODIFY_NOTIFICATION);
            } else {
                // Modify existing
                StarcomNotificationDefinition definition = act.mCache.notificationDefinitions.get(i);
                Intent intent = new Intent(getActivity(), NotificationDefinitionActivity.class);
                intent.putExtra("definition-name", definition.name);
                getActivity().startActivityForResult(intent, ADD_MODIFY_NOTIFICATION);
            }
        }

        class NotificationsAdapter extends BaseAdapter {

            @Override
            public int getCount() {
                // Always at least 1, for the create row, even when the cache or its list is null.
                SettingsActivity act = (SettingsActivity) getActivity();

                if ((act.mCache != null) && (act.mCache.notificationDefinitions != null)) {
                    return act.mCache.notificationDefinitions.size() + 1;
                }

                return 1;
            }

            @Override
            public Object getItem(int i) {
                // getView builds each row from the cache by position, so no item object is
                // returned.
                return null;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {

                final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                SettingsActivity act = (SettingsActivity) getActivity();

                View rootView = null;
                int lengthDefinitions = 0;

                if ((act.mCache != null) && (act.mCache.notificationDefinitions != null)) {
                    lengthDefinitions = act.mCache.notificationDefinitions.size();
                }

                // Reuses recycled views. Because the create row hides the icon, the definition
                // branch sets it VISIBLE again, so a reused row shows its icon.
                if (view == null) {
                    // Inflate the layout
                    rootView = inflater.inflate(R.layout.notification_definitinon_item_view, viewGroup, false);
                } else {
                    rootView = view;
                }

                TextView textView = rootView.findViewById(android.R.id.text1);
                ImageView imageView = rootView.findViewById(android.R.id.icon);

                // A position equal to the definition count is the trailing create row. With a null
                // list lengthDefinitions is 0, so position 0 becomes the create row and the get
                // below is never reached.
                if (i == lengthDefinitions) {
                    textView.setText(getString(R.string.notifications_definition_create_menu));
                    imageView.setVisibility(View.GONE);
                } else {
                    StarcomNotificationDefinition definition = act.mCache.notificationDefinitions.get(i);
                    textView.setText(definition.name);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageDrawable(Olympia.getImageForUnitType(getActivity(), definition.unitType));
                }

                return rootView;
            }

            /**
             * Invalidates the list so getCount and getView run again against the current cache
             * contents.
             */
            void refresh() {
                notifyDataSetChanged();
            }
        }
    }
}
