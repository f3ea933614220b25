/*
 * Stores notices in a private preferences file keyed by their id, with one flag recording whether
 * an unseen notice has arrived. add sets the flag only for an id not stored before, clear resets
 * it, and hasNew reads it.
 */
package com.fm1039.taxi.passenger.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeUtils {

	private static final String FILE = "notice.info";
	private static final String KEY_NEW = "new";

	public static boolean hasNew(Context context) {
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(KEY_NEW, false);
	}

	public static void add(Context context, JSONObject json) throws JSONException {
		SharedPreferences preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
		// getInt throws JSONException when id is missing or not numeric, before anything is
		// written.
		String id = String.valueOf(json.getInt("id"));
		if (!preferences.contains(id)) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(id, json.toString());
			editor.putBoolean(KEY_NEW, true);
			editor.commit();
		}
	}

	/**
	 * Resets only the flag; the stored notices stay in the file.
	 */
	public static void clear(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(KEY_NEW, false);
		editor.commit();
	}
}
