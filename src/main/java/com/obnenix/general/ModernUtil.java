/*
 * Static helpers for the "results" notification channel and the action bar search item.
 * createSearchItem puts a SearchView, bound to the activity's searchable info, into menu group 5,
 * item 0, and search or closeSearch collapse it once a query is handled.
 */
package com.obnenix.general;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;

public class ModernUtil {

	private static final String CHANNEL_ID = "results";

	/** Creates the app's notification channel if absent; true when created now. */
	public static boolean createNotificationChannel(Context context) {
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		// A repeat call leaves the existing channel untouched and reports false.
		if (manager.getNotificationChannel(CHANNEL_ID) != null) return false;
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		return true;
	}

	public static MenuItem createSearchItem(Menu menu, Main main, boolean show) {
		MenuItem searchItem = menu.add(5, 0, 0, "Search");
		searchItem.setIcon(android.R.drawable.ic_menu_search);
		// Themed from the action bar, so the field matches the bar rather than the activity.
		SearchView searchView = new SearchView(main.getSupportActionBar().getThemedContext());
		SearchManager searchManager = (SearchManager) main.getSystemService(Context.SEARCH_SERVICE);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(main.getComponentName()));
		searchItem.setActionView(searchView);
		// COLLAPSE_ACTION_VIEW shows an icon until tapped and lets collapseActionView close the
		// field.
		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		searchItem.setVisible(show);
		return searchItem;
	}

	/** A query has arrived: collapse the search view. */
	public static void search(MenuItem searchItem) {
		// Unlike closeSearch, accepts a search item that was never created.
		if (searchItem != null) searchItem.collapseActionView();
	}

	public static void closeSearch(MenuItem searchItem) {
		searchItem.collapseActionView();
	}
}
