/*
 * Shows a unit's stored history report as a map with a list of readings beside it, plus drive
 * playback for unit type 5 and a temperature graph for types 7 and 9. onCreate builds the map
 * fragment and both list adapters. onResume then reads the unit type and id from the intent,
 * reloads units and calls updateHistory, which parses the cached history JSON and hands the same
 * mHistory list to the map fragment and both adapters. If no history could be loaded, the settings
 * activity is opened, and its result either finishes this activity or reloads. In drive mode the
 * seek bar's progress is an index into mHistory, and a timer advances it to replay the drive.
 */
package com.zalnolio.olympiatracking.Reports;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalnolio.olympiatracking.Olympia;
import com.zalnolio.olympiatracking.OlympiaTransmissionFragment;
import com.zalnolio.olympiatracking.R;
import com.zalnolio.olympiatracking.SimpleTimer;
import com.zalnolio.olympiatracking.TransmissionFragment;
import com.zalnolio.starcomonlineservices.Globals;
import com.zalnolio.starcomonlineservices.StarcomDataCache;
import com.zalnolio.starcomonlineservices.StarcomUnit;
import com.zalnolio.starcomonlineservices.StarcomUnitHistory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements the map fragment's callback to react to marker taps and map readiness, and the seek
 * bar listener to drive playback from the bar's position.
 */
public class ActivityReportShow extends AppCompatActivity
    implements TransmissionFragment.TransmissionCallback, SeekBar.OnSeekBarChangeListener {

    /**
     * Request code for the settings activity; onActivityResult routes only this code to
     * onSettingsResult.
     */
    private final static int SHOW_HISTORY_SETTINGS = 101;

    private StarcomDataCache mCache;
    private long mUnitId;
    private int mUnitType;
    private StarcomUnit mUnit;
    private SharedPreferences mPreferences;
    private boolean mShowSatellite;
    private TransmissionFragment mMapFragment;

    /**
     * Parsed history shared by the map fragment, both adapters and the graph; onResume sets it to
     * null before loading, and null after the load means the settings activity must be shown.
     */
    private List<StarcomUnitHistory> mHistory;
    private ListView mListView;
    private SeekBar mSeekBar;
    private ImageButton mPlayPauseButton;
    private LinearLayout mPlayContainer;
    /**
     * True while the list shows single readings and accepts clicks; false while it shows drives
     * together with the play controls.
     */
    private boolean mShowHistory;
    private HistoryReportAdapter mAdapter;
    private DriveHistoryAdapter mDriveAdapter;

    /**
     * Each tick moves the seek bar forward by max(1, readings / (drives * 20)) and wraps to 0 past
     * the end; setProgress then calls onProgressChanged, which moves the map and list. Example:
     * 1000 readings in 5 drives advance 10 per tick, while 50 readings in 5 drives give 0, raised
     * to 1.
     */
    private final SimpleTimer mDriveTimer = new SimpleTimer() {
        @Override
        public void onTimer() {
            // With no drives the step would divide by zero, so the tick does nothing.
            if (mDriveAdapter.getCount() == 0) return;

            int index = mSeekBar.getProgress();
            index += Math.max(1, mHistory.size() / (mDriveAdapter.getCount() * 20));
            if (index >= mHistory.size())
                index = 0;

            mSeekBar.setProgress(index);
            int drive = mDriveAdapter.getCurrentDrive(index);
            mDriveAdapter.setSelectedIndex(drive);
            Log.d("TIMER", "Item #" + index + " drive #" + drive);
        }
    };
    private FragmentManager mFragmentManager;
    /**
     * Tells which fragment currently fills R.id.container; changeTempMap flips it and
     * onPrepareOptionsMenu reads it.
     */
    private boolean mShowingMap = true;
    /**
     * Created lazily on the first switch to the graph and then reused, so its data is built from
     * the mHistory present at that moment.
     */
    private GraphViewFragment mGraphViewFragment = null;

    // Temperature readings (green) and humidity or battery readings (blue)
    private final static int TemperatureColor = Color.parseColor("#008800");
    private final static int HumidityColor = Color.BLUE;

    @Override
    protected void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_report);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The cache is held by the Olympia application object; user info is loaded from disk when
        // absent because the map fragment is built from it, and a failed load is only logged.
        mCache = ((Olympia) getApplication()).cache;
        if (mCache.userinfo == null) {
            try {
                mCache.loadUserFromDisk();
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
        }

        mShowHistory = true;
        mListView = findViewById(android.R.id.list);
        mPreferences = Globals.getPreferences(this);
        // The map fragment is created before any history exists; updateHistory and onMapReady feed
        // it later.
        mMapFragment = OlympiaTransmissionFragment.instance(mCache.userinfo, false,
                this, false);
        mMapFragment.setTransmissionCallback(this);
        mPlayContainer = findViewById(R.id.drive_container);
        mPlayPauseButton = findViewById(R.id.play_pause);
        // Play controls start hidden because the activity opens in history mode.
        mPlayContainer.setVisibility(View.GONE);
        mSeekBar = findViewById(R.id.seek_bar);
        mSeekBar.setOnSeekBarChangeListener(this);

        mFragmentManager = getSupportFragmentManager();
        mFragmentManager.beginTransaction()
                .replace(R.id.container, mMapFragment, "themap")
                .commitAllowingStateLoss();
        // Runs the replace synchronously, so the map fragment is already added when onResume calls
        // showHistory on it.
        mFragmentManager.executePendingTransactions();

        mAdapter = new HistoryReportAdapter(this);
        mDriveAdapter = new DriveHistoryAdapter(this);

        // History Adapter for list view
        mListView.setAdapter(mAdapter);

        // Clicks only select readings in history mode; in drive mode the rows are drives, so a
        // position would not be a history index.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (mShowHistory)
                    displayHistoryItem(i);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops playback while the activity is not in the foreground; the play button icon is left
        // unchanged.
        mDriveTimer.stopTimer();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        FirebaseAnalytics.getInstance(this).logEvent(Globals.EVENT_REPORT_SHOW, null);

        Intent intent = getIntent();
        // Both extras default to -1 when missing; onSettingsResult replaces the intent, so the
        // unit chosen there is read here on the next resume.
        mUnitType = intent.getIntExtra(Globals.LAST_UNIT_TYPE, -1);
        mUnitId = intent.getLongExtra(Globals.LAST_UNIT_ID, -1);

        // The menu depends on mUnitType and mShowingMap, so it is rebuilt after the type is read.
        invalidateOptionsMenu();

        mCache.loadCredentialsFromDisk();
        try {
            // mUnit and mHistory are reset first, so a failed load leaves neither the previous
            // unit selected nor its history shown.
            mUnit = null;
            mHistory = null;
            // Units are reloaded before the lookup so the unit matches what is on disk; any read
            // or parse failure is logged and leaves mHistory null.
            mCache.loadUnitsFromDisk();
            mUnit = mCache.findUnit(mUnitType, mUnitId);
            updateHistory();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // No history means a missing unit, a missing file or bad JSON, so the user is sent to the
        // settings screen with the current unit preselected.
        if (mHistory == null) {
            intent = new Intent(this, ActivityReportSettings.class);
            intent.putExtra(Globals.LAST_UNIT_TYPE, mUnitType);
            intent.putExtra(Globals.LAST_UNIT_ID, mUnitId);
            startActivityForResult(intent, SHOW_HISTORY_SETTINGS);
        }

        // Brings the play controls back in line with the current mode after a resume.
        mPlayContainer.setVisibility(mShowHistory ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case SHOW_HISTORY_SETTINGS:
                onSettingsResult(resultCode, data);
                break;
        }
    }

    /**
     * Cancelling settings closes the report. Otherwise the returned unit becomes current and
     * replaces the intent, so a later onResume loads the same unit. The unit is looked up in the
     * units already in the cache, and the report closes if history still is missing after the
     * reload.
     */
    private void onSettingsResult(int resultCode, Intent data)
    {
        if (resultCode == RESULT_CANCELED) {
            finish();
            return;
        }
        try {
            if (data != null) {
                setIntent(data);
                mUnitId = data.getLongExtra(Globals.LAST_UNIT_ID, -1);
                mUnitType = data.getIntExtra(Globals.LAST_UNIT_TYPE, -1);
                mUnit = Globals.findUnit(mCache.units, mUnitType, mUnitId);
            }
            updateHistory();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        if (mHistory == null)
            finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_history, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        // The satellite toggle is shown only while the map fills the container; its title names
        // the view that a tap will switch to.
        item = menu.findItem(R.id.action_toggle_map_sat);
        if (mShowingMap) {
            item.setVisible(true);
            if (mShowSatellite)
                item.setTitle(getString(R.string.unit_switch_to_map_view));
            else
                item.setTitle(getString(R.string.unit_switch_to_sat_view));
        } else {
            item.setVisible(false);
        }

        // Show the toggle button for model 7 and 9 units
        item = menu.findItem(R.id.action_toggle_map_temp);
        // Graph toggle for unit types 7 and 9; the icon shows the view a tap will switch to, the
        // graph when the map is showing and the map when the graph is showing.
        if (mUnitType == 7 || mUnitType == 9) {
            item.setVisible(true);
            item.setIcon(mShowingMap ? R.drawable.ic_show_temperature : R.drawable.ic_show_history_map);
        } else {
            item.setVisible(false);
        }

        item = menu.findItem(R.id.action_show_drives);
        // Drive playback is offered only for unit type 5.
        if ( mUnitType == 5)
            item.setVisible(true);
        else
            item.setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home finishes at once; the other handled items still fall through to the superclass
        // call.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_show_drives:
                showDrives();
                break;
            case R.id.action_toggle_map_sat:
                // The choice is saved to preferences so onMapReady can restore it later.
                mShowSatellite = !mShowSatellite;
                mMapFragment.showSatelliteView(mShowSatellite);
                mPreferences.edit().putBoolean(Globals.SHOW_SATELLITE, mShowSatellite).apply();
                supportInvalidateOptionsMenu();
                break;
            case R.id.action_toggle_map_temp:
                changeTempMap();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Switches the list between readings and drives. Leaving drive mode stops playback and resets
     * the button to the play icon. Entering it sizes the seek bar so its last position is the last
     * reading; for example, 200 readings give positions 0 to 199.
     */
    private void showDrives()
    {
        mShowHistory = !mShowHistory;
        if (mShowHistory) {
            mDriveTimer.stopTimer();
            mPlayPauseButton.setBackgroundResource(R.drawable.play_travel);
            mPlayContainer.setVisibility(View.GONE);
            mListView.setAdapter(mAdapter);
        }
        else {
            mPlayContainer.setVisibility(View.VISIBLE);
            mListView.setAdapter(mDriveAdapter);
            // The seek bar range is the history's indexes, so its progress is used directly as an
            // index into mHistory. setMin exists only from API 26.
            mSeekBar.setMax(mHistory.size() - 1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mSeekBar.setMin(0);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean userInitiated) {

        // Maps the reading index to its drive; a negative result means the reading belongs to no
        // drive, and then neither the list nor the map moves.
        int drive = mDriveAdapter.getCurrentDrive(i);
        if (drive >= 0) {
            mDriveAdapter.getDriveInformation(drive);
            // Scrolls the drive row into view and shows the reading at index i on the map, whether
            // the user or the timer moved the bar.
            mListView.setSelection(drive);
            mMapFragment.showHistoryItem(mHistory.get(i));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Toggles playback; the button icon always shows the action that the next tap will perform.
     * The timer is started with 2000.
     */
    public void onPlayPauseClicked(View view) {
        if (mDriveTimer.isRunning()) {
            mDriveTimer.stopTimer();
            mPlayPauseButton.setBackgroundResource(R.drawable.play_travel);
        }
        else {
            mDriveTimer.startTimer(2000);
            mPlayPauseButton.setBackgroundResource(R.drawable.pause_travel);
        }
    }

    /**
     * Swaps the map and graph fragments in the same container under the same tag. The flag flips
     * after the commit, and the menu is rebuilt so the satellite item hides or returns and the
     * toggle icon changes.
     */
    private void changeTempMap()
    {
        FragmentTransaction tx = mFragmentManager.beginTransaction();
        if (mShowingMap) {
            if (mGraphViewFragment == null) {
                mGraphViewFragment = new GraphViewFragment();
                mGraphViewFragment.setHistory(mHistory, mUnit, this);
            }
            tx.replace(R.id.container, mGraphViewFragment, "themap");
            // Only switches to the graph are logged to analytics.
            FirebaseAnalytics.getInstance(this).logEvent(Globals.EVENT_REPORT_GRAPH, null);
        } else {
            tx.replace(R.id.container, mMapFragment, "themap");
        }
        tx.commitAllowingStateLoss();
        mShowingMap = !mShowingMap;
        supportInvalidateOptionsMenu();
    }

    /**
     * The list position is used directly as a history index because mAdapter is given the same
     * mHistory list.
     */
    private void displayHistoryItem(final int index) {
        final StarcomUnitHistory history = mHistory.get(index);
        mMapFragment.showHistoryItem(history);
        mAdapter.setSelectedIndex(index);
    }

    /**
     * Clears the map first, then parses the cached history JSON and gives the same list to the map
     * and both adapters. Read or parse errors are thrown to the caller before mHistory is
     * assigned. Mileage is shown only for type 5 when both the first and last readings have a
     * positive mileage and their difference is positive.
     */
    private void updateHistory()
        throws IOException, JSONException
    {
        mMapFragment.showHistory(null, mUnit);
        String json = mCache.loadRawAssetFromCache(StarcomDataCache.HISTORY_JSON);
        mHistory = StarcomUnitHistory.fromJSON(new JSONArray(json));
        mMapFragment.showHistory(mHistory, mUnit);
        mAdapter.mHistory = mHistory;
        mAdapter.mCurrentUnit = mUnit;
        mAdapter.notifyDataSetChanged();
        mDriveAdapter.setHistory(mHistory);
        mDriveAdapter.notifyDataSetChanged();

        TextView milage = findViewById(R.id.milage_text);
        // An empty history hides the mileage and skips the first and last lookups, which need at
        // least one element.
        if (mHistory.size() <= 0) {
            milage.setVisibility(View.INVISIBLE);
            return;
        }
        
        int distance = 0;
        if (mUnitType == 5) {
            final StarcomUnitHistory last = mHistory.get(mHistory.size() - 1);
            final StarcomUnitHistory first = mHistory.get(0);
            if (first.mileage > 0 && last.mileage > 0) {
                // The cast truncates; for example, 1200.4 to 1350.9 gives 150.
                distance = (int) (last.mileage - first.mileage);
            }
        }

        // 150 km is shown as is in metric, or as 150 × 0.621 = 93.15, truncated to 93, in miles.
        if (distance > 0) {
            String template;
            UnitLocale units = UnitLocale.getDefault(PreferenceManager.getDefaultSharedPreferences(this), mCache);
            if (units == UnitLocale.Metric) {
                template = getString(R.string.report_km_text);
                // Formatting with Locale.ENGLISH keeps the number's digits the same whatever the
                // device locale.
                milage.setText(String.format(Locale.ENGLISH, template, distance));
            }
            else {
                template = getString(R.string.unit_milage_text);
                milage.setText(String.format(Locale.ENGLISH, template, (int) UnitLocale.convertKmToMiles(distance)));
            }
            milage.setVisibility(View.VISIBLE);
        } else {
            milage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onTransmissionAttached(TransmissionFragment fragment) {
        // Nothing to do.
    }

    @Override
    public boolean onUnitClicked(StarcomUnit unit) {
        return false;
    }

    @Override
    public void onUnitTitleClicked(StarcomUnit unit) {
        // Nothing to do.
    }

    /**
     * A map marker was tapped. The reading is found by identity, which works because the map was
     * given the same objects. Its row is selected, the popup is closed, and the row above it is
     * scrolled to the top for context. The method returns true whether or not a match was found.
     */
    @Override
    public boolean onHistoryClicked(StarcomUnitHistory item) {
        for (int i = 0; i < mHistory.size(); i++) {
            if (mHistory.get(i) == item) {
                mAdapter.setSelectedIndex(i);

                // Remove the popup window
                mMapFragment.showHistoryItem(null);

                mListView.setSelection(Math.max(0, i - 1));
                return true;
            }
        }
        return true;
    }

    @Override
    public void onMapClick(Double latitude, Double longitude) {

    }

    @Override
    public void onMapReady() {
        // Restores the saved satellite choice and shows the history again, since the map may
        // become ready after updateHistory already called showHistory.
        mShowSatellite = mPreferences.getBoolean(Globals.SHOW_SATELLITE, false);
        if (mMapFragment != null) {
            mMapFragment.showSatelliteView(mShowSatellite);
        }
        mMapFragment.showHistory(mHistory, mUnit);
    }

    // Fragment that shows the history readings as a graph
    public static class GraphViewFragment extends Fragment
    {
        private CombinedData mCombinedData;
        private String mDescription;
        private boolean mDisplaySecondYAxis = false;

        private class MyDateTimeAxisValueFormatter extends ValueFormatter
        {
            @Override
            public String getFormattedValue(float value)
            {
                // X values are seconds since the epoch, since setHistory divides by 1000, so they
                // are turned back into milliseconds for the date text.
                long timestamp = Math.round(value) * 1000L;
                return Globals.starcomFriendlyDate(getContext(), timestamp);
            }
        }

        /**
         * Keeps only digits, '.', ',', '-' and '+', so a string such as "23.5°C" becomes "23.5".
         * NaN is passed as the fallback, and callers treat NaN as a missing reading.
         */
        static float parseTemperature(String temp)
        {
            StringBuilder digits = new StringBuilder();
            int len = temp.length();
            for (int ix = 0; ix < len; ix++)
            {
                char ch = temp.charAt(ix);
                if (Character.isDigit(ch) || ch == '.' || ch == ',' || ch == '-' || ch == '+')
                    digits.append(ch);
            }
            return (float)
            		Globals.parseDouble(digits.toString(), Double.NaN);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // The chart is built in code instead of being inflated from a layout.
            CombinedChart rootView = new CombinedChart(getContext());

            int textColor = getResources().getColor(R.color.olympiaTextPrimary);

            // Set the data and color to the chart
            rootView.setData(mCombinedData);

            // Disable scrolling after selecting a value
            rootView.setHighlightPerDragEnabled(false);
            rootView.setDoubleTapToZoomEnabled(false);

            rootView.getDescription().setText(mDescription);
            rootView.getDescription().setTextColor(textColor);

            // X-Axis style
            rootView.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            rootView.getXAxis().setValueFormatter(new MyDateTimeAxisValueFormatter());
            rootView.getXAxis().setLabelRotationAngle(30f);
            rootView.getXAxis().setTextColor(textColor);

            // Y-Axis style
            rootView.getAxisLeft().setTextColor(TemperatureColor);

            // Show second Y-Axis for humidity or battery readings
            YAxis rightAxis = rootView.getAxisRight();
            // The second axis has a fixed 0 to 100 range and is turned off when no humidity or
            // battery points exist.
            if (mDisplaySecondYAxis) {
                rightAxis.setTextColor(HumidityColor);
                rightAxis.setAxisMinimum(0);
                rightAxis.setAxisMaximum(100);
            } else {
                rightAxis.setEnabled(false);
            }

            return rootView;
          }

        /**
         * Turns readings into chart points, adding one only when a value changes by more than 0.01
         * from the last point kept. For example, the readings 20.0/50, 20.0/50 and 20.0/55 add
         * both points for the first, nothing for the second, and both for the third, because a
         * humidity change also records the temperature.
         */
        private void setHistory(List<StarcomUnitHistory> h, StarcomUnit unit, Context ctx)
        {
            // The activity passes its own context because the fragment is not attached yet;
            // without one the method returns and builds no chart data.
            if (ctx == null) {
                ctx = getContext();
                if (ctx == null)
                    return;
            }

            mDescription = unit.name;

            // Prepare two sets of data (temperature and humidity or battery)
            ArrayList<Entry> temperatureValues = new ArrayList<>();
            ArrayList<Entry> humidityValues = new ArrayList<>();

            float lastTempValue = 0;
            float lastHumidityValue = 0;

            for (StarcomUnitHistory entry : h)
            {
            	// The internal temperature is used first, and the external one only when the
            	// internal one does not parse.
            	float temp = parseTemperature(entry.internalTemperatureStr);
                if (Float.isNaN(temp)) {
                    temp = parseTemperature(entry.externalTemperatureStr);
                }
            	// Type 7 plots humidity; every other type plots the internal battery value on the
            	// same line.
            	float humidity = parseTemperature(
            			unit.unitType == 7 ? entry.humidityStr : entry.internalBattery);

            	// A NaN reading makes its difference NaN, and a comparison with NaN is false, so a
            	// missing value never triggers a point by itself.
            	boolean updateTemp = Math.abs(lastTempValue - temp) > 0.01;
            	boolean updateHumidity = Math.abs(lastHumidityValue - humidity) > 0.01;
                // Skip missing battery/humidity readings.
                if (Double.isNaN(humidity))
                    updateHumidity = false;
            	if (updateTemp || updateHumidity)
            	{
            		long timestamp = entry.datetime_actual.getTimeInMillis() / 1000L;
            		// A temperature reading is recorded whenever either value changed, so it shares
            		// timestamps with humidity. Humidity is recorded only when it changed itself.
            		if (!Float.isNaN(temp)) {
            			lastTempValue = temp;
            			temperatureValues.add(new Entry(timestamp, temp));
            		}

            		if (updateHumidity) {
                        humidityValues.add(new Entry(timestamp, humidity));
                        lastHumidityValue = humidity;
                    }
            	}
            }

            LineDataSet temperatureSet = new LineDataSet(temperatureValues, ctx.getString(R.string.report_temperature));
            temperatureSet.setColor(TemperatureColor);
            temperatureSet.setValueTextColor(TemperatureColor);
            temperatureSet.setLineWidth(2f);
            temperatureSet.setCircleRadius(10f);
            temperatureSet.setDrawCircles(false);

            temperatureSet.setAxisDependency(YAxis.AxisDependency.LEFT);

            LineDataSet humiditySet = null;
            // The second set exists only when it has points, and then the right axis is enabled in
            // onCreateView.
            if (humidityValues.size() != 0)
            {
                String label = unit.unitType == 7 ?
                        ctx.getString(R.string.report_humidity) : ctx.getString(R.string.report_battery);
            	humiditySet = new LineDataSet(humidityValues, label);
            	humiditySet.enableDashedLine(10f, 5f, 0f);
                humiditySet.enableDashedHighlightLine(10f, 5f, 0f);
                humiditySet.setColor(HumidityColor);
            	humiditySet.setValueTextColor(HumidityColor);
            	humiditySet.setLineWidth(2f);
            	humiditySet.setDrawCircles(false);
                humiditySet.setAxisDependency(YAxis.AxisDependency.RIGHT);
            }
            
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(temperatureSet);
            if (humidityValues.size() != 0) {
                dataSets.add(humiditySet);
                mDisplaySecondYAxis = true;
            }

            LineData data = new LineData(dataSets);

            // Add the data sets to the collection.

            mCombinedData = new CombinedData();
            mCombinedData.setData(data);
        }
    }

    /**
     * Plain Euclidean distance in degrees, treating latitude and longitude as a flat grid; for
     * example, (0,0) to (3,4) gives 5.
     */
    protected double computeDistance(LatLng p1, LatLng p2)
    {
        double dx = Math.abs(p1.latitude - p2.latitude);
        double dy = Math.abs(p1.longitude - p2.longitude);
        return Math.sqrt(dx * dx + dy * dy);
        
    }
    
    
    // Methods to handle the Measurement systems in converting Kilometers to Imperial Miles
    public static class UnitLocale
    {
        /**
         * The preference stores the choice as a string holding one of the codes below.
         */
        public static final String METRIC_PREFERENCES_KEY = "METRIC_PREFERENCES_KEY";

        public static final int METRIC_PREFERENCES_KEY_KM = 0;
        public static final int METRIC_PREFERENCES_KEY_MILES = 1;
        public static final int METRIC_PREFERENCES_KEY_SYSTEM = 100;
        public static final int METRIC_PREFERENCES_KEY_ONLINE = 101;

        /**
         * The two systems are compared by identity, so these two instances are the only values
         * used.
         */
        public static final UnitLocale Metric = new UnitLocale();
        public static final UnitLocale Imperial = new UnitLocale();

        // Convenience functions to handle distances and speed
        public static double convertKmToMiles(double km) {
            // Uses the factor 0.621, so 100 km gives 62.1 miles, while convertKmhToMph divides by
            // 1.609344, so 100 km/h gives about 62.14 mph.
            return (km * 0.621);
        }

        public static double convertKmhToMph(double kmh) {
            return (kmh / 1.609344);
        }
        
        /**
         * Reads the string preference, defaulting to and falling back on the system code 100. The
         * online code 101 is replaced by the user's distanceUnits when user info is loaded. 0
         * gives Metric and 1 gives Imperial; any other value, including 100 and an unresolved 101,
         * falls back to the device locale.
         */
        public static UnitLocale getDefault(SharedPreferences preferences, StarcomDataCache cache)
        {
            String key = String.valueOf(METRIC_PREFERENCES_KEY_SYSTEM);
            int pref = METRIC_PREFERENCES_KEY_SYSTEM;
            if (preferences != null)
                pref = Globals.parseInt(preferences.getString(METRIC_PREFERENCES_KEY, key), pref);
            if (pref == METRIC_PREFERENCES_KEY_ONLINE && cache != null && cache.userinfo != null)
                pref = cache.userinfo.distanceUnits;
            switch (pref)
            {
                case METRIC_PREFERENCES_KEY_KM:     return Metric;
                case METRIC_PREFERENCES_KEY_MILES:  return Imperial;
            }
            return getFrom(Locale.getDefault());
        }

        /**
         * Map the country of the locale to the most likely measurement system.
         * @param locale The locale whose country is used.
         * @return The measurement system that is most likely to be used in that country.
         */
        public static UnitLocale getFrom(Locale locale) {
            // Only the exact country codes US, LR and MM give Imperial; every other country gives
            // Metric.
            String country = locale.getCountry();
            if ("US".equals(country)) return UnitLocale.Imperial;
            if ("LR".equals(country)) return UnitLocale.Imperial;
            if ("MM".equals(country)) return UnitLocale.Imperial;
            return UnitLocale.Metric;
        }
    }
}
