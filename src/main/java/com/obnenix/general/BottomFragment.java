/*
 * Adds one URLFragment per top tab on first creation, hides all but the selected one, and swaps
 * pages by hiding one and showing another. On each resume it rebuilds the activity's shared
 * ActionBar tabs and main.tabs from this group's template, with itself as listener. The selected
 * index survives recreation through saved state, and pages are found again by top tab code.
 */
package com.obnenix.general;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/** One bottom tab group: one URLFragment per top tab, shown one at a time, chosen by the ActionBar tabs. */
public class BottomFragment extends Fragment implements ActionBar.TabListener {

	private Main main;
	private BottomTabGroupTemplate template;
	private int selected = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		main = (Main) getActivity();
		template = (BottomTabGroupTemplate) getArguments().getSerializable("template");
		// After recreation the child manager restores the pages itself, so adding them again would
		// duplicate each tag.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			for (TopTabTemplate topTab : template.topTabs) {
				URLFragment page = URLFragment.create(topTab, false);
				transaction.add(R.id.pages, page, topTab.code);
				// Compares references: with selected at 0, every page but the first template's
				// starts hidden.
				if (topTab != template.topTabs.get(selected)) transaction.hide(page);
			}
			transaction.commit();
		} else {
			selected = savedInstanceState.getInt("selected");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selected", selected);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pages, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshEditionWarning();
		// The bar's tabs belong to the activity and are shared by all groups, so the previous
		// group's tabs go first.
		main.topBar.removeAllTabs();
		main.tabs.clear();
		if (template.topTabs.size() > 1) {
			for (int i = 0; i < template.topTabs.size(); i++) {
				String title = template.topTabs.get(i).title;
				ActionBar.Tab tab = main.topBar.newTab().setText(main.getLabel(title)).setTabListener(this);
				main.tabs.put(tab, title);
				// Selecting the tab here reaches onTabSelected, which refreshes the page, so
				// refresh is called directly only when no tabs are added.
				main.topBar.addTab(tab, i == selected);
			}
		} else {
			refresh();
		}
	}

	public Fragment getSelectedFragment() {
		return getChildFragmentManager().findFragmentByTag(template.topTabs.get(selected).code);
	}

	public void refreshEditionWarning() {
		main.findViewById(R.id.warning).setVisibility(main.isLatestEdition() ? View.GONE : View.VISIBLE);
	}

	private void refresh() {
		URLFragment page = (URLFragment) getSelectedFragment();
		page.refreshHome();
		page.refreshTitle();
		page.refreshSearch();
		page.refreshShare();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The old page is looked up before selected changes; commitNow applies the swap before
		// refresh reads the shown page.
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction().hide(getSelectedFragment());
		selected = tab.getPosition();
		transaction.show(getSelectedFragment()).commitNow();
		refresh();
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
