/*
 * Runs the launch screen and decides where the user goes next. On the first launch for the current
 * version name it opens the guide screen. Otherwise, after 200 ms, it asks the server for the
 * latest app and service-database versions, downloads a newer database file, and may show an
 * update dialog before trying auto-login with the stored auth code. Network callbacks post message
 * codes to mHandler, which opens the main or login screen and finishes this one. The JSON
 * callbacks and the two update messages do nothing once isPageStop is set.
 */
package com.torrotor.mobile.shop.scj;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.torrotor.mobile.shop.scj.app.SCJShopApplication;
import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.MyBinaryHttpResponseHandler;
import com.torrotor.mobile.shop.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.shop.scj.http.request.account.AutoLoginRequest;
import com.torrotor.mobile.shop.scj.http.request.core.UpdateAppDataRequest;
import com.torrotor.mobile.shop.scj.service.UpdateService;
import com.torrotor.mobile.shop.scj.utils.PrefUtils;
import com.torrotor.mobile.shop.scj.view.LightDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
	
	private static final String TAG = "SplashActivity";
	
	/**
	 * Message codes dispatched by mHandler. Only their distinctness matters.
	 */
	private static final int UPDATEAPP = 500;
	private static final int LOGIN_SUCCESS = 400;
	private static final int LOGIN_FALURE = 410;
	private static final int FORCE_UPDATE = 510;
	private static final int HAS_UPDATE = 520;
	
	/**
	 * Static, so they outlive this activity. They are filled from the update response when the
	 * server's appVer differs from the installed version name.
	 */
	public static boolean hasUpdate = false;
	public static String appUpdateContent = "";
	public static String appDownUrl = "";
	
	/**
	 * Created in a field initializer on the UI thread, so messages from network callbacks are
	 * handled on the main thread, where starting activities and showing dialogs is done.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == UPDATEAPP) {
				updateAppTask();
				return;
			}
			if (msg.what == LOGIN_SUCCESS) {
				startActivity(new Intent(context, MainActivity.class));
				finish();
				return;
			}
			if (msg.what == LOGIN_FALURE) {
				startActivity(new Intent(context, LoginActivity.class));
				finish();
				return;
			}
			// A forced update shows the blocking dialog. Both of its buttons continue to
			// auto-login.
			if (msg.what == FORCE_UPDATE) {
				if (isPageStop) return;
				showHasUpdateDialog();
				return;
			}
			// A non-forced update skips the dialog and goes straight to auto-login, leaving only
			// the static fields set.
			if (msg.what == HAS_UPDATE) {
				if (isPageStop) return;
				autoLoginAppTask();
				return;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		init();
		// The flag is keyed by the installed version name and defaults to true. A new install, or
		// a change of version name, therefore sends the user to the guide screen.
		boolean isFirst = PrefUtils.getBoolean(application,
				application.getAppVerName(), true);
		if (isFirst) {
			startActivity(new Intent(context, GuiderActivity.class));
			finish();
		} else {
			// Only screens that are not first-launch screens run the update check. Auto-login is
			// reached from its callbacks.
			mHandler.sendEmptyMessageDelayed(UPDATEAPP, 200);
		}
	}
	
	private void init() {
		// Clears any cached user info before auto-login so that stale data cannot reach
		// MainActivity.
		application.clearAppUserInfoCache();
		application.createHttpUserLoginAgent("1");
		
		WindowManager wm = this.getWindowManager();
		// Screen width and scaled density are kept in static fields of the application class for
		// use elsewhere.
		SCJShopApplication.screenWidth = wm.getDefaultDisplay().getWidth();
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		SplashActivity.this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        SCJShopApplication.appDensity = displayMetrics.scaledDensity;
	}
	
	/**
	 * 更新App任务
	 */
	private void updateAppTask() {
		// Sends the stored database version, or "20141027" when none is stored, along with the app
		// version name.
		UpdateAppDataRequest request = new UpdateAppDataRequest(
				new UpdateAppDataResponseHandler(),PrefUtils.getString(
						getApplicationContext(), "serviceDbVer", "20141027"),
						SCJShopApplication.getInstance().getAppVerName());
		request.sendResquest();
	}
	
	/**
	 * 自动登录App任务
	 */
	private void autoLoginAppTask() {
		// With no stored auth code there is nothing to log in with, so the login screen opens at
		// once.
		if (!TextUtils.isEmpty(application.getAuthCode())) {
			AutoLoginRequest request = new AutoLoginRequest(
					new AutoLoginResponseHandler(), application.getAuthCode());
			request.sendResquest();
		} else {
			startActivity(new Intent(context, LoginActivity.class));
			finish();
		}
	}
	
	/**
	 * 展示更新提示框
	 */
	private void showHasUpdateDialog() {
		LightDialog.Builder builder = new LightDialog.Builder(this);
		builder.setTitle(R.string.app_update_tip);
		builder.setMessage(appUpdateContent);
		builder.setPositiveButton(R.string.app_update_now,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Starts the download service and still continues with auto-login, so the
						// app does not wait for the download.
						startUpdateAppActivity();
						autoLoginAppTask();
					}
				});
		builder.setNegativeButton(R.string.app_update_after,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						autoLoginAppTask();
					}
				});
		LightDialog dialog = builder.create();
		// Not cancelable, so Back cannot dismiss it. One of the two buttons must be pressed for
		// login to proceed.
		dialog.setCancelable(false);
		dialog.show();
	}
	
	/**
	 * 更新App
	 */
	private void startUpdateAppActivity() {
		Intent updateIntent = new Intent(context, UpdateService.class);
		updateIntent.putExtra(
				"com.torrotor.mobile.shop.scj.updateUrl", appDownUrl);
		context.startService(updateIntent);
	}
	
	/**
	 * 更新App的响应处理
	 */
	private class UpdateAppDataResponseHandler extends MyJsonHttpResponseHandler {
		@Override
		public void onStart() {
			super.onStart();
		}
		
		@Override
		public void onFinish() {
			super.onFinish();
		}
		
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			if (isPageStop) return;
			super.onSuccess(statusCode, headers, response);
			try {
				final String serviceDbVer = response.getString("serviceDbVer");
				String appVer = response.getString("appVer");
				// Uses the same default as the request, so a device with no stored version
				// compares against "20141027".
				if (!serviceDbVer.equals(PrefUtils.getString(
						getApplicationContext(), "serviceDbVer", "20141027"))) {
					String serviceDbUrl = response.getString("serviceDbUrl");
					// On success this deletes the old file and writes the new bytes. Only then is
					// the new version stored. If the write throws, the old version stays recorded,
					// and the next launch downloads the file again.
					HttpRestClient.getFile(serviceDbUrl, new MyBinaryHttpResponseHandler(){
						@SuppressLint("SdCardPath")
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
							super.onSuccess(statusCode, headers, binaryData);
							String databasesPath = getDatabasePath("service_v4.db").getPath();
							FileOutputStream fos = null;
							try {
								File file = new File(databasesPath);
								if (file.exists()) {
									file.delete();
								}
								fos = new FileOutputStream(file);
								fos.write(binaryData);
								
								//写入新版本号
								PrefUtils.writeString(getApplicationContext(),
										"serviceDbVer", serviceDbVer);
								
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (fos != null) {
									try {
										fos.close();
									} catch (IOException e) {}
								}
							}
						}
					});
				}
				if (!appVer.equals(SCJShopApplication.getInstance().getAppVerName())) {
					appDownUrl = response.getString("appDownUrl");
					// Turns each two-backslash-plus-n sequence into a real newline. For example,
					// the text a\\nb becomes a, a newline, then b.
					appUpdateContent = response.getString("upt").replace("\\\\n", "\n");
					String isForce = response.getString("forced");
					// The "forced" field is compared as a string, so only the exact text "true"
					// forces the dialog.
					if (isForce.equals("true")) {
						mHandler.sendEmptyMessage(FORCE_UPDATE);
						hasUpdate = true;
					} else {
						mHandler.sendEmptyMessage(HAS_UPDATE);
						hasUpdate = true;
					}
				} else {
					autoLoginAppTask();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			// A failed version check does not block the user. Login proceeds as if no update
			// exists.
			if (isPageStop) return;
			super.onFailure(statusCode, headers, responseString, throwable);
			autoLoginAppTask();
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			if (isPageStop) return;
			super.onFailure(statusCode, headers, throwable, errorResponse);
			autoLoginAppTask();
		}
		
	}
	
	/**
	 * 自动登录App的响应处理
	 */
	private class AutoLoginResponseHandler extends MyJsonHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			if (isPageStop) return;
			super.onSuccess(statusCode, headers, response);
			// loginWriteUserInfo's result alone decides between the main screen and the login
			// screen.
			boolean success = application.loginWriteUserInfo(response);
			if (success) {
				mHandler.sendEmptyMessage(LOGIN_SUCCESS);
			} else {
				mHandler.sendEmptyMessage(LOGIN_FALURE);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			if (isPageStop) return;
			super.onFailure(statusCode, headers, responseString, throwable);
			// Any network or error response during auto-login falls back to the login screen.
			mHandler.sendEmptyMessage(LOGIN_FALURE);
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			if (isPageStop) return;
			super.onFailure(statusCode, headers, throwable, errorResponse);
			mHandler.sendEmptyMessage(LOGIN_FALURE);
		}
	}

}
