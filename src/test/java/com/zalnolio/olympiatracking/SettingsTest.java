/*
 * Checks the settings screen against the test server: the rows for the unit types, the version
 * summary, a notification reason that reaches the subscription the main screen sends, a reset that
 * restores defaults but keeps the login, and a logout that unsubscribes. setUp resets the server,
 * logs in as demo with units and stores a registration ID, which the version summary and the
 * unsubscribe request both show. The helpers work the screen as a user would: settings opens it
 * for an intent action, tap clicks a preference row, and confirm presses the positive button of
 * the latest dialog.
 */
package com.zalnolio.olympiatracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.zalnolio.starcomonlineservices.Globals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import server.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private TrackingServer server;
    private Olympia app;

    @Before
    public void setUp() throws Exception {
        server = TestServer.fresh();
        app = (Olympia) RuntimeEnvironment.getApplication();
        TestServer.logInWithUnits();
        NotificationsBackend.storeRegistrationID(app, "fcme:0123456789abcdef");
    }

    private static SettingsActivity settings(String action) {
        // The intent action picks the screen: ACTION_MAIN opens the top list, while "helios" opens
        // the screen holding reason_5_7.
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(action)).setup().get();
    }

    /** Taps a row of the settings list, as a user does. */
    private static void tap(SettingsActivity screen, String key) {
        ListView list = screen.getListView();
        Preference preference = screen.findPreference(key);
        // Matches the row by identity with the preference, as the adapter items are the
        // preferences; a key not on this screen ends in an AssertionError.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                // Idling lets the work the click starts, such as opening a confirm dialog, run
                // before the caller goes on.
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Presses the positive button of the newest dialog, the one the last tap opened.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheUnitTypesOfTheUserAndTheVersion() {
        SettingsActivity screen = settings(Intent.ACTION_MAIN);
        PreferenceCategory types = (PreferenceCategory) screen.findPreference("legacy_category");
        // One row for each of the demo user's three unit types.
        assertEquals(3, types.getPreferenceCount());
        assertTrue(types.findPreference("helios_settings") != null && types.findPreference("tetis_settings") != null
                && types.findPreference("watchlock_settings") != null);
        // The summary shows the version and the registration ID from setUp cut to its prefix and
        // last eight characters: fcme:0123456789abcdef becomes fcme:89abcdef.
        assertEquals("1.5.1-2 (fcme:89abcdef)", screen.findPreference("versionButton").getSummary().toString());
    }

    @Test
    public void reasonChosenInTheSettingsReachesTheSubscription() {
        SettingsActivity screen = settings("helios");
        // The reason defaults to on; tapping its checkbox row turns it off.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("reason_5_7", false));
        tap(screen, "reason_5_7");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("reason_5_7", true));

        // The main screen sends the subscription once it has the units.
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        TestServer.waitFor(() -> server.lastCall("notify_set") != null);
        // Wrapping the list in commas lets contains match whole entries only, so 5_7 cannot match
        // inside an entry such as 15_7 or 5_70.
        String reasons = "," + server.lastCall("notify_set").get("reasons") + ",";
        assertFalse(reasons.contains(",5_7,"));
        assertTrue(reasons.contains(",5_8,"));
        map.finish();
    }

    @Test
    public void resetRestoresTheDefaultsAndKeepsTheLogin() throws Exception {
        // One stored notification definition and two preferences set away from their defaults, so
        // the reset has something to undo.
        app.cache.saveRawToCache("notifications.json", "[{\"name\":\"Night\",\"unitType\":5,\"unitNumbers\":\"1001\",\"weekdays\":127,\"reasons\":\"7\",\"startTime\":0,\"endTime\":1439}]");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("displayUnitNumber", true).putBoolean("reason_5_7", false).commit();
        SettingsActivity screen = settings(Intent.ACTION_MAIN);
        // With the definition the notifications category has two rows; after the reset one is
        // left.
        assertEquals(2, ((PreferenceCategory) screen.findPreference("notifications_category")).getPreferenceCount());

        tap(screen, "resetButton");
        confirm();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("displayUnitNumber", true));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("reason_5_7", false));
        assertEquals(1, ((PreferenceCategory) screen.findPreference("notifications_category")).getPreferenceCount());
        // Reloading from disk shows that the reset emptied the stored definitions, not only those
        // in memory.
        app.cache.loadNotificationDefinitionsFromDisk();
        assertTrue(app.cache.notificationDefinitions.isEmpty());
        // The login survives the reset.
        assertEquals("demo", Globals.getPreferences(app).getString("username", null));
    }

    @Test
    public void logoutUnsubscribesAndOpensTheLogin() {
        SettingsActivity screen = settings(Intent.ACTION_MAIN);
        tap(screen, "logoutButton");
        confirm();
        TestServer.waitFor(() -> server.lastCall("notify_unset") != null);
        // The unsubscribe request carries the registration ID stored in setUp.
        assertEquals("fcme:0123456789abcdef", server.lastCall("notify_unset").get("registrationid"));
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Both the user name and the registration ID are cleared.
        assertNull(Globals.getPreferences(app).getString("username", null));
        assertNull(NotificationsBackend.getRegistrationID(app));
    }
}
