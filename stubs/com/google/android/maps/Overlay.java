/*
 * Stand-in for Google's Maps add-on (com.google.android.maps), which no registry serves: a layer
 * that MapView draws over its background. Only the members this app calls.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
