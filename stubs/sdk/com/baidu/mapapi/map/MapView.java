/*
 * Stand-in for Baidu's map SDK class MapView: the map widget. Child 0 is the map surface (drawn in
 * Java: a street grid, the markers' bitmaps at their positions around the map centre, the
 * my-location icon, the scale bar; drag pans, tap hits a marker or the map), child 1 the logo,
 * child 2 the zoom buttons; an InfoWindow's view is added above them.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baidu.mapapi.model.LatLng;

public class MapView extends FrameLayout {

	private final BaiduMap map = new BaiduMap(this);
	private final Surface surface;
	private final LinearLayout zoomControls;
	private View infoView;
	private boolean scaleShown = true;
	private boolean loaded;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		surface = new Surface(context);
		addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The logo view gets no image here, so it is blank. The SDK's MapView shows the Baidu Maps
		// logo in this corner.
		ImageView logo = new ImageView(context);
		logo.setContentDescription("百度地图");
		addView(logo, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT));
		zoomControls = new LinearLayout(context);
		zoomControls.addView(zoomButton(context, "+", MapStatusUpdateFactory.zoomIn()));
		zoomControls.addView(zoomButton(context, "-", MapStatusUpdateFactory.zoomOut()));
		addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
	}

	private Button zoomButton(Context context, String text, final MapStatusUpdate update) {
		Button b = new Button(context);
		b.setText(text);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				map.animateMapStatus(update);
			}
		});
		return b;
	}

	public BaiduMap getMap() {
		return map;
	}

	public void showZoomControls(boolean show) {
		zoomControls.setVisibility(show ? VISIBLE : GONE);
	}

	public void showScaleControl(boolean show) {
		scaleShown = show;
		surface.invalidate();
	}

	/** Nothing to resume: the stand-in draws the map only when the view is drawn. */
	public void onResume() {
	}

	/** Nothing to pause: the stand-in draws the map only when the view is drawn. */
	public void onPause() {
	}

	/**
	 * This stub's onDestroy only clears the overlays and the info window, so the map stays usable
	 * afterwards. The SDK's MapView also frees its native map engine and rendering resources, and
	 * the view should not be used after that call.
	 */
	public void onDestroy() {
		map.clear();
	}

	void mapChanged() {
		surface.invalidate();
		if (infoView != null) {
			requestLayout();
		}
	}

	/** Shows the window's view above its point (a view that already has a parent cannot be added). */
	void placeInfoWindow(InfoWindow window) {
		if (infoView != null) {
			removeView(infoView);
			infoView = null;
		}
		if (window != null && window.view.getParent() == null) {
			infoView = window.view;
			addView(infoView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (infoView != null && map.infoWindow != null) {
			PointF p = map.toScreen(map.infoWindow.position.latitude, map.infoWindow.position.longitude);
			int w = infoView.getMeasuredWidth(), h = infoView.getMeasuredHeight();
			int l = (int) p.x - w / 2, t = (int) p.y + map.infoWindow.yOffset - h;
			infoView.layout(l, t, l + w, t + h);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (!loaded && w > 0 && h > 0) {
			loaded = true;
			post(new Runnable() {
				@Override
				public void run() {
					map.mapLoaded();
				}
			});
		}
	}

	private class Surface extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final int slop;
		private final float density;
		private float downX, downY, lastX, lastY;
		private boolean dragging;

		Surface(Context context) {
			super(context);
			slop = ViewConfiguration.get(context).getScaledTouchSlop();
			density = context.getResources().getDisplayMetrics().density;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int w = getWidth(), h = getHeight();
			canvas.drawColor(0xFFF2EFE9);
			// Streets: a grid every power-of-two fraction of a degree, about 100dp apart.
			double step = Math.pow(2, Math.round(Math.log(100 * density / map.pxPerDegreeLng()) / Math.log(2)));
			paint.setColor(0xFFFFFFFF);
			paint.setStrokeWidth(4 * density);
			LatLng sw = map.fromScreen(0, h), ne = map.fromScreen(w, 0);
			for (double lng = Math.ceil(sw.longitude / step) * step; lng <= ne.longitude; lng += step) {
				float x = map.toScreen(0, lng).x;
				canvas.drawLine(x, 0, x, h, paint);
			}
			for (double lat = Math.ceil(sw.latitude / step) * step; lat <= ne.latitude; lat += step) {
				float y = map.toScreen(lat, 0).y;
				canvas.drawLine(0, y, w, y, paint);
			}
			// Markers, anchored at the bottom centre of their icons.
			for (Marker m : map.markersByZ()) {
				PointF p = map.toScreen(m.position.latitude, m.position.longitude);
				Bitmap b = m.icon.getBitmap();
				canvas.drawBitmap(b, p.x - b.getWidth() / 2f, p.y - b.getHeight(), null);
			}
			MyLocationData d = map.myLocationData;
			if (map.myLocationEnabled && d != null) {
				PointF p = map.toScreen(d.latitude, d.longitude);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(0x303385FF);
				canvas.drawCircle(p.x, p.y, (float) (d.accuracy / 111320 * map.pxPerDegreeLat()), paint);
				MyLocationConfiguration c = map.myLocationConfiguration;
				if (c != null && c.customMarker != null) {
					Bitmap b = c.customMarker.getBitmap();
					canvas.save();
					if (c.enableDirection) {
						canvas.rotate(d.direction, p.x, p.y);
					}
					canvas.drawBitmap(b, p.x - b.getWidth() / 2f, p.y - b.getHeight() / 2f, null);
					canvas.restore();
				} else {
					paint.setColor(0xFF3385FF);
					canvas.drawCircle(p.x, p.y, 6 * density, paint);
				}
			}
			if (scaleShown) {
				// A bar of a round distance (1, 2 or 5 times a power of ten metres), about 60dp long.
				double metresPerPx = 111320 * Math.cos(Math.toRadians(map.target.latitude)) / map.pxPerDegreeLng();
				double metres = Math.pow(10, Math.floor(Math.log10(60 * density * metresPerPx)));
				metres *= 60 * density * metresPerPx >= 5 * metres ? 5 : 60 * density * metresPerPx >= 2 * metres ? 2 : 1;
				float len = (float) (metres / metresPerPx), y = h - 30 * density;
				paint.setColor(0xFF333333);
				paint.setStrokeWidth(2 * density);
				canvas.drawLine(10 * density, y, 10 * density + len, y, paint);
				paint.setTextSize(11 * density);
				canvas.drawText(metres >= 1000 ? (int) (metres / 1000) + "公里" : (int) metres + "米", 10 * density, y - 4 * density, paint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			float x = e.getX(), y = e.getY();
			switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = x;
				downY = lastY = y;
				dragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && Math.hypot(x - downX, y - downY) > slop) {
					dragging = true;
					map.statusStart();
				}
				if (dragging) {
					map.panBy(x - lastX, y - lastY);
					lastX = x;
					lastY = y;
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					map.statusFinish();
				} else {
					map.tap(x, y);
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					map.statusFinish();
				}
				dragging = false;
				return true;
			}
			return false;
		}
	}
}
