package com.zalnolio.olympiatracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import server.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class AddUnitTest {
    private TrackingServer server;
    private Olympia app;

    @Before
    public void setUp() throws Exception {
        server = TestServer.fresh();
        app = (Olympia) RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<EditText> fields(View view, List<EditText> found) {
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private static AlertDialog dialog(ActivityAddUnit screen, String tag) {
        idle();
        return (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static String latestMessage() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** The names of the user's units as get_units lists them now. */
    private List<String> unitNames() {
        List<String> names = new ArrayList<>();
        StarcomRequest.units(units -> { for (StarcomUnit u : units) names.add(u.name); }, error -> { throw new AssertionError(error); });
        TestServer.waitFor(() -> !names.isEmpty());
        return names;
    }

    private void assertAdded(Activity screen, String name) {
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
        fields.get(0).setText("VAN007DDD");
        // The code field lays what is typed into its mask.
        assertEquals("VAN-007-DDD", fields.get(0).getText().toString());
        fields.get(1).setText("Night van");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertAdded(screen, "Night van");
        assertEquals("VAN007DDD", server.lastCall("set_unit").get("unitcode"));
    }

    @Test
    public void scannedCodeAddsTheUnit() {
        TestServer.logIn("demo", "demo123");
        ActivityAddUnit screen = Robolectric.buildActivity(ActivityAddUnit.class).setup().get();
        screen.handleResult(new Result("VAN-007-DDD|Van 7", null, null, BarcodeFormat.QR_CODE));
        AlertDialog dialog = dialog(screen, "NameDialog");
        assertEquals("Van 7", fields(dialog.getWindow().getDecorView(), new ArrayList<>()).get(0).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertAdded(screen, "Van 7");
    }

    @Test
    public void unknownCodeSaysSo() {
        TestServer.logIn("demo", "demo123");
        ActivityAddUnit screen = Robolectric.buildActivity(ActivityAddUnit.class).setup().get();
        screen.handleResult(new Result("NOT-A-UNIT", null, null, BarcodeFormat.QR_CODE));
        dialog(screen, "NameDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> app.getString(R.string.invalid_code_message).equals(latestMessage()));
        assertTrue(!screen.isFinishing());
    }

    private AddSharedUnit openLink() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mobile.tracking.example/share/VAN-007-DDD"));
        link.setPackage(app.getPackageName());
        // The link reaches the screen through the manifest's intent filter.
        assertEquals(AddSharedUnit.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        return Robolectric.buildActivity(AddSharedUnit.class, link).setup().get();
    }

    @Test
    public void sharedLinkAddsTheUnit() {
        TestServer.logIn("demo", "demo123");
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
        AddSharedUnit screen = openLink();
        assertEquals(app.getString(R.string.add_unit_error_not_loggedin),
                latestMessage());

        TestServer.logIn("viewer", "viewer1");
        StarcomRequest.userInfo(info -> { }, error -> { throw new AssertionError(error); });
        TestServer.waitFor(() -> app.cache.userinfo != null);
        openLink();
        assertEquals(app.getString(R.string.add_unit_error_not_admin),
                latestMessage());
    }
}
