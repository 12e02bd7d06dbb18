/*
 * Shows a dialog with a unit's latest details from the server and reloads them every ten seconds
 * while the dialog is started. onCreate wires the buttons and list, holds the share and commands
 * buttons disabled until a response arrives, and sends the first request; onStart and onStop post
 * and remove a self-repeating runnable on a handler. Each response is parsed by
 * UnitDetailsAdapter, which returns the unit's location and health block; the listener uses it to
 * update the cached transmission's coordinates, set permission-dependent buttons and show the
 * health icon. A failed request or unparsable reply replaces the list with a single message, and
 * the share menu offers either a text summary or a map view of the cached position.
 */
package com.zalnolio.olympiatracking;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalnolio.olympiatracking.commands.CommandsActivity;
import com.zalnolio.starcomonlineservices.Globals;
import com.zalnolio.starcomonlineservices.StarcomDataCache;
import com.zalnolio.starcomonlineservices.StarcomRequest;
import com.zalnolio.starcomonlineservices.StarcomTransmission;
import com.zalnolio.starcomonlineservices.StarcomUnit;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

public class TransmissionsDialog extends Dialog {

    /**
     * Delay in milliseconds before the first periodic reload in onStart and between each reload
     * after that.
     */
    private static final int RELOAD_TIMEOUT = 10000;
    private static final String TAG = "TransmissionsDialog";

    /**
     * Unit being shown; its number and type go into every request and into the extras passed to
     * CommandsActivity.
     */
    private final StarcomUnit mUnit;
    private ExpandableListView mList;
    private UnitDetailsAdapter mAdapter;
    private ProgressBar mProgressBar;
    /**
     * Shared cache supplying the user's permissions and the unit's last transmission, whose
     * coordinates the response listener overwrites with newer ones.
     */
    private final StarcomDataCache mCache;
    /**
     * Stays true until the first parsed response, so group 0 is expanded once and a later collapse
     * by the user is not undone by reloads.
     */
    private boolean mFirstUpdate;

    public TransmissionsDialog(Context context, StarcomUnit unit, StarcomDataCache cache) {
        super(context);
        mUnit = unit;
        mCache = cache;
        mFirstUpdate = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseAnalytics.getInstance(getContext()).logEvent(Globals.EVENT_UNIT_DETAILS, null);

        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.transmissions_dialog);

        ImageButton okButton = findViewById(android.R.id.closeButton);
        ImageButton shareButton = findViewById(R.id.share_unit_details);
        ImageButton commandsButton = findViewById(R.id.commands_button);
        mList = findViewById(R.id.expandableListView);
        mProgressBar = findViewById(R.id.progressBar);
        // The tag of this view later carries the health message that onUnitStatusClicked displays.
        mUnitStatusView = findViewById(R.id.unitStatusIcon);
        mUnitStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUnitStatusClicked(v);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkClicked();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareClicked(v);
            }
        });

        commandsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCommandsClicked();
            }
        });

        mAdapter = new UnitDetailsAdapter(getContext());
        mList.setAdapter(mAdapter);

        setTitle(mUnit.name);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, Olympia.UnitsIconMap.get(mUnit.unitIcon));

        // Hide the commands button only when permissions are known and both are denied; otherwise
        // leave it disabled until the response listener rechecks permissions. With null userinfo
        // it stays disabled here and is hidden on the first response.
        if ((mCache.userinfo != null) && (!mCache.userinfo.allowCommands) && (!mCache.userinfo.allowStatus)) {
            commandsButton.setVisibility(View.GONE);
        } else {
            commandsButton.setEnabled(false);
        }
        // Sharing waits for a response because getStatusAsText returns null while the adapter
        // holds no detail rows.
        shareButton.setEnabled(false);

        getWindow().setGravity(Gravity.CENTER);

        // Load immediately; the repeating reloads are scheduled separately in onStart.
        refreshTransmissions();
    }

    /**
     * Opens the commands screen for this unit, identified by its type and number extras.
     */
    private void onCommandsClicked() {
        Intent intent = new Intent(getContext(), CommandsActivity.class);
        intent.putExtra(Globals.LAST_UNIT_TYPE, mUnit.unitType);
        intent.putExtra(Globals.LAST_UNIT_ID, mUnit.unitNumber);
        getContext().startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The runnable reposts itself after each run, so this one post starts the whole reload
        // cycle.
        mUpdatesHandler.postDelayed(mUpdatesRunnable, RELOAD_TIMEOUT);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes the pending runnable so no new requests are sent while stopped; onStart posts it
        // again. Requests already sent can still deliver responses.
        mUpdatesHandler.removeCallbacks(mUpdatesRunnable);
    }

    private void onOkClicked() {
        dismiss();
    }

    /**
     * Builds a popup anchored to the share button; the click positions follow PopupAdapter's item
     * order, 0 for sharing text and 1 for the map.
     */
    private void onShareClicked(View v) {
        final Context ctx = getContext();
        PopupAdapter adapter = new PopupAdapter(ctx);
        final ListPopupWindow listPopupWindow = new ListPopupWindow(ctx);
        // ListPopupWindow takes this width in pixels, not dp.
        listPopupWindow.setWidth(800);
        listPopupWindow.setAnchorView(v);
        listPopupWindow.setAdapter(adapter);
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listPopupWindow.dismiss();
                switch (position) {
                    case 0:
                        doShareStatus();
                        break;
                    case 1:
                        // Reads the cached transmission, whose coordinates the response listener
                        // keeps in step with the latest parsed data.
                        StarcomTransmission lastEvent = mCache.findTransmission(mUnit);
                        // Builds a geo URI with a labelled query; for latitude 32.1, longitude
                        // 34.8 and name "Truck 1" it yields geo:32.1,34.8?q=32.1,34.8(Truck%201).
                        // Encoding the name keeps spaces and parentheses from breaking the query.
                        String urlString = "geo:" + lastEvent.latitude + "," +
                                lastEvent.longitude +
                                "?q=" + lastEvent.latitude + "," + lastEvent.longitude + "(" + Uri.encode(mUnit.name) + ")";
                        Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                        try {
                            ctx.startActivity(mapsIntent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(ctx, ctx.getString(R.string.no_mapping_application), Toast.LENGTH_SHORT).show();
                        }
                        break;

                }
            }
        });
        listPopupWindow.show();
    }

    /**
     * Shares the adapter's plain-text summary through a chooser and logs a share event; when the
     * adapter has no detail rows the content is null and nothing happens.
     */
    private void doShareStatus() {
        String content = mAdapter.getStatusAsText(mUnit);

        if (content != null) {

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "unit details");
            FirebaseAnalytics.getInstance(getContext()).logEvent(FirebaseAnalytics.Event.SHARE, bundle);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, content);
            intent.setType("text/plain");
            getContext().startActivity(Intent.createChooser(intent, getContext().getString(R.string.unit_share_title)));
        }
    }

    /**
     * Shows the health message stored in the icon's tag together with the icon's current drawable.
     */
    public void onUnitStatusClicked(View view) {
        String statusText = (String) view.getTag();
        Log.d(TAG, statusText);
        ImageView imageView = (ImageView) view;
        new AlertDialog.Builder(getContext())
                .setNegativeButton(android.R.string.ok, null)
                .setMessage(statusText)
                .setIcon(imageView.getDrawable())
                .show();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the dialog, so the
     * reload runnable runs on that thread.
     */
    private final Handler mUpdatesHandler = new Handler();
    /**
     * Reloads and then schedules itself again, repeating until onStop removes it.
     */
    private final Runnable mUpdatesRunnable = new Runnable() {
        @Override
        public void run() {
            refreshTransmissions();
            mUpdatesHandler.postDelayed(this, RELOAD_TIMEOUT);
        }
    };
    private ImageView mUnitStatusView;

    /**
     * Requests the unit's details with the local UTC offset in whole hours, taken at the current
     * instant so daylight saving counts. Integer division drops fractions: UTC+5:30 gives 19800000
     * / 3600000 = 5, and UTC-3 gives -3.
     */
    private void refreshTransmissions() {
        TimeZone tz = TimeZone.getDefault();
        Calendar calendar = GregorianCalendar.getInstance(tz);
        int offsetInMillis = tz.getOffset(calendar.getTimeInMillis());
        int offsetHours = (offsetInMillis / 3600000);

        // The bar is shown for each request and hidden only after a response parses.
        mProgressBar.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        params.put("unitnumber", String.valueOf(mUnit.unitNumber));
        params.put("unittype", String.valueOf(mUnit.unitType));
        params.put("tz", String.valueOf(offsetHours));
        StarcomRequest.request(TAG, "get_unit_info", params, mResponseListener, mErrorListener);
    }

    /**
     * Applies a successful reply: refreshes the list, syncs the cached coordinates, updates
     * buttons and sets the health icon.
     */
    private final Response.Listener<String> mResponseListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                JSONArray resp = new JSONArray(response);
                // The old cached transmission is read before parsing so its coordinates can be
                // compared with the new ones.
                StarcomTransmission oldLocation = mCache.findTransmission(mUnit);
                // loadFromJson replaces the adapter's groups and rows and returns the "data"
                // block; the notify call redraws the list from them.
                StarcomTransmission newLocation = mAdapter.loadFromJson(resp);
                mAdapter.notifyDataSetChanged();
                if (mFirstUpdate) {
                    mList.expandGroup(0);
                    mFirstUpdate = false;
                }
                mProgressBar.setVisibility(View.INVISIBLE);
                // An update is needed when either transmission is missing or the coordinates
                // differ; the cached entry's coordinates are copied over only when both exist.
                boolean needsUpdate = (oldLocation == null) || (newLocation == null);
                if ((!needsUpdate) && (oldLocation != null) && (newLocation != null)) {
                    if ((oldLocation.latitude != newLocation.latitude) ||
                            (oldLocation.longitude != newLocation.longitude)) {
                        // moved!
                        needsUpdate = true;
                    }
                }
                if (needsUpdate) {
                    if ((oldLocation != null) && (newLocation != null))  {
                        oldLocation.latitude = newLocation.latitude;
                        oldLocation.longitude = newLocation.longitude;
                        String msg = String.format("Should update location, moved from %5.3f:%5.3f to %5.3f:%5.3f",
                                oldLocation.latitude,
                                oldLocation.longitude,
                                newLocation.latitude,
                                newLocation.longitude);
                        Log.d(TAG, msg);
                    }
                }

                // If has permission, allow to enter commands.
                ImageButton commandsButton = findViewById(R.id.commands_button);
                // Permissions are rechecked on each response: the button is enabled if either is
                // granted, otherwise removed from the layout.
                if (mCache.userinfo != null && (mCache.userinfo.allowCommands || mCache.userinfo.allowStatus)) {
                    commandsButton.setEnabled(true);
                } else {
                    commandsButton.setVisibility(View.GONE);
                }
                // Any parsed response makes the status text available, so sharing is enabled.
                findViewById(R.id.share_unit_details).setEnabled(true);

                // A health of -1, the adapter's default when the key is absent, hides the icon; 0
                // shows a steady OK icon, 1 a blinking bad icon, and any other value hides it.
                if ((newLocation != null) && (newLocation.health != -1)) {
                    mUnitStatusView.setVisibility(View.VISIBLE);
                    mUnitStatusView.setTag(newLocation.healthMessage);
                    switch (newLocation.health) {
                        case 0:
                            // ok.
                            mUnitStatusView.setImageResource(R.drawable.ic_unit_status_ok);
                            mUnitStatusView.clearAnimation();
                            break;
                        case 1:
                            // bad, blink the icon.
                            mUnitStatusView.setImageResource(R.drawable.ic_unit_status_bad);
                            // Fades from transparent to opaque over one second and repeats until
                            // another health value clears it.
                            Animation blink = new AlphaAnimation(0, 1);
                            blink.setInterpolator(new AccelerateInterpolator());
                            blink.setDuration(1000);
                            blink.setRepeatCount(Animation.INFINITE);
                            mUnitStatusView.setAnimation(blink);

                            break;
                        case -1:
                        default:
                            mUnitStatusView.setVisibility(View.INVISIBLE);
                            mUnitStatusView.clearAnimation();
                            break;
                    }
                } else {
                    mUnitStatusView.setVisibility(View.INVISIBLE);
                }
            } catch (JSONException e) {
                // The adapter clears its lists and shows this message as its only group.
                mAdapter.setErrorMessage(getContext().getString(R.string.bad_response_from_server));
                mAdapter.notifyDataSetChanged();
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles network or server failures by logging and showing the connection message as the
     * list's only group.
     */
    private final Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d(TAG, "ERROR: " + error.getMessage());
            mAdapter.setErrorMessage(getContext().getString(R.string.cannot_connect_to_server));
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Supplies the two share-menu entries; their order must match the switch in onShareClicked,
     * and getView picks the share icon for position 0 and the directions icon for any other.
     */
    private class PopupAdapter extends ArrayAdapter<String> {

        PopupAdapter(Context ctx) {
            super(ctx, R.layout.share_list_item, android.R.id.text1);

            add(ctx.getString(R.string.unit_share_title));
            add(ctx.getString(R.string.unit_details_navigate_to));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);

            ImageView imageView = v.findViewById(R.id.imageView);
            switch (position) {
                case 0:
                    imageView.setImageResource(android.R.drawable.ic_menu_share);
                    break;

                default:
                    imageView.setImageResource(R.drawable.ic_directions_black_24dp);
                    break;
            }
            return v;
        }
    }
}
