/*
 * Drives the report screens of the app against the test server under Robolectric and checks what
 * they show for three unit types: the history list, the distance, the path colours on the map, the
 * temperature graph, drive playback and the error messages of the settings screen. Each test
 * starts from a server reset to its data and a demo login with units loaded in setUp. The report
 * helper walks the same two-screen route the app takes, settings first and history after, while
 * settingsMessage opens the settings screen alone from a saved state. One test checks the one-shot
 * SimpleTimer on its own.
 */
package com.zalnolio.olympiatracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.CombinedData;
import com.mapbox.mapboxsdk.overlay.Overlay;
import com.mapbox.mapboxsdk.views.MapView;
import com.zalnolio.olympiatracking.Reports.ActivityReportSettings;
import com.zalnolio.olympiatracking.Reports.ActivityReportShow;
import com.zalnolio.olympiatracking.maps.PathOverlayFixed;
import com.zalnolio.starcomonlineservices.StarcomDataCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashSet;
import java.util.Set;

import server.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private TrackingServer server;
    private Olympia app;

    @Before
    public void setUp() throws Exception {
        server = TestServer.fresh();
        app = (Olympia) RuntimeEnvironment.getApplication();
        // As on a phone where the user allowed the map to show where they are.
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Logs in as demo and loads the units, so each report below can find its unit in the
        // cache.
        TestServer.logInWithUnits();
    }

    /** The report for a unit as the main screen opens it: the settings first, then the history. */
    private ActivityReportShow report(int type, long number) {
        // Removes the cached history file before each report, as rowsFollowTheUnitType opens
        // reports of three units in one test.
        app.cache.removeCachedFile(StarcomDataCache.HISTORY_JSON);
        Intent intent = new Intent(app, ActivityReportShow.class).putExtra("LAST_UNIT_TYPE", type).putExtra("LAST_UNIT_ID", number);
        ActivityReportShow show = Robolectric.buildActivity(ActivityReportShow.class, intent).setup().get();
        // The history screen asks for its settings with a request for a result; the recorded
        // request gives the intent the settings screen is built from.
        ShadowActivity.IntentForResult forSettings = Shadows.shadowOf(show).getNextStartedActivityForResult();
        ActivityReportSettings settings = Robolectric.buildActivity(ActivityReportSettings.class, forSettings.intent).setup().get();
        // Its click sends the report request, and waitFor runs the main looper until the settings
        // screen finishes with its result.
        settings.findViewById(android.R.id.button1).performClick();
        TestServer.waitFor(settings::isFinishing);
        // Only once the settings screen has finished does it hold the result intent, which is then
        // handed back to the history screen as an activity result would be.
        Shadows.shadowOf(show).receiveResult(forSettings.intent, Activity.RESULT_OK, Shadows.shadowOf(settings).getResultIntent());
        return show;
    }

    @Test
    public void showsTheHistoryOfTheLastDayOnTheMapAndInTheList() {
        ActivityReportShow show = report(5, 1001);
        ListView list = show.findViewById(android.R.id.list);
        // Six entries, the same six whose playback drivesStartWhenTheIgnitionGoesOn steps through.
        assertEquals(6, list.getAdapter().getCount());
        // 12 km driven, shown in the miles of the phone's US locale.
        assertEquals("7 miles", ((TextView) show.findViewById(R.id.milage_text)).getText().toString());
        // Only PathOverlayFixed overlays count; any other overlay of the map view is left out.
        Set<Integer> colours = new HashSet<>();
        for (Overlay overlay : ((MapView) show.findViewById(R.id.mapView)).getOverlays()) {
            if (overlay instanceof PathOverlayFixed) colours.add(((PathOverlayFixed) overlay).getPaint().getColor());
        }
        // The path changes colour with each drive, and each drive opens with an opaque point.
        Set<Integer> drives = new HashSet<>();
        // For drive 0 only its colour goes in; drives 1 and 2 add their colour and the same colour
        // with the alpha byte forced to 0xff by the OR, so the set holds five values at most,
        // fewer if a colour is already opaque.
        for (int drive = 0; drive < 3; drive++) {
            drives.add(TransmissionFragment.getColor(drive));
            if (drive > 0) drives.add(TransmissionFragment.getColor(drive) | 0xff000000);
        }
        // Set equality means each expected colour is drawn and no other colour is.
        assertEquals(drives, colours);
        // The start and end that the report request sent, parsed as longs; their difference must
        // be exactly 1000000.
        long range = Long.parseLong(server.lastCall("get_report_data").get("end")) - Long.parseLong(server.lastCall("get_report_data").get("start"));
        assertEquals(1000000, range);
    }

    @Test
    public void rowsFollowTheUnitType() {
        ListView list = report(5, 1001).findViewById(android.R.id.list);
        // Row 2 is a moving entry with speed and engine state; row 0 is parked, and its engine
        // state is hidden but still takes its space (INVISIBLE, not GONE).
        View driving = list.getAdapter().getView(2, null, list);
        assertEquals("50 km/h", ((TextView) driving.findViewById(R.id.unit_speed)).getText().toString());
        assertEquals(View.VISIBLE, driving.findViewById(R.id.engine_status).getVisibility());
        View parked = list.getAdapter().getView(0, null, list);
        assertEquals(View.INVISIBLE, parked.findViewById(R.id.engine_status).getVisibility());

        // A type 7 unit fills the temperature, battery and humidity fields instead.
        list = report(7, 2001).findViewById(android.R.id.list);
        View reading = list.getAdapter().getView(2, null, list);
        assertEquals("8.9 C", ((TextView) reading.findViewById(R.id.internal_temperature)).getText().toString());
        assertEquals("86", ((TextView) reading.findViewById(R.id.battery)).getText().toString());
        assertEquals("70", ((TextView) reading.findViewById(R.id.humidity)).getText().toString());
        // A reading without a temperature shows none, in a row that showed one before.
        View noTemperature = list.getAdapter().getView(3, reading, list);
        assertEquals("", ((TextView) noTemperature.findViewById(R.id.internal_temperature)).getText().toString());

        // For the type 9 unit the speed field holds a bare 74 and the engine status field holds a
        // temperature, 31 C, so these views carry other values for this type.
        list = report(9, 3001).findViewById(android.R.id.list);
        View lock = list.getAdapter().getView(0, null, list);
        assertEquals("74", ((TextView) lock.findViewById(R.id.unit_speed)).getText().toString());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.engine_status).getVisibility());
        assertEquals("31 C", ((TextView) lock.findViewById(R.id.engine_status)).getText().toString());
    }

    @Test
    public void temperatureUnitsHaveAGraph() {
        ActivityReportShow show = report(7, 2001);
        // The menu item swaps the map for a graph; idling the main looper lets the fragment
        // transaction run before the fragment tagged themap is read.
        Shadows.shadowOf(show).clickMenuItem(R.id.action_toggle_map_temp);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        View graph = show.getSupportFragmentManager().findFragmentByTag("themap").getView();
        CombinedData data = ((CombinedChart) graph).getData();
        // Temperature and humidity, one point for each reading that changed; the last reading has
        // a humidity but no temperature.
        assertEquals(2, data.getLineData().getDataSets().size());
        // Data set 1 holds four points and data set 0 three, one fewer for the last reading; the
        // third of those three is 8.9.
        assertEquals(4, data.getLineData().getDataSets().get(1).getEntries().size());
        assertEquals(3, data.getLineData().getDataSets().get(0).getEntries().size());
        assertEquals(8.9f, data.getLineData().getDataSets().get(0).getEntries().get(2).getY(), 0.001f);
    }

    @Test
    public void drivesStartWhenTheIgnitionGoesOn() {
        ActivityReportShow show = report(5, 1001);
        // Showing drives replaces the six entries with one row per drive, two here, and shows the
        // drive container.
        Shadows.shadowOf(show).clickMenuItem(R.id.action_show_drives);
        ListView list = show.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, show.findViewById(R.id.drive_container).getVisibility());

        // Playback steps one entry every 2 s and marks the drive the entry is in: the drives start
        // at entries 1 and 4 of 6. Past the last entry it starts again at the first.
        SeekBar seek = show.findViewById(R.id.seek_bar);
        show.findViewById(R.id.play_pause).performClick();
        // Maps each seek bar position to the drive that must be marked: positions 0 to 3 to drive
        // 0, positions 4 and 5 to drive 1.
        int[] driveOfEntry = {0, 0, 0, 0, 1, 1};
        int read = androidx.core.content.ContextCompat.getColor(show, R.color.notification_read);
        for (int entry = 1; entry <= 6; entry++) {
            // The first step comes with the click itself, so the loop idles 0 ms for it and 2000
            // ms for each step after; at entry 6 the progress wraps to 6 % 6 = 0.
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(entry == 1 ? 0 : 2000));
            assertEquals(entry % 6, seek.getProgress());
            for (int drive = 0; drive < 2; drive++) {
                int colour = ((android.graphics.drawable.ColorDrawable) list.getAdapter().getView(drive, null, list).getBackground()).getColor();
                // A row counts as marked when its background is the notification_read colour; for
                // entry 4, position 4 marks drive 1 and leaves drive 0 unmarked.
                assertEquals("entry " + entry + ", drive " + drive, driveOfEntry[entry % 6] == drive, colour == read);
            }
        }
    }

    @Test
    public void aStoppedOneShotTimerStaysQuiet() {
        // A one-element array, so the anonymous timer can change the count it shares with the
        // test.
        int[] fired = {0};
        SimpleTimer timer = new SimpleTimer() {
            @Override
            public void onTimer() {
                fired[0]++;
            }
        };
        // The first start is stopped at once; after two seconds of main looper time the count must
        // be one, so the stopped start leaves nothing behind and the restart fires once in that
        // time.
        timer.startDelayed(0, 1000);
        timer.stopTimer();
        timer.startDelayed(0, 1000);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(1, fired[0]);
    }

    @Test
    public void serverErrorsShowTheirMessages() {
        // Three failing requests: unit 3001 over the last hour with no matching data, unit 1001
        // with the end an hour before the start, and unit 1001 over 40 days.
        assertEquals(app.getString(R.string.report_no_matching_data), settingsMessage(3001, 9, -3600000L, 0));
        assertEquals(app.getString(R.string.report_bad_time_range), settingsMessage(1001, 5, 0, -3600000L));
        assertEquals(app.getString(R.string.report_time_range_exceeded), settingsMessage(1001, 5, -40L * 24 * 3600000, 0));
    }

    /** The message the settings screen shows for a report of the unit over now+start .. now+end. */
    private String settingsMessage(long number, int type, long start, long end) {
        // Both ends are offsets from one reading of the clock, so start 0 and end -3600000 put the
        // end exactly an hour before the start.
        long now = System.currentTimeMillis();
        // The report settings go in as a saved state passed to create(), not as intent extras.
        Bundle state = new Bundle();
        state.putLong("start", now + start);
        state.putLong("end", now + end);
        state.putInt("unittype", type);
        state.putLong("unitid", number);
        ActivityController<ActivityReportSettings> controller = Robolectric.buildActivity(ActivityReportSettings.class);
        ActivityReportSettings settings = controller.create(state).start().resume().get();
        settings.findViewById(android.R.id.button1).performClick();
        // Waits, running the main looper, until button1 is enabled; an error answer must leave the
        // screen open, as the next line checks.
        TestServer.waitFor(() -> settings.findViewById(android.R.id.button1).isEnabled());
        assertTrue(!settings.isFinishing());
        return ((TextView) settings.findViewById(R.id.message)).getText().toString();
    }
}
