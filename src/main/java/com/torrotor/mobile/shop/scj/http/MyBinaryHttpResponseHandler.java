package com.torrotor.mobile.shop.scj.http;

import com.loopj.android.http.BinaryHttpResponseHandler;

import org.apache.http.Header;

/**
 * Downloads any file, whatever its content type; subclasses use the bytes in onSuccess.
 */
public class MyBinaryHttpResponseHandler extends BinaryHttpResponseHandler {

	public MyBinaryHttpResponseHandler() {
		super(new String[] { ".*" });
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
	}
}
