/*
 * Downloads the file at the URL given in the intent extra into update.apk in the app's external
 * files folder, and reports through one notification that each post replaces, since all use
 * NOTIFY_ID. onStartCommand posts 0% and hands the download to HttpRestClient.getFile. The
 * handler's onProgress redraws the bar. onSuccess writes the bytes and turns the notification into
 * a tap that opens the package installer, while onFailure removes the notification. The service
 * stops itself once the download ends either way.
 */
package com.torrotor.mobile.shop.scj.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.torrotor.mobile.shop.scj.R;
import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.MyBinaryHttpResponseHandler;
import com.torrotor.mobile.shop.scj.utils.DataUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;

/**
 * Downloads the new app package from the "updateUrl" extra, showing the progress in a
 * notification; when done, tapping the notification offers the package to install.
 */
public class UpdateService extends Service {

	/**
	 * One id for every notification of a download, so each post replaces the last instead of
	 * stacking up.
	 */
	private static final int NOTIFY_ID = 600;

	private NotificationManager mNotificationManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String url = intent.getStringExtra("com.torrotor.mobile.shop.scj.updateUrl");
		final File apk = new File(DataUtils.getExternalDirectory(this) + "update.apk");
		notify(builder().setContentText("0%").setProgress(100, 0, false).build());
		HttpRestClient.getFile(url, new MyBinaryHttpResponseHandler() {
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				if (totalSize > 0) {
					// The product is taken in long so large sizes cannot overflow int: 3,000,000
					// of 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25. An unknown size (0
					// or less) leaves the bar as it was.
					int percent = (int) (bytesWritten * 100L / totalSize);
					UpdateService.this.notify(builder().setContentText(percent + "%").setProgress(100, percent, false).build());
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				try {
					FileOutputStream out = new FileOutputStream(apk);
					out.write(binaryData);
					out.close();
					Intent install = new Intent(Intent.ACTION_VIEW)
							.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					UpdateService.this.notify(builder().setContentText("100%").setAutoCancel(true)
							.setContentIntent(PendingIntent.getActivity(UpdateService.this, 0, install,
									PendingIntent.FLAG_IMMUTABLE)).build());
				} catch (IOException e) {
					// A failed write is handled like a failed download, so the notification is
					// removed.
					onFailure(statusCode, headers, binaryData, e);
				}
				stopSelf();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
				mNotificationManager.cancel(NOTIFY_ID);
				stopSelf();
			}
		});
		// Not sticky: if the process is killed, the download is not started again.
		return START_NOT_STICKY;
	}

	private Notification.Builder builder() {
		return new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher).setContentTitle(getString(R.string.app_name));
	}

	private void notify(Notification notification) {
		mNotificationManager.notify(NOTIFY_ID, notification);
	}
}
