/*
 * Serializable top tab description: code tags its page fragment, url is appended to a base URL,
 * titles holds per-language text.
 */
package com.obnenix.general;

import android.os.Bundle;

import java.io.Serializable;
import java.util.HashMap;

public class TopTabTemplate implements Serializable {

	public String code;
	public String title;
	public String url;
	public HashMap<String, String> titles = new HashMap<String, String>();

	public TopTabTemplate(String code, String title, String url, Bundle titles) {
		this.code = code;
		this.title = title;
		this.url = url;
		// Copied into a HashMap because Bundle is not Serializable; a null Bundle throws here.
		for (String language : titles.keySet()) {
			this.titles.put(language, titles.getString(language));
		}
	}
}
