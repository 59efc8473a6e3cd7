/*
 * Checks the request layer on its own, without screens. A request is signed and posted to the fake
 * server and its JSON reply reaches the handler; a server error with code 40 ends in exactly one
 * toast carrying the server's message; and the signature depends on the keys, values and secret
 * but not on key order or an existing sign entry.
 */
package com.torrotor.mobile.shop.scj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.torrotor.mobile.shop.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.shop.scj.http.request.core.GetShopTransRequest;
import com.torrotor.mobile.shop.scj.http.request.core.SubmitPlanRequest;
import com.torrotor.mobile.shop.scj.utils.SignUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RequestLayerTest extends AppTestSupport {

	@Test
	public void requestIsSignedAndPostedToTheServerFromTheSettings() throws Exception {
		final JSONObject[] reply = new JSONObject[1];
		// The handler's onSuccess stores the parsed reply in a one-slot array, since the lambda
		// passed to waitFor can only read effectively final locals.
		new GetShopTransRequest(new MyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				reply[0] = response;
			}
		}, "sp1001", "", 0).sendResquest();
		waitFor(() -> reply[0] != null);
		// The key is spelled banlance because that is the name the reply uses.
		assertEquals("1200.00", reply[0].getString("banlance"));
		assertEquals(3, reply[0].getJSONArray("list").length());
	}

	@Test
	public void code40ShowsOnlyTheServersMessage() throws Exception {
		login();
		// Submits an empty item list for r100, which already has plan p100, so the server answers
		// with its code-40 refusal.
		SubmitPlanRequest request = new SubmitPlanRequest(app, "[]", "0.0", "D01-3", "r100");
		request.setResponseHandler(new MyJsonHttpResponseHandler());
		request.sendResquest();
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		// The extra wait after the first toast gives a possible second toast time to appear, so
		// the count of 1 really rules it out.
		waitFor(() -> true, 300);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("已提交过方案", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signIgnoresKeyOrderAndTheSignItselfButNotValues() {
		Map<String, String> a = new LinkedHashMap<String, String>();
		a.put("method", "account.login");
		a.put("mobileNO", "13800000000");
		Map<String, String> b = new LinkedHashMap<String, String>();
		b.put("mobileNO", "13800000000");
		b.put("method", "account.login");
		b.put("sign", "old");
		// Map b lists the same pairs in the other order and adds a stale sign entry, and must
		// still produce the same signature as map a.
		assertEquals(SignUtils.sign(a, "s"), SignUtils.sign(b, "s"));
		Map<String, String> c = new HashMap<String, String>(a);
		c.put("mobileNO", "13800000001");
		assertNotEquals(SignUtils.sign(a, "s"), SignUtils.sign(c, "s"));
		assertNotEquals(SignUtils.sign(a, "s"), SignUtils.sign(a, "t"));
		// Forty uppercase hex digits encode a 20-byte digest.
		assertTrue(SignUtils.sign(a, "s").matches("[0-9A-F]{40}"));
	}
}
