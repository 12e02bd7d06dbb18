/*
 * Shows unit transmissions on a Google map through two cluster managers that share one marker
 * manager. One manager holds the currently selected unit and the other holds all other units, each
 * with its own renderer. Transmissions are added one at a time or in bulk. finalizeItemsDisplay
 * then reclusters both managers, and cleanMarkersFromMap empties them. Click handlers select a
 * unit, open its info window, forward history and title clicks to the transmission callback, or
 * let the user pick one of a cluster's units to open its transmissions dialog. Clustering is
 * toggled through the general renderer's minimum cluster size.
 */
package com.zalnolio.olympiatracking.maps;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.collections.MarkerManager;
import com.zalnolio.olympiatracking.DialogFragments.ChooseUnitFragment;
import com.zalnolio.olympiatracking.MapActivity;
import com.zalnolio.olympiatracking.Olympia;
import com.zalnolio.olympiatracking.TransmissionsDialog;
import com.zalnolio.olympiatracking.maps.GMapsClustering.StarcomClusterInfoWindow;
import com.zalnolio.olympiatracking.maps.GMapsClustering.StarcomClusterItem;
import com.zalnolio.olympiatracking.maps.GMapsClustering.StarcomClusterRenderer;
import com.zalnolio.starcomonlineservices.Globals;
import com.zalnolio.starcomonlineservices.StarcomNotification;
import com.zalnolio.starcomonlineservices.StarcomTransmission;
import com.zalnolio.starcomonlineservices.StarcomUnit;

import java.util.ArrayList;
import java.util.List;

public class GMapCluster extends GoogleMapsFragment implements ClusterManager.OnClusterClickListener<StarcomClusterItem>,
        ClusterManager.OnClusterInfoWindowClickListener<StarcomClusterItem>,
        ClusterManager.OnClusterItemClickListener<StarcomClusterItem>,
        ClusterManager.OnClusterItemInfoWindowClickListener<StarcomClusterItem> {

    private static final String TAG = "CLUSTER";
    /**
     * Holds only items of the current unit, which are drawn by their own renderer apart from the
     * general manager's.
     */
    private ClusterManager<StarcomClusterItem> mClusterManagerSelected;
    private StarcomClusterRenderer mClusterRendererSelected;
    private ClusterManager<StarcomClusterItem> mClusterManager;
    private StarcomClusterRenderer mClusterRenderer;
    private MapActivity mMapActivity;

    @Override
    public boolean supportsClustering() {
        return true;
    }

    @Override
    public void setupTheMap(final GoogleMap map, boolean invokeCallback) {
        // False is passed so that readiness is signalled at the end of this method, after the
        // cluster managers and listeners exist.
        super.setupTheMap(map, false);

        final Context context = mMapView.getContext();
        // One MarkerManager backs both cluster managers, so the single info-window click listener
        // set below reaches whichever collection owns the clicked marker.
        MarkerManager markerManager = new MarkerManager(mGoogleMap);
        this.mClusterManagerSelected = new ClusterManager<>(context, mGoogleMap, markerManager);
        this.mClusterRendererSelected = new StarcomClusterRenderer(context, mGoogleMap, mClusterManagerSelected);
        this.mClusterManagerSelected.setRenderer(mClusterRendererSelected);
        this.mClusterManager = new ClusterManager<>(context, mGoogleMap, markerManager);
        this.mClusterRenderer = new StarcomClusterRenderer(context, mGoogleMap, mClusterManager);
        this.mClusterManager.setRenderer(mClusterRenderer);

        mGoogleMap.setOnInfoWindowClickListener(markerManager);
        mMapActivity = ((MapActivity)getActivity());
        // When the fragment is detached, the managers exist but get no listeners or info window
        // adapter, and the ready callback is not fired.
        if(mMapActivity == null) {
            return; // activity is detached
        }
        LayoutInflater inflater = mMapActivity.getLayoutInflater();
        StarcomClusterInfoWindow infoWindow = new StarcomClusterInfoWindow(inflater, this);
        mGoogleMap.setInfoWindowAdapter(infoWindow);
        //set the InfoWindowAdapter for it
        mClusterManagerSelected.getMarkerCollection().setInfoWindowAdapter(infoWindow);
        mClusterManagerSelected.getClusterMarkerCollection().setInfoWindowAdapter(infoWindow);
        mClusterManagerSelected.setOnClusterClickListener(this);
        mClusterManagerSelected.setOnClusterInfoWindowClickListener(this);
        mClusterManagerSelected.setOnClusterItemClickListener(this);
        mClusterManagerSelected.setOnClusterItemInfoWindowClickListener(this);
        mClusterManager.getMarkerCollection().setInfoWindowAdapter(infoWindow);
        mClusterManager.getClusterMarkerCollection().setInfoWindowAdapter(infoWindow);
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterInfoWindowClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);

        if (transmissionCallback != null && invokeCallback) {
            transmissionCallback.onMapReady();
        }
    }

    @Override
    public boolean onClusterClick(Cluster<StarcomClusterItem> cluster) {
        // Returning false leaves the map's default handling of the cluster click in place.
        return false;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<StarcomClusterItem> cluster) {
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if(activity == null) return;   //Activity is detached

        // Copies the cluster's units into an array for the chooser. A unit can appear more than
        // once if several items carry it.
        StarcomUnit[] units = new StarcomUnit[cluster.getItems().size()];
        int i = 0;
        for(StarcomClusterItem item : cluster.getItems()) {
            units[i] = item.unit;
            i++;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        final Olympia app = (Olympia)activity.getApplication();
        ChooseUnitFragment chooser = ChooseUnitFragment.create(units, new ChooseUnitFragment.Result() {
            @Override
            public void ChooseUnitFragmentClosed(boolean validated, StarcomUnit selectedUnit, boolean toggleUnit) {
                // A cancelled chooser does nothing, and toggleUnit is not used.
                if(!validated) return;
                TransmissionsDialog dialog = new TransmissionsDialog(activity, selectedUnit, app.cache);
                dialog.show();
                FirebaseAnalytics.getInstance(app.getApplicationContext()).logEvent(Globals.EVENT_SHOW_TRANSMISSIONS, null);
            }
        });
        chooser.show(fm, "UnitChooseDialog");
    }

    @Override
    protected Object addTransmission(StarcomTransmission transmission, boolean isCurrentTransmission) {
        // Returns null before setupTheMap has created the managers.
        if(mClusterManager == null) return null;

        StarcomUnit unit = Globals.findUnit(mAllUnits, transmission);
        // The current unit's item goes to the selected manager and any other unit's item goes to
        // the general one. As the existing note says, the other manager is then asked to remove
        // the item so it ends up in one collection. The item's position is returned.
        if(unit.equals(mMapActivity.mCurrentUnit)) {
            StarcomClusterItem item = new StarcomClusterItem(unit, transmission);
            item.isSelected = true;
            mClusterManagerSelected.addItem(item);
            mClusterManager.removeItem(item); //let is choose the right colection, first remove and add again
            return item.getPosition();
        } else {
            StarcomClusterItem item = new StarcomClusterItem(unit, transmission);
            mClusterManager.addItem(item);
            mClusterManagerSelected.removeItem(item); //let is choose the right colection, first remove and add again
            return item.getPosition();

        }
    }

    @Override
    protected int addTransmissions(List<StarcomTransmission> transmissions, int maxUnits) {
        // Returns 0 before setupTheMap has created the managers.
        if(mClusterManager == null) return 0;

        // Transmissions whose unit is not in mAllUnits are skipped, so the returned count can be
        // below transmissions.size(). All items go to the general manager.
        List<StarcomClusterItem> items = new ArrayList<>(transmissions.size());
        for (int i = 0; i < transmissions.size(); i++) {
            StarcomTransmission transmission = transmissions.get(i);
            StarcomUnit unit = Globals.findUnit(mAllUnits, transmission);
            if (unit == null) {
                continue;
            }
            StarcomClusterItem item = new StarcomClusterItem(unit, transmission);
            items.add(item);
        }
        // Items are only added here; they appear once finalizeItemsDisplay reclusters.
        mClusterManager.addItems(items);
        return items.size();
    }

    @Override
    protected boolean finalizeItemsDisplay() {
        if (mClusterManagerSelected != null) {
            // Both managers are reclustered so that added or removed items show up. The method
            // always reports true.
            mClusterManagerSelected.cluster();
        }
        if (mClusterManager != null) {
            mClusterManager.cluster();
        }

        return true;
    }

    @Override
    protected boolean cleanMarkersFromMap() {
        // If the parent could not clear its markers, the cluster items are kept and false is
        // returned.
        if(!super.cleanMarkersFromMap()) {
            return false;
        }
        // Both managers are cleared only when both exist, that is, after setupTheMap.
        if(mClusterManager != null && mClusterManagerSelected != null) {
            mClusterManager.clearItems();
            mClusterManagerSelected.clearItems();
        }
        return true;
    }

    @Override
    public boolean onClusterItemClick(StarcomClusterItem clusterItem) {
        // A history item is forwarded to the callback. An item that carries a unit selects it when
        // it is not current and opens its info window.
        if(clusterItem.history != null) {
            transmissionCallback.onHistoryClicked(clusterItem.history);
        }
        if(clusterItem.unit != null) {
            if(!clusterItem.unit.equals(mMapActivity.mCurrentUnit)) {
                mMapActivity.selectUnit(clusterItem.unit);
            }
            // The marker may belong to either renderer, depending on which manager holds the item,
            // so the general renderer is tried first.
            Marker marker = mClusterRenderer.getMarker(clusterItem);
            if(marker == null) {
                marker = mClusterRendererSelected.getMarker(clusterItem);
            }
            if(marker != null) {
                marker.showInfoWindow();
            }
        }
        // Returning false keeps the map's default click handling.
        return false;
    }

    @Override
    public void onClusterItemInfoWindowClick(StarcomClusterItem clusterItem) {
        StarcomUnit unit = clusterItem.unit;
        // Forwards the item's unit to the callback without selecting it.
        transmissionCallback.onUnitTitleClicked(unit);
    }

    @Override
    public void setClusteringEnabled(boolean clusteringEnabled) {
        if(this.mClusterRenderer != null) {
            if(clusteringEnabled) {
                // Only the general renderer changes; the selected unit's renderer keeps its own
                // minimum. A minimum of 20000 means only groups of at least that many markers are
                // clustered, so in practice each marker shows on its own.
                this.mClusterRenderer.setMinClusterSize(1);
            } else {
                this.mClusterRenderer.setMinClusterSize(20000);
            }
        }
    }

    @Override
    protected LatLng showMessage(StarcomNotification lastMessage) {
        // Defers entirely to the parent implementation.
        return super.showMessage(lastMessage);
    }

    @Override
    public boolean isClusteringEnabled() {
        if(mClusterRenderer == null) return false;
        // setClusteringEnabled(false) raises the minimum to 20000; any smaller minimum clusters.
        return mClusterRenderer.getMinClusterSize() < 20000;
    }
}
