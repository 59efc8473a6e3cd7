/*
 * Shows the current shop user's cash records from GetCashListRequest in a pull-to-refresh list,
 * merging each response into mRecordList. Pulling down sends the first row's created time with
 * LOAD_REF, pulling up or scrolling near the end sends the last row's with LOAD_MORE, and either
 * one sends LOAD_DEFAULT with an empty time when no time is available. Each request hands its load
 * type to GetRecordListResponseHandler, which parses the JSON, merges by that type, rebuilds the
 * adapter and sets the list mode from the response's hasMore flag. That mode also gates loading
 * more: BOTH allows pull-up and the scroll trigger, while PULL_FROM_START blocks both.
 */
package com.torrotor.mobile.shop.scj;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.shop.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.shop.scj.http.request.core.GetCashListRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提现明细
 */

public class WithdrawRecordListActivity extends BaseActivity implements View.OnClickListener{
	
	private ImageView mBackIv;
	private PullToRefreshListView mRecordLv;
	private LinearLayout mEmptyLl;
	
	private RecordAdapter mAdapter;
	/**
	 * Kept newest first; onSuccess may replace this reference with a different list object, which
	 * is why it binds a new adapter instead of notifying the old one.
	 */
	private List<Record> mRecordList;

	/**
	 * LOAD_DEFAULT (0) replaces the list in onSuccess, LOAD_REF (1) puts the newer records in
	 * front, LOAD_MORE (2) appends.
	 */
	private static final int LOAD_REF = 1;
	private static final int LOAD_DEFAULT = 0;
	private static final int LOAD_MORE = 2;	
	
	/**
	 * hasMore from the latest parsed response; it stays false until one arrives, so a pull-up
	 * before then only closes the indicator.
	 */
	private boolean hasMore;
	
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 400:
					
					break;
				default:
					break;
				}
			}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_withdraw_record_list);
		init();
		getExtraData();
		findViews();
		addListeners();
		initViews();
	}
	
	private void init(){
		
	}
	
	private void getExtraData(){
		
	}

	private void findViews(){
		mBackIv = (ImageView)findViewById(R.id.act_withdraw_record_list_back_iv);
		mRecordLv = (PullToRefreshListView)findViewById(R.id.act_withdraw_record_list_lv);
		mEmptyLl = (LinearLayout)findViewById(R.id.act_withdraw_record_list_empty_ll);
	}
	
	private void addListeners(){
		mBackIv.setOnClickListener(this);
		
		mRecordLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				
			}
			
		});
		mRecordLv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				//更新，获取最新记录
				String created = getNewCreateTime(mRecordList);
				if(TextUtils.isEmpty(created)){
					// With no loaded record, or an empty created time, there is no boundary to
					// send, so the whole list is reloaded.
					excuteGetRecordListTask("", LOAD_DEFAULT);
				}else{
					excuteGetRecordListTask(created, LOAD_REF);
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				//如果还有更多记录则加载
				if (hasMore) {
					// The oldest loaded time marks where the next page starts; LOAD_MORE is sent
					// only with a non-empty time, so the list holds at least one record when its
					// response is merged.
					String created = getOldCreateTime(mRecordList);
					if (TextUtils.isEmpty(created)) {
						excuteGetRecordListTask("", LOAD_DEFAULT);
					} else {
						excuteGetRecordListTask(created, LOAD_MORE);
					}
				} else {
					// No request is sent here, so nothing else would end the refresh that the pull
					// started; the delayed call closes the indicator after 500 ms.
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							mRecordLv.onRefreshComplete();
						}
					}, 500);
				}
			}
			
		});
		
		
		mRecordLv.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				 // Fires when the last visible index reaches total minus one, e.g. first 10 plus
				 // visible 9 equals 20 minus 1. Switching to PULL_FROM_END makes setRefreshing run
				 // as a pull-up and stops this check from firing again until a response restores
				 // BOTH.
				 if ((visibleItemCount + firstVisibleItem) == (totalItemCount - 1) && mRecordLv.getMode() == PullToRefreshBase.Mode.BOTH ) {
					 //当滑动到最下面的时候
					 mRecordLv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
					 mRecordLv.setRefreshing();
				  }
			}
		});
	}
	
	private void initViews(){
		
		
		mRecordList = new ArrayList<Record>();
		mAdapter = new RecordAdapter(context,mRecordList);
		mRecordLv.setAdapter(mAdapter);//出现进来后刷新的动画
		// Starts the first load with the indicator showing; because the list is still empty, a
		// pull-down refresh here sends LOAD_DEFAULT.
		mRecordLv.setRefreshing();
	}

	private class RecordAdapter extends BaseAdapter {

		private Context mContext;

		private List<Record> listContent = null;

		public RecordAdapter(Context mContext, List<Record> list) {
			this.mContext = mContext;
			listContent = list;
		}

		@Override
		public int getCount() {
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

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Record mContent = listContent.get(position);
			
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_record_list, null);
				viewHolder.datetimeTv = (TextView) convertView.findViewById(R.id.item_record_list_datetime_tv);
				viewHolder.priceTv = (TextView) convertView.findViewById(R.id.item_record_list_price_tv);
				viewHolder.stateTv = (TextView) convertView.findViewById(R.id.item_record_list_state_tv);
				viewHolder.remarkTv = (TextView) convertView.findViewById(R.id.item_record_list_remark_tv);
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// Status 0, 1 and 2 each pick grey, black or orange text and a fixed label; any other
			// value leaves the state text and colour as they were on a reused row.
			switch (mContent.status) {
			case 0:
				viewHolder.stateTv.setTextColor(mContext.getResources().getColor(R.color.scj_grey));
				viewHolder.stateTv.setText("\u7b49\u5f85\u5ba1\u6838");
				break;
			case 1:
				viewHolder.stateTv.setTextColor(mContext.getResources().getColor(R.color.scj_black));
				viewHolder.stateTv.setText("\u63d0\u73b0\u6210\u529f");
				break;
			case 2:
				viewHolder.stateTv.setTextColor(mContext.getResources().getColor(R.color.scj_orange));
				viewHolder.stateTv.setText("\u63d0\u73b0\u5931\u8d25");
				break;
			default:
				break;
			}
			
			viewHolder.datetimeTv.setText(DataUtils.getShortDateTimeYMDDot(mContent.created));
			// The price string is formatted by DataUtils and shown with a leading minus and a
			// fixed suffix.
			viewHolder.priceTv.setText("-" + DataUtils.getFormatPrice(mContent.price) + "\u5143");
			
			// The remark is hidden when empty, so a reused row does not keep an earlier record's
			// remark.
			if(TextUtils.isEmpty(mContent.scjMark)){
				viewHolder.remarkTv.setVisibility(View.GONE);
			}else{
				viewHolder.remarkTv.setVisibility(View.VISIBLE);
				viewHolder.remarkTv.setText(mContent.scjMark);
			}
			
			return convertView;
		}

		class ViewHolder {
			TextView datetimeTv,stateTv,priceTv,remarkTv;
		}
	}

	private class Record{
		String created,price,scjMark;//scjMark備註,created時間
		int status;//0(等待審覈)1(提現成功)2(提現失敗)
		
		public Record(String created,int status,String price,String scjMark) {
			super();
			this.created = created;
			this.status = status;
			this.price = price;
			this.scjMark = scjMark;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_withdraw_record_list_back_iv:
			finish();
			break;

		default:
			break;
		}
	}
	
	//load_type=0加载最新的记录或者load_more=2
	private void excuteGetRecordListTask(String created, int sort){
		// The handler gets the same load type so that onSuccess knows how to merge. The type goes
		// into the request as its decimal string, e.g. LOAD_MORE as "2", and created is the
		// boundary time or empty.
		GetCashListRequest request=new GetCashListRequest(new GetRecordListResponseHandler(sort),application.getShopUser().getSpId(),created,sort + "");
		request.sendResquest();
	}
	
	private class GetRecordListResponseHandler extends MyJsonHttpResponseHandler{

		int sort;
		
		public GetRecordListResponseHandler(int sort) {
			this.sort = sort;
		}

		@Override
		public void onStart() {
			// Hides the empty view at the start of each request; onSuccess shows it again only if
			// the merged list is empty.
			mEmptyLl.setVisibility(View.GONE);
			super.onStart();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			// isPageStop comes from BaseActivity; when it is set, the response is dropped without
			// touching views or mRecordList.
			if(isPageStop) return;
			try {
				int listSelection = 0;
				// hasMore is stored before the list is read, so it keeps the new value even if
				// parsing the list then throws.
				hasMore = response.getBoolean("hasMore");
				
				JSONArray array = response.getJSONArray("list");
				int size = array.length();
				List<Record> tempList = new ArrayList<Record>();

				for (int i = 0; i < size; i++) {
					JSONObject item = array.getJSONObject(i);

					// Each field is read with getInt or getString, so a missing key throws
					// JSONException and the whole response is dropped, leaving mRecordList
					// unchanged.
					Record record = new Record(item.getString("created"), item.getInt("status"), item.getString("price"), item.getString("scjMark"));
					tempList.add(record);
				}
				
				if (sort == LOAD_DEFAULT) {
					mRecordList.clear();
					mRecordList = tempList;
				} else if (sort == LOAD_REF) {
					// 下拉加载更新
					tempList.addAll(mRecordList);
					// The newer records go in front, e.g. 3 fetched plus 20 loaded gives 23 rows
					// with the fetched ones at 0 to 2, which keeps the list newest first.
					mRecordList = tempList;
				} else {
					// 有更多时加载
					listSelection = mRecordList.size() -1;
					mRecordList.addAll(tempList);
				}

				// A new adapter is bound because mRecordList may now be a different object from
				// the one the old adapter holds; for LOAD_MORE the old position is selected again
				// below.
				mAdapter = new RecordAdapter(context, mRecordList);
				mRecordLv.setAdapter(mAdapter);

				if (mRecordList.size() == 0) {
					mEmptyLl.setVisibility(View.VISIBLE);
				}

				if (sort == LOAD_MORE) {
					// 加载更多，让焦点停留在原来的位置
					// 重新定位让listview的焦点还留在原来的位置
					ListView lv = mRecordLv.getRefreshableView();
					// listSelection is the old last index, e.g. 20 rows before the merge gives 19,
					// so the last row seen before the pull-up is selected again.
					lv.setSelection(listSelection);
				}

				//根据是否有更多
				if (hasMore) {
					// BOTH re-enables pull-up and the scroll trigger; when nothing more exists,
					// the refresh is ended here and only pull-down remains.
					mRecordLv.setMode(PullToRefreshBase.Mode.BOTH);
				} else {
					mRecordLv.onRefreshComplete();
					mRecordLv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}
			
			} catch (JSONException e) {
				// On a parse error nothing is merged, and onFinish still ends the refresh.
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
		}
		
		@Override
		public void onFinish() {
			super.onFinish();
			// Runs after both success and failure, so the refresh indicator always closes once a
			// sent request ends, and a failed automatic load leaves loading more possible.
			mRecordLv.onRefreshComplete();
			if (hasMore) {
				mRecordLv.setMode(PullToRefreshBase.Mode.BOTH);
			}
		}
	}

	//获取已经加载的记录最早的时间
	private String getOldCreateTime(List<Record> list){
		if(list==null||list.size()==0){
			return "";
		}
		// Index 0 is treated as newest and the last index as oldest; onSuccess keeps that order
		// only if each response is itself ordered newest first.
		return list.get(list.size()-1).created;
	}
	//获取已经加载的记录最新的时间
	private String getNewCreateTime(List<Record> list){
		if(list==null||list.size()==0){
			return "";
		}
		return list.get(0).created;
	}
	
}
