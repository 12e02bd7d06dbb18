/*
 * Receives a broadcast and forwards its intent to the nested IntentService, which runs the
 * backend's automatic notify-set step at most once per 18 hours. The time of the last run is kept
 * in preferences under LAST_AUTO_NOTIFYSET. Calls inside the window are only reported to the
 * server.
 */
package com.zalnolio.olympiatracking;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zalnolio.starcomonlineservices.Globals;

import java.util.Locale;

import org.json.JSONException;

public class AutoNotifySet extends BroadcastReceiver
{
	private static final String TAG = "AutoNotifySet";
	public static final String LAST_AUTO_NOTIFYSET = "lastAutoNotifySet";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Hand the work over to the IntentService
		intent.setClass(context, MyIntentService.class);
		context.startService(intent);
	}

	public static class MyIntentService extends IntentService
	{

		public MyIntentService()
		{
			super("MyIntentService");
		}

		public MyIntentService(String name)
		{
			super(name);
		}

		@Override
		protected void onHandleIntent(Intent intent)
		{
			try
			{
				// Not more than once every 18 hours please
				SharedPreferences prefs = Globals.getPreferences(this);
				long lastNotifySet = prefs.getLong(LAST_AUTO_NOTIFYSET, 0);
				long nowTime = System.currentTimeMillis();
				long delta = nowTime - lastNotifySet;
				// The limit is 64,800,000 ms. A call 5 hours after the last run reports 5, since
				// delta is divided by 3,600,000. With no stored time the default 0 makes delta the
				// full current epoch time, so the first call runs.
				if (delta < 18 * 60 * 60 * 1000)
				{
					// Report to the server that we are throttling over-zealous clients
					Globals.reportToServer(String.format(Locale.ENGLISH, "Cap - tried sending 'notify_set' way too fast, after %d hours", delta / (60 * 60 * 1000)));
				}
				else
				{
					Olympia app = (Olympia) getApplication();
					NotificationsBackend backend = new NotificationsBackend(app);
					backend.automaticNotifySet();

					// Remember when we last did this
					prefs.edit().putLong(LAST_AUTO_NOTIFYSET, nowTime).apply();
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
}
