/*
 * Stand-in for Google's Maps add-on (com.google.android.maps), which no registry serves: a layer
 * of markers, each drawn at its item's point; a tap goes to onTap(index). Only the members this
 * app calls.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final ArrayList<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Puts the drawable's bottom centre on the point. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height, width - width / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items again through createItem. */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public Item getItem(int position) {
		return items.get(position);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		for (Item item : items) {
			Drawable marker = item.getMarker() != null ? item.getMarker() : defaultMarker;
			Point p = mapView.toPixels(item.getPoint());
			Rect bounds = marker.copyBounds();
			marker.setBounds(bounds.left + p.x, bounds.top + p.y, bounds.right + p.x, bounds.bottom + p.y);
			marker.draw(canvas);
			marker.setBounds(bounds);
		}
	}

	protected boolean onTap(int index) {
		return false;
	}

	/** The index of the item nearest to (x, y) within the given distance in pixels, or -1. */
	int nearest(MapView mapView, float x, float y, float within) {
		int found = -1;
		double best = within;
		for (int i = 0; i < items.size(); i++) {
			Point p = mapView.toPixels(items.get(i).getPoint());
			double d = Math.hypot(p.x - x, p.y - y);
			if (d <= best) {
				best = d;
				found = i;
			}
		}
		return found;
	}
}
