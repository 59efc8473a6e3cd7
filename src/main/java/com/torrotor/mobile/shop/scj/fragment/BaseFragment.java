/*
 * Base fragment that gives subclasses shared UI helpers. onCreate caches the host MainActivity and
 * the application object. The progress, toast and two-argument-less confirm helpers use that
 * cached activity, so they work only after onCreate. At most one progress dialog and one toast are
 * tracked at a time, and a new one replaces the old.
 */
package com.torrotor.mobile.shop.scj.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.torrotor.mobile.shop.scj.MainActivity;
import com.torrotor.mobile.shop.scj.R;
import com.torrotor.mobile.shop.scj.app.SCJShopApplication;
import com.torrotor.mobile.shop.scj.view.LightDialog;
import com.torrotor.mobile.shop.scj.view.ProcessDialog;

public class BaseFragment extends Fragment {
	protected MainActivity activity;
	protected SCJShopApplication application;
	private Toast mToast;
	protected ProcessDialog mDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a MainActivity, or this cast throws ClassCastException.
		activity = (MainActivity) getActivity();
		application = (SCJShopApplication) activity.getApplicationContext();
	}

	protected void showProgress() {
		// Dismisses any dialog still showing, so mDialog never loses track of a visible dialog.
		dissProgress();
		mDialog = ProcessDialog.createDialog(activity);
		mDialog.setCancelable(false);
		mDialog.show();
	}

	protected void showProgress(boolean isCancel) {
		dissProgress();
		mDialog = ProcessDialog.createDialog(activity);
		mDialog.setCancelable(isCancel);
		mDialog.show();
	}

	protected void dissProgress() {
		// Does nothing when no dialog is shown, so repeated calls are harmless.
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}
	
	protected void showConfirm(int titleRes, int msgRes,
			DialogInterface.OnClickListener pClickListener,
			DialogInterface.OnClickListener nClickListener) {
		showConfirm(activity, titleRes, msgRes, pClickListener, nClickListener);
	}

	protected void showConfirm(Context context, int title, int msg,
			DialogInterface.OnClickListener pClickListener,
			DialogInterface.OnClickListener nClickListener) {
		LightDialog.Builder builder = new LightDialog.Builder(context);
		// A title of 0 means no title is set.
		if (title != 0)
			builder.setTitle(title);
		builder.setMessage(msg);
		// A null listener leaves that button out of the dialog.
		if (pClickListener != null)
			builder.setPositiveButton(R.string.confirm, pClickListener);
		if (nClickListener != null)
			builder.setNegativeButton(R.string.cancel, nClickListener);
		LightDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}

	protected void showToast(int res) {
		// Cancels the previous toast so messages replace each other instead of queueing.
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}
		mToast = Toast.makeText(activity, res, Toast.LENGTH_SHORT);
		mToast.show();
	}

	protected void showToast(String msg) {
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}
		mToast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
		mToast.show();
	}
	protected void toggleMenu() {
		// Checks the live host on each call, so this does nothing while the fragment is detached.
		if (getActivity() != null && getActivity() instanceof MainActivity) {
			MainActivity fca = (MainActivity) getActivity();
			fca.toggleMenu();
		}
	}
}
