package com.obnenix.general;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;

/** Host configuration: replaces Robolectric's fake TabHost so that Android's own TabHost runs. */
@Implements(TabHost.class)
public class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
	/**
	 * A shadow with no methods, so TabSpec's real code runs.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
