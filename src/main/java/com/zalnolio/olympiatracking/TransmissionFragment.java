package com.zalnolio.olympiatracking;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalnolio.starcomonlineservices.Globals;
import com.zalnolio.starcomonlineservices.StarcomNotification;
import com.zalnolio.starcomonlineservices.StarcomTransmission;
import com.zalnolio.starcomonlineservices.StarcomUnit;
import com.zalnolio.starcomonlineservices.StarcomUnitHistory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * Base class for map fragments. It holds the units, transmissions and message to show, and leaves
 * the drawing to subclasses.
 */
public abstract class TransmissionFragment extends Fragment {
    private static final String TAG = "MAP";
    private static final int KM = 1000;
    /**
     * 10 * 1000 * 1000 = 10,000,000. This value is compared only against simpleDistance results.
     */
    private static final int MAX_UNIT_DISTANCE = 10 * KM * KM;
    private static final int MAX_UNITS_ON_MAP = 600;

    protected StarcomNotification mMessage;
    protected StarcomUnit[] mAllUnits;
    protected List<StarcomTransmission> mAllTransmissions;
    protected StarcomUnit mMyUnit;
    protected TextView mUnitTitle;
    protected TextView mGlobalMessage;
    protected View mProgressContainer;
    protected ProgressBar mProgress;
    protected TextView mTransmissionMessage;
    protected ImageView mInfoImage;
    protected boolean mMapIsReady;
    protected boolean mDisplayUnitNumber;      // this property may not be used by all implementations

    public TransmissionCallback transmissionCallback;

    public TransmissionFragment() {
        transmissionCallback = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMapIsReady = false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The callback must be set before the fragment attaches, or onTransmissionAttached is
        // never sent.
        if(transmissionCallback != null) transmissionCallback.onTransmissionAttached(this);
    }

    public void setTransmissionCallback(TransmissionCallback callback) {
        transmissionCallback = callback;
    }

    public List<StarcomTransmission> getTransmissions() {
        return mAllTransmissions;
    }

    public void setTransmissions(List<StarcomTransmission> allTransmissions, StarcomUnit myUnit) {
        mAllTransmissions = allTransmissions;
        mMyUnit = myUnit;
        if(mUnitTitle != null && myUnit != null) {
            mUnitTitle.setText(myUnit.name);
            if(mInfoImage != null) mInfoImage.setVisibility(View.VISIBLE);
        }
    }

    public void setIncomingMessage(final StarcomNotification notification, StarcomUnit myUnit) {
        // remember the message
        mMessage = notification;

        // set the unit info display
        mMyUnit = myUnit;
        // A message clears the transmission list, so displayTransmissions skips the other units
        // and shows the message.
        mAllTransmissions = null;
        if(mUnitTitle != null && myUnit != null) mUnitTitle.setText(myUnit.name);
        if(mInfoImage != null) mInfoImage.setVisibility(View.INVISIBLE);
    }

    public void setUnits(StarcomUnit[] allUnits) {
        mAllUnits = allUnits;
    }

    public void showUnitNumbers(boolean displayUnitNumber) {
        mDisplayUnitNumber = displayUnitNumber;
    }

    /**
     *
     * @param mode index into a list of 4 colors (for drawing rainbow traces)
     * @return the selected color with the top alpha bit cleared
     */
    public static int getColor(int mode)
    {
        int rainbow = Color.BLUE;
        // For example, mode 5 gives 5 % 4 = 1, which is red. A negative mode gives a negative
        // remainder, matches no case and stays blue.
        switch(mode % 4)
        {
            case 3: rainbow = Color.YELLOW; break;
            case 2: rainbow = Color.GREEN; break;
            case 1: rainbow = Color.RED; break;
            case 0: rainbow = Color.BLUE; break;
        }

        // colors are ARGB: clear the top bit of the alpha channel to make the color semi-transparent
        rainbow = rainbow & 0x7fffffff;

        return rainbow;
    }

    protected void shareLocation(Double latitude, Double longitude) {
        // use the default share dialog to send the location
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.maps_share_location, latitude, longitude));
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, getString(R.string.maps_share_location_title)));
    }

    public void setGlobalMessage(String message) {
        // mGlobalMessage must already be bound to a view; it is not null-checked here.
        if(message == null) {
            mGlobalMessage.setText("");
        } else {
            Spanned spanned;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                spanned = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY);
            } else {
                spanned = Html.fromHtml(message);
            }
            mGlobalMessage.setText(spanned);
        }
    }

    public void setProgress(int max, int progress) {
        // A negative max or progress hides the panel. The slide-in plays only when the panel first
        // appears with progress below 5.
        if(max >= 0 && progress >= 0) {
            // show the progress bar panel
            if(mProgressContainer.getVisibility() != View.VISIBLE) {
                mProgressContainer.setVisibility(View.VISIBLE);
                if(progress < 5 && getActivity() != null) {
                    // slide in at the start of the load
                    Animation popUp = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.abc_slide_in_bottom);
                    popUp.setDuration(700);
                    mProgressContainer.startAnimation(popUp);
                }
            }

            // update the progress bar
            mProgress.setMax(max);
            mProgress.setProgress(progress);
        }
        else {
            // hide the progress panel
            if(mProgressContainer.getVisibility() != View.GONE) {
                mProgressContainer.setVisibility(View.GONE);
                if(getActivity() != null) {
                    Animation popDown = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.abc_slide_out_bottom);
                    mProgressContainer.startAnimation(popDown);
                }
            }
        }
    }

    public void setProgressMessage(String message, int color) {
        mTransmissionMessage.setText(message);
        mTransmissionMessage.setTextColor(color);
    }

    /**
     *  clear the map and add all the relevant units
     */
    public void displayTransmissions(ZoomAnimation zoom) {
        // exit if the map isn't ready
        if(!mMapIsReady) return;

        // cleanMarkersFromMap() may exit without completing
        if(!cleanMarkersFromMap()) return;

        // show all units except for the one that's associated with the current message
        StarcomTransmission messageTransmission = Globals.findTransmission(mAllTransmissions, mMyUnit);

        // fill the map with transmissions (or traces)
        Object myMarker = null;
        if(mAllUnits != null && mAllTransmissions != null) {
            // filter units to allow only the nearest few
            List<StarcomTransmission> filteredTransmissions;
            if (supportsClustering())
                filteredTransmissions = new ArrayList<>(mAllTransmissions);    // keep all items for clustering
            else
                filteredTransmissions = filterTransmissions(mAllTransmissions, messageTransmission, MAX_UNIT_DISTANCE, MAX_UNITS_ON_MAP);

            // add the filtered transmissions
            filteredTransmissions.remove(messageTransmission);
            addTransmissions(filteredTransmissions, MAX_UNITS_ON_MAP);
        }

        // display the unit's own transmission (if any)
        if(messageTransmission != null) {
            StarcomTransmission transmission = messageTransmission;
            myMarker = addTransmission(transmission, true);
            if(mMyUnit != null && mUnitTitle != null) {
                // show the unit name and the time of its transmission
                if (transmission.datetime_actual == null) {
                    mUnitTitle.setText(mMyUnit.name);
                } else {
                    mUnitTitle.setText(mMyUnit.name + " - " + Globals.starcomFriendlyDate(getContext(), transmission.datetime_actual.getTimeInMillis()));
                }
                if (mInfoImage != null) mInfoImage.setVisibility(View.VISIBLE);
            }
        }

        // finish any drawing that needs to be done once all markers have been added to the map
        finalizeItemsDisplay();

        // display the message box
        if(mMessage != null) {
            // When a message is shown, centering uses its marker instead of the unit's own
            // transmission marker.
            myMarker = showMessage(mMessage);
        }

        // zoom the map to show all units (if requested)
        if(zoom != ZoomAnimation.NoAnimation) {
            if (myMarker != null) centerMap(myMarker, zoom);
            else centerMap(mAllTransmissions, zoom);
        }
    }

    private List<StarcomTransmission> filterTransmissions(List<StarcomTransmission> transmissions, final StarcomTransmission focusTransmission, double maxDistance, int maxUnits) {
        // make sure we have enough transmissions to actually filter
        if(transmissions.size() < maxUnits)
            return new ArrayList<>(transmissions);

        // if we don't have a message transmission, randomly choose some units
        if(focusTransmission == null) {
            return filterRandom(transmissions, maxUnits);
        }

        // filter out any units that are below our threshold distance
        List<StarcomTransmission> nearby = new ArrayList<>();
        for(StarcomTransmission transmission : transmissions) {
            // measure the "distance" to the focus (use "close enough" metric with the flat earth assumption)
            double distance = simpleDistance(transmission, focusTransmission);
            // The result is not truncated here. addTransmissions caps how many are drawn.
            if(distance < maxDistance)
                nearby.add(transmission);
        }

        // sort by distance (nearest first)
        Collections.sort(nearby, new Comparator<StarcomTransmission>(){
            public int compare(StarcomTransmission s1, StarcomTransmission s2) {
                double d1 = simpleDistance(s1, focusTransmission);
                double d2 = simpleDistance(s2, focusTransmission);
                return Double.compare(d1, d2);
            }
        });

        return nearby;
    }

    /*
        filter a list of transmissions to only include random units
     */
    private List<StarcomTransmission> filterRandom(List<StarcomTransmission> transmissions, int maxUnits) {
        List<StarcomTransmission> filtered = new ArrayList<>(maxUnits);
        List<Integer> indexes = new ArrayList<>(maxUnits);

        Random rand = new Random();
        int draws = 0;
        // The number of draws is bounded by the list size, and repeats and zero coordinates use up
        // draws too. For example, 1000 items allow 1000 draws, so the result can hold fewer than
        // maxUnits items.
        while(filtered.size() < maxUnits && draws < transmissions.size()) {
            draws += 1;
            // choose a random index from the transmission list
            int randomIndex = rand.nextInt(transmissions.size());

            // check if this is a new index
            if(indexes.contains(randomIndex)) continue;

            // get the transmission at the requested index
            StarcomTransmission randomItem = transmissions.get(randomIndex);

            // skip any units that have a lat or lng of 0
            if(randomItem.longitude == 0 || randomItem.latitude == 0)
                continue;

            // add the random index/item to the list
            indexes.add(randomIndex);
            filtered.add(randomItem);
        }

        return filtered;
    }

    /*
        distance in meters between two transmissions
     */
    private double realDistance(StarcomTransmission a, StarcomTransmission b) {
        // Returns meters from Location.distanceTo. A null b gives infinity.
        if(b == null) return Double.POSITIVE_INFINITY;
        Location locA = new Location("");
        Location locB = new Location("");
        locA.setLatitude(b.latitude);
        locA.setLongitude(b.longitude);
        locB.setLatitude(a.latitude);
        locB.setLongitude(a.longitude);
        return locA.distanceTo(locB);
    }

    private double simpleDistance(StarcomTransmission a, StarcomTransmission b) {
        // The squared distance between the two points in degrees. For example, a = (3, 4) and
        // b = (0, 0) gives 25.
        double dLat = a.latitude - b.latitude;
        double dLng = a.longitude - b.longitude;
        return dLat*dLat + dLng*dLng;
    }

    /*
        add transmissions to the map
        @see addTransmission for caveats
     */
    protected int addTransmissions(List<StarcomTransmission> filteredTransmissions, int maxUnits) {
        int count = 0;
        // The limit is checked after each add, so at most maxUnits items are added, for example
        // 600 when the limit is 600.
        for(StarcomTransmission t : filteredTransmissions) {
            addTransmission(t, false);
            count += 1;

            // limit the number added to the map
            if(count >= maxUnits) break;
        }
        return count;
    }

    /*
        add a transmission to the map
        @note   if supportsClustering() is false, the number of items added must be limited to MAX_UNITS_ON_MAP
     */
    protected abstract Object addTransmission(StarcomTransmission transmission, boolean isCurrentTransmission);

    /*
        override this function to make the map show all units
        @param  myMarker the marker to center on, or the list of transmissions to show
     */
    protected abstract void centerMap(Object myMarker, ZoomAnimation zoom);

    /*
        finish any operations related to clean display. this works for both "traces" and "units".
        @return true if the operation completed, false if we need to come back to complete it
     */
    protected abstract boolean cleanMarkersFromMap();
    protected abstract boolean finalizeItemsDisplay();

    /*
        camera zoom options
     */
    public enum ZoomAnimation {
        NoAnimation,
        MoveToLocation,
        AnimateToLocation,
        AnimateNoZoom
    }

    /*
        there are two ways to implement the map display:
            - show single transmission as a trace/single marker movement
            - show multiple transmissions as a "blob" of points, possibly splitting into clusters

        this flag is used to differentiate between them
     */
    public boolean supportsClustering() { return false; }
    public boolean isClusteringEnabled() { return false; }

    public void setClusteringEnabled(boolean enabled) { }
    public abstract boolean isFragmentUsable();

    /*
    show the message
    @return the message marker in case the callee wants to select it
     */
    protected abstract Object showMessage(StarcomNotification message);

    protected abstract boolean prepareHistoryOverlay();
    protected abstract void addHistoryMarker(StarcomUnitHistory history, int colorABGR, double lastLat, double lastLong);
    protected abstract void addHistoryArrow(double lastLat, double lastLong, StarcomUnitHistory history, int colorABGR);
    protected abstract void finalizeHistoryOverlay();

    public void showHistory(List<StarcomUnitHistory> history, StarcomUnit unit) {
        // make the color "100% opaque"
        int colorABGR = getColor(0) | 0xff000000;

        // save the unit for ease when switching to transmission mode
        mMyUnit = unit;

        // mMyUnit is stored even when there is no history to draw.
        if(history == null)
            return;

        // update labels
        if(unit != null) {
            mUnitTitle.setText(unit.name);
        }
        else {
            mUnitTitle.setText("...");
        }

        // If this is called while the fragment is paused, bail and deal with it later
        if(!mMapIsReady) return;

        prepareHistoryOverlay();

        // Starting from (0, 0) makes the first point count as a move unless it lies exactly at (0,
        // 0).
        double lastLatitude = 0;
        double lastLongitude = 0;     // previous position

        int colorSelector = 0;
        int lastIgnition = -1;
        long lastArrowTime = 0;
        // index tracks the position of loc within history.
        int index = 0;

        for (StarcomUnitHistory loc : history) {
            // track the color selector
            colorABGR = getColor(colorSelector);

            // add the path point
            if (loc.latitude != lastLatitude || loc.longitude != lastLongitude) {
                addHistoryMarker(loc, colorABGR, lastLatitude, lastLongitude);
            }

            boolean farEnough = Globals.isFarEnough(lastLatitude, lastLongitude, loc.latitude, loc.longitude);
            // datetime_actual must be non-null on every history item. Because lastArrowTime starts
            // at 0, the first item always counts as too long.
            boolean tooLong = loc.datetime_actual.getTimeInMillis() - lastArrowTime > 30 * 1000;

            if (farEnough || tooLong) {
                StarcomUnitHistory nextHistoryLocation = null;         // this is the location that we want to draw an arrow to
                // loop from the one after the current to the end
                for (int i = index + 1; i < history.size(); i++) {
                    if (Globals.isFarEnough(lastLatitude, lastLongitude, history.get(i).latitude, history.get(i).longitude)) {
                        nextHistoryLocation = history.get(i);
                        break;
                    }
                }

                if (nextHistoryLocation != null) {
                    colorABGR = getColor(colorSelector);

                    // add the arrow marker
                    addHistoryArrow(loc.latitude, loc.longitude, nextHistoryLocation, colorABGR);

                    // The arrow timer resets only when an arrow is actually drawn.
                    lastArrowTime = loc.datetime_actual.getTimeInMillis();
                }
            }

            // Writes the drawn color onto the caller's history item.
            loc.int_lights = colorABGR;

            // change the rainbow on ignition ("on" - not last - "on" transitions)
            if (loc.ignition >= 0 && loc.ignition != lastIgnition) {
                if ((loc.ignition == 1) && (lastIgnition != -1)) {
                    // bump to the next color
                    colorSelector += 1;
                    colorABGR = getColor(colorSelector) | 0xff000000; // make it opaque

                    // put a point at the current location with the new color
                    addHistoryMarker(loc, colorABGR, lastLatitude, lastLongitude);
                }

                lastIgnition = loc.ignition;
            }

            index += 1;
            lastLatitude = loc.latitude;
            lastLongitude = loc.longitude;
        }

        // Redraws the final point with the latest color. A single-point history is not remarked.
        if (history.size() > 1) {
            // mark the last location
            StarcomUnitHistory loc = history.get(history.size() - 1);
            addHistoryMarker(loc, colorABGR, lastLatitude, lastLongitude);
        }

        finalizeHistoryOverlay();
    }

    public abstract void showHistoryItem(StarcomUnitHistory historyItem);

    public abstract void showSatelliteView(boolean satelliteViewEnabled);

    public abstract int getMapType();

    public abstract double getLatitude();

    public abstract double getLongitude();

    public interface TransmissionCallback {
        void onTransmissionAttached(TransmissionFragment transmission);
        void onMapClick(Double latitude, Double longitude);
        void onUnitTitleClicked(StarcomUnit unit);
        boolean onUnitClicked(StarcomUnit unit);
        boolean onHistoryClicked(StarcomUnitHistory historyItem);
        void onMapReady();
    }
}
