package com.obnenix.general;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The settings screen; its extras are the current language's labels (label id to text). */
public class Preferences extends PreferenceActivity {

	/**
	 * This key serves both as the intent extra name and as the fallback title.
	 */
	private static final String NOTIFICATIONS = "Mobile.App.Settings.Notifications";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		String title = getIntent().getStringExtra(NOTIFICATIONS);
		// Without the extra, the key itself is shown as the title.
		findPreference("notifications").setTitle(title != null ? title : NOTIFICATIONS);
	}
}
