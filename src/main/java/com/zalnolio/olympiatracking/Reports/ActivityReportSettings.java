/*
 * Lets the user choose a tracked unit and a start and end date-time, then fetches history report
 * data for that range and returns the unit's identity to the calling activity. The range starts as
 * the last 24 hours and is kept in two local-time Calendar fields; the date and hour dialogs
 * change them in place and refresh their labels. onShowReportClicked sends UTC copies of the range
 * to the server, caches the raw reply, checks that it parses as a JSON array, and finishes with
 * RESULT_OK. Every failure goes through the shared mErrorListener, which turns the HTTP status
 * code into a message. The button is disabled while a request is running and enabled again when it
 * answers.
 */
package com.zalnolio.olympiatracking.Reports;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalnolio.olympiatracking.DialogFragments.ChooseUnitFragment;
import com.zalnolio.olympiatracking.DialogFragments.DateDialogFragment;
import com.zalnolio.olympiatracking.DialogFragments.HourDialogFragment;
import com.zalnolio.olympiatracking.Olympia;
import com.zalnolio.olympiatracking.R;
import com.zalnolio.starcomonlineservices.Globals;
import com.zalnolio.starcomonlineservices.StarcomDataCache;
import com.zalnolio.starcomonlineservices.StarcomRequest;
import com.zalnolio.starcomonlineservices.StarcomUnit;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

public class ActivityReportSettings extends AppCompatActivity
{
    /**
     * Sent as the "repid" parameter of every report request this screen makes.
     */
    private static final String HISTORY_REPORT_TYPE = "1";

    /**
     * Used both as the log tag and as the tag passed to StarcomRequest.request.
     */
    private static final String TAG = "ActivityReportSettings";

    private TextView mUnitNameView;
    private ImageView mUnitIconView;
    private TextView mStartTimeView;
    private TextView mStartDateView;
    private TextView mEndTimeView;
    private TextView mEndDateView;
    private TextView mMessageText;
    /**
     * The range is held in the device's local time zone and shown that way; only clones are
     * switched to UTC when the request is built.
     */
    private Calendar mStartDate;
    private Calendar mEndDate;
    private Button mButton;
    private ProgressBar mProgressBar;

    /**
     * Stays null when no unit id was passed or the cache has no match; a null unit is shown as
     * "..." and replaced by the first cached unit when the report is requested.
     */
    private StarcomUnit mUnit;
    private StarcomDataCache mCache;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_config);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mUnitNameView = findViewById(android.R.id.text1);
        mUnitIconView = findViewById(android.R.id.icon);
        mStartTimeView = findViewById(R.id.startHourButton);
        mStartDateView = findViewById(R.id.startDateButton);
        mEndTimeView = findViewById(R.id.endHourButton);
        mEndDateView = findViewById(R.id.endDateButton);
        mMessageText = findViewById(R.id.message);
        mProgressBar = findViewById(R.id.progressBar);
        mButton = findViewById(android.R.id.button1);

        mCache = ((Olympia)getApplication()).cache;

        View.OnClickListener unitClick = new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                onUnitNameClicked(v);
            }
        };

        mUnitNameView.setOnClickListener(unitClick);
        mUnitIconView.setOnClickListener(unitClick);

        // When the activity is recreated, the same restore also runs from onRestoreInstanceState,
        // reading the same bundle each time.
        if (savedInstanceState!=null)
            restoreState(savedInstanceState);
        else
        {
            mStartDate = Calendar.getInstance();
            // HOUR with -24 moves the instant back 24 hours, so 15:00 on the 10th becomes 15:00 on
            // the 9th.
            mStartDate.add(Calendar.HOUR, -24);

            mEndDate = Calendar.getInstance();

            displayStart(mStartDate);
            displayEnd(mEndDate);

            int unitType = getIntent().getIntExtra(Globals.LAST_UNIT_TYPE, -1);
            long unitID = getIntent().getLongExtra(Globals.LAST_UNIT_ID, -1);

            // -1 is the default for a missing extra, so a missing type or id leaves mUnit null.
            if (unitType != -1 && unitID != -1)
                mUnit = mCache.findUnit(unitType, unitID);

            updateUnitDisplay(mUnit);
        }

        mButton.setEnabled(true);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        analytics.logEvent(Globals.EVENT_REPORT_SETTINGS, null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The range is saved as epoch milliseconds, and a missing unit as a -1 pair, which
        // restoreState reads back as "no unit".
        outState.putLong("start", mStartDate.getTimeInMillis());
        outState.putLong("end", mEndDate.getTimeInMillis());

        if (mUnit != null)
        {
            outState.putLong("unitid", mUnit.unitNumber);
            outState.putInt("unittype", mUnit.unitType);
        }
        else
        {
            outState.putLong("unitid", -1);
            outState.putInt("unittype", -1);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        restoreState(savedInstanceState);
    }

    private void restoreState(Bundle savedInstanceState)
    {
        mStartDate = Calendar.getInstance();
        mStartDate.setTimeInMillis(savedInstanceState.getLong("start"));
        displayStart(mStartDate);

        mEndDate = Calendar.getInstance();
        mEndDate.setTimeInMillis(savedInstanceState.getLong("end"));
        displayEnd(mEndDate);

        mButton.setEnabled(true);

        int unitType = savedInstanceState.getInt("unittype");
        long unitID = savedInstanceState.getLong("unitid");

        if (unitType != -1 && unitID != -1)
            mUnit = mCache.findUnit(unitType, unitID);

        updateUnitDisplay(mUnit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // This replaces any RESULT_OK set earlier by the unit chooser, so going up always reports
        // a cancel.
        if (item.getItemId() == android.R.id.home)
        {
            setResult(RESULT_CANCELED);
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateUnitDisplay(StarcomUnit unit)
    {
        if (unit != null)
        {
            mUnitNameView.setText(unit.name);
            // The icon resource is looked up by the unit's icon number; key 0 is used when there
            // is no unit.
            mUnitIconView.setImageResource(Olympia.UnitsIconMap.get(unit.unitIcon));
        }
        else
        {
            mUnitNameView.setText("...");
            mUnitIconView.setImageResource(Olympia.UnitsIconMap.get(0));
        }
    }

    private void displayStart(Calendar date)
    {
        // Time and date are formatted separately for the two labels, using the device's locale and
        // default time zone.
        mStartTimeView.setText(DateUtils.formatDateTime(this, date.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME));
        mStartDateView.setText(DateUtils.formatDateTime(this, date.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE));
    }

    private void displayEnd(Calendar date)
    {
        mEndTimeView.setText(DateUtils.formatDateTime(this, date.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME));
        mEndDateView.setText(DateUtils.formatDateTime(this, date.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE));
    }

    public void onShowReportClicked(View view)
    {
        // Disabling the button keeps a second request from starting; both the success listener and
        // mErrorListener enable it again.
        mButton.setEnabled(false);

        if (mUnit == null)
        {
            // Without cached units there is nothing to fall back on, so the screen closes without
            // sending a request.
            if (mCache.units==null)
            {
                finish();
                return;
            }

            mUnit = mCache.units[0];
        }

        mMessageText.setText(getString(R.string.report_please_wait));
        mProgressBar.setVisibility(View.VISIBLE);

        // The clones keep the shown fields local. setTimeZone keeps the instant and changes only
        // how its fields read, so 15:00 at UTC+2 reads 13:00 in UTC. A matching "tz" of 0 is sent
        // with it.
        Calendar start = (Calendar)mStartDate.clone();
        Calendar end = (Calendar)mEndDate.clone();

        start.setTimeZone(TimeZone.getTimeZone("UTC"));
        end.setTimeZone(TimeZone.getTimeZone("UTC"));

        HashMap<String,String> params = new HashMap<>();

        params.put("unittype", String.valueOf(mUnit.unitType));
        params.put("unitnumber", String.valueOf(mUnit.unitNumber));
        params.put("start", Globals.convertToStarcomDateTime(start));
        params.put("end", Globals.convertToStarcomDateTime(end));
        params.put("repid", HISTORY_REPORT_TYPE);
        params.put("tz", "0");

        StarcomRequest.request(TAG, "get_report_data", params, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                mButton.setEnabled(true);
                mProgressBar.setVisibility(View.INVISIBLE);

                try
                {
                    // The raw reply is cached before it is parsed, so it is stored even when the
                    // JSON check below fails. The cache write itself may throw IOException.
                    mCache.saveRawToCache(StarcomDataCache.HISTORY_JSON, response);

                    mMessageText.setText("");

                    // Validates that the response is a JSON array
                    new JSONArray(response);

                    // The unit's type and number go back to the caller, so it can tell which unit
                    // the cached history belongs to.
                    Intent intent = new Intent();

                    intent.putExtra(Globals.LAST_UNIT_TYPE, mUnit.unitType);
                    intent.putExtra(Globals.LAST_UNIT_ID, mUnit.unitNumber);

                    setResult(RESULT_OK, intent);
                    finish();
                }
                catch (IOException | JSONException e)
                {
                    // A cache or parse failure is sent into the same error listener as a
                    // VolleyError without a networkResponse. The user therefore sees the
                    // cannot-connect message.
                    e.printStackTrace();

                    String text = getString(R.string.cannot_connect_to_server);
                    mErrorListener.onErrorResponse(new VolleyError(text));
                }
            }
        },
        mErrorListener);
    }

    /**
     * One listener object serves both Volley errors and local failures raised in onResponse. It
     * resets the button and progress bar before showing a message.
     */
    private final Response.ErrorListener mErrorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            mButton.setEnabled(true);
            mProgressBar.setVisibility(View.INVISIBLE);

            // Volley gives no networkResponse when it gets no HTTP reply, for example on a timeout
            // or with no connection. Such cases get the generic connection message.
            if ((error==null) || (error.networkResponse==null))
            {
                if (error == null)
                    Log.d(TAG, "Report error: error==nul");
                else
                    Log.d(TAG, "Report error: networkResponse==nul");

                mMessageText.setText(R.string.cannot_connect_to_server);
            }
            else
                displayErrorCode(error.networkResponse);
        }
    };

    /**
     * Returns true for one of the five known report error codes, after showing its message. Any
     * other code shows a generic message, sends the body to the server and returns false.
     */
    private boolean displayErrorCode(NetworkResponse networkResponse)
    {
        int statusCode = networkResponse.statusCode;

        switch (statusCode)
        {
            case StarcomRequest.APIERROR_BAD_START_DATE:
                {
                    mMessageText.setText(getString(R.string.report_bad_start_date));
                    return true;
                }

            case StarcomRequest.APIERROR_BAD_END_DATE:
                {
                    mMessageText.setText(getString(R.string.report_bad_end_date));
                    return true;
                }

            case StarcomRequest.APIERROR_BAD_TIME_RANGE:
                {
                    mMessageText.setText(getString(R.string.report_bad_time_range));
                    return true;
                }

            case StarcomRequest.APIERROR_TIME_RANGE_EXCEEDED:
                {
                    mMessageText.setText(getString(R.string.report_time_range_exceeded));
                    return true;
                }

            case StarcomRequest.APIERROR_NO_MATCHING_DATA:
                {
                    mMessageText.setText(getString(R.string.report_no_matching_data));
                    return true;
                }

            default:
            {
                mMessageText.setText(R.string.bad_response_from_server);

                // The body bytes are decoded with the platform's default charset before being
                // reported and logged.
                String error = new String(networkResponse.data);

                Globals.reportToServer("Report error: "+error);

                Log.d(TAG, "Report error is :" + statusCode + " - " + error);
                break;
            }
        }

        return false;
    }

    private void onUnitNameClicked(View view)
    {
        // The dialog lists the cached units; its toggleUnit flag is not read here.
        ChooseUnitFragment dlg = ChooseUnitFragment.create(mCache.units, new ChooseUnitFragment.Result()
        {
            @Override
            public void ChooseUnitFragmentClosed(boolean confirmed, StarcomUnit unit, boolean toggleUnit)
            {
                if (!confirmed)
                    return;

                // Setting RESULT_OK right away means the caller gets the new unit even if the user
                // leaves with Back, without running a report.
                mUnit = unit;

                updateUnitDisplay(unit);

                Intent intent = new Intent();

                intent.putExtra(Globals.LAST_UNIT_TYPE, mUnit.unitType);
                intent.putExtra(Globals.LAST_UNIT_ID, mUnit.unitNumber);

                setResult(RESULT_OK, intent);
            }
        });

        dlg.show(getSupportFragmentManager(), "UnitChooseDialog");
    }

    public void onModifyStartHourClicked(View view)
    {
        // The dialog opens at the current start time; HOUR_OF_DAY runs from 0 to 23, so 2 PM is
        // passed as 14.
        int minutes = mStartDate.get(Calendar.MINUTE);
        int hour = mStartDate.get(Calendar.HOUR_OF_DAY);

        HourDialogFragment dlg = HourDialogFragment.create(
                getString(R.string.notifications_definition_start_hour),
                hour, minutes, new HourDialogFragment.Result()
                {
                    @Override
                    public void hourDialogClosed(boolean confirmed, int hour, int minutes)
                    {
                        if (confirmed)
                        {
                            // Only the time fields change, so the start date stays the same. Start
                            // and end are not compared here; an inverted range is left for the
                            // server to answer.
                            mStartDate.set(Calendar.MINUTE, minutes);
                            mStartDate.set(Calendar.HOUR_OF_DAY, hour);

                            displayStart(mStartDate);
                        }
                    }
                });

        dlg.show(getSupportFragmentManager(), "TimeDialog");
    }

    public void onModifyStartDateClicked(View view)
    {
        int year = mStartDate.get(Calendar.YEAR);
        // Calendar months start at zero, so March is passed as 2; the dialog returns a month in
        // the same form.
        int month = mStartDate.get(Calendar.MONTH);
        int day = mStartDate.get(Calendar.DAY_OF_MONTH);

        DateDialogFragment dlg = DateDialogFragment.create(getString(R.string.report_start_date),
                                                            year, month, day, new DateDialogFragment.Result()
                {
                    @Override
                    public void dateDialogClosed(boolean confirmed, int year, int month, int day)
                    {
                        if (!confirmed) return;
                        // Calendar works out its fields only when they are next read, so setting
                        // all three first gives the picked date. For example, going from 31
                        // January to 15 February does not pass through a 31 February that rolls
                        // into March.
                        mStartDate.set(Calendar.YEAR, year);
                        mStartDate.set(Calendar.MONTH, month);
                        mStartDate.set(Calendar.DAY_OF_MONTH, day);

                        displayStart(mStartDate);
                    }
                });

        dlg.show(getSupportFragmentManager(), "DateDialog");
    }

    public void onModifyEndTimeClicked(View view)
    {
        // Works like the start-hour dialog but changes mEndDate and its labels.
        int minutes = mEndDate.get(Calendar.MINUTE);
        int hour = mEndDate.get(Calendar.HOUR_OF_DAY);

        HourDialogFragment dlg = HourDialogFragment.create(
                getString(R.string.notifications_definition_end_hour),
                hour, minutes, new HourDialogFragment.Result()
                {
                    @Override
                    public void hourDialogClosed(boolean confirmed, int hour, int minutes)
                    {
                        if (confirmed)
                        {
                            mEndDate.set(Calendar.MINUTE, minutes);
                            mEndDate.set(Calendar.HOUR_OF_DAY, hour);

                            displayEnd(mEndDate);
                        }
                    }
                });

        dlg.show(getSupportFragmentManager(), "TimeDialog");
    }

    public void onModifyEndDateClicked(View view)
    {
        // Same zero-based month as for the start date; only mEndDate changes here.
        int year = mEndDate.get(Calendar.YEAR);
        int month = mEndDate.get(Calendar.MONTH);
        int day = mEndDate.get(Calendar.DAY_OF_MONTH);

        DateDialogFragment dlg = DateDialogFragment.create(getString(R.string.report_end_date),
                                                            year, month, day, new DateDialogFragment.Result()
                {
                    @Override
                    public void dateDialogClosed(boolean confirmed, int year, int month, int day)
                    {
                        if (!confirmed) return;
                        // The year, month and day are set before anything reads them, so the end
                        // date is worked out once from the picked values.
                        mEndDate.set(Calendar.YEAR, year);
                        mEndDate.set(Calendar.MONTH, month);
                        mEndDate.set(Calendar.DAY_OF_MONTH, day);

                        displayEnd(mEndDate);
                    }
                });

        dlg.show(getSupportFragmentManager(), "DateDialog");
    }
}
