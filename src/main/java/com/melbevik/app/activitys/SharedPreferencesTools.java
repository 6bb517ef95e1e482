/*
 * Stores any value as its String.valueOf text in the default shared preferences, and commits the
 * change synchronously.
 */
package com.melbevik.app.activitys;

import android.content.Context;
import android.preference.PreferenceManager;

public class SharedPreferencesTools {
	/* 保存数据到应用的SharedPreferences */
	public static void put(Context context, String key, Object value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(key, String.valueOf(value)).commit();
	}
}
