/*
 * Stand-in for Baidu's map SDK class BaiduMap: the map behind a MapView. It keeps the overlays, the
 * map status (centre, zoom, overlook; bounds from the view's size), the my-location layer and the
 * listeners, and fires them as the SDK does: status listeners on every status change (set, animate,
 * drag), click listeners on taps, the loaded callback after the first layout.
 */
package com.baidu.mapapi.map;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BaiduMap {

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	static final float MIN_ZOOM = 3, MAX_ZOOM = 21;
	/** Metres (Mercator) per degree of longitude; at level 18 one pixel is one metre. */
	private static final double METRES_PER_DEGREE = 111320;

	private final MapView view;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	// The SDK opens on Beijing at level 12 until told otherwise.
	LatLng target = new LatLng(39.915, 116.404);
	float zoom = 12;
	boolean myLocationEnabled;
	MyLocationData myLocationData;
	MyLocationConfiguration myLocationConfiguration;
	InfoWindow infoWindow;
	private boolean trafficEnabled;
	private OnMapLoadedCallback loadedCallback;
	private OnMarkerClickListener markerClickListener;
	private OnMapClickListener mapClickListener;
	private OnMapStatusChangeListener statusListener;

	BaiduMap(MapView view) {
		this.view = view;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay o = options.create();
		overlays.add(o);
		view.mapChanged();
		return o;
	}

	/** Removes every overlay and the info window. */
	public void clear() {
		overlays.clear();
		infoWindow = null;
		view.placeInfoWindow(null);
		view.mapChanged();
	}

	public MapStatus getMapStatus() {
		LatLngBounds bound = new LatLngBounds.Builder().include(fromScreen(0, view.getHeight()))
				.include(fromScreen(view.getWidth(), 0)).build();
		// Overlook is always 0 here because this map cannot tilt, while the real map reports its
		// current overlook.
		return new MapStatus(target, zoom, 0, bound);
	}

	public void setMapStatus(MapStatusUpdate update) {
		statusStart();
		update.applyTo(this);
		statusChanged();
		statusFinish();
	}

	/** Moves the map on the next turn of the main looper, as the SDK's (short) animation does. */
	public void animateMapStatus(final MapStatusUpdate update) {
		statusStart();
		main.post(new Runnable() {
			@Override
			public void run() {
				update.applyTo(BaiduMap.this);
				statusChanged();
				statusFinish();
			}
		});
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusListener = listener;
	}

	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		loadedCallback = callback;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		view.mapChanged();
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
		view.mapChanged();
	}

	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
		myLocationConfiguration = configuration;
		view.mapChanged();
	}

	public void showInfoWindow(InfoWindow window) {
		infoWindow = window;
		view.placeInfoWindow(window);
	}

	/** The stand-in's base map has no traffic layer; the setting is kept. */
	public void setTrafficEnabled(boolean enabled) {
		trafficEnabled = enabled;
	}

	/**
	 * Dispatches a tap on the marker to the OnMarkerClickListener, as the map does when the marker's
	 * icon is touched (MapView calls it; tests may call it to tap a marker).
	 */
	public boolean performMarkerClick(Marker marker) {
		return markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}

	// ---- used by MapView ----

	void mapLoaded() {
		if (loadedCallback != null) {
			loadedCallback.onMapLoaded();
		}
	}

	void statusStart() {
		if (statusListener != null) {
			statusListener.onMapStatusChangeStart(getMapStatus());
		}
	}

	void statusChanged() {
		view.mapChanged();
		if (statusListener != null) {
			statusListener.onMapStatusChange(getMapStatus());
		}
	}

	void statusFinish() {
		if (statusListener != null) {
			statusListener.onMapStatusChangeFinish(getMapStatus());
		}
	}

	/** Drags the map by the given pixels. */
	void panBy(float dx, float dy) {
		target = new LatLng(target.latitude + dy / pxPerDegreeLat(), target.longitude - dx / pxPerDegreeLng());
		statusChanged();
	}

	/** A tap at view pixel (x, y): the topmost marker under it, or else the map. */
	void tap(float x, float y) {
		List<Marker> markers = markersByZ();
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker m = markers.get(i);
			PointF p = toScreen(m.position.latitude, m.position.longitude);
			float w = m.icon.getBitmap().getWidth(), h = m.icon.getBitmap().getHeight();
			if (x >= p.x - w / 2 && x <= p.x + w / 2 && y >= p.y - h && y <= p.y) {
				performMarkerClick(m);
				return;
			}
		}
		if (mapClickListener != null) {
			mapClickListener.onMapClick(fromScreen(x, y));
		}
	}

	/** Markers in drawing order (z-index, then order added). */
	List<Marker> markersByZ() {
		List<Marker> markers = new ArrayList<Marker>();
		for (Overlay o : overlays) {
			if (o instanceof Marker) {
				markers.add((Marker) o);
			}
		}
		Collections.sort(markers, new Comparator<Marker>() {
			@Override
			public int compare(Marker a, Marker b) {
				return a.zIndex < b.zIndex ? -1 : (a.zIndex == b.zIndex ? 0 : 1);
			}
		});
		return markers;
	}

	// Equirectangular projection around the target; the scale follows the zoom level.
	double pxPerDegreeLng() {
		return METRES_PER_DEGREE / Math.pow(2, 18 - zoom) * view.getResources().getDisplayMetrics().density;
	}

	double pxPerDegreeLat() {
		return pxPerDegreeLng() / Math.cos(Math.toRadians(target.latitude));
	}

	PointF toScreen(double latitude, double longitude) {
		return new PointF((float) (view.getWidth() / 2f + (longitude - target.longitude) * pxPerDegreeLng()),
				(float) (view.getHeight() / 2f - (latitude - target.latitude) * pxPerDegreeLat()));
	}

	LatLng fromScreen(float x, float y) {
		return new LatLng(target.latitude - (y - view.getHeight() / 2f) / pxPerDegreeLat(),
				target.longitude + (x - view.getWidth() / 2f) / pxPerDegreeLng());
	}
}
