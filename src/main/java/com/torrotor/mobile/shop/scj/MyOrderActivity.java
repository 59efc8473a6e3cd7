/*
 * Lists the shop's orders in a pull-to-refresh list and opens a web page for an order when its row
 * is tapped. initViews starts the first load, and pulls or scrolling near the end send
 * GetOrderListNewRequest with a created-time anchor and a paging mode. The response handler stores
 * hasMore and the two URLs, merges the page into mOrderList by mode and rebuilds the adapter. It
 * then sets the pull mode from hasMore.
 */
package com.torrotor.mobile.shop.scj;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.shop.scj.adapter.OrderListAdapter;
import com.torrotor.mobile.shop.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.shop.scj.http.request.core.GetOrderListNewRequest;
import com.torrotor.mobile.shop.scj.model.Order;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderActivity extends BaseActivity implements View.OnClickListener {

	private ImageView mBackIv; //后退	
	private PullToRefreshListView mOrderLv; //订单列表
	private LinearLayout mEmptyLl;
	private TextView mEmptyTv;

	private OrderListAdapter mAdapter; //订单适配器
	private List<Order> mOrderList; //订单列表
	private boolean hasMore;
	/**
	 * Taken from each response and given to the adapter.
	 */
	private String url;
	/**
	 * Prefix joined with an order's tradeCode to form the page opened on a row tap.
	 */
	private String hostUrl;
	/**
	 * Same paging codes as the wallet screen.
	 */
	private static final int LOAD_REF = 1;
	private static final int LOAD_DEFAULT = 0;
	private static final int LOAD_MORE = 2;

	/**
	 * Nothing is done for what == 400; the handler is used only to delay onRefreshComplete.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 400:

				break;
			}
		};
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_order_new);
		init();
		getExtraData();
		findViews();
		addListeners();
		initViews();
	}

	private void init() {
	}

	private void getExtraData() {

	}

	private void findViews() {
		mBackIv = (ImageView) findViewById(R.id.act_my_order_back_iv);
		mOrderLv = (PullToRefreshListView) findViewById(R.id.act_my_order_lv);
		mEmptyLl = (LinearLayout) findViewById(R.id.act_my_order_empty_ll);
		mEmptyTv = (TextView) findViewById(R.id.act_my_order_empty_tv);
	}

	private void addListeners() {
		mBackIv.setOnClickListener(this);
		mOrderLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent it = new Intent(MyOrderActivity.this, WebActivity.class);
				// The tapped position is one higher than the row's index, so position 1 opens
				// mOrderList.get(0).
				it.putExtra("url", hostUrl+mOrderList.get(position-1).getTradeCode());
				startActivity(it);
			}
		});
		mOrderLv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 下拉刷新
				String createTime = getNewCreateTime(mOrderList);
				if (TextUtils.isEmpty(createTime)) {
					excuteGetOrderListTask("", LOAD_DEFAULT);
				} else {
					excuteGetOrderListTask(createTime, LOAD_REF);
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 上拉加载更多
				if (hasMore) {
					String createTime = getOldCreateTime(mOrderList);
					if (TextUtils.isEmpty(createTime)) {
						excuteGetOrderListTask("", LOAD_DEFAULT);
					} else {
						excuteGetOrderListTask(createTime, LOAD_MORE);
					}
				} else {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mOrderLv.onRefreshComplete();
						}
					}, 500L);
				}
			}
		});

		// 监听加载更多
		mOrderLv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Same trigger as the pull-up: it fires when the last visible row is one before
				// the end, and only while the mode is BOTH.
				if ((visibleItemCount + firstVisibleItem) == (totalItemCount - 1)) {
					if (mOrderLv.getMode() == PullToRefreshBase.Mode.BOTH) {
						mOrderLv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
						mOrderLv.setRefreshing();
					}
				}
			}
		});

	}


	private void initViews() {
		// The list must exist before setRefreshing, since the refresh callback reads it to pick
		// LOAD_DEFAULT.
		mOrderList = new ArrayList<Order>();
		mAdapter = new OrderListAdapter(context, mOrderList,"");
		mOrderLv.setAdapter(mAdapter);
		mOrderLv.setRefreshing();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_my_order_back_iv:
			finish();
			break;

		}
	}

	private void excuteGetOrderListTask(String createTime, int sort) {
		GetOrderListNewRequest getOrderListRequest = new GetOrderListNewRequest(new GetOrderListResponseHandler(sort), 
				application.getShopUser().getSpId(), createTime, sort + "");
		getOrderListRequest.sendResquest();
	}

	private String getOldCreateTime(List<Order> list) {
		if (list == null || list.size() == 0) {
			return "";
		} else {
			return list.get(list.size() - 1).getCreated();
		}
	}

	private String getNewCreateTime(List<Order> list) {
		if (list == null || list.size() == 0) {
			return "";
		} else {
			return list.get(0).getCreated();
		}
	}

	private class GetOrderListResponseHandler extends MyJsonHttpResponseHandler {
		int sort;
		public GetOrderListResponseHandler(int sort) {
			this.sort = sort;
		}

		@Override
		public void onStart() {
			mEmptyLl.setVisibility(View.GONE);
			super.onStart();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
			// The superclass runs even when isPageStop is set; only the parsing below is skipped.
			super.onSuccess(statusCode, headers, response);
			if (!isPageStop) {
				int selectionIndex = 0;
				try {
					// Unlike the wallet screen, hasMore is read on every mode, refresh included.
					hasMore = response.getBoolean("hasMore");
					url = response.getString("url");
					hostUrl = response.getString("hostUrl");
					
					JSONArray list = response.getJSONArray("list");
					int len = list.length();
					List<Order> _list = new ArrayList<Order>();
					for (int i = 0; i < len; i++) {
						JSONObject temp = list.getJSONObject(i);
						Order order = new Order(
								temp.getString("tradeCode"), temp.getString("img"),
								temp.getInt("status"),
								temp.getString("p2"), temp.getString("created"),
								temp.getString("title"));
						_list.add(order);
					}
					// A first load replaces the list, a refresh puts the newer rows in front and
					// loading more appends the page after the existing rows.
					if (sort == LOAD_DEFAULT) {
						mOrderList.clear();
						mOrderList = _list;
					} else if (sort == LOAD_REF) {
						_list.addAll(mOrderList);
						mOrderList = _list;
					} else {
						selectionIndex = mOrderList.size() - 1;
						mOrderList.addAll(_list);
					}
					// A new adapter is built each time, because mOrderList may have been replaced
					// and url may have changed.
					mAdapter = new OrderListAdapter(context, mOrderList,url);
					mOrderLv.setAdapter(mAdapter);
					if (mOrderList.size() == 0) {
						mEmptyLl.setVisibility(View.VISIBLE);
						mEmptyTv.setText("暂无数据");
						mOrderLv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
					// Only a load-more keeps the reader's place, by selecting the last row that
					// was already there.
					if (sort == LOAD_MORE) {
						ListView lv = mOrderLv.getRefreshableView();
						lv.setSelection(selectionIndex);
					}
					if (hasMore) {
						mOrderLv.setMode(PullToRefreshBase.Mode.BOTH);
					} else {
						mOrderLv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// The indicator is closed after every request, whether it succeeded or failed.
			mOrderLv.onRefreshComplete();
		}

	}
}
