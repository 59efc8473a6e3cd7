/*
 * Shared base activity for the app's screens. It caches the activity as context, the application
 * object and the input-method service in onCreate, so subclasses must call super.onCreate before
 * using any helper. Lifecycle callbacks report resume and pause to MobclickAgent and keep the
 * application's background flag current. Subclasses also get LightDialog confirm and message
 * dialogs, one reusable toast, one progress dialog that each new show replaces, and a spinner for
 * submit buttons. A back-key press finishes the activity directly.
 */
package com.torrotor.mobile.shop.scj;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrotor.mobile.shop.scj.app.SCJShopApplication;
import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.view.LightDialog;
import com.torrotor.mobile.shop.scj.view.ProcessDialog;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends Activity {

	protected Context context;

	protected SCJShopApplication application;
	
	/**
	 * True from onStop until the next onResume, so subclasses can tell that the page is no longer
	 * visible.
	 */
	protected boolean isPageStop;
	
	/**
	 * Set back to true each time dissProgress runs, including the call at the start of every
	 * showProgress overload.
	 */
	protected boolean mIsFirstProgressShow = true;
	
	/**
	 * Cleared each time a progress dialog is shown and set true only by the cancel listeners of
	 * the cancelable overloads. Callbacks can read it to tell that the user dismissed the wait.
	 */
	protected boolean isProCanceledCallBackAbort = false;

	protected InputMethodManager commomManager;
	
	/**
	 * At most one progress dialog is held here; it is null when none is showing.
	 */
	private ProcessDialog mDialog;

	/**
	 * The last toast shown. It is cancelled before the next one, so rapid messages replace each
	 * other instead of queuing.
	 */
	private Toast mToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// The cast assumes the manifest declares SCJShopApplication as the application class; any
		// other class throws ClassCastException here.
		application = (SCJShopApplication) getApplication();
		commomManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isPageStop = false;
		MobclickAgent.onResume(context);
		// A resumed page means the app is in the foreground.
		application.setAppBackground(false);
		System.gc();
		System.runFinalization();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(context);
		System.gc();
		System.runFinalization();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 按下时隐藏软键盘
		if (event.getAction() == MotionEvent.ACTION_DOWN && getCurrentFocus() != null
				&& getCurrentFocus().getWindowToken() != null) {
			// Activity.onTouchEvent only receives touches that no view consumed, so tapping empty
			// space hides the keyboard while taps on widgets do not. The focused view's window
			// token is required, so nothing happens without focus.
			commomManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onStop() {
		super.onStop();
		isPageStop = true;
		// onStop also fires when another of the app's own activities covers this one. The flag is
		// therefore not set to true here but takes whatever DataUtils.isAppBackgroundRunning
		// reports.
		application.setAppBackground(DataUtils.isAppBackgroundRunning(context));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
		System.runFinalization();
	}
	
	protected void showConfirm(int titleRes, int msgRes, OnClickListener pClickListener, OnClickListener nClickListener) {
		// Delegates to the seven-argument overload with the confirm and cancel labels, so this
		// dialog is non-cancelable.
		showConfirm(context, titleRes, msgRes, R.string.confirm, R.string.cancel, pClickListener, nClickListener);
	}
	
	/**
	 * A title of 0 means no title. Each button is added only when its listener is non-null. Unlike
	 * the other confirm overloads, this one never calls setCancelable, so LightDialog's default
	 * cancel behaviour applies.
	 */
	protected void showConfirm(Context context, int title, int msg, OnClickListener pClickListener,
			OnClickListener nClickListener) {
		LightDialog.Builder builder = new LightDialog.Builder(context);
		if (title != 0) {
			builder.setTitle(title);
		}
		builder.setMessage(msg);
		if (pClickListener != null) {
			builder.setPositiveButton(R.string.confirm, pClickListener);
		}
		if (nClickListener != null) {
			builder.setNegativeButton(R.string.cancel, nClickListener);
		}
		LightDialog dialog = builder.create();
		dialog.show();
	}

	protected void showConfirm(Context context, String title, String msg, OnClickListener pClickListener,
			OnClickListener nClickListener) {
		LightDialog.Builder builder = new LightDialog.Builder(context);
		// A null or empty title is skipped, so the dialog shows only the message.
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		builder.setMessage(msg);
		if (pClickListener != null) {
			builder.setPositiveButton(R.string.confirm, pClickListener);
		}
		if (nClickListener != null) {
			builder.setNegativeButton(R.string.cancel, nClickListener);
		}
		LightDialog dialog = builder.create();
		// Back cannot close this dialog. If both listeners are null no button is added, so the
		// dialog has no way to close.
		dialog.setCancelable(false);
		dialog.show();
	}
	
	/**
	 * Same as the resource-id form above, but the caller picks the button label resources, and the
	 * dialog is non-cancelable.
	 */
	protected void showConfirm(Context context, int title, int msg, int pTxt, int nText, OnClickListener pClickListener, OnClickListener nClickListener) {
		LightDialog.Builder builder = new LightDialog.Builder(context);
		if(title != 0) {
			builder.setTitle(title);
		}
		builder.setMessage(msg);
		if (pClickListener != null) {
			builder.setPositiveButton(pTxt, pClickListener);
		}
		if (nClickListener != null) {
			builder.setNegativeButton(nText, nClickListener);
		}
		LightDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}
	
	protected void showConfirm(Context context, String title, String msg, int pTxt,  int nText, OnClickListener pClickListener, OnClickListener nClickListener) {
		LightDialog.Builder builder = new LightDialog.Builder(context);
		if(!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		builder.setMessage(msg);
		if (pClickListener != null) {
			builder.setPositiveButton(pTxt, pClickListener);
		}
		if (nClickListener != null) {
			builder.setNegativeButton(nText, nClickListener);
		}
		LightDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}
	
	protected void showDialog(int title, int msg, OnClickListener listener) {
		LightDialog.Builder builder = new LightDialog.Builder(context);
		// The title is always set here, so title must be a real string resource id, not 0.
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.confirm, listener);
		LightDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}
	
	protected void showDialog(Context context, String title, String msg) {
		LightDialog.Builder builder = new LightDialog.Builder(context);
		if(!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		builder.setMessage(msg);
		// The single button only dismisses the dialog; this is the one message dialog that stays
		// cancelable by default.
		builder.setPositiveButton(R.string.confirm, new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		LightDialog dialog = builder.create();
		dialog.show();
	}
	
	protected void showDialog(Context context, String title, String msg, OnClickListener listener) {
		// Defaults to non-cancelable, so the user has to tap the confirm button.
		showDialog(context, title, msg, listener, false);
	}
	
	protected void showDialog(Context context, String title, String msg, OnClickListener listener, boolean isCancelable) {
		LightDialog.Builder builder = new LightDialog.Builder(context);
		if(!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.confirm, listener);
		LightDialog dialog = builder.create();
		dialog.setCancelable(isCancelable);
		dialog.show();
	}

	protected void showToast(int res) {
		// Any earlier toast is cancelled first, so only the newest message stays on screen.
		if(mToast != null){
			mToast.cancel();
			mToast = null;
		}
		mToast = Toast.makeText(context, res, Toast.LENGTH_SHORT);
		mToast.show();
	}

	protected void showToast(String msg) {
		if(mToast != null){
			mToast.cancel();
			mToast = null;
		}
		mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		mToast.show();
	}

	protected void showProgress() {
		// Dismissing first keeps a single progress dialog; calling showProgress twice never stacks
		// two.
		dissProgress();
		isProCanceledCallBackAbort = false;
		mDialog = ProcessDialog.createDialog(context);
		mDialog.setCancelable(false);
		mDialog.show();
	}
	
	protected void showProgress(String msg) {
		dissProgress();
		isProCanceledCallBackAbort = false;
		mDialog = ProcessDialog.createDialog(context);
		mDialog.setMessage(msg);
		mDialog.setCancelable(false);
		mDialog.show();
	}

	/**
	 * Cancelable form with a message. A cancel both flags the abort and calls
	 * HttpRestClient.cancelRequests for this context, so requests tied to this activity are
	 * stopped too.
	 */
	protected void showProgress(String msg, boolean isCancel) {
		dissProgress();
		isProCanceledCallBackAbort = false;
		mDialog = ProcessDialog.createDialog(context);
		mDialog.setMessage(msg);
		mDialog.setCancelable(isCancel);
		// Touching outside never cancels the dialog, even when back may.
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				isProCanceledCallBackAbort = true;
				HttpRestClient.cancelRequests(context, true);
			}
		});
		mDialog.show();
	}

	/**
	 * Unlike the message form, a cancel here only sets isProCanceledCallBackAbort; pending
	 * requests keep running. The listener is attached after show, which still works because a
	 * cancel can only happen later.
	 */
	protected void showProgress(boolean isCancel) {
		dissProgress();
		isProCanceledCallBackAbort = false;
		mDialog = ProcessDialog.createDialog(context);
		mDialog.setCancelable(isCancel);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.show();
		mDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				isProCanceledCallBackAbort = true;
			}
		});
	}

	protected void dissProgress() {
		// Calling this with no dialog showing only resets mIsFirstProgressShow.
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		mIsFirstProgressShow = true;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;
		// Only the down event of BACK is consumed and finishes the activity, so onBackPressed is
		// not reached from here. Every other key event goes through normal dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
            handled = true;
        } else {
        	handled = super.dispatchKeyEvent(event);
        }
        return handled;
	};
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
	
	protected void commitAnimation(LinearLayout button, ImageView loading, TextView tv, String text) {
		Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.loading);
		LinearInterpolator lin = new LinearInterpolator();
		// With a linear interpolator the loading animation runs at a constant speed instead of
		// easing in and out on each cycle.
		operatingAnim.setInterpolator(lin);
		loading.startAnimation(operatingAnim);
		loading.setVisibility(View.VISIBLE);
		tv.setText(text);
		// Disabling the button blocks repeat taps until clearCommitAnimation enables it again.
		button.setEnabled(false);
	}

	protected void clearCommitAnimation(LinearLayout button, ImageView loading, TextView tv, String text, boolean isDone) {
		loading.clearAnimation();
		// On success the spinner is left visible with the done drawable as its background. On
		// failure it is hidden.
		if(isDone){
			loading.setBackgroundResource(R.drawable.done);
		}else{
			loading.setVisibility(View.GONE);
		}
		tv.setText(text);
		button.setEnabled(true);
	}
	
	protected void hideSoftInput() {
		if (commomManager != null){
			// Uses the decor view's token, so unlike onTouchEvent this works even when no view has
			// focus.
			commomManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
	}

}
