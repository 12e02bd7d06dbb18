/*
 * Wraps a unit together with either its history or its latest transmission so the cluster manager
 * can place it. Position, title and snippet are taken from the transmission and the unit, and
 * title and snippet fall back to empty strings when that data is null.
 */
package com.zalnolio.olympiatracking.maps.GMapsClustering;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.zalnolio.starcomonlineservices.StarcomTransmission;
import com.zalnolio.starcomonlineservices.StarcomUnit;
import com.zalnolio.starcomonlineservices.StarcomUnitHistory;

/**
 * This class implements the ClusterItem used in the ClusterManager.
 */

public class StarcomClusterItem implements ClusterItem {

    public final StarcomUnit unit;
    public StarcomUnitHistory history;
    public StarcomTransmission transmission;
    /**
     * The renderer reads this flag to pick the highlighted icon and to raise the marker's z-index.
     */
    public boolean isSelected;

    /**
     * This constructor leaves transmission null, so items built with it report a null position.
     */
    public StarcomClusterItem(StarcomUnit unit, StarcomUnitHistory history) {
        this.unit = unit ;
        this.history = history;
    }

    public StarcomClusterItem(StarcomUnit unit, StarcomTransmission transmission) {
        this.unit = unit ;
        this.transmission = transmission;
        isSelected = false;
    }

    @Override
    public LatLng getPosition() {
        // Without a transmission there are no coordinates to report.
        if (transmission == null)
            return null;
        else {
            return new LatLng(transmission.latitude, transmission.longitude);
        }
    }

    @Override
    public String getTitle() {
        String title = "";

        if (unit != null && unit.name != null)
            title = unit.name;

        return title;
    }

    @Override
    public String getSnippet() {
        String snippet = "";

        if (transmission != null && transmission.address != null)
            snippet = transmission.address;

        return snippet;
    }
}
