/*
 * Builds its WebView in onCreateView and loads the page saved in main.prefs for the tab's code, or
 * else the start URL. When a load finishes on the selected fragment, it pushes the back arrow,
 * title and share link to the activity. The holding group also calls the refresh methods when the
 * page becomes visible. Every other method uses the WebView, so onCreateView must have run.
 */
package com.obnenix.general;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** One page of a tab group: a WebView that keeps navigation inside itself. */
public class URLFragment extends Fragment {

	private Main main;
	private TopTabTemplate template;
	private WebView webView;

	/**
	 * The template and flag go in arguments so they survive recreation; forRegistration picks the
	 * base URL.
	 */
	static URLFragment create(TopTabTemplate template, boolean forRegistration) {
		URLFragment fragment = new URLFragment();
		Bundle arguments = new Bundle();
		arguments.putSerializable("template", template);
		arguments.putBoolean("forRegistration", forRegistration);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		main = (Main) getActivity();
		template = (TopTabTemplate) getArguments().getSerializable("template");
		webView = new WebView(main);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Hidden pages keep loading, so only the selected page may change the shared bar.
				if (main.isSelected(URLFragment.this)) {
					refreshHome();
					refreshTitle();
					refreshShare();
				}
			}
		});
		// The key is "last_page_" plus the code, e.g. "last_page_matches".
		webView.loadUrl(main.prefs.getString("last_page_" + template.code, getStartUrl()));
		return webView;
	}

	private String getStartUrl() {
		return main.getBaseUrl(getArguments().getBoolean("forRegistration")) + template.url;
	}

	public void loadStartUrl() {
		loadUrl(getStartUrl());
	}

	public void loadUrl(String url) {
		webView.loadUrl(url);
	}

	public boolean back() {
		if (!webView.canGoBack()) return false;
		webView.goBack();
		return true;
	}

	public void search(String str) {
		try {
			// Form encoding turns "blue & gold" into "blue+%26+gold"; UTF-8 is always supported.
			loadUrl(main.getResBaseUrl() + "/search?q=" + URLEncoder.encode(str, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public void refreshHome() {
		main.showHome(webView.canGoBack());
	}

	public void refreshTitle() {
		main.setTitle(webView.getTitle());
	}

	public void refreshSearch() {
		main.showSearch(true);
	}

	public void refreshShare() {
		main.setShareLink(webView.getUrl(), webView.getTitle());
		// Share stays hidden while getUrl is null, before any page has loaded.
		main.showShare(webView.getUrl() != null);
	}
}
