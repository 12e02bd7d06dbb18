/*
 * Adds a unit to the logged-in account from a shared code. The code comes from the last path
 * segment of the launching URI, and the name field is prefilled from a default string built from
 * it. onResume makes sure the cached user is loaded and shows a closing dialog that finishes the
 * activity when the user is not logged in or may not add units by code. addUnit sends the code and
 * name as a "set_unit" request with the inputs disabled. Success returns RESULT_OK and finishes;
 * failure shows an invalid-code alert and re-enables the inputs when it is dismissed.
 */
package com.zalnolio.olympiatracking;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalnolio.starcomonlineservices.Globals;
import com.zalnolio.starcomonlineservices.StarcomDataCache;
import com.zalnolio.starcomonlineservices.StarcomRequest;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

public class AddSharedUnit extends AppCompatActivity
{
	private static final String TAG = "AddSharedUnit";

	private Button mAddUnitButton;
	private TextView mCodeView;
	private EditText mUnitName;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_add_shared_unit);

		mCodeView = findViewById(R.id.unit_code);
		mUnitName = findViewById(R.id.unit_name);
		mAddUnitButton = findViewById(R.id.action_add_unit);
		// Null when the activity is started without a URI. The code and name fields then keep
		// their layout contents.
		final Uri data = getIntent().getData();
		if (data != null)
		{
			// For a URI whose path ends in /K7, the code is K7 and the default name is
			// unit_code_default_name formatted with K7.
			String code = data.getLastPathSegment();
			String name = getString(R.string.unit_code_default_name, code);
			mCodeView.setText(code);
			mUnitName.setText(name);
		}

		// Firebase Analytics
		FirebaseAnalytics.getInstance(this).logEvent(Globals.EVENT_ADD_SHARED_UNIT, null);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		StarcomDataCache cache = ((Olympia) getApplication()).cache;
		// Loads credentials and the user from disk only when no user is already cached. Load
		// failures are just printed, and the isLogged check below decides what happens.
		if (cache.userinfo == null)
		{
			cache.loadCredentialsFromDisk();
			try
			{
				cache.loadUserFromDisk();
			}
			catch (JSONException | IOException e)
			{
				e.printStackTrace();
			}
		}

		// Login is checked first, so userinfo is read only for a logged-in user that lacks the
		// addUnitsByCode permission.
		if (!cache.isLogged())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.add_unit_error_not_loggedin);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.about_close, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
					finish();
				}
			});
			builder.create().show();
		}
		else if (!cache.userinfo.addUnitsByCode)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.add_unit_error_not_admin);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.about_close, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
					finish();
				}
			});
			builder.create().show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				Intent upIntent = NavUtils.getParentActivityIntent(this);
				// With no declared parent there is nothing to navigate up to, so the screen simply
				// closes.
				if (upIntent == null)
				{
					finish();
					return false;
				}
				if (NavUtils.shouldUpRecreateTask(this, upIntent))
				{
					// This activity is NOT part of this app's task, so create a new task
					// when navigating up, with a synthesized back stack.
					TaskStackBuilder.create(this)
							// Add all of this activity's parents to the back stack
							.addNextIntentWithParentStack(upIntent)
							// Navigate up to the closest parent
							.startActivities();
				}
				else
				{
					// This activity is part of this app's task, so simply
					// navigate up to the logical parent activity.
					NavUtils.navigateUpTo(this, upIntent);
				}
				return true;
			}
		}
		// Every item other than Up is left unhandled.
		return false;
	}

	public void addUnit(View view)
	{
		final String code = mCodeView.getText().toString();
		String name = mUnitName.getText().toString();

		// The inputs are disabled so the same code cannot be sent twice while the request is
		// pending. They are re-enabled only on the error path, because success finishes the
		// activity.
		mUnitName.setEnabled(false);
		mAddUnitButton.setEnabled(false);

		final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.add_unit_connecting), getString(R.string.please_wait), true);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface d)
			{
			}
		});
		dialog.show();

		HashMap<String, String> params = new HashMap<>();
		params.put("unitcode", code);
		params.put("name", name);

		// The request is tagged with this screen's TAG and carries the unitcode and name
		// parameters collected above.
		StarcomRequest.request(TAG, "set_unit", params,
				new Response.Listener<String>()
				{
					@Override
					public void onResponse(String response)
					{
						Log.d(TAG, response);
						// The progress dialog is cancelled before finishing so it does not outlive
						// the activity.
						dialog.cancel();
						setResult(RESULT_OK);
						finish();
					}
				},
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						dialog.cancel();
						new AlertDialog.Builder(AddSharedUnit.this)
								.setTitle(getString(R.string.invalid_code_title))
								.setMessage(getString(R.string.invalid_code_message))
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(android.R.string.ok, null)
								.setOnDismissListener(new DialogInterface.OnDismissListener()
								{
									@Override
									public void onDismiss(DialogInterface d)
									{
										mUnitName.setEnabled(true);
										mAddUnitButton.setEnabled(true);
									}
								})
								.show();
					}
				});
	}
}
