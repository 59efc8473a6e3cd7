package com.torrotor.mobile.shop.scj.http.request;

import com.loopj.android.http.RequestParams;

import java.util.Map;

/**
 * RequestParams whose string parameters can be read back as a map, for signing.
 */
public class MapRequestParams extends RequestParams {

	public Map<String, String> getMap() {
		return urlParams;
	}
}
