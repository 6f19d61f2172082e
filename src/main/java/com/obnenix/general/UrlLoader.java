/*
 * Opens a URL on the calling thread and reports the outcome through the callback. A failed
 * connection passes a TryAgain that reruns the load with the same arguments.
 */
package com.obnenix.general;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class UrlLoader {

	public interface TryAgain {
		public void tryAgain();
	}

	public interface UrlLoaderCallback {
		public void onContentLoaded(String url, InputStream is);
		public void onNewContent(String url, InputStream is);
		public void onMalformedUrl(String url);
		public void onNoConnection(String url, InputStream is, TryAgain tryAgain);
	}

	/** Loads the url synchronously and hands its content to the callback; true when content was delivered. */
	public static boolean loadUrl(final Context context, final String url, final UrlLoaderCallback callback) {
		InputStream is;
		try {
			is = new URL(url).openStream();
		} catch (MalformedURLException e) {
			callback.onMalformedUrl(url);
			return false;
		} catch (IOException e) {
			// A retry from inside onNoConnection nests one loadUrl per attempt; each outer call
			// still returns false.
			callback.onNoConnection(url, null, new TryAgain() {
				@Override
				public void tryAgain() {
					loadUrl(context, url, callback);
				}
			});
			return false;
		}
		try {
			callback.onContentLoaded(url, is);
		} finally {
			try {
				// Closed even when the callback throws; a failed close is ignored.
				is.close();
			} catch (IOException e) {
			}
		}
		return true;
	}
}
