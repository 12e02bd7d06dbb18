/*
 * Builds the popup for markers drawn by the cluster renderer by parsing the JSON that the renderer
 * stores in each marker's snippet. A snippet with a "unit" key fills the window with the unit's
 * icon, name and transmission address. A snippet with a "cluster" key shows a centred count of
 * grouped units and a click hint, and hides both images. getInfoContents returns null, so the map
 * uses only the full window built by getInfoWindow, and markers without a snippet go to the
 * parent's content builder.
 */
package com.zalnolio.olympiatracking.maps.GMapsClustering;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.zalnolio.olympiatracking.Olympia;
import com.zalnolio.olympiatracking.R;
import com.zalnolio.olympiatracking.maps.GoogleMapsFragment;
import com.zalnolio.starcomonlineservices.StarcomTransmission;
import com.zalnolio.starcomonlineservices.StarcomUnit;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements the InfoWindow of the clusterManager.
 */

public class StarcomClusterInfoWindow extends GoogleMapsFragment.StarcomInfoWindow {

    public StarcomClusterInfoWindow(LayoutInflater inflater, GoogleMapsFragment fragment) {
        super(inflater, fragment);
    }



    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {

        // A new view is inflated with no parent on each call, and the matching branch below fills
        // it in.
        View view = inflater.inflate(R.layout.infowindow_gmaps, null);
        ImageView icon = view.findViewById(R.id.imageView);
        TextView titleUi = view.findViewById(R.id.unit_name);
        TextView snippetUi = view.findViewById(R.id.unit_location);
        ImageView decoration = view.findViewById(R.id.decorationImage);

        try {
            String snippet = marker.getSnippet();
            if (snippet == null)
                return super.getInfoContents(marker);

            JSONObject container = new JSONObject(snippet);

            // Each key is tested on its own, so a snippet with neither key returns the layout with
            // nothing filled in.
            if (container.has("unit")) {
                StarcomUnit unit = StarcomUnit.fromJSON(container.getJSONObject("unit"));
                // getJSONObject throws JSONException when "transmission" is absent, and that
                // happens before any widget is set, so the view comes back unfilled.
                StarcomTransmission transmission = StarcomTransmission.fromJSON(container.getJSONObject("transmission"));

                icon.setImageResource(Olympia.UnitsIconMap.get(unit.unitIcon));
                titleUi.setText(unit.name);
                snippetUi.setText(transmission.address);
                decoration.setVisibility(View.VISIBLE);
                icon.setVisibility(View.VISIBLE);
            }
            Context context = inflater.getContext();

            if (container.has("cluster")) {
                int count = container.getInt("count");

                // setTextAlignment exists only from API 17, so older devices keep the layout's own
                // alignment.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    titleUi.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                }
                // For a count of 7, the number_units resource is formatted with 7 in the default
                // locale.
                titleUi.setText(String.format(Locale.getDefault(), context.getString(R.string.number_units), count));
                snippetUi.setText(context.getString(R.string.click_to_display_units));
                decoration.setVisibility(View.GONE);
                icon.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            // Parse errors are only logged, and the method still returns the view in whatever
            // state it reached.
            e.printStackTrace();
        }
        return view;
    }
}
