package com.torrotor.mobile.shop.scj.utils;

import android.content.Intent;
import android.net.Uri;

/**
 * Intents for other apps: the browser and the dialler.
 */
public class IntentUtils {

	public static Intent getUrlBrowser(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	public static Intent startDial(String tel) {
		return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
	}
}
