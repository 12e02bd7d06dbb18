/*
 * Shows vehicle transmissions, notifications and unit history on a Mapbox map view by overriding
 * the hooks of TransmissionFragment. addTransmission and showMessage put markers on overlays and
 * return their positions, cleanMarkersFromMap clears them, and centerMap frames either one point
 * or a list of transmissions. History is drawn by prepareHistoryOverlay, then addHistoryMarker for
 * each point, then finalizeHistoryOverlay, which share mLine and mBounds. Tile templates are
 * picked in onCreate and applied in showSatelliteView, so onCreate must run before the view is
 * built. Marker taps go through onMarkerClicked to onTransmissionClicked, which reports to
 * transmissionCallback, and the user location layer follows the runtime location permission.
 */
package com.zalnolio.olympiatracking.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mapbox.mapboxsdk.api.ILatLng;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.GpsLocationProvider;
import com.mapbox.mapboxsdk.overlay.Icon;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.overlay.UserLocationOverlay;
import com.mapbox.mapboxsdk.tileprovider.tilesource.TileJsonTileLayer;
import com.mapbox.mapboxsdk.util.GeoUtils;
import com.mapbox.mapboxsdk.views.InfoWindow;
import com.mapbox.mapboxsdk.views.MapView;
import com.mapbox.mapboxsdk.views.MapViewListener;
import com.mapbox.mapboxsdk.views.util.Projection;
import com.zalnolio.olympiatracking.CarIconsFactory;
import com.zalnolio.olympiatracking.Olympia;
import com.zalnolio.olympiatracking.R;
import com.zalnolio.olympiatracking.TransmissionFragment;
import com.zalnolio.starcomonlineservices.Globals;
import com.zalnolio.starcomonlineservices.StarcomNotification;
import com.zalnolio.starcomonlineservices.StarcomTransmission;
import com.zalnolio.starcomonlineservices.StarcomUnit;
import com.zalnolio.starcomonlineservices.StarcomUnitHistory;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@SuppressWarnings("SpellCheckingInspection")
public class MapboxFragment extends TransmissionFragment {
	/**
	 * Request code passed to requestPermissions in onResume; onRequestPermissionsResult handles
	 * only results carrying this code.
	 */
	private static final int MY_PERMISSIONS_REQUEST_LOCATION = 183;
	private static final String TAG = "MapboxFragment";
	private MapView mMapView;
	private UserLocationOverlay mLocationOverlay;
	private ItemizedIconOverlay mIconsOverlay;
	private ItemizedIconOverlay mTextsOverlay;
	private View mMyLocationButton;
	/**
	 * Backing list given to mIconsOverlay when it is built in onCreateView.
	 */
	private final List<Marker> mMarkers = new ArrayList<>();
	private GpsLocationProvider mLocationProvider;
	/**
	 * Tile URL templates with {x}, {y} and {z} placeholders; arrays hold interchangeable hosts for
	 * one source, so randomString can pick any of them.
	 */
	public static class TileSources {
		public static final int GOOGLE_MAPS = 1;
		public static final int GOOGLE_SAT = 2;
		public static final int GOOGLE_TRAFFIC = 3;
		public static String yandex = "http://wvec.maps.yandex.net/?l=wmap&x={x}&y={y}&z={z}";
		public static String baidu = "http://online2.map.bdimg.com/tile/2/?qt=tile&x={x}&y={-y}&z={z}&styles=pl&udt=20140930";

		public static String[] OSM = new String[]{
				"https://a.tile.openstreetmap.org/{z}/{x}/{y}.png",
				"https://b.tile.openstreetmap.org/{z}/{x}/{y}.png",
				"https://c.tile.openstreetmap.org/{z}/{x}/{y}.png",
		};

		public static String[] mapQuestOsm = {
				"http://otile1.mqcdn.com/tiles/1.0.0/osm/{z}/{x}/{y}.jpg",
				"http://otile2.mqcdn.com/tiles/1.0.0/osm/{z}/{x}/{y}.jpg",
				"http://otile3.mqcdn.com/tiles/1.0.0/osm/{z}/{x}/{y}.jpg",
				"http://otile4.mqcdn.com/tiles/1.0.0/osm/{z}/{x}/{y}.jpg", };

		public static String[] mapQuestSat = {
				"http://otile1.mqcdn.com/tiles/1.0.0/sat/{z}/{x}/{y}.jpg",
				"http://otile2.mqcdn.com/tiles/1.0.0/sat/{z}/{x}/{y}.jpg",
				"http://otile3.mqcdn.com/tiles/1.0.0/sat/{z}/{x}/{y}.jpg",
				"http://otile4.mqcdn.com/tiles/1.0.0/sat/{z}/{x}/{y}.jpg", };

		/**
		 * Fills the {l} layer placeholder of the single template according to maps_type; a type
		 * other than the three constants leaves {l} in the URL unchanged.
		 */
		public static String[] googleTiles(int maps_type) {
			String tiles[] = new String[] {
					"http://mt.google.com/vt/lyrs={l}&x={x}&y={y}&z={z}"
			};
			for (int i = 0; i < tiles.length; i++) {
				switch (maps_type) {
				case GOOGLE_MAPS:
					tiles[i] = tiles[i].replace("{l}", "m@110");
					break;
				case GOOGLE_SAT:
					tiles[i] = tiles[i].replace("{l}", "y");
					break;
				case GOOGLE_TRAFFIC:
					tiles[i] = tiles[i].replace("{l}", "y,traffic");
					break;
				}
			}
			return tiles;
		}

		public static String[] cartocdn = new String[] {
				"http://a.basemaps.cartocdn.com/light_all/{z}/{x}/{y}@2x.png",
				"http://b.basemaps.cartocdn.com/light_all/{z}/{x}/{y}@2x.png",
				"http://c.basemaps.cartocdn.com/light_all/{z}/{x}/{y}@2x.png",
				"http://d.basemaps.cartocdn.com/light_all/{z}/{x}/{y}@2x.png",
		};
	}

    /**
     * Chosen once in onCreate and read by showSatelliteView, which onCreateView calls, so onCreate
     * must have run first.
     */
    public String TileSourceSat;
    public String TileSourceMap;

    /**
     * Android recreates fragments through a public no-argument constructor, so this must stay.
     */
    public MapboxFragment() {
	}


	/**
	 * A fresh Random is made on each call; an empty array makes nextInt(0) throw
	 * IllegalArgumentException.
	 */
	public static String randomString(String[] strings)
	{
		return strings[new Random().nextInt(strings.length)];

	}

    @Override
    public int getMapType() {
        return 2;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mLocationProvider = new GpsLocationProvider(getActivity());
        // One host is picked at random once per fragment instance.
        TileSourceMap = randomString(TileSources.cartocdn);
        // googleTiles returns a one-element array, so the random pick always yields that single
        // satellite template.
        TileSourceSat = randomString(TileSources.googleTiles(TileSources.GOOGLE_SAT));
        FirebaseAnalytics.getInstance(getActivity().getApplicationContext()).logEvent(Globals.EVENT_USING_MAPBOX, null);

    }

	@Override
	public void onPause() {
		super.onPause();
		// Stops GPS updates while the fragment is paused; onResume turns the location layer back
		// on.
		mLocationProvider.stopLocationProvider();
		if (mLocationOverlay != null)
		mLocationOverlay.disableMyLocation();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Flags the map as ready before displayTransmissions and onMapReady run, so the base class
		// can draw right away.
		mMapIsReady = true;
		if (mLocationOverlay != null)
		mLocationOverlay.enableMyLocation();

		displayTransmissions(ZoomAnimation.MoveToLocation);


		if (transmissionCallback != null) {
			transmissionCallback.onMapReady();
		}
		// The permission check runs only once onCreateView has built the location overlay; before
		// that nothing is enabled or requested.
		if (mLocationOverlay!=null)
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mLocationOverlay.enableMyLocation();
			mMyLocationButton.setVisibility(View.VISIBLE);
		} else {
			mLocationOverlay.disableMyLocation();
			// Should we show an explanation?
			if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION))
			{
				Log.d(TAG, "User disabled location");
			} else {
				requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
			}
		}


	}

	/**
	 * Callback received when a permissions request has been completed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions, @NonNull int[] grantResults) {

		// Only the first result is checked; it belongs to fine location, the first permission
		// asked for in onResume.
		if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				mMyLocationButton.setVisibility(View.VISIBLE);
				mLocationOverlay.enableMyLocation();
				// A handled grant returns without calling super, while a denial or any other
				// request code falls through to super.
				return;

			} else {
				mMyLocationButton.setVisibility(View.GONE);
				mLocationOverlay.disableMyLocation();
			}
		}
		super.onRequestPermissionsResult(requestCode,
				permissions, grantResults);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Views are looked up before showSatelliteView, which needs mMapView to exist.
		View v = inflater.inflate(R.layout.fragment_mapbox, container, false);
		mUnitTitle = v.findViewById(R.id.unit_title);

		mInfoImage = v.findViewById(R.id.infoImage);
		mInfoImage.setVisibility(View.GONE);
		if (mMyUnit != null) {
			mUnitTitle.setText(mMyUnit.name);
			mInfoImage.setVisibility(View.VISIBLE);
		}
		// Title and info icon both open the unit details, and both do nothing until mMyUnit is
		// set.
		mUnitTitle.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View view) {
				if (mMyUnit != null) {
					transmissionCallback.onUnitTitleClicked(mMyUnit);
				}
			}
		});
		mInfoImage.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View view) {
				if (mMyUnit != null) {
					transmissionCallback.onUnitTitleClicked(mMyUnit);
				}
			}
		});
		mProgress = v.findViewById(android.R.id.progress);
		mProgressContainer = v.findViewById(R.id.progressContainer);
		mTransmissionMessage = v.findViewById(R.id.transmissionMessage);
		mGlobalMessage = v.findViewById(R.id.global_message);

		mMapView = v.findViewById(R.id.mapView);

		mMapView.setDiskCacheEnabled(true);

		// Starts with the street map tiles; the satellite tiles appear only when
		// showSatelliteView(true) is called later.
		showSatelliteView(false);
		// Single taps and long presses on a car icon are handled the same way through
		// onMarkerClicked.
		mIconsOverlay = new ItemizedIconOverlay(getActivity(), mMarkers, new ItemizedIconOverlay.OnItemGestureListener<Marker>() {
			@Override
			public boolean onItemSingleTapUp(final int index, final Marker item) {
				return onMarkerClicked(item);
			}

			@Override
			public boolean onItemLongPress(final int index, final Marker item) {
				return onMarkerClicked(item);
			}
		});
		mMapView.addOverlay(mIconsOverlay);

		mMapView.setMapViewListener(new MapViewListener() {
			@Override public void onShowMarker(final MapView pMapView, final Marker pMarker) {
			}

			@Override public void onHideMarker(final MapView pMapView, final Marker pMarker) {
			}

			@Override public void onTapMap(final MapView pMapView, final ILatLng pPosition) {
			}

			@Override
			public void onLongPressMap(final MapView pMapView,
									   final ILatLng pPosition) {
				// A long press anywhere on the map shares the pressed coordinates.
				shareLocation(pPosition.getLatitude(), pPosition.getLongitude());
			}

			@Override public void onTapMarker(final MapView pMapView, final Marker pMarker) {
			}

			@Override public void onLongPressMarker(final MapView pMapView, final Marker pMarker) {
			}
		});

		// Separate overlay with no gesture listener for the HTML text labels, so
		// cleanMarkersFromMap can clear labels and icons independently.
		mTextsOverlay = new ItemizedIconOverlay(getActivity(), new ArrayList(), null);
		mMapView.addOverlay(mTextsOverlay);

		mLocationOverlay = new UserLocationOverlay(mLocationProvider, mMapView);
		mLocationOverlay.enableMyLocation();
		mLocationOverlay.setDrawAccuracyEnabled(true);
		// A 1x1 alpha-only bitmap takes the place of the direction arrow, so only the position dot
		// and accuracy circle are drawn.
		mLocationOverlay.setDirectionArrowBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8));
		mMapView.addOverlay(mLocationOverlay);
		mMapView.getTileProvider().setDiskCacheEnabled(true);
		mMyLocationButton = v.findViewById(R.id.myLocationButton);
		// Kept hidden until onResume or onRequestPermissionsResult confirms the location
		// permission.
		mMyLocationButton.setVisibility(View.GONE);
		mMyLocationButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				mLocationOverlay.goToMyPosition(true);
				FirebaseAnalytics.getInstance(v.getContext()).logEvent(Globals.EVENT_MY_LOCATION, null);

			}
		});
		return v;
	}

	@Override
	protected boolean cleanMarkersFromMap() {
		// Clears nothing when either overlay is missing, yet still reports success.
		if (mIconsOverlay != null && mTextsOverlay != null) {
			mIconsOverlay.removeAllItems();
			mTextsOverlay.removeAllItems();
		}
		return true;
	}

	@Override
	protected boolean finalizeItemsDisplay() {
		return true;
	}

	@Override
	protected void centerMap(Object location, ZoomAnimation animation) {
        float zoom = mMapView.getZoomLevel();
		// AnimateNoZoom becomes an animated move that keeps the current zoom; any other mode
		// raises the zoom to at least 15. For example, at zoom 11 with MoveToLocation to (48.1,
		// 11.5) the map is set to zoom 15 and centred without animation.
		if (animation == ZoomAnimation.AnimateNoZoom) {
			animation = ZoomAnimation.AnimateToLocation;
		} else if (zoom < 15) {
            zoom=15;
        }
		LatLng toLoc;
		// A missing location is treated as (0, 0), and that point always gets the world-level zoom
		// of 2 instead of 15.
		if (location == null) {
            location = new LatLng(0, 0);
        }

		if (location instanceof LatLng) {
            toLoc = (LatLng)location;
            if (toLoc.getLatitude() == 0 && toLoc.getLongitude()==0) {
                zoom = 2;
            }
            mMapView.setZoom(zoom);
            if (animation == ZoomAnimation.AnimateToLocation) {
                mMapView.getController().setZoomAnimated(zoom, toLoc,true, true);
            } else {
                mMapView.setCenter(toLoc);
            }
        } else if (location instanceof List) {
            boolean animated = animation == ZoomAnimation.AnimateToLocation;
            ArrayList<LatLng> markers = new ArrayList<>();
            List<StarcomTransmission> transmissions = (List<StarcomTransmission>)location;
			for(StarcomTransmission transmission : transmissions) {
                markers.add(new LatLng(transmission.latitude, transmission.longitude));
            }
            BoundingBox box = GeoUtils.findBoundingBoxForGivenLocations(markers, 0.1);
            mMapView.zoomToBoundingBox(box, true, animated, true);
        }
    }



	@Override protected Object showMessage(final StarcomNotification theMessage) {
		// Find the unit.
		StarcomUnit theUnit = Globals.findUnit(mAllUnits, theMessage.unitType, theMessage.unitNumber);
		// An unknown unit falls back to icon id 0 rather than failing.
		int iconID = theUnit != null ? theUnit.unitIcon : 0;
		LatLng loc = new LatLng(theMessage.latitude, theMessage.longitude);

		Bitmap iconBitmap = CarIconsFactory.getInstance().getIcon(getActivity(), iconID, CarIconsFactory.NO_GLOW);
		BitmapDrawable icon = new BitmapDrawable(getResources(), iconBitmap);
		MapboxMarker marker = new MapboxMarker(mMapView, theMessage, theUnit);
		InfoWindow toolTip = marker.getToolTip(mMapView);
		marker.setIcon(new Icon(icon));
		// Notification bubbles open as soon as the marker is added, unlike transmission markers,
		// whose bubble opens only for the current one.
		marker.showBubble(toolTip, mMapView, true);
		mIconsOverlay.addItem(marker);
		return loc;
	}

	@Override protected Object addTransmission(final StarcomTransmission transmission, final boolean isCurrentTransmission) {
		StarcomUnit theUnit = Globals.findUnit(mAllUnits, transmission);
		// Returns null with no marker when the unit, the activity or the map view is missing.
		if (theUnit == null) {
			Log.d(TAG, "addTransmission: unit is null");
			return null;
		}
		if (getActivity() == null) {
			Log.d(TAG, "Not connected to an activity");
			return null;
		}
		if (mMapView == null) {
			Log.d(TAG, "No mapview");
			return null;
		}

		Bitmap iconBitmap = CarIconsFactory.getInstance().getIcon(getActivity(), theUnit, transmission, isCurrentTransmission);
		BitmapDrawable icon = new BitmapDrawable(getResources(), iconBitmap);
		LatLng loc = new LatLng(transmission.latitude, transmission.longitude);
		// A non-empty extraHTML is rendered to a bitmap and placed as its own marker at the same
		// point on mTextsOverlay.
		if (transmission.extraHTML != null && !transmission.extraHTML.isEmpty() && mTextsOverlay != null) {
			Bitmap bitmap = Globals.htmlToImage(transmission.extraHTML, Color.parseColor("#80222222") , getActivity());

			Marker extraHTMLMarker = new Marker(mMapView, "", "", loc);
			extraHTMLMarker.setIcon(new Icon(new BitmapDrawable(getResources(), bitmap)));
			// Centred horizontally and shifted vertically by one image height, so the label sits
			// off the car icon rather than on top of it.
			extraHTMLMarker.setAnchor(new PointF(.5f, -1));
			extraHTMLMarker.setToolTip(null);
			mTextsOverlay.addItem(extraHTMLMarker);
		}
		Marker marker = new MapboxMarker(mMapView, transmission, theUnit);
		marker.setIcon(new Icon(icon));
		// onMarkerClicked reads this object back and casts it to StarcomTransmission to handle
		// taps.
		marker.setRelatedObject(transmission);
		marker.setHotspot(Marker.HotspotPlace.CENTER);
		// Only the current transmission opens its bubble and becomes the selected marker; older
		// ones stay plain icons.
		if (isCurrentTransmission) {
			InfoWindow toolTip = marker.getToolTip(mMapView);
			if (transmission.address != null) {
				// The address may hold HTML, so it is turned into plain text before it is shown.
				marker.setSubDescription(Html.fromHtml(transmission.address).toString());
			}
			marker.showBubble(toolTip, mMapView, true);
			mMapView.selectMarker(marker);
		}
		mIconsOverlay.addItem(marker);
		return loc;
	}

	@Override public void showSatelliteView(boolean satelliteView) {
		MapboxFragment.EpicTileLayer mapTile;
		final String mapId;
		final String url;
		if (satelliteView) {
            url = TileSourceSat;
            mapId = "SAT1";
		} else {
            url = TileSourceMap;
            mapId = "MAP1";
		}
        // getTileSize picks the tile size from screen density; it gives 512 when the fragment has
        // no context.
        int tileSize = getTileSize();


        mapTile = new EpicTileLayer(mapId, url, false, tileSize);
		// The projection's tile size is set from the new layer before that layer is installed, so
		// tile maths and the layer agree.
		Projection.setTileSize(mapTile.getTileSizePixels());
		mMapView.setTileSource(mapTile);

	}

	/**
	 * The result is the tile size in pixels that EpicTileLayer reports. Density up to
	 * DENSITY_HIGH gives 256, above DENSITY_XHIGH gives 768, and anything between gives 512.
	 * Without a context it gives 512.
	 */
	public int getTileSize(){
		if (getContext() == null) return 512;
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		int tileSize= 256;
		if (metrics.densityDpi <= DisplayMetrics.DENSITY_HIGH){
			tileSize = 256;
		} else if (metrics.densityDpi > DisplayMetrics.DENSITY_XHIGH){
			tileSize = 768;
		} else {
			tileSize = 512;
		}
		return tileSize;
	}

	@Override protected boolean prepareHistoryOverlay() {
		// History drawing starts on an empty icons overlay, with a new line in colour index 0 and
		// an empty list of bounds.
		mIconsOverlay.removeAllItems();
		mLine = new PathOverlayFixed(getColor(0), 8f);
		mBounds = new ArrayList<>();
		return true;
	}

	@Override
	protected void addHistoryArrow(final double lat, final double lon, final StarcomUnitHistory history, final int color) {

	}

	PathOverlayFixed mLine = null;
	ArrayList<LatLng> mBounds = null;

	@Override protected void addHistoryMarker(final StarcomUnitHistory history, final int color, final double lastLat, final double lastLong) {
		LatLng loc = new LatLng(history.latitude, history.longitude);
		// When the colour changes, the point closes the current line, that line is put on the map,
		// and a new line begins in the new colour. With colours A, A, B the first line gets points
		// 1, 2 and 3, and the second line starts at point 3, so the segments join.
		if (color != mLine.getPaint().getColor()) {
			mLine.addPoint(loc);
			mMapView.getOverlays().add(mLine);
			mLine = new PathOverlayFixed(color, 8f);
		}
		mLine.addPoint(loc);
		// Every point is kept so finalizeHistoryOverlay can fit the view around the whole track.
		mBounds.add(loc);
	}

	@Override protected void finalizeHistoryOverlay() {
		// The last line has not been added by addHistoryMarker, so it is added here before the
		// view zooms to the bounding box of all points.
		mMapView.getOverlays().add(mLine);
		BoundingBox box = GeoUtils.findBoundingBoxForGivenLocations(mBounds, 0.1);
		mMapView.zoomToBoundingBox(box, true, true, true);
	}

	private boolean onMarkerClicked(Marker theMarker) {
		StarcomTransmission transmission = (StarcomTransmission)theMarker.getRelatedObject();
		if (transmission != null) {
			return onTransmissionClicked(theMarker, transmission);
		}
		return false;
	}

	Marker mHistoryMarker = null;
    InfoWindow mLastTooltip = null;
	@Override
	public boolean isFragmentUsable() {
		return true;
	}

	@Override
	public void showHistoryItem(StarcomUnitHistory item) {
		// A history marker already shown is removed and its bubble closed before anything else, so
		// a null item just clears it.
		if (mHistoryMarker != null && mMapView != null) {

				// A NullPointerException from removeMarker is ignored so the tooltip is still
				// closed and the field is still cleared.
				try {
					mMapView.removeMarker(mHistoryMarker);
				} catch (NullPointerException e) {
					// Nothing
				}
				mHistoryMarker.getToolTip(mMapView).close();
			mHistoryMarker = null;
		}
		if (item == null) return;
		if (mMapView == null) return;
		if (getContext() == null) return;

		float zoom = mMapView.getZoomLevel();

		// Zoom is at least 15, or 0 when the item sits at (0, 0), so for example zoom 12 becomes
		// 15.
		zoom = zoom < 15 ? 15 : zoom;
		zoom = item.latitude == 0 && item.longitude == 0 ? 0 : zoom;

		LatLng location = new LatLng(item.latitude, item.longitude);

		mMapView.setCenter(location);
		mMapView.setZoom(zoom);
		int resourceid;
		if (mMyUnit!=null) {
            // Icon resource comes from the unit's icon id, or from id 0 when no unit is selected.
            resourceid = Olympia.UnitsIconMap.get(mMyUnit.unitIcon);
        } else {
            resourceid = Olympia.UnitsIconMap.get(0);
        }

		long datetime = item.datetime_actual.getTimeInMillis();

		String timestring = Globals.starcomFriendlyDate(getActivity(),datetime);
		Drawable markerIcon = ContextCompat.getDrawable(getActivity(), resourceid);
		mHistoryMarker = new Marker(mMapView, item.reasonStr!=null?item.reasonStr:"", timestring, location);
		mHistoryMarker.setImage(markerIcon);
		mMapView.addMarker(mHistoryMarker);

		InfoWindow toolTip = mHistoryMarker.getToolTip(mMapView);
		mHistoryMarker.showBubble(toolTip, mMapView, true);
	}


	@Override public double getLatitude() {
		// Reads the map centre, so it needs mMapView, which exists only after onCreateView.
		return mMapView.getCenter().getLatitude();
	}

	@Override public double getLongitude() {
		return mMapView.getCenter().getLongitude();
	}

	private boolean onTransmissionClicked(Marker theMarker, StarcomTransmission transmission) {
		if (getActivity() == null) {
			return false;
		}
		StarcomUnit unit = Globals.findUnit(mAllUnits, transmission);
		// A marker whose transmission has no matching unit is logged to Crashlytics and not
		// consumed.
		if (unit == null) {
			FirebaseCrashlytics.getInstance().log("onTransmissionClicked: Clicked on a marker, but no unit assigned to it.");
			return false;
		}

		// The map's own tooltip and the one tracked here are both closed, so only one bubble stays
		// open.
		mMapView.closeCurrentTooltip();
		if (mLastTooltip != null) {
			mLastTooltip.close();
			mLastTooltip = null;
		}
		mLastTooltip = theMarker.getToolTip(mMapView);


		mLastTooltip.setOnTouchListener(new OnTouchListener() {
			@Override public boolean onTouch(final View view, final MotionEvent motionEvent) {
				// Touching the bubble opens the unit details; returning false lets the touch go on
				// to the bubble as well.
				transmissionCallback.onUnitTitleClicked(unit);
				return false;
			}
		});

		// The icon is redrawn with the current-transmission flag set, so the tapped car looks like
		// the selected one.
		Bitmap iconBitmap = CarIconsFactory.getInstance().getIcon(getActivity(), unit, transmission, true);
		BitmapDrawable icon = new BitmapDrawable(getResources(), iconBitmap);
		theMarker.setIcon(new Icon(icon));
		theMarker.showBubble(mLastTooltip, mMapView, true);
		mMapView.selectMarker(theMarker);
		if (transmissionCallback != null) {
			transmissionCallback.onUnitClicked(unit);
		}
		// Returning true tells the overlay that the tap was handled.
		return true;
	}

	/**
	 * Marker holding either a transmission or a notification together with its unit; each
	 * constructor sets only one of the two.
	 */
	public class MapboxMarker extends Marker {
		private StarcomTransmission mTransmission;
		private StarcomNotification mMessage;
		private final StarcomUnit mUnit;
		private MyInfoWindow mInfoWindow;

		public MapboxMarker(MapView mapView, StarcomTransmission trans, StarcomUnit theUnit) {
            // The title is the unit name and the description is the transmission address.
            super(mapView, Olympia.getUnitName(theUnit, trans, mMapView.getContext(), mDisplayUnitNumber), trans.address, new LatLng(trans.latitude, trans.longitude));
            mUnit = theUnit;
			mTransmission = trans;
        }

		public MapboxMarker(MapView mapView, StarcomNotification message, StarcomUnit theUnit) {
			super(mapView, Olympia.getUnitName(theUnit, message, mMapView.getContext(), mDisplayUnitNumber), message.message, new LatLng(message.latitude, message.longitude));
			mUnit = theUnit;
			mMessage = message;
		}

		@Override protected InfoWindow createTooltip(final MapView mapView) {
			// The window is kept in a field because onOpen reads its view from mInfoWindow.
			mInfoWindow = new MyInfoWindow(R.layout.infowindow_mapbox, mapView);
			return mInfoWindow;
		}

		public class MyInfoWindow extends InfoWindow {
			public MyInfoWindow(final int layoutResId, final MapView mapView) {
				super(layoutResId, mapView);
			}

			@Override public void onOpen(final Marker marker) {
				View v = mInfoWindow.getView();
				TextView unitName = v.findViewById(R.id.unit_name);
				ImageView imageView = v.findViewById(R.id.imageView);
				int resourceid;
				if (mUnit!=null) {
                    resourceid = Olympia.UnitsIconMap.get(mUnit.unitIcon);
                } else {
                    resourceid = Olympia.UnitsIconMap.get(0);
                }
				unitName.setText(Olympia.getUnitName(mUnit, mMessage, mMapView.getContext(), mDisplayUnitNumber));
				TextView unitLocation = v.findViewById(R.id.unit_location);
				boolean showResourceImage = true;
				// If a notification is present, its reason replaces the address and the unit image
				// is hidden; transmission markers keep the image.
				if (mTransmission != null) {
					unitLocation.setText(mTransmission.address);
				}
				if (mMessage != null) {
					unitLocation.setText(mMessage.reason);
					showResourceImage = false;
				}

				if (showResourceImage) {
					imageView.setImageResource(resourceid);
				} else {
					imageView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Tile layer whose reported tile size is the density-based value passed in rather than its
	 * own.
	 */
	class EpicTileLayer extends TileJsonTileLayer {
		final int mTileSize;
		public EpicTileLayer(String id, String baseUrl, boolean projected, int tileSize) {
			super(id, baseUrl, projected);
			mTileSize = tileSize;
		}

		@Override
		public int getTileSizePixels() {
			return mTileSize;
		}
	}

	/**
	 * Returns a new bitmap rotated by angle degrees with filtering, and the source is left as it
	 * is.
	 */
	public static Bitmap rotateBitmap(Bitmap source, float angle)
	{
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/**
	 * Rotates at draw time around the bitmap's own centre, found with integer division; a 45 by 45
	 * bitmap turns about (22, 22). save and restore keep the rotation from reaching later drawing.
	 */
	public static Drawable getRotateDrawable(final Bitmap b, final float angle, Context con) {
		final BitmapDrawable drawable = new BitmapDrawable(con.getResources(), b) {
			@Override public void draw(final Canvas canvas) {
				canvas.save();
				canvas.rotate(angle, b.getWidth()/2, b.getHeight()/2);
				super.draw(canvas);
				canvas.restore();
			}
		};
		return drawable;
	}

	/**
	 * Wraps the drawable in a one-layer LayerDrawable and rotates around the centre of the wrapped
	 * drawable's bounds, casting the angle to float.
	 */
	public static Drawable getRotateDrawable(final Drawable d, final double angle) {
		final Drawable[] arD = { d };
		return new LayerDrawable(arD) {
			@Override public void draw(final Canvas canvas) {
				canvas.save();
				canvas.rotate((float) angle, d.getBounds().width() / 2, d.getBounds().height() / 2);
				super.draw(canvas);
				canvas.restore();
			}
		};
	}
}
