/*
 * A plain Dialog whose whole content is one padded TextView; createDialog makes it and setMessage
 * changes its text.
 */
package com.torrotor.mobile.shop.scj.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

/**
 * The progress dialog: a line of text while a request runs.
 */
public class ProcessDialog extends Dialog {

	private final TextView mMessageTv;

	private ProcessDialog(Context context) {
		super(context);
		mMessageTv = new TextView(context);
		// Padding is in pixels, 40 on each side.
		mMessageTv.setPadding(40, 40, 40, 40);
		setContentView(mMessageTv);
	}

	public static ProcessDialog createDialog(Context context) {
		return new ProcessDialog(context);
	}

	public void setMessage(String message) {
		mMessageTv.setText(message);
	}
}
