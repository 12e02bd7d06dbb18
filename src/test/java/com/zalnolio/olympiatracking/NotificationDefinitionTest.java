/*
 * Exercises the screen for notification definitions by tapping its list rows and the dialogs they
 * open, then reads the stored definitions back from the cached notifications.json. After each tap
 * the helpers idle the main looper so posted work and dialog fragments settle. Each dialog is
 * taken from the DialogFragment tagged NameDialog, which the screen uses for name, type, units,
 * reasons and delete confirmation alike. The rows used are 0 for the name, 1 for the type, 2 for
 * the units and 4 for the reasons, and the button in row 7 creates or saves. Tests seed existing
 * definitions by writing notifications.json directly, then open them for editing by name.
 */
package com.zalnolio.olympiatracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class NotificationDefinitionTest {
    private Olympia app;

    @Before
    public void setUp() throws Exception {
        TestServer.fresh();
        app = (Olympia) RuntimeEnvironment.getApplication();
        // Leaves a logged-in user with cached units, which the type and units dialogs are built
        // from.
        TestServer.logInWithUnits();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so clicks that post work, such as showing a
        // dialog fragment, take effect before the test reads the result.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationDefinitionActivity open(String name) {
        Intent intent = new Intent(app, NotificationDefinitionActivity.class);
        // Without a name the screen starts a new definition; with definition-name it loads that
        // stored definition for editing.
        if (name != null) intent.putExtra("definition-name", name);
        return Robolectric.buildActivity(NotificationDefinitionActivity.class, intent).setup().get();
    }

    /** Taps a row of the definition and returns the dialog it opens. */
    private static AlertDialog tapRow(NotificationDefinitionActivity screen, int row) {
        ListView list = TestServer.find(screen.getWindow().getDecorView(), ListView.class);
        // The row view is built from the adapter because performItemClick hands it to the
        // listener; the row number serves as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
        // Every dialog the screen opens is found under the same fragment tag, so this cast works
        // for any row.
        return (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("NameDialog")).getDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void tick(AlertDialog dialog, int item) {
        // Clicks a row of the dialog's own list without idling; callers idle themselves or press
        // OK, which idles.
        dialog.getListView().performItemClick(dialog.getListView().getAdapter().getView(item, null, dialog.getListView()), item, item);
    }

    private static void name(NotificationDefinitionActivity screen, String name) {
        AlertDialog dialog = tapRow(screen, 0);
        // Row 0 opens a dialog with a text field, and the first EditText in it receives the name.
        TestServer.find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        ok(dialog);
    }

    /** Taps the create or save button, the last row, and returns what it showed, if anything. */
    private static String save(NotificationDefinitionActivity screen) {
        ListView list = TestServer.find(screen.getWindow().getDecorView(), ListView.class);
        // The button sits inside the row view, so the view is built from the adapter and button1
        // is clicked directly, not the row.
        list.getAdapter().getView(7, null, list).findViewById(android.R.id.button1).performClick();
        idle();
        DialogFragment shown = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("NameDialog");
        // A refused save leaves a message showing in the NameDialog; null means nothing is
        // showing, which on success goes with the screen finishing.
        if (shown == null || shown.getDialog() == null || !shown.getDialog().isShowing()) return null;
        return Shadows.shadowOf((AlertDialog) shown.getDialog()).getMessage().toString();
    }

    private JSONArray saved() throws Exception {
        // Each entry is an object with name, unitType, unitNumbers, weekdays, reasons, startTime
        // and endTime.
        return new JSONArray(app.cache.loadRawAssetFromCache("notifications.json"));
    }

    @Test
    public void definitionIsCreatedEditedAndDeleted() throws Exception {
        NotificationDefinitionActivity screen = open(null);
        name(screen, "Night watch");
        // Helios, the first type in the list; its only unit is chosen with it.
        tick(tapRow(screen, 1), 0);
        // Picking a type has no OK button, so the idle lets its effect settle before the reasons
        // row is tapped.
        idle();
        AlertDialog reasons = tapRow(screen, 4);
        // Row 4 of this type's reasons stands for reason 7, as the saved value shows.
        tick(reasons, 4);
        ok(reasons);
        assertEquals(null, save(screen));
        assertTrue(screen.isFinishing());
        JSONObject created = saved().getJSONObject(0);
        assertEquals("Night watch", created.getString("name"));
        assertEquals(5, created.getInt("unitType"));
        assertEquals("1001", created.getString("unitNumbers"));
        // Unit numbers and reasons are stored as comma-separated strings.
        assertEquals("7", created.getString("reasons"));

        NotificationDefinitionActivity edit = open("Night watch");
        AlertDialog more = tapRow(edit, 4);
        // Ticking row 5 adds reason 8; saving the edit replaces the stored entry rather than
        // adding one, leaving one entry with 7,8.
        tick(more, 5);
        ok(more);
        save(edit);
        assertEquals(1, saved().length());
        assertEquals("7,8", saved().getJSONObject(0).getString("reasons"));

        NotificationDefinitionActivity delete = open("Night watch");
        // Deleting asks for confirmation in a NameDialog, and pressing OK removes the definition
        // and closes the screen.
        Shadows.shadowOf(delete).clickMenuItem(R.id.action_delete_definition);
        idle();
        ok((AlertDialog) ((DialogFragment) delete.getSupportFragmentManager().findFragmentByTag("NameDialog")).getDialog());
        assertTrue(delete.isFinishing());
        assertEquals(0, saved().length());
    }

    @Test
    public void nameMustBeGivenAndNew() throws Exception {
        NotificationDefinitionActivity screen = open(null);
        // With no name given, saving shows the no-name message and the screen stays open.
        assertEquals(app.getString(R.string.notification_definition_no_name_whensaving), save(screen));
        assertFalse(screen.isFinishing());

        // Seeds a stored definition named Night, so a new one of that name must be refused.
        app.cache.saveRawToCache("notifications.json", "[{\"name\":\"Night\",\"unitType\":5,\"unitNumbers\":\"1001\",\"weekdays\":127,\"reasons\":\"7\",\"startTime\":0,\"endTime\":1439}]");
        NotificationDefinitionActivity another = open(null);
        name(another, "Night");
        assertEquals(app.getString(R.string.notification_definition_name_used), save(another));
        // The refused save wrote nothing, so only the seeded definition remains.
        assertEquals(1, saved().length());
    }

    @Test
    public void unitsOfATypeTheUserLacksCannotBeChosen() throws Exception {
        // The seeded definition is of type 16, which none of the user's units has, so its units
        // row shows the no-units message instead of a list.
        app.cache.saveRawToCache("notifications.json", "[{\"name\":\"Old\",\"unitType\":16,\"unitNumbers\":\"4001\",\"weekdays\":127,\"reasons\":\"4\",\"startTime\":0,\"endTime\":1439}]");
        AlertDialog dialog = tapRow(open("Old"), 2);
        assertEquals(app.getString(R.string.no_units_message), Shadows.shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void everyTypeOfTheUsersUnitsIsOffered() throws Exception {
        JSONArray units = new JSONArray(app.cache.loadRawAssetFromCache("units.json"));
        // The type list is built from the cached units, so a type 3 unit added here must show up
        // in it; the test expects it at position 2 as Rainbow.
        units.put(new JSONObject().put("unittype", 3).put("unitnumber", 5001).put("name", "Bike"));
        app.cache.saveRawUnitsToDisk(units.toString());
        AlertDialog types = tapRow(open(null), 1);
        assertEquals("Rainbow", types.getListView().getAdapter().getItem(2));
    }

    @Test
    public void storedReasonsTickTheirBoxes() throws Exception {
        // Lokies/Kylos lists reason 41 last; 99 is no reason of that type and is passed over.
        app.cache.saveRawToCache("notifications.json", "[{\"name\":\"Lock\",\"unitType\":9,\"unitNumbers\":\"3001\",\"weekdays\":127,\"reasons\":\"41,99\",\"startTime\":0,\"endTime\":1439}]");
        // Type 9 offers 16 reasons, so 41, listed last, sits in row 15.
        ListView reasons = tapRow(open("Lock"), 4).getListView();
        assertEquals(16, reasons.getCount());
        // The dialog's list ticks each row as it makes its view.
        for (int row = 0; row < 16; row++) reasons.getAdapter().getView(row, null, reasons);
        // Only one box is ticked, since 99 matches no row.
        assertEquals(1, reasons.getCheckedItemCount());
        assertTrue(reasons.isItemChecked(15));
    }
}
