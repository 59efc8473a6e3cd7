/*
 * Shows a shop's customer comments in three swipeable pages (all, bad and not yet replied), each a
 * pull-to-refresh list with its own backing list, page counter and has-more flag. A tab tap goes
 * through changeTab and a swipe through onPageSelected. Either one clears an empty page's state
 * and starts a refresh, whose pull-down or pull-up callback calls excuteGetEvaluateListTask with
 * that page's number and query code. GetEvaluateListResponseHandler then sets the has-more flag
 * and list mode, replaces or appends the rows and rebuilds that page's adapter. Tapping a row
 * opens MyOrderEvaluateActivity for a reply, and onActivityResult writes the returned reply into
 * the row recorded at tap time. Tab codes (120, 125, 130) drive mCurrentTab and
 * clearQueryListParam, while query codes (0, 1, 2) go to the server and pick the branch in the
 * response handler, so the two sets must not be swapped.
 */
package com.torrotor.mobile.shop.scj;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.shop.scj.adapter.EvaluateAdapter;
import com.torrotor.mobile.shop.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.shop.scj.http.request.account.GetShopCommentRequest;
import com.torrotor.mobile.shop.scj.model.Comment;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评价列表界面
 */
public class EvaluateListActivity extends BaseActivity implements OnClickListener {
	
	// 全部评论Tab页
	private final static int TAB_ALL = 120;
	
	// 差评评论Tab页
	private final static int TAB_BAD_EVALUATE = 125;
	
	// 未回复评论Tab页
	private final static int TAB_NOT_REPLY = 130;
		
	// 当前选中Tab页
	private int mCurrentTab = 0; 
	
	// 查询全部评论
	private final static int QUERY_ALL = 0;
	
	// 查询差评评论
	private final static int QUERY_BAD_EVALUATE = 1;
	
	// 查询未回复评论
	private final static int QUERY_NOT_REPLY = 2;
	
	// 回复评论请求码
	private final static int REPLY_REUQEST = 800;
	
	// 全部评论Tab
	private TextView mTabAllTv;
	
	// 全部评论Tab底部线
	private View mTabAllLine;
	
	// 差评评论Tab
	private TextView mTabBabEvaluaTv;
	
	// 差评评论Tab底部线
	private View mTabBadEvaluateLine;
	
	// 未回复评论Tab
	private TextView mTabNotReplyTv;
	
	// 未回复评论Tab底部线
	private View mTabNotReplyLine;
	
	// 评论列表视图
	private PullToRefreshListView mListView;
	
	// 包裹PullToRefreshListView的RealtiveLayout
	private RelativeLayout mListViewRL;
	
	// 评论列表数据为空时显示的页面
	private LinearLayout mListViewEmptyLl;
	
	// PullToRefreshListView适配器
	private EvaluateAdapter adapter;
	
	// 差评评论列表视图
	private PullToRefreshListView mBadEvaluateListView;
	
	// 差评评论列表数据为空时显示的页面
	private LinearLayout mBadEvaluateEmptyLl;
	
	// 包裹PullToRefreshListView的RealtiveLayout
	private RelativeLayout mBadEvaluateRl;
	
	// 差评评论列表视图适配器
	private EvaluateAdapter mBadEvaluateAdapter;
	
	// 未回复评论列表视图
	private PullToRefreshListView mNotReplyListView;
	
	// 未回复评论列表数据为空时显示的页面
	private LinearLayout mNotReplyEmptyLl;
	
	// 包裹PullToRefreshListView的RealtiveLayout
	private RelativeLayout mNotReplyRl;
	
	// 未回复评论列表视图适配器
	private EvaluateAdapter mNotReplyAdapter;
	
	// 返回按钮
	private ImageView mBackIv;
	
	// 评论Tab视图横向切换
	private ViewPager mViewPager;
	
	// PullToRefreshListView 数据
	private List<Comment> mEvaluateList = new ArrayList<Comment>();
	
	// 差评评论列表视图数据
	private List<Comment> mBadEvaluateList = new ArrayList<Comment>();
	
	// 未回复评论列表视图数据
	private List<Comment> mNotReplyList = new ArrayList<Comment>();
	
	// 全部评论Tab页是否有更多数据
	private boolean hasMore = true;
	
	// 差评评论Tab页是否有更多数据
	private boolean hasMoreBadEvaluate = true;
	
	// 未回复评论Tab页是否有更多数据
	private boolean hasMoreNotReply = true;
	
	// 全部评论当前查询页码
	private int pageNumber = 0;
	
	// 差评评论当前查询页码
	private int pageNumberBadEvaluate = 0;
	
	// 未回复评论当前查询页码
	private int pageNumberNotReply = 0;
	
	// 当前回复评论
	private int listDataIndex = 0;
	
	// 回到界面时PullToRefreshListView当前选中位置
	private int currentPos = 0;
	
	/**
	 * Built on the main thread while the activity is constructed, so the delayed runnables posted
	 * through it run on the UI thread and may touch the list views; its handleMessage reacts to no
	 * message.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 400:
				break;

			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evaluate_list);
		init();
		getExtraData();
		// Must run before initView, because initView sets the pager's adapter on mViewPager and
		// colours the tab views, and both are looked up here.
		findViewByIdAndAddListeners();
		initView();
	}
	
	private void init() {
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result is applied. The "reply" extra is written into the comment at
		// listDataIndex of whichever tab is current, the adapter is refreshed and the list is put
		// back at currentPos. Both indexes were stored by the last row click, so this depends on
		// the tab not changing while the reply screen is open.
		if (resultCode == Activity.RESULT_OK) {
			switch (mCurrentTab) {
			case TAB_ALL:
				mEvaluateList.get(listDataIndex).setReply(data.getStringExtra("reply"));
				adapter.notifyDataSetChanged();
				mListView.getRefreshableView().setSelection(currentPos);
				break;
			case TAB_BAD_EVALUATE:
				mBadEvaluateList.get(listDataIndex).setReply(data.getStringExtra("reply"));
				mBadEvaluateAdapter.notifyDataSetChanged();
				mBadEvaluateListView.getRefreshableView().setSelection(currentPos);
				break;
			case TAB_NOT_REPLY:
				mNotReplyList.get(listDataIndex).setReply(data.getStringExtra("reply"));
				mNotReplyAdapter.notifyDataSetChanged();
				mNotReplyListView.getRefreshableView().setSelection(currentPos);
				break;

			default:
				break;
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void getExtraData() {
		
	}

	@SuppressLint("InflateParams") 
	private void initView() {
		LayoutInflater inflater = getLayoutInflater();
		// The same layout is inflated three times with no parent, one copy per pager page;
		// ListPagerAdapter attaches each copy's root layout to the pager when that page is
		// created.
		View view1 = inflater.inflate(R.layout.vp_evaluate_lv, null);
		View view2 = inflater.inflate(R.layout.vp_evaluate_lv, null);
		View view3 = inflater.inflate(R.layout.vp_evaluate_lv, null);
		mListViewRL = (RelativeLayout) view1.findViewById(R.id.act_evaluate_list_rl);
		mListView = (PullToRefreshListView) view1.findViewById(R.id.act_evaluate_list_lv);
		mListViewEmptyLl = (LinearLayout) view1.findViewById(R.id.act_evaluate_list_empty_ll);
		
		mBadEvaluateRl = (RelativeLayout) view2.findViewById(R.id.act_evaluate_list_rl);
		mBadEvaluateListView = (PullToRefreshListView) view2.findViewById(R.id.act_evaluate_list_lv);
		mBadEvaluateEmptyLl = (LinearLayout) view2.findViewById(R.id.act_evaluate_list_empty_ll);
		
		mNotReplyRl = (RelativeLayout) view3.findViewById(R.id.act_evaluate_list_rl);
		mNotReplyListView = (PullToRefreshListView) view3.findViewById(R.id.act_evaluate_list_lv);
		mNotReplyEmptyLl = (LinearLayout) view3.findViewById(R.id.act_evaluate_list_empty_ll);
		
		// These are only the first bindings: the response handler later swaps in a new list object
		// and a new adapter for each page.
		adapter = new EvaluateAdapter(context, mEvaluateList);
		mListView.setAdapter(adapter);
		
		mBadEvaluateAdapter = new EvaluateAdapter(context, mBadEvaluateList);
		mBadEvaluateListView.setAdapter(mBadEvaluateAdapter);
		
		mNotReplyAdapter = new EvaluateAdapter(context, mNotReplyList);
		mNotReplyListView.setAdapter(mNotReplyAdapter);
		
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent replyIntent = new Intent(EvaluateListActivity.this, MyOrderEvaluateActivity.class);
				Bundle mBundle = new Bundle();
				// The clicked position is one higher than the list index, so position 1 opens
				// element 0; the same offset goes into listDataIndex so that onActivityResult
				// updates that row.
				mBundle.putParcelable("comment", mEvaluateList.get(position - 1));
				listDataIndex = position - 1;
				ListView lvRefreshableListView = mListView.getRefreshableView();
				// Saved so the scroll position can be restored when the reply screen returns.
				currentPos = lvRefreshableListView.getSelectedItemPosition();
				replyIntent.putExtras(mBundle);
				startActivityForResult(replyIntent, REPLY_REUQEST);
			}
		});
		
		// 评论列表PullToRefreshListView上拉下拉刷新函数实现
		mListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			
			// 下拉刷新查询第一页数据，状态设置为双向滚动
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Hides the empty view so it does not cover reloaded rows, jumps to the top and
				// asks for page 0, which makes the handler replace the list rather than append to
				// it.
				mListViewEmptyLl.setVisibility(View.GONE);
				mListView.setMode(Mode.BOTH);
				pageNumber = 0;
				final ListView actualListView = mListView.getRefreshableView();
				actualListView.setSelection(0);
				excuteGetEvaluateListTask(pageNumber, QUERY_ALL);
			}

			// 上拉刷新查询下一页数据，如果到最后一页，上拉刷新动画消失
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The counter is advanced before the request, so asking for page 3 leaves
				// pageNumber at 3; if that page fails, pageFailed rolls it back to 2. With no more
				// data, no request is sent and the indicator is ended through mHandler after 500
				// ms.
				if (hasMore) {
					pageNumber++;
					excuteGetEvaluateListTask(pageNumber, QUERY_ALL);
				} else {
					mHandler.postDelayed(new Runnable() { 
						@Override
						public void run() {
							mListView.onRefreshComplete();
						}
					}, 500);
				}
			}
		});
		
		// 当拉动到最底部时更改PullToRefreshListView状态
		mListView.setOnScrollListener(new OnScrollListener () {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when the last visible row is one before the end. For example, with 22 rows
				// in total, firstVisibleItem 15 and 6 visible, 21 equals 22 - 1. The mode check
				// starts a load only while the list is in BOTH. Switching to PULL_FROM_END before
				// setRefreshing makes the library run the pull-up callback and load the next page.
				// The list stays out of BOTH until a response or rollback sets the mode again, so
				// further scrolling does not fire it twice.
				if (visibleItemCount + firstVisibleItem == totalItemCount - 1) {
					if (mListView.getMode() == Mode.BOTH) {
						mListView.setMode(Mode.PULL_FROM_END);
						mListView.setRefreshing();
					}
				}
			}
		});
		
		// Bad-comment rows open the same reply screen. listDataIndex and currentPos are shared by
		// all three pages, so only the latest click on any tab is remembered.
		mBadEvaluateListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent replyIntent = new Intent(EvaluateListActivity.this, MyOrderEvaluateActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putParcelable("comment", mBadEvaluateList.get(position - 1));
				listDataIndex = position - 1;
				ListView lvRefreshableListView = mBadEvaluateListView.getRefreshableView();
				currentPos = lvRefreshableListView.getSelectedItemPosition();
				replyIntent.putExtras(mBundle);
				startActivityForResult(replyIntent, REPLY_REUQEST);
			}
		});
		
		// 评论列表PullToRefreshListView上拉下拉刷新函数实现
		mBadEvaluateListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			
			// 下拉刷新查询第一页数据，状态设置为双向滚动
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				mBadEvaluateEmptyLl.setVisibility(View.GONE);
				mBadEvaluateListView.setMode(Mode.BOTH);
				// Resetting this counter to 0 is what makes the handler replace the bad-comment
				// list instead of appending to it.
				pageNumberBadEvaluate = 0;
				final ListView actualListView = mBadEvaluateListView.getRefreshableView();
				actualListView.setSelection(0);
				excuteGetEvaluateListTask(pageNumberBadEvaluate, QUERY_BAD_EVALUATE);
			}

			// 上拉刷新查询下一页数据，如果到最后一页，上拉刷新动画消失
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (hasMoreBadEvaluate) {
					pageNumberBadEvaluate++;
					excuteGetEvaluateListTask(pageNumberBadEvaluate, QUERY_BAD_EVALUATE);
				} else {
					mHandler.postDelayed(new Runnable() { 
						@Override
						public void run() {
							mBadEvaluateListView.onRefreshComplete();
						}
					}, 500);
				}
			}
		});
		
		// 当拉动到最底部时更改PullToRefreshListView状态
		mBadEvaluateListView.setOnScrollListener(new OnScrollListener () {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (visibleItemCount + firstVisibleItem == totalItemCount - 1) {
					if (mBadEvaluateListView.getMode() == Mode.BOTH) {
						mBadEvaluateListView.setMode(Mode.PULL_FROM_END);
						mBadEvaluateListView.setRefreshing();
					}
				}
			}
		});
		
		
		// Same click handling for not-replied rows; the "comment" parcelable is taken from
		// mNotReplyList at the offset position.
		mNotReplyListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent replyIntent = new Intent(EvaluateListActivity.this, MyOrderEvaluateActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putParcelable("comment", mNotReplyList.get(position - 1));
				listDataIndex = position - 1;
				ListView lvRefreshableListView = mNotReplyListView.getRefreshableView();
				currentPos = lvRefreshableListView.getSelectedItemPosition();
				replyIntent.putExtras(mBundle);
				startActivityForResult(replyIntent, REPLY_REUQEST);
			}
		});
		
		// 评论列表PullToRefreshListView上拉下拉刷新函数实现
		mNotReplyListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			
			// 下拉刷新查询第一页数据，状态设置为双向滚动
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				mNotReplyEmptyLl.setVisibility(View.GONE);
				mNotReplyListView.setMode(Mode.BOTH);
				final ListView actualListView = mNotReplyListView.getRefreshableView();
				actualListView.setSelection(0);
				// The counter is reset after scrolling to the top but still before the request,
				// which is the order that matters, since the handler reads pageNumberNotReply when
				// the response arrives.
				pageNumberNotReply = 0;
				excuteGetEvaluateListTask(pageNumberNotReply, QUERY_NOT_REPLY);
			}

			// 上拉刷新查询下一页数据，如果到最后一页，上拉刷新动画消失
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (hasMoreNotReply) {
					pageNumberNotReply++;
					excuteGetEvaluateListTask(pageNumberNotReply, QUERY_NOT_REPLY);
				} else {
					mHandler.postDelayed(new Runnable() { 
						@Override
						public void run() {
							mNotReplyListView.onRefreshComplete();
						}
					}, 500);
				}
			}
		});
		
		// 当拉动到最底部时更改PullToRefreshListView状态
		mNotReplyListView.setOnScrollListener(new OnScrollListener () {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (visibleItemCount + firstVisibleItem == totalItemCount - 1) {
					if (mNotReplyListView.getMode() == Mode.BOTH) {
						mNotReplyListView.setMode(Mode.PULL_FROM_END);
						mNotReplyListView.setRefreshing();
					}
				}
			}
		});
		
		// The pager serves the three pre-inflated layouts in the order all, bad, not replied,
		// matching positions 0, 1 and 2 here and in changeTab.
		mViewPager.setAdapter(new ListPagerAdapter());
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// A swipe repeats changeTab's styling without moving the pager: every tab is
				// greyed and its underline hidden, then the page at the position is coloured blue,
				// stored in mCurrentTab and loaded if its list is empty. Any position past 1
				// counts as the not-replied page.
				int grey = getResources().getColor(R.color.scj_grey);
				mTabAllTv.setTextColor(grey);
				mTabBabEvaluaTv.setTextColor(grey);
				mTabNotReplyTv.setTextColor(grey);
				mTabAllLine.setVisibility(View.GONE);
				mTabBadEvaluateLine.setVisibility(View.GONE);
				mTabNotReplyLine.setVisibility(View.GONE);
				int blue = getResources().getColor(R.color.scj_blue);
				if (position == 0) {
					mCurrentTab = TAB_ALL;
					mTabAllTv.setTextColor(blue);
					mTabAllLine.setVisibility(View.VISIBLE);
					// An empty list means the page never loaded or came back empty. Clearing
					// resets has-more to true before setRefreshing starts a fresh load through the
					// refresh listener.
					if (mEvaluateList.size() == 0) {
						clearQueryListParam(TAB_ALL);
						adapter.notifyDataSetChanged();
						mListView.setRefreshing();
					}
				} else if (position == 1) {
					mCurrentTab = TAB_BAD_EVALUATE;
					mTabBabEvaluaTv.setTextColor(blue);
					mTabBadEvaluateLine.setVisibility(View.VISIBLE);
					if (mBadEvaluateList.size() == 0) {
						clearQueryListParam(TAB_BAD_EVALUATE);
						mBadEvaluateAdapter.notifyDataSetChanged();
						mBadEvaluateListView.setRefreshing();
					}
				} else {
					mCurrentTab = TAB_NOT_REPLY;
					mTabNotReplyTv.setTextColor(blue);
					mTabNotReplyLine.setVisibility(View.VISIBLE);
					if (mNotReplyList.size() == 0) {
						clearQueryListParam(TAB_NOT_REPLY);
						mNotReplyAdapter.notifyDataSetChanged();
						mNotReplyListView.setRefreshing();
					}
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int flag) {
				
			}
		});
		
		// Selecting the first tab at the end of setup triggers the initial load, because
		// mEvaluateList is still empty here.
		changeTab(TAB_ALL);
	}
	
	// 绑定布局文件，添加监听事件
	private void findViewByIdAndAddListeners() {
		// The back arrow and the three tab labels share this activity as click listener, and
		// onClick tells them apart by view id; the underline views get no listener.
		mBackIv = (ImageView) findViewById(R.id.act_evaluate_list_back_iv);
		mBackIv.setOnClickListener(this);
		
		mTabAllTv = (TextView) findViewById(R.id.act_evaluate_list_all_tv);
		mTabAllTv.setOnClickListener(this);
		mTabAllLine = (View) findViewById(R.id.act_evaluate_list_all_line);
		
		mTabBabEvaluaTv = (TextView) findViewById(R.id.act_evaluate_list_bad_tv);
		mTabBabEvaluaTv.setOnClickListener(this);
		mTabBadEvaluateLine = (View) findViewById(R.id.act_evaluate_list_bad_line);
		
		mTabNotReplyTv = (TextView) findViewById(R.id.act_evaluate_list_not_reply_tv);
		mTabNotReplyTv.setOnClickListener(this);
		mTabNotReplyLine = (View) findViewById(R.id.act_evaluate_list_not_reply_line);
		
		mViewPager = (ViewPager) findViewById(R.id.act_evaluate_list_vp);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.act_evaluate_list_back_iv:
			this.finish();
			break;
		case R.id.act_evaluate_list_all_tv:
			changeTab(TAB_ALL);
			break;
		case R.id.act_evaluate_list_bad_tv:
			changeTab(TAB_BAD_EVALUATE);
			break;
		case R.id.act_evaluate_list_not_reply_tv:
			changeTab(TAB_NOT_REPLY);
			break;

		default:
			break;
		}
	}

	// 切换选项卡
	private void changeTab(int tab) {
		mCurrentTab = 0;
		if (mCurrentTab != tab) {
			mCurrentTab = tab;
			// All labels go grey and all underlines hide first, so at most one tab is highlighted
			// after the switch below; an unknown code leaves every tab grey.
			int grey = getResources().getColor(R.color.scj_grey);
			mTabAllTv.setTextColor(grey);
			mTabBabEvaluaTv.setTextColor(grey);
			mTabNotReplyTv.setTextColor(grey);
			mTabAllLine.setVisibility(View.GONE);
			mTabBadEvaluateLine.setVisibility(View.GONE);
			mTabNotReplyLine.setVisibility(View.GONE);
			int blue = getResources().getColor(R.color.scj_blue);
			// Each case scrolls the pager smoothly to its page, highlights the label and
			// underline, and reloads only when that list is empty, so a tab that already has rows
			// keeps them and its page counter.
			switch (tab) {
			case TAB_ALL:
				mViewPager.setCurrentItem(0, true);
				mTabAllTv.setTextColor(blue);
				mTabAllLine.setVisibility(View.VISIBLE);
				if (mEvaluateList.size() == 0) {
					clearQueryListParam(TAB_ALL);
					adapter.notifyDataSetChanged();
					mListView.setRefreshing();
				}
				break;
			case TAB_BAD_EVALUATE:
				mViewPager.setCurrentItem(1, true);
				mTabBabEvaluaTv.setTextColor(blue);
				mTabBadEvaluateLine.setVisibility(View.VISIBLE);
				if (mBadEvaluateList.size() == 0) {
					clearQueryListParam(TAB_BAD_EVALUATE);
					mBadEvaluateAdapter.notifyDataSetChanged();
					mBadEvaluateListView.setRefreshing();
				}
				break;
			case TAB_NOT_REPLY:
				mViewPager.setCurrentItem(2, true);
				mTabNotReplyTv.setTextColor(blue);
				mTabNotReplyLine.setVisibility(View.VISIBLE);
				if (mNotReplyList.size() == 0) {
					clearQueryListParam(TAB_NOT_REPLY);
					mNotReplyAdapter.notifyDataSetChanged();
					mNotReplyListView.setRefreshing();
				}
				break;

			default:
				break;
			}
		}
	}
	
	// 清除查询列表参数
	private void clearQueryListParam(int condition) {
		// Expects a tab code, not a query code: passing QUERY_ALL (0) matches no case and changes
		// nothing. Only the list and has-more flag are reset; the page counter is left to the
		// pull-down callback.
		switch (condition) {
		case TAB_ALL:
			mEvaluateList.clear();
			hasMore = true;
			break;
		case TAB_BAD_EVALUATE:
			mBadEvaluateList.clear();
			hasMoreBadEvaluate = true;
			break;
		case TAB_NOT_REPLY:
			mNotReplyList.clear();
			hasMoreNotReply = true;
			break;

		default:
			break;
		}
	}
	
	// 查询评论列表方法
	private void excuteGetEvaluateListTask(int pageNO, int queryCondition) {
		// The request carries the signed-in shop user's id, the page number and the query code.
		// The handler gets the same request so it can resend it, and it must be attached before
		// sendResquest.
		GetShopCommentRequest request = new GetShopCommentRequest(application, application.getShopUser().getSpId(), pageNO, queryCondition);
		GetEvaluateListResponseHandler responseHandler = new GetEvaluateListResponseHandler(request, pageNO, queryCondition);
		request.setResponseHandler(responseHandler);
		request.sendResquest();
	}
	
	// 查询评论列表异步请求
	private class GetEvaluateListResponseHandler extends MyJsonHttpResponseHandler {
		
		/**
		 * Kept so a session failure can resend this same request with this same handler.
		 */
		GetShopCommentRequest request;
		
		// 查询页码
		private int pageNO;
		
		// 查询条件
		private int queryCondition;
		
		/**
		 * Page and condition are fixed for each request, so every response updates the tab that
		 * asked for it and pageFailed knows which counter to roll back.
		 */
		public GetEvaluateListResponseHandler(GetShopCommentRequest req, int pn, int qc) {
			this.request = req;
			this.pageNO = pn;
			this.queryCondition = qc;
		}
		
		@Override
		public void onStart() {
			super.onStart();
		}
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			// Nothing is applied once isPageStop is set; onFinish still ends the refresh
			// indicators.
			if (!isPageStop) {
				try {
					// The tab that asked takes the page, even if another one shows by now.
					switch (queryCondition) {
					case QUERY_ALL:
						// "hasMore" sets the list mode. True keeps both pull directions, so the
						// next pull-up or the bottom-scroll check loads another page. False ends
						// the refresh and allows only pull-down, which stops both pull-up and the
						// scroll trigger.
						hasMore = response.getBoolean("hasMore");
						if (hasMore) {
							mListView.setMode(Mode.BOTH);
						} else {
							mListView.onRefreshComplete();
							mListView.setMode(Mode.PULL_FROM_START);
						}
						break;
					case QUERY_BAD_EVALUATE:
						hasMoreBadEvaluate = response.getBoolean("hasMore");
						if (hasMoreBadEvaluate) {
							mBadEvaluateListView.setMode(Mode.BOTH);
						} else {
							mBadEvaluateListView.onRefreshComplete();
							mBadEvaluateListView.setMode(Mode.PULL_FROM_START);
						}
						break;
					case QUERY_NOT_REPLY:
						hasMoreNotReply = response.getBoolean("hasMore");
						if (hasMoreNotReply) {
							mNotReplyListView.setMode(Mode.BOTH);
						} else {
							mNotReplyListView.onRefreshComplete();
							mNotReplyListView.setMode(Mode.PULL_FROM_START);
						}
						break;

					default:
						break;
					}
					// Each entry must carry tradeCode, title, content, score, nick, created and
					// reply. A missing key throws JSONException, which skips the list update even
					// though the mode was already set above.
					JSONArray array = response.getJSONArray("list");
					int len = array.length();
					List<Comment> tempList = new ArrayList<Comment>();
					for (int i = 0; i < len; i++) {
						JSONObject item = array.getJSONObject(i);
						tempList.add(new Comment(item.getString("tradeCode"), item.getString("title"), item.getString("content"), item.getInt("score"), item.getString("nick"), item.getString("created"), item.getString("reply")));
					}
					// listPosition stays 0 for a first page and becomes the old last index when
					// appending. With 20 rows shown it is 19, so after the next page the list sits
					// at row 19 instead of jumping to the top. When exactly one row was shown it
					// is also 0 and no selection is made.
					int listPosition = 0;
					switch (queryCondition) {
					case QUERY_ALL:
						// The activity's current page counter, not this handler's pageNO, chooses
						// between replacing and appending; on page 0 tempList becomes the new
						// backing list.
						if (pageNumber == 0) {
							mEvaluateList.clear();
							mEvaluateList = tempList;
						} else {
							listPosition = mEvaluateList.size() - 1;
							mEvaluateList.addAll(tempList);
						}
						// A new adapter is built on every response because the list object may
						// just have been replaced by tempList, and the old adapter would still
						// point at the previous list.
						adapter = new EvaluateAdapter(context, mEvaluateList);
						mListView.setAdapter(adapter);
						if (listPosition != 0) {
							ListView lvListView = mListView.getRefreshableView();
							lvListView.setSelection(listPosition);
						}
						// The empty view shows only when the whole list is empty after this
						// response; the pull-down callback hides it again.
						if (mEvaluateList.size() == 0) {
							mListViewEmptyLl.setVisibility(View.VISIBLE);
						}
						break;
					case QUERY_BAD_EVALUATE:
						// Same replace-or-append rule for bad comments, keyed on
						// pageNumberBadEvaluate.
						if (pageNumberBadEvaluate == 0) {
							mBadEvaluateList.clear();
							mBadEvaluateList = tempList;
						} else {
							listPosition = mBadEvaluateList.size() - 1;
							mBadEvaluateList.addAll(tempList);
						}
						mBadEvaluateAdapter = new EvaluateAdapter(context, mBadEvaluateList);
						mBadEvaluateListView.setAdapter(mBadEvaluateAdapter);
						if (listPosition != 0) {
							ListView lvListView = mBadEvaluateListView.getRefreshableView();
							lvListView.setSelection(listPosition);
						}
						if (mBadEvaluateList.size() == 0) {
							mBadEvaluateEmptyLl.setVisibility(View.VISIBLE);
						}
						break;
					case QUERY_NOT_REPLY:
						if (pageNumberNotReply == 0) {
							mNotReplyList.clear();
							mNotReplyList = tempList;
						} else {
							listPosition = mNotReplyList.size() - 1;
							mNotReplyList.addAll(tempList);
						}
						mNotReplyAdapter = new EvaluateAdapter(context, mNotReplyList);
						mNotReplyListView.setAdapter(mNotReplyAdapter);
						if (listPosition != 0) {
							ListView lvListView = mNotReplyListView.getRefreshableView();
							lvListView.setSelection(listPosition);
						}
						if (mNotReplyList.size() == 0) {
							mNotReplyEmptyLl.setVisibility(View.VISIBLE);
						}
						break;

					default:
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			// A failure without a JSON body goes straight to the rollback.
			pageFailed();
		}

		/** A further page that failed is asked for again by the next pull, which is re-armed. */
		private void pageFailed() {
			// A failed first page has nothing to roll back, because its counter is already 0.
			if (pageNO == 0) {
				return;
			}
			switch (queryCondition) {
			case QUERY_ALL:
				// Undoes the pull-up's increment: after a failed page 3, pageNumber returns to 2
				// and the next pull asks for 3 again. BOTH is restored because the bottom-scroll
				// trigger had switched the list to PULL_FROM_END.
				pageNumber--;
				mListView.setMode(Mode.BOTH);
				break;
			case QUERY_BAD_EVALUATE:
				pageNumberBadEvaluate--;
				mBadEvaluateListView.setMode(Mode.BOTH);
				break;
			case QUERY_NOT_REPLY:
				pageNumberNotReply--;
				mNotReplyListView.setMode(Mode.BOTH);
				break;
			default:
				break;
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			if (!isPageStop){
				// Only an HTTP 400 with a JSON body is checked for a server code. code stays 0 if
				// "code" is missing or unreadable, and that falls through to the rollback.
				if (errorResponse != null && statusCode == 400) {
					int code = 0;
					try {
						code = errorResponse.getInt("code");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(code == 21){
						// Code 21 hands the same request and this handler to failedSessionReSend
						// and returns early, so the page counter stays advanced for the retried
						// request.
						request.failedSessionReSend(application, this);
						return;
					}
				}
				pageFailed();
			}
		}
		
		@Override
		public void onFinish() {
			super.onFinish();
			// Ends the refresh state of all three lists, whichever tab sent the request, so any
			// indicator still spinning stops.
			mListView.onRefreshComplete();
			mBadEvaluateListView.onRefreshComplete();
			mNotReplyListView.onRefreshComplete();
		}
	}
	
	// 评论Tab界面适配器
	private class ListPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Always three pages, in the fixed order all, bad, not replied.
			return 3;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View rl = null;
			if (position == 0) {
				// Each page is one of the layouts inflated in initView; it is attached here and
				// returned as its own key, which isViewFromObject compares by identity.
				container.addView(mListViewRL);
				rl = mListViewRL;
			} else if (position == 1) {
				container.addView(mBadEvaluateRl);
				rl = mBadEvaluateRl;
			} else {
				container.addView(mNotReplyRl);
				rl = mNotReplyRl;
			}
			return rl;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removing the view detaches it, so instantiateItem can add the same view again when
			// the page comes back.
			container.removeView((View) object);
		}
	}
}
