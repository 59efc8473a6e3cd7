/*
 * Turns each failed request from the loopj async HTTP client into at most one long Android Toast
 * shown through the application context of the SCJShopApplication singleton, so that singleton
 * must be set up before any failure is reported. The JSON-body onFailure checks for a connect
 * timeout first, then switches on the HTTP status. For 200 and 400 it reads the top-level code and
 * message from the body and, for some codes, the first subErrors entry. It maps those codes to
 * fixed texts through two static tables, which are filled once at class load and only read
 * afterwards. The string-body onFailure chooses its text by status alone.
 */
package com.torrotor.mobile.shop.scj.http;

import android.annotation.SuppressLint;
import android.widget.Toast;

import com.torrotor.mobile.shop.scj.app.SCJShopApplication;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyJsonHttpResponseHandler extends JsonHttpResponseHandler {
	private static final String TAG = MyJsonHttpResponseHandler.class.getSimpleName();
	/**
	 * Shown by the string-body onFailure for status 500; it holds the same text as mainErrorMap
	 * key 1.
	 */
	private static final String STATUS_CODE_500 = "服务不可用";
	/**
	 * Keyed by the code string of the first subErrors entry and looked up only for top-level codes
	 * 9 and 33, under both status 200 and 400. Lookup is exact and case-sensitive, so a key
	 * differing only in letter case falls back to the server's sub message.
	 */
	private static final Map<String, String> subErrorMap = new HashMap<String, String>();
	/**
	 * Keyed by the top-level integer code and read only in the status-400 branch, after codes 21,
	 * 9, 33 and 40 have left the switch. The annotation silences the lint hint to use SparseArray,
	 * so keys are boxed Integers.
	 */
	@SuppressLint("UseSparseArrays")
	private static final Map<Integer, String> mainErrorMap = new HashMap<Integer, String>();
	static {
		// None of these keys is 9, 21, 33 or 40, so each entry can be reached under status 400.
		mainErrorMap.put(1, "服务不可用");
		mainErrorMap.put(8, "您的软件版本太旧了，请下载最新版本后重试");
		mainErrorMap.put(24, "缺少签名参数");
		mainErrorMap.put(25, "无效签名");
		mainErrorMap.put(26, "缺少方法名参数");
		mainErrorMap.put(27, "不存在的方法名");
		mainErrorMap.put(32, "缺少必选参数");
		mainErrorMap.put(39, "您的手机时间有误，请修改手机的系统时间后重试");
	}
	static {
		// Several keys share one text, but every key is distinct, so no put overwrites an earlier
		// one.
		subErrorMap.put("isv.req-not-exist:invalid-planId", "没有查询到需求信息");
		subErrorMap.put("isv.core-service-error:invalid-serviceCode", "非法的服务验证码");
		subErrorMap.put("isv.service-not-exist:invalid-serviceCode", "服务验证码不存在");
		subErrorMap.put("isv.core-service-error:order_status_error", "订单状态不是已支付状态，请刷新页面");
		subErrorMap.put("isv.channel-not-exist:invalid-snum", "渠道信息不存在，请确认后重新输入");
		subErrorMap.put("isv.vip-service-error:channel_is_used", "对应渠道已被占用");
		subErrorMap.put("isv.user-not-exist:invalid-mobile", "用户不存在,请先注册");

		subErrorMap.put("isv.account-service-error:sp_exists", "账号下已存在店铺");
		subErrorMap.put("isv.invalid-paramete:spNm", "店铺名称长度不符");
		subErrorMap.put("isv.account-service-error:bisLicNO_exists", "营业执照注册号已存在");
		subErrorMap.put("isv.invalid-paramete:bisLicNO", "营业执照注册号长度不符");
		subErrorMap.put("isv.account-service-error:OFTEN_CHECK", "验证过于频繁");
		subErrorMap.put("isv.invalid-paramete:mobileNO", "输入的手机号错误");
		subErrorMap.put("isv.account-service-error:actived", "您已注册，请直接登录");
		subErrorMap.put("isv.account-service-error:checkcode", "输入的验证码错误");
		subErrorMap.put("isv.invalid-paramete:password", "请输入合法的密码,长度6-19,汉字除外");
		subErrorMap.put("isv.invalid-paramete:checkCode", "输入的验证码错误");
		subErrorMap.put("isv.core-service-error:bisLicNO_exists", "营业执照注册号已存在");
		subErrorMap.put("isv.account-service-error:origPwd_unMatch", "旧密码不匹配");
		subErrorMap.put("isv.account-service-error:password", "密码错误");
		subErrorMap.put("isv.account-service-error:disabled", "账号已被停用");
		subErrorMap.put("isv.account-service-error:unactived", "用户不存在,请先注册");
		subErrorMap.put("isv.account-service-error:not_set_password", "未设置登录密码");
		subErrorMap.put("isv.account-service-error:sp_not_exists", "账号下还没有店铺,请完善店铺信息");
		subErrorMap.put("isv.vip-service-error:qr_is_expired", "二维码已过期，请重新生成");
		subErrorMap.put("isv.vip-service-error:has_no_times", "没有可用次数,请充值后再试");
		subErrorMap.put("isv.vip-service-error:not_union_sp", "您还不是随车记联盟商户");
		subErrorMap.put("isv.core-service-error:banlance_error", "余额数据错误,请联系客服");
		subErrorMap.put("isv.core-service-error:checkcode", "验证码错误");
		subErrorMap.put("isv.core-service-error:exists_cash", "你有未处理的提现申请");
		subErrorMap.put("isv.core-service-error:cash_over", "提现金额超过余额");
		subErrorMap.put("isv.account-service-error:ac", "账号已被验证激活");
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Empty, so a parsed JSON object on success goes nowhere unless a subclass overrides this.
	 */
	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	}
	
	/**
	 * Shows one toast for each path through the method, except status 400 with code 21, which
	 * shows none.
	 */
	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		// Compares the exact class, so a subclass of ConnectTimeoutException, like any other
		// throwable, falls through to the status switch.
		if (throwable != null && throwable.getClass() == ConnectTimeoutException.class) {
			Toast.makeText(SCJShopApplication.getInstance().getAppContext(), "连接超时，请稍后重试", Toast.LENGTH_LONG).show();
		} else {
			switch (statusCode) {
			case 0:
				Toast.makeText(SCJShopApplication.getInstance().getAppContext(), "请求失败，请检查您的网络连接后重试", Toast.LENGTH_LONG).show();
				break;
			case 200:
				if (errorResponse != null) {
					String message = "";
					int code = 0;
					try {
						// message is read before code; if either is missing, only the parse-error toast
						// shows.
						message = errorResponse.getString("message");
						code = errorResponse.getInt("code");
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(SCJShopApplication.getInstance().getAppContext(), "请求失败，解析失败信息内容异常(200)", Toast.LENGTH_LONG).show();
						break;
					}
					// On a 200 failure, mainErrorMap is never consulted. Any code other than 9, 33
					// or 40 shows the raw message.
					if (code == 9) {
						String subMessage = "";
						String subCode = "";
						try {
							// Only the first entry of subErrors is used. A missing or empty array
							// throws, and only the parse-error toast shows.
							JSONArray subErrors = errorResponse.getJSONArray("subErrors");
							JSONObject jsonObject = subErrors.getJSONObject(0);
							subCode = jsonObject.getString("code");
							subMessage = jsonObject.getString("message");
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(SCJShopApplication.getInstance().getAppContext(), "请求失败，解析失败信息内容异常(200)", Toast.LENGTH_LONG).show();
							break;
						}
						// The mapped text wins over the server's text: for example, sub code
						// isv.account-service-error:password shows the table's text, while an
						// unknown sub code shows subMessage as sent.
						if (subErrorMap.containsKey(subCode)) {
							Toast.makeText(SCJShopApplication.getInstance().getAppContext(), subErrorMap.get(subCode), Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(SCJShopApplication.getInstance().getAppContext(), subMessage, Toast.LENGTH_LONG).show();
						}
					} else if (code == 33) {
						String subMessage = "";
						String subCode = "";
						try {
							JSONArray subErrors = errorResponse.getJSONArray("subErrors");
							JSONObject jsonObject = subErrors.getJSONObject(0);
							subCode = jsonObject.getString("code");
							subMessage = jsonObject.getString("message");
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(SCJShopApplication.getInstance().getAppContext(), "请求失败，解析失败信息内容异常(400)", Toast.LENGTH_LONG).show();
							break;
						}
						if (subErrorMap.containsKey(subCode)) {
							Toast.makeText(SCJShopApplication.getInstance().getAppContext(), subErrorMap.get(subCode), Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(SCJShopApplication.getInstance().getAppContext(), subMessage, Toast.LENGTH_LONG).show();
						}
					} else if (code == 40) {
						try {
							String subMessage = errorResponse.getJSONArray("subErrors").getJSONObject(0).getString("message");
							Toast.makeText(SCJShopApplication.getInstance().getAppContext(), subMessage, Toast.LENGTH_LONG).show();
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(SCJShopApplication.getInstance().getAppContext(), "40-请求失败，解析失败信息内容异常", Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(SCJShopApplication.getInstance().getAppContext(), message, Toast.LENGTH_LONG).show();
					}
				} else {
					// A 200 failure with no parsable JSON body gets this fixed text.
					Toast.makeText(SCJShopApplication.getInstance().getAppContext(), "请求失败(200)", Toast.LENGTH_LONG).show();
				}
				break;
			case 204:
				// A 204 is reported as an empty reply whatever the body or throwable holds.
				Toast.makeText(SCJShopApplication.getInstance().getAppContext(), "请求返回内容为空，请稍后重试", Toast.LENGTH_LONG).show();
				break;
			case 400:
				// Same parse as the 200 branch, but here every parse failure shows the (400) text.
				if (errorResponse != null) {
					String message = "";
					int code = 0;
					try {
						message = errorResponse.getString("message");
						code = errorResponse.getInt("code");
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(SCJShopApplication.getInstance().getAppContext(), "请求失败，解析失败信息内容异常(400)", Toast.LENGTH_LONG).show();
						break;
					}
					// Each break here leaves the whole switch, so code 21 shows no toast, and
					// codes 9, 33 and 40 skip the mainErrorMap lookup below.
					if (code == 21) {
						// code 21 is shown to the user as nothing
						break;
					} else if (code == 9) {
						String subMessage = "";
						String subCode = "";
						try {
							JSONArray subErrors = errorResponse.getJSONArray("subErrors");
							JSONObject jsonObject = subErrors.getJSONObject(0);
							subCode = jsonObject.getString("code");
							subMessage = jsonObject.getString("message");
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(SCJShopApplication.getInstance().getAppContext(), "请求失败，解析失败信息内容异常(400)", Toast.LENGTH_LONG).show();
							break;
						}
						if (subErrorMap.containsKey(subCode)) {
							Toast.makeText(SCJShopApplication.getInstance().getAppContext(), subErrorMap.get(subCode), Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(SCJShopApplication.getInstance().getAppContext(), subMessage, Toast.LENGTH_LONG).show();
						}
						// This break, like those after codes 33 and 40, exits the switch, not just
						// the if chain.
						break;
					} else if (code == 33) {
						String subMessage = "";
						String subCode = "";
						try {
							JSONArray subErrors = errorResponse.getJSONArray("subErrors");
							JSONObject jsonObject = subErrors.getJSONObject(0);
							subCode = jsonObject.getString("code");
							subMessage = jsonObject.getString("message");
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(SCJShopApplication.getInstance().getAppContext(), "请求失败，解析失败信息内容异常(400)", Toast.LENGTH_LONG).show();
							break;
						}
						if (subErrorMap.containsKey(subCode)) {
							Toast.makeText(SCJShopApplication.getInstance().getAppContext(), subErrorMap.get(subCode), Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(SCJShopApplication.getInstance().getAppContext(), subMessage, Toast.LENGTH_LONG).show();
						}
						break;
					} else if (code == 40) {
						try {
							String subMessage = errorResponse.getJSONArray("subErrors").getJSONObject(0).getString("message");
							Toast.makeText(SCJShopApplication.getInstance().getAppContext(), subMessage, Toast.LENGTH_LONG).show();
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(SCJShopApplication.getInstance().getAppContext(), "40 - 请求失败，解析失败信息内容异常(400)", Toast.LENGTH_LONG).show();
						}
						break;
					}
					// A code that is not a key shows message + statusCode.
					if (mainErrorMap.containsKey(code)) {
						// For example, code 8 shows its mapped text, while code 50 with message
						// abc shows abc400, because statusCode is always 400 here and is appended
						// with no separator.
						Toast.makeText(SCJShopApplication.getInstance().getAppContext(), mainErrorMap.get(code), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(SCJShopApplication.getInstance().getAppContext(), message + statusCode, Toast.LENGTH_LONG).show();
					}
				} else {
					// A 400 with no JSON body shows a fixed text and never reaches either table.
					Toast.makeText(SCJShopApplication.getInstance().getAppContext(), "请求失败(400)", Toast.LENGTH_LONG).show();
				}
				break;
			default:
				// Every other status, such as 401 or 500 when a JSON body was parsed, shows the
				// number in parentheses.
				Toast.makeText(SCJShopApplication.getInstance().getAppContext(), "请求失败(" + statusCode + ")", Toast.LENGTH_LONG).show();
				break;
			}
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		if (statusCode == 500) {
			// Same text as mainErrorMap code 1, but reached by status alone.
			Toast.makeText(SCJShopApplication.getInstance().getAppContext(), STATUS_CODE_500, Toast.LENGTH_LONG).show();
		} else if (statusCode == 404) {
			Toast.makeText(SCJShopApplication.getInstance().getAppContext(), "请求失败(404)", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(SCJShopApplication.getInstance().getAppContext(), "请求失败(S-" + statusCode + ")", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onFinish() {
	}
}
