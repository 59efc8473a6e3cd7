/*
 * Wraps AlertDialog with a Builder whose setters change one dialog directly and whose create hands
 * back that same dialog.
 */
package com.torrotor.mobile.shop.scj.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's message dialog, built by LightDialog.Builder.
 */
public class LightDialog extends AlertDialog {

	/**
	 * Private, so dialogs are made only through Builder.
	 */
	private LightDialog(Context context) {
		super(context);
	}

	public static class Builder {

		/**
		 * Created in the Builder's constructor. Every setter applies to it at once, and create
		 * returns this same instance each time rather than a new dialog.
		 */
		private final LightDialog mDialog;

		public Builder(Context context) {
			mDialog = new LightDialog(context);
		}

		public void setTitle(int title) {
			mDialog.setTitle(title);
		}

		public void setTitle(String title) {
			mDialog.setTitle(title);
		}

		public void setMessage(int message) {
			// Resource ids are turned into text through the dialog's own context.
			mDialog.setMessage(mDialog.getContext().getString(message));
		}

		public void setMessage(String message) {
			mDialog.setMessage(message);
		}

		public void setPositiveButton(int text, DialogInterface.OnClickListener listener) {
			mDialog.setButton(BUTTON_POSITIVE, mDialog.getContext().getString(text), listener);
		}

		public void setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			mDialog.setButton(BUTTON_NEGATIVE, mDialog.getContext().getString(text), listener);
		}

		public LightDialog create() {
			return mDialog;
		}
	}
}
