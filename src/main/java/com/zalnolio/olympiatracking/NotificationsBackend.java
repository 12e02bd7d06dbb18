package com.zalnolio.olympiatracking;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalnolio.starcomonlineservices.Globals;
import com.zalnolio.starcomonlineservices.StarcomDataCache;
import com.zalnolio.starcomonlineservices.StarcomNotification;
import com.zalnolio.starcomonlineservices.StarcomNotificationDefinition;
import com.zalnolio.starcomonlineservices.StarcomRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements notification backend functions such as registration, notification,
 * and intent generation for Android notifications.
 */
public class NotificationsBackend
{
	// Prefs
	public final static String PROPERTY_REG_ID = "registrationID";
	private final static String NEXT_UPDATE_TIME = "next_update_time";
	public final static String LAST_MESSAGE_READ = "last_message_id_read";
	public final static String LAST_PULL_TIME = "last_message_pull_epoch";
	private final static String DEFAULT_CHANNEL = "olympia-main";
	// Constants
	public static final int NOTIFICATION_ID = 1;
	public static final int NOTIFICATION_ID_BANNER = 2;
	public final static String TAG = "NOTIFICATIONS";

	// Broadcast notification
	public final static String BROADCAST_NEW_MESSAGE = "com.zalnolio.trackingsystem.newmessage";
	public final static String BROADCAST_FORCE_LOGOUT = "com.zalnolio.trackingsystem.forcelogout";
	public final static String BROADCAST_MESSAGE_ID = "new_message_id";
	public final static String BROADCAST_MESSAGE_TEXT = "latest_message_text";
	public final static String BROADCAST_NEW_MESSAGE_COUNT = "new_message_count";
	public final static String BROADCAST_UNREAD_COUNT = "unread_count";
	public final static String UNREAD_NOTIFICATIONS = "unread_notification_count";

    // Registration ID prefixes
    public final static String FCM_PREFIX = "fcm:";
    public static final String EMULATED_PREFIX = "fcme:";


	
    private final NotificationManager mNotificationManager;
    private Context mContext;
    private StarcomDataCache mCache;
    private final Olympia olympia;
    
    /**
     * olympia must be non-null, since mContext is taken from it and used immediately below.
     */
    public NotificationsBackend(Olympia olympia)
    {
        this.olympia = olympia;
    	if ( olympia != null)
        {
            this.mContext = olympia.getApplicationContext();
            this.mCache = this.olympia.cache;
        }
        
        mNotificationManager =
                (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    	// Creating a channel with an existing id keeps it; the system only updates its name and
    	// description.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Create the NotificationChannel, but only on API 26+ because
			// the NotificationChannel class is new and not in the support library
			CharSequence name = mContext.getString(R.string.notifications_activity_title);
			String description = mContext.getString(R.string.settings_general_notifications);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL, name, importance);
			channel.setDescription(description);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			channel.enableLights(true);
			channel.setLightColor(Color.RED);
			mNotificationManager.createNotificationChannel(channel);
		}
    }
    
	/**
	 * Gets the current FCM registration ID for the application.
	 * 
	 * @return registration ID, or null if there is no existing
	 *         registration ID.
	 */
    public String getRegistrationID()
    {
        return getRegistrationID(mContext);
    }
    
    /**
     * Gets the current FCM registration ID for the application, if there is one.
     * @return registration ID, or null if there is no existing
     *         registration ID.
     */
        public static String getRegistrationID(Context context)
    {
    	// Null until a registration is stored, and again after notifyUnset removes it.
    	SharedPreferences prefs = Globals.getPreferences(context);
        String registrationID = prefs.getString(PROPERTY_REG_ID, null);
        FirebaseCrashlytics.getInstance().log("Read FCM  " + registrationID);
        return registrationID;
    }

    /**
     * Records FCM registration ID in preferences.
     * @param context - context
     * @param regId - registration ID
     */
    public static void storeRegistrationID (Context context, String regId)
    {
    	FirebaseCrashlytics.getInstance().log("Storing FCM " + regId);
        final SharedPreferences prefs = Globals.getPreferences(context);
        prefs.edit().putString(PROPERTY_REG_ID, regId).apply();
    }

    /**
     * Sends the automatic notification set request, with the current registration.  This is
	 * done when there is a new app version.
     * @throws JSONException
     */
    public void automaticNotifySet() throws JSONException
    {
    	// Passing "" as the old ID means no "oldid" parameter is sent.
    	notifySet(getRegistrationID(), "", true);
    }

    /**
     * Sends the notification set request, with the current registration.
     *
     * @throws JSONException
     */
    public void notifySet() throws JSONException
    {
        notifySet(getRegistrationID(), "", false);
    }

    /**
     * Sets a new notification registration ID, and sends the notification set request,
     * passing the previously stored registration ID as the old one.
     * @param registrationID the new registration ID
     * @throws JSONException
     */
    public void notifySet(String registrationID) throws JSONException
    {
        // The stored ID is read here, before notifySet overwrites it, so the server receives the
        // previous registration as "oldid".
        notifySet(registrationID, getRegistrationID(), false);
    }

    /**
     * Sends the FCM notification set request.
     * @param newId the new TOKEN
     * @param oldId the old TOKEN (if known)
     * @param automatic whether the notify set is automatic (true) or manual (false)
     * @throws JSONException
     */
    public void notifySet(String newId, String oldId, boolean automatic) throws JSONException {
        String customDefinitions = "";
        if (mCache.notificationDefinitions != null)
            customDefinitions = StarcomNotificationDefinition.toJSON(mCache.notificationDefinitions).toString();
        HashMap<String, String> params = new HashMap<>();
        // Called with mCache.units even when it is null, the case logged below.
        Pair<String, String> unitsAndReasons = Globals.getFcmSettings(mContext, mCache.units, mCache.notificationDefinitions);
        if (mCache.units == null) {
            FirebaseCrashlytics.getInstance().log("WTF!!!! NO UNITS!!! will send all reasons" );
            Log.d(TAG,"WTF!!!! NO UNITS!!! will send all reasons" );
        }

        /*
         * Store the new registration id in prefs before sending the request.
         */
        storeRegistrationID(mContext, newId);

        params.put("registrationid", newId);
        // The no-argument overloads pass "", so "oldid" is sent only when a previous registration
        // was known.
        if (oldId != null && !oldId.isEmpty()) {
            params.put("oldid", oldId);
        }
        params.put("units", unitsAndReasons.first);
        params.put("reasons", unitsAndReasons.second);
        params.put("custom", customDefinitions);
        if (automatic) {
            params.put("auto","1");
        }

        // maptype is sent only once user info is loaded.
        if (mCache.userinfo != null ) {
            params.put("maptype", String.valueOf(OlympiaTransmissionFragment.mapType(mCache.userinfo.mapType, mContext)));
        }

        // If the package lookup or JSON building fails, "extra" is left out and the request is
        // still sent.
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            String deviceName = Build.MODEL;
            String deviceVersion = Build.VERSION.RELEASE;
            String appVersion = pInfo.versionName;
            JSONObject extra = new JSONObject();
            extra.put("deviceid",Globals.getUniqueId(mContext));
            extra.put("devicename",deviceName);
            extra.put("operator",Globals.getCellularOperator(mContext));
            extra.put("android",deviceVersion);
            extra.put("app",appVersion);
            params.put("extra", extra.toString());
        } catch (JSONException | PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // Fire-and-forget: the response body is not used.
        StarcomRequest.request(TAG,
                "notify_set",
                params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response)
                    {
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                    	// All errors are ignored
                        Log.d("ZalnoLio", "response of notify_set is:\n"+error.getMessage());
                    }
                }
                );
    }

	/**
	 * Deletes the existing registration from the server.
	 * 
	 * @throws IOException
	 */
	public void notifyUnset() throws IOException {
		notifyUnset(getRegistrationID());
	}

	/**
	 * Deletes the existing registration from the server.
	 *
	 * @param regID registration ID to delete
	 *
	 */
	public void notifyUnset(final String regID)

	{
		// The local ID is removed and the banner cancelled before the request, so local state is
		// cleared whatever the server answers. The regID argument, not the stored value, is what
		// gets sent.
		final SharedPreferences prefs = Globals.getPreferences(mContext);
		Log.d(TAG, "Deleting FCM  " + prefs.getString(PROPERTY_REG_ID,""));
		prefs.edit().remove(PROPERTY_REG_ID).apply();
		mNotificationManager.cancel(NotificationsBackend.NOTIFICATION_ID_BANNER);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("registrationid", regID);
		StarcomRequest.request(TAG,
							   "notify_unset",
							   params,
							   new Response.Listener<String>()
							   {
								   @Override
								   public void onResponse(String response)
								   {
									   // Response is ignored.
								   }
							   },
							   new Response.ErrorListener()
							   {
								   @Override
								   public void onErrorResponse(VolleyError error)
								   {
									   // All errors are ignored.
                                       Log.d("ZalnoLio", "response of notify_unset is:\n"+error.getMessage());
								   }
							   }
							   );
	}

    /**
     * Pulls a list of notifications from the server.  All notifications that have not yet been
     * received are added to the local cache and a notification is registered.
     */
    public void notifyPull()
    {
        notifyPull(getRegistrationID());
    }

    /**
     * Pulls a list of notifications from the server.  All notifications that have not yet been
     * received are added to the local cache and a notification is registered.
     *
     * @param regID registration ID to send
     */
    public void notifyPull(String regID)
    {
        // "from" carries the highest message id recorded locally.
        long lastId = getLastReadId();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("registrationid", regID);
        params.put("from", Long.toString(lastId));
        params.put("lang", Globals.getLocale(mContext));
        params.put("tz", "0");
        StarcomRequest.request(TAG,
                "notify_pull",
                params,
                mResponseListener,
                mErrorListener
        );
    }

    /**
     * Falls back to the message database when the preference is absent, as after a first install
     * or after setDefaultPreferences cleared it.
     */
    private long getLastReadId()
    {
        SharedPreferences prefs = Globals.getPreferences(mContext);
        long lastId;
        if (prefs.contains(LAST_MESSAGE_READ))
        {
            /* We've received a message before so we know the last one received */
            lastId = prefs.getLong(LAST_MESSAGE_READ, 0);
        }
        else
        {
            /* We do not have a saved last ID, so we find the last one received from the database. */
            MessageDataSource db = new MessageDataSource(mContext);
            db.open();
            lastId = db.getLastMessageId();
            db.close();
        }
        return lastId;
    }

    /**
     * Stores each pulled message not already in the database, matched by id, so repeated pulls
     * never insert or announce the same message twice. The newest message is chosen by highest id,
     * not list order. For example, ids 7, 9, 8 with 8 already stored inserts 7 and 9 and returns
     * 9. With nothing new it returns the stored last-read id, so a local delete never lowers it.
     */
    private long syncMessages(List<StarcomNotification> messages)
    {
        MessageDataSource db = new MessageDataSource(mContext);
        ArrayList<StarcomNotification> newMessages = new ArrayList<StarcomNotification>();
        StarcomNotification newestMessage = null;
        db.open();
        for (StarcomNotification message : messages)
        {
            StarcomNotification check = db.getMessage(message.id);
            if (check == null)
            {
                db.insertMessage(message);
                newMessages.add(message);
                if (newestMessage == null || newestMessage.id < message.id)
                {
                    newestMessage = message;
                }
            }
        }
        int unread = db.getUnreadCount();
        long lastId;
        if (newestMessage != null)
        {
            lastId = newestMessage.id;
        }
        else
        {
            /* No new messages returned.  Assume we are caught up. */
            lastId = getLastReadId();
        }
        SharedPreferences prefs = Globals.getPreferences(mContext);
        prefs.edit().putInt(UNREAD_NOTIFICATIONS, unread).apply();
        db.close();
        // The notification and broadcast happen only when at least one message was new. The unread
        // count above is saved on every pull, even an empty one.
        if (newestMessage != null)
        {
            Log.d(TAG, String.format("%d new messages - %d unread", newMessages.size(), unread));
            Olympia.showUnreadNotifications(mContext, unread);
            showNotification(newestMessage, unread);
            // Only this app's own receivers get the message text and the counts.
            Intent broadcast = new Intent(BROADCAST_NEW_MESSAGE).setPackage(mContext.getPackageName());
            broadcast.putExtra(BROADCAST_MESSAGE_ID, newestMessage.id);
            broadcast.putExtra(BROADCAST_MESSAGE_TEXT, newestMessage.message);
            // Both count extras carry the total unread count, not newMessages.size().
            broadcast.putExtra(BROADCAST_NEW_MESSAGE_COUNT, unread);
            broadcast.putExtra(BROADCAST_UNREAD_COUNT, unread);
            mContext.sendBroadcast(broadcast);
        }
        return lastId;
    }

    private void showNotification(StarcomNotification message, int unread)
    {
        SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(mContext);
    	boolean displayNumbers = config.getBoolean("displayUnitNumber",false);
		// Reads the default shared preferences, not Globals.getPreferences. Returns before
		// anything is built when new-message notifications are off.
		if (!config.getBoolean("notifications_new_message", true))
        {
            Log.d(TAG, "New notification ignored");
        	return;
        }
        
        String title = Olympia.getUnitName(mCache.findUnit(message), message, mContext, displayNumbers);
        Intent notifyIntent = new Intent(mContext, ActivityNotificationsList2.class);
        notifyIntent.putExtra(BROADCAST_MESSAGE_ID, message.id);
        String text = message.message;
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap always opens the newest message id.
        PendingIntent pendingNotifyIntent = PendingIntent.getActivity(
                mContext, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, DEFAULT_CHANNEL)
                .setSmallIcon(R.drawable.notifications_logo)
                .setColor(ContextCompat.getColor(mContext, R.color.starcom_blue))
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentText(text)
                .setLights(Color.WHITE, 1, 0)
                .setNumber(unread)
                .setContentIntent(pendingNotifyIntent);
        int defaults = NotificationCompat.DEFAULT_LIGHTS;
        if (config.getBoolean("notifications_new_message_vibrate",true))
        {
        	defaults |= NotificationCompat.DEFAULT_VIBRATE;
        }
        String sound = config.getString("notifications_new_message_ringtone", null);
        // With no ringtone preference, the system default notification sound is used.
        if(sound == null)
        {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        else
        {
            builder.setSound(Uri.parse(sound));
        }
        // This replaces the DEFAULT_LIGHTS set on the builder, adding vibration when the
        // preference is on (default true).
        builder.setDefaults(defaults);
        // Every new-message notification shares NOTIFICATION_ID, so each one replaces the previous
        // one.
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private final Response.Listener<String> mResponseListener = new Response.Listener<String>()
    {
        @Override
        public void onResponse(String response)
        {
            /* Handle result from server: the server sends a list of notifications;
             * new ones are stored and displayed.                                   */
			Log.e(TAG, response);
            try
            {
                // The response must hold a "data" array and an integer "interval". If either is
                // missing, JSONException skips syncing and leaves every stored value unchanged.
                JSONObject json = new JSONObject(response);
                List<StarcomNotification> messages = StarcomNotification.fromJsonArray(json.getJSONArray("data"));
                /* The interval is sent in seconds; convert it to milliseconds. */
                long interval = json.getInt("interval") * 1000;
                long newHighestId = NotificationsBackend.this.syncMessages(messages);
                // The interval arrives in seconds, so 300 schedules the next call 300000 ms from
                // now.
                long nextCall = System.currentTimeMillis() + interval;
                // All three values are written in one apply. LAST_MESSAGE_READ is a long, matching
                // getLong in getLastReadId.
                Globals.getPreferences(mContext)
                        .edit()
                        .putLong(NEXT_UPDATE_TIME, nextCall)
                        .putLong(LAST_MESSAGE_READ, newHighestId)
                        .putLong(LAST_PULL_TIME, System.currentTimeMillis())
                        .apply();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    };
    
    private final Response.ErrorListener mErrorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            /* Error from server.  Ignore */
			String logMessage = null;

			// Prefers the server's response body over the Volley message when one exists.
			if ( error.networkResponse != null && error.networkResponse.data != null  ) {
				Log.d(TAG, "Has response data");
				logMessage = new String( error.networkResponse.data );
			} else {
				Log.d(TAG, "Has NO response data");
				logMessage = error.getMessage();
			}
			if ( TextUtils.isEmpty(logMessage)) {
				Log.e(TAG, "WTF, could not even get the error from the networkResponse");
			} else {
				Log.e(TAG, logMessage);
			}
        }
    };
    
    /**
     * Deletes local messages, cache and preferences, including the registration ID and last read
     * id, before broadcasting, so receivers see the cleared state.
     */
    public void performForcedLogout()
    {
        mContext.deleteDatabase(MessageDataSource.NAME);
        mCache.clearAllDiskCache();
        Olympia.setDefaultPreferences(mContext);
        Intent logoutBroadcast = new Intent(BROADCAST_FORCE_LOGOUT);
        mContext.sendBroadcast(logoutBroadcast);
    }
    
    public void displayMessage(String message)
    {
		Log.d(TAG, "Message from server " + message);
    	
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, DEFAULT_CHANNEL)
                        .setSmallIcon(R.drawable.notifications_logo)
                        .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                        .setContentTitle(mContext.getString(R.string.GCM_SERVER_MESSAGE))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setContentText(message)
                        .setLights(Color.BLUE,1,0)
                ;
        // The banner id differs from NOTIFICATION_ID, so server messages and new-message
        // notifications never replace each other. notifyUnset cancels only this one.
        mNotificationManager.notify(NOTIFICATION_ID_BANNER, builder.build());
    }

	/**
	 * Remove all system notifications of this application from the Android
	 * notification list.
	 */
	public void removeSystemNotifications() {
		Log.d(TAG, "Remoinvg notifications");
		NotificationManager notificationManager = (NotificationManager)mContext.getSystemService( Context.NOTIFICATION_SERVICE );
		// cancelAll removes both the message notification and the banner.
		notificationManager.cancelAll();
	}
}
