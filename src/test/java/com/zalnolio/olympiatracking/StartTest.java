/*
 * Checks where the start screen sends the user and the rule for a logged-in cache. started builds
 * MainActivity, which must finish itself and start one next screen, whose class name it returns:
 * the login without stored credentials, the map screen with a stored user and session. A session
 * that the freshly reset server does not know sends the map screen back to the login.
 */
package com.zalnolio.olympiatracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zalnolio.starcomonlineservices.Globals;
import com.zalnolio.starcomonlineservices.StarcomDataCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private String started() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertTrue(main.isFinishing());
        return next.getComponent().getClassName();
    }

    @Test
    public void withoutSessionOpensLogin() {
        assertEquals(LoginActivity.class.getName(), started());
        // The start also set the defaults of the settings.
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("reason_5_7", false));
    }

    @Test
    public void withStoredSessionOpensTheMainScreen() throws Exception {
        // Stores a user and session as the app stores them, with no server call.
        Globals.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("username", "demo").putString("sessionID", "abc").commit();
        assertEquals(MapActivity.class.getName(), started());

        // A session the server no longer knows sends the main screen back to the login.
        TestServer.fresh();
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        // Waits until the map screen finishes, then reads which screen it started.
        TestServer.waitFor(map::isFinishing);
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedNeedsUserAndSession() {
        StarcomDataCache cache = new StarcomDataCache(RuntimeEnvironment.getApplication());
        cache.username = "demo";
        // An empty session ID counts as not logged in, as does a null user name.
        cache.sessionID = "";
        assertFalse(cache.isLogged());
        cache.sessionID = "abc";
        assertTrue(cache.isLogged());
        cache.username = null;
        assertFalse(cache.isLogged());
    }
}
