package com.obnenix.general;

import android.view.View;

import java.lang.reflect.Field;

public class OnClickListenerUtil {

	/** The OnClickListener set on a view, read through View's listener info; null when none. */
	public static View.OnClickListener getOnClickListener(View view) {
		try {
			// Reads private View fields by reflection. Any failure, such as a renamed field, gives
			// null rather than an error.
			Field listenerInfoField = View.class.getDeclaredField("mListenerInfo");
			listenerInfoField.setAccessible(true);
			Object listenerInfo = listenerInfoField.get(view);
			if (listenerInfo == null) return null;
			Field listenerField = listenerInfo.getClass().getDeclaredField("mOnClickListener");
			listenerField.setAccessible(true);
			return (View.OnClickListener) listenerField.get(listenerInfo);
		} catch (Exception e) {
			return null;
		}
	}
}
