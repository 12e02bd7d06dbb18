package com.zalnolio.olympiatracking;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command (not part of the test run): the stand-in server, then the app from
 * MainActivity as the host would start it. With -Dstart.user and -Dstart.pass it logs in through
 * the login screen. It saves a screenshot of the screen reached and prints its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        TestServer.fresh();
        Activity screen = next(Robolectric.buildActivity(MainActivity.class).setup().get());
        String user = System.getProperty("start.user");
        if (user != null && screen instanceof LoginActivity) {
            ((EditText) screen.findViewById(R.id.username)).setText(user);
            ((EditText) screen.findViewById(R.id.password)).setText(System.getProperty("start.pass", ""));
            screen.findViewById(R.id.loginButton).performClick();
            final Activity login = screen;
            TestServer.waitFor(() -> Shadows.shadowOf(login).peekNextStartedActivity() != null
                    || login.findViewById(R.id.username).isEnabled());
            screen = next(screen);
        }
        long settle = System.currentTimeMillis() + 3000;
        TestServer.waitFor(() -> System.currentTimeMillis() > settle);

        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
        printTexts(root);
    }

    /** The activity the given one started, created as the host would, or the same one. */
    private static Activity next(Activity activity) throws Exception {
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        if (intent == null) return activity;
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text.length() > 0) System.out.println("  " + text);
            else if (hint != null) System.out.println("  [" + hint + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
