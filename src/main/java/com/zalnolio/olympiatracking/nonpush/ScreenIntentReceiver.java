/*
 * Runs a queued background pull of notifications for the polling setup. Callers enqueue an Intent
 * tagged with a "source" extra. The job loads the stored credentials and units into the
 * application's shared cache, then asks the backend to pull. An I/O or JSON failure is printed and
 * the job ends without pulling.
 */
package com.zalnolio.olympiatracking.nonpush;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.zalnolio.olympiatracking.NotificationsBackend;
import com.zalnolio.olympiatracking.Olympia;
import com.zalnolio.starcomonlineservices.StarcomDataCache;

import java.io.IOException;

import org.json.JSONException;

public class ScreenIntentReceiver extends JobIntentService
{
	/**
	 * JobIntentService expects one fixed job ID for every enqueue of this service class.
	 */
	public static final int JOB_ID = 1;
	private static final String TAG = "ScreenJobIntentReceiver";
		
	public static void enqueueWork(Context context, Intent work)
	{
		enqueueWork(context, ScreenIntentReceiver.class, JOB_ID, work);
	}

	   
    protected void onHandleWork(Intent intent)
    {		
		Olympia app = (Olympia)this.getApplication();
    	StarcomDataCache cache = app.cache;
    	android.util.Log.d(TAG, "Wakeup - source=" + intent.getStringExtra("source"));
    	
    	try
    	{
        	NotificationsBackend backend = new NotificationsBackend(app);
        	// Credentials load first because loading them also picks the request server from the
        	// username.
        	cache.loadCredentialsFromDisk();
        	// If the units file is missing, this throws an IOException, so notifyPull is not
        	// reached.
        	cache.loadUnitsFromDisk();
        	android.util.Log.d(TAG, "Lets pull notifications");
        	
        	backend.notifyPull();
    	}
    	catch (IOException e)
    	{
			e.printStackTrace();
    	}
    	catch (JSONException e)
    	{
			e.printStackTrace();
		}
    }
}
