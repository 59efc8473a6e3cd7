/*
 * Builds the shop's main screen and keeps its unread-message tip current. onCreate adds
 * MainFragment to the content frame, points the five side-menu entries at onClick and registers
 * the push receiver, which onDestroy removes. The static activityCnt and the application's
 * sys-message flag hold the unread state. onResume overwrites them with the server's count, while
 * each push adds one, and both paths then ask the same fragment instance to redraw its tip.
 * onResume acts on the static isQuit flag before anything else.
 */
package com.torrotor.mobile.shop.scj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;

import com.torrotor.mobile.shop.scj.app.SCJShopApplication;
import com.torrotor.mobile.shop.scj.chat.ChatHistoryListActivity;
import com.torrotor.mobile.shop.scj.fragment.MainFragment;
import com.torrotor.mobile.shop.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.shop.scj.http.request.core.GetUnreadMessageRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The main screen: hosts MainFragment, with a side menu to the other top-level screens. It keeps
 * the unread system message count, from msg.unreadcount.get and from pushes, for the fragment's
 * message dot.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {

	/** Set on logout; the main screen then closes and opens the login screen. */
	public static boolean isQuit = false;

	/** Unread system messages. */
	public static int activityCnt = 0;

	private SCJShopApplication application;
	private MainFragment mMainFragment;
	private View mMenu;

	/**
	 * Each broadcast adds exactly one to the count, whatever the intent holds. Pushes between two
	 * resumes are therefore counted locally until the next onResume replaces the figure.
	 */
	private final BroadcastReceiver mPushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			activityCnt++;
			application.setHasSysMessage(true);
			mMainFragment.setHasMessageTip();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (SCJShopApplication) getApplication();
		setContentView(R.layout.activity_main);
		mMenu = findViewById(R.id.act_main_menu_ll);
		findViewById(R.id.act_main_menu_account_tv).setOnClickListener(this);
		findViewById(R.id.act_main_menu_order_tv).setOnClickListener(this);
		findViewById(R.id.act_main_menu_vip_tv).setOnClickListener(this);
		findViewById(R.id.act_main_menu_chat_tv).setOnClickListener(this);
		findViewById(R.id.act_main_menu_setting_tv).setOnClickListener(this);
		mMainFragment = new MainFragment();
		// The receiver and the unread request both call setHasMessageTip on this instance. It has
		// to exist before registerReceiver below, or an early broadcast would reach a null
		// fragment.
		getSupportFragmentManager().beginTransaction().add(R.id.act_main_content_fl, mMainFragment).commit();
		// The receiver is registered here and unregistered only in onDestroy, so pushes still
		// count while the screen is stopped in the background.
		registerReceiver(mPushReceiver, new IntentFilter("com.torrotor.mobile.shop.scj.push_message"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A flagged screen only resets the flag, opens the login screen and finishes. The return
		// keeps the analytics call and the unread request from running on a finishing screen.
		if (isQuit) {
			isQuit = false;
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			return;
		}
		MobclickAgent.onResume(this);
		application.setAppBackground(false);
		// The count is fetched again on every resume for the shop's spId. optInt gives 0 when
		// "count" is absent, which clears the flag. Example: count 3 sets activityCnt to 3 and the
		// flag to true.
		new GetUnreadMessageRequest(new MyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				activityCnt = response.optInt("count");
				application.setHasSysMessage(activityCnt > 0);
				mMainFragment.setHasMessageTip();
			}
		}, application.getShopUser().getSpId()).sendResquest();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Records whether the whole app, as DataUtils judges it, went to the background rather
		// than just this screen; onResume sets it back to false.
		application.setAppBackground(DataUtils.isAppBackgroundRunning(this));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mPushReceiver);
		super.onDestroy();
	}

	public void toggleMenu() {
		mMenu.setVisibility(mMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with the menu open only hides the menu and consumes the key; otherwise the default
		// handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && mMenu.getVisibility() == View.VISIBLE) {
			toggleMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// Any id other than the four listed falls to default and opens the settings screen. The
		// menu is hidden before the new screen starts, so it is closed on return.
		Class<?> target;
		switch (v.getId()) {
		case R.id.act_main_menu_account_tv:
			target = MyAccountActivity.class;
			break;
		case R.id.act_main_menu_order_tv:
			target = MyOrderActivity.class;
			break;
		case R.id.act_main_menu_vip_tv:
			target = SellVIPActivity.class;
			break;
		case R.id.act_main_menu_chat_tv:
			target = ChatHistoryListActivity.class;
			break;
		default:
			target = SettingActivity.class;
			break;
		}
		toggleMenu();
		startActivity(new Intent(this, target));
	}
}
