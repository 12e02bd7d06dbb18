/*
 * Runs the map screen against the test server after a login. The tests check the unit icons at
 * their last positions, how a crowded map is thinned around the selected unit, the unit details
 * dialog with its commands button, and the unit chooser opened from the menu. setUp logs in as the
 * demo user and stores a notification registration id before building MapActivity. It then waits
 * until the map's icon overlay holds three items, so every test starts with the units drawn. The
 * icons helper finds that overlay among the map's overlays.
 */
package com.zalnolio.olympiatracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Overlay;
import com.mapbox.mapboxsdk.views.MapView;
import com.zalnolio.starcomonlineservices.Globals;
import com.zalnolio.starcomonlineservices.StarcomTransmission;
import com.zalnolio.starcomonlineservices.StarcomUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import server.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    /**
     * The server the map reads from; the tests compare against its data and the last call of each
     * command it recorded.
     */
    private TrackingServer server;
    private MapActivity map;
    private Olympia app;

    @Before
    public void setUp() throws Exception {
        server = TestServer.fresh();
        app = (Olympia) RuntimeEnvironment.getApplication();
        TestServer.logIn("demo", "demo123");
        // Stored before the activity starts, so the notification subscription sent after the units
        // load carries this id, as the first test checks.
        NotificationsBackend.storeRegistrationID(app, "fcme:test");
        map = Robolectric.buildActivity(MapActivity.class).setup().get();
        MapView mapView = map.findViewById(R.id.mapView);
        // Three matches the first three units of the server's data that the first test compares,
        // so this waits for the first full draw.
        TestServer.waitFor(() -> icons(mapView).size() == 3);
    }

    /**
     * Returns the first ItemizedIconOverlay, skipping overlays of other kinds; it throws
     * AssertionError instead of returning null, so a missing overlay fails with a clear message.
     */
    private static ItemizedIconOverlay icons(MapView mapView) {
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof ItemizedIconOverlay) return (ItemizedIconOverlay) overlay;
        }
        throw new AssertionError("no icons");
    }

    @Test
    public void showsTheUnitsAtTheirLastPositions() throws Exception {
        ItemizedIconOverlay icons = icons(map.findViewById(R.id.mapView));
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < icons.size(); i++) {
            StarcomTransmission t = (StarcomTransmission) icons.getItem(i).getRelatedObject();
            // Each icon becomes a key of type, number and coordinates, so the set comparison
            // checks which units are drawn and where, in any order.
            shown.add(t.unitType + "/" + t.unitNumber + "@" + icons.getItem(i).getPoint().getLatitude() + "," + icons.getItem(i).getPoint().getLongitude());
        }
        Set<String> expected = new HashSet<>();
        // Expectations come from the server's own JSON rather than fixed numbers, and only its
        // first three units are compared, matching the three icons waited for.
        JSONArray units = server.data().getJSONArray("units");
        for (int i = 0; i < 3; i++) {
            JSONObject u = units.getJSONObject(i);
            JSONObject p = u.getJSONObject("position");
            expected.add(u.getInt("unittype") + "/" + u.getLong("unitnumber") + "@" + p.getDouble("latitude") + "," + p.getDouble("longitude"));
        }
        assertEquals(expected, shown);
        // With the units loaded, the notification subscription follows them.
        assertEquals("fcme:test", server.lastCall("notify_set").get("registrationid"));
        // The positions are kept for the next start.
        app.cache.lastTransmissions = null;
        // Clearing the list in memory and reloading it from disk proves the positions were written
        // out, not just held.
        app.cache.loadTransmissionsFromDisk();
        assertEquals(3, app.cache.lastTransmissions.size());
    }

    @Test
    public void aCrowdedMapDrawsTheUnitsNearestTheSelectedOne() {
        // 700 units in a row, the selected one in the middle; unit i lies i steps from it, to the
        // east for odd i and to the west for even i.
        StarcomUnit[] units = new StarcomUnit[700];
        List<StarcomTransmission> positions = new ArrayList<>();
        for (int i = 0; i < 700; i++) {
            units[i] = new StarcomUnit();
            units[i].unitType = 5;
            units[i].unitNumber = 10000 + i;
            StarcomTransmission t = new StarcomTransmission();
            t.unitType = 5;
            t.unitNumber = 10000 + i;
            t.latitude = 32;
            // For i = 1 the longitude is 34.001, for i = 2 it is 33.998 and for i = 3 it is
            // 34.003, while unit 0 stays at 34.0.
            t.longitude = 34 + (i % 2 == 1 ? i : -i) * 0.001;
            positions.add(t);
        }
        // The fragment tagged themap draws the icons; the test sets its unit and position fields
        // directly and redraws without animation, then reads the overlay straight after the call.
        TransmissionFragment fragment = (TransmissionFragment) map.getSupportFragmentManager().findFragmentByTag("themap");
        fragment.mAllUnits = units;
        fragment.mAllTransmissions = positions;
        // Unit 0, at longitude 34.0, is the selected unit that the distances are measured from.
        fragment.mMyUnit = units[0];
        fragment.displayTransmissions(TransmissionFragment.ZoomAnimation.NoAnimation);

        ItemizedIconOverlay icons = icons(map.findViewById(R.id.mapView));
        Set<Long> drawn = new HashSet<>();
        for (int i = 0; i < icons.size(); i++) drawn.add(((StarcomTransmission) icons.getItem(i).getRelatedObject()).unitNumber);
        // The selected unit and the 600 nearest it, on both sides.
        assertEquals(601, icons.size());
        // Units 10001 and 10002 lie one and two steps away on opposite sides, and 10600 is the
        // farthest still drawn; 10601, at 601 steps, is the first left out, so the cut goes by
        // distance, not by list order.
        assertTrue(drawn.contains(10000L) && drawn.contains(10001L) && drawn.contains(10002L) && drawn.contains(10600L));
        assertFalse(drawn.contains(10601L) || drawn.contains(10698L) || drawn.contains(10699L));
    }

    @Test
    public void titleOfTheSelectedUnitOpensItsDetails() {
        // Selecting type 5, number 1001 saves its type as the last unit type and shows its title
        // above the map.
        map.onUnitClicked(app.cache.findUnit(5, 1001));
        assertEquals(5, Globals.getPreferences(map).getInt(Globals.LAST_UNIT_TYPE, -1));
        TextView title = map.findViewById(R.id.unit_title);
        assertTrue(title.getText().toString(), title.getText().toString().startsWith("Truck 12"));

        // Tapping the title opens the details dialog, which asks the server for get_unit_info with
        // the unit's number and fills its groups from the answer.
        title.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof TransmissionsDialog);
        ExpandableListView list = dialog.findViewById(R.id.expandableListView);
        ExpandableListAdapter details = list.getExpandableListAdapter();
        // Both the group count and the first group's name are checked, so the test does not read
        // the adapter before the answer is in.
        TestServer.waitFor(() -> details.getGroupCount() == 2 && "Status".equals(details.getGroup(0)));
        assertEquals("Driver", details.getGroup(1));
        assertEquals(2, details.getChildrenCount(0));
        assertEquals("get_unit_info", server.lastCall("get_unit_info").get("commandname"));
        assertEquals("1001", server.lastCall("get_unit_info").get("unitnumber"));
        // Its health, and the way to its commands for a user who may send them.
        android.widget.ImageView health = dialog.findViewById(R.id.unitStatusIcon);
        assertEquals(android.view.View.VISIBLE, health.getVisibility());
        // getCreatedFromResId tells which drawable resource the icon was loaded from, here the OK
        // status one.
        assertEquals(R.drawable.ic_unit_status_ok, Shadows.shadowOf(health.getDrawable()).getCreatedFromResId());
        dialog.findViewById(R.id.commands_button).performClick();
        // The commands screen is started through the application, so its intent is read from the
        // application's shadow, with unit number 1001 under LAST_UNIT_ID.
        android.content.Intent commands = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(com.zalnolio.olympiatracking.commands.CommandsActivity.class.getName(), commands.getComponent().getClassName());
        assertEquals(1001, commands.getLongExtra("LAST_UNIT_ID", -1));
    }

    /** The unit chooser that the menu opens. */
    private Dialog unitChooser() {
        // The chooser is a DialogFragment tagged UnitChooseDialog, so the test waits for that
        // fragment to appear and takes its Dialog.
        Shadows.shadowOf(map).clickMenuItem(R.id.action_choose_unit);
        TestServer.waitFor(() -> map.getSupportFragmentManager().findFragmentByTag("UnitChooseDialog") != null);
        return ((DialogFragment) map.getSupportFragmentManager().findFragmentByTag("UnitChooseDialog")).getDialog();
    }

    @Test
    public void chooseAUnitByFilter() {
        Dialog dialog = unitChooser();
        ((EditText) dialog.findViewById(android.R.id.hint)).setText("cold");
        // After typing cold into the filter field, one unit is left; clicking it selects a type 7
        // unit and saves its number, 2001, as the last unit id.
        ListView list = dialog.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals(7, map.mCurrentUnit.unitType);
        assertEquals(2001, Globals.getPreferences(map).getLong(Globals.LAST_UNIT_ID, -1));
    }

    @Test
    public void theLogoAtopTheUnitsChoosesNone() {
        // Row 0 of the chooser is the logo above the units, so clicking it must leave the very
        // same unit object selected, checked by identity.
        StarcomUnit shown = map.mCurrentUnit;
        ((ListView) unitChooser().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        assertSame(shown, map.mCurrentUnit);
    }
}
