/*
 * Stand-in for ActionBarSherlock's maps plugin, which no registry serves: a SherlockActivity for a
 * screen that shows a MapView of the Maps stand-in.
 */
package com.actionbarsherlock.app;

public abstract class SherlockMapActivity extends SherlockActivity {
	protected abstract boolean isRouteDisplayed();
}
