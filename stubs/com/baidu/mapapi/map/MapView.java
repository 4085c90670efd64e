/* Stand-in for the Baidu map SDK (not available here): a plain view without tiles. Each marker of its
 * BaiduMap is an ImageView of its icon (tag = the Marker) at the marker's point, which a tap hands to the
 * marker listener; a tap elsewhere is a map click; the info window's view stands above its point;
 * lines and the location dot are drawn. Points are placed by Web Mercator around the status centre and zoom,
 * at 256 dp a tile. */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapView extends FrameLayout {

	private final BaiduMap map = new BaiduMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private LatLngBounds pendingSpan;
	private boolean loaded;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFF2EFE9);
	}

	public BaiduMap getMap() {
		return map;
	}

	// 无比例尺与缩放控件
	public void showScaleControl(boolean show) {
	}

	public void showZoomControls(boolean show) {
	}

	/**
	 * These are empty because there is no map drawing to resume or pause, whereas the SDK's view
	 * resumes and pauses its rendering here.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		map.clear();
	}

	void addMarker(final Marker marker) {
		ImageView icon = new ImageView(getContext());
		icon.setTag(marker);
		icon.setImageBitmap(marker.icon.bitmap);
		icon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (map.markerClickListener != null) {
					map.markerClickListener.onMarkerClick(marker);
				}
			}
		});
		addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	void updateMarker(Marker marker) {
		((ImageView) findViewWithTag(marker)).setImageBitmap(marker.icon.bitmap);
	}

	void addInfoWindow(InfoWindow window) {
		addView(window.view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	// 以这些点为中心，缩放到刚好显示；未布局时等布局后再算
	void fit(LatLngBounds bounds) {
		double north = y(bounds.northeast.latitude), south = y(bounds.southwest.latitude);
		map.target = new LatLng(latitude((north + south) / 2),
				(bounds.northeast.longitude + bounds.southwest.longitude) / 2);
		if (getWidth() == 0) {
			pendingSpan = bounds;
			return;
		}
		double width = x(bounds.northeast.longitude) - x(bounds.southwest.longitude);
		double zoom = Math.log(Math.min(getWidth() * 0.7 / width, getHeight() * 0.7 / (south - north)) / density()) / Math.log(2);
		map.zoom = (float) Math.max(3, Math.min(21, zoom));
	}

	private static double x(double longitude) {
		return (longitude + 180) / 360 * 256;
	}

	private static double y(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 256;
	}

	private static double latitude(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - y / 128))));
	}

	private float density() {
		return getResources().getDisplayMetrics().density;
	}

	private PointF toScreen(LatLng point) {
		double scale = Math.pow(2, map.zoom) * density();
		return new PointF((float) ((x(point.longitude) - x(map.target.longitude)) * scale + getWidth() / 2.0),
				(float) ((y(point.latitude) - y(map.target.latitude)) * scale + getHeight() / 2.0));
	}

	private LatLng fromScreen(float screenX, float screenY) {
		double scale = Math.pow(2, map.zoom) * density();
		double x = (screenX - getWidth() / 2.0) / scale + x(map.target.longitude);
		double y = (screenY - getHeight() / 2.0) / scale + y(map.target.latitude);
		return new LatLng(latitude(y), x / 256 * 360 - 180);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (pendingSpan != null) {
			LatLngBounds span = pendingSpan;
			pendingSpan = null;
			fit(span);
		}
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getTag() instanceof Marker) {
				place(child, ((Marker) child.getTag()).position, 0);
			} else if (map.infoWindow != null && child == map.infoWindow.view) {
				place(child, map.infoWindow.position, map.infoWindow.yOffset);
			}
		}
		if (!loaded && getWidth() > 0) {
			loaded = true;
			post(new Runnable() {
				@Override
				public void run() {
					if (map.loadedCallback != null) {
						map.loadedCallback.onMapLoaded();
					}
				}
			});
		}
	}

	// 图标底边中点对准该点，信息窗再上移yOffset
	private void place(View child, LatLng point, int yOffset) {
		PointF p = toScreen(point);
		int left = (int) p.x - child.getMeasuredWidth() / 2;
		int bottom = (int) p.y - yOffset;
		child.layout(left, bottom - child.getMeasuredHeight(), left + child.getMeasuredWidth(), bottom);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (Overlay overlay : map.overlays) {
			if (overlay instanceof Polyline) {
				Polyline line = (Polyline) overlay;
				paint.setColor(line.color);
				paint.setStrokeWidth(5);
				for (int i = 1; i < line.points.size(); i++) {
					PointF a = toScreen(line.points.get(i - 1));
					PointF b = toScreen(line.points.get(i));
					canvas.drawLine(a.x, a.y, b.x, b.y, paint);
				}
			}
		}
		// The dot has a fixed 8 px radius and shows neither direction nor accuracy, where the SDK
		// can draw a heading arrow and an accuracy circle.
		if (map.myLocationEnabled && map.locationData != null) {
			PointF p = toScreen(new LatLng(map.locationData.latitude, map.locationData.longitude));
			paint.setColor(0xFF2A7FFF);
			canvas.drawCircle(p.x, p.y, 8, paint);
		}
		super.dispatchDraw(canvas);
	}

	/**
	 * Touches never pan or zoom the map, unlike the SDK view's gestures, and every ACTION_UP is
	 * reported as a map click at the lifted point, even one that ends a drag.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && map.mapClickListener != null) {
			map.mapClickListener.onMapClick(fromScreen(event.getX(), event.getY()));
		}
		return true;
	}
}
