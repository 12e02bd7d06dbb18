/*
 * Robolectric tests for adding a unit three ways: by typing its code, by scanning a QR code and by
 * opening a share link. Each test runs against a fresh TestServer and checks that the unit then
 * appears in get_units. A camera shadow counts cameras opened minus cameras released, so the
 * scanner test can check that only one camera is held at a time. Server replies arrive
 * asynchronously, so the tests poll with TestServer.waitFor and drain the main looper with idle()
 * before reading dialogs.
 */
package com.zalnolio.olympiatracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zalnolio.starcomonlineservices.StarcomRequest;
import com.zalnolio.starcomonlineservices.StarcomUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import server.TrackingServer;

/**
 * The shadow is registered for the whole class, so every test's camera calls go through
 * CountingCamera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AddUnitTest.CountingCamera.class)
public class AddUnitTest {
    /**
     * Fresh for each test from setUp; lastCall lets a test read the parameters of a request the
     * server received.
     */
    private TrackingServer server;
    private Olympia app;

    /** The platform camera, counting how many the scanner holds open. */
    @Implements(Camera.class)
    public static class CountingCamera extends ShadowCamera {
        /**
         * Static, because the shadowed open methods are static and have no instance to hold the
         * count.
         */
        static int open;

        /**
         * Both open overloads count, so a scanner that opens a camera by id is counted too.
         */
        @Implementation
        protected static Camera open() {
            open++;
            return ShadowCamera.open();
        }

        @Implementation
        protected static Camera open(int id) {
            open++;
            return ShadowCamera.open(id);
        }

        @Implementation
        protected void release() {
            // Releasing lowers the count with no floor, so an extra release shows up as a count
            // other than 1.
            open--;
            super.release();
        }
    }

    /** The cameras open once the scanner's own thread has had time to open any it asked for. */
    private static int camerasOpen() {
        // The condition only turns true after 500 ms. The count is therefore read after a fixed
        // pause rather than the moment it reaches some value, which could miss a camera opened a
        // little later.
        long settle = System.currentTimeMillis() + 500;
        TestServer.waitFor(() -> System.currentTimeMillis() > settle);
        return CountingCamera.open;
    }

    @Before
    public void setUp() throws Exception {
        server = TestServer.fresh();
        app = (Olympia) RuntimeEnvironment.getApplication();
        // Granting CAMERA up front lets the scanner open its camera without a permission prompt.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The count is static, so each test starts it again from zero.
        CountingCamera.open = 0;
    }

    private static void idle() {
        // Runs the main looper's pending tasks, such as a committed fragment transaction that
        // shows a dialog, before a test looks for the result.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first walk that collects every EditText in tree order, so index 0 is the first field
     * in the layout.
     */
    private static List<EditText> fields(View view, List<EditText> found) {
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private static AlertDialog dialog(ActivityAddUnit screen, String tag) {
        idle();
        // Finds the dialog fragment by the tag the screen shows it under; a wrong tag makes the
        // cast's result null and throws here.
        return (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static String latestMessage() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown, or the latest one has no platform message view.
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** The names of the user's units as get_units lists them now. */
    private List<String> unitNames() {
        List<String> names = new ArrayList<>();
        // A failed get_units throws an AssertionError from the error listener.
        StarcomRequest.units(units -> { for (StarcomUnit u : units) names.add(u.name); }, error -> { throw new AssertionError(error); });
        TestServer.waitFor(() -> !names.isEmpty());
        return names;
    }

    private void assertAdded(Activity screen, String name) {
        // The screen finishing marks the add request's return; only then are the result code and
        // the server's unit list checked.
        TestServer.waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        assertTrue(unitNames().contains(name));
    }

    @Test
    public void typedCodeAddsTheUnit() {
        TestServer.logIn("demo", "demo123");
        ActivityAddUnit screen = Robolectric.buildActivity(ActivityAddUnit.class).setup().get();
        screen.onEnterCodeManuallyClicked(null);
        AlertDialog dialog = dialog(screen, "NamesDialog");
        List<EditText> fields = fields(dialog.getWindow().getDecorView(), new ArrayList<>());
        // Index 0 is the code field and index 1 the name field, in layout order.
        fields.get(0).setText("VAN007DDD");
        // The code field lays what is typed into its mask.
        assertEquals("VAN-007-DDD", fields.get(0).getText().toString());
        fields.get(1).setText("Night van");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertAdded(screen, "Night van");
        // The server receives the code without the mask's dashes.
        assertEquals("VAN007DDD", server.lastCall("set_unit").get("unitcode"));
    }

    @Test
    public void scannedCodeAddsTheUnit() {
        TestServer.logIn("demo", "demo123");
        ActivityAddUnit screen = Robolectric.buildActivity(ActivityAddUnit.class).setup().get();
        // Calls the scanner's result handler directly; the part after "|" becomes the suggested
        // name, as the next assertion checks.
        screen.handleResult(new Result("VAN-007-DDD|Van 7", null, null, BarcodeFormat.QR_CODE));
        // A scan opens NameDialog, whose first field is the name, rather than the NamesDialog used
        // for a typed code.
        AlertDialog dialog = dialog(screen, "NameDialog");
        assertEquals("Van 7", fields(dialog.getWindow().getDecorView(), new ArrayList<>()).get(0).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertAdded(screen, "Van 7");
    }

    @Test
    public void unknownCodeSaysSo() {
        TestServer.logIn("demo", "demo123");
        ActivityAddUnit screen = Robolectric.buildActivity(ActivityAddUnit.class).setup().get();
        // A code that is no QR code leaves the scanner on its one camera.
        screen.handleResult(new Result("5012345678900", null, null, BarcodeFormat.EAN_13));
        assertEquals(1, camerasOpen());
        // A QR code the server does not know still reaches the name dialog; the rejection comes
        // only after it is confirmed.
        screen.handleResult(new Result("NOT-A-UNIT", null, null, BarcodeFormat.QR_CODE));
        dialog(screen, "NameDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the server's rejection appears as the invalid-code message in the latest
        // dialog.
        TestServer.waitFor(() -> app.getString(R.string.invalid_code_message).equals(latestMessage()));
        // The screen stays open so the user can try again.
        assertTrue(!screen.isFinishing());
        // Scanning starts again, on one camera, once the message is closed.
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, camerasOpen());
    }

    private AddSharedUnit openLink() {
        // The unit code is the link's last path segment, which the shared-link test expects the
        // screen to show.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mobile.tracking.example/share/VAN-007-DDD"));
        // Limiting the intent to this app's package makes the resolve below consider only this
        // app's activities.
        link.setPackage(app.getPackageName());
        // The link reaches the screen through the manifest's intent filter.
        assertEquals(AddSharedUnit.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // Started with the link as its intent, as the system would start it.
        return Robolectric.buildActivity(AddSharedUnit.class, link).setup().get();
    }

    @Test
    public void sharedLinkAddsTheUnit() {
        TestServer.logIn("demo", "demo123");
        // Loading the user info fills app.cache.userinfo, and the test waits for it before opening
        // the link.
        StarcomRequest.userInfo(info -> { }, error -> { throw new AssertionError(error); });
        TestServer.waitFor(() -> app.cache.userinfo != null);
        AddSharedUnit screen = openLink();
        assertEquals("VAN-007-DDD", ((TextView) screen.findViewById(R.id.unit_code)).getText().toString());
        ((EditText) screen.findViewById(R.id.unit_name)).setText("Shared van");
        screen.findViewById(R.id.action_add_unit).performClick();
        assertAdded(screen, "Shared van");
    }

    @Test
    public void sharedLinkNeedsALoginThatMayAddUnits() {
        // With no login and no user info loaded, the screen shows the not-logged-in message.
        AddSharedUnit screen = openLink();
        assertEquals(app.getString(R.string.add_unit_error_not_loggedin),
                latestMessage());

        // The viewer account is logged in, but the expected message shows it may not add units.
        TestServer.logIn("viewer", "viewer1");
        StarcomRequest.userInfo(info -> { }, error -> { throw new AssertionError(error); });
        TestServer.waitFor(() -> app.cache.userinfo != null);
        // The second screen is not kept; only the latest dialog's message is checked.
        openLink();
        assertEquals(app.getString(R.string.add_unit_error_not_admin),
                latestMessage());
    }
}
