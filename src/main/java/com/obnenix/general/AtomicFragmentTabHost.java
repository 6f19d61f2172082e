/*
 * Makes the support FragmentTabHost finish each tab switch before returning, and finds the
 * fragment under the current tab's tag.
 */
package com.obnenix.general;

import android.content.Context;
import android.util.AttributeSet;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;

/** A FragmentTabHost that runs a tab change's fragment transaction at once. */
public class AtomicFragmentTabHost extends FragmentTabHost {

	/**
	 * Set only in setup, so onTabChanged and getSelectedFragment must not run before setup.
	 */
	private FragmentManager manager;

	public AtomicFragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setup(Context context, FragmentManager manager, int containerId) {
		super.setup(context, manager, containerId);
		this.manager = manager;
	}

	@Override
	public void onTabChanged(String tabId) {
		super.onTabChanged(tabId);
		// Running the pending work here lets getSelectedFragment find the new tab's fragment right
		// after the change.
		manager.executePendingTransactions();
	}

	public Fragment getSelectedFragment() {
		return manager.findFragmentByTag(getCurrentTabTag());
	}
}
