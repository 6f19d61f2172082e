/*
 * Android activity that turns an XML configuration document into a localized screen with bottom
 * tabs, per-tab fragments, an options menu and language and edition switching. onCreate gets the
 * document from a "document" intent extra or from reloadConfiguration, then useBottomTabs reads
 * languages, labels and the tabs, menu, editions and Settings elements, and builds one bottom tab
 * per tab group. The shared state is the document, the language and label maps, and registries
 * that map text views, menu items, submenus and tabs to label ids, so updateLanguage can relabel
 * them later. prefs must be set before loadLanguages, and loadLanguages must run before
 * loadLabels, because labels are keyed by the Language objects it creates. Push intents that carry
 * a "tabCode" are stored and then acted on in onResume through select.
 */
package com.obnenix.general;

import android.Manifest;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obnenix.Language;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Main extends AppCompatActivity {

	/**
	 * Preference keys. Their values are stored as strings and parsed back, for example "3" for
	 * edition 3.
	 */
	private static final String EDITION = "edition_id";
	private static final String LANGUAGE = "language_id";
	private AnimationDrawable animatedSpinner;
	private Dialog progressDialog;
	public SharedPreferences prefs;
	AtomicFragmentTabHost tabHost;
	public ViewPager viewPager;
	public static boolean tabSelected = false;
	ActionBar topBar;
	public static int photoMatchId = 0;
	/**
	 * Intent action that onNewIntent checks to switch to a new edition.
	 */
	public static String NEW_EDITION = "NEW EDITION";
	private String shareLink;
	private String shareTitle;
	
	/**
	 * Maps each registered view or item to its label id, not its shown text, so updateLanguage can
	 * look the id up again in the new language.
	 */
	Map<TextView, String> texts = new HashMap<TextView, String>();
	Map<WebView, String> webViews = new HashMap<WebView, String>();
	private Map<MenuItem, String> menuItems = new HashMap<MenuItem, String>();
	private Map<SubMenu, String> subMenus = new HashMap<SubMenu, String>();
	/**
	 * A LinkedHashMap keeps tabs in insertion order, so relabelling walks them in the order they
	 * were added.
	 */
	Map<ActionBar.Tab, String> tabs = new LinkedHashMap<ActionBar.Tab, String>();
	public long lastAlert = 0;
	
	/**
	 * Per language, maps a label id to its translated text. loadLabels fills it and
	 * parseTranslations adds to it.
	 */
	private Map<Language, Map<String, String>> labels = new HashMap<Language, Map<String, String>>();
	/**
	 * Languages keyed by their numeric id from the configuration. currentLanguageId and
	 * defaultLanguageId index into this map.
	 */
	private Map<Integer, Language> languages = new HashMap<Integer, Language>();
	private Document document;
	private Element tabsElement;
	private Element menusElement;
	Element editionsElement;
	private Element settingsElement;
	private boolean cameraEnabled;
	private int currentLanguageId;
	private Dialog uploadDialog;
	int defaultLanguageId;
	/**
	 * A notification intent held until onResume, because tab selection needs the tab host to be
	 * built and the activity to be visible.
	 */
	private Intent pushIntent;
	/**
	 * Static, so other classes can ask through isInFront() whether the activity sits between
	 * onResume and onPause.
	 */
	private static boolean isInFront;
	private MenuItem searchItem;
	/**
	 * Each show flag keeps the wanted visibility even while its menu item does not exist yet, and
	 * onCreateOptionsMenu applies it when it builds the item.
	 */
	private boolean showSearch;
	private MenuItem loginItem;
	private boolean showLogin;
	private MenuItem shareItem;
	private boolean showShare;
	private MenuItem cameraItem;
	private boolean showCamera;

	/**
	 * Registered as a field initializer because registerForActivityResult must be called before
	 * the activity is started. The callback ignores whether the user granted the permission.
	 */
	private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(
			new ActivityResultContracts.RequestPermission(), isGranted -> {
			});

	/**
	 * Handles three cases in order. A NEW_EDITION action switches to the edition id in the extras,
	 * a search action runs the query in the current tab, and any other intent with a "tabCode"
	 * extra is stored for onResume.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (NEW_EDITION.equals(intent.getAction())){
			int editionId = intent.getExtras().getInt("editionId");
			// Rewrites "latest" in the in-memory document, so isLatestEdition and the fallback in
			// getEdition both treat this edition as the newest.
			editionsElement.setAttribute("latest", ""+editionId);
			updateEdition(editionId);
		} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			ModernUtil.search(searchItem);
			search(query);
		} else if (intent != null && intent.hasExtra("tabCode")){
			setPushIntent(intent);
		}
	}

	/**
	 * Keeps only the most recent push intent. A second one that arrives before onResume replaces
	 * the first.
	 */
	private void setPushIntent(Intent intent){
		this.pushIntent = intent;
		Log.d("GCM", "Setting gcm intent "+intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		if (intent != null && intent.hasExtra("tabCode")){
			setPushIntent(intent);
		}

		if (!(intent != null && intent.hasExtra("document"))){
			if (document == null) {
				reloadConfiguration();
			}
		} else {
			try {
				// The extra is turned into bytes with the platform default charset before parsing.
				// Parse errors are only printed here.
				document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(intent.getStringExtra("document").getBytes()));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
		}

		useBottomTabs();
	}
	
	/**
	 * Builds the whole screen from the document: notification setup, fresh view registries,
	 * layout, preferences, the progress dialog, config parsing, and finally the bottom tab bar.
	 */
	private void useBottomTabs() {
		initFacebook();

		// Notification channels exist only from API 26. The permission prompt runs only when
		// ModernUtil.createNotificationChannel returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean created = ModernUtil.createNotificationChannel(this);
			if (created) {
				askNotificationPermission();
			}

        }

		// Fresh registries, so after a rebuild updateLanguage only touches views and items created
		// by this build.
		texts = new HashMap<TextView, String>();
		webViews = new HashMap<WebView, String>();
		menuItems = new HashMap<MenuItem, String>();
		subMenus = new HashMap<SubMenu, String>();
		tabs = new LinkedHashMap<ActionBar.Tab, String>();
		
		// Must come before createBottomTabBar, which finds the tab host inside this layout.
		setContentView(R.layout.main_tab_bottom);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		showProgress();
		// Any failure while reading the configuration, such as a bad numeric attribute, is
		// rethrown as a RuntimeException, so the activity never runs with a partly read document.
		try {
			loadLanguages();
			loadLabels();
			editionsElement = document.getElementById("editions");
			tabsElement = document.getElementById("tabs");
			menusElement = document.getElementById("menu");
			// Takes the first Settings element, or null when there is none. checkCameraEnabled
			// handles the null.
			settingsElement = (Element) document.getElementsByTagName("Settings").item(0);

			checkCameraEnabled();
		} catch (Exception e) {
			Log.d("ObneNix", "Failed loading dataurl", e);
			throw new RuntimeException(e);
		}
		createBottomTabBar();
		hideProgress();
	}

	/**
	 * Binds the tab host to the support fragment manager and sets the action bar to tab navigation
	 * mode. select checks that mode later before it picks a top tab.
	 */
	private void createBottomTabBar() {
		tabHost = findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

		topBar = getSupportActionBar();

		topBar.setElevation(0);
		topBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Clears action bar tabs left over from an earlier build.
		topBar.removeAllTabs();
		topBar.setTitle(getResources().getText(R.string.app_name));
		topBar.setDisplayUseLogoEnabled(false);

		topBar.setDisplayOptions(ACTION_BAR_DISPLAY_OPTIONS);
		

		createBottomUrlTabs(getBottomTabGroups());
	}

	private static final int ACTION_BAR_DISPLAY_OPTIONS = ActionBar.DISPLAY_SHOW_TITLE;

	/**
	 * Shows or hides the up arrow, but only while the action bar shows no custom view. Example: if
	 * the options are SHOW_TITLE plus SHOW_CUSTOM, the AND with DISPLAY_SHOW_CUSTOM is non-zero,
	 * and nothing changes.
	 */
	public void showHome(boolean show){
		Log.d("SHOW HOME", ""+show);
		if ((ActionBar.DISPLAY_SHOW_CUSTOM & topBar.getDisplayOptions()) == 0){
			if (show){
				topBar.setDisplayOptions(ACTION_BAR_DISPLAY_OPTIONS | ActionBar.DISPLAY_HOME_AS_UP);
			}
			else{
				topBar.setDisplayOptions(ACTION_BAR_DISPLAY_OPTIONS);
			}
		}
	}


	/**
	 * Groups the configured tabs into bottom tabs. Each child of the tabs element is a tab, and
	 * tabs with code "rss" are skipped. The group key is the "group" attribute, or the tab code
	 * when that is missing. Example: A(group=g), B(group=g), C(code=c) gives [g: A,B] and [c: C].
	 * The LinkedHashMap keeps document order, so a group's list index equals its bottom tab index,
	 * which select relies on.
	 */
	private List<BottomTabGroupTemplate> getBottomTabGroups(){
		
		Map<String, BottomTabGroupTemplate> groups = new LinkedHashMap<String, BottomTabGroupTemplate>();
		
		NodeList tabNodes = tabsElement.getChildNodes();
		for (int i = 0; i < tabNodes.getLength(); i++) {
			// Every child node must be an Element, because the cast fails on any other node type,
			// such as whitespace text.
			Element tabEl = (Element) tabNodes.item(i);
			String code = tabEl.getAttribute("code");
			if(code.equals("rss")){
				continue;
			}

			String group = tabEl.hasAttribute("group") ? tabEl.getAttribute("group") : tabEl.getAttribute("code"); 

			if(!groups.containsKey(group)){
				// The group title comes only from the first tab seen in the group. Later tabs in
				// the same group do not change it.
				String title = tabEl.hasAttribute("groupTitle") ? tabEl.getAttribute("groupTitle") : tabEl.getAttribute("title"); 
				groups.put(group, new BottomTabGroupTemplate(title, group));
			}
			
			
			String url = tabEl.getAttribute("url");
			String title = tabEl.getAttribute("title");
			Bundle titles = new Bundle();
			NodeList children = tabEl.getChildNodes();
			for (int j = 0; j < children.getLength(); j++) {
				Element languageTitle = (Element) children.item(j);
				// Builds per-language titles keyed by each child's "language" attribute, for
				// example "1" -> "Results".
				titles.putString(languageTitle.getAttribute("language"), languageTitle.getTextContent());
			}
			groups.get(group).topTabs.add(new TopTabTemplate(code, title, url, titles));
		}
		return new ArrayList<BottomTabGroupTemplate>(groups.values());
	}
	
	
	/**
	 * Adds one bottom tab per group, passing the group template to the fragment through the
	 * "template" argument. The "myteam" group gets BottomMyTeamFragment and every other group gets
	 * BottomFragment.
	 */
	private void createBottomUrlTabs(List<BottomTabGroupTemplate> groups) {
		
		for (BottomTabGroupTemplate tabTemplate : groups) {
			Bundle template = new Bundle();
			template.putSerializable("template", tabTemplate);
			String tag = tabTemplate.group;
			String label = tabTemplate.title;
			String iconName = tabTemplate.icon;
			
			// The tab count before addTab is the index of the tab about to be added, and it is
			// used to find that tab's indicator view.
			int pos = tabHost.getTabWidget().getTabCount();
			// With a null type and package, getIdentifier expects a fully qualified
			// "package:type/name" and returns 0 when nothing matches.
			int iconId = getResources().getIdentifier(iconName, null, getPackageName());
			Class<? extends Fragment> aClass = tabTemplate.group.equals("myteam") ? BottomMyTeamFragment.class : BottomFragment.class;
			tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getTabIndicator(tabHost.getContext(), getLabel(label), iconId)), aClass, template);
			// Child 1 of the inflated indicator is taken as its TextView. It is registered under
			// the raw label id so a language change can retitle it.
			TextView textView = ((TextView)((LinearLayout) tabHost.getTabWidget().getChildAt(pos)).getChildAt(1));
			texts.put(textView, label);
			tabHost.getTabWidget().setBackgroundColor(Color.TRANSPARENT);
		}

		// Wraps each tab's existing click listener. The selected fragment is captured before the
		// original click runs. If the same fragment is still selected afterwards, the tap was on
		// the active tab, so its URL fragment reloads its start URL or the my-team tab resets.
		// After that, the action bar items are set for whichever fragment is now selected.
		for(int i = 0; i< tabHost.getTabWidget().getChildCount(); i++){
			final View.OnClickListener ol = OnClickListenerUtil.getOnClickListener(tabHost.getTabWidget().getChildAt(i));
			if(ol != null){
				tabHost.getTabWidget().getChildAt(i).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Fragment selectedFragment = tabHost.getSelectedFragment();
						if(selectedFragment instanceof BottomFragment){
							BottomFragment sf = (BottomFragment) selectedFragment;
							ol.onClick(view);
							if(sf != null && sf.equals(tabHost.getSelectedFragment())){
								URLFragment urlFragment = (URLFragment) sf.getSelectedFragment();
								if(urlFragment != null) urlFragment.loadStartUrl();
							}
						}else if(selectedFragment instanceof BottomMyTeamFragment){
							BottomMyTeamFragment sf = (BottomMyTeamFragment) selectedFragment;

							ol.onClick(view);

							if(sf != null && sf.equals(tabHost.getSelectedFragment())){
								sf.reset();
							}

						}else {
							ol.onClick(view);
						}

						// Read again because the original listener may have switched tabs.
						selectedFragment = tabHost.getSelectedFragment();

						if(selectedFragment instanceof BottomMyTeamFragment){
							// The my-team tab never shows search or share. Other tabs reset the
							// title options and let their visible URL fragment set the home arrow,
							// title, search and share again.
							showSearch(false);
							showShare(false);
						}else {
							topBar.setDisplayOptions(ACTION_BAR_DISPLAY_OPTIONS);
							showLogin(false);
							if (selectedFragment instanceof BottomFragment) {
								URLFragment uf = (URLFragment) ((BottomFragment) selectedFragment).getSelectedFragment();
								if (uf != null) {
									uf.refreshHome();
									uf.refreshTitle();
									uf.refreshSearch();
									uf.refreshShare();
								}
							}
						}

					}
				});
			}
		}
		
	}

    private View getTabIndicator(Context context, String title, int icon) {
    	LayoutInflater inflater = LayoutInflater.from(context);
    	View view = inflater.inflate(R.layout.bottom_tab_layout, null);
    	ImageView iv = view.findViewById(R.id.imageView);
    	iv.setImageResource(icon);
    	TextView tv = view.findViewById(R.id.textView);
		tv.setText(title);
    	return view;
    }

	/**
	 * Only a setting named "camera" whose first child holds exactly "true" enables the camera.
	 * "True" or an empty element leaves it false, and if several settings match, the last one
	 * wins.
	 */
	private void checkCameraEnabled() {
		if (settingsElement != null){
			NodeList settings = settingsElement.getChildNodes();
			for (int i = 0; i < settings.getLength(); i++) {
				Element setting = (Element) settings.item(i);
				if ("camera".equals(setting.getAttribute("name"))
						&& setting.getFirstChild() != null){
					this.cameraEnabled = "true".equals(setting.getFirstChild().getNodeValue());
				}
			}
		}
	}
	
	/**
	 * Reads mapped strings such as "Hello::1=>Hej|2=>Hallo". The part up to "::" is dropped, the
	 * rest is split on "|", and the value of the first pair is returned, here "Hej". A string
	 * without "=>" comes back unchanged. The first segment must contain "=>", or indexing [1]
	 * throws.
	 */
	protected static String getRandomMappedValue(String value) {
		if (value.contains("=>")){
			if(value.contains("::")){
				value = value.substring(value.indexOf("::")+2);
			}
			String[] split = value.split("[|]");
			if (split.length > 0){
				return split[0].split("=>")[1];
			}
			value = null;
		}
		return value;
	}
	
	/**
	 * With "::" it returns the key before it, so "Hello::1=>Hej" gives "Hello". Without "::" it
	 * returns the first mapped value, so "1=>Hej|2=>Hallo" gives "Hej". A plain string comes back
	 * unchanged.
	 */
	protected static String getKeyMappedValue(String value) {
		if (value.contains("=>")){
			if(value.contains("::")){
				return value.substring(0,value.indexOf("::"));
			}
			
			value = getRandomMappedValue(value);

		}
		return value;
	}
	
	/**
	 * Turns "a=>1|b=>2" into a Bundle {a:1, b:2}. A later duplicate key overwrites an earlier one,
	 * and it returns null when there is no "=>". Every segment must contain "=>".
	 */
	protected static Bundle getMappedValues(String value) {
		if (value.contains("=>")){
			Bundle mappedValues = new Bundle();
			String[] split = value.split("[|]");
			for (String mapping : split) {
				String[] split2 = mapping.split("=>");
				mappedValues.putString(split2[0], split2[1]);
			}
			return mappedValues;
		}
		return null;
	}

	/**
	 * For "Hello::1=>Hej|2=>Hallo" it adds "Hello" -> "Hej" to language 1's labels and "Hello" ->
	 * "Hallo" to language 2's. Languages without a label map are skipped, and each id must parse
	 * as an int.
	 */
	protected void parseTranslations(String value) {
		if (value.contains("=>") && value.contains("::")) {
			String englishText = value.substring(0, value.indexOf("::"));
			value = value.substring(value.indexOf("::") + 2);
			String[] languageTranslations = value.split("[|]");
			for (String languageTranslation : languageTranslations) {
				String[] split2 = languageTranslation.split("=>");
				Language language = languages.get(Integer.parseInt(split2[0]));
				if(labels.containsKey(language)){
					labels.get(language).put(englishText, split2[1]);
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public String getResBaseUrl() {
		if (getLanguage() == null) return "";
		// Joins the cup id, the current language code, "inapp" and the current edition id with
		// commas. It returns an empty string when no current language is set.
		return "https://results.tourney.example/" + getResources().getString(R.string.cup_id) + "," + getLanguage().getCode() + ",inapp," + getEdition().getAttribute("id");
	}

	public String getBaseUrl(boolean forRegistration) {
		if (forRegistration){
			return getRegBaseUrl();
		}else{
			return getResBaseUrl();
		}
	}
	
	public String getRegBaseUrl() {
		if (getLanguage() == null) return "";
		return "https://results.tourney.example/" + getResources().getString(R.string.cup_id) + "," + getLanguage().getCode() + ",inapp," + getEdition().getAttribute("id");
	}
	
	public Language getLanguage() {
		return languages.get(currentLanguageId);
	}

	/**
	 * Starts from the configured default, then lets any language whose code is contained in the
	 * phone's language code replace it, with the last match winning. A saved language id wins over
	 * both, but only if it names a loaded language. Example: a saved "7" with no language 7 falls
	 * back to the default.
	 */
	public void loadLanguages() {
		Element languagesElement = document.getElementById("languages");
		defaultLanguageId = Integer.parseInt(languagesElement.getAttribute("default"));
		String phoneLanguage = Locale.getDefault().getLanguage();
		NodeList languageNodes = languagesElement.getElementsByTagName("Language");
		for (int i = 0; i < languageNodes.getLength(); i++) {
			Element languageElement = (Element) languageNodes.item(i);
			Language language = new Language();
			language.setId(Integer.parseInt(languageElement.getAttribute("id")));
			language.setCode(languageElement.getAttribute("code"));
			// The display name is the text of the element's first child, which must exist.
			language.setName(languageElement.getFirstChild().getNodeValue());
			if (phoneLanguage.toLowerCase().contains(language.getCode().toLowerCase())) {
				defaultLanguageId = language.getId();
			}
			languages.put(language.getId(), language);
		}
		this.currentLanguageId = Integer.parseInt(prefs.getString(LANGUAGE, ""+defaultLanguageId));
		if (!languages.containsKey(currentLanguageId)){
			currentLanguageId = defaultLanguageId;
		}
	}
	
	/**
	 * Uses the saved edition id, or the "latest" attribute when none is saved. If no element has
	 * that id, it falls back to the latest edition again, and it can return null if that is
	 * missing too.
	 */
	public Element getEdition() {
		String editionId = prefs.getString(EDITION, editionsElement.getAttribute("latest"));
		Element e = document.getElementById(editionId);
		if (e == null) e = document.getElementById(editionsElement.getAttribute("latest"));
		return e;
	}
	
	public boolean isLatestEdition() {
		// True when nothing is saved, because the default then equals "latest".
		return prefs.getString(EDITION, editionsElement.getAttribute("latest")).equals(editionsElement.getAttribute("latest"));
	}

	/**
	 * Rebuilt on each menu creation, so the registries are cleared first. Search, login (group 7)
	 * and share (group 8) take their visibility from the show flags. Config code 3 becomes a
	 * language submenu in group 1 and code 2 an edition submenu in group 2, with item ids equal to
	 * the language or edition ids, which is how onOptionsItemSelected knows what was picked. Any
	 * other code opens Preferences.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menuItems.clear();
		subMenus.clear();
		if (labels == null) return false;

		this.searchItem = ModernUtil.createSearchItem(menu, this, showSearch);

		this.loginItem = menu.add(7, 0, 0, "Login");
		loginItem.setIcon(R.drawable.myteam_profile);

		loginItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		loginItem.setVisible(showLogin);

		this.shareItem = menu.add(8, 0, 0, "Share");
		shareItem.setIcon(R.drawable.ic_action_share);

		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		shareItem.setVisible(showShare);

		NodeList items = menusElement.getChildNodes();
		for (int i = 0; i < items.getLength(); i++) {
			Element menuItem = (Element) items.item(i);
			final int code = Integer.parseInt(menuItem.getAttribute("code"));
			if (code == 3){
				SubMenu languageSubMenu = menu.addSubMenu(0, code, 0, getLabel(menuItem.getAttribute("title")));
				subMenus.put(languageSubMenu, menuItem.getAttribute("title"));
				languageSubMenu.setGroupCheckable(1, true, true);
				// languages is a HashMap, so the order of the submenu entries is not defined.
				for (Language language : languages.values()){
					languageSubMenu.add(1, language.getId(), 0, language.getName());
				}
			}else if (code == 2){
				SubMenu editionSubMenu = menu.addSubMenu(0, code, 0, getLabel(menuItem.getAttribute("title")));
				subMenus.put(editionSubMenu, menuItem.getAttribute("title"));
				editionSubMenu.setGroupCheckable(2, true, true);
				NodeList editions = editionsElement.getChildNodes();
				for (int j = 0; j < editions.getLength(); j++) {
					Element edition = (Element) editions.item(j);
					// Edition ids must be integers because they become menu item ids.
					editionSubMenu.add(2, Integer.parseInt(edition.getAttribute("id")), 0, edition.getFirstChild().getNodeValue());	
				}
			}else{
				MenuItem addedMenuItem = menu.add(0, code, 0, getLabel(menuItem.getAttribute("title")));
				addedMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() { 
				     public boolean onMenuItemClick(MenuItem item) { 
				    	 // Passes every label of the current language as an extra keyed by label
				    	 // id. Returning false leaves the click unconsumed, so
				    	 // onOptionsItemSelected also sees it.
				    	 Intent i = new Intent(Main.this, Preferences.class);
							for (Map.Entry<String, String> label : getLabels().entrySet()) {
								i.putExtra(label.getKey(), label.getValue());
							}
							startActivity(i);
							return false;
				       } 
				}); 
				menuItems.put(addedMenuItem, menuItem.getAttribute("title"));
			}
		}
		return true;
	}

	/**
	 * Stores the flag for later menu builds. Hiding search also closes an open search view.
	 */
	public void showSearch(boolean show){
		Log.d("SHOW SEARCH", ""+show);
		this.showSearch = show;

		if (searchItem != null) searchItem.setVisible(showSearch);
		if (!showSearch && searchItem != null) ModernUtil.closeSearch(searchItem);
	}

	public void showLogin(boolean showLogin){
		Log.d("SHOW LOGIN", ""+showLogin);
		this.showLogin = showLogin;

		if (loginItem != null) loginItem.setVisible(showLogin);
	}

	public void showShare(boolean show){
		Log.d("SHOW SHARE", ""+show);
		this.showShare = show;

		if (shareItem != null) shareItem.setVisible(show);
	}

	/**
	 * The item only changes when the camera setting is enabled, and any exception is ignored.
	 */
	public void showCamera(boolean show){
		try {
			this.showCamera = show;
			if (cameraItem != null && cameraEnabled){
				cameraItem.setVisible(show);
			}
		} catch (Exception e){
		}
	}
	
	/**
	 * Dispatches on the group id set in onCreateOptionsMenu, and on the home item for the up
	 * arrow. It always returns true, so every item counts as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d("ObneNix", "Menu item "+item.getItemId()+" : "+item.getGroupId()+" was pressed");
		if (item.getGroupId() == 1){ // languages group
			Log.d("ObneNix", "Setting language to "+item.getItemId());
			updateLanguage(item.getItemId());
		}
		if (item.getGroupId() == 2){ // editions group
			Log.d("ObneNix", "Setting edition to "+item.getItemId());
			updateEdition(item.getItemId());
		}
		if (item.getGroupId() == 4){ // alerts
			lastAlert = 0;
		}
		if (item.getGroupId() == 5){ // search
			onSearchRequested();
		}
		if (item.getGroupId() == 6){

		}
		if (item.getGroupId() == 7){ // Profile

			((BottomMyTeamFragment) tabHost.getSelectedFragment()).showLogin();
			topBar.setDisplayOptions(ACTION_BAR_DISPLAY_OPTIONS | ActionBar.DISPLAY_HOME_AS_UP);
			topBar.setTitle(getLabel("Mobile.App.Account.LoginTitle"));

		}
		if (item.getGroupId() == 8){ // Share
			shareLiveLink();
		}
		if (item.getItemId() == android.R.id.home) {
			back();
		}

		return true;
	}
	
	/**
	 * Saves the choice synchronously with commit, then retitles every registered view, menu item,
	 * submenu header and action bar tab from its stored label id. Finally each URL fragment
	 * reloads its start URL.
	 */
	private void updateLanguage(int languageId) {
		this.currentLanguageId = languageId;
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString(LANGUAGE, ""+languageId);
		prefsEditor.commit();
		for (TextView tv : texts.keySet()){
			if (tv != null) tv.setText(getLabel(texts.get(tv)));
		}
		for (MenuItem mi : menuItems.keySet()){
			mi.setTitle(getLabel(menuItems.get(mi)));
		}
		for (SubMenu sm : subMenus.keySet()){
			sm.getItem().setTitle(getLabel(subMenus.get(sm)));
		}
		for (ActionBar.Tab t : tabs.keySet()){
			try {
				t.setText(Html.fromHtml("<font color=\""+getResources().getColor(R.color.actionBar_textColor)+"\">" + getLabel(tabs.get(t)) + "</font>"));
				Log.d("Language", getLabel(tabs.get(t)));
			} catch (NullPointerException npe){
				// A bit ugly, but not so important
			}
		}
		resetAllFragments();
	}

	void updateEdition(int editionId) {
		getEdition();
		
		// Saved before resetAllFragments and isLatestEdition, so both see the new edition.
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString(EDITION, ""+editionId);
		prefsEditor.commit();
		
		resetAllFragments();
		
		// Refresh the edition warning in all fragments
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		for (Fragment fragment : fragments) {
			if(fragment instanceof BottomFragment){
				((BottomFragment)fragment).refreshEditionWarning();
			}
		}
		
		if (isLatestEdition()) findViewById(R.id.warning).setVisibility(View.GONE);
		else findViewById(R.id.warning).setVisibility(View.VISIBLE);
		
	}

	/**
	 * Walks two levels: top-level fragments, then their child fragments. Only URLFragment children
	 * reload, and null lists and entries are skipped.
	 */
	private void resetAllFragments() {
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if(fragments != null){
			for (Fragment f : fragments) {
				if(f != null){
					List<Fragment> childFragments = f.getChildFragmentManager().getFragments();
					if(childFragments != null){
						for (Fragment cf : childFragments) {
							if(cf != null){
								if(cf instanceof URLFragment){
									((URLFragment) cf).loadStartUrl();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Falls back from the current language to the default language, then to the id itself.
	 * Example: an id missing in both comes back unchanged as the shown text. Both languages must
	 * have a label map, because get on a missing map throws.
	 */
	public String getLabel(String id) {
		String label = labels.get(getLanguage()).get(id);
		if (label == null){
			label = labels.get(languages.get(defaultLanguageId)).get(id);
			if (label == null){
				return id;
			}
		}
		return label;
	}

	private Map<String, String> getLabels() {
		return labels.get(getLanguage());
	}

	/**
	 * Each Text element holds one child per translation, with a "language" attribute and a text
	 * child. Labels are keyed by the Language object loadLanguages created for that id.
	 */
	private void loadLabels()  {
		labels = new HashMap<Language, Map<String, String>>();
		NodeList textNodes = document.getElementsByTagName("Text");
		for (int i = 0; i < textNodes.getLength(); i++) {
			Element textElement = (Element) textNodes.item(i);
			String id = textElement.getAttribute("id");
			NodeList translations = textElement.getChildNodes();
			for (int j = 0; j < translations.getLength(); j++) {
				Element translationElement = (Element) translations.item(j);
				int languageId = Integer.parseInt(translationElement.getAttribute("language"));
				String translationString = translationElement.getFirstChild().getNodeValue();
				Log.d("ObneNix", "Found element label "+translationString + " with language " + languageId);
				Language language = languages.get(languageId);
				if (!labels.containsKey(language)){
					labels.put(language, new HashMap<String, String>());
				}
				labels.get(language).put(id, translationString);
			}
		}
	}

	/**
	 * Creates the dialog once and reuses it. The layout depends on the API level. An animated
	 * spinner gets a transparent window background. Touches outside pass through to the activity,
	 * and nothing behind is dimmed. The animation restarts on each show.
	 */
	void showProgress() {
		if (progressDialog == null) {
			progressDialog = new Dialog(this);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				progressDialog.setContentView(R.layout.dialog);
			}else {
				progressDialog.setContentView(R.layout.dialog_lowres);
			}
			ImageView spinner = progressDialog.findViewById(R.id.spinner);
			if (spinner.getDrawable() instanceof AnimationDrawable){
				animatedSpinner = (AnimationDrawable) spinner.getDrawable();
				progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}

			Window window = progressDialog.getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.setGravity(Gravity.CENTER_VERTICAL);
		}
		if (animatedSpinner != null) animatedSpinner.start();
		progressDialog.show();
	}

	/**
	 * Exceptions while hiding are ignored, so a dialog that is already gone does not disturb the
	 * caller.
	 */
	public void hideProgress() {
		try {
			if (progressDialog != null) {
				progressDialog.cancel();
			}
			if (animatedSpinner != null) animatedSpinner.stop();
		} catch (Exception illegal) {
		}
	}

	/**
	 * Same window setup as the progress dialog, but always uses the API 26 layout and does not
	 * start any animation.
	 */
	public void showUploadSpinner() {
		if (uploadDialog == null) {
			uploadDialog = new Dialog(this);
			uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			uploadDialog.setContentView(R.layout.dialog);

			Window window = uploadDialog.getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.setGravity(Gravity.CENTER_VERTICAL);
		}
		uploadDialog.show();
	}
	
	public void hideUploadSpinner() {
		try {
			if (uploadDialog != null) {
				uploadDialog.cancel();
			}
		} catch (Exception illegal) {
		}
	}

	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when the selected tab handled it. Otherwise the default handling
        // runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && back()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Passes back to the visible URL fragment of a BottomFragment or to the my-team tab. It
     * returns false when there is nothing to handle it.
     */
    private boolean back() {
		Fragment selectedFragment = tabHost.getSelectedFragment();
    	if(selectedFragment == null) return false;
    	if(selectedFragment instanceof BottomFragment){
    		Fragment selectedURLFragment = ((BottomFragment)selectedFragment).getSelectedFragment();
			if(selectedURLFragment instanceof URLFragment){
				return ((URLFragment)selectedURLFragment).back();
			}
    	}

		if(selectedFragment instanceof BottomMyTeamFragment){
			return ((BottomMyTeamFragment) selectedFragment).handleBack();
		}
    	return false;
	}

	public void setTitle(String str) {
    	// Null, "about:blank" and data: URLs are shown as "..." rather than as raw text.
    	if (str == null || str.equals("about:blank") || str.contains("data:")) str = "...";
    	
        getSupportActionBar().setTitle("___________________________________________________________");
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\""+getResources().getColor(R.color.actionBar_textColor)+"\">" + str.trim() + "</font>"));
	}

    public interface TitleListener {
		public void onTitleChange(String title);
	}

	public static boolean isInFront() {
		return isInFront;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isInFront = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isInFront = true;

		// The stored push is handled once and then cleared, so a later resume does not select the
		// tab again. Its extras must include a non-null "url", because select calls equals on it.
		if(pushIntent != null){
			Log.d("GCM", "Push intent found on resume");
			select(pushIntent.getExtras().getString("tabCode"), pushIntent.getExtras().getString("url"));
			pushIntent = null;
		} else {
			Log.d("GCM", "No Push Intent found on resume");
		}
	}

	protected boolean reloadConfiguration() {
		// Fetches the configuration and parses it into document when content arrives. If parsing
		// fails, it opens the URL directly and parses once more, and a second failure or an I/O
		// error becomes a RuntimeException. It returns UrlLoader's result.
		return UrlLoader.loadUrl(this, "https://results.tourney.example/" + getResources().getString(R.string.cup_id) + ",service/mobile.GetAppDataService?version=2&bundleVersion=3.3", new UrlLoader.UrlLoaderCallback() {
			
			@Override
			public void onNoConnection(String _url, InputStream is, UrlLoader.TryAgain tryAgain) {
			}
			
			@Override
			public void onNewContent(String url, InputStream is) {
				onContentLoaded(url, is);
			}
			
			@Override
			public void onMalformedUrl(String url) {
			}
			
			@Override
			public void onContentLoaded(String r, InputStream is) {
				try {
					Log.d("ReloadConfiguration",  "Content loaded");
					loadContent(is);
				} catch (SAXException e) {
					// Retry by fetching the content directly
					InputStream fis = null;
					try {
						URL url = new URL(r);
						Log.d("ReloadConfiguration", "Failed - Loading: " + r);
						fis = url.openStream();
						loadContent(fis);
						fis.close();
						return;
					} catch (IOException e1) {
						throw new RuntimeException(e1);
					} catch (SAXException e1) {
						try {
							// fis is non-null here, because this SAXException can only come from
							// parsing fis after it was opened.
							fis.close();
							throw new RuntimeException(e1);
						} catch (IOException e2) {
							throw new RuntimeException(e2);
						} 
					}
					
				}
			}
		});
	}
	
	/**
	 * Only SAXException reaches the caller, so onContentLoaded can retry. Parser setup and I/O
	 * errors are wrapped in RuntimeException.
	 */
	private void loadContent(InputStream is) throws SAXException {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} 
	}
	
	/**
	 * True only when the fragment is the visible child of the selected bottom tab, whether that
	 * tab is a BottomFragment or the my-team tab.
	 */
	public boolean isSelected(URLFragment urlFragment) {
		Fragment selectedFragment = tabHost.getSelectedFragment();
		if(selectedFragment == null) return false; 
		if(selectedFragment instanceof BottomFragment){
			Fragment selectedURLFragment = ((BottomFragment)selectedFragment).getSelectedFragment();
			return selectedURLFragment != null && urlFragment.equals(selectedURLFragment);
		}else if(selectedFragment instanceof BottomMyTeamFragment){
			Fragment selectedURLFragment = ((BottomMyTeamFragment)selectedFragment).getSelectedFragment();
			return selectedURLFragment != null && urlFragment.equals(selectedURLFragment);
		}
		return false;
	}
	
	public boolean isSelected(BottomFragment bottomFragment) {
		Fragment selectedFragment = tabHost.getSelectedFragment();
		return selectedFragment != null && bottomFragment.equals(selectedFragment);
	}

	public boolean isSelected(BottomMyTeamFragment bottomMyTeamFragment) {
		Fragment selectedFragment = tabHost.getSelectedFragment();
		return selectedFragment != null && bottomMyTeamFragment.equals(selectedFragment);
	}
	
	public void search(String str) {
		// Requires the selected bottom tab to be a BottomFragment.
		URLFragment urlFragment = (URLFragment) ((BottomFragment) tabHost.getSelectedFragment()).getSelectedFragment();
		if(urlFragment != null) urlFragment.search(str);
	}

	public Fragment getSelectedFragment() {
		return tabHost.getSelectedFragment();
	}

	/**
	 * Finds the group holding tab code _code and switches to that bottom tab. After 500 ms, giving
	 * the group's fragments and action bar tabs time to appear, it selects the top tab, saves _url
	 * as that tab's last page and loads it. The value "whatever" means load the start URL and save
	 * nothing. Example: groups [g: a,b], code "b", URL U gives bottom tab 0, then last_page_b=U,
	 * top tab 1 and a load of U.
	 */
	public void select(String _code, String _url) {
		Log.d("GCM", "Select with:"+_code+" -> "+_url);

		List<BottomTabGroupTemplate> groups = getBottomTabGroups();
		for(int i = 0; i < groups.size(); i++){
			final BottomTabGroupTemplate f = groups.get(i);
			for (int j = 0; j < f.topTabs.size(); j++){
				TopTabTemplate t = f.topTabs.get(j);
				Log.d("GCM", "Testing "+f.group+", "+t.code);
				if (_code.equals(t.code)){
					tabHost.setCurrentTab(i);
					final int _j = j;
					tabHost.getRootView().postDelayed(new Runnable() {
						@Override
						public void run() {
							// Top tab j is selected only in tab navigation mode, when the group
							// has more than one tab and the action bar already has tab j.
							// Otherwise the URL is saved under the group's first tab.
							if((topBar.getNavigationMode() & ActionBar.NAVIGATION_MODE_TABS) == ActionBar.NAVIGATION_MODE_TABS && f.topTabs.size() > 1 && topBar.getTabCount() > _j) {
								if (!_url.equals("whatever")){
									SharedPreferences.Editor prefsEditor = prefs.edit();
									prefsEditor.putString("last_page_"+_code, _url);
									prefsEditor.commit();
								}

								topBar.setSelectedNavigationItem(_j);
							}else{
								if (!_url.equals("whatever")){
									SharedPreferences.Editor prefsEditor = prefs.edit();
									prefsEditor.putString("last_page_"+f.topTabs.get(0).code, _url);
									prefsEditor.commit();
								}
							}

							URLFragment urlf =  getSelectedUrlFragment();
							if (urlf != null) {
								Log.d("GCM", "Found Url Fragment");
								if (_url.equals("whatever")){
									urlf.loadStartUrl();
								} else {
									urlf.loadUrl(_url);
								}
							} else {
								Log.d("GCM", "NO Url Fragment!");
							}
						}
					}, 500);
					return;
				}
			}
		}
		// No tab matched, so the URL is saved for the first tab of the first group and loaded
		// right away. This needs at least one group.
		Log.d("GCM", "No matching code found using default");
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("last_page_"+groups.get(0).topTabs.get(0).code, _url);
		prefsEditor.commit();

		tabHost.setCurrentTab(0);

		URLFragment urlf =  getSelectedUrlFragment();
		if (urlf != null) {
			Log.d("GCM", "Url Fragment found!");
			urlf.loadUrl(_url);
		} else {
			Log.d("GCM", "NO Url Fragment!");
		}
	}


	/**
	 * Returns null for the my-team tab or when the selected child is not a URLFragment.
	 */
	private URLFragment getSelectedUrlFragment() {
		Fragment selectedFragment = tabHost.getSelectedFragment();
		if(selectedFragment == null) return null;
		if(selectedFragment instanceof BottomFragment) {
			Fragment selectedURLFragment = ((BottomFragment) selectedFragment).getSelectedFragment();
			if (selectedURLFragment instanceof URLFragment) {
				return (URLFragment) selectedURLFragment;
			}
		}
		return null;
	}

	/**
	 * Shares the link and title last given to setShareLink as plain text through the system
	 * chooser.
	 */
	private void shareLiveLink(){
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
		intent.putExtra(Intent.EXTRA_TEXT, shareLink);

		startActivity(Intent.createChooser(intent, "Share via"));
	}

	public void setShareLink(String shareLink, String shareTitle){
		this.shareLink = shareLink;
		this.shareTitle = shareTitle;
	}

	public void askNotificationPermission() {
		// Since Android 13 (api 33) we need to request the user
		// for the permission to send notifications. This does not
		// influence the ability of the device to receive notifications
		// it is only a matter of displaying them
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Nothing is done when the permission is already granted. Otherwise the launcher
			// registered in the field initializer asks the user.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
					PackageManager.PERMISSION_GRANTED) {
				// Permission already granted.
			} else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
				requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
			} else {
				requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
			}
		}
	}

	private void initFacebook(){

	}
}
