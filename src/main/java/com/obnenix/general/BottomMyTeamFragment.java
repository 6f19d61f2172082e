/*
 * Holds one URLFragment tagged "myteam", built from the first top tab with the registration flag,
 * so its start URL uses the registration base. Resuming clears the shared ActionBar tabs and calls
 * main.showLogin(true); the activity then drives the page through showLogin, handleBack and reset.
 */
package com.obnenix.general;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/** The "myteam" group: its first page, from the registration base URL, and the account page. */
public class BottomMyTeamFragment extends Fragment {

	private Main main;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		main = (Main) getActivity();
		BottomTabGroupTemplate template = (BottomTabGroupTemplate) getArguments().getSerializable("template");
		// Skipped after recreation, when the child manager restores the page.
		if (savedInstanceState == null) {
			getChildFragmentManager().beginTransaction().add(R.id.pages, URLFragment.create(template.topTabs.get(0), true), "myteam").commit();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pages, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		main.topBar.removeAllTabs();
		main.tabs.clear();
		main.showLogin(true);
	}

	public URLFragment getSelectedFragment() {
		return (URLFragment) getChildFragmentManager().findFragmentByTag("myteam");
	}

	public void showLogin() {
		getSelectedFragment().loadUrl(main.getBaseUrl(true) + "/login");
	}

	/**
	 * False when the WebView has no history left, leaving the back press to the caller.
	 */
	public boolean handleBack() {
		return getSelectedFragment().back();
	}

	public void reset() {
		getSelectedFragment().loadStartUrl();
	}
}
