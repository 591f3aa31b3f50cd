/*
 * Reads and writes single string and integer settings in one private preferences file. Every call
 * looks the file up through the given Context, so no state is kept here.
 */
package com.mivonix.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivonix.android.printer.IPrinter;

/**
 * Settings kept in the preferences file IPrinter.KeyPreferences.
 */
public class SharedPreferencesUtil {

	private static SharedPreferences get(Context ctx) {
		return ctx.getSharedPreferences(IPrinter.KeyPreferences, Context.MODE_PRIVATE);
	}

	/**
	 * commit writes to disk before returning; its success flag is dropped.
	 */
	public static void set(Context ctx, String key, String value) {
		get(ctx).edit().putString(key, value).commit();
	}

	public static void set(Context ctx, String key, int value) {
		get(ctx).edit().putInt(key, value).commit();
	}

	/** "" when there is no such setting. */
	public static String getString(Context ctx, String key) {
		return getString(ctx, key, "");
	}

	public static String getString(Context ctx, String key, String defValue) {
		return get(ctx).getString(key, defValue);
	}

	/** 0 when there is no such setting. */
	public static int getInt(Context ctx, String key) {
		return getInt(ctx, key, 0);
	}

	/**
	 * A key must be read with the type it was written with; reading a string setting as an int
	 * makes SharedPreferences throw ClassCastException.
	 */
	public static int getInt(Context ctx, String key, int defValue) {
		return get(ctx).getInt(key, defValue);
	}
}
