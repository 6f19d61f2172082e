/*
 * Serializable group description passed as the "template" argument; icon derives from group, so
 * group "x" gives "drawable/x".
 */
package com.obnenix.general;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BottomTabGroupTemplate implements Serializable {

	public String title;
	public String group;
	public String icon;
	public List<TopTabTemplate> topTabs = new ArrayList<TopTabTemplate>();

	public BottomTabGroupTemplate(String title, String group) {
		this.title = title;
		this.group = group;
		this.icon = "drawable/" + group;
	}
}
