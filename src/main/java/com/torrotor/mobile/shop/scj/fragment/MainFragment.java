/*
 * Builds the shop's home screen: a pull-to-refresh list whose first three rows are fixed views (a
 * banner WebView, a service entry and a sales summary) followed by one row per activity returned
 * by the index request. excuteTask sends that request at start, on pull-down and on each
 * "com.torrotor.appIndexChange" broadcast, and GetAppIndexResponseHandler replaces the list data
 * and adapter with three placeholders plus the returned activities. The banner page talks to the
 * app through the ScjJsBridge object (WebHandler), which returns values directly and also pushes
 * them back into the page as delayed javascript: calls through mHandler. The receiver is
 * registered in onActivityCreated and released in onDestroy, so the two must stay paired.
 */
package com.torrotor.mobile.shop.scj.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.shop.scj.LookOverMessageActivity;
import com.torrotor.mobile.shop.scj.MainActivity;
import com.torrotor.mobile.shop.scj.SettingIPActivity;
import com.torrotor.mobile.shop.scj.MyFinanceActivity;
import com.torrotor.mobile.shop.scj.R;
import com.torrotor.mobile.shop.scj.ServiceValidateActivity;
import com.torrotor.mobile.shop.scj.WebActivity;
import com.torrotor.mobile.shop.scj.app.SCJShopApplication;
import com.torrotor.mobile.shop.scj.common.ConstantsUrl;
import com.torrotor.mobile.shop.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.shop.scj.http.request.core.GetAppIndexRequest;
import com.torrotor.mobile.shop.scj.utils.CommonUtils;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.ImageFetcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends BaseFragment implements android.view.View.OnClickListener {
	
	private ImageView mToogleIv;
	private ImageView mMessageIv;
	private PullToRefreshListView mMainLv;
	private WebView mBannerWb;
	private ImageView mHasMessageTv;
	private View mMainView1;
	private View mMainView2;
	private View mMainView3;
	private TextView curDayOrderCountTv;
	private TextView curMonOrderCountTv;
	private TextView curDayIncomeTv;
	private TextView curMonIncomeTv;
	/**
	 * Read once in onCreateView from the logged-in shop user and handed to the page by
	 * getAppParam("cityId"); later changes to the user are not seen here.
	 */
	private String cityId = "";
	/**
	 * Banner row height, 9/16 of the screen width computed with integer division.
	 */
	private int imageHeight;
	private ImageFetcher mImageFetcher;
	/**
	 * Image host prefix from the index response; MainAdapter prepends it to each actPic, so it
	 * stays null until the first successful response.
	 */
	private String picUrl;
	private String currentDayOrderCount;
	private String currentDayIncomeSum;
	private String currentMonthOrderCount;
	private String currentMonthIncomeSum;
	/**
	 * Indexes 0–2 always hold empty placeholders standing in for the three fixed views; activities
	 * start at index 3.
	 */
	private List<MainItem> mMainListData;
	
	private AppIndexBroadcastReciver mIndexReciver;
	
	/**
	 * Activity rows cycle through these five backgrounds by position.
	 */
	private int[] item_bg = {R.drawable.main_view2_bg, R.drawable.main_view3_bg, R.drawable.main_view4_bg, R.drawable.main_view5_bg, R.drawable.main_view6_bg};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main_n,container, false);
		// Thumbnails are requested at 160 dp square in pixels.
		mImageFetcher = new ImageFetcher(getActivity(), (int) (160 * SCJShopApplication.appDensity), (int) (160 * SCJShopApplication.appDensity));
		cityId = application.getShopUser().getCityId();
		findViews(view);
		initView();
		addListeners();
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-evaluated on every resume so the dot reflects flags cleared while the message screen
		// was open.
		setHasMessageTip();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		IntentFilter intentAppIndexFilter = new IntentFilter();
		intentAppIndexFilter.addAction("com.torrotor.appIndexChange");
		mIndexReciver = new AppIndexBroadcastReciver();
		// Unregistered in onDestroy; registering without that pairing would leak the receiver.
		activity.registerReceiver(mIndexReciver, intentAppIndexFilter);
	}
	
	@Override
	public void onDestroy() {
		if(mIndexReciver!=null) {
			activity.unregisterReceiver(mIndexReciver);
		}
		super.onDestroy();
	}
	
	private void findViews(View view) {
		mToogleIv = (ImageView) view.findViewById(R.id.frg_main_menu_toggle_iv);
		mMessageIv = (ImageView) view.findViewById(R.id.frg_main_message_iv);
		mHasMessageTv = (ImageView) view.findViewById(R.id.frg_main_has_message_tv);
		mMainLv = (PullToRefreshListView) view.findViewById(R.id.frg_main_lv);
		// For example a 1080-pixel-wide screen gives 1080/16 = 67, times 9 = 603 pixels.
		imageHeight = SCJShopApplication.screenWidth / 16 * 9;
		
		// Timestamps of the last five taps on the title, oldest first; five taps within 2500 ms
		// open the server-address settings screen.
		final long[] mHits = new long[5];
		view.findViewById(R.id.act_main_title_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.arraycopy(mHits, 1, mHits, 0,mHits.length - 1);
				mHits[mHits.length - 1] = SystemClock.uptimeMillis();
				// Shifts in the newest uptime, then checks the oldest of the five is less than
				// 2500 ms older; the nonzero test keeps the all-zero start from matching.
				if (mHits[0] > (mHits[(mHits.length - 1)] - 2500) && (mHits[(mHits.length - 1)] != 0))
				{
					mHits[(mHits.length - 1)] = 0;
					startActivityForResult(new Intent(getActivity(), SettingIPActivity.class), SettingIPActivity.SETTING_IP_REQUEST);
				}
			}
		});
	}
	
	private void addListeners() {
		mToogleIv.setOnClickListener(this);
		mMessageIv.setOnClickListener(this);
		
		mMainLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The handler treats position as one ahead of the adapter index, so only positions
				// from 4 on (adapter index 3 and up, the activity rows) open WebActivity with that
				// row's actUrl.
				if(position > 3) {
					Intent intent = new Intent(getActivity(), WebActivity.class);
					intent.putExtra("url", mMainListData.get(position-1).actUrl);
					startActivity(intent);
				}
			}
		});
		// Only pulling down is enabled (PULL_FROM_START), so the pull-up callback is left empty.
		mMainLv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				excuteTask();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {}
		});
		
	}
	
	@SuppressLint("InflateParams")
	private void initView() {
		imageHeight = SCJShopApplication.screenWidth / 16 * 9;
		mMainView1 = LayoutInflater.from(getActivity()).inflate(R.layout.item_frgmain_webview, null);
		mMainView2 = LayoutInflater.from(getActivity()).inflate(R.layout.item_frgmain_content1, null);
		mMainView3 = LayoutInflater.from(getActivity()).inflate(R.layout.item_frgmain_content2, null);
		
		curDayOrderCountTv = (TextView) mMainView3.findViewById(R.id.tv1);
		curMonOrderCountTv = (TextView) mMainView3.findViewById(R.id.tv2);
		curDayIncomeTv = (TextView) mMainView3.findViewById(R.id.tv3);
		curMonIncomeTv = (TextView) mMainView3.findViewById(R.id.tv4);
		
		curDayOrderCountTv.setText("今日订单：");
		curMonOrderCountTv.setText("本月订单：");
		curDayIncomeTv.setText("今日收入：");
		curMonIncomeTv.setText("本月收入：");
		
		// Fixes the banner row to the 16:9 height; the inflated views have no parent, so list
		// layout params are set here.
		mMainView1.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, imageHeight));
		
		mBannerWb = (WebView) mMainView1.findViewById(R.id.frg_main_wb);
		
		initWebView();
		
		// The same relative path is matched in shouldOverrideUrlLoading to decide when to reload
		// instead of opening a new screen.
		mBannerWb.loadUrl("https://mp.shop.example/" + ConstantsUrl.MAIN_PAGE_AD_BANNER);
		
		mMainView2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//mMainView2跳转
				startActivity(new Intent(activity, ServiceValidateActivity.class));
				
			}
		});
		
		mMainView3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//mMainView3跳转
				startActivity(new Intent(activity, MyFinanceActivity.class));
			}
		});
		
		// Three placeholders so the adapter shows the fixed rows before any response arrives.
		mMainListData = new ArrayList<MainItem>();
		mMainListData.add(new MainItem("", "", ""));
		mMainListData.add(new MainItem("", "", ""));
		mMainListData.add(new MainItem("", "", ""));
		
		// picUrl is still null here, which only matters for activity rows, and there are none yet.
		final MainAdapter adapter = new MainAdapter(getActivity(), mMainListData, picUrl);
		
		mMainLv.setAdapter(adapter);
		mMainLv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		excuteTask();
	}
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		mBannerWb.getSettings().setJavaScriptEnabled(true);
		mBannerWb.getSettings().setAllowFileAccess(true);
		mBannerWb.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		// Without a connection the cached copy is used first so the banner can still render
		// offline.
		if (CommonUtils.isNetWorkConnected(this.getActivity())) {
			mBannerWb.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			mBannerWb.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		
		mBannerWb.getSettings().setAppCachePath(this.application.getApplicationContext().getDir("cache",0).getPath());
		mBannerWb.getSettings().setDatabaseEnabled(true);
		mBannerWb.getSettings().setAppCacheEnabled(true);
		mBannerWb.getSettings().setLoadsImagesAutomatically(true);
		// Exposes WebHandler to the page's script as window.ScjJsBridge.
		mBannerWb.addJavascriptInterface(new WebHandler(), "ScjJsBridge");
		mBannerWb.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}
			
			// 文件选择回调，不做处理
			public void openFileChooser(ValueCallback<Uri> uploadMsg)
			{}
			
			public void openFileChooser(ValueCallback<Uri> uploadMsg,String acceptType)
			{}
			
			public void openFileChooser(ValueCallback<Uri> uploadMsg,String acceptType,String capture)
			{}
			
			@Override
			public boolean onJsAlert(WebView view, String url, String message,JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
			
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				// A console message containing "has no method" is answered with result code 1002
				// through getNativeResult.
				if(consoleMessage.message().contains("has no method")) {
					setJsResult("1002");
				}
				return super.onConsoleMessage(consoleMessage);
			}
			
		});
		
		mBannerWb.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// INVISIBLE rather than GONE, so the banner row keeps its 16:9 space in the list.
				mBannerWb.setVisibility(View.INVISIBLE);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Cancelling aborts any load that hits a certificate error.
				handler.cancel();
			}
			// Always returns true, so the banner never navigates itself: tel: links open the
			// dialer, a link equal to the banner's relative path reloads the banner, http and
			// https links open in WebActivity, and all other schemes are ignored.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);
				}else if(url.equals(ConstantsUrl.MAIN_PAGE_AD_BANNER)) {
					mBannerWb.reload();
				}else if(url.startsWith("http:") || url.startsWith("https:")){
					Intent intentAdvert = new Intent(getActivity(), WebActivity.class);
					intentAdvert.putExtra("url", url);
					startActivity(intentAdvert);
				}
				return true;
			}
		});
		
	}
	
	private void excuteTask() {
		// Each call builds a fresh handler, so a pull-down, the start-up load and a broadcast can
		// all be in flight at once, and the last response to arrive wins.
		GetAppIndexRequest request = new GetAppIndexRequest(new GetAppIndexResponseHandler(), application);
		request.sendResquest();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.frg_main_menu_toggle_iv:
			toggleMenu();
			break;
		case R.id.frg_main_message_iv:
			Intent intent = new Intent(activity, LookOverMessageActivity.class);
			// Both flags are cleared before leaving, so on return onResume hides the dot and
			// resets the unread count.
			application.setHasNewMessage(false);
			application.setHasSysMessage(false);
			activity.startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	
	@Override
	protected void toggleMenu() {
		// Does nothing when hosted by any other activity or after detach.
		if(getActivity()!=null && getActivity() instanceof MainActivity) {
			MainActivity mainActivity =  (MainActivity) getActivity();
			mainActivity.toggleMenu();
		}
	}
	
	/**
	 * 设置是否有消息提醒
	 */
	public void setHasMessageTip() {
		// The dot shows only when the system-message flag is set and the shared count is nonzero;
		// when the flag is clear the count is reset to 0 as well.
		if(SCJShopApplication.getInstance().isHasSysMessage()) {
			int totalUnreadCnt = MainActivity.activityCnt;
			if(totalUnreadCnt != 0) {
				mHasMessageTv.setVisibility(View.VISIBLE);
			}else {
				mHasMessageTv.setVisibility(View.GONE);
			}
		}else {
			mHasMessageTv.setVisibility(View.GONE);
			MainActivity.activityCnt = 0;
		}
	}
	
	//主Handler
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			// Serves only as a queue for the delayed javascript calls below; no message, including
			// 500, triggers any work.
			switch (msg.what) {
			case 500:
				break;
			default:
				break;
			}
		}
	};
	
	// 转义后再拼入javascript单引号字符串，防止注入
	private static String escapeJsString(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so the escapes added by the later replacements are not
		// doubled again; for example it's becomes it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	private void setDatasJson(final String result) {
		// JavascriptInterface methods are called off the main thread, while WebView calls must run
		// on the thread that owns it, so the script call is posted with a 100 ms delay instead of
		// made directly.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mBannerWb.loadUrl("javascript:setDatasJson('"+escapeJsString(result)+"')");
			}
		}, 100);
	}
	
	private void setData(final String result) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mBannerWb.loadUrl("javascript:setData('"+escapeJsString(result)+"')");
			}
		}, 100);
	}
	
	private void setJsResult(final String result) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mBannerWb.loadUrl("javascript:getNativeResult('"+escapeJsString(result)+"')");
			}
		}, 100);
	}
	
	class WebHandler {
		/**
		 * toast显示信息
		 * @param toast toast提示信息
		 */
		@JavascriptInterface
		public void showAppToast(String toast) {
			// Empty or null text shows nothing.
			if(!TextUtils.isEmpty(toast)) {
				Toast.makeText(getActivity(), toast, Toast.LENGTH_LONG).show();
			}
		}
		/**
		 * 获取请求所需的 app参数
		 * @param json 以参数名为键的JSON
		 * @return 参数名与参数值组成的JSON
		 */
		@JavascriptInterface
		public String getAppParamsWithJson(String json) {
			com.alibaba.fastjson.JSONObject jsonResult = new com.alibaba.fastjson.JSONObject();
			// Only the keys of the passed object are used; their values are ignored and replaced
			// with the matching app parameters.
			com.alibaba.fastjson.JSONObject jsonObj = JSON.parseObject(json);
			Set<String> setS = jsonObj.keySet();
			for(String s : setS) {
				jsonResult.put(s, getAppParam(s));
			}
			// Each key also triggers its own setData push (and 1001 if unknown) inside
			// getAppParam, before this single setDatasJson with the whole object; for example
			// {"sid":0,"foo":0} yields {"sid":<session id>,"foo":""} plus one 1001 result.
			setDatasJson(jsonResult.toString());
			return jsonResult.toString();
		}
		/**
		 * 获取请求所需的 app参数 uid sessionId authCode cityId
		 * @param paramName uid, sid, authCode
		 * @return 返回调用者所要求获取的app参数
		 */
		@JavascriptInterface
		public String getAppParam(String paramName) {
			String result = "";
			// paramName must be non-null, since equals is called on it directly.
			if(paramName.equals("sid")) {
				result = application.getSessionId();
			}else if(paramName.equals("authCode")) {
				result = application.getAuthCode();
			}else if(paramName.equals("uid")) {
				result = application.isLogon() ? application.getShopUser().getUid() : "";
			}else if(paramName.equals("version")) {
				result = application.getAppVerName();
			}else if(paramName.equals("devType")) {
				result = "2";
			}else if(paramName.equals("lng")) {
				result = application.getShopUser().getLng();
			}else if(paramName.equals("lat")) {
				result = application.getShopUser().getLat();
			}else if(paramName.equals("cityId")) {
				result = cityId;
			}else if(paramName.equals("spId")) {
				result = application.getShopUser().getSpId();
			}else if(paramName.equals("spStatus")) {
				result = application.getShopUser().getSpStatus()+"";
			}else if(paramName.equals("picHost")) {
				result = application.getShopUser().getPicHost();
			}else if(paramName.equals("cover")) {
				result = application.getShopUser().getCover();
			}else if(paramName.equals("score")) {
				result = application.getShopUser().getScore();
			}else if(paramName.equals("spNm")) {
				result = application.getShopUser().getSpNm(); 
			}else {
				// Unknown names send code 1001 to the page and still fall through to return and
				// push an empty string.
				setJsResult("1001");
			}
			// Every call, known name or not, also pushes the value into the page via setData.
			setData(result);
			return result;
		}
		/**
		 * 调用原生支付
		 * @param serviceId 服务ID
		 * @param payMode 支付模式
		 * @param authCode 授权码
		 * @return 空字符串，错误码通过getNativeResult回传
		 */
		@JavascriptInterface
		public String callNativePay(String serviceId, String payMode, String authCode) {
			application.isLogon();
			// Any empty argument sends code 1000; otherwise an authCode different from the
			// application's sends 1003.
			if(TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(payMode) || TextUtils.isEmpty(authCode)) {
				setJsResult("1000");
				return "";
			}else if(!authCode.equals(application.getAuthCode())){
				setJsResult("1003");
				return "";
			}else if(authCode.equals(application.getAuthCode()) && !TextUtils.isEmpty(serviceId)) {
				if(TextUtils.isEmpty(payMode)) {
					return "";
				}
			}
			// Every path returns an empty string; the outcome reaches the page only through
			// getNativeResult codes.
			return "";
		}
	}
	
	/**
	 * Holds one activity row from the response's actList: display name, image path relative to
	 * picUrl, and the page opened on click.
	 */
	class MainItem {
		String actName;
		String actPic;
		String actUrl;
		
		public MainItem(String actName, String actPic, String actUrl) {
			this.actName = actName;
			this.actPic = actPic;
			this.actUrl = actUrl;
		}
		
	}
	
	@SuppressLint("InflateParams")
	class MainAdapter extends BaseAdapter {
		
		private List<MainItem> listContent = null;
		private Context mContext;
		private String url;
		
		public MainAdapter(Context context, List<MainItem> list, String url) {
			this.mContext = context;
			this.listContent = list;
			this.url = url;
		}
		
		@Override
		public int getCount() {
			// A null list yields an empty list view instead of an exception.
			return listContent == null ? 0 : listContent.size();
		}
		
		@Override
		public Object getItem(int position) {
			return listContent.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = null;
			// Rows 0–2 always return the same prebuilt views and ignore convertView, so their
			// contents persist across scrolls.
			if(position == 0) {
				itemView = mMainView1;
			}else if(position == 1) {
				itemView = mMainView2;
			}else if(position == 2) {
				itemView = mMainView3;
			}else {
			
				// Activity rows are inflated fresh on every call and the holder is never stored as
				// a tag, so no view is reused.
				MainItem mContent = listContent.get(position);
				
				ViewHolder viewHolder = new ViewHolder();
				
				itemView = LayoutInflater.from(mContext).inflate(R.layout.item_main_list, null);

				/* 获取组件id */
				viewHolder.containerLl = (LinearLayout) itemView.findViewById(R.id.item_main_list_container_ll);
				viewHolder.mPhotoIv = (ImageView) itemView.findViewById(R.id.item_main_list_photo_iv);
				viewHolder.mTitleTv = (TextView) itemView.findViewById(R.id.item_main_list_title_tv);
				
				// Rows 3, 4 and 5 use backgrounds 2, 3 and 4, then row 6 wraps to 0, cycling
				// through all five.
				int bgIndex = (position -1) % 5;
				viewHolder.containerLl.setBackgroundResource(item_bg[bgIndex]);
				
				
				/* 赋值 */
				viewHolder.mTitleTv.setText(mContent.actName);
				if(!TextUtils.isEmpty(mContent.actPic) && !TextUtils.isEmpty(url)) {
					// For example picUrl "p/" and actPic "a.png" request
					// "p/a.png?imageView2/0/w/200/h/200", cached under "a.png_mainicon"; without
					// both parts the image view is left as inflated.
					String loadImgUrl = url + mContent.actPic + "?imageView2/0/w/200/h/200";
					mImageFetcher.loadImage(loadImgUrl, mContent.actPic+"_mainicon", viewHolder.mPhotoIv);
				}
			}
			return itemView;
		}
		
		class ViewHolder {
			LinearLayout containerLl;
			ImageView mPhotoIv;
			TextView mTitleTv;
		}
		
	}
	
	private class GetAppIndexResponseHandler extends MyJsonHttpResponseHandler
	{
		@Override
		public void onStart() {
			super.onStart();
		}
		
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			try {
				// getString throws when a key is missing, which jumps to the catch and leaves the
				// labels and list as they were, though fields assigned before the failing key keep
				// their new values.
				picUrl = response.getString("picUrl");
				currentDayOrderCount = response.getString("currentDayOrderCount");
				currentDayIncomeSum = response.getString("currentDayIncomeSum");
				currentMonthOrderCount = response.getString("currentMonthOrderCount");
				currentMonthIncomeSum = response.getString("currentMonthIncomeSum");
				
				// All rows are parsed into a temporary list before any view is touched, so a bad
				// entry leaves the current list intact.
				JSONArray array = response.getJSONArray("actList");
				int size = array.length();
				List<MainItem> tempList = new ArrayList<MainItem>();
				for(int i = 0; i < size; i++) {
					JSONObject item = array.getJSONObject(i);
					tempList.add(new MainItem(item.getString("actName"), item.getString("actPic"), item.getString("actUrl")));
				}
				
				
				curDayOrderCountTv.setText("今日订单：" + currentDayOrderCount);
				curMonOrderCountTv.setText("本月订单：" + currentMonthOrderCount);
				// The income values are passed through DataUtils.getFormatPrice before the
				// currency suffix is appended.
				curDayIncomeTv.setText("今日收入：" + DataUtils.getFormatPrice(currentDayIncomeSum) + "元");
				curMonIncomeTv.setText("本月收入：" + DataUtils.getFormatPrice(currentMonthIncomeSum) + "元");
				
				// Both branches install a new adapter over three placeholders followed by the
				// activities; with no activities only the fixed rows remain.
				if(tempList.size() == 0) {
					List<MainItem> mMainList = new ArrayList<MainItem>();
					mMainList.add(new MainItem("", "", ""));
					mMainList.add(new MainItem("", "", ""));
					mMainList.add(new MainItem("", "", ""));
					mMainListData = mMainList;
					final MainAdapter adapter = new MainAdapter(getActivity(), mMainListData, picUrl);
					mMainLv.setAdapter(adapter);
					mMainLv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					
				}else {
					List<MainItem> mMainList = new ArrayList<MainItem>();
					mMainList.add(new MainItem("", "", ""));
					mMainList.add(new MainItem("", "", ""));
					mMainList.add(new MainItem("", "", ""));
					mMainList.addAll(tempList);
					mMainListData = mMainList;
					final MainAdapter adapter = new MainAdapter(getActivity(), mMainListData, picUrl);
					mMainLv.setAdapter(adapter);
					mMainLv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}
				
				
			} catch (JSONException e) {
				// Parse errors are only printed; the user sees the previous data with no message.
				e.printStackTrace();
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
		}
		
		
		@Override
		public void onFinish() {
			super.onFinish();
			// Ends the pull-down spinner when this request finishes; loads started at launch or by
			// broadcast have no spinner to stop.
			if(mMainLv.isRefreshing()) {
				mMainLv.onRefreshComplete();
			}
		}
	}
	
	private class AppIndexBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast with the registered action reloads the index data; the intent's extras
			// are not read.
			excuteTask();
		}
	}
}
