package com.zalnolio.olympiatracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import server.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private TrackingServer server;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        server = TestServer.fresh();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void logIn(String user, String pass) {
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(pass);
        login.findViewById(R.id.loginButton).performClick();
    }

    @Test
    public void goodCredentialsOpenTheMainScreen() {
        logIn("demo", "demo123");
        ShadowActivity shadow = Shadows.shadowOf(login);
        TestServer.waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(new File(login.getFilesDir(), "logo.png").length() > 0);
        Olympia app = (Olympia) login.getApplication();
        assertEquals("demo", app.cache.username);
        assertTrue(app.cache.isLogged());
        assertTrue(app.cache.userinfo.allowCommands);
    }

    @Test
    public void wrongPasswordSaysSo() {
        logIn("demo", "nope");
        TestServer.waitFor(() -> ((EditText) login.findViewById(R.id.password)).getError() != null);
        assertEquals(login.getString(R.string.login_invalid_password), ((EditText) login.findViewById(R.id.password)).getError().toString());
        String text = ((TextView) login.findViewById(R.id.restorePasswordId)).getText().toString();
        assertTrue(text, text.startsWith(login.getString(R.string.login_lost_password)) && text.endsWith("User unauthorized"));
    }
}
