package com.torrotor.mobile.shop.scj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.shop.scj.model.Comment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class OrdersReviewsTest extends AppTestSupport {

	@Test
	public void ordersAreListedAndASecondPageAppended() throws Exception {
		login();
		Activity orders = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
		final PullToRefreshListView list = (PullToRefreshListView) orders.findViewById(R.id.act_my_order_lv);
		waitFor(() -> rows(list) == 10);
		assertEquals(PullToRefreshBase.Mode.BOTH, list.getMode());
		list.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		list.setRefreshing();
		waitFor(() -> rows(list) == 13);
		list.getRefreshableView().performItemClick(null, 1, 0);
		Intent web = shadowOf(orders).getNextStartedActivity();
		assertEquals(server.url() + "/order/T20261114001", web.getStringExtra("url"));
	}

	@Test
	public void aReviewIsRepliedAndTheReplyShownInTheList() throws Exception {
		login();
		Activity reviews = Robolectric.buildActivity(EvaluateListActivity.class).setup().get();
		Field field = EvaluateListActivity.class.getDeclaredField("mListView");
		field.setAccessible(true);
		final PullToRefreshListView list = (PullToRefreshListView) field.get(reviews);
		waitFor(() -> rows(list) == 3);
		list.getRefreshableView().performItemClick(null, 2, 0);
		ShadowActivity.IntentForResult open = shadowOf(reviews).getNextStartedActivityForResult();
		Comment comment = open.intent.getParcelableExtra("comment");
		assertEquals("T20261102001", comment.getTradeCode());
		server.expireSessions();
		Activity reply = launch(open.intent);
		type(reply, R.id.act_my_order_evaluate_reply_content_edt, "抱歉让您久等");
		reply.findViewById(R.id.act_my_order_evaluate_reply_commit_ll).performClick();
		waitFor(reply::isFinishing);
		shadowOf(reviews).receiveResult(open.intent, shadowOf(reply).getResultCode(), shadowOf(reply).getResultIntent());
		assertEquals("抱歉让您久等", ((Comment) list.getRefreshableView().getAdapter().getItem(2)).getReply());
		assertEquals("抱歉让您久等", server.state().getJSONArray("comments").getJSONObject(1).getString("reply"));
	}

	@Test
	public void webBridgeAnswersTheLoggedInShop() throws Exception {
		login();
		Activity web = Robolectric.buildActivity(WebActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", server.url() + "/order/T1")).setup().get();
		Object bridge = shadowOf((WebView) web.findViewById(R.id.webview)).getJavascriptInterface("ScjJsBridge");
		Method getAppParam = bridge.getClass().getMethod("getAppParam", String.class);
		getAppParam.setAccessible(true);
		assertEquals("sp1001", getAppParam.invoke(bridge, "spId"));
		assertEquals(app.getSessionId(), getAppParam.invoke(bridge, "sid"));
	}
}
