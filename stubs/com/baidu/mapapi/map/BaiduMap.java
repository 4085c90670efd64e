/* Stand-in for the Baidu map SDK (not available here): keeps a MapView's overlays, info window, location data and status (centre, zoom). */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

import com.baidu.mapapi.model.LatLng;

/**
 * Holds the overlays, info window, location data, centre and zoom of one MapView, and after each
 * change asks that view to add or remove marker views, lay out again or redraw.
 */
public class BaiduMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	private final MapView view;
	final List<Overlay> overlays = new ArrayList<Overlay>();
	InfoWindow infoWindow;
	MyLocationData locationData;
	boolean myLocationEnabled;
	LatLng target = new LatLng(39.915, 116.404);// 未定位前显示北京
	float zoom = 12;

	OnMapClickListener mapClickListener;
	OnMarkerClickListener markerClickListener;
	OnMapLoadedCallback loadedCallback;

	BaiduMap(MapView view) {
		this.view = view;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.create();
		overlay.map = this;
		overlays.add(overlay);
		if (overlay instanceof Marker) {
			view.addMarker((Marker) overlay);
		}
		view.invalidate();
		return overlay;
	}

	void removeOverlay(Overlay overlay) {
		overlays.remove(overlay);
		overlay.map = null;
		if (overlay instanceof Marker) {
			view.removeView(view.findViewWithTag(overlay));
		}
		view.invalidate();
	}

	void changed(Marker marker) {
		view.updateMarker(marker);
	}

	// 清除所有覆盖物和信息窗
	public void clear() {
		while (!overlays.isEmpty()) {
			removeOverlay(overlays.get(0));
		}
		if (infoWindow != null) {
			view.removeView(infoWindow.view);
			infoWindow = null;
		}
	}

	public void showInfoWindow(InfoWindow window) {
		if (infoWindow != null) {
			view.removeView(infoWindow.view);
		}
		infoWindow = window;
		view.addInfoWindow(window);
	}

	public void setMapStatus(MapStatusUpdate update) {
		if (update.bounds != null) {
			view.fit(update.bounds);
		}
		if (update.target != null) {
			target = update.target;
		}
		// A NaN zoom, which is the MapStatusUpdate default, leaves the current zoom unchanged.
		if (!Float.isNaN(update.zoom)) {
			zoom = update.zoom;
		}
		view.requestLayout();
		view.invalidate();
	}

	// 无动画：与setMapStatus相同
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		view.invalidate();
	}

	public void setMyLocationData(MyLocationData data) {
		locationData = data;
		view.invalidate();
	}

	public MyLocationData getLocationData() {
		return locationData;
	}

	// 定位图层总是画成圆点
	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
	}

	// 无瓦片，也就没有楼块
	public void setBuildingsEnabled(boolean enabled) {
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		loadedCallback = callback;
	}
}
