/*
 * Signs a user in and loads their account before opening the main screen. A tap on login, or Done
 * on the password field, locks the form and sends a create-and-login request, or a login that
 * reuses the cached session id. On success the user info is fetched, then the logo is saved to app
 * storage, the main activity starts and this one finishes. During a login the same button aborts
 * it. One shared error listener unlocks the form and turns the failure code into a message, a
 * retry or a field error.
 */
package com.zalnolio.olympiatracking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalnolio.starcomonlineservices.Globals;
import com.zalnolio.starcomonlineservices.StarcomDataCache;
import com.zalnolio.starcomonlineservices.StarcomRequest;
import com.zalnolio.starcomonlineservices.StarcomUserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends Activity {

    /**
     * Intent extra key; a non-empty value is shown under the form on each resume.
     */
    public static final String MESSAGE = "MESSAGE";
    /**
     * Serves both as the log tag and as the tag on login requests, which is what cancelAll
     * matches.
     */
    private static final String TAG = "LOGIN";
    private EditText mUsernameView;
    private EditText mPasswordView;
    private TextView mMessagePassword;
    private ProgressBar mProgressBar;
    private Button mLoginButton;
    /**
     * True from the start of a login until it succeeds, fails or is aborted; onLoginClicked reads
     * it to choose between starting and aborting.
     */
    private boolean mIsCreatingSession;
    /**
     * Shared application cache holding the username, session id and user info.
     */
    private StarcomDataCache mCache;

    /**
     * Converts dp to pixels with rounding: at density 2, 58 dp gives 116.5, which truncates to
     * 116.
     */
    int d2p(int pixels) {
        float scale = LoginActivity.this.getResources().getDisplayMetrics().density;
        return (int) (pixels * scale + 0.5f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Olympia olympia = (Olympia)getApplication();
        mCache = olympia.cache;

        setContentView(R.layout.activity_login);

        // Set up the login form.
        mUsernameView = findViewById(R.id.username);
        mPasswordView = findViewById(R.id.password);
        mProgressBar = findViewById(R.id.progressBar);
        mLoginButton = findViewById(R.id.loginButton);
        mMessagePassword = findViewById(R.id.restorePasswordId);

        mProgressBar.setVisibility(View.INVISIBLE);
        mIsCreatingSession = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Without a text input layout, make room for the icons on the edit text boxes
            if (findViewById(R.id.username_textinput) == null) {
                // Start padding is measured from the layout's start edge, so the 58 dp gap stays
                // on the icon side in right-to-left layouts too.
                mUsernameView.setPaddingRelative(d2p(58), d2p(8), d2p(8), d2p(8));
                mPasswordView.setPaddingRelative(d2p(58), d2p(8), d2p(8), d2p(8));
            }
        }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
            View v;
            v = findViewById(R.id.password_wrapper);
            if (v != null) {
                v.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            } // fix for api17 bug.
            v = findViewById(R.id.username_wrapper);
            if (v != null) {
                v.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            } // fix for api17 bug.
        }

        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    // Done on the keyboard acts like tapping the login button; returning true
                    // consumes the action.
                    onLoginClicked(null);
                    return true;
                }
                return false;
            }
        });

        Olympia.showUnreadNotifications(this, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read on every resume, so a message from the launching intent appears again each time the
        // form returns.
        String message = getIntent().getStringExtra(MESSAGE);
        if (!TextUtils.isEmpty(message)) {
            mMessagePassword.setVisibility(View.VISIBLE);
            mMessagePassword.setText(message);
        }

        // A remembered username is filled in and focus moves to the password, the only field left
        // to type.
        if (!TextUtils.isEmpty(mCache.username)) {
            mUsernameView.setText(mCache.username);
            mPasswordView.requestFocus();
        } else {
            mUsernameView.setText("");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the requests issued with TAG when the form leaves the screen. A cancelled
        // request calls no listener, so the form is unlocked here for the user's return.
        StarcomRequest.cancelAll(TAG);
        mIsCreatingSession = false;
        unlockActivity();
    }

    /**
     * Disables both fields and turns the login button into an abort button; the button itself
     * stays enabled and takes focus.
     */
    public void lockActivity() {
        mUsernameView.setEnabled(false);
        mPasswordView.setEnabled(false);
        mProgressBar.setVisibility(View.VISIBLE);
        mLoginButton.requestFocus();
        mLoginButton.setText(getString(R.string.login_click_to_abort));
    }

    public void unlockActivity() {
        mUsernameView.setEnabled(true);
        mPasswordView.setEnabled(true);
        mProgressBar.setVisibility(View.INVISIBLE);
        mLoginButton.setText(getString(R.string.login_login_button));
    }

    public void onLoginClicked(View view) {
        // A tap during a login aborts it: pending requests are cancelled and the memory and disk
        // caches are cleared, so no partial session data remains.
        if (mIsCreatingSession) {
            StarcomRequest.cancelAll(TAG);
            mCache.clear();
            mCache.clearAllDiskCache();
            mIsCreatingSession = false;
            mMessagePassword.setVisibility(View.INVISIBLE);
            unlockActivity();
            return;
        }
        // With either field empty the tap does nothing, and no error is shown.
        if (mUsernameView.getText().toString().isEmpty() ||
                mPasswordView.getText().toString().isEmpty()) {
            return;
        }
        hideKeyboard();
        lockActivity();
        mUsernameView.setError(null);
        mPasswordView.setError(null);
        // Set before sending, so a second tap is treated as an abort.
        mIsCreatingSession = true;
        loginToStarcomOnline();
    }

    private void loginToStarcomOnline() {
        lockActivity();
        mMessagePassword.setVisibility(View.VISIBLE);

        // Surrounding spaces are trimmed before the values are used for choosing the server and
        // for logging in.
        String username = mUsernameView.getText().toString().trim();
        String password = mPasswordView.getText().toString().trim();

        // Phone number usernames go through the proxy server
        if(username.startsWith("+"))
            StarcomRequest.getInstance().mServer = "proxy1.tracking.example";
        else
            StarcomRequest.getInstance().mServer = "mobile.tracking.example";

        // Before starting the login process, let's make sure we have a clean cache in case the username changes
        if (!TextUtils.isEmpty(mCache.username) && (mCache.username != null) && !mCache.username.equals(username)) {
            Log.d(TAG, "Changed username, invalidating all cache");
            // Besides both caches, the saved credentials are dropped and the shown unread count is
            // reset to 0.
            mCache.clear();
            mCache.clearAllDiskCache();
            mCache.clearCredentialsFromDisk();
            Olympia.showUnreadNotifications(this, 0);
        }

        // The session is now ready. Crash reports get the username as user id when user info is
        // cached, a login event is logged, and loading continues in cacheUserData. The form stays
        // locked until that loading ends.
        Response.Listener<String> successReceiver = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (mCache.userinfo != null) {
                    FirebaseCrashlytics.getInstance().setUserId(mCache.username);
                }
                FirebaseAnalytics.getInstance(mCache.context).logEvent(FirebaseAnalytics.Event.LOGIN, null);
                cacheUserData();
                // Cleared once the session exists, so from here a button tap starts a new login
                // instead of aborting.
                mIsCreatingSession = false;
            }
        };

        // Creating the session will require creating a sessionId or refreshing it if it expired
        if (TextUtils.isEmpty(mCache.sessionID)) {
            // With no session id, one call creates a session and logs in. Otherwise the cached id
            // is reused; an expired or unknown id comes back through mErrorListener, which clears
            // it and retries.
            StarcomRequest.sessionCreateAndLogin(TAG, username, password, successReceiver, mErrorListener);
        } else {
            StarcomRequest.sessionLogin(TAG, mCache.sessionID, username, password, successReceiver, mErrorListener);
        }
    }

    final Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Cleared before the retry below, so the re-entrant onLoginClicked call starts a login
            // instead of taking the abort path.
            mIsCreatingSession = false;
            unlockActivity();
            String errorMessage = "";
            String extendedMessage = "";

            if (error.networkResponse != null) {
                // The body bytes are decoded with the platform's default charset.
                errorMessage = new String(error.networkResponse.data);
            }

            // Parse extended error description
            Pattern errorLine = Pattern.compile("\"(\\d\\d\\d) (.+) \\((.*)\\)\"");
            Matcher matcher = errorLine.matcher(errorMessage);

            // matches() requires the whole body to be a quoted three-digit code, text and
            // bracketed detail, and group 2 is the text. For the body "403 Expired (since today)",
            // quotes included, extendedMessage becomes Expired; any other body is used unchanged.
            if (matcher.matches()) {
                extendedMessage = matcher.group(2);
            } else {
                extendedMessage = errorMessage;
            }

            // 0 stands for no server answer. An HTTP status replaces it, and a
            // StarcomVolleyError's own code takes precedence over both.
            int errorCode = 0;
            if (error.networkResponse != null) {
                errorCode = error.networkResponse.statusCode;
                mMessagePassword.setVisibility(View.VISIBLE);
                mMessagePassword.setText(errorMessage);
            }
            if (error instanceof StarcomRequest.StarcomVolleyError) {
                errorCode = ((StarcomRequest.StarcomVolleyError)error).getErrorCode();
            }
            Log.d(TAG, "ERROR: code=" + errorCode + " :" + error.getMessage());
            Drawable errorDrawable = ContextCompat.getDrawable(LoginActivity.this, R.drawable.wrong);
            // TextView.setError with a drawable needs its bounds already set, so they are set to
            // the drawable's own size.
            errorDrawable.setBounds(0, 0, errorDrawable.getIntrinsicWidth(), errorDrawable.getIntrinsicHeight());

            // Code 0 means nothing usable came back and is reported as a connection failure.
            if (errorCode == 0) {
                Toast.makeText(LoginActivity.this, getString(R.string.login_cannot_connect), Toast.LENGTH_LONG).show();
            } else if (errorCode == StarcomRequest.APIERROR_SESSION_EXPIRED || errorCode == StarcomRequest.APIERROR_NO_MATCHING_SESSION) {
                // Forget this session id and re-login
                mCache.sessionID = null;
                // Re-running the login reads the still-filled fields again and, with sessionID
                // null, takes the create-and-login path.
                onLoginClicked(null);
            } else if (errorCode == StarcomRequest.APIERROR_USER_UNAUTHORIZED) {
                // Invalid username or password
                mPasswordView.setError(getString(R.string.login_invalid_password), errorDrawable);

                mMessagePassword.setText(getString(R.string.login_lost_password)+"\n\n"+extendedMessage);
            } else if (errorCode == StarcomRequest.APIERROR_ACCOUNT_EXPIRED) {
                mMessagePassword.setText(extendedMessage);
            } else {
                // Any other code is treated as a failed login: the session id is dropped so the
                // next attempt creates a new one, and the credentials are written to disk.
                mPasswordView.setError(getString(R.string.login_invalid_password), errorDrawable);
                mMessagePassword.setText(getString(R.string.login_lost_password)+"\n\n"+extendedMessage);
                // Forget the current sessionId and save the credentials to disk
                mCache.sessionID = null;
                mCache.saveCredentialsToDisk();
            }
        } // onErrorResponse
    }; // mErrorListener

    /**
     * Hides the soft keyboard for whichever view has focus; with no focused view there is nothing
     * to hide.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Runs after a successful login. It requests user info and, inside that listener, requests the
     * logo. Both outcomes of the logo request record the reload time and open the main screen, so
     * a missing logo never blocks entry. A user info failure goes to mErrorListener, like a login
     * failure.
     */
    private void cacheUserData() {
        mMessagePassword.setVisibility(View.VISIBLE);
        mMessagePassword.setText(getString(R.string.unified_unit_activity_loading));

        // After completing the session (login or create+login), fetch the user info and then the logo

        Response.Listener<StarcomUserInfo> downloadAndSaveLogo = new Response.Listener<StarcomUserInfo>() {
            @Override
            public void onResponse(StarcomUserInfo response) {

                SharedPreferences prefs = Globals.getPreferences(mCache.context);
                // The reload time is stored as soon as user info arrives, and again once the logo
                // request ends.
                prefs.edit().putLong(Globals.LAST_USERINFO_RELOAD, System.currentTimeMillis()).apply();

                // Save the logo and open the main screen
                Response.Listener<byte[]> successReceiver = new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        // The logo goes to logo.png in the app's private files directory.
                        saveUserLogo(response, getFilesDir() + "/logo.png");
                        SharedPreferences prefs = Globals.getPreferences(LoginActivity.this);
                        prefs.edit().putLong(Globals.LAST_USERINFO_RELOAD, System.currentTimeMillis()).apply();
                        Intent i = new Intent(LoginActivity.this, MainActivity.TheMainActivity);
                        startActivity(i);
                        // Finishing removes the login form from the back stack, so Back does not
                        // return to it.
                        finish();
                    }
                };

                Response.ErrorListener errorReceiver = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        SharedPreferences prefs = Globals.getPreferences(LoginActivity.this);
                        prefs.edit().putLong(Globals.LAST_USERINFO_RELOAD, System.currentTimeMillis()).apply();
                        // Ignore this error, we can get the logo next time
                        Intent i = new Intent(LoginActivity.this, MainActivity.TheMainActivity);
                        startActivity(i);
                        finish();
                    }
                };

                // Get logo file
                StarcomRequest.ByteArrayRequest logoRequest = new StarcomRequest.ByteArrayRequest(mCache.userinfo.logoURL,successReceiver, errorReceiver);

                StarcomRequest.getInstance().getQueue().add(logoRequest);
            }
        };

        // Download userinfo, logo, and then start MainActivity
        StarcomRequest.userInfo(downloadAndSaveLogo, mErrorListener);
    }

    /**
     * Writes the whole array to the path, and try-with-resources closes the stream even on
     * failure. On an IOException any partial file is deleted; a failed delete is logged to logcat
     * and Crashlytics rather than thrown.
     */
    public static void saveUserLogo(byte[] data, String filePath) {
        try (OutputStream output = new FileOutputStream(filePath)) {
            output.write(data);
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
            File fileToBeDeleted = new File(filePath);
            boolean deleteSuccessful = fileToBeDeleted.delete();
            if (!deleteSuccessful) {
                Log.d(TAG, "Could not delete logo file");
                FirebaseCrashlytics.getInstance().log("Could not delete logo file");
            }
        }
    }


}
