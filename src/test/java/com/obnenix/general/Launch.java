/*
 * Launches Main with the launcher intent under Robolectric and lets the main looper run. It then
 * prints the action bar title, the top tab labels, the shown page's URL and the bottom tab labels,
 * and asserts nothing. The cast to BottomFragment assumes the first bottom group is an ordinary
 * tab group.
 */
package com.obnenix.general;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start command (README): Main launched as the launcher launches it, against the results server; prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() {
		Main main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Runs posted work, such as fragment transactions and tab callbacks, before the screen is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		String bottomTabs = "";
		TabWidget widget = main.tabHost.getTabWidget();
		for (int i = 0; i < widget.getTabCount(); i++) {
			// Each bottom tab is a custom view whose label sits in R.id.textView.
			bottomTabs += "[" + ((TextView) widget.getChildAt(i).findViewById(R.id.textView)).getText() + "] ";
		}
		String topTabs = "";
		for (int i = 0; i < main.topBar.getTabCount(); i++) {
			topTabs += "[" + main.topBar.getTabAt(i).getText() + "] ";
		}
		WebView page = (WebView) ((BottomFragment) main.getSelectedFragment()).getSelectedFragment().getView();
		System.out.println("ActionBar title: " + main.topBar.getTitle());
		System.out.println("ActionBar tabs:  " + topTabs);
		System.out.println("Page loaded:     " + page.getUrl());
		System.out.println("Bottom tabs:     " + bottomTabs);
	}
}
