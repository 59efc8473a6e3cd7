/*
 * Checks the order and review screens on a 360 by 640 dp screen, so visibility and scrolling
 * checks see a phone-sized layout. Orders page in tens and open a web screen for each order.
 * Review tabs show the rows of their filter, and a reply written on the reply screen appears in
 * its row. A failed review page is requested again and lands in the tab that asked for it. The
 * order detail fills its fields, and the web screen's bridge answers with the logged-in shop's
 * values. shownPage and shownRows read only what the pager has laid out at its current item.
 */
package com.torrotor.mobile.shop.scj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.shop.scj.model.Comment;
import com.torrotor.mobile.shop.scj.utils.PrefUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@Config(qualifiers = "w360dp-h640dp")
public class OrdersReviewsTest extends AppTestSupport {

	@Test
	public void ordersAreListedAndASecondPageAppended() throws Exception {
		login();
		Activity orders = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
		final PullToRefreshListView list = (PullToRefreshListView) orders.findViewById(R.id.act_my_order_lv);
		waitFor(() -> rows(list) == 10);
		// After a full first page the list must allow pulling both ways.
		assertEquals(PullToRefreshBase.Mode.BOTH, list.getMode());
		list.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		list.setRefreshing();
		waitFor(() -> rows(list) == 13);
		list.getRefreshableView().performItemClick(null, 1, 0);
		Intent web = shadowOf(orders).getNextStartedActivity();
		// The order opens a web screen whose url is the server url, /order/ and the order's trade
		// code.
		assertEquals(server.url() + "/order/T20261114001", web.getStringExtra("url"));
	}

	@Test
	public void reviewTabsShowTheirRowsAndAReplyIsShownInItsRow() throws Exception {
		login();
		Activity reviews = Robolectric.buildActivity(EvaluateListActivity.class).setup().get();
		ViewPager pager = (ViewPager) reviews.findViewById(R.id.act_evaluate_list_vp);
		// The all tab must list three customers in this order; the bad tab lists one and the
		// not-replied tab two.
		waitFor(() -> shownRows(pager).equals(Arrays.asList("赵先生", "王女士", "李先生")));
		tap(reviews.findViewById(R.id.act_evaluate_list_bad_tv));
		waitFor(() -> shownRows(pager).equals(Arrays.asList("王女士")));
		tap(reviews.findViewById(R.id.act_evaluate_list_not_reply_tv));
		waitFor(() -> shownRows(pager).equals(Arrays.asList("赵先生", "王女士")));
		ListView list = (ListView) shownPage(pager).findViewById(android.R.id.list);
		// The first child after the header views is the first review row, and getPositionForView
		// gives its position with headers counted, as performItemClick expects.
		View row = list.getChildAt(list.getHeaderViewsCount());
		list.performItemClick(row, list.getPositionForView(row), 0);
		ShadowActivity.IntentForResult open = shadowOf(reviews).getNextStartedActivityForResult();
		assertEquals("T20261103001", ((Comment) open.intent.getParcelableExtra("comment")).getTradeCode());
		// Sessions are expired before the reply is sent, so the commit has to succeed although the
		// session from login is no longer valid on the server.
		server.expireSessions();
		Activity reply = launch(open.intent);
		type(reply, R.id.act_my_order_evaluate_reply_content_edt, "抱歉让您久等");
		reply.findViewById(R.id.act_my_order_evaluate_reply_commit_ll).performClick();
		waitFor(reply::isFinishing);
		shadowOf(reviews).receiveResult(open.intent, shadowOf(reply).getResultCode(), shadowOf(reply).getResultIntent());
		waitFor(() -> visibleText(shownPage(pager)).contains("抱歉让您久等"));
		// The reply is expected on the comment at index 2 of the server's array.
		assertEquals("抱歉让您久等", server.state().getJSONArray("comments").getJSONObject(2).getString("reply"));
	}

	@Test
	public void reviewPagesGoToTheTabThatAskedAndAFailedPageIsAskedAgain() throws Exception {
		login();
		// Ten copies of comment 1 give both the all tab and the bad tab a full first page, so the
		// copied comment must be one the bad tab lists.
		olderRows("comments", 1, 10);
		Activity reviews = Robolectric.buildActivity(EvaluateListActivity.class).setup().get();
		PullToRefreshListView all = list(reviews, "mListView");
		PullToRefreshListView bad = list(reviews, "mBadEvaluateListView");
		waitFor(() -> rows(all) == 10);
		tap(reviews.findViewById(R.id.act_evaluate_list_bad_tv));
		waitFor(() -> rows(bad) == 10);
		// The bad tab's next page goes to a path that fails. Once its refresh ends, the list must
		// still allow both pulls so the page can be requested again.
		PrefUtils.writeString(app, "server", server.url() + "/none");
		bad.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		bad.setRefreshing();
		waitFor(() -> !bad.isRefreshing());
		PrefUtils.writeString(app, "server", server.url());
		assertEquals(PullToRefreshBase.Mode.BOTH, bad.getMode());
		bad.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		bad.setRefreshing();
		// The tab is switched while the retried page loads. The page must still land in the bad
		// list, giving it 11 rows, and leave the all list at 10.
		tap(reviews.findViewById(R.id.act_evaluate_list_all_tv));
		waitFor(() -> rows(bad) == 11);
		assertEquals(10, rows(all));
		// After the page arrives, the bad list must end up scrolled away from its first position.
		waitFor(() -> bad.getRefreshableView().getFirstVisiblePosition() > 0);
	}

	private static PullToRefreshListView list(Activity reviews, String name) throws Exception {
		// The two lists are private fields of EvaluateListActivity, read here by name through
		// reflection.
		java.lang.reflect.Field field = EvaluateListActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		return (PullToRefreshListView) field.get(reviews);
	}

	@Test
	public void orderDetailShowsTheOrderOnScreen() throws Exception {
		login();
		Activity detail = Robolectric.buildActivity(MyOrderDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				MyOrderDetailActivity.class).putExtra("tradeCode", "T20261114001")).setup().get();
		final TextView car = (TextView) detail.findViewById(R.id.act_my_order_detail_car_info_tv);
		TextView total = (TextView) detail.findViewById(R.id.act_my_order_detail_total_price_tv);
		waitFor(() -> car.getText().length() > 0);
		assertEquals("大众  帕萨特  2014款 1.8T", car.getText().toString());
		assertTrue("car info not on screen", car.isShown() && car.getGlobalVisibleRect(new Rect()));
		ScrollView scroll = (ScrollView) detail.findViewById(R.id.act_my_order_detail_container_ll).getParent();
		// Scrolling by the child's full height brings the bottom, where the total sits, into view
		// before its visibility is checked.
		scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("￥150.00", total.getText().toString());
		assertTrue("total not on screen", total.isShown() && total.getGlobalVisibleRect(new Rect()));
	}

	/** The page the pager shows: the one laid out at its current item. */
	private static View shownPage(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// A page is taken as shown when its left edge equals the current item times the pager
			// width and it has a nonzero width. For item 1 in a 720-pixel pager, that is the page
			// laid out at left 720. If no page matches, null is returned.
			if (page.getLeft() == pager.getCurrentItem() * pager.getWidth() && page.getWidth() > 0) {
				return page;
			}
		}
		return null;
	}

	/** The customers of the review rows on the shown page, as laid out. */
	private static List<String> shownRows(ViewPager pager) {
		List<String> names = new ArrayList<String>();
		View page = shownPage(pager);
		// With no laid-out page, or no list on it, the result is empty, so a waitFor on it keeps
		// polling.
		ListView list = page == null ? null : (ListView) page.findViewById(android.R.id.list);
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			TextView customer = (TextView) list.getChildAt(i).findViewById(R.id.item_evaluate_detail_list_customer_tv);
			// Children without a shown customer view, such as header or footer views, are skipped.
			if (customer != null && customer.isShown()) {
				names.add(customer.getText().toString());
			}
		}
		return names;
	}

	@Test
	public void webBridgeAnswersTheLoggedInShop() throws Exception {
		login();
		Activity web = Robolectric.buildActivity(WebActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", server.url() + "/order/T1")).setup().get();
		// The bridge is fetched by the name it is registered under in the web view and called
		// through reflection, as page script would call it.
		Object bridge = shadowOf((WebView) web.findViewById(R.id.webview)).getJavascriptInterface("ScjJsBridge");
		Method getAppParam = bridge.getClass().getMethod("getAppParam", String.class);
		getAppParam.setAccessible(true);
		assertEquals("sp1001", getAppParam.invoke(bridge, "spId"));
		assertEquals(app.getSessionId(), getAppParam.invoke(bridge, "sid"));
		WebView page = (WebView) web.findViewById(R.id.webview);
		// A link on the server loads in the web view. An outside link leaves the last loaded url
		// unchanged and is opened with ACTION_VIEW instead.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.url() + "/order/T2");
		assertEquals(server.url() + "/order/T2", shadowOf(page).getLastLoadedUrl());
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://news.example/a");
		assertEquals(server.url() + "/order/T2", shadowOf(page).getLastLoadedUrl());
		Intent browser = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " https://news.example/a", browser.getAction() + " " + browser.getDataString());
	}
}
