/*
 * Shows the shop's wallet: the balance, today's and this month's order counts and income, and a
 * paged list of transactions that grows by pull-down and pull-up. Each load builds a
 * GetShopTransRequest whose response handler remembers the paging mode and merges the returned
 * page into mTransList. The handler then rebuilds the adapter, sets the list's pull mode from
 * hasMore and sends QUERY_SUCCESS to mHandler, which writes the stored summary strings into the
 * header views. The withdraw and record buttons open other screens, and a successful withdraw
 * closes this screen.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.shop.scj.adapter.FinanceAdapter;
import com.torrotor.mobile.shop.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.shop.scj.http.request.core.GetShopTransRequest;
import com.torrotor.mobile.shop.scj.model.Transaction;
import com.torrotor.mobile.shop.scj.utils.DataUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFinanceActivity extends BaseActivity implements View.OnClickListener {

	private ImageView mBackIv; //后退
	private Button mWithdrawBtn; //提现
	private TextView mRecordTv; //记录
	private TextView mBanlanceTv; //余额
	private TextView mBanlanceDotTv; //余额点
	private PullToRefreshListView mFinanceLv; //列表
	private LinearLayout mEmptyLl; //空布局
	private TextView mEmptyTv; 
	private TextView curDayOrderCountTv;
	private TextView curMonOrderCountTv;
	private TextView curDayIncomeTv;
	private TextView curMonIncomeTv;

	private FinanceAdapter mAdapter; //收支记录适配器
	private List<Transaction> mTransList; //收支记录列表

	/**
	 * Raw balance string from the last response; the handler splits it for display and it is
	 * passed unchanged to the withdraw screen.
	 */
	private String banlance;

	/**
	 * This and the three summary strings below are written by onSuccess and read only by mHandler,
	 * so they stay null until the first response arrives.
	 */
	private String currentDayOrderCount;

	private String currentDayIncomeSum;

	private String currentMonthOrderCount;

	private String currentMonthIncomeSum;

	/**
	 * Set by first loads and load-more responses only; a pull-up checks it before asking the
	 * server for older rows.
	 */
	private boolean hasMore;
	/**
	 * LOAD_DEFAULT loads from scratch and LOAD_REF asks for the rows newer than the first one.
	 * The sort value goes to the server and also picks how the page is merged in onSuccess.
	 */
	private static final int LOAD_REF = 1;
	private static final int LOAD_DEFAULT = 0;
	/**
	 * Asks for rows older than the last one and appends the page.
	 */
	private static final int LOAD_MORE = 2;
	/**
	 * Sent by onSuccess after every parsed page, so the header is redrawn on each load.
	 */
	private static final int QUERY_SUCCESS = 400;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case QUERY_SUCCESS:
				// A zero balance is shown as "0." and "00" without going through the price
				// formatter.
				if(banlance.equals("0.0")){
					mBanlanceTv.setText("0.");
					mBanlanceDotTv.setText("00");
					mWithdrawBtn.setVisibility(View.VISIBLE);
				}else{
					// Splits the formatted price at its dot: for a formatted value of "12.50" the
					// whole part 12 goes to mBanlanceTv and ".50" to mBanlanceDotTv. The substring
					// needs the formatted string to contain a dot.
					double df = Double.parseDouble(DataUtils.getFormatPrice(banlance));
					int balance = (int) df;
					String price = DataUtils.getFormatPrice(banlance);
					String priceDot = price.substring(price.indexOf("."), price.length());
					mBanlanceTv.setText(balance+"");
					mBanlanceDotTv.setText(priceDot+"");
					mWithdrawBtn.setVisibility(View.VISIBLE);
				}
				curDayOrderCountTv.setText("今日订单："+currentDayOrderCount);
				curMonOrderCountTv.setText("本月订单："+currentMonthOrderCount);
				curDayIncomeTv.setText("今日收入："+DataUtils.getFormatPrice(currentDayIncomeSum)+"元");
				curMonIncomeTv.setText("本月收入："+DataUtils.getFormatPrice(currentMonthIncomeSum)+"元");
				
				break;
			}
		}
	};

	/**
	 * init must run before initViews, because initViews attaches mAdapter and starts the first
	 * refresh.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_finance);
		init();
		getExtraData();
		findViews();
		addListeners();
		initViews();
	}

	private void init() {
		mTransList = new ArrayList<Transaction>();
		mAdapter = new FinanceAdapter(context, mTransList);
	}

	private void getExtraData() {

	}

	private void findViews() {
		mBackIv = (ImageView) findViewById(R.id.act_my_finance_back_iv);
		mWithdrawBtn = (Button) findViewById(R.id.act_my_finance_withdraw_btn);
		mRecordTv = (TextView) findViewById(R.id.act_my_finance_record_tv);
		mBanlanceTv = (TextView) findViewById(R.id.act_my_finance_total_balance_tv);
		mBanlanceDotTv = (TextView) findViewById(R.id.act_my_finance_total_balance_dot_tv);
		mFinanceLv = (PullToRefreshListView) findViewById(R.id.act_my_finance_lv);
		mEmptyLl = (LinearLayout) findViewById(R.id.act_my_finance_empty_ll);
		mEmptyTv = (TextView) findViewById(R.id.act_my_finance_empty_tv);
		curDayOrderCountTv = (TextView) findViewById(R.id.act_my_finance_tv1_tv);
		curMonOrderCountTv = (TextView) findViewById(R.id.act_my_finance_tv2_tv);
		curDayIncomeTv = (TextView) findViewById(R.id.act_my_finance_tv3_tv);
		curMonIncomeTv = (TextView) findViewById(R.id.act_my_finance_tv4_tv);
		
	}

	private void addListeners() {
		mRecordTv.setOnClickListener(this);
		mBackIv.setOnClickListener(this);
		mWithdrawBtn.setOnClickListener(this);
		mFinanceLv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 下拉刷新
				String createTime = getNewCreateTime(mTransList);
				// With no rows yet there is no newest time to send, so a full first load is done
				// instead.
				if (TextUtils.isEmpty(createTime)) {
					excuteGetFinanceListTask("", LOAD_DEFAULT);
				} else {
					excuteGetFinanceListTask(createTime, LOAD_REF);
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 上拉加载更多
				if (hasMore) {
					String createTime = getOldCreateTime(mTransList);
					// An empty list gives no oldest time, so a full load starts from scratch.
					if (TextUtils.isEmpty(createTime)) {
						excuteGetFinanceListTask("", LOAD_DEFAULT);
					} else {
						excuteGetFinanceListTask(createTime, LOAD_MORE);
					}
				} else {
					// When hasMore is false nothing is fetched; the pull indicator is closed 500
					// ms later through mHandler.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mFinanceLv.onRefreshComplete();
						}
					}, 500L);
				}
			}
		});

		// 监听加载更多
		mFinanceLv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when the visible range ends one row before the end: for example, with
				// first visible 10, 5 visible and 16 in total, 10 + 5 == 16 - 1. The BOTH check
				// lets this start only one load, because the mode becomes PULL_FROM_END until
				// onSuccess sets it again.
				if ((visibleItemCount + firstVisibleItem) == (totalItemCount - 1)) {
					if (mFinanceLv.getMode() == PullToRefreshBase.Mode.BOTH) {
						mFinanceLv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
						mFinanceLv.setRefreshing();
					}
				}
			}
		});
	}

	private void initViews() {
		mFinanceLv.setAdapter(mAdapter);
		// Starts the first load through onPullDownToRefresh; the list is still empty, so that
		// becomes a LOAD_DEFAULT request.
		mFinanceLv.setRefreshing();
		curDayOrderCountTv.setText("今日订单：");
		curMonOrderCountTv.setText("本月订单：");
		curDayIncomeTv.setText("今日收入：");
		curMonIncomeTv.setText("本月收入：");
	}

	/**
	 * The handler is built with the same sort, so the response is merged the way the request asked
	 * for.
	 */
	private void excuteGetFinanceListTask(String createTime, int sort) {
		GetShopTransRequest getTransListRequest = new GetShopTransRequest(
				new GetTransListResponseHandler(sort), application.getShopUser().getSpId(), 
				createTime, sort);
		getTransListRequest.sendResquest();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_my_finance_back_iv:
			finish();
			break;
		case R.id.act_my_finance_withdraw_btn:
			Intent it = new Intent(MyFinanceActivity.this, ApplyWithdrawActivity.class);
			it.putExtra("banlance", banlance);
			// Any RESULT_OK reply closes this screen in onActivityResult; the request code is not
			// checked there.
			startActivityForResult(it, 200);
			break;
		case R.id.act_my_finance_record_tv:
			Intent it2 = new Intent(MyFinanceActivity.this, WithdrawRecordListActivity.class);
			startActivity(it2);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Treats the last row as the oldest, which is the anchor for LOAD_MORE.
	 */
	private String getOldCreateTime(List<Transaction> list) {
		if (list == null || list.size() == 0) {
			return "";
		} else {
			return list.get(list.size() - 1).getCreated();
		}
	}

	/**
	 * Treats the first row as the newest, which is the anchor for LOAD_REF, because refreshed rows
	 * are put in front.
	 */
	private String getNewCreateTime(List<Transaction> list) {
		if (list == null || list.size() == 0) {
			return "";
		} else {
			return list.get(0).getCreated();
		}
	}

	private class GetTransListResponseHandler extends MyJsonHttpResponseHandler {
		private int sortType;

		public GetTransListResponseHandler(int sort) {
			this.sortType = sort;
		}

		@Override
		public void onStart() {
			super.onStart();
			// Hides the empty layout at the start of each request; onSuccess shows it again if the
			// merged list is empty.
			mEmptyLl.setVisibility(View.GONE);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
			if (!isPageStop) {
				super.onSuccess(statusCode, headers, response);
				try {
					int selectionIndex = 0;
					//拿到信息		
					banlance = response.getString("banlance");
					currentDayOrderCount = response.getString("currentDayOrderCount");
					currentDayIncomeSum = response.getString("currentDayIncomeSum");
					currentMonthOrderCount = response.getString("currentMonthOrderCount");
					currentMonthIncomeSum = response.getString("currentMonthIncomeSum");

					//拿到更多信息
					JSONArray list = response.getJSONArray("list");
					int len = list.length();
					List<Transaction> _list = new ArrayList<Transaction>();
					for (int i = 0; i < len; i++) {
						JSONObject temp = list.getJSONObject(i);
						Transaction trans = new Transaction(
								temp.getString("transId"), temp.getString("transSeq"), temp.getInt("transType"),
								temp.getString("spId"), temp.getString("content"), temp.getString("money"), 
								temp.getString("created"), temp.getString("tradeCode"), temp.getString("secToken"));
						_list.add(trans);
					}
					// LOAD_DEFAULT replaces the rows, LOAD_REF puts the new page before the
					// existing rows, and anything else is treated as load-more and appends the
					// page.
					if (sortType == LOAD_DEFAULT) {
						mTransList.clear();
						mTransList = _list;
						hasMore = response.getBoolean("hasMore");
					} else if (sortType == LOAD_REF) {
						_list.addAll(mTransList);
						mTransList = _list;
					} else {
						hasMore = response.getBoolean("hasMore");
						// Keeps the last old row in view after appending; for 20 existing rows the
						// selection is index 19. Other modes select row 0.
						selectionIndex = mTransList.size() - 1;
						mTransList.addAll(_list);
					}
					// mTransList may now be a different list object, so a new adapter is built
					// from it and set on the list.
					mAdapter = new FinanceAdapter(context, mTransList);
					mFinanceLv.setAdapter(mAdapter);
					mAdapter.notifyDataSetChanged();

					ListView lv = mFinanceLv.getRefreshableView();
					lv.setSelection(selectionIndex);
					if (mTransList.size() == 0) {
						mEmptyLl.setVisibility(View.VISIBLE);
						mEmptyTv.setText("暂无数据");
						mFinanceLv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
					// BOTH re-enables pull-up and the scroll trigger; without more rows only
					// pull-down stays available.
					if (hasMore) {
						mFinanceLv.setMode(PullToRefreshBase.Mode.BOTH);
					} else {
						mFinanceLv.onRefreshComplete();
						mFinanceLv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
					mHandler.sendEmptyMessage(QUERY_SUCCESS);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}

		@Override
		public void onFinish() {
			// Closes the refresh indicator whether the request succeeded or failed.
			mFinanceLv.onRefreshComplete();
		}
	}
}
