/*
 * Schedules the repeating wake-up alarm that drives polling, but only when the registration is
 * emulated. The log labels the received broadcast as boot completion. scheduleRepeatingPoll is
 * public, so it can also be called directly. Each alarm sends a broadcast to ManualPollTimer,
 * which queues the pull job.
 */
package com.zalnolio.olympiatracking.nonpush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalnolio.olympiatracking.NotificationsBackend;

public class StartupSession extends BroadcastReceiver
{
	private static final String TAG = "StartupSession";
	public static final int MANUAL_POLL_INTERVAL = 300000;	// 5 minutes
	
	public static void scheduleRepeatingPoll(Context context)
	{
		android.util.Log.d(TAG, "Olympia Scheduling polling");
		
		Intent alarmIntent = new Intent(context, ManualPollTimer.class);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and flags 0 with the same intent give a matching PendingIntent, so
        // rescheduling replaces the earlier alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, alarmIntent, 0);
        
		// A trigger time of 0 is already past, so the first alarm fires at once, then every
		// 300,000 ms.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 0, StartupSession.MANUAL_POLL_INTERVAL, pendingIntent);
	}
	
    @Override
    public void onReceive(Context context, Intent intent)
    {
		String id = NotificationsBackend.getRegistrationID(context);
		if ( (null == id) || !id.startsWith(NotificationsBackend.EMULATED_PREFIX) )
		{
			// not a polling app
			return;
		}

		android.util.Log.d(TAG, "Starting timer --------------------- Boot completed");
		scheduleRepeatingPoll(context);
    } 
}
