/*
 * Shows a four-page swipeable introduction, then sends the user on to the main screen or the login
 * screen. Each page is inflated once in initViews and served by GuiderAdapter. The button on the
 * first three pages moves to the next page; the final button and every close link store false
 * under the app's version-name preference key before leaving. Leaving through autoLoginAppTask
 * sends the stored auth code, and AutoLoginResponseHandler reports the result to mHandler, which
 * opens the main or login screen.
 */
package com.torrotor.mobile.shop.scj;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torrotor.mobile.shop.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.shop.scj.http.request.account.AutoLoginRequest;
import com.torrotor.mobile.shop.scj.utils.PrefUtils;

import org.apache.http.Header;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class GuiderActivity extends BaseActivity {

	private ViewPager pager;
	/**
	 * Page views built in initViews; the array length sets the page count and must match
	 * GUIDER_RES.
	 */
	private View mGuiderViews[] = new View[4];
	private static final int GUIDER_RES[] = new int[] { R.drawable.guide1,
			R.drawable.guide2, R.drawable.guide3, R.drawable.guide4 };
	
	private TextView	mCloseTv;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guider);

		initViews();
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			this.finish();
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	private void initViews() {

		pager = (ViewPager) findViewById(R.id.vp_guider);

		for (int i = 0; i < mGuiderViews.length; i++) {
			// Pages 0 to 2 get a "下一步" button that moves forward; the last page gets "我知道了！" and
			// leads out of the guide.
			if (i < 3) {
				mGuiderViews[i] = LayoutInflater.from(context).inflate(
						R.layout.vp_page_exp, null);

					((View) mGuiderViews[i].findViewById(R.id.img))
						.setBackgroundResource(GUIDER_RES[i]);
				
				// mCloseTv is reassigned for each page and ends up holding the last page's link;
				// each listener stays on the view it was set on.
				mCloseTv = (TextView) mGuiderViews[i].findViewById(R.id.guider_close_tv);
				mCloseTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PrefUtils.writeBoolean(application,
								application.getAppVerName(), false);
						autoLoginAppTask();
						
					}
				});

				// Copied to a final local so each listener keeps its own target page; for example,
				// page 0's button moves to page 1.
				final int next = i + 1;
				((Button) mGuiderViews[i].findViewById(R.id.vp_exp_btn))
						.setText("下一步");
				((Button) mGuiderViews[i].findViewById(R.id.vp_exp_btn))
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								pager.setCurrentItem(next);

							}
						});
			} else {
				mGuiderViews[i] = LayoutInflater.from(context).inflate(
						R.layout.vp_page_exp, null);
				mGuiderViews[i].findViewById(R.id.img).setBackgroundResource(GUIDER_RES[i]);
				((Button) mGuiderViews[i].findViewById(R.id.vp_exp_btn))
						.setText("我知道了！");
				((Button) mGuiderViews[i].findViewById(R.id.vp_exp_btn))
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								PrefUtils.writeBoolean(application,
										application.getAppVerName(), false);
								autoLoginAppTask();
							}
						});
				// On the last page, close writes the preference and goes straight to login.
				mCloseTv= (TextView)mGuiderViews[i].findViewById(R.id.guider_close_tv);
				mCloseTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PrefUtils.writeBoolean(application,
								application.getAppVerName(), false);
						LoginActivity();
					}
				});
			}
		}

		GuiderAdapter spAdapter = new GuiderAdapter();
		pager.setAdapter(spAdapter);

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				// 当前卡片事件
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

	}

	/**
	 * Serves the prebuilt views by position instead of creating new ones. destroyItem only
	 * detaches a view, so swiping back reuses it, and isViewFromObject works because
	 * instantiateItem returns the view itself.
	 */
	class GuiderAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mGuiderViews.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mGuiderViews[position]);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mGuiderViews[position]);
			return mGuiderViews[position];
		}

	}
	
	
	/**
	 * Network callbacks only post messages, so navigation runs on this handler's thread.
	 * LOGIN_SUCCESS opens MainActivity and closes the guide; LOGIN_FALURE goes to login.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == LOGIN_SUCCESS){
				startActivity(new Intent(context, MainActivity.class));
				GuiderActivity.this.finish();
			}else if(msg.what == LOGIN_FALURE){
				LoginActivity();
				
			}
		};
	};
	
	
/**
 * Finishes the guide after opening login, so back does not return to it.
 */
private void LoginActivity(){
	Intent intent = new Intent(application, LoginActivity.class);
	startActivity(intent);
	finish();
}
	
	
	/**
	 * Message codes sent by AutoLoginResponseHandler and read by mHandler.
	 */
	private static final int LOGIN_SUCCESS = 400;
	private static final int LOGIN_FALURE = 410;
	
	/** 初始化登陆任务 */
	private void autoLoginAppTask() {
		String authCode = application.getAuthCode();
		// With no stored auth code, no request is sent and the user goes straight to login.
		if (!TextUtils.isEmpty(authCode)) {
			AutoLoginRequest request = new AutoLoginRequest(
					new AutoLoginResponseHandler(), authCode);
			request.sendResquest();
		} else {
			LoginActivity();

		}
	}

	private class AutoLoginResponseHandler extends MyJsonHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			if (!isPageStop) {
				super.onSuccess(statusCode, headers, response);
				// The boolean from loginWriteUserInfo picks the message. Both failure overloads
				// send LOGIN_FALURE. All callbacks do nothing once isPageStop is true.
				if (application.loginWriteUserInfo(response)) {
					mHandler.sendEmptyMessage(LOGIN_SUCCESS);
				} else {
					mHandler.sendEmptyMessage(LOGIN_FALURE);
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			if (!isPageStop) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				mHandler.sendEmptyMessage(LOGIN_FALURE);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			if (!isPageStop) {
				super.onFailure(statusCode, headers, responseString, throwable);
				mHandler.sendEmptyMessage(LOGIN_FALURE);
			}
		}

	}
	
}
