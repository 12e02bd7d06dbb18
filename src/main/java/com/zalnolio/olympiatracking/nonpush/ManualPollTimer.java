package com.zalnolio.olympiatracking.nonpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalnolio.olympiatracking.NotificationsBackend;

/**
 * Fires on the repeating alarm set by StartupSession.scheduleRepeatingPoll and queues a
 * notification pull.
 */
public class ManualPollTimer extends BroadcastReceiver
{
	private static final String TAG = "ManualPollTimer";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		android.util.Log.d(TAG, "Olympia poll timer");
		
		// Work is queued only for an emulated ("fcme:") registration, which has no push and polls.
		String id = NotificationsBackend.getRegistrationID(context);
		if (id != null && id.startsWith(NotificationsBackend.EMULATED_PREFIX))
		{
			android.util.Log.d(TAG, "enqueuing");
			ScreenIntentReceiver.enqueueWork(context, new Intent().putExtra("source", TAG));
		}
	}
}
