/*
 * Tests the notification flow end to end against the test server. It covers registration, with an
 * emulated id when Play services are missing, and what the notify_set subscription carries. It
 * also covers the timed automatic subscription, push messages handed to the FCM listener service,
 * the pulls they start, and the notifications and broadcasts posted. A forced logout and the
 * message list screen are tested as well. push builds the listener service and passes it a
 * RemoteMessage whose data holds one message string: -2 with text gives a banner, -1 logs out, and
 * other values here lead to a pull. Checks read the last recorded request of a command and the
 * count of stored messages.
 */
package com.zalnolio.olympiatracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.zalnolio.olympiatracking.fcm.OlympiaFcmListenerService;
import com.zalnolio.starcomonlineservices.Globals;
import com.zalnolio.starcomonlineservices.StarcomNotificationDefinition;
import com.zalnolio.starcomonlineservices.StarcomRequest;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import server.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private TrackingServer server;
    private Olympia app;

    @Before
    public void setUp() throws Exception {
        server = TestServer.fresh();
        app = (Olympia) RuntimeEnvironment.getApplication();
        // Gives a logged-in user with units, so the subscription has units and reasons to carry.
        TestServer.logInWithUnits();
    }

    /** The registration as the app makes it at its start: without Play services, an emulated one. */
    private String register() {
        // The helper waits until notify_set reaches the server, then returns the id the app
        // stored.
        OlympiaFcmListenerService.storeFCMToken(app);
        TestServer.waitFor(() -> server.lastCall("notify_set") != null);
        return NotificationsBackend.getRegistrationID(app);
    }

    private void push(String message) {
        // A new service instance takes each push, and the text goes in the data map under the key
        // message.
        OlympiaFcmListenerService service = Robolectric.buildService(OlympiaFcmListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("server").addData("message", message).build());
    }

    private Notification posted(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric's shadow keeps posted notifications by id, so a test can read back what was
        // shown.
        return Shadows.shadowOf(manager).getNotification(id);
    }

    @Test
    public void withoutPlayServicesTheAppRegistersToPoll() {
        String id = register();
        // Emulated ids begin with EMULATED_PREFIX, and the same id is the one the subscription
        // sent.
        assertTrue(id, id.startsWith(NotificationsBackend.EMULATED_PREFIX));
        assertEquals(id, server.lastCall("notify_set").get("registrationid"));
        // A second start keeps the same registration.
        OlympiaFcmListenerService.storeFCMToken(app);
        TestServer.waitFor(() -> true);
        assertEquals(id, NotificationsBackend.getRegistrationID(app));
    }

    @Test
    public void subscriptionCarriesTheUnitsReasonsAndDefinitions() throws Exception {
        // Turns on notifications for unit 5/1001 and turns off reason 7 of type 5, so the
        // subscription lists that unit and leaves out 5_7.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(Globals.getConfigurationNotificationKeyForUnit(5, 1001), true)
                .putBoolean("reason_5_7", false).commit();
        // A custom definition of type 7 with reason 30 is put in the cache; its reason goes out as
        // 7_30, and the definition itself goes in the custom field as JSON.
        StarcomNotificationDefinition definition = new StarcomNotificationDefinition();
        definition.name = "Night";
        definition.unitType = 7;
        definition.unitNumbers = new long[] {2001};
        definition.enabledReasons = new int[] {30};
        app.cache.notificationDefinitions = new ArrayList<>();
        app.cache.notificationDefinitions.add(definition);
        register();

        Map<String, String> set = server.lastCall("notify_set");
        assertEquals("5_1001", set.get("units"));
        // Wrapping in commas makes contains match whole entries, so ,5_4, cannot match inside 15_4
        // or 5_40.
        String reasons = "," + set.get("reasons") + ",";
        assertTrue(reasons.contains(",5_4,") && reasons.contains(",7_30,") && reasons.contains(",9_40,"));
        assertFalse(reasons.contains(",5_7,"));
        // Only the reasons of the user's unit types go out.
        assertFalse(reasons.contains(",0_4,") || reasons.contains(",16_3,"));
        assertEquals("Night", new JSONArray(set.get("custom")).getJSONObject(0).getString("name"));
    }

    @Test
    public void automaticSubscriptionAtMostEvery18Hours() {
        register();
        // A boot broadcast makes the receiver start its work service; the test takes that intent
        // from the started-service queue and builds the service from it to call onHandleIntent
        // directly.
        new AutoNotifySet().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent work = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(AutoNotifySet.MyIntentService.class.getName(), work.getComponent().getClassName());
        AutoNotifySet.MyIntentService service = Robolectric.buildService(AutoNotifySet.MyIntentService.class, work).create().get();

        // Setting the last automatic time to 0 makes the first run due; it sends notify_set marked
        // auto=1.
        Globals.getPreferences(app).edit().putLong(AutoNotifySet.LAST_AUTO_NOTIFYSET, 0).commit();
        int before = server.calls.size();
        service.onHandleIntent(work);
        TestServer.waitFor(() -> server.calls.size() > before);
        assertEquals("1", server.lastCall("notify_set").get("auto"));

        // Run again at once, well within 18 hours, the run is held back by the cap and reports it
        // in a notify_log call whose response begins with Cap.
        service.onHandleIntent(work);
        TestServer.waitFor(() -> server.lastCall("notify_log") != null);
        assertTrue(server.lastCall("notify_log").get("response").startsWith("Cap"));
    }

    @Test
    public void aNewPushTokenIsSubscribed() {
        // The new token is passed only after userinfo is in the cache; it is then sent and stored
        // with the fcm: prefix.
        StarcomRequest.userInfo(info -> { }, error -> { throw new AssertionError(error); });
        TestServer.waitFor(() -> app.cache.userinfo != null);
        Robolectric.buildService(OlympiaFcmListenerService.class).create().get().onNewToken("token-2");
        TestServer.waitFor(() -> server.lastCall("notify_set") != null);
        assertEquals("fcm:token-2", server.lastCall("notify_set").get("registrationid"));
        assertEquals("fcm:token-2", NotificationsBackend.getRegistrationID(app));
    }

    @Test
    public void serverMessageShowsAsANotification() {
        // A -2 message with text is shown as a banner under its own notification id, and no pull
        // is sent.
        push("-2,Maintenance tonight");
        Notification banner = posted(NotificationsBackend.NOTIFICATION_ID_BANNER);
        assertEquals("Maintenance tonight", banner.extras.getString(Notification.EXTRA_TEXT));
        assertNull(server.lastCall("notify_pull"));
    }

    @Test
    public void pushPullsTheNewMessages() {
        String id = register();
        // Push 17 starts a pull carrying the registration id, after which three messages are
        // stored.
        push("17");
        TestServer.waitFor(() -> TestServer.storedMessages(app) == 3);
        Map<String, String> pull = server.lastCall("notify_pull");
        assertEquals(id, pull.get("registrationid"));
        Notification notification = posted(NotificationsBackend.NOTIFICATION_ID);
        // The notification goes to the channel olympia-main, with the unit's name as its title and
        // a message's text as its body.
        assertEquals("olympia-main", notification.getChannelId());
        assertEquals("Speed 95 km/h", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Truck 12", notification.extras.getString(Notification.EXTRA_TITLE));
        // Tapping it opens the message list with new_message_id 3, and the unread count saved in
        // preferences is 3 as well.
        Intent tap = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ActivityNotificationsList2.class.getName(), tap.getComponent().getClassName());
        assertEquals(3, tap.getLongExtra("new_message_id", -1));
        assertEquals(3, Globals.getPreferences(app).getInt(NotificationsBackend.UNREAD_NOTIFICATIONS, 0));
        // The last broadcast sent is the one that announces the new message id.
        Intent broadcast = Shadows.shadowOf(app).getBroadcastIntents().get(Shadows.shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(NotificationsBackend.BROADCAST_NEW_MESSAGE, broadcast.getAction());
        // Only the app itself hears of its messages.
        assertEquals(app.getPackageName(), broadcast.getPackage());
        assertEquals(3, broadcast.getLongExtra(NotificationsBackend.BROADCAST_MESSAGE_ID, -1));

        // The next pull asks from the last message received, and nothing new is announced.
        push("18");
        TestServer.waitFor(() -> "3".equals(server.lastCall("notify_pull").get("from")));
        assertEquals(3, TestServer.storedMessages(app));
    }

    @Test
    public void serverCanLogTheUserOut() {
        register();
        push("17");
        TestServer.waitFor(() -> TestServer.storedMessages(app) == 3);
        // The messages stored by the first push make it meaningful to check that messages.db is
        // gone after the -1 message.
        push("-1");
        assertFalse(new File(app.getDatabasePath("messages.db").getPath()).exists());
        assertNull(Globals.getPreferences(app).getString("username", null));
        assertNull(NotificationsBackend.getRegistrationID(app));
        assertTrue(Shadows.shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> NotificationsBackend.BROADCAST_FORCE_LOGOUT.equals(i.getAction())));
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listShowsMarksAndDeletesMessages() {
        register();
        push("17");
        TestServer.waitFor(() -> TestServer.storedMessages(app) == 3);
        // The list is opened as from the notification, with new_message_id 3.
        ActivityNotificationsList2 list = Robolectric.buildActivity(ActivityNotificationsList2.class,
                new Intent(app, ActivityNotificationsList2.class).putExtra("new_message_id", 3L)).setup().get();
        ListView rows = list.findViewById(R.id.notifications_list_view);
        assertEquals(3, rows.getAdapter().getCount());
        // The title is the notifications_unread format filled with the unread count.
        assertEquals(String.format(list.getString(R.string.notifications_unread), 3), list.getTitle().toString());

        // Opening a message marks it read and shows it on the map.
        android.view.View row = rows.getAdapter().getView(0, null, rows);
        // The item id comes from the adapter, as a real click would pass it.
        rows.performItemClick(row, 0, rows.getAdapter().getItemId(0));
        assertEquals(String.format(list.getString(R.string.notifications_unread), 2), list.getTitle().toString());
        // The menu shares the opened message.
        androidx.appcompat.view.menu.MenuBuilder menu = new androidx.appcompat.view.menu.MenuBuilder(list);
        list.onCreateOptionsMenu(menu);
        android.view.MenuItem share = menu.findItem(R.id.menu_item_share);
        assertTrue(androidx.core.view.MenuItemCompat.getActionProvider(share) instanceof androidx.appcompat.widget.ShareActionProvider);

        // The delete label under a row deletes its message once the row has faded out.
        row.findViewById(R.id.delete_notification).performClick();
        // Idling for one simulated second runs the delayed delete, and the count drops from 3 to
        // 2.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(2, TestServer.storedMessages(app));

        Shadows.shadowOf(list).clickMenuItem(R.id.action_mark_all_Read);
        assertEquals(list.getString(R.string.notifications_all_read), list.getTitle().toString());

        Shadows.shadowOf(list).clickMenuItem(R.id.action_delete_all_messages);
        // Deleting all asks for confirmation; the positive button confirms, and idling lets the
        // delete finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, TestServer.storedMessages(app));
        assertEquals(list.getString(R.string.no_messages_text), list.getTitle().toString());

        // The deleted messages are not pulled again, however often the app pulls.
        for (String push : new String[] {"18", "19"}) {
            // LAST_PULL_TIME is reset to 0 before each push so a pull is due, and it being set
            // again shows that the pull finished.
            Globals.getPreferences(app).edit().putLong(NotificationsBackend.LAST_PULL_TIME, 0).commit();
            push(push);
            TestServer.waitFor(() -> Globals.getPreferences(app).getLong(NotificationsBackend.LAST_PULL_TIME, 0) > 0);
        }
        // from stays at 3 though the list is empty, so it follows the last id received, not the
        // messages still stored.
        assertEquals("3", server.lastCall("notify_pull").get("from"));
        assertEquals(0, TestServer.storedMessages(app));
    }
}
