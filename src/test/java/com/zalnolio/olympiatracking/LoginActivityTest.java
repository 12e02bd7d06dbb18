/*
 * Drives the login screen under Robolectric against a test tracking server. Each test types
 * credentials into the form and taps the login button. It then checks what follows: the start of
 * the map screen, field errors, the message line, toasts, and the login state left in the
 * application's cache. Each test gets a fresh server and a fully set-up LoginActivity from setUp,
 * and the helpers below need that activity. tearDown cancels requests tagged LOGIN that are still
 * pending when a test ends.
 */
package com.zalnolio.olympiatracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalnolio.starcomonlineservices.StarcomRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import server.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * A fresh server per test; its calls list records the requests it received, which lets a test
     * prove that no request went out.
     */
    private TrackingServer server;
    private ActivityController<LoginActivity> controller;
    private LoginActivity login;
    private Olympia app;

    @Before
    public void setUp() throws Exception {
        server = TestServer.fresh();
        // setup() takes the activity through create, start and resume, so the form is on screen
        // and its views take clicks.
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        login = controller.get();
        // The cast holds because the running application is the app's Olympia class, whose cache
        // carries the login state the tests inspect.
        app = (Olympia) login.getApplication();
    }

    @After
    public void tearDown() {
        StarcomRequest.cancelAll("LOGIN");
    }

    /**
     * Fills both fields and taps the button, the same path a user takes, so validation and the
     * request both run.
     */
    private void logIn(String user, String pass) {
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(pass);
        login.findViewById(R.id.loginButton).performClick();
    }

    private String message() {
        // Server and lost-password messages appear in the view with id restorePasswordId, so this
        // helper reads that view's text.
        return ((TextView) login.findViewById(R.id.restorePasswordId)).getText().toString();
    }

    private void assertOpensMainScreen() {
        ShadowActivity shadow = Shadows.shadowOf(login);
        // peek leaves the started intent in place, so the get on the next line still finds it.
        TestServer.waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void goodCredentialsOpenTheMainScreen() {
        logIn("demo", "demo123");
        assertOpensMainScreen();
        // A good login also stores a non-empty logo.png in the app's files directory and takes the
        // user's rights from the server, here allowing commands.
        assertTrue(new File(login.getFilesDir(), "logo.png").length() > 0);
        assertEquals("demo", app.cache.username);
        assertTrue(app.cache.isLogged());
        assertTrue(app.cache.userinfo.allowCommands);
        // A plain user name leaves requests on the main host, as the request singleton's mServer
        // shows.
        assertEquals("mobile.tracking.example", StarcomRequest.getInstance().mServer);
    }

    @Test
    public void phoneNumbersLogInThroughTheProxy() {
        // A user name of + and digits is a phone number, and the login moves requests to the proxy
        // host instead.
        logIn("+15550100", "phone123");
        assertOpensMainScreen();
        assertEquals("proxy1.tracking.example", StarcomRequest.getInstance().mServer);
    }

    @Test
    public void wrongPasswordSaysSo() {
        logIn("demo", "nope");
        EditText password = login.findViewById(R.id.password);
        // The password error stays null until the failed answer is handled, so waiting on it marks
        // the end of the login.
        TestServer.waitFor(() -> password.getError() != null);
        assertEquals(login.getString(R.string.login_invalid_password), password.getError().toString());
        // The message line joins the lost-password prompt and the server's reason; passing its
        // text as the assertion message shows it if the check fails.
        assertTrue(message(), message().startsWith(login.getString(R.string.login_lost_password)) && message().endsWith("User unauthorized"));
        assertFalse(app.cache.isLogged());
    }

    @Test
    public void expiredAccountShowsTheServersMessage() {
        logIn("expired", "expired1");
        TestServer.waitFor(() -> message().equals("Account expired"));
        // An expired account is not a password error: the field gets none and no screen starts;
        // only the server's text is shown.
        assertNull(((EditText) login.findViewById(R.id.password)).getError());
        assertNull(Shadows.shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void staleSessionLogsInAgain() {
        // Plants a session id the server does not know; the login must still succeed and replace
        // it with a new one.
        app.cache.sessionID = "forgotten-by-the-server";
        logIn("demo", "demo123");
        assertOpensMainScreen();
        assertFalse("forgotten-by-the-server".equals(app.cache.sessionID));
    }

    @Test
    public void noConnectionSaysSo() {
        // With the server down, the failure shows as a toast and the username field is enabled
        // again for another try.
        TestServer.down();
        logIn("demo", "demo123");
        TestServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.login_cannot_connect), ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.username).isEnabled());
    }

    @Test
    public void emptyFieldsDoNothing() {
        // An empty password stops the login before any request, so the form stays enabled and the
        // server records no call.
        logIn("demo", "");
        assertTrue(login.findViewById(R.id.username).isEnabled());
        assertTrue(server.calls.isEmpty());
    }

    @Test
    public void secondTapAborts() {
        logIn("demo", "demo123");
        // A second tap while the login runs aborts it and gives the button its login label back.
        login.findViewById(R.id.loginButton).performClick();
        assertEquals(login.getString(R.string.login_login_button), ((Button) login.findViewById(R.id.loginButton)).getText().toString());
        // Waits a fixed 1500 ms so that a late answer would have time to start the map screen or
        // mark the user logged in, then checks that neither happened.
        long settle = System.currentTimeMillis() + 1500;
        TestServer.waitFor(() -> System.currentTimeMillis() > settle);
        assertNull(Shadows.shadowOf(login).peekNextStartedActivity());
        assertFalse(app.cache.isLogged());
    }

    @Test
    public void leavingDuringALoginFreesTheForm() {
        logIn("demo", "demo123");
        // Leaving the screen cancels the login; on return the form takes a new one.
        controller.pause().resume();
        assertTrue(login.findViewById(R.id.username).isEnabled());
        assertEquals(login.getString(R.string.login_login_button), ((Button) login.findViewById(R.id.loginButton)).getText().toString());
        // A second login on the same form must go through, which shows the first one was fully
        // released.
        logIn("demo", "demo123");
        assertOpensMainScreen();
    }
}
