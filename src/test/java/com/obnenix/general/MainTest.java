/*
 * Drives Main as a user would under Robolectric. Tests start it with the stubs/examplecup.xml
 * document or from the launcher, then tap bottom tabs, select ActionBar tabs and menu items, and
 * send intents and back keys. They check labels, loaded URLs, title, up arrow, menu visibility and
 * stored choices. Helpers reach the visible WebView through whichever group fragment is selected,
 * find menu items by group and id in the toolbar menu, and idle the main looper so posted work has
 * run before asserting.
 */
package com.obnenix.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * Expected URLs are BASE plus language, "inapp" and edition, e.g. "en,inapp,2026/matches".
	 */
	private static final String BASE = "https://results.tourney.example/examplecup,";

	private ActivityController<Main> controller;
	private Main main;

	/**
	 * setup runs create, start and resume; idling then finishes queued fragment transactions.
	 */
	private void start(Intent intent) {
		controller = Robolectric.buildActivity(Main.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		main = controller.get();
	}

	/** As Android delivers an intent to a singleTop activity in front. */
	private void deliver(Intent intent) {
		controller.pause().newIntent(intent).resume();
		// Lets the page loads or tab switches the intent causes take effect before checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The pages that the WebView has shown, as its history. */
	private void visited(String... urls) {
		// Each url becomes the newest history entry, so back steps return through them in reverse.
		for (String url : urls) {
			shadowOf(page()).pushEntryToHistory(url);
		}
	}

	private Intent document() throws Exception {
		// A relative path, resolved against the working directory.
		String document = new String(Files.readAllBytes(Paths.get("stubs/examplecup.xml")), "UTF-8");
		return new Intent(Intent.ACTION_MAIN).putExtra("document", document);
	}

	private String bottomLabels() {
		TabWidget widget = main.tabHost.getTabWidget();
		String labels = "";
		// Joined with a trailing "|", e.g. "Results|News|My team|".
		for (int i = 0; i < widget.getTabCount(); i++) {
			labels += ((TextView) widget.getChildAt(i).findViewById(R.id.textView)).getText() + "|";
		}
		return labels;
	}

	private void tapTab(int position) {
		main.tabHost.getTabWidget().getChildAt(position).performClick();
	}

	private WebView page() {
		// The My team group uses BottomMyTeamFragment, so the cast follows the fragment's type.
		View page = main.getSelectedFragment() instanceof BottomFragment
				? ((BottomFragment) main.getSelectedFragment()).getSelectedFragment().getView()
				: ((BottomMyTeamFragment) main.getSelectedFragment()).getSelectedFragment().getView();
		return (WebView) page;
	}

	private String title() {
		return main.getSupportActionBar().getTitle().toString();
	}

	private boolean upArrow() {
		return (main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
	}

	private MenuItem item(Menu menu, int group, int id) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// A direct match on this item wins over one found in its submenu.
			MenuItem found = item.hasSubMenu() ? item(item.getSubMenu(), group, id) : null;
			if (item.getGroupId() == group && item.getItemId() == id) return item;
			if (found != null) return found;
		}
		return null;
	}

	private MenuItem item(int group, int id) {
		return item(((Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu(), group, id);
	}

	private void tapMenu(int group, int id) {
		MenuItem item = item(group, id);
		((MenuBuilder) ((Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu()).performItemAction(item, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startsWithTheDocumentHandedIn() throws Exception {
		start(document());
		assertEquals("Results|News|My team|", bottomLabels());
		assertEquals(BASE + "en,inapp,2026/matches", page().getUrl());
		assertEquals(page().getTitle(), title());
		// The latest dialog must exist but not be showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void startsFromTheResultsServer() {
		start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		assertEquals("Results|News|My team|", bottomLabels());
		assertEquals(BASE + "en,inapp,2026/matches", page().getUrl());
	}

	@Test
	public void loaderReportsAMalformedUrlAndAnUnreachableServerWithATryAgain() {
		final List<String> calls = new ArrayList<String>();
		UrlLoader.UrlLoaderCallback callback = new UrlLoader.UrlLoaderCallback() {
			public void onContentLoaded(String url, InputStream is) {
				calls.add("content");
			}
			public void onNewContent(String url, InputStream is) {
			}
			public void onMalformedUrl(String url) {
				calls.add("malformed " + url);
			}
			public void onNoConnection(String url, InputStream is, UrlLoader.TryAgain tryAgain) {
				calls.add("no connection " + url);
				if (calls.size() < 3) tryAgain.tryAgain();
			}
		};
		// No scheme, so only onMalformedUrl runs; loadUrl only passes context on, so null is
		// accepted.
		assertFalse(UrlLoader.loadUrl(null, "results", callback));
		// Port 1 refuses connections; the first failure leaves calls at size 2 and retries, the
		// second leaves 3 and stops, so exactly two failures are logged.
		assertFalse(UrlLoader.loadUrl(null, "https://127.0.0.1:1/", callback));
		assertEquals(Arrays.asList("malformed results", "no connection https://127.0.0.1:1/", "no connection https://127.0.0.1:1/"), calls);
	}

	@Test
	public void firstStartCreatesTheChannelAndAsksForNotifications() throws Exception {
		start(document());
		assertNotNull(main.getSystemService(NotificationManager.class).getNotificationChannel("results"));
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		// A second start, with the channel present, must request no permission.
		start(document());
		assertNull(shadowOf(main).getLastRequestedPermission());
	}

	@Test
	public void mappedValues() throws Exception {
		// "k=>v" pairs split on "|"; text without "=>" gives null.
		assertEquals("b", Main.getMappedValues("1=>a|2=>b").getString("2"));
		assertNull(Main.getMappedValues("plain"));
		assertEquals("a", Main.getRandomMappedValue("Key::1=>a|2=>b"));
		assertEquals("Key", Main.getKeyMappedValue("Key::1=>a|2=>b"));
		// Without a "Key::" prefix the first mapped value is the key, and plain text is returned
		// unchanged.
		assertEquals("a", Main.getKeyMappedValue("1=>a|2=>b"));
		assertEquals("plain", Main.getKeyMappedValue("plain"));
		start(document());
		main.parseTranslations("Hello::1=>Hi|2=>Hej");
		assertEquals("Hi", main.getLabel("Hello"));
		// Menu group 1 picks a language by id; id 2 makes getLabel return the value mapped under
		// 2.
		tapMenu(1, 2);
		assertEquals("Hej", main.getLabel("Hello"));
	}

	@Test
	public void browsesTheTabsAndPages() throws Exception {
		start(document());
		assertEquals(2, main.topBar.getTabCount());
		main.topBar.getTabAt(1).select();
		assertEquals(BASE + "en,inapp,2026/standings", page().getUrl());
		assertEquals(page().getTitle(), title());
		// Recreation must keep the selected top tab and which page is hidden.
		main = controller.recreate().get();
		assertEquals(1, main.topBar.getSelectedNavigationIndex());
		assertTrue(page().isShown());
		assertFalse(((BottomFragment) main.getSelectedFragment()).getChildFragmentManager().findFragmentByTag("matches").isVisible());
		tapTab(1);
		// News has at most one top tab, so no ActionBar tabs are shown.
		assertEquals(0, main.topBar.getTabCount());
		assertEquals(BASE + "en,inapp,2026/news", page().getUrl());
		visited(BASE + "en,inapp,2026/news", BASE + "en,inapp,2026/news/1");
		// Called by hand so the up arrow is refreshed from the pushed history.
		shadowOf(page()).getWebViewClient().onPageFinished(page(), page().getUrl());
		assertTrue(upArrow());
		// Tapping the current bottom tab again returns to the group's start page.
		tapTab(1);
		assertEquals(BASE + "en,inapp,2026/news", page().getUrl());
		tapTab(0);
		// Returning to Results shows standings, the top tab chosen earlier.
		assertEquals(BASE + "en,inapp,2026/standings", page().getUrl());
	}

	@Test
	public void languageRelabelsAndReloadsAndIsRemembered() throws Exception {
		start(document());
		tapMenu(1, 2);
		assertEquals("Resultat|Nyheter|Mitt lag|", bottomLabels());
		assertEquals("Tabeller", main.topBar.getTabAt(1).getText().toString());
		assertEquals("Språk", item(0, 3).getTitle().toString());
		assertEquals(BASE + "sv,inapp,2026/matches", page().getUrl());
		start(document());
		assertEquals("Resultat|Nyheter|Mitt lag|", bottomLabels());
	}

	@Test
	public void editionReloadsShowsTheWarningAndIsRemembered() throws Exception {
		start(document());
		View warning = main.findViewById(R.id.warning);
		assertEquals(View.GONE, warning.getVisibility());
		// Group 2 picks an edition by id; an older one reloads the page and shows the warning.
		tapMenu(2, 2025);
		assertEquals(BASE + "en,inapp,2025/matches", page().getUrl());
		assertEquals(View.VISIBLE, warning.getVisibility());
		start(document());
		assertEquals(View.VISIBLE, main.findViewById(R.id.warning).getVisibility());
		tapMenu(2, 2026);
		assertEquals(View.GONE, main.findViewById(R.id.warning).getVisibility());
		// A NEW_EDITION intent reloads with 2025, yet the warning stays hidden.
		deliver(new Intent(Main.NEW_EDITION).putExtra("editionId", 2025));
		assertEquals(BASE + "en,inapp,2025/matches", page().getUrl());
		assertEquals(View.GONE, main.findViewById(R.id.warning).getVisibility());
	}

	@Test
	public void searchLoadsTheSearchPageOnResultsPagesOnly() throws Exception {
		start(document());
		MenuItem search = item(5, 0);
		assertTrue(search.isVisible());
		search.expandActionView();
		// The query is encoded onto the search path, and receiving it collapses the view.
		deliver(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "blue & gold"));
		assertEquals(BASE + "en,inapp,2026/search?q=blue+%26+gold", page().getUrl());
		assertFalse(search.isActionViewExpanded());
		tapTab(2);
		// The My team page hides search.
		assertFalse(search.isVisible());
	}

	@Test
	public void shareSendsThePageLinkAndTitle() throws Exception {
		start(document());
		// Group 8, id 0 starts a chooser wrapping a send intent with the page URL as text and the
		// title as subject.
		tapMenu(8, 0);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(page().getUrl(), send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(page().getTitle(), send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void myTeamOpensTheAccountPageAndReturns() throws Exception {
		start(document());
		tapTab(2);
		assertEquals(BASE + "en,inapp,2026/myteam", page().getUrl());
		assertEquals(0, main.topBar.getTabCount());
		assertTrue(item(7, 0).isVisible());
		// Group 7, id 0 opens login, titled "My account" with the up arrow.
		tapMenu(7, 0);
		assertEquals(BASE + "en,inapp,2026/login", page().getUrl());
		assertEquals("My account", title());
		assertTrue(upArrow());
		visited(BASE + "en,inapp,2026/myteam", BASE + "en,inapp,2026/login");
		// The up arrow steps the WebView back one entry.
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertEquals(BASE + "en,inapp,2026/myteam", page().getUrl());
		tapMenu(7, 0);
		tapTab(2);
		// Tapping My team while on login resets the page to its start URL.
		assertEquals(BASE + "en,inapp,2026/myteam", page().getUrl());
		tapTab(0);
		assertFalse(item(7, 0).isVisible());
	}

	@Test
	public void backStepsBackInThePageThenLeaves() throws Exception {
		start(document());
		visited(BASE + "en,inapp,2026/matches", BASE + "en,inapp,2026/matches/7");
		// Back is a down/up pair; with history it steps back, and with none it finishes the
		// activity.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(BASE + "en,inapp,2026/matches", page().getUrl());
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void pushSelectsTheGroupAndPageOfItsCode() throws Exception {
		start(document().putExtra("tabCode", "standings").putExtra("url", BASE + "en,inapp,2026/standings/3"));
		// idleFor also advances the looper clock 500 ms, so work posted with a delay up to that
		// runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(1, main.topBar.getSelectedNavigationIndex());
		assertEquals(BASE + "en,inapp,2026/standings/3", page().getUrl());
		tapTab(1);
		deliver(new Intent().putExtra("tabCode", "unknown").putExtra("url", BASE + "en,inapp,2026/matches/5"));
		// An unknown tabCode still loads the url in the page now shown.
		assertEquals(BASE + "en,inapp,2026/matches/5", page().getUrl());
	}

	@Test
	public void settingsShowTheNotificationSettingInTheChosenLanguage() throws Exception {
		start(document());
		tapMenu(1, 2);
		tapMenu(0, 1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
		// Main's intent is replayed into a real Preferences activity, which titles the setting in
		// the chosen language.
		Preferences preferences = Robolectric.buildActivity(Preferences.class, intent).setup().get();
		CheckBoxPreference notifications = (CheckBoxPreference) preferences.findPreference("notifications");
		assertEquals("Notiser", notifications.getTitle());
		notifications.setChecked(false);
		// The checkbox persists under "notifications" in the default shared preferences.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("notifications", true));
	}
}
