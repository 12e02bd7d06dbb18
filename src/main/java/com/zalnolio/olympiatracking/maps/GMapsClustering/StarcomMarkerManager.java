/*
 * Passes marker clicks to the fragment's transmissionCallback after the base MarkerManager has
 * dispatched them to its collections. Units are looked up in mMarkersCache by marker id, and
 * history arrows are looked up in mDirectionsArrowCache by the marker object. History is checked
 * before units.
 */
package com.zalnolio.olympiatracking.maps.GMapsClustering;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.collections.MarkerManager;
import com.zalnolio.olympiatracking.maps.GoogleMapsFragment;
import com.zalnolio.starcomonlineservices.StarcomUnit;
import com.zalnolio.starcomonlineservices.StarcomUnitHistory;

/**
 * This class implements the MarkerManager
 */

@SuppressWarnings("WeakerAccess")
public class StarcomMarkerManager extends MarkerManager {

    private static final String TAG = "Marker";
    private final GoogleMapsFragment fragment;

    public StarcomMarkerManager(GoogleMap map, GoogleMapsFragment fragment) {
        super(map);
        this.fragment = fragment;
    }


    @Override
    public void onInfoWindowClick(Marker marker) {
        super.onInfoWindowClick(marker);
        // The cache is keyed by the marker's id string, not by the Marker object.
        StarcomUnit unit = fragment.mMarkersCache.get(marker.getId());
        if (unit != null)
            fragment.transmissionCallback.onUnitTitleClicked(unit);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Base dispatch runs first so that cluster listeners still fire, and its result is
        // returned only when neither callback takes the click.
        boolean clusterClickHandled =  super.onMarkerClick(marker);

        StarcomUnitHistory history = fragment.mDirectionsArrowCache.get(marker);
        // Returning false when the callback handles the click lets the map's default behaviour
        // run, which moves the camera and opens the info window.
        if (history != null && fragment.transmissionCallback.onHistoryClicked(history))
            return false;

        StarcomUnit unit = fragment.mMarkersCache.get(marker.getId());
        if (unit != null && fragment.transmissionCallback.onUnitClicked(unit))
            return false;

        return clusterClickHandled;
    }
}
