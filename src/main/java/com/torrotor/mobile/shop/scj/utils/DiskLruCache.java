/*
 * Gives a named subfolder of the app's cache folder, creating it when it is missing.
 */
package com.torrotor.mobile.shop.scj.utils;

import android.content.Context;

import java.io.File;

/**
 * Where downloaded pictures are kept.
 */
public class DiskLruCache {

	public static File getDiskCacheDir(Context context, String uniqueName) {
		File dir = new File(context.getCacheDir(), uniqueName);
		dir.mkdirs();
		return dir;
	}
}
