/*
 * Lets the user pick a command for one unit, set its arguments and send it to the server. onCreate
 * finds the unit from intent extras through the shared cache. It decides whether a password must
 * be typed from the time and auth flag of the last successful send, then loadCommandsAvailable
 * fills the spinner from a per-unit file or a get_commands request. Picking a spinner entry calls
 * newCommandChosen, which sets the password views and hands the command to the argument adapter,
 * whose parameters the edit dialogs change in place. makeItSo sends that same command object and
 * records the result in preferences.
 */
package com.zalnolio.olympiatracking.commands;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalnolio.olympiatracking.DialogFragments.GetTextDialogFragment;
import com.zalnolio.olympiatracking.DialogFragments.ListDialogFragment;
import com.zalnolio.olympiatracking.DialogFragments.NumberDialogFragment;
import com.zalnolio.olympiatracking.Olympia;
import com.zalnolio.olympiatracking.R;
import com.zalnolio.starcomonlineservices.Globals;
import com.zalnolio.starcomonlineservices.StarcomDataCache;
import com.zalnolio.starcomonlineservices.StarcomRequest;
import com.zalnolio.starcomonlineservices.StarcomUnit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The spinner and the argument list share state through mCommands and the argument adapter's
 * current command; both are replaced whenever a command list is loaded.
 */
public class CommandsActivity extends AppCompatActivity {
    private static final String TAG = "Commands";
    private Button mButton;
    private TextView mPassword;
    private View mPasswordLayout;
    private ProgressBar mCommandProgressBar;
    private ListView mArgumentsView;
    private Spinner mSpinner;
    private CommandsAdapter mCommandsAdapter;
    private StarcomCommandArgumentAdapter mArgumentsAdapter;
    private StarcomDataCache mCache;
    private List<StarcomUnitCommand> mCommands;
    private StarcomUnit mCurrentUnit;
    /**
     * Fixed once in onCreate; a command whose auth flag is false overrides it, both in
     * newCommandChosen and in makeItSo.
     */
    private boolean mPasswordNeeded;
    private static final long MINUTES = 60 * 1000;
    private static final long HOURS = 60 * MINUTES;
    /**
     * 3 * 60 * 1000 = 180000 ms after a successful authenticated send, the password may be left
     * out.
     */
    private static final long PASSWORD_TIMEOUT = 3 * MINUTES;
    private static final String COMMANDS_LAST_SUCCESS_SEND = "Commands_Last_Sucess_Send";
    /**
     * Read with a default of true, so a missing entry counts as an authenticated send.
     */
    private static final String COMMANDS_PREVIOUS_AUTH = "Commands_previous_required_auth";
    /**
     * 8 * 60 * 60 * 1000 = 28800000 ms; a cached command file older than this is ignored and the
     * list is fetched again.
     */
    private static final long COMMAND_CACHE_TIMEOUT = 8 * HOURS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_commands);

        TextView unitName = findViewById(android.R.id.text1);
        mButton = findViewById(R.id.button);
        mPassword = findViewById(R.id.password);
        mPasswordLayout = findViewById(R.id.password_TextInputLayout);
        mCommandProgressBar = findViewById(android.R.id.progress);
        mArgumentsView = findViewById(R.id.argumentsList);
        mArgumentsAdapter = new StarcomCommandArgumentAdapter(this, null);
        mArgumentsView.setAdapter(mArgumentsAdapter);
        mArgumentsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                argumentClicked(position);
            }
        });
        mSpinner = findViewById(R.id.spinner);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                newCommandChosen(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                newCommandChosen(-1);
            }
        });

        // Both extras fall back to -1 when absent, and findUnit gets those values unchanged.
        int lastUnitType = getIntent().getIntExtra(Globals.LAST_UNIT_TYPE, -1);
        long lastUnitId = getIntent().getLongExtra(Globals.LAST_UNIT_ID, -1);

        Olympia app = (Olympia) getApplication();
        mCache = app.cache;
        // Load failures are only printed, so the unit lookup below works with whatever the cache
        // already holds; units are read from disk only when the cache has none.
        mCache.loadCredentialsFromDisk();
        try {
            mCache.loadUserFromDisk();
            if (mCache.units == null || mCache.units.length == 0)
                mCache.loadUnitsFromDisk();
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        mCurrentUnit = mCache.findUnit(lastUnitType, lastUnitId);
        SharedPreferences prefs = Globals.getPreferences(this);
        boolean showPlate = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("displayUnitNumber", false);
        String unitText = Olympia.getUnitName(mCurrentUnit, lastUnitType, lastUnitId, this, showPlate);
        unitName.setText(unitText);

        // Worked case: with no stored time lastSuccessSend is -1, the delta is about the current
        // epoch time, far over 180000, so a password is needed; a send 120000 ms ago with auth
        // true gives 120000 < 180000 and no password. The failure handlers store 0 to force the
        // password next time.
        long lastSuccessSend = prefs.getLong(COMMANDS_LAST_SUCCESS_SEND, -1);
        long lastSuccessDelta = System.currentTimeMillis() - lastSuccessSend;
        boolean previousAuth = prefs.getBoolean(COMMANDS_PREVIOUS_AUTH, true);
        // The password is only remembered shortly after an authenticated send
        mPasswordNeeded = !previousAuth || lastSuccessDelta >= PASSWORD_TIMEOUT;

        // Hides the password at start; once the spinner selects an entry, newCommandChosen sets
        // these views again for that command.
        if (!mPasswordNeeded) {
            // Hide password field
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mPassword.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            mPassword.setVisibility(View.GONE);
            findViewById(android.R.id.text2).setVisibility(View.GONE);
        }

        loadCommandsAvailable();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalytics.getInstance(this).logEvent(Globals.EVENT_COMMANDS_CHOOSE, null);
    }

    /**
     * Tries the per-unit cache file first and returns early on success; any read or parse failure,
     * or a stale file, falls through to the network request.
     */
    private void loadCommandsAvailable() {
        try {
            // The file name depends only on unit type and number, so every unit has its own cache;
            // Locale.ENGLISH keeps the formatted digits in ASCII.
            String fileName = String.format(Locale.ENGLISH, StarcomDataCache.COMMAND_FILE_TEMPLATE, mCurrentUnit.unitType, mCurrentUnit.unitNumber);
            File f = new File(getFilesDir(), fileName);
            // For a missing file lastModified() is 0, so delta is the whole current time, well
            // over the timeout, and the server is asked instead.
            long delta = System.currentTimeMillis() - f.lastModified();
            if (delta < COMMAND_CACHE_TIMEOUT) {
                // Cache file available
                // The whole file must arrive in one read; a short read is treated like any other
                // IOException and the list is fetched from the server.
                byte[] buffer = new byte[(int) f.length()];
                try (InputStream is = new FileInputStream(f)) {
                    if (is.read(buffer) != buffer.length) {
                        throw new IOException("blabla");
                    }
                }
                // Decoded with the platform default charset, matching the FileWriter that wrote
                // it.
                String fileContents = new String(buffer);
                List<StarcomUnitCommand> commands = StarcomUnitCommand.loadCommands(fileContents);
                mCommands = commands;
                // A cached empty list shows the no-commands dialog and does not ask the server
                // again until the file is older than the timeout.
                if (commands == null || commands.isEmpty()) {
                    reportNoCommandsAvailable();
                    return;
                } else {
                    if (mCommandsAdapter == null)
                        mCommandsAdapter = new CommandsAdapter(this, commands);
                    else
                        mCommandsAdapter.setCommands(commands);
                    // The first command is set on the argument adapter before the spinner is
                    // attached; the spinner's own selection callback then calls newCommandChosen
                    // for the selected position.
                    mArgumentsAdapter.setCommand(commands.get(0));

                    mSpinner.setAdapter(mCommandsAdapter);
                    mCommandProgressBar.setVisibility(View.GONE);
                    return;
                }
            }
        } catch (IOException | JSONException e) {
            // Only printed; control goes on to the network request below.
            e.printStackTrace();
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("unitnumber", String.valueOf(mCurrentUnit.unitNumber));
        params.put("unittype", String.valueOf(mCurrentUnit.unitType));

        // Tagged with TAG, so cancelAll in onPause also drops this request.
        StarcomRequest.request(TAG, "get_commands", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The progress bar is hidden before parsing, so it is gone even when parsing
                // fails.
                mCommandProgressBar.setVisibility(View.GONE);
                try {
                    mCommands = StarcomUnitCommand.loadCommands(response);
                    // An empty or null list returns before the file write, so only a parsed
                    // non-empty list is cached to disk.
                    if (mCommands == null || mCommands.isEmpty()) {
                        reportNoCommandsAvailable();
                        return;
                    }

                    if (mCommandsAdapter == null) {
                        mCommandsAdapter = new CommandsAdapter(CommandsActivity.this, mCommands);
                        mArgumentsAdapter.setCommand(mCommands.get(0));
                    } else {
                        mCommandsAdapter.setCommands(mCommands);
                        mArgumentsAdapter.setCommand(mCommands.get(0));
                    }

                    mSpinner.setAdapter(mCommandsAdapter);

                    // Store for later use
                    String fileName = String.format(Locale.ENGLISH, StarcomDataCache.COMMAND_FILE_TEMPLATE, mCurrentUnit.unitType, mCurrentUnit.unitNumber);
                    File f = new File(getFilesDir(), fileName);
                    if (TextUtils.isEmpty(response)) {
                        f.delete();
                    } else {
                        try (FileWriter fw = new FileWriter(f)) {
                            fw.write(response);
                        }
                    }

                } catch (IndexOutOfBoundsException | JSONException | IOException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed fetch closes the screen without a message to the user.
                mCommandProgressBar.setVisibility(View.GONE);
                Log.d(TAG, "Cannot get commands");
                finish();
            }
        });
    }

    /**
     * Modal message whose OK button closes the activity; used both for cached and fetched empty
     * lists.
     */
    private void reportNoCommandsAvailable() {
        final Activity self = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                self.finish();
            }
        });
        builder.setMessage(R.string.no_commands_for_unit);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Cancels every request tagged with TAG, including an in-flight send, whose listeners then do
     * not run, so the stored send time is left unchanged; controls disabled by makeItSo are
     * re-enabled.
     */
    @Override
    protected void onPause() {
        super.onPause();
        StarcomRequest.cancelAll(TAG);
        mButton.setEnabled(true);
        mPassword.setEnabled(true);
        mArgumentsView.setEnabled(true);
        mSpinner.setEnabled(true);
    }

    /**
     * position indexes the params of the command currently held by the argument adapter. Each case
     * casts by commandType, so the type value must match the subclass. An accepted dialog writes
     * straight into the param object that makeItSo later reads through getValue; a cancelled
     * dialog leaves it unchanged.
     */
    private void argumentClicked(int position) {
        final StarcomCommandParam param = mArgumentsAdapter.getCommand().params.get(position);
        switch (param.commandType) {
            case StarcomCommandParam.COMMAND_TYPE_FLOAT: {
                final StarcomParamDouble p = (StarcomParamDouble) param;
                NumberDialogFragment ndf = NumberDialogFragment.create(p.title, p.value, new NumberDialogFragment.Result<Double>() {
                    @Override
                    public void textDialogClosed(boolean success, Double value) {
                        if (!success) {
                            return;
                        }
                        p.value = value;
                        // notify data set change
                        mArgumentsAdapter.notifyDataSetChanged();
                    }
                });
                ndf.show(getSupportFragmentManager(), "DoubleDialog");
                break;
            }
            case StarcomCommandParam.COMMAND_TYPE_LONG: {
                final StarcomParamLong p = (StarcomParamLong) param;
                NumberDialogFragment ndf = NumberDialogFragment.create(p.title, p.value, new NumberDialogFragment.Result<Long>() {
                    @Override
                    public void textDialogClosed(boolean success, Long value) {
                        if (!success) {
                            return;
                        }
                        p.value = value;
                        // notify data set change
                        mArgumentsAdapter.notifyDataSetChanged();
                    }
                });
                ndf.show(getSupportFragmentManager(), "LongDialog");
                break;
            }
            case StarcomCommandParam.COMMAND_TYPE_TEXT: {
                final StarcomParamText p = (StarcomParamText) param;
                GetTextDialogFragment gtdf = GetTextDialogFragment.create(p.title, p.value, new GetTextDialogFragment.Result() {
                    @Override
                    public void textDialogClosed(boolean success, String value) {
                        if (!success) {
                            return;
                        }
                        p.value = value;
                        // notify data set change
                        mArgumentsAdapter.notifyDataSetChanged();
                    }
                });
                gtdf.show(getSupportFragmentManager(), "TextDialog");
                break;
            }
            case StarcomCommandParam.COMMAND_TYPE_SELECT: {
                final StarcomParamSelect p = (StarcomParamSelect) param;
                // The chosen option key is stored in defaultKey, which serves as the current
                // selection.
                ListDialogFragment ldf = ListDialogFragment.create(p.title, p.options, p.defaultKey, new ListDialogFragment.Result() {
                    @Override
                    public void listDialogClosed(boolean success, String result) {
                        if (!success) {
                            return;
                        }
                        p.defaultKey = result;
                        // notify data set change
                        mArgumentsAdapter.notifyDataSetChanged();
                    }
                });
                ldf.show(getSupportFragmentManager(), "ListDialog");
                break;
            }
            // Parameters of unknown type cannot be edited here; the tap is only logged.
            case StarcomCommandParam.COMMAND_TYPE_OTHER:
            default:
                Log.d(TAG, "Trying to edit an unknown argument");
        }
    }

    /**
     * PasswordNeeded shows the field, PasswordSaved hides it because a recent authenticated send
     * is still within the timeout, and NoPasswordNeeded hides it because the command does not use
     * auth.
     */
    enum PasswordState {
        PasswordNeeded,
        PasswordSaved,
        NoPasswordNeeded,
    }

    /**
     * position -1 comes from onNothingSelected; cmd then stays null, the state follows
     * mPasswordNeeded, and the argument list is emptied, so a later makeItSo finishes without
     * sending.
     */
    private void newCommandChosen(int position) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        TextView passwordSaved = findViewById(android.R.id.text2);

        StarcomUnitCommand cmd = null;
        if (position >= 0)
            cmd = mCommands.get(position);
        // Same rule as in makeItSo: a command whose auth is false always wins, otherwise the
        // stored password timeout decides.
        PasswordState state = mPasswordNeeded ? PasswordState.PasswordNeeded : PasswordState.PasswordSaved;

        if (cmd != null) {
            if (!cmd.auth) {
                state = PasswordState.NoPasswordNeeded;
            }
        }

        switch (state) {
            case PasswordNeeded:
                mPassword.setVisibility(View.VISIBLE);
                mPassword.setSelected(true);
                mPasswordLayout.setVisibility(View.VISIBLE);
                passwordSaved.setVisibility(View.VISIBLE);
                passwordSaved.setText(R.string.commands_activity_password_warning);
                imm.showSoftInput(mPassword, InputMethodManager.SHOW_IMPLICIT);
                break;
            case PasswordSaved:
                imm.hideSoftInputFromWindow(mPassword.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                mPassword.setVisibility(View.GONE);
                mPasswordLayout.setVisibility(View.GONE);
                passwordSaved.setVisibility(View.GONE);
                // The text is set even though the view is hidden, so it is ready if the view is
                // shown again.
                passwordSaved.setText(R.string.password_saved);
                break;
            case NoPasswordNeeded:
                imm.hideSoftInputFromWindow(mPassword.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                mPassword.setVisibility(View.GONE);
                mPasswordLayout.setVisibility(View.GONE);
                passwordSaved.setVisibility(View.VISIBLE);
                passwordSaved.setText(R.string.no_password_needed);
                break;
        }
        mArgumentsAdapter.setCommand(cmd);
    }

    /**
     * The settings item is consumed without any action; the up arrow closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Controls are disabled first so no second send can start while this one runs; they come back
     * only on a parse error, an unauthorized reply or onPause.
     */
    public void makeItSo(View view) {
        mButton.setEnabled(false);
        mPassword.setEnabled(false);
        mArgumentsView.setEnabled(false);
        mSpinner.setEnabled(false);
        final StarcomUnitCommand command = mArgumentsAdapter.getCommand();
        if (command == null) {
            finish();
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("unitnumber", String.valueOf(mCurrentUnit.unitNumber));
        params.put("unittype", String.valueOf(mCurrentUnit.unitType));
        // Unit number, unit type and command id under "co" are always sent; user and pass only
        // when the password state is PasswordNeeded.
        params.put("co", command.id);

        PasswordState state = mPasswordNeeded ? PasswordState.PasswordNeeded : PasswordState.PasswordSaved;
        if (!command.auth) {
            state = PasswordState.NoPasswordNeeded;
        }
        if (state == PasswordState.PasswordNeeded) {
            params.put("user", mCache.username);
            // Surrounding spaces are trimmed from the typed password before it is sent.
            params.put("pass", mPassword.getText().toString().trim());
        }
        // Each argument is sent under its own id with its getValue string; put replaces any
        // earlier entry with the same key.
        if (command.params != null)
            for (StarcomCommandParam param : command.params) {
                params.put(param.id, param.getValue());
            }


        StarcomRequest.request(TAG, "send_command2", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // This successfully send the command to the server
                SharedPreferences prefs = Globals.getPreferences(CommandsActivity.this);
                try {

                    FirebaseAnalytics.getInstance(CommandsActivity.this).logEvent(Globals.EVENT_COMMANDS_SENT, null);
                    long time = System.currentTimeMillis();
                    // The send time and this command's auth flag are stored before the reply is
                    // parsed; a later parse error resets only the time to 0.
                    prefs.edit().putLong(COMMANDS_LAST_SUCCESS_SEND, time).putBoolean(COMMANDS_PREVIOUS_AUTH, command.auth).apply();

                    JSONObject res = new JSONObject(response);
                    int timeout = res.getInt("timeout");
                    // lastresponse is read as a string and parsed with -1 as the fallback; a
                    // missing timeout or lastresponse key throws into the catch below.
                    long lastOrder = Globals.parseInt(res.getString("lastresponse"), -1);

                    String message = getString(R.string.commands_sent_message);
                    // The status is saved to the same preferences before the screen closes.
                    CommandRequestStatus status = new CommandRequestStatus(timeout, lastOrder, mCurrentUnit.unitType, mCurrentUnit.unitNumber, message);
                    status.save(prefs);
                    finish();

                } catch (JSONException e) {
                    // Storing 0 makes the delta in onCreate huge, so the next visit asks for the
                    // password again; the controls are re-enabled so the user can retry here.
                    prefs.edit().putLong(COMMANDS_LAST_SUCCESS_SEND, 0).apply();
                    e.printStackTrace();
                    mButton.setEnabled(true);
                    mPassword.setEnabled(true);
                    mArgumentsView.setEnabled(true);
                    mSpinner.setEnabled(true);
                    View container = findViewById(R.id.snackbarPosition);
                    if (container != null) {
                        Snackbar.make(container, getString(R.string.login_cannot_connect), Snackbar.LENGTH_LONG).show();
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("message", "Could not create JSON to send upstream");
                    FirebaseAnalytics.getInstance(CommandsActivity.this).logEvent(Globals.EVENT_COMMANDS_FAIL, bundle);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SharedPreferences prefs = Globals.getPreferences(CommandsActivity.this);
                // Any failed send stores time 0 with auth true, so the password is required on the
                // next visit.
                prefs.edit().putLong(COMMANDS_LAST_SUCCESS_SEND, 0).putBoolean(COMMANDS_PREVIOUS_AUTH, true).apply();

                Log.d(TAG, "Response from send_command2: FAIL. " + error.toString());
                final Activity self = CommandsActivity.this;

                // 0 stands for a failure with no HTTP response, such as a timeout or no
                // connection.
                final int errorCode = error.networkResponse != null ? error.networkResponse.statusCode : 0;
                Bundle bundle = new Bundle();
                bundle.putString("message", "Reply from server was: " + errorCode + " - " + error.toString());
                FirebaseAnalytics.getInstance(CommandsActivity.this).logEvent(Globals.EVENT_COMMANDS_FAIL, bundle);

                AlertDialog.Builder builder = new AlertDialog.Builder(CommandsActivity.this);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On an unauthorized reply the controls come back so the password can be
                        // corrected and resent; any other error closes the screen when OK is
                        // tapped.
                        if (errorCode == StarcomRequest.APIERROR_USER_UNAUTHORIZED) {
                            mButton.setEnabled(true);
                            mPassword.setEnabled(true);
                            mArgumentsView.setEnabled(true);
                            mSpinner.setEnabled(true);
                        } else
                            self.finish();
                    }
                });
                if (errorCode == StarcomRequest.APIERROR_USER_UNAUTHORIZED) {
                    builder.setMessage(CommandsActivity.this.getString(R.string.login_invalid_password));
                } else {
                    builder.setMessage(CommandsActivity.this.getString(R.string.login_cannot_connect));
                }
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }
}
