/*
 * Keeps the map in step with the server. onCreate fills the map fragment from the disk cache.
 * While the screen is resumed, the reload timer fetches the units and then their last
 * transmissions, in that order, and hands both to the fragment. Every failure goes through one
 * error listener: a stale session opens the login screen, and anything else shows a toast. The
 * chosen unit is shared state; selectUnit saves it to preferences for the next onCreate, and the
 * map, the unit chooser and the history report all read it.
 */
package com.zalnolio.olympiatracking;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalnolio.olympiatracking.DialogFragments.ChooseUnitFragment;
import com.zalnolio.olympiatracking.Reports.ActivityReportShow;
import com.zalnolio.starcomonlineservices.Globals;
import com.zalnolio.starcomonlineservices.StarcomDataCache;
import com.zalnolio.starcomonlineservices.StarcomRequest;
import com.zalnolio.starcomonlineservices.StarcomTransmission;
import com.zalnolio.starcomonlineservices.StarcomUnit;
import com.zalnolio.starcomonlineservices.StarcomUnitHistory;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * Main screen: the user's units at their last positions on the map fragment, refreshed every
 * Globals.RELOAD_TIMEOUT, and the way to the other screens through the options menu.
 */
public class MapActivity extends AppCompatActivity implements TransmissionFragment.TransmissionCallback {
    /**
     * Tag on every request this screen sends, so onPause can cancel all of them with one call.
     */
    private static final String TAG = "MAP";

    /**
     * Null until a unit is restored or chosen; passed with the transmissions to the map fragment
     * and as extras to the history report.
     */
    public StarcomUnit mCurrentUnit;
    private StarcomDataCache mCache;
    private TransmissionFragment mMapFragment;
    /**
     * Set once the notification subscription has been sent, so it goes out at most once per
     * activity instance rather than on every reload.
     */
    private boolean mSubscribed;

    /**
     * Fires reload(); onResume and the reload menu action arm it, and onPause stops it.
     */
    private final SimpleTimer mReloadTimer = new SimpleTimer() {
        @Override
        public void onTimer() {
            reload();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // The cache belongs to the application object, so it outlives this activity and is the
        // same one on every recreation.
        mCache = ((Olympia) getApplication()).cache;
        // Show what is cached first; the timer fetches fresh data as soon as the screen resumes.
        try {
            mCache.loadUserFromDisk();
            mCache.loadUnitsFromDisk();
            mCache.loadTransmissionsFromDisk();
        } catch (JSONException | IOException e) {
            // Nothing cached yet
        }
        SharedPreferences prefs = Globals.getPreferences(this);
        // The -1 defaults are read back when selectUnit has never saved a unit.
        mCurrentUnit = mCache.findUnit(prefs.getInt(Globals.LAST_UNIT_TYPE, -1), prefs.getLong(Globals.LAST_UNIT_ID, -1));

        // After a configuration change the fragment manager restores the map fragment under this
        // tag, so a new one is made only on first creation.
        mMapFragment = (TransmissionFragment) getSupportFragmentManager().findFragmentByTag("themap");
        if (mMapFragment == null) {
            mMapFragment = OlympiaTransmissionFragment.instance(mCache.userinfo, true, this, true);
            // The commit runs later, so the callback and the data below are set before it attaches.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, mMapFragment, "themap").commit();
        }
        // Runs for a new and a restored fragment alike, because the callback and data set here
        // belong to this activity instance.
        mMapFragment.setTransmissionCallback(this);
        mMapFragment.setUnits(mCache.units);
        mMapFragment.setTransmissions(mCache.lastTransmissions, mCurrentUnit);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so a change made in the settings screen shows as soon as the user
        // returns.
        mMapFragment.showUnitNumbers(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("displayUnitNumber", false));
        // Armed on resume and not in onCreate, so nothing reloads while the screen is in the
        // background.
        mReloadTimer.startTimer(Globals.RELOAD_TIMEOUT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mReloadTimer.stopTimer();
        // Cancelled Volley requests deliver no response, so no listener touches the map after the
        // screen has paused.
        StarcomRequest.cancelAll(TAG);
    }

    /** Shows the load's progress on the map, once the map has its views; negative values hide it. */
    private void showProgress(int max, int progress) {
        if (mMapFragment.getView() != null) mMapFragment.setProgress(max, progress);
    }

    /**
     * Fetches the units, then their last positions, and redraws the map.
     */
    private void reload() {
        // Progress runs in two steps: 0 of 2 at the start, 1 of 2 once the units arrive, and
        // hidden with -1 when the transmissions arrive or either request fails.
        showProgress(2, 0);
        StarcomRequest.units(TAG, new Response.Listener<StarcomUnit[]>() {
            @Override
            public void onResponse(StarcomUnit[] units) {
                mMapFragment.setUnits(units);
                showProgress(2, 1);
                // The notification subscription follows the units the user has now.
                if (!mSubscribed && NotificationsBackend.getRegistrationID(MapActivity.this) != null) {
                    // Set before the call, so a JSONException while building the request is not
                    // retried on later reloads.
                    mSubscribed = true;
                    try {
                        new NotificationsBackend((Olympia) getApplication()).notifySet();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Transmissions are fetched only after the units arrive, so the map already holds
                // the units they refer to when it draws them.
                StarcomRequest.transmissions(TAG, new Response.Listener<List<StarcomTransmission>>() {
                    @Override
                    public void onResponse(List<StarcomTransmission> transmissions) {
                        showProgress(-1, -1);
                        // mCurrentUnit is read when the response comes back, so a unit chosen
                        // while the request was out is kept.
                        mMapFragment.setTransmissions(transmissions, mCurrentUnit);
                        // Periodic refreshes use NoAnimation, selectUnit uses AnimateToLocation
                        // and the first draw after onMapReady uses MoveToLocation.
                        mMapFragment.displayTransmissions(TransmissionFragment.ZoomAnimation.NoAnimation);
                    }
                }, mErrorListener);
            }
        }, mErrorListener);
    }

    private final Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            showProgress(-1, -1);
            // Starts from the HTTP status, or 0 when no response came back. A StarcomVolleyError's
            // API error code then replaces it, and only that code is compared with the two session
            // errors below.
            int code = error.networkResponse != null ? error.networkResponse.statusCode : 0;
            if (error instanceof StarcomRequest.StarcomVolleyError) {
                code = ((StarcomRequest.StarcomVolleyError) error).getErrorCode();
            }
            // A stale session needs a new login.
            if (code == StarcomRequest.APIERROR_NO_MATCHING_SESSION || code == StarcomRequest.APIERROR_SESSION_EXPIRED) {
                Olympia.startLoginActivity(MapActivity.this, error.getMessage());
            } else {
                // Any other code, including 0 when there was no response at all, only shows a
                // toast.
                Toast.makeText(MapActivity.this, R.string.cannot_connect_to_server, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Saves the unit under the same preference keys onCreate reads, then redraws the cached
     * transmissions around it with an animated move; the map's unit click and the unit chooser
     * both call it.
     */
    public void selectUnit(StarcomUnit unit) {
        mCurrentUnit = unit;
        // apply() writes in the background, while mCurrentUnit already holds the choice in memory.
        Globals.getPreferences(this).edit()
                .putInt(Globals.LAST_UNIT_TYPE, unit.unitType)
                .putLong(Globals.LAST_UNIT_ID, unit.unitNumber)
                .apply();
        mMapFragment.setTransmissions(mCache.lastTransmissions, unit);
        mMapFragment.displayTransmissions(TransmissionFragment.ZoomAnimation.AnimateToLocation);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_reload:
                // A manual reload is done by restarting the timer, the same way onResume does.
                mReloadTimer.startTimer(Globals.RELOAD_TIMEOUT);
                return true;
            case R.id.action_choose_unit:
                ChooseUnitFragment.create(mCache.units, mCache.lastTransmissions, mCurrentUnit, null, new ChooseUnitFragment.Result() {
                    @Override
                    public void ChooseUnitFragmentClosed(boolean selected, StarcomUnit unit, boolean toggleUnit) {
                        // Closing without a choice, or with a null unit, keeps the current unit;
                        // toggleUnit is not used on this screen.
                        if (selected && unit != null) selectUnit(unit);
                    }
                }).show(getSupportFragmentManager(), "UnitChooseDialog");
                return true;
            case R.id.action_notifications:
                startActivity(new Intent(this, ActivityNotificationsList2.class));
                return true;
            case R.id.action_history:
                // The report asks for its settings when there is no history file.
                mCache.removeCachedFile(StarcomDataCache.HISTORY_JSON);
                intent = new Intent(this, ActivityReportShow.class);
                // With no current unit the report is started without unit extras.
                if (mCurrentUnit != null) {
                    intent.putExtra(Globals.LAST_UNIT_TYPE, mCurrentUnit.unitType);
                    intent.putExtra(Globals.LAST_UNIT_ID, mCurrentUnit.unitNumber);
                }
                startActivityForResult(intent, Globals.ACTIVITY_HISTORY_REPORT_SETTINGS);
                return true;
            case R.id.action_add_unit:
                startActivityForResult(new Intent(this, ActivityAddUnit.class), Globals.ACTIVITY_ADD_UNIT);
                return true;
            case R.id.action_settings:
                startActivityForResult(new Intent(this, SettingsActivity.class), Globals.ACTIVITY_SETTINGS);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The fragment's attach and map-click events need nothing from this screen.
     */
    @Override
    public void onTransmissionAttached(TransmissionFragment transmission) {
    }

    @Override
    public void onMapClick(Double latitude, Double longitude) {
    }

    @Override
    public void onUnitTitleClicked(StarcomUnit unit) {
        // A tap on a unit's title opens its transmissions dialog, which reads from the shared
        // cache.
        new TransmissionsDialog(this, unit, mCache).show();
    }

    @Override
    public boolean onUnitClicked(StarcomUnit unit) {
        selectUnit(unit);
        return true;
    }

    @Override
    public boolean onHistoryClicked(StarcomUnitHistory historyItem) {
        // Returns false: this screen does not take over history item clicks.
        return false;
    }

    @Override
    public void onMapReady() {
        // The satellite setting and the first move to the transmissions can only be applied once
        // the map reports it is ready.
        mMapFragment.showSatelliteView(Globals.getPreferences(this).getBoolean(Globals.SHOW_SATELLITE, false));
        mMapFragment.displayTransmissions(TransmissionFragment.ZoomAnimation.MoveToLocation);
    }
}
