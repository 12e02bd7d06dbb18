/*
 * Drives the commands screen of a unit against the test server: choosing a command, editing its
 * arguments in number dialogs, sending, the password step, the command cache and a unit with no
 * commands. open builds the screen from the same extras the unit details use and keeps its
 * controller, so a test can recreate it as on rotation. send clicks the send button and waits
 * until the screen finishes or a new dialog appears, then returns the parameters of the last
 * send_command2 request. choose and numberDialog wait in the same way for the spinner selection
 * and for the dialog fragment.
 */
package com.zalnolio.olympiatracking.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalnolio.olympiatracking.Olympia;
import com.zalnolio.olympiatracking.R;
import com.zalnolio.olympiatracking.TestServer;
import com.zalnolio.starcomonlineservices.Globals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Map;

import server.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    private TrackingServer server;
    private Olympia app;
    /**
     * Kept from the last open, so a test can recreate that screen.
     */
    private ActivityController<CommandsActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = TestServer.fresh();
        app = (Olympia) RuntimeEnvironment.getApplication();
        TestServer.logInWithUnits();
    }

    /** The commands screen of a unit, as the unit details open it, once its commands are shown. */
    private CommandsActivity open(int type, long number) {
        Intent intent = new Intent(app, CommandsActivity.class).putExtra("LAST_UNIT_TYPE", type).putExtra("LAST_UNIT_ID", number);
        controller = Robolectric.buildActivity(CommandsActivity.class, intent).setup();
        CommandsActivity screen = controller.get();
        // Either the spinner gets its commands or, for a unit without any, a dialog says so.
        TestServer.waitFor(() -> ((Spinner) screen.findViewById(R.id.spinner)).getAdapter() != null
                || ShadowAlertDialog.getLatestAlertDialog() != null);
        return screen;
    }

    private static void choose(CommandsActivity screen, int command) {
        Spinner spinner = screen.findViewById(R.id.spinner);
        spinner.setSelection(command);
        TestServer.waitFor(() -> spinner.getSelectedItemPosition() == command);
    }

    private Map<String, String> send(CommandsActivity screen) {
        // The request count before the click, to check that sending reached the server.
        int before = server.calls.size();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(R.id.button).performClick();
        // Comparing dialog identity catches a new error dialog even when an older one is still the
        // latest on record.
        TestServer.waitFor(() -> screen.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != shown);
        assertTrue(server.calls.size() > before);
        return server.lastCall("send_command2");
    }

    /** Taps an argument row and returns the number dialog it opens. */
    private static AlertDialog numberDialog(CommandsActivity screen, int row, String tag) {
        ((ListView) screen.findViewById(R.id.argumentsList)).performItemClick(null, row, row);
        TestServer.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) != null);
        // The dialog belongs to a DialogFragment found by its tag, LongDialog or DoubleDialog.
        return (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static String message(AlertDialog dialog) {
        return Shadows.shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void sendsACommandWithItsParameters() {
        CommandsActivity screen = open(5, 1001);
        choose(screen, 1);
        ListView arguments = screen.findViewById(R.id.argumentsList);
        // Command 1 has four argument rows.
        assertEquals(4, arguments.getAdapter().getCount());

        AlertDialog number = numberDialog(screen, 0, "LongDialog");
        TestServer.find(number.getWindow().getDecorView(), EditText.class).setText("80");
        // Confirming 80 writes it into row 0, shown as the row's second line.
        number.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        View row = arguments.getAdapter().getView(0, null, arguments);
        assertEquals("80", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        Map<String, String> sent = send(screen);
        assertTrue(screen.isFinishing());
        // Spinner position 1 sends co 2; the three untouched arguments go out with their defaults,
        // and no password is sent.
        assertEquals("2", sent.get("co"));
        assertEquals("80", sent.get("limit"));
        assertEquals("kmh", sent.get("scale"));
        assertEquals("from the app", sent.get("note"));
        assertEquals("1.5", sent.get("ratio"));
        assertNull(sent.get("pass"));
        CommandRequestStatus status = new CommandRequestStatus();
        // The sent command is recorded in the preferences with unit 1001.
        assertTrue(status.load(Globals.getPreferences(app)));
        assertEquals(1001, status.unitNumber);
    }

    @Test
    public void numberDialogsKeepTheValueThatIsNoNumberOrRotated() {
        CommandsActivity screen = open(5, 1001);
        choose(screen, 1);
        ListView arguments = screen.findViewById(R.id.argumentsList);
        AlertDialog number = numberDialog(screen, 0, "LongDialog");
        // An empty field is no number, so confirming it keeps the previous value, 90.
        TestServer.find(number.getWindow().getDecorView(), EditText.class).setText("");
        number.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("90", ((TextView) arguments.getAdapter().getView(0, null, arguments).findViewById(android.R.id.text2)).getText().toString());

        numberDialog(screen, 3, "DoubleDialog");
        // Recreates the activity as on rotation; the restored DoubleDialog fragment must show the
        // row's value 1.5 again.
        CommandsActivity turned = controller.recreate().get();
        DialogFragment again = (DialogFragment) turned.getSupportFragmentManager().findFragmentByTag("DoubleDialog");
        assertEquals("1.5", TestServer.find(again.getDialog().getWindow().getDecorView(), EditText.class).getText().toString());
    }

    @Test
    public void commandsAreKeptForEightHours() {
        open(5, 1001);
        // Opening writes the commands to a file named after the unit type and number.
        File cached = new File(app.getFilesDir(), "command_5_1001.json");
        assertTrue(cached.exists());
        int calls = server.calls.size();
        open(5, 1001);
        // A second open within the cache time makes no request.
        assertEquals(calls, server.calls.size());

        // Backdating the file nine hours puts it past the eight-hour limit, so the next open asks
        // get_commands again.
        cached.setLastModified(System.currentTimeMillis() - 9 * 3600 * 1000L);
        open(5, 1001);
        assertEquals("get_commands", server.calls.get(server.calls.size() - 1).get("commandname"));
    }

    @Test
    public void passwordIsAskedOnceInThreeMinutes() {
        CommandsActivity screen = open(5, 1001);
        choose(screen, 0);
        // Command 0 needs the password field.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.password).getVisibility());
        ((EditText) screen.findViewById(R.id.password)).setText("demo123");
        assertEquals("demo123", send(screen).get("pass"));
        assertTrue(screen.isFinishing());

        // Reopening right after, well within three minutes, hides the field and leaves pass out of
        // the request.
        CommandsActivity again = open(5, 1001);
        choose(again, 0);
        assertEquals(View.GONE, again.findViewById(R.id.password).getVisibility());
        assertFalse(send(again).containsKey("pass"));
        assertTrue(again.isFinishing());
    }

    @Test
    public void wrongPasswordLetsTheUserTryAgain() {
        CommandsActivity screen = open(5, 1001);
        choose(screen, 0);
        ((EditText) screen.findViewById(R.id.password)).setText("nope");
        send(screen);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A wrong password shows the login error; after OK the screen stays open with the send
        // button enabled for another try.
        assertEquals(app.getString(R.string.login_invalid_password), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        assertTrue(screen.findViewById(R.id.button).isEnabled());
    }

    @Test
    public void unitWithoutCommandsSaysSo() {
        // Unit 2001 of type 7 has no commands, so open returns on the dialog instead of a filled
        // spinner.
        open(7, 2001);
        assertEquals(app.getString(R.string.no_commands_for_unit), message(ShadowAlertDialog.getLatestAlertDialog()));
    }
}
