/*
 * Keeps the device's push registration id in step with the server and reacts to incoming pushes.
 * storeFCMToken and onNewToken both build a prefixed id, either an FCM token or, in storeFCMToken
 * only, an emulated UUID when no token is available. When that id differs from the stored one,
 * they store it through NotificationsBackend and call notifySet with the new and old ids.
 * onMessageReceived loads cached credentials and units from disk. It treats a message starting
 * with "-" as a numeric directive (forced logout, display text, ignore) and otherwise asks the
 * backend to pull.
 */
package com.zalnolio.olympiatracking.fcm;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalnolio.olympiatracking.NotificationsBackend;
import com.zalnolio.olympiatracking.Olympia;
import com.zalnolio.starcomonlineservices.Globals;
import com.zalnolio.starcomonlineservices.StarcomDataCache;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;

public class OlympiaFcmListenerService extends FirebaseMessagingService {
    private static final String TAG = "FCM";

    /**
     * Fetches the instance id asynchronously, so the caller gets no result. The application must
     * be an Olympia for the backend cast below.
     */
    public static void storeFCMToken (final Application application ) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                // The stored id is read first because it decides both whether an existing emulated
                // id is kept and whether anything changed.
                String oldReg = NotificationsBackend.getRegistrationID(application.getApplicationContext());
                String token;
                if (!task.isSuccessful()) {
                    Log.w(TAG, "getInstanceId failed", task.getException());
                    // Without Google Play services there is no FCM token: an emulated id, kept
                    // once made, has the app poll for its messages instead.
                    if (oldReg != null && oldReg.startsWith(NotificationsBackend.EMULATED_PREFIX)) {
                        return;
                    }
                    // Reached when no emulated id is stored yet, so a fresh one is generated and
                    // the event is logged.
                    FirebaseAnalytics.getInstance(application).logEvent(Globals.EVENT_GCME_GENERATED, null);
                    token = NotificationsBackend.EMULATED_PREFIX + UUID.randomUUID().toString();
                } else {
                    // Get new Instance ID token
                    InstanceIdResult currentResult = task.getResult();
                    if(currentResult == null) {
                        return;
                    }
                    token = currentResult.getToken();

                    // An empty token is ignored, leaving the stored id unchanged.
                    if (token.isEmpty()) {
                        return;
                    }
                    // The prefix tells real tokens from emulated ones; for example, a stored id
                    // starting with EMULATED_PREFIX survives a later failed fetch.
                    token = NotificationsBackend.FCM_PREFIX + token;
                }
                FirebaseCrashlytics.getInstance().log("Token loaded: " + token + " (old was " + oldReg + ")");

                // Only a changed id is stored and reported. notifySet also receives the old id,
                // which is null on first registration.
                if(oldReg == null || !oldReg.equals(token)) {
                    // token has changed
                    NotificationsBackend.storeRegistrationID(application.getApplicationContext(), token);
                    NotificationsBackend backend = new NotificationsBackend((Olympia)application);
                    try {
                        backend.notifySet(token, oldReg, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });


    }

    /**
     * Renders the data payload for logging as "Bundle{ k => v; }Bundle". An empty payload yields
     * "Bundle{ }Bundle".
     */
    public static String bundle2string(RemoteMessage message) {
        StringBuilder sb = new StringBuilder();
        sb.append("Bundle{");
        for(String key : message.getData().keySet()) {
            sb.append(" ");  //$NON-NLS-1$
            sb.append(key);
            sb.append(" => "); //$NON-NLS-1$
            sb.append(message.getData().get(key));
            sb.append(";"); //$NON-NLS-1$
        }
        sb.append(" ");  //$NON-NLS-1$
        sb.append("}Bundle"); //$NON-NLS-1$
        return sb.toString();
    }

    @Override
    public void onNewToken(String token) {
        // The cached user is read from disk when it is not in memory. A failed load leaves it
        // null, and an IOException is silently dropped.
        final Olympia app = (Olympia) getApplication();
        if (app.cache.userinfo == null) {
                    try {
                        app.cache.loadUserFromDisk();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                    }
        }

            if (app.cache.userinfo != null) {
                FirebaseAnalytics.getInstance(this).logEvent(Globals.EVENT_GCM_CHANGED, null);
                NotificationsBackend backend = new NotificationsBackend(app);
                final String oldReg = backend.getRegistrationID();
                // Uses the same prefix as storeFCMToken, so both paths produce equal ids for the
                // same token.
                String newReg = NotificationsBackend.FCM_PREFIX + token;
                Log.i(TAG, "Token: " + newReg);

                // A null oldReg counts as a change.
                if (!newReg.equals(oldReg)) {
                    FirebaseAnalytics.getInstance(this).logEvent(Globals.EVENT_GCM_CREATED, null);
                    NotificationsBackend.storeRegistrationID(this, newReg);
                    Log.d(TAG, String.format("Registration ID changed from %s to %s, saving",
                            oldReg, newReg));
                    try {
                        backend.notifySet(newReg, oldReg, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d(TAG, "RegistrationID no changed, no problem");
                }
            } else {
                // Without a user, the new token is neither stored nor sent; only the event is
                // logged.
                FirebaseAnalytics.getInstance(this).logEvent(Globals.EVENT_GCM_CHANGED_NOUSER, null);
            }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        String msg = message.getData().get("message");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + msg);
        Log.d(TAG, "Data: " + bundle2string(message));



        try {
            final Olympia app = (Olympia) this.getApplication();
            final NotificationsBackend backend = new NotificationsBackend(app);

            final StarcomDataCache cache = app.cache;
            // A failure here throws IOException or JSONException, which skips all of the message
            // handling below, including the pull.
            cache.loadCredentialsFromDisk();
            cache.loadUnitsFromDisk();

            // Any message that is not a handled directive, including an empty one, ends in a pull.
            boolean pull = true;
            if(!TextUtils.isEmpty(msg) && msg.startsWith("-")) {
                // For example, "-2,Hello" gives code -2 and text "Hello". The split happens on
                // every comma, so text after a second comma is not part of parts[1].
                String[] parts = msg.split(",");
                switch(Integer.parseInt(parts[0])) {
                    case -1:
                        //following should have logged out
                        backend.performForcedLogout();
                        Olympia.startLoginActivity(this, null);
                        pull = false;
                        break;
                    case -2:
                        //following is a directive message from server
                        if(parts.length < 2) {
                            // A bare "-2" is logged and still ends in a pull, because pull stays
                            // true.
                            Log.d(TAG, "parts[1] is null - bad reply from server");
                        } else {
                            backend.displayMessage(parts[1]);
                            pull = false;
                        }
                        break;
                    case -3:
                        if(parts.length > 1) {
                            Log.d(TAG, parts[1]);
                        }
                        pull = false; //just left here to ignore...
                        break;
                    default:
                        // An unknown negative code such as "-9" leaves pull true.
                        Log.d(TAG, "FCM is negative, but unrecognized. " + msg);
                }
            }
            if(pull) {
                backend.notifyPull();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
