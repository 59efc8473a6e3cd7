/*
 * Stand-in for the shop's API server, which can't be had here: a small working replacement on
 * the JDK's HttpServer, bound to 127.0.0.1. It serves every method the app's request classes
 * send through POST /router (checking appKey and sign as the app makes them), the image-upload
 * host (POST /upload: token, file -> {"key"}) and the stored files (GET /files/<key>). Its state
 * is kept in memory, seeded from a JSON data file (stub/shop-data.json unless another is given),
 * and every answer is computed from that state and the request.
 *
 * Alone: java -cp <classpath> stub.ShopApiServer [port] [data.json]
 */
package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torrotor.mobile.shop.scj.utils.SignUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class ShopApiServer {

	static final String APP_KEY = "YOUR_APP_KEY";
	static final String APP_SECRET = "YOUR_APP_SECRET";
	static final String PAY_APP_SECRET = "YOUR_PAY_APP_SECRET";
	static final int PAGE_SIZE = 10;

	/** An answer other than success: HTTP 400 with the body the app's handlers read. */
	static class ApiError extends Exception {
		final int code;
		final String subCode;

		ApiError(int code, String message, String subCode) {
			super(message);
			this.code = code;
			this.subCode = subCode;
		}
	}

	private final HttpServer server;
	private final JSONObject db;
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, String> authCodes = new HashMap<String, String>();
	private final Map<String, String> checkCodes = new HashMap<String, String>();
	private final Map<String, Long> uploadTokens = new HashMap<String, Long>();
	private final List<String> calls = new ArrayList<String>();
	private final Random random = new Random();
	private int serial;

	public ShopApiServer(int port, InputStream data) throws IOException {
		db = JSON.parseObject(new String(readAll(data), StandardCharsets.UTF_8));
		JSONObject seedFiles = db.getJSONObject("files");
		if (seedFiles != null) {
			for (String key : seedFiles.keySet()) {
				files.put(key, Base64.getDecoder().decode(seedFiles.getString(key)));
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/router", ex -> handle(ex, () -> router(formParams(ex))));
		server.createContext("/upload", ex -> handle(ex, () -> upload(ex)));
		server.createContext("/files/", ex -> {
			byte[] body = files.get(ex.getRequestURI().getPath().substring("/files/".length()));
			send(ex, body == null ? 404 : 200, body == null ? new byte[0] : body, "application/octet-stream");
		});
		server.start();
	}

	/** Starts a server on a free port with the seed data. */
	public static ShopApiServer start() throws IOException {
		return new ShopApiServer(0, ShopApiServer.class.getResourceAsStream("/stub/shop-data.json"));
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		InputStream data = args.length > 1 ? new FileInputStream(args[1])
				: ShopApiServer.class.getResourceAsStream("/stub/shop-data.json");
		System.out.println("shop API server at " + new ShopApiServer(port, data).url());
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The state as it stands, for a look at what the app changed. */
	public synchronized JSONObject state() {
		return db;
	}

	/** The verification code last sent to a phone or a shop, as the SMS would carry it. */
	public synchronized String sentCode(String to) {
		return checkCodes.get(to);
	}

	public synchronized byte[] file(String key) {
		return files.get(key);
	}

	/** The methods called so far, in order. */
	public synchronized List<String> calls() {
		return new ArrayList<String>(calls);
	}

	/** Drops every session, as when they expire. */
	public synchronized void expireSessions() {
		sessions.clear();
	}

	interface Call {
		JSONObject run() throws ApiError, IOException;
	}

	private void handle(HttpExchange ex, Call call) throws IOException {
		JSONObject body;
		int status = 200;
		try {
			synchronized (this) {
				body = call.run();
			}
		} catch (ApiError e) {
			status = 400;
			body = new JSONObject(true);
			body.put("code", e.code);
			body.put("message", e.getMessage());
			if (e.subCode != null) {
				JSONObject sub = new JSONObject();
				sub.put("code", e.subCode);
				sub.put("message", e.getMessage());
				JSONArray subs = new JSONArray();
				subs.add(sub);
				body.put("subErrors", subs);
			}
		} catch (RuntimeException e) {
			status = 500;
			body = new JSONObject();
			body.put("code", 1);
			body.put("message", String.valueOf(e));
		}
		send(ex, status, body.toJSONString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
	}

	private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try (in) {
			return in.readAllBytes();
		}
	}

	private static Map<String, String> formParams(HttpExchange ex) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		String raw = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
		if (ex.getRequestURI().getRawQuery() != null) {
			raw = ex.getRequestURI().getRawQuery() + "&" + raw;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	// ---- the router ----

	private JSONObject router(Map<String, String> p) throws ApiError {
		String method = p.get("method");
		calls.add(method);
		if (p.get("sign") == null) {
			throw new ApiError(24, "missing sign", null);
		}
		if (method == null) {
			throw new ApiError(26, "missing method", null);
		}
		Map<String, String> signed = new HashMap<String, String>(p);
		signed.remove("sign");
		String secret = "order.paymoney.get".equals(method) ? PAY_APP_SECRET : APP_SECRET;
		if (!APP_KEY.equals(p.get("appKey")) || !SignUtils.sign(signed, secret).equals(p.get("sign"))) {
			throw new ApiError(25, "invalid sign", null);
		}
		if (p.get("timestamp") == null || p.get("v") == null) {
			throw new ApiError(32, "missing timestamp or v", null);
		}
		if (p.containsKey("sessionId") && !sessions.containsKey(p.get("sessionId"))) {
			throw new ApiError(21, "session expired", null);
		}
		switch (method + "@" + p.get("v")) {
		case "account.login@1.0": return login(p);
		case "account.autoLogin@1.0": return autoLogin(p);
		case "account.logout@1.0": return ok();
		case "account.checkCode.get@1.0":
		case "account.voiceCheckCode.get@1.0": return registerCode(p);
		case "account.register.step1@1.0": return registerStep1(p);
		case "account.register.step2@1.1": return registerStep2(p);
		case "account.password.apply@1.0": return passwordApply(p);
		case "account.password.reset@1.0": return passwordReset(p);
		case "account.password.update@1.0": return passwordUpdate(p);
		case "account.token.update@1.0": sessionAccount(p).put("pushToken", need(p, "token")); return ok();
		case "account.uptoken.get@1.0": return uptoken();
		case "app.data.update@1.0": return appData(p);
		case "app.index.get@1.0": return appIndex(p);
		case "sp.trans.get@1.0": return trans(p);
		case "cash.list.get@1.0": return page(shopList(p, "cashes"), p, false);
		case "sms.code.get@1.0":
		case "cash.voiceCheckCode.get@1.0": sendCode(need(p, "spId")); return ok();
		case "sp.banlance.get@1.0": return balance(p);
		case "sp.cash.submit@1.0": return cashSubmit(p);
		case "msg.list.get@1.0": return messages(p);
		case "msg.unreadcount.get@1.0": return unreadCount(p);
		case "order.list.get@1.0":
		case "order.list.get@1.1": return orders(p);
		case "order.detail.get@1.0": return orderDetail(p);
		case "order.paymoney.get@1.1": throw new ApiError(33, "服务不存在", "isv.service-not-exist:serviceId");
		case "plan.list.get@1.1": return planList(p);
		case "plan.request.get@1.0": return planGet(p);
		case "plan.request.view@1.0": return planView(p);
		case "plan.request.submit@1.0": return planSubmit(p);
		case "plan.request.update@1.0": return planUpdate(p);
		case "plan.request.delete@1.0": return planDelete(p);
		case "core.im.req.get@1.0": return imRequirement(p);
		case "service.code.check@1.1": return serviceCheck(p);
		case "service.code.submit@1.1": return serviceSubmit(p);
		case "sp.info.get@1.0": return shopInfo(p);
		case "sp.info.update@1.0": return shopInfoUpdate(p);
		case "sp.certfile.get@1.0": return certFile(p);
		case "sp.certfile.update@1.1": return certFileUpdate(p);
		case "sp.comment.get@1.0": return comments(p);
		case "sp.comment.update@1.0": return commentReply(p);
		case "vip.channel.get@1.0": return channel(p);
		case "vip.channel.bind@1.0": return channelBind(p);
		case "vip.qrcode.check@1.0": return qrcodeCheck(p);
		case "vip.share.get@1.0": return share(p);
		default: throw new ApiError(27, "no such method " + method + " " + p.get("v"), null);
		}
	}

	private static String need(Map<String, String> p, String key) throws ApiError {
		String value = p.get(key);
		if (value == null) {
			throw new ApiError(32, "missing " + key, null);
		}
		return value;
	}

	private static JSONObject ok() {
		JSONObject o = new JSONObject();
		o.put("successful", true);
		return o;
	}

	private static ApiError business(String subCode, String message) {
		return new ApiError(9, message, subCode);
	}

	private String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private String picHost() {
		return url() + "/files/";
	}

	private JSONArray array(String name) {
		JSONArray a = db.getJSONArray(name);
		if (a == null) {
			a = new JSONArray();
			db.put(name, a);
		}
		return a;
	}

	private JSONObject find(String array, String key, String value) {
		for (Object o : array(array)) {
			if (value != null && value.equals(((JSONObject) o).getString(key))) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	private String nextId(String prefix) {
		return prefix + System.currentTimeMillis() + (++serial);
	}

	// ---- accounts and sessions ----

	private JSONObject account(String mobile) {
		return find("accounts", "mobileNO", mobile);
	}

	private JSONObject shopAccount(String spId) throws ApiError {
		for (Object o : array("accounts")) {
			JSONObject shop = ((JSONObject) o).getJSONObject("shop");
			if (shop != null && shop.getString("spId").equals(spId)) {
				return (JSONObject) o;
			}
		}
		throw new ApiError(33, "店铺不存在", "isv.sp-not-exist:spId");
	}

	private JSONObject sessionAccount(Map<String, String> p) throws ApiError {
		return account(sessions.get(need(p, "sessionId")));
	}

	private JSONObject sessionShop(Map<String, String> p) throws ApiError {
		JSONObject shop = sessionAccount(p).getJSONObject("shop");
		if (shop == null) {
			throw business("isv.account-service-error:sp_not_exists", "账号下还没有店铺");
		}
		return shop;
	}

	private JSONObject loginReply(JSONObject account) throws ApiError {
		JSONObject shop = account.getJSONObject("shop");
		if (shop == null) {
			throw business("isv.account-service-error:sp_not_exists", "账号下还没有店铺");
		}
		String sessionId = UUID.randomUUID().toString();
		String authCode = UUID.randomUUID().toString();
		sessions.put(sessionId, account.getString("mobileNO"));
		authCodes.put(authCode, account.getString("mobileNO"));
		JSONObject r = new JSONObject();
		r.put("sessionId", sessionId);
		r.put("authCode", authCode);
		for (String key : new String[] { "spNm", "spId", "cover", "spStatus", "score", "lat", "lng" }) {
			r.put(key, shop.get(key));
		}
		r.put("cityId", shop.get("city"));
		r.put("uid", account.get("uid"));
		r.put("picHost", picHost());
		return r;
	}

	private JSONObject login(Map<String, String> p) throws ApiError {
		JSONObject account = account(need(p, "mobileNO"));
		if (account == null || account.getString("password") == null) {
			throw business("isv.account-service-error:unactived", "用户不存在");
		}
		if (!account.getString("password").equals(need(p, "password"))) {
			throw business("isv.account-service-error:password", "密码错误");
		}
		return loginReply(account);
	}

	private JSONObject autoLogin(Map<String, String> p) throws ApiError {
		String mobile = authCodes.get(need(p, "authCode"));
		if (mobile == null) {
			throw business("isv.account-service-error:authCode", "授权码无效，请重新登录");
		}
		return loginReply(account(mobile));
	}

	private String sendCode(String to) {
		String code = String.format("%04d", random.nextInt(10000));
		checkCodes.put(to, code);
		return code;
	}

	private void checkCode(String to, String code, String subCode) throws ApiError {
		if (code == null || !code.equals(checkCodes.get(to))) {
			throw business(subCode, "验证码错误");
		}
		checkCodes.remove(to);
	}

	private static String mobile(Map<String, String> p) throws ApiError {
		String mobile = need(p, "mobileNO").trim();
		if (!mobile.matches("1\\d{10}")) {
			throw new ApiError(33, "手机号错误", "isv.invalid-paramete:mobileNO");
		}
		return mobile;
	}

	private JSONObject registerCode(Map<String, String> p) throws ApiError {
		String mobile = mobile(p);
		JSONObject account = account(mobile);
		if (account != null && account.getString("password") != null) {
			throw business("isv.account-service-error:actived", "已注册");
		}
		sendCode(mobile);
		return ok();
	}

	private static void checkPassword(String password) throws ApiError {
		if (password.length() < 6 || password.length() > 19) {
			throw new ApiError(33, "密码不合法", "isv.invalid-paramete:password");
		}
	}

	private JSONObject registerStep1(Map<String, String> p) throws ApiError {
		String mobile = mobile(p);
		checkCode(mobile, p.get("checkCode"), "isv.account-service-error:checkcode");
		checkPassword(need(p, "password"));
		JSONObject account = new JSONObject();
		account.put("mobileNO", mobile);
		account.put("password", p.get("password"));
		account.put("uid", nextId("u"));
		array("accounts").add(account);
		return ok();
	}

	private JSONObject registerStep2(Map<String, String> p) throws ApiError {
		JSONObject account = account(mobile(p));
		if (account == null || !need(p, "password").equals(account.getString("password"))) {
			throw business("isv.account-service-error:password", "密码错误");
		}
		if (account.getJSONObject("shop") != null) {
			throw business("isv.account-service-error:sp_exists", "账号下已存在店铺");
		}
		JSONObject shop = new JSONObject();
		for (String key : new String[] { "spNm", "province", "city", "area", "spAddr", "lng", "lat", "phone", "stTime",
				"etTime", "supportCarBrand", "supportBsts", "cover" }) {
			shop.put(key, need(p, key));
		}
		shop.put("envPic", list(p.get("envPic")));
		shop.put("spId", nextId("sp"));
		shop.put("spStatus", 0);
		shop.put("score", "0");
		shop.put("isEdit", 1);
		shop.put("balance", "0.00");
		JSONObject cert = new JSONObject();
		cert.put("bisLicNO", need(p, "bisLicNO"));
		cert.put("bisLicPic", need(p, "bisLicPic"));
		cert.put("certPic", p.get("certPic") == null ? "" : p.get("certPic"));
		shop.put("cert", cert);
		account.put("shop", shop);
		return loginReply(account);
	}

	private static JSONArray list(String commaList) {
		JSONArray a = new JSONArray();
		if (commaList != null) {
			for (String s : commaList.split(",")) {
				if (!s.isEmpty()) {
					a.add(s);
				}
			}
		}
		return a;
	}

	private JSONObject passwordApply(Map<String, String> p) throws ApiError {
		String mobile = mobile(p);
		if (account(mobile) == null) {
			throw business("isv.account-service-error:unactived", "用户不存在");
		}
		sendCode(mobile);
		return ok();
	}

	private JSONObject passwordReset(Map<String, String> p) throws ApiError {
		String mobile = mobile(p);
		checkCode(mobile, p.get("checkCode"), "isv.account-service-error:checkcode");
		checkPassword(need(p, "password"));
		account(mobile).put("password", p.get("password"));
		return ok();
	}

	private JSONObject passwordUpdate(Map<String, String> p) throws ApiError {
		JSONObject account = sessionAccount(p);
		if (!account.getString("password").equals(p.get("origPwd"))) {
			throw business("isv.account-service-error:origPwd_unMatch", "旧密码不匹配");
		}
		checkPassword(need(p, "newPwd"));
		account.put("password", p.get("newPwd"));
		return ok();
	}

	private JSONObject uptoken() {
		String token = UUID.randomUUID().toString();
		long expires = System.currentTimeMillis() + 3600 * 1000L;
		uploadTokens.put(token, expires);
		JSONObject r = new JSONObject();
		r.put("uptoken", token);
		r.put("expires", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(expires)));
		return r;
	}

	// ---- upload host ----

	private JSONObject upload(HttpExchange ex) throws ApiError, IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (at < 0) {
			throw new ApiError(400, "multipart expected", null);
		}
		Map<String, byte[]> parts = multipart(readAll(ex.getRequestBody()), ("--" + type.substring(at + 9)).getBytes(StandardCharsets.ISO_8859_1));
		byte[] token = parts.get("token");
		Long expires = token == null ? null : uploadTokens.get(new String(token, StandardCharsets.UTF_8));
		if (expires == null || expires < System.currentTimeMillis()) {
			throw new ApiError(401, "invalid token", null);
		}
		byte[] file = parts.get("file");
		if (file == null || file.length == 0) {
			throw new ApiError(400, "file is empty", null);
		}
		String key = "up" + UUID.randomUUID().toString().replace("-", "");
		files.put(key, file);
		JSONObject r = new JSONObject();
		r.put("key", key);
		return r;
	}

	private static Map<String, byte[]> multipart(byte[] body, byte[] boundary) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		int start = indexOf(body, boundary, 0);
		while (start >= 0) {
			int headersStart = start + boundary.length + 2;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			int next = indexOf(body, boundary, headersStart);
			if (headersEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			int nameAt = headers.indexOf("name=\"");
			if (nameAt >= 0) {
				String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
				byte[] value = new byte[Math.max(0, next - 2 - (headersEnd + 4))];
				System.arraycopy(body, headersEnd + 4, value, 0, value.length);
				parts.put(name, value);
			}
			start = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ---- app, index, money ----

	private JSONObject appData(Map<String, String> p) {
		JSONObject app = db.getJSONObject("app");
		JSONObject r = new JSONObject();
		r.put("serviceDbVer", app.getString("serviceDbVer"));
		r.put("appVer", app.getString("appVer"));
		if (!app.getString("serviceDbVer").equals(p.get("serviceDbVer"))) {
			r.put("serviceDbUrl", picHost() + app.getString("serviceDb"));
		}
		if (!app.getString("appVer").equals(p.get("appVer"))) {
			r.put("appDownUrl", picHost() + app.getString("appPackage"));
			r.put("upt", app.getString("upt"));
			r.put("forced", app.getString("forced"));
		}
		return r;
	}

	private JSONArray shopList(Map<String, String> p, String name) throws ApiError {
		String spId = need(p, "spId");
		JSONArray r = new JSONArray();
		for (Object o : array(name)) {
			if (spId.equals(((JSONObject) o).getString("spId"))) {
				r.add(o);
			}
		}
		return r;
	}

	/** Counts and sums the shop's incoming transactions (transType 1) today and this month. */
	private void putIncome(JSONObject r, String spId) throws ApiError {
		String today = now().substring(0, 10);
		int dayCount = 0, monthCount = 0;
		BigDecimal daySum = BigDecimal.ZERO, monthSum = BigDecimal.ZERO;
		for (Object o : array("transactions")) {
			JSONObject t = (JSONObject) o;
			if (spId.equals(t.getString("spId")) && t.getIntValue("transType") == 1) {
				String created = t.getString("created");
				if (created.startsWith(today.substring(0, 7))) {
					monthCount++;
					monthSum = monthSum.add(new BigDecimal(t.getString("money")));
					if (created.startsWith(today)) {
						dayCount++;
						daySum = daySum.add(new BigDecimal(t.getString("money")));
					}
				}
			}
		}
		r.put("currentDayOrderCount", String.valueOf(dayCount));
		r.put("currentDayIncomeSum", daySum.toPlainString());
		r.put("currentMonthOrderCount", String.valueOf(monthCount));
		r.put("currentMonthIncomeSum", monthSum.toPlainString());
	}

	private JSONObject appIndex(Map<String, String> p) throws ApiError {
		JSONObject r = new JSONObject();
		r.put("picUrl", picHost());
		putIncome(r, need(p, "spId"));
		JSONArray acts = new JSONArray();
		String cityId = p.get("cityId");
		for (Object o : array("acts")) {
			JSONObject act = (JSONObject) o;
			if (act.getString("cityId") == null || act.getString("cityId").equals(cityId)) {
				acts.add(act);
			}
		}
		r.put("actList", acts);
		return r;
	}

	/**
	 * A page of items newest first: sort "2" gives the items older than created, sort "1" those
	 * newer than created, any other sort the newest. With byPage, the page number is pageNO instead.
	 */
	private JSONObject page(List<Object> items, Map<String, String> p, boolean byPage) {
		List<Object> sorted = new ArrayList<Object>(items);
		sorted.sort((a, b) -> ((JSONObject) b).getString("created").compareTo(((JSONObject) a).getString("created")));
		int from = 0;
		if (byPage) {
			from = Integer.parseInt(p.get("pageNO")) * PAGE_SIZE;
		} else if ("2".equals(p.get("sort")) && p.get("created") != null && !p.get("created").isEmpty()) {
			while (from < sorted.size() && ((JSONObject) sorted.get(from)).getString("created").compareTo(p.get("created")) >= 0) {
				from++;
			}
		}
		int to = Math.min(sorted.size(), from + PAGE_SIZE);
		if ("1".equals(p.get("sort")) && p.get("created") != null && !p.get("created").isEmpty()) {
			to = 0;
			while (to < Math.min(sorted.size(), PAGE_SIZE) && ((JSONObject) sorted.get(to)).getString("created").compareTo(p.get("created")) > 0) {
				to++;
			}
		}
		JSONObject r = new JSONObject();
		r.put("list", new JSONArray(from < to ? sorted.subList(from, to) : new ArrayList<Object>()));
		r.put("hasMore", to < sorted.size());
		return r;
	}

	private JSONObject trans(Map<String, String> p) throws ApiError {
		JSONObject r = page(shopList(p, "transactions"), p, false);
		r.put("banlance", shopAccount(p.get("spId")).getJSONObject("shop").getString("balance"));
		putIncome(r, p.get("spId"));
		return r;
	}

	private JSONObject balance(Map<String, String> p) throws ApiError {
		JSONObject bank = (JSONObject) shopAccount(need(p, "spId")).getJSONObject("shop").getJSONObject("bank").clone();
		bank.put("smsCode", "");
		JSONObject r = new JSONObject();
		r.put("spBanlance", bank);
		return r;
	}

	private JSONObject cashSubmit(Map<String, String> p) throws ApiError {
		JSONObject shop = sessionShop(p);
		checkCode(shop.getString("spId"), p.get("checkCode"), "isv.core-service-error:checkcode");
		for (Object o : shopList(Map.of("spId", shop.getString("spId")), "cashes")) {
			if (((JSONObject) o).getIntValue("status") == 0) {
				throw business("isv.core-service-error:exists_cash", "你有未处理的提现申请");
			}
		}
		BigDecimal fee = new BigDecimal(need(p, "fee"));
		BigDecimal balance = new BigDecimal(shop.getString("balance"));
		if (fee.signum() <= 0 || fee.compareTo(balance) > 0) {
			throw business("isv.core-service-error:cash_over", "提现金额超过余额");
		}
		shop.put("balance", balance.subtract(fee).setScale(2).toPlainString());
		JSONObject bank = shop.getJSONObject("bank");
		bank.put("bankAccount", need(p, "bankAccount"));
		bank.put("bankNm", need(p, "bankNm"));
		bank.put("bankAccountNm", need(p, "bankAccountNm"));
		JSONObject cash = new JSONObject();
		cash.put("spId", shop.getString("spId"));
		cash.put("created", now());
		cash.put("status", 0);
		cash.put("price", fee.toPlainString());
		cash.put("scjMark", "");
		array("cashes").add(cash);
		addTransaction(shop.getString("spId"), 2, "提现", fee.toPlainString(), "");
		return ok();
	}

	private void addTransaction(String spId, int type, String content, String money, String tradeCode) {
		JSONObject t = new JSONObject();
		t.put("transId", nextId("t"));
		t.put("transSeq", t.getString("transId"));
		t.put("transType", type);
		t.put("spId", spId);
		t.put("content", content);
		t.put("money", money);
		t.put("created", now());
		t.put("tradeCode", tradeCode);
		t.put("secToken", "");
		array("transactions").add(t);
	}

	private void credit(String spId, String amount, String content, String tradeCode) throws ApiError {
		JSONObject shop = shopAccount(spId).getJSONObject("shop");
		shop.put("balance", new BigDecimal(shop.getString("balance")).add(new BigDecimal(amount)).setScale(2).toPlainString());
		addTransaction(spId, 1, content, amount, tradeCode);
	}

	// ---- messages ----

	private JSONObject messages(Map<String, String> p) throws ApiError {
		List<Object> of = new ArrayList<Object>();
		for (Object o : shopList(p, "messages")) {
			if (((JSONObject) o).getString("msgType").equals(p.get("msgType"))) {
				of.add(o);
			}
		}
		JSONObject r = page(of, p, false);
		for (Object o : r.getJSONArray("list")) {
			((JSONObject) o).put("status", 1);
		}
		return r;
	}

	private JSONObject unreadCount(Map<String, String> p) throws ApiError {
		int count = 0;
		for (Object o : shopList(p, "messages")) {
			if (((JSONObject) o).getIntValue("status") == 0) {
				count++;
			}
		}
		JSONObject r = new JSONObject();
		r.put("count", count);
		return r;
	}

	// ---- orders and plans ----

	private JSONObject orders(Map<String, String> p) throws ApiError {
		List<Object> of = new ArrayList<Object>();
		int queryType = p.get("queryType") == null ? 0 : Integer.parseInt(p.get("queryType"));
		for (Object o : shopList(p, "orders")) {
			if (queryType == 0 || ((JSONObject) o).getIntValue("status") == queryType) {
				of.add(o);
			}
		}
		JSONObject r = page(of, p, false);
		r.put("url", picHost());
		r.put("hostUrl", url() + "/order/");
		return r;
	}

	private JSONObject requirement(String reqId) throws ApiError {
		JSONObject req = find("requirements", "reqId", reqId);
		if (req == null || req.getBooleanValue("deleted")) {
			throw new ApiError(33, "没有查询到需求信息", "isv.req-not-exist:invalid-planId");
		}
		return req;
	}

	private JSONObject plan(String planId) throws ApiError {
		JSONObject plan = find("plans", "planId", planId);
		if (plan == null) {
			throw new ApiError(33, "没有查询到需求信息", "isv.req-not-exist:invalid-planId");
		}
		return plan;
	}

	private JSONObject orderDetail(Map<String, String> p) throws ApiError {
		JSONObject order = find("orders", "tradeCode", need(p, "tradeCode"));
		if (order == null) {
			throw new ApiError(33, "订单不存在", "isv.order-not-exist:tradeCode");
		}
		JSONObject r = planView(Map.of("reqId", order.getString("reqId"), "planId", order.getString("planId")));
		for (String key : new String[] { "tradeCode", "created", "status", "source", "planId" }) {
			r.put(key, order.get(key));
		}
		return r;
	}

	private JSONObject shopPlan(String reqId, String spId) {
		for (Object o : array("plans")) {
			JSONObject plan = (JSONObject) o;
			if (reqId.equals(plan.getString("reqId")) && spId.equals(plan.getString("spId"))) {
				return plan;
			}
		}
		return null;
	}

	private JSONObject planList(Map<String, String> p) throws ApiError {
		List<Object> open = new ArrayList<Object>();
		for (Object o : array("requirements")) {
			JSONObject req = (JSONObject) o;
			if (!req.getBooleanValue("deleted") && shopPlan(req.getString("reqId"), need(p, "spId")) == null) {
				open.add(req);
			}
		}
		return page(open, p, false);
	}

	private JSONObject planGet(Map<String, String> p) throws ApiError {
		JSONObject req = requirement(need(p, "reqId"));
		JSONObject r = new JSONObject();
		r.put("reqList", req.getJSONArray("reqList"));
		JSONObject plan = shopPlan(req.getString("reqId"), need(p, "spId"));
		r.put("planList", plan == null ? new JSONArray() : plan.getJSONArray("items"));
		for (String key : new String[] { "serviceTime", "voice", "sec" }) {
			r.put(key, req.get(key));
		}
		return r;
	}

	private JSONObject planView(Map<String, String> p) throws ApiError {
		JSONObject req = requirement(need(p, "reqId"));
		JSONObject plan = plan(need(p, "planId"));
		JSONObject r = new JSONObject();
		for (String key : new String[] { "brandNm", "seriesNm", "modelNm", "carModel", "reqUserId", "serviceTime", "voice", "sec", "reqList" }) {
			r.put(key, req.get(key));
		}
		r.put("totalFee", plan.getString("totalFee"));
		r.put("planList", plan.getJSONArray("items"));
		return r;
	}

	private JSONObject planSubmit(Map<String, String> p) throws ApiError {
		JSONObject shop = sessionShop(p);
		JSONObject req = requirement(need(p, "reqId"));
		if (shopPlan(req.getString("reqId"), shop.getString("spId")) != null) {
			throw new ApiError(40, "已提交过方案", "isv.plan-service-error:plan_exists");
		}
		JSONObject plan = new JSONObject();
		plan.put("planId", nextId(""));
		plan.put("reqId", req.getString("reqId"));
		plan.put("spId", shop.getString("spId"));
		fillPlan(plan, p);
		array("plans").add(plan);
		JSONObject r = ok();
		r.put("planId", plan.getString("planId"));
		return r;
	}

	private static void fillPlan(JSONObject plan, Map<String, String> p) throws ApiError {
		plan.put("items", JSON.parseArray(need(p, "items")));
		plan.put("totalFee", need(p, "totalFee"));
		plan.put("carModel", need(p, "carModel"));
	}

	private JSONObject planUpdate(Map<String, String> p) throws ApiError {
		JSONObject plan = plan(need(p, "planId"));
		if (!plan.getString("spId").equals(sessionShop(p).getString("spId"))) {
			throw new ApiError(33, "没有查询到需求信息", "isv.req-not-exist:invalid-planId");
		}
		fillPlan(plan, p);
		return ok();
	}

	private JSONObject planDelete(Map<String, String> p) throws ApiError {
		sessionShop(p);
		requirement(need(p, "reqId")).put("deleted", true);
		return ok();
	}

	private JSONObject imRequirement(Map<String, String> p) throws ApiError {
		JSONObject plan = plan(need(p, "planId"));
		JSONObject r = planView(Map.of("reqId", plan.getString("reqId"), "planId", plan.getString("planId")));
		r.put("reqId", plan.getString("reqId"));
		return r;
	}

	// ---- service codes ----

	private JSONObject serviceCode(Map<String, String> p) throws ApiError {
		JSONObject code = find("serviceCodes", "serviceCode", need(p, "orderServiceCode").replace(" ", ""));
		if (code == null) {
			throw new ApiError(33, "服务验证码不存在", "isv.service-not-exist:invalid-serviceCode");
		}
		return code;
	}

	private JSONObject serviceCheck(Map<String, String> p) throws ApiError {
		JSONObject code = serviceCode(p);
		if (!code.getString("spId").equals(need(p, "spId"))) {
			throw business("isv.core-service-error:invalid-serviceCode", "非法的服务验证码");
		}
		if (code.getBooleanValue("used")) {
			throw business("isv.core-service-error:order_status_error", "订单状态不是已支付状态");
		}
		JSONObject r = new JSONObject();
		for (String key : new String[] { "tradeCode", "title", "description", "img", "serviceCode", "p2", "totalFee", "source", "created" }) {
			r.put(key, code.get(key));
		}
		r.put("url", picHost());
		return r;
	}

	private JSONObject serviceSubmit(Map<String, String> p) throws ApiError {
		JSONObject shop = sessionShop(p);
		JSONObject code = serviceCode(p);
		if (!code.getString("spId").equals(shop.getString("spId"))) {
			throw business("isv.core-service-error:invalid-serviceCode", "非法的服务验证码");
		}
		if (code.getBooleanValue("used")) {
			throw business("isv.core-service-error:order_status_error", "订单状态不是已支付状态");
		}
		code.put("used", true);
		credit(shop.getString("spId"), code.getString("spFee"), code.getString("title"), code.getString("tradeCode"));
		JSONObject r = new JSONObject();
		r.put("successful", "true");
		r.put("spFee", code.getString("spFee"));
		return r;
	}

	// ---- the shop's profile ----

	private JSONObject shopInfo(Map<String, String> p) throws ApiError {
		JSONObject shop = shopAccount(need(p, "spId")).getJSONObject("shop");
		JSONObject sp = new JSONObject();
		for (String key : new String[] { "spNm", "cover", "phone", "province", "city", "area", "spAddr", "lng", "lat",
				"supportCarBrand", "supportBsts", "stTime", "etTime", "isEdit" }) {
			sp.put(key, shop.get(key));
		}
		JSONObject r = new JSONObject();
		r.put("sp", sp);
		r.put("envPic", shop.getJSONArray("envPic").toJSONString());
		return r;
	}

	private JSONObject shopInfoUpdate(Map<String, String> p) throws ApiError {
		JSONObject shop = shopAccount(need(p, "spId")).getJSONObject("shop");
		if (need(p, "spNm").trim().isEmpty() || p.get("spNm").length() > 30) {
			throw new ApiError(33, "店铺名称长度不符", "isv.invalid-paramete:spNm");
		}
		for (String key : new String[] { "spNm", "province", "city", "area", "spAddr", "lat", "lng", "phone", "stTime",
				"etTime", "supportCarBrand", "supportBsts", "cover" }) {
			shop.put(key, need(p, key));
		}
		shop.put("envPic", list(p.get("envPic")));
		shop.put("spStatus", 0);
		return ok();
	}

	private JSONObject certFile(Map<String, String> p) throws ApiError {
		JSONObject shop = shopAccount(need(p, "spId")).getJSONObject("shop");
		JSONObject r = (JSONObject) shop.getJSONObject("cert").clone();
		r.put("spId", shop.getString("spId"));
		r.put("isEdit", shop.getIntValue("isEdit"));
		return r;
	}

	private JSONObject certFileUpdate(Map<String, String> p) throws ApiError {
		JSONObject shop = shopAccount(need(p, "spId")).getJSONObject("shop");
		if (need(p, "bisLicNO").trim().length() < 6) {
			throw new ApiError(33, "营业执照注册号长度不符", "isv.invalid-paramete:bisLicNO");
		}
		JSONObject cert = shop.getJSONObject("cert");
		cert.put("bisLicNO", p.get("bisLicNO"));
		cert.put("bisLicPic", need(p, "bisLicPic"));
		cert.put("certPic", need(p, "certPic"));
		shop.put("spStatus", 0);
		return ok();
	}

	// ---- reviews ----

	private JSONObject comments(Map<String, String> p) throws ApiError {
		if (!sessionShop(p).getString("spId").equals(need(p, "spId"))) {
			throw new ApiError(33, "店铺不存在", "isv.sp-not-exist:spId");
		}
		int condition = Integer.parseInt(need(p, "queryCondition"));
		List<Object> of = new ArrayList<Object>();
		for (Object o : shopList(p, "comments")) {
			JSONObject c = (JSONObject) o;
			boolean replied = c.getString("reply") != null && !c.getString("reply").isEmpty();
			if (condition == 0 || (condition == 1 && c.getIntValue("score") <= 2) || (condition == 2 && !replied)) {
				of.add(c);
			}
		}
		need(p, "pageNO");
		return page(of, p, true);
	}

	private JSONObject commentReply(Map<String, String> p) throws ApiError {
		JSONObject shop = sessionShop(p);
		JSONObject comment = find("comments", "tradeCode", need(p, "tradeCode"));
		if (comment == null || !comment.getString("spId").equals(shop.getString("spId"))) {
			throw new ApiError(33, "评价不存在", "isv.comment-not-exist:tradeCode");
		}
		if (need(p, "reply").trim().isEmpty()) {
			throw new ApiError(33, "回复不能为空", "isv.invalid-paramete:reply");
		}
		comment.put("reply", p.get("reply"));
		JSONObject r = new JSONObject();
		r.put("successful", "true");
		return r;
	}

	// ---- VIP cards ----

	private JSONObject channelReply(JSONObject channel) {
		JSONObject r = new JSONObject();
		r.put("qrUrl", url() + "/vip/" + channel.getString("snum"));
		r.put("saleCntUrl", url() + "/vip/" + channel.getString("snum") + "/sales");
		return r;
	}

	private JSONObject channel(Map<String, String> p) throws ApiError {
		JSONObject channel = find("channels", "spId", need(p, "spId"));
		if (channel == null) {
			JSONObject none = new JSONObject();
			none.put("qrUrl", "");
			none.put("saleCntUrl", "");
			return none;
		}
		return channelReply(channel);
	}

	private JSONObject channelBind(Map<String, String> p) throws ApiError {
		JSONObject shop = sessionShop(p);
		JSONObject channel = find("channels", "snum", need(p, "snum").trim());
		if (channel == null) {
			throw business("isv.channel-not-exist:invalid-snum", "渠道信息不存在");
		}
		if (channel.getString("spId") != null && !channel.getString("spId").equals(shop.getString("spId"))) {
			throw business("isv.vip-service-error:channel_is_used", "对应渠道已被占用");
		}
		channel.put("spId", shop.getString("spId"));
		return channelReply(channel);
	}

	private JSONObject qrcodeCheck(Map<String, String> p) throws ApiError {
		JSONObject shop = sessionShop(p);
		JSONObject card = find("vipCodes", "qrCode", need(p, "qrCode"));
		if (card == null || card.getString("expires").compareTo(now()) < 0) {
			throw business("isv.vip-service-error:qr_is_expired", "二维码已过期");
		}
		if (card.getIntValue("times") <= 0) {
			throw business("isv.vip-service-error:has_no_times", "没有可用次数");
		}
		if (!shop.getBooleanValue("union")) {
			throw business("isv.vip-service-error:not_union_sp", "不是联盟商户");
		}
		card.put("times", card.getIntValue("times") - 1);
		credit(shop.getString("spId"), card.getString("money"), "会员洗车", card.getString("qrCode"));
		JSONObject r = new JSONObject();
		r.put("data", card.getString("money"));
		return r;
	}

	private JSONObject share(Map<String, String> p) throws ApiError {
		JSONObject shop = shopAccount(need(p, "spId")).getJSONObject("shop");
		JSONObject share = db.getJSONObject("shares").getJSONObject(need(p, "shareType"));
		if (share == null) {
			throw new ApiError(33, "分享类型不存在", "isv.share-not-exist:shareType");
		}
		JSONObject r = new JSONObject();
		r.put("share_title", share.getString("title").replace("{spNm}", shop.getString("spNm")));
		r.put("share_content", share.getString("content").replace("{spNm}", shop.getString("spNm")));
		r.put("share_url", url() + share.getString("path") + shop.getString("spId"));
		r.put("share_imgurl", picHost() + share.getString("image"));
		return r;
	}
}
