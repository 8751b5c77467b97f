/*
 * Stand-in for Google's Maps add-on (com.google.android.maps), which no registry serves. It draws
 * no map: a plain background with its overlays on it, points placed by a Web Mercator projection
 * around the centre at the zoom level. A tap goes to the nearest item of the topmost
 * ItemizedOverlay that has one in reach. Only the members this app calls.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private static final float TAP_DISTANCE = 32;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	// World pixels at this zoom level, 256 for the whole world at zoom 0
	private double[] world(GeoPoint p) {
		double scale = 256 * Math.pow(2, zoom);
		double lat = Math.toRadians(p.getLatitudeE6() / 1e6);
		double x = (p.getLongitudeE6() / 1e6 + 180) / 360 * scale;
		double y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * scale;
		return new double[] { x, y };
	}

	Point toPixels(GeoPoint p) {
		double[] at = world(p);
		double[] middle = world(center);
		return new Point((int) Math.round(at[0] - middle[0] + getWidth() / 2.0),
				(int) Math.round(at[1] - middle[1] + getHeight() / 2.0));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i) instanceof ItemizedOverlay) {
					ItemizedOverlay<?> layer = (ItemizedOverlay<?>) overlays.get(i);
					int index = layer.nearest(this, event.getX(), event.getY(), TAP_DISTANCE);
					if (index >= 0 && layer.onTap(index)) {
						return true;
					}
				}
			}
		}
		return event.getAction() == MotionEvent.ACTION_DOWN || super.onTouchEvent(event);
	}
}
