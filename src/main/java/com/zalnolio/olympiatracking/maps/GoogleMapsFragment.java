/*
 * Draws units, their transmissions, incoming notifications and history tracks on a Google Maps
 * view hosted in a TransmissionFragment. Lifecycle calls are forwarded to the MapView, and the
 * camera position is saved to and restored from the activity's preferences. The map arrives
 * asynchronously in setupTheMap, which installs click listeners that find a marker's unit through
 * mMarkersCache (keyed by marker id) and its history item through mDirectionsArrowCache. Drawing a
 * history track needs a fixed order: prepareHistoryOverlay, then addHistoryMarker and
 * addHistoryArrow calls, then finalizeHistoryOverlay, which share mPolyline, mBounds,
 * mLastAddedPoint and the point counters. One nested info window adapter renders every marker's
 * popup from that cache and from a showIcons flag.
 */
package com.zalnolio.olympiatracking.maps;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.zalnolio.olympiatracking.CarIconsFactory;
import com.zalnolio.olympiatracking.Olympia;
import com.zalnolio.olympiatracking.R;
import com.zalnolio.olympiatracking.TransmissionFragment;
import com.zalnolio.starcomonlineservices.Globals;
import com.zalnolio.starcomonlineservices.StarcomNotification;
import com.zalnolio.starcomonlineservices.StarcomTransmission;
import com.zalnolio.starcomonlineservices.StarcomUnit;
import com.zalnolio.starcomonlineservices.StarcomUnitHistory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import me.grantland.widget.AutofitHelper;

public class GoogleMapsFragment extends TransmissionFragment {
    /**
     * Request code passed to requestPermissions in checkMyLocation and matched again in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 183;
    private static final String TAG = "GoogleMapsFragment";
    private FragmentActivity mActivity;
    MapView mMapView;
    /**
     * Null until setupTheMap runs from the getMapAsync callback, and set back to null in
     * onDestroyView; most methods return early while it is null.
     */
    GoogleMap mGoogleMap = null;
    /**
     * Result code from MapsInitializer.initialize; isFragmentUsable compares it with
     * ConnectionResult.SUCCESS.
     */
    public int mConnectionResult;

   /**
    * Polyline for the current track color; it is handed to the map when the color changes and
    * again in finalizeHistoryOverlay.
    */
   private PolylineOptions mPolyline;
   /**
    * Collects every accepted history point so the camera can be fitted around the whole track.
    */
   private LatLngBounds.Builder mBounds;
   /**
    * Marker id to unit. showMessage may store a null unit when no unit matches the notification,
    * so readers must handle null values.
    */
   public final HashMap<String, StarcomUnit> mMarkersCache = new HashMap<>();
   /**
    * Arrow marker to its history item, read by the marker click listener; only
    * prepareHistoryOverlay empties it.
    */
   public final HashMap<Marker, StarcomUnitHistory> mDirectionsArrowCache = new HashMap<>();

   /**
    * Last history point that was drawn; the next point is compared against it to drop points that
    * are too close.
    */
   private LatLng mLastAddedPoint = null;
   private int mIgnoredPointCount = 0;
   private int mTotalPointCount = 0;
   /**
    * The single marker placed by showHistoryItem; each call removes the previous one first.
    */
   private Marker mHistoryMarker;
   private StarcomInfoWindow mInfoWindowAdapter;
    /**
     * Loaded from assets on first use in drawArrowHead, then reused for every arrow.
     */
    private Bitmap mArrowImage = null;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mActivity = this.getActivity();
        // Without an activity, neither the initializer result nor the info window adapter is set
        // up.
        if(mActivity==null) return;

        mConnectionResult = MapsInitializer.initialize(mActivity);
        // One adapter instance serves all markers; it holds this fragment so it can read
        // mMarkersCache.
        mInfoWindowAdapter = new StarcomInfoWindow(mActivity.getLayoutInflater(), this);
    }

    @Override
    public void onPause()
   {
       super.onPause();
        // The assignment inside the condition refreshes mActivity; the camera is saved only once
        // the map exists.
        if(mGoogleMap!=null && (mActivity=this.getActivity())!=null)
        {
            // save the camera position
            CameraPosition pos = mGoogleMap.getCameraPosition();
            // Coordinates are narrowed from double to float for storage; onResume reads the same
            // five keys back.
            mActivity.getPreferences(Context.MODE_PRIVATE).edit()
                    .putFloat("map.bearing", pos.bearing)
                    .putFloat("map.tilt", pos.tilt)
                    .putFloat("map.zoom", pos.zoom)
                    .putFloat("map.latitude", (float) pos.target.latitude)
                    .putFloat("map.longitude", (float) pos.target.longitude).apply();
        }
        // MapView needs every lifecycle event forwarded, or it stops rendering and leaks
        // resources.
        mMapView.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mMapView.onResume();

        mActivity = this.getActivity();
        if(mActivity!=null)
        {
            // initialize the map camera position
            SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);

            // Every key defaults to 0, so with nothing saved the camera opens at (0,0) with zoom
            // 0, showing the whole world.
            CameraPosition pos = CameraPosition.builder()
                    .bearing(prefs.getFloat("map.bearing", 0))
                    .tilt(prefs.getFloat("map.tilt", 0))
                    .zoom(prefs.getFloat("map.zoom", 0)).target(new LatLng(
                            prefs.getFloat("map.latitude", 0),
                            prefs.getFloat("map.longitude", 0))).build();
            // On the first resume the map is usually not ready yet, so the restored position is
            // applied only when the map already exists.
            if (mGoogleMap != null) mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
        }

        // When the map already exists, the callback is told again on every resume; the first
        // notice comes from setupTheMap.
        if(transmissionCallback!=null && mGoogleMap != null)
            transmissionCallback.onMapReady();

       if (mInfoImage != null) mInfoImage.setVisibility(View.INVISIBLE);

        this.checkMyLocation();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        mMapView.onLowMemory();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflates the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_google_maps, container, false);

        mUnitTitle = view.findViewById(R.id.unit_title);
        mInfoImage = view.findViewById(R.id.infoImage);
        // The title and info icon are filled only when the fragment already has its own unit.
        if(mMyUnit!=null){
            mUnitTitle.setText(mMyUnit.name);
            mInfoImage.setVisibility(View.VISIBLE);
        }

        // The title and the info icon trigger the same unit action.
        mUnitTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mMyUnit!=null) transmissionCallback.onUnitTitleClicked(mMyUnit);
            }
        });

        mInfoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mMyUnit!=null) transmissionCallback.onUnitTitleClicked(mMyUnit);
            }
        });

        mProgress = view.findViewById(android.R.id.progress);
        mProgressContainer = view.findViewById(R.id.progressContainer);
        mTransmissionMessage = view.findViewById(R.id.transmissionMessage);
        mGlobalMessage = view.findViewById(R.id.global_message);

        // Shrinks the title's text size so long unit names fit on one line.
        AutofitHelper.create(mUnitTitle);

        mMapView = view.findViewById(R.id.mapView);
        // MapView must receive onCreate with the saved state before getMapAsync is called.
        mMapView.onCreate(savedInstanceState);

        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                setupTheMap(googleMap, true);
            }
        });


        return view;

    }

    /**
     * Applies settings and listeners to a freshly delivered map; notifyReady controls whether
     * transmissionCallback.onMapReady is called at the end.
     */
    void setupTheMap(GoogleMap googleMap, boolean notifyReady){
        mGoogleMap = googleMap;

        // Top padding the height of the title bar keeps the map controls and the camera center out
        // from under the overlaid title.
        int topPadding = (int) getResources().getDimension(R.dimen.map_text_view_height);
        mGoogleMap.setPadding(0,topPadding,0,0);

        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        mGoogleMap.setInfoWindowAdapter(mInfoWindowAdapter);
        mGoogleMap.setBuildingsEnabled(true);
        mGoogleMap.getUiSettings().setCompassEnabled(true);
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        try {

            // Customise the styling of the base map using a JSON object defined
            // in a raw resource file.
            boolean success = mGoogleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(mMapView.getContext(), R.raw.map_style));
            // A style that fails to parse or load is only logged; the map keeps its default look.
            if (!success) {
                Log.e(TAG, "Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "Can't find style. Error: ", e);
        }


        mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
               // Markers with no cached unit, such as arrows and the history marker, do nothing
               // when their info window is clicked.
               StarcomUnit unit = mMarkersCache.get(marker.getId());
                if(unit!=null) transmissionCallback.onUnitTitleClicked(unit);
            }
        });

        mGoogleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                shareLocation(latLng.latitude, latLng.longitude);
            }
        });

        mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                transmissionCallback.onMapClick(latLng.latitude, latLng.longitude);
            }
        });

        // Returning true consumes the click and suppresses the default info window and camera
        // move; returning false lets them happen.
        mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                StarcomUnitHistory history = mDirectionsArrowCache.get(marker);
                if(history!=null){
                    // An arrow whose click the callback accepts gets the default behavior;
                    // otherwise the unit lookup below runs, which finds nothing for arrows and
                    // returns true.
                    if(transmissionCallback.onHistoryClicked(history)){
                        return false;
                    }
                }

                StarcomUnit unit = mMarkersCache.get(marker.getId());
                // The default behavior runs only when onUnitClicked returns true.
                if(unit!=null) return !transmissionCallback.onUnitClicked(unit);
                return true;
            }
        });


        mMapIsReady = true;
        // Map readiness is set before the permission check and the callback, so both see a usable
        // map.
        this.checkMyLocation();
        if(transmissionCallback != null && notifyReady) transmissionCallback.onMapReady();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        mActivity = this.getActivity();
        if(mActivity==null) return;

        // Only the first grant result is checked, which is the fine-location entry requested in
        // checkMyLocation.
        if(requestCode==MY_PERMISSIONS_REQUEST_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            // The double negation enables the location layer when fine or coarse permission is
            // granted; it stays off only when both are denied.
            if(!(ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)){
                mGoogleMap.setMyLocationEnabled(true);
            }
        }
        else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

   @Override
    public void onDestroyView()
   {
        super.onDestroyView();
        if(mMapView!=null)
            mMapView.onDestroy();
       // Dropping both references makes later calls see a null map and return early until
       // onCreateView runs again.
       mMapView=null;
        mGoogleMap = null;
   }

    @Override
    public List<StarcomTransmission> getTransmissions() {
        // Returns the superclass's mAllTransmissions list itself, not a copy.
        return mAllTransmissions;
    }

    /**
     * Only fine location is checked here. If it is missing, the layer is turned off, and the user
     * is asked for both permissions unless a rationale is due, in which case the refusal is only
     * logged.
     */
    private void checkMyLocation()
    {
        if(mGoogleMap==null)return;

        mActivity = this.getActivity();
        if(mActivity==null) return;

        if (ContextCompat.checkSelfPermission(mActivity,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            mGoogleMap.setMyLocationEnabled(true);
        }
        else
        {
            // Check Permissions Now
            mGoogleMap.setMyLocationEnabled(false);
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION))
            {
                // Location Permission is Already Disabled, Maybe we Inform the User
                Log.d(TAG, "User disabled location");
            }
            else
            {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
            }
        }
    }

    @Override
    protected boolean cleanMarkersFromMap() {
        // Returns false before the map exists so the caller can skip drawing.
        if(mGoogleMap==null) return false;
        // clear removes every marker, circle and polyline, so every cached marker id becomes
        // stale.
        mGoogleMap.clear();
        // Unit markers show their icons again after a history; an incoming message keeps them off.
        mInfoWindowAdapter.showIcons = mMessage == null;

        // mDirectionsArrowCache is left as is; prepareHistoryOverlay empties it.
        mMarkersCache.clear();
        return true;
    }

    /**
     * targets may be a LatLng, a List of StarcomTransmission, or null. Example: at current zoom
     * 12, AnimateToLocation animates to zoom 15, while AnimateNoZoom animates at 12.
     */
    @Override
    protected void centerMap(Object targets, ZoomAnimation zoom) {
        float userPreferredZoom = mGoogleMap.getCameraPosition().zoom;

        // AnimateNoZoom becomes AnimateToLocation but skips the raise of zoom to at least 15 that
        // every other mode applies.
        if(zoom==ZoomAnimation.AnimateNoZoom)
            zoom = ZoomAnimation.AnimateToLocation;
        else if(userPreferredZoom<15) userPreferredZoom=15;

        // A null target is treated as (0,0), which the check below turns into a zoom-0 world view.
        if(targets == null) targets = new LatLng(0,0);
        if(targets instanceof LatLng){
            LatLng location = (LatLng) targets;

            if(location.latitude==0 && location.longitude==0)
                userPreferredZoom = 0;

            if(zoom==ZoomAnimation.AnimateToLocation)
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, userPreferredZoom));
            else
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, userPreferredZoom));
        }
        else if(targets instanceof List){
            // Unchecked cast; each element must be a StarcomTransmission. The list needs at least
            // one entry, because LatLngBounds.Builder.build throws IllegalStateException when
            // nothing was included.
            List<StarcomTransmission> locations = (List<StarcomTransmission>) targets;

            LatLngBounds.Builder boundaryBuilder = new LatLngBounds.Builder();
            for (StarcomTransmission loc : locations)
            {
                LatLng latLng = new LatLng(loc.latitude, loc.longitude);
                boundaryBuilder.include(latLng);
            }
            // Padding is 10 pixels; createBoundsWithMinDiagonal stops a single position from
            // zooming in all the way.
            final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(createBoundsWithMinDiagonal(boundaryBuilder), 10);
            // The bounds move waits for the map to load, because newLatLngBounds needs a laid-out
            // map. Setting this callback replaces any earlier one.
            mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    mGoogleMap.moveCamera(cameraUpdate);
                }
            });
        }
    }



    @Override
    protected LatLng showMessage(StarcomNotification msg) {
        LatLng location = new LatLng(msg.latitude, msg.longitude);

        // The unit may be null; it is still cached under the marker id, and the icon falls back to
        // entry 0 of the selected-icon map.
        StarcomUnit unit = Globals.findUnit(mAllUnits, msg.unitType, msg.unitNumber);
        Marker marker = mGoogleMap.addMarker(new MarkerOptions().position(location).title("").anchor(.5f,.5f));
        mMarkersCache.put(marker.getId(), unit);

        // The notification time, with date and time, replaces the title bar text.
        String txt = DateUtils.formatDateTime(this.getActivity(), msg.actualEpoch,
                DateUtils.FORMAT_SHOW_DATE |
                        DateUtils.FORMAT_SHOW_TIME);

        @DrawableRes  int iconId;
        if(unit!=null) iconId = Olympia.UnitsSelectedIconMap.get(unit.unitIcon);
        else iconId = Olympia.UnitsSelectedIconMap.get(0);

        String snippet;
        // The flags overload of Html.fromHtml exists only from API 24; both branches strip the
        // markup to plain text for the snippet.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            snippet = Html.fromHtml(msg.reason, Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            snippet = Html.fromHtml(msg.reason).toString();
        }

        marker.setTitle(Olympia.getUnitName(unit, msg, mMapView.getContext(), mDisplayUnitNumber));
        marker.setSnippet(snippet);
        marker.setIcon(BitmapDescriptorFactory.fromResource(iconId));
        // Showing the window calls the adapter's getInfoWindow, which reads the unit cached above.
        marker.showInfoWindow();
        mUnitTitle.setText(txt);
        return location;
    }

    @Override
    protected Object addTransmission(StarcomTransmission tx, boolean selected) {

        StarcomUnit unit = Globals.findUnit(mAllUnits,tx);
        if (unit == null) {
            Log.d(TAG, "WTF, unit is null");
            return null;
        }

        if(mGoogleMap==null){
            Log.d(TAG, "WTF, mapview is null");
            return null;
        }

        LatLng location = new LatLng(tx.latitude, tx.longitude);

        // add transmission also as text on map, at its top
        if (tx.extraHTML != null && !tx.extraHTML.isEmpty()){
            // The extra HTML is rendered into a bitmap over a half-transparent dark background.
            Bitmap bitmap = Globals.htmlToImage(tx.extraHTML, Color.parseColor("#80222222"), this.getActivity());
            // Anchor (.5, 0) puts the image's top-center at the position, so the text hangs below
            // the unit icon. It is cached too, so tapping it acts on the unit.
            Marker marker = mGoogleMap.addMarker(new MarkerOptions().position(location).icon (BitmapDescriptorFactory.fromBitmap(bitmap)).title("").anchor(.5f, 0));
            mMarkersCache.put(marker.getId(), unit);
            marker.hideInfoWindow();
        }

        Marker marker = mGoogleMap.addMarker(new MarkerOptions().position(location).title(unit.name!=null?unit.name:""));
        mMarkersCache.put(marker.getId(), unit);

        // Only a selected transmission gets its address popup and its uncertainty circle.
        if(selected){
            if (tx.address != null){
                String msg;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    msg = Html.fromHtml(tx.address, Html.FROM_HTML_MODE_LEGACY).toString();
                } else {
                    msg = Html.fromHtml(tx.address).toString();
                }

                marker.setSnippet(msg);
                marker.showInfoWindow();
            }

            // The uncertainty is used as the circle radius, which the Maps API measures in meters.
            if (tx.uncertainty > 0){
                CircleOptions circleOptions = new CircleOptions()
                        .center(new LatLng(location.latitude, location.longitude))
                        .radius(tx.uncertainty)
                        .fillColor(Color.parseColor("#80ADD8E6"))
                        .strokeColor(Color.parseColor("#ff7997A1"))
                        .strokeWidth(2);

                mGoogleMap.addCircle(circleOptions);
            }
        }

        marker.setIcon(this.getIconForImage(unit, tx, selected));
        marker.setInfoWindowAnchor(.5f,0);
        // Centers the icon on the position and opens the info window from the icon's top edge.
        marker.setAnchor(.5f,.5f);

        return location;
    }

    @Override
    protected boolean prepareHistoryOverlay() {
        if(mGoogleMap==null) return false;

        mGoogleMap.clear();
        mDirectionsArrowCache.clear();
        // History popups are drawn without unit icons until cleanMarkersFromMap turns them on
        // again.
        mInfoWindowAdapter.showIcons = false;

        mPolyline = new PolylineOptions();
        mPolyline.color(getColor(0));
        mBounds = new LatLngBounds.Builder();
        mLastAddedPoint = null;
        mIgnoredPointCount = mTotalPointCount = 0;

        return true;
    }

    @Override
    protected void addHistoryArrow(double firstLatitude, double firstLongitude, StarcomUnitHistory item, int rgb) {
        LatLng latLng1 = new LatLng(firstLatitude, firstLongitude);
        LatLng latLng2 = new LatLng(item.latitude, item.longitude);

        // The arrow sits at the item's own position and points along the bearing from the previous
        // point.
        Marker marker = drawArrowHead(mGoogleMap, latLng1, latLng2, rgb, item.reasonStr, "");
        mDirectionsArrowCache.put(marker, item);

    }

    @Override
    protected void addHistoryMarker(StarcomUnitHistory history, int rgb, double latitude, double longitude) {
        // Counts every call, so the logged ratio in finalizeHistoryOverlay covers points that are
        // dropped.
        mTotalPointCount++;
        if (history.latitude==0 && history.longitude==0){

            // (0,0) is not a valid unit position, normally
            mIgnoredPointCount++;
            return;
        }

        LatLng point = new LatLng(history.latitude, history.longitude);
        if(mLastAddedPoint!=null){
            // Points that Globals.isFarEnough, with 0.001 tolerances, does not accept against the
            // last drawn point are dropped and counted as ignored.
            if(!Globals.isFarEnough( point.latitude, point.longitude, mLastAddedPoint.latitude, mLastAddedPoint.longitude, 0.001, 0.001)){
                mIgnoredPointCount++;
                return;
            }
        }
        mLastAddedPoint = point;

        // On a color change, the point also ends the old line so the segments join. Example: red
        // A, B then blue C gives red A-B-C, and blue starts again at C.
        if(mPolyline.getColor()!=rgb){

            // this is no more the current color, flush the polyline that's at hand
            mPolyline.add(point);
            mGoogleMap.addPolyline(mPolyline);
            mPolyline = new PolylineOptions();
            mPolyline.color(rgb);
        }
        mPolyline.add(point);
        mBounds.include(point);
    }

    @Override
    protected void finalizeHistoryOverlay() {
        // Returns when no point was accepted; mBounds would then be empty and its build would
        // throw.
        if(mPolyline.getPoints().size()==0) return;
        if(mGoogleMap==null)return;

        Log.d(TAG, String.format("Ignored %d/%d points", mIgnoredPointCount, mTotalPointCount));
        mLastAddedPoint = null;
        // mTotalPointCount is reset only in prepareHistoryOverlay.
        mIgnoredPointCount=0;

        mGoogleMap.addPolyline(mPolyline);
        // createBoundsWithMinDiagonal adds its corner points to mBounds itself, so the fallback
        // below that builds mBounds again also gets the minimum size.
        final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(createBoundsWithMinDiagonal(mBounds), 10);
        try {
            mGoogleMap.moveCamera(cameraUpdate);
        } catch (IllegalStateException e){

            // happens on some occasions, e.g. before the map view has been laid out
            final View mapView = getView();

            if (mapView.getViewTreeObserver().isAlive()) {
                mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself so the camera moves only once, on the first
                        // layout pass.
                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mBounds.build(), 10));
                    }
                });
            }
        }
    }

    /**
     * Earth radius in meters, used to turn meter offsets into degrees.
     */
    private static final double EARTHRADIUS = 6366198;
    /**
     * Adds corners 709 m north-east and south-west of the center to the given builder, which is
     * modified in place. Each side then spans at least 1418 m, about 2005 m on the diagonal, so a
     * single point is not zoomed in all the way.
     */
    private LatLngBounds createBoundsWithMinDiagonal(LatLngBounds.Builder b) {
        LatLng center = b.build().getCenter();

        // extend the bounds by about 709 m in each direction around the center
        LatLng northeast = move(center, 709, 709);
        LatLng southwest = move(center, -709, -709);

        b.include(southwest);
        b.include(northeast);
        return b.build();
    }

    /**
     * Flat-earth offset that is accurate over short distances, such as the 709 m used above.
     */
    private static LatLng move(LatLng startLL, double toNorth, double toEast) {
        double lonDiff = meterToLongitude(toEast, startLL.latitude);
        double latDiff = meterToLatitude(toNorth);
        return new LatLng(startLL.latitude + latDiff, startLL.longitude
                + lonDiff);
    }

    /**
     * A degree of longitude shrinks with cos(latitude). Example: 709 m is about 0.00638° at the
     * equator and about 0.01276° at 60°, where the radius halves to 3183099 m.
     */
    private static double meterToLongitude(double meterToEast, double latitude) {
        double latArc = Math.toRadians(latitude);
        double radius = Math.cos(latArc) * EARTHRADIUS;
        double rad = meterToEast / radius;
        return Math.toDegrees(rad);
    }

    /**
     * 709 m north converts to 709 / 6366198 rad, about 0.00638°, at any latitude.
     */
    private static double meterToLatitude(double meterToNorth) {
        double rad = meterToNorth / EARTHRADIUS;
        return Math.toDegrees(rad);
    }

    @Override
    public void setIncomingMessage(StarcomNotification msg, StarcomUnit myUnit) {
        // Icons go off before the superclass handles the message; cleanMarkersFromMap keeps them
        // off for as long as mMessage is set.
        mInfoWindowAdapter.showIcons = false;
        super.setIncomingMessage(msg, myUnit);
    }

    @Override
    public void showSatelliteView(boolean satelliteView) {
        if(mGoogleMap==null) return;
        if (satelliteView){
            // Hybrid shows satellite imagery with road and place labels on top.
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    @Override
    public void showHistoryItem(StarcomUnitHistory item) {
        if (item == null){
            if (mHistoryMarker != null){
                mHistoryMarker.remove();
                mHistoryMarker = null;
            }
            return;
        }

        if(mGoogleMap==null)return;

        float userPreferredZoom = mGoogleMap.getCameraPosition().zoom;
        // Zoom is raised to at least 15, except that a (0,0) item shows the whole world at zoom 0.
        if(userPreferredZoom<15) userPreferredZoom=15;
        if(item.latitude==0 && item.longitude==0)
            userPreferredZoom=0;

        LatLng latLng = new LatLng(item.latitude, item.longitude);
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, userPreferredZoom));

        if (mHistoryMarker != null){
            mHistoryMarker.remove();
            mHistoryMarker = null;
        }

        int iconResource = 0;
        if (mMyUnit != null){
            // Uses the unselected icon map, keyed by the fragment's own unit's icon or by 0 when
            // there is no unit.
            iconResource = Olympia.UnitsIconMap.get(mMyUnit.unitIcon);
        } else {
            iconResource = Olympia.UnitsIconMap.get(0);
        }

        long dt = item.datetime_actual.getTimeInMillis();
        String friendlyTime = Globals.starcomFriendlyDate(this.getActivity(), dt);

        mHistoryMarker = mGoogleMap.addMarker(new MarkerOptions().title(
                item.reasonStr != null ? item.reasonStr : "")
                .position(latLng)
                .snippet(friendlyTime)
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(iconResource)));

        mHistoryMarker.showInfoWindow();

    }

    @Override
    public double getLatitude() {
       // Reports the camera target, or 0 before the map exists.
       return mGoogleMap == null? 0 : mGoogleMap.getCameraPosition().target.latitude;
    }

    @Override
    public double getLongitude() {
        return mGoogleMap == null? 0 : mGoogleMap.getCameraPosition().target.longitude;
    }

    @Override
    public boolean isFragmentUsable(){
       // True only when MapsInitializer reported SUCCESS in onCreate.
       return mConnectionResult == ConnectionResult.SUCCESS;
    }


    /**
     * Returns null without a context or activity. Otherwise it places a flat, tinted arrow at
     * latLng2, rotated to the bearing from latLng1, so it turns with the map.
     */
    private Marker drawArrowHead(GoogleMap map, LatLng latLng1, LatLng latLng2, int color, @Nullable String title, String snippet)
    {
        Context context = this.getContext();
        if(context==null)return null;
        mActivity = this.getActivity();
        if(mActivity==null)return null;

        // If loading fails, mArrowImage stays null and the next call tries again.
        if(mArrowImage==null){
            // read arrow image only when needed

            try {
                InputStream ims = getActivity().getAssets().open("direction.png");
                mArrowImage = BitmapFactory.decodeStream(ims);
                ims.close();

            } catch (IOException ex) {
                ex.printStackTrace();
                Log.d("history", "reading arrow failed.");
            }
        }

        float bearing = (float)Globals.getBearing(latLng1.latitude, latLng1.longitude, latLng2.latitude, latLng2.longitude);
        // Tints the shared arrow image with the track color; a new bitmap is produced for each
        // arrow.
        Bitmap bitmap = Globals.highlightImage(mArrowImage, color, 0, context);
        BitmapDescriptor arrow = BitmapDescriptorFactory.fromBitmap(bitmap);
        return  map.addMarker(new MarkerOptions()
                .position(latLng2)
                .icon(arrow)
                .rotation(bearing)
                .flat(true)
                .title(title == null ? "" : title)
                .snippet(snippet)
                .infoWindowAnchor(.5f,.25f)
                .anchor(.5f,.5f));
    }

    private BitmapDescriptor getIconForImage(StarcomUnit unit, StarcomTransmission loc, boolean selected)
    {
        // CarIconsFactory builds the bitmap from the unit, its transmission and the selection
        // state.
        Bitmap bitmap = CarIconsFactory.getInstance().getIcon(this.getActivity(), unit, loc, selected);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    @Override
    protected boolean finalizeItemsDisplay() {
        // Nothing more to do after items are drawn; always reports success.
        return true;
    }

    @Override
    public int getMapType() {
        return GoogleMap.MAP_TYPE_NORMAL;
    }

    /**
     * Because getInfoWindow always returns a view, the adapter replaces the whole popup frame, and
     * getInfoContents is never reached.
     */
    public static class StarcomInfoWindow implements GoogleMap.InfoWindowAdapter
    {
        /**
         * When false, popups hide the unit icon and its decoration image; set by
         * cleanMarkersFromMap, prepareHistoryOverlay and setIncomingMessage.
         */
        boolean showIcons = true;
        protected final LayoutInflater inflater;
        private final GoogleMapsFragment fragment;

        // We want to reuse the info window for all the markers,
        // so let's create only one class member instance
        protected StarcomInfoWindow(LayoutInflater inflater, GoogleMapsFragment frag){
            this.inflater = inflater;
            this.fragment = frag;
        }

        public View getInfoWindow(Marker marker)
        {
           // Markers not in the cache, such as arrows and the history marker, get a null unit
           // here.
           StarcomUnit unit = fragment.mMarkersCache.get(marker.getId());

            return this.getDefaultInfoContents(marker, unit);
        }


        View getDefaultInfoContents(Marker marker, StarcomUnit unit)
        {
            // Getting view from the layout file infowindow_gmaps
            View view = inflater.inflate(R.layout.infowindow_gmaps, null);

            ImageView iconImageView = view.findViewById(R.id.imageView);
            TextView unitNameTxt = view.findViewById(R.id.unit_name);
            TextView infoTxt = view.findViewById(R.id.unit_location);
            ImageView deco = view.findViewById(R.id.decorationImage);

            if (showIcons)
            {
                // With icons on but no unit, the image the layout defines stays in place.
                if (unit != null)
                {
                    iconImageView.setImageResource(Olympia.UnitsIconMap.get(unit.unitIcon));
                }
            }
            else
            {
                iconImageView.setVisibility(View.GONE);
                deco.setVisibility(View.GONE);
            }

            unitNameTxt.setText(marker.getTitle());
            infoTxt.setText(marker.getSnippet());
            return view;
        }

        /**
         * Only consulted by the map when getInfoWindow returns null.
         */
        public View getInfoContents(Marker marker) {
            return null;
        }
    };

}
