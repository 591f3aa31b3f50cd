/*
 * Loads each asset font once and hands out the same Typeface for that path afterwards.
 */
package com.mivonix.android.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Asset fonts, each loaded once per path.
 */
public class TypefaceManager {
	/**
	 * Keyed by path alone and never emptied; load is synchronized so two threads cannot load one
	 * path twice.
	 */
	private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();

	public static synchronized Typeface load(AssetManager assets, String path) {
		Typeface typeface = cache.get(path);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(assets, path);
			cache.put(path, typeface);
		}
		return typeface;
	}
}
