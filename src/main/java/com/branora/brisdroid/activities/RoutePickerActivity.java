/*
 * Parses the search answer passed as the "jsonString" extra and shows one RoutePickerFragment per
 * route in a ViewPager. It speaks the shown page's summary once each time the shown page changes.
 * Choosing a page stores its 1-based number and the whole answer in the static fields
 * selectedOption and json, then finishes with RESULT_OK. The caller therefore reads the choice
 * from those fields, not from a result intent.
 */
package com.branora.brisdroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.branora.brisdroid.JSON;
import com.branora.brisdroid.fragments.RoutePickerFragment;
import com.branora.brisdroid.utils.Log;
import com.branora.brisdroid.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the route options of a search, one page each, and hands the chosen one back to the
 * journey planner.
 */
public class RoutePickerActivity extends SherlockFragmentActivity {
	private final static String LOGTAG = "BrisDroid-RoutePickerActivity";

	/** The chosen option, 1-based as in "route_" + selectedOption. */
	public static int selectedOption;
	/** The whole answer of the search. */
	public static JSONObject json;

	private JSONObject answer;
	private ViewPager pager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_picker);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// If parsing throws, routes stays 0 and the pager has no pages, so getItem never reads the
		// null answer.
		int routes = 0;
		try {
			answer = new JSONObject(getIntent().getStringExtra("jsonString"));
			routes = JSON.numberOfRoutes(answer);
		} catch (JSONException e) {
			Log.e(LOGTAG, "JSONException: " + e.getMessage());
		}

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new RouteAdapter(routes));
	}

	private class RouteAdapter extends FragmentPagerAdapter {
		private final int count;
		/**
		 * Holds the fragments currently attached, by position, so finishUpdate can reach the shown
		 * one; destroyItem drops their entries.
		 */
		private final SparseArray<RoutePickerFragment> pages = new SparseArray<RoutePickerFragment>();
		/**
		 * The page last spoken, or -1 for none. finishUpdate runs after every adapter update, not
		 * only on page changes, and this stops the same page from being spoken twice.
		 */
		private int spokenPage = -1;

		RouteAdapter(int count) {
			super(getSupportFragmentManager());
			this.count = count;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Fragment getItem(int position) {
			Bundle args = new Bundle();
			try {
				// Pager positions are 0-based and route keys 1-based, so page 0 gets "route_1". If
				// the key is missing, the fragment gets a bundle without "jsonString".
				args.putString("jsonString", answer.getJSONObject("options")
						.getJSONObject("route_" + (position + 1)).toString());
			} catch (JSONException e) {
				Log.e(LOGTAG, "JSONException: " + e.getMessage());
			}
			RoutePickerFragment fragment = new RoutePickerFragment();
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super may return a fragment the fragment manager already holds, without calling
			// getItem, so the map is filled here rather than in getItem.
			RoutePickerFragment fragment = (RoutePickerFragment) super.instantiateItem(container, position);
			pages.put(position, fragment);
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			pages.remove(position);
			super.destroyItem(container, position, object);
		}

		// The pages' views exist once the update is done, so the shown page's summary is spoken here
		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
			RoutePickerFragment shown = pages.get(pager.getCurrentItem());
			// If vocalText is not set yet, spokenPage stays unchanged, so a later update still
			// speaks this page.
			if (shown != null && shown.vocalText != null && spokenPage != pager.getCurrentItem()) {
				spokenPage = pager.getCurrentItem();
				Utilities.speak(shown.vocalText);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.route_picker, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.choose:
				// The page index becomes a route key number: page 2 gives selectedOption 3,
				// matching "route_3".
				selectedOption = pager.getCurrentItem() + 1;
				json = answer;
				setResult(RESULT_OK);
				finish();
				return true;
			case android.R.id.home:
				Intent intent = new Intent(this, JourneyPlannerActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return true;
			default:
				Log.i(LOGTAG, "Option selection fell through.");
				return super.onOptionsItemSelected(item);
		}
	}
}
