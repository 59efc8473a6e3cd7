/*
 * Shows the settings menu and measures or clears the app's cache directory. calcuCache and
 * clearCache each walk the cache on a new thread and report back through mHandler, which updates
 * the cache-size label on the main thread. The feedback red dot follows an intent flag and is
 * hidden once the feedback row is tapped; the other rows open their own screens.
 */
package com.torrotor.mobile.shop.scj;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrotor.mobile.shop.scj.utils.DataUtils;

import java.io.File;

/**
 * 设置页面
 */

public class SettingActivity extends BaseActivity implements View.OnClickListener {
	private final static int MESSAGE_CLEAR = 400;
	private final static int MESSAGE_CACHE = 600;

	private ImageView mBackIv;

	private ImageView mFeedbackRedCircleIv;
	private RelativeLayout mDownloadAppRl;
	private RelativeLayout mClearCacheRl;
	private RelativeLayout mFeedbackRl;
	private RelativeLayout mAboutUsRl;

	/**
	 * Total bytes found by calcuCache; its background thread writes it and mHandler reads it after
	 * MESSAGE_CACHE arrives.
	 */
	private long cache;
	
	private boolean mHasFeedBack = false;

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// After a clear the label is emptied rather than recomputed.
			case MESSAGE_CLEAR:
				if (!isPageStop) {
					((TextView) findViewById(R.id.act_setting_clear_cache_tv))
							.setText("");
					showToast("清除缓存成功");
				}
				break;
			// Formats the byte total from calcuCache with DataUtils.getFileSize.
			case MESSAGE_CACHE:
				((TextView) findViewById(R.id.act_setting_clear_cache_tv))
						.setText(DataUtils.getFileSize(cache));
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		init();
		getExtraData();
		findViews();
		addListeners();
		initViews();
	}

	private void init() {
	}

	private void getExtraData() {
		Intent data = getIntent();
		// Defaults to false, so the red dot stays hidden when the caller passes no flag.
		mHasFeedBack = data.getBooleanExtra("com.torrotor.mobile.shop.scj.has_feedback", false);
	}
	
	private void findViews() {
		mBackIv = (ImageView) findViewById(R.id.act_setting_back_iv);
		mDownloadAppRl = (RelativeLayout) findViewById(
				R.id.act_setting_download_client_app_rl);
		mClearCacheRl = (RelativeLayout) findViewById(
				R.id.act_setting_clear_cache_rl);
		mFeedbackRl = (RelativeLayout) findViewById(R.id.act_setting_feedback_rl);
		mAboutUsRl = (RelativeLayout) findViewById(R.id.act_setting_aboutus_rl);
		mFeedbackRedCircleIv = (ImageView) findViewById(
				R.id.act_setting_feedback_red_circle_iv);
	}

	private void addListeners() {
		mBackIv.setOnClickListener(this);
		mDownloadAppRl.setOnClickListener(this);
		mClearCacheRl.setOnClickListener(this);
		mFeedbackRl.setOnClickListener(this);
		mAboutUsRl.setOnClickListener(this);
	}

	private void initViews() {
		calcuCache();
		if (mHasFeedBack) {
			mFeedbackRedCircleIv.setVisibility(View.VISIBLE);
		} else {
			mFeedbackRedCircleIv.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_setting_back_iv:
			finish();
			break;
		case R.id.act_setting_download_client_app_rl:
			startActivity(new Intent(this, DownloadSCJClientActivity.class));
			break;
		case R.id.act_setting_clear_cache_rl:
			// Deletion runs only after the user confirms; the negative button just dismisses the
			// dialog.
			showConfirm(R.string.hint, R.string.clear_cache_confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					clearCache();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int i) {
					dialog.dismiss();
				}
			});
			break;
		case R.id.act_setting_feedback_rl:
			// Hides the dot before leaving, so it is gone on return; mHasFeedBack itself is not
			// changed.
			mFeedbackRedCircleIv.setVisibility(View.INVISIBLE);
			startActivity(new Intent(this, FeedBackActivity.class));
			break;
		case R.id.act_setting_aboutus_rl:
			startActivity(new Intent(this, AboutUsActivity.class));
			break;
		default:
			break;
		}
	}

	private void clearCache() {
		// Deletes on a worker thread so file I/O stays off the main thread, then posts
		// MESSAGE_CLEAR whether or not anything was deleted.
		new Thread(new Runnable() {
			@Override
			public void run() {
				File temps = new File(DataUtils.getCacheDirectory(context));
				if (temps != null && temps.exists() && temps.listFiles() != null) {
					// Walks one level deep: top-level files are deleted, and for each subdirectory
					// its direct children are deleted while the directory itself is kept.
					for (File file : temps.listFiles()) {
						if (file.isDirectory()) {
							for (File temp : file.listFiles()) {
								temp.delete();
							}
						} else {
							file.delete();
						}
					}
				}
				mHandler.sendEmptyMessage(MESSAGE_CLEAR);
			}
		}).start();
	}

	private void calcuCache() {
		// Reset before the thread starts so a repeated call does not add to an old total.
		cache = 0;
		new Thread(new Runnable() {
			@Override
			public void run() {
				File temps = new File(
						DataUtils.getCacheDirectory(application));
				if (temps != null && temps.exists() && temps.listFiles() != null) {
					// Sums top-level files plus the direct children of each subdirectory; e.g. a
					// 1000-byte file and a folder holding 200- and 300-byte files give 1500.
					for (File file : temps.listFiles()) {
						if (file.isDirectory()) {
							for (File temp : file.listFiles()) {
								cache += temp.length();
							}
						} else {
							cache += file.length();
						}
					}
				}
				mHandler.sendEmptyMessage(MESSAGE_CACHE);
			}
		}).start();
	}
}
