/*
 * Turns a received broadcast into a notification pull, but only for emulated registrations. Pulls
 * are throttled so a new one starts at most once per 30 seconds. The time of the last accepted
 * pull is kept in the shared preferences, so the throttle holds across process restarts.
 */
package com.zalnolio.olympiatracking.nonpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zalnolio.olympiatracking.NotificationsBackend;
import com.zalnolio.starcomonlineservices.Globals;

public class ScreenReceiver extends BroadcastReceiver
{
	private static final String TAG = "ScreenReceiver";
	public static final String LAST_MANUAL_PULL = "LAST_MANUAL_PULL";
	public static final long MANUAL_PULL_THRESHOLD = 30000;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{		
		String id = NotificationsBackend.getRegistrationID(context);
		if ( (null == id) || !id.startsWith(NotificationsBackend.EMULATED_PREFIX) )
		{
			// not a polling app
			return;
		}
		
		SharedPreferences prefs = Globals.getPreferences(context);
		// A missing timestamp reads as 0, so the first broadcast passes the check.
		long then = prefs.getLong(LAST_MANUAL_PULL, 0);
		long now = System.currentTimeMillis();
		long diff = now - then;
		
		// Example: the last pull was at 100,000 ms and now is 125,000, so diff is 25,000; that is
		// below 30,000 and nothing is queued. If the clock is set back, diff is negative and pulls
		// stay blocked until time passes the stored value.
		if (diff >= MANUAL_PULL_THRESHOLD)
		{
			android.util.Log.d(TAG, String.format("User woke up - let go to work last=%d, now=%d, diff=%d, TH=%d", then, now, diff, MANUAL_PULL_THRESHOLD));
			
			// The timestamp is stored before queuing, so broadcasts that quickly follow this one
			// are turned away.
			prefs.edit().putLong(LAST_MANUAL_PULL, now).apply();
			Intent i = new Intent(context.getApplicationContext(), ScreenIntentReceiver.class);
			i.putExtra("source", TAG);
			ScreenIntentReceiver.enqueueWork(context, i);
		}
		else
		{
			android.util.Log.d(TAG, String.format("pull was to close. diff=%d/%d", diff, MANUAL_PULL_THRESHOLD));
		}
	}
}
