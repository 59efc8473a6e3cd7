/*
 * Reads and writes single values in the private "scj_shop" preferences file, which is looked up
 * again on each call.
 */
package com.torrotor.mobile.shop.scj.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, in one SharedPreferences file.
 */
public class PrefUtils {

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("scj_shop", Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key, String defValue) {
		// defValue comes back when the key was never written.
		return prefs(context).getString(key, defValue);
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return prefs(context).getBoolean(key, defValue);
	}

	public static long getLong(Context context, String key, long defValue) {
		return prefs(context).getLong(key, defValue);
	}

	public static void writeString(Context context, String key, String value) {
		// commit writes synchronously, so the value is stored by the time the method returns.
		prefs(context).edit().putString(key, value).commit();
	}

	public static void writeBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public static void writeLong(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).commit();
	}
}
