/*
 * Checks that the app polls the server for messages only when its registration ID carries the
 * emulated prefix rather than a pushed one. The manual poll timer and the screen receiver queue
 * jobs on the job scheduler, and the boot receiver sets the repeating poll alarm; the tests count
 * pending jobs and scheduled alarms to see which of them acted. setUp resets the server, logs in
 * with units and keeps the job scheduler in which all jobs are looked for.
 */
package com.zalnolio.olympiatracking.nonpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.zalnolio.olympiatracking.NotificationsBackend;
import com.zalnolio.olympiatracking.Olympia;
import com.zalnolio.olympiatracking.TestServer;
import com.zalnolio.olympiatracking.fcm.OlympiaFcmListenerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import server.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class PollTest {
    private TrackingServer server;
    private Olympia app;
    private JobScheduler jobs;

    @Before
    public void setUp() throws Exception {
        server = TestServer.fresh();
        app = (Olympia) RuntimeEnvironment.getApplication();
        jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        TestServer.logInWithUnits();
    }

    /**
     * One test for all the queued work: JobIntentService keeps the job scheduler of the first
     * application that queued work, so the jobs are all looked for in one.
     */
    @Test
    public void pollsOnlyForAnEmulatedRegistration() {
        // A pushed registration, without the emulated prefix: neither the timer nor the screen-on
        // intent may queue a job.
        NotificationsBackend.storeRegistrationID(app, "fcm:pushed");
        new ManualPollTimer().onReceive(app, new Intent());
        new ScreenReceiver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(0, jobs.getAllPendingJobs().size());

        // Storing the token must leave an emulated registration, and the subscription must have
        // been sent with it.
        OlympiaFcmListenerService.storeFCMToken(app);
        TestServer.waitFor(() -> NotificationsBackend.getRegistrationID(app).startsWith(NotificationsBackend.EMULATED_PREFIX)
                && server.lastCall("notify_set") != null);
        new ManualPollTimer().onReceive(app, new Intent());
        assertEquals(1, jobs.getAllPendingJobs().size());
        // The job that the timer queued.
        Robolectric.buildService(ScreenIntentReceiver.class).create().get().onHandleWork(new Intent().putExtra("source", "test"));
        // Waits until the poll has stored three messages.
        TestServer.waitFor(() -> TestServer.storedMessages(app) == 3);

        // Turning the screen on pulls too, but not again within 30 seconds.
        jobs.cancelAll();
        // With the pending jobs cleared, the first screen-on intent queues one poll and a second
        // one right after queues none.
        new ScreenReceiver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(1, jobs.getAllPendingJobs().size());
        jobs.cancelAll();
        new ScreenReceiver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(0, jobs.getAllPendingJobs().size());
    }

    @Test
    public void bootStartsThePollAlarmForAnEmulatedRegistration() {
        android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Cleared so the next scheduled alarm can only be one the boot receiver set.
        Shadows.shadowOf(alarms).getScheduledAlarms().clear();
        NotificationsBackend.storeRegistrationID(app, "fcme:polling");
        new StartupSession().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The alarm repeats at MANUAL_POLL_INTERVAL.
        assertTrue(Shadows.shadowOf(alarms).getNextScheduledAlarm().interval == StartupSession.MANUAL_POLL_INTERVAL);
    }
}
