package com.zalnolio.olympiatracking.maps;

import com.mapbox.mapboxsdk.overlay.PathOverlay;

/**
 * One coloured segment of a history path on the Mapbox map.
 */
public class PathOverlayFixed extends PathOverlay {

    public PathOverlayFixed(int color, float width) {
        super(color, width);
    }
}
