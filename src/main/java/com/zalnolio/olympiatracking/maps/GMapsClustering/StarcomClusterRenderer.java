/*
 * Draws single units with icons from CarIconsFactory and writes JSON into each marker's snippet,
 * which StarcomClusterInfoWindow later parses to build its popup. Item markers carry a "unit" and
 * "transmission" pair, and cluster markers carry a "cluster" flag and a "count". Selected items
 * are drawn above unselected ones by raising their z-index.
 */
package com.zalnolio.olympiatracking.maps.GMapsClustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.zalnolio.olympiatracking.CarIconsFactory;
import com.zalnolio.starcomonlineservices.StarcomTransmission;
import com.zalnolio.starcomonlineservices.StarcomUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements the ClusterRenderer used in the ClusterManager.
 */

public class StarcomClusterRenderer extends DefaultClusterRenderer<StarcomClusterItem> {

    private final Context context;

    public StarcomClusterRenderer(Context context, GoogleMap map, ClusterManager<StarcomClusterItem> manager) {
        super(context, map, manager);
        this.context = context;
    }

    @Override
    protected void onBeforeClusterItemRendered(StarcomClusterItem item, MarkerOptions options){

        StarcomUnit unitShown = item.unit;
        StarcomTransmission transmissionShown = item.transmission;
        boolean isSelected = item.isSelected;

        options.icon(getIconForImage(unitShown, transmissionShown, isSelected));
        // Centring the anchor places the middle of the icon on the position instead of its bottom
        // edge.
        options.anchor(0.5f, 0.5f);

        // MarkerOptions defaults to z-index 0, so a selected marker at 2 is drawn over overlapping
        // unselected ones.
        if (isSelected)
            options.zIndex(2.0f);

        JSONObject container = new JSONObject();
        // The snippet is set only after both puts succeed, so a null transmission throws a
        // NullPointerException here and leaves the snippet unset, which sends the info window to
        // its parent's fallback.
        try {
            container.put("unit", item.unit.toJSON());
            container.put("transmission", item.transmission.toJSON());
            options.snippet(container.toString());

        } catch (NullPointerException|JSONException e) {
            e.printStackTrace();
        }
    }

    private BitmapDescriptor getIconForImage(StarcomUnit unit, StarcomTransmission transmission, boolean selected) {
        CarIconsFactory factory = CarIconsFactory.getInstance();
        return factory.getBitmap(context, unit, transmission, selected);
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<StarcomClusterItem> cluster, MarkerOptions markerOptions) {
        // The base class supplies the cluster icon first, and the snippet is added afterwards.
        super.onBeforeClusterRendered(cluster, markerOptions);

        JSONObject container = new JSONObject();
        try {
            container.put("cluster", 1);
            // A cluster of 7 items gives the snippet {"cluster":1,"count":7}.
            container.put("count", cluster.getSize());
            markerOptions.snippet(container.toString());
        } catch (NullPointerException|JSONException e) {
            e.printStackTrace();
        }
    }
}
