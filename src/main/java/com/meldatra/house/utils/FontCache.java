/*
 * Caches Typefaces loaded from asset paths in one shared instance created by init. getInstance
 * returns null before init has run. A failed load returns null and is not cached, so the next call
 * tries again.
 */
package com.meldatra.house.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontCache {
	private static final String TAG = FontCache.class.getSimpleName();

	private static FontCache sInstance;

	private AssetManager mAssetManager;
	private Map<String, Typeface> mFonts;

	private FontCache(AssetManager assetManager) {
		mAssetManager = assetManager;
		mFonts = new HashMap<>();
	}

	public static void init(AssetManager assetManager) {
		sInstance = new FontCache(assetManager);
	}

	public static FontCache getInstance() {
		return sInstance;
	}

	public Typeface getFont(String typefaceName) {
		Typeface typeface = null;
		// Each hit returns the same Typeface object that was loaded and stored earlier.
		if (mFonts.containsKey(typefaceName)) {
			typeface = mFonts.get(typefaceName);
		} else {
			try {
				typeface = Typeface.createFromAsset(mAssetManager, typefaceName);
				mFonts.put(typefaceName, typeface);
			} catch (RuntimeException re) {
			}
		}
		return typeface;
	}

}
