package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics SDK: it records nothing.
 */
public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
