package com.zalnolio.olympiatracking;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalnolio.olympiatracking.fcm.OlympiaFcmListenerService;
import com.zalnolio.starcomonlineservices.StarcomDataCache;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Launch-only screen: restores the cached credentials, user and notification definitions, then
 * forwards to the main or login screen and finishes.
 */
public class MainActivity extends Activity {
	private static final String TAG = "MainActivity";

	/* TheMainActivity: Set the default activity for your application */
	public static final Class<?> TheMainActivity = MapActivity.class;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		/* Set the application theme */
		setTheme(android.R.style.Theme_DeviceDefault);

		// The theme is set before super.onCreate so it is in place before the window is created.
		super.onCreate(savedInstanceState);

		// Get the application
		Application application = getApplication();

		// Get the cache
		StarcomDataCache cache = ((Olympia)application).cache;

		// Load the credentials
		cache.loadCredentialsFromDisk();

		// Attempt to load the user
		try {
			// Credentials are loaded first. A failed user read is ignored, and startup then goes
			// by whatever isLogged reports.
			cache.loadUserFromDisk();
			if(cache.userinfo != null) {
				FirebaseCrashlytics.getInstance().setUserId(cache.username);
			}
		} catch (IOException | JSONException e) {
			// No stored user; continue without one
		}

		Intent intent;

		// If we have a known login
		boolean isLogged = cache.isLogged();

		// Are we still logged in?
		if(isLogged) {
			intent = new Intent(MainActivity.this, TheMainActivity);
		} else {
			intent = new Intent(MainActivity.this, LoginActivity.class);
		}


		// Load the notification definitions
		try {
			cache.loadNotificationDefinitionsFromDisk();
		} catch (IOException | JSONException e) {
			cache.notificationDefinitions = null;
		}
		// Whether the load failed or left no list, an empty list is stored and saved so later code
		// never sees null definitions.
		if(cache.notificationDefinitions == null) {
			cache.notificationDefinitions = new ArrayList<>();
			cache.saveNotificationDefinitionsToDisk();
		}

		// Store FCM token
		OlympiaFcmListenerService.storeFCMToken(application);

		startActivity(intent);
		// finish removes this screen so Back from the next screen does not return here.
		finish();

	}
}
