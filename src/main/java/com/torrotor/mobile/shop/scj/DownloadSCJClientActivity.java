/*
 * Screen that promotes the client app. The back icon closes it. The share icon opens ShareActivity
 * with fixed title, content, link and image extras and a rise transition. The download button
 * opens the same link in a browser through IntentUtils, so one constant serves as both the share
 * link and the download page.
 */
package com.torrotor.mobile.shop.scj;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.torrotor.mobile.shop.scj.utils.IntentUtils;

/**
 * 
* Package: com.torrotor.mobile.shop.scj 
* ClassName: DownloadSCJClientActivity 
* Annotation： 引导下载随车记APP
 */
public class DownloadSCJClientActivity extends BaseActivity implements View.OnClickListener{
	
	private ImageView mBackIv;
	private ImageView mShareIv;
	private Button mDownLoadBtn;
	
	private static final String SHARE_TITLE = "养车有问题，就用随车记";
	private static final String SHARE_CONTENT = "推荐你使用随车记APP，轻松搞定养车问题，每次洗车仅需7元，快来下载使用吧~";
	/**
	 * Sent as the image extra; the value is a plain name, not a link.
	 */
	private static final String SHARE_IMAGE_URL = "share_logo_client";
	private static final String SHARE_URL = "http://www.app-download.example/wxs.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_scj);
		findViews();
		addListeners();
	}
	
	private void findViews(){
		mBackIv = (ImageView) findViewById(R.id.act_downlaod_scj_back_iv);
		mShareIv = (ImageView) findViewById(R.id.act_downlaod_scj_share_iv);
		mDownLoadBtn = (Button) findViewById(R.id.act_download_scj_btn);
	}
	
	private void addListeners(){
		mBackIv.setOnClickListener(this);
		mShareIv.setOnClickListener(this);
		mDownLoadBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_downlaod_scj_back_iv:
			finish();
			break;
		case R.id.act_downlaod_scj_share_iv:
			Intent intent = new Intent(DownloadSCJClientActivity.this, ShareActivity.class);
			intent.putExtra("title", SHARE_TITLE);
			intent.putExtra("content", SHARE_CONTENT);
			intent.putExtra("url", SHARE_URL);
			intent.putExtra("image", SHARE_IMAGE_URL);
			startActivity(intent);
			// Applies the rise animations to the ShareActivity opening instead of the default
			// transition.
			overridePendingTransition(R.anim.rise, R.anim.rise_out);
			break;
		case R.id.act_download_scj_btn:
			// The download button reuses the share link, so changing SHARE_URL changes both
			// targets.
			startActivity(IntentUtils.getUrlBrowser(SHARE_URL));
			break;
		default:
			break;
		}
	}
}
