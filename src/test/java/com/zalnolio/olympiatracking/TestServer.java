package com.zalnolio.olympiatracking;

import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Shadows;

import java.util.function.BooleanSupplier;

import server.TrackingServer;

/**
 * The stand-in tracking server for the tests, started once and reset to its data file for each
 * test, and a wait that runs the main looper while the app's requests go out.
 */
public final class TestServer {
    private static TrackingServer server;

    public static TrackingServer fresh() throws Exception {
        if (server == null) {
            server = new TrackingServer("stubs/server/data.json", "target/server.jks", 443);
        }
        server.reset();
        return server;
    }

    /** Takes the server down, as when there is no connection; the next fresh() brings it back. */
    public static void down() {
        if (server != null) server.stop();
        server = null;
    }

    /** A session of the given user, made through the app's own requests, stored as the app stores it. */
    public static void logIn(String user, String pass) {
        final boolean[] done = {false};
        com.zalnolio.starcomonlineservices.StarcomRequest.sessionCreateAndLogin(user, pass,
                response -> done[0] = true, error -> { throw new AssertionError(error); });
        waitFor(() -> done[0]);
    }

    /** A session of the demo user, and its units in the app's cache, as the main screen loads them. */
    public static void logInWithUnits() {
        logIn("demo", "demo123");
        final boolean[] done = {false};
        com.zalnolio.starcomonlineservices.StarcomRequest.units(units -> done[0] = true, error -> { throw new AssertionError(error); });
        waitFor(() -> done[0]);
    }

    /** The first view of the given type under root, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** How many messages the app has stored. */
    public static int storedMessages(Context context) {
        MessageDataSource db = new MessageDataSource(context);
        db.open();
        int count = db.getMessageCount();
        db.close();
        return count;
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    private TestServer() {
    }
}
