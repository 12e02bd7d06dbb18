/*
 * Adds a unit by reading its code from a QR code with the camera scanner, or from a code typed
 * into a dialog, then asks for a display name and sends code and name through StarcomRequest as a
 * set_unit request. The camera starts in onResume once the CAMERA permission is held, or in the
 * permission callback after a grant. It stops in onPause and whenever a dialog is open. Each
 * cancelled dialog or failed request restarts it by registering this activity again as the result
 * handler. A successful request returns RESULT_OK and finishes the screen. Analytics events are
 * logged when the screen opens, on manual entry and when the torch is switched on.
 */
package com.zalnolio.olympiatracking;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zalnolio.olympiatracking.DialogFragments.GetTextDialogFragment;
import com.zalnolio.olympiatracking.DialogFragments.UnitCodeNameDialogFragment;
import com.zalnolio.starcomonlineservices.Globals;
import com.zalnolio.starcomonlineservices.StarcomRequest;

import java.util.HashMap;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ActivityAddUnit extends AppCompatActivity implements ZXingScannerView.ResultHandler {
  private final static String TAG = "AddUnit";
  /**
   * Camera preview that decodes barcodes; it reports to handleResult only while this activity is
   * set as its result handler.
   */
  private ZXingScannerView mScannerView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_activity_add_unit);
    mScannerView = findViewById(R.id.scannerView);
    FirebaseAnalytics.getInstance(this).logEvent(Globals.EVENT_ADD_UNIT, null);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Request CAMERA permission
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
      // Both branches request the camera permission with request code 100; the answer arrives in
      // onRequestPermissionsResult, which starts the scanner on a grant.
      final String[] cameraPermission = new String[]{Manifest.permission.CAMERA};

      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.ACCESS_FINE_LOCATION)) {
        Log.d(TAG, "please user - accept the permission");

        ActivityCompat.requestPermissions(this, cameraPermission,
                100);
      } else {
        Log.d(TAG, "Asking for GPS permission");

        ActivityCompat.requestPermissions(this, cameraPermission,
                100);
      }
    } else {
      // The permission is already held, so register for decoded results before starting the
      // camera.
      mScannerView.setResultHandler(this);
      mScannerView.startCamera();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The camera is released whenever the screen leaves the foreground; onResume starts it again.
    mScannerView.stopCamera();
  }


  /**
   * Callback for the result from requesting permissions. This method
   * is invoked for every call on {@link ActivityCompat#requestPermissions(Activity, String[], int)}.
   *
   * @param requestCode  The request code passed in {@link ActivityCompat#requestPermissions(Activity, String[], int)}
   * @param permissions  The requested permissions. Never null.
   * @param grantResults The grant results for the corresponding permissions
   *                     which is either {@link PackageManager#PERMISSION_GRANTED}
   *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
   * @see ActivityCompat#requestPermissions(Activity, String[], int)
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Check if the only required permission has been granted
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      // Only the first grant result is checked; on denial the scanner stays stopped until the next
      // onResume requests the permission again.
      mScannerView.setResultHandler(this);
      mScannerView.startCamera();
    }
  }

  public void onEnterCodeManuallyClicked(final View v) {
    String title = getString(R.string.enter_code_manually);
    // The camera stays off while the dialog is open, so no scan result arrives in the meantime.
    mScannerView.stopCamera();

    UnitCodeNameDialogFragment.create(title, new UnitCodeNameDialogFragment.Result() {
      @Override
      public void textDialogClosed(boolean success, String code, String name) {
        if (success) {
          // Dashes are dropped before use, so "12-34" becomes "1234", and an empty name then
          // defaults to "Unit 1234".
          code = code.replace("-", "");
          if (TextUtils.isEmpty(name)) {
            name = "Unit " + code;
          }
          connectUnitToStarcomOnline(code, name);
        } else {
          // unsuccessful, start scanning again
          mScannerView.setResultHandler(ActivityAddUnit.this);
          mScannerView.startCamera();
        }
      }
    }).show(this.getSupportFragmentManager(), "NamesDialog");

    FirebaseAnalytics.getInstance(this).logEvent(Globals.EVENT_ADD_UNIT_MANUALLY, null);
  }

  public void onToggleTorchClicked(View v) {
    // Reads the current flash state, flips it and swaps the button icon to match; the analytics
    // event is logged only when the torch is switched on.
    boolean torchOn = mScannerView.getFlash();
    ImageButton button = findViewById(R.id.imageButton);
    if (!torchOn) {
      mScannerView.setFlash(true);
      button.setImageResource(R.drawable.ic_torch_on);
      FirebaseAnalytics.getInstance(this).logEvent(Globals.EVENT_ADD_UNIT_TORCH, null);
    } else {
      mScannerView.setFlash(false);
      button.setImageResource(R.drawable.ic_torch_off);
    }
  }

  @Override
  public void handleResult(com.google.zxing.Result rawResult) {
    final String unitcode;
    String rawCode = rawResult.getText();
    BarcodeFormat barcodeType = rawResult.getBarcodeFormat();
    Log.d(TAG, String.format("Found barcode (result=%s, type=%s)", rawCode, barcodeType.toString()));

    if (barcodeType != BarcodeFormat.QR_CODE) {
      // barcode is not a QR-code - just continue scanning with the camera that is still open.
      mScannerView.resumeCameraPreview(ActivityAddUnit.this);
      return;
    }

    // Clearing the handler before stopping means no further result is delivered while the name
    // dialog is open.
    mScannerView.setResultHandler(null);
    mScannerView.stopCamera();

    // Splits on '|': "ABC|Truck" gives code ABC and suggested name Truck, "ABC" gives the name
    // "Unit ABC", and three or more parts keep that default name.
    String[] parts = rawCode.split("\\|");
    unitcode = parts[0];

    String unitName = "Unit " + unitcode;
    if (parts.length == 2) {
      unitName = parts[1];
    }

    GetTextDialogFragment.create(getString(R.string.add_unit_choose_name), unitName,
            new GetTextDialogFragment.Result() {
              @Override
              public void textDialogClosed(boolean success, String name) {
                if (success) {
                  // unitcode is final so this callback can capture it; the name is whatever the
                  // dialog returns.
                  connectUnitToStarcomOnline(unitcode, name);
                } else {
                  // unsuccessful, start scanning again
                  mScannerView.setResultHandler(ActivityAddUnit.this);
                  mScannerView.startCamera();
                }
              }
            }).show(getSupportFragmentManager(), "NameDialog");
  }

  /**
   * Shows an indeterminate progress dialog, then sends code and name as a set_unit request.
   * Success returns RESULT_OK and closes the screen. Failure shows an alert and resumes scanning
   * once that alert is dismissed.
   */
  private void connectUnitToStarcomOnline(String unitCode, String name) {
    final ProgressDialog dialog = ProgressDialog.show(ActivityAddUnit.this,
            getString(R.string.add_unit_connecting), getString(R.string.please_wait), true);

    // Stop scanning while the request is in progress
    mScannerView.stopCamera();

    // cancel() also dismisses the dialog, so this listener runs on the success path; the error
    // path removes it first and leaves the restart to its alert.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        mScannerView.setResultHandler(ActivityAddUnit.this);
        mScannerView.startCamera();
      }
    });
    dialog.show();

    // The keys unitcode and name are the parameters passed with the set_unit request.
    HashMap<String, String> data = new HashMap<>();
    data.put("unitcode", unitCode);
    data.put("name", name);

    StarcomRequest.request(
            TAG,
            "set_unit",
            data,
            new Response.Listener<String>() {
              @Override
              public void onResponse(String response) {
                Log.d(TAG, response);
                // setResult comes before finish so the starting activity receives RESULT_OK.
                setResult(Activity.RESULT_OK);
                mScannerView.stopCamera();
                dialog.cancel();
                finish();
              }
            },
            new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                // Scanning resumes once, when the alert is dismissed, not when the progress closes.
                dialog.setOnDismissListener(null);
                dialog.cancel();
                new AlertDialog.Builder(ActivityAddUnit.this)
                        .setTitle(getString(R.string.invalid_code_title))
                        .setMessage(getString(R.string.invalid_code_message))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                          @Override
                          public void onDismiss(DialogInterface dialog) {
                            mScannerView.setResultHandler(ActivityAddUnit.this);
                            mScannerView.startCamera();
                          }
                        })
                        .show();
              }
            });
  }
}
