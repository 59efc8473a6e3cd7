/*
 * Shows an about screen with the app version, a row that opens a dialer for the contact number,
 * and a row that offers an app update. Update state is read from static fields of SplashActivity:
 * hasUpdate, appUpdateContent and appDownUrl. The "new" marker is refreshed from hasUpdate on
 * every resume. Tapping the update row opens a confirm dialog only when hasUpdate is true, and
 * confirming it starts UpdateService with appDownUrl.
 */
package com.torrotor.mobile.shop.scj;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrotor.mobile.shop.scj.service.UpdateService;
import com.torrotor.mobile.shop.scj.utils.IntentUtils;
import com.torrotor.mobile.shop.scj.view.LightDialog;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener {
	private ImageView mBackIv;
	private RelativeLayout mContactUsRl, mShopAppDownLoadRl;
	private TextView mHasNewUpdateTv, mVersionTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		findViews();
		addListeners();
	}

	@Override
	protected void onResume() {
		// Read in onResume rather than onCreate, so the marker matches the static flag each time
		// the screen comes back to the foreground.
		if (SplashActivity.hasUpdate) {
			mHasNewUpdateTv.setVisibility(View.VISIBLE);
		} else {
			mHasNewUpdateTv.setVisibility(View.GONE);
		}
		super.onResume();
	}

	private void findViews() {
		mBackIv = (ImageView) findViewById(R.id.act_about_up_back_iv);
		mContactUsRl = (RelativeLayout) findViewById(R.id.act_about_us_contact_rl);
		mShopAppDownLoadRl = (RelativeLayout) findViewById(R.id.act_about_us_update_app_rl);
		mHasNewUpdateTv = (TextView) findViewById(R.id.act_about_us_has_new_tv);
		mVersionTv = (TextView) findViewById(R.id.act_about_us_version_tv);
	}

	private void addListeners() {
		mBackIv.setOnClickListener(this);
		mContactUsRl.setOnClickListener(this);
		mShopAppDownLoadRl.setOnClickListener(this);
		// The version label is filled here, once per creation, from application.getAppVerName().
		mVersionTv.setText("Version:" + application.getAppVerName());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_about_up_back_iv:
			finish();
			break;
		case R.id.act_about_us_update_app_rl:
			// With no pending update the tap does nothing and no dialog opens.
			if (SplashActivity.hasUpdate) {
				showHasUpdateDialog();
			}
			break;
		case R.id.act_about_us_contact_rl:
			// The number comes from the contact_us_telnum string resource and is handed to
			// IntentUtils.startDial to build the intent.
			startActivity(IntentUtils.startDial(getString(R.string.contact_us_telnum)));
			break;
		default:
			break;
		}
	}

	private void showHasUpdateDialog() {
		LightDialog.Builder builder = new LightDialog.Builder(this);
		builder.setTitle(R.string.app_update_tip);
		builder.setMessage(SplashActivity.appUpdateContent);
		builder.setPositiveButton(R.string.app_update_now, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startUpdateAppActivity();
			}
		});
		builder.setNegativeButton(R.string.app_update_after, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		LightDialog dialog = builder.create();
		// Not cancelable, so the back key or a touch outside does not dismiss it; the user has to
		// choose one of the two buttons.
		dialog.setCancelable(false);
		dialog.show();
	}

	private void startUpdateAppActivity() {
		// Starts UpdateService, a service, not an activity. The download URL travels under the
		// extra key below.
		Intent intent = new Intent(context, UpdateService.class);
		intent.putExtra("com.torrotor.mobile.shop.scj.updateUrl", SplashActivity.appDownUrl);
		context.startService(intent);
	}
}
