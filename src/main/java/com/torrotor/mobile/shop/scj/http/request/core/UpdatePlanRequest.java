/*
 * Builds and sends a signed request that sets a plan's items, total fee and car model under the
 * current session. The constructor fills mParams and signs them last. setResponseHandler supplies
 * the handler, and sendResquest posts the request. If the session is rejected, failedSessionReSend
 * auto-logs in with the stored auth code, stores the new session, swaps sessionId and the
 * signature, and resends with the given handler.
 */
package com.torrotor.mobile.shop.scj.http.request.core;

import android.content.Context;
import android.widget.Toast;

import com.torrotor.mobile.shop.scj.R;
import com.torrotor.mobile.shop.scj.app.SCJShopApplication;
import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.PrefUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 拟定方案
 */
public class UpdatePlanRequest extends BaseRequest {

    private String mMethodName = "plan.request.update";

    private String mMethodVersion = "1.0";

    private UpdatePlanRequest() {
    }

    /**
     * No handler is set here, so setResponseHandler or failedSessionReSend must supply one before
     * sending.
     */
    public UpdatePlanRequest(SCJShopApplication app, String items,
                             String totalFee, String carModel, String planId) {
        this();

        mParams.put("appKey", "YOUR_APP_KEY");
        mParams.put("method", mMethodName);
        mParams.put("v", mMethodVersion);
        mParams.put("sessionId", app.getSessionId());
        mParams.put("timestamp", DataUtils.getTimeStamp());
        mParams.put("items", items);
        mParams.put("totalFee", totalFee);
        mParams.put("carModel", carModel);
        mParams.put("planId", planId);
        // Sign has to be the last entry, because it is computed over the map as it stands at this
        // point.
        mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
    }

    public void setResponseHandler(AsyncHttpResponseHandler responseHandler) {
        this.mResponseHandler = responseHandler;
    }

    /**
     * 发送请求
     */
    public void sendResquest() {
        HttpRestClient.post(this);
    }

    /**
     * 如果session不可用，先进行自动登录，再重新发送请求
     */
    public void failedSessionReSend(final Context context, final AsyncHttpResponseHandler responseHandler) {
        // The cast throws ClassCastException unless the application object is an
        // SCJShopApplication.
        final SCJShopApplication app = (SCJShopApplication) context.getApplicationContext();

        RequestParams params = new RequestParams();

        if (app.isLogon()) {
            // 用户已经登录过时，可尝试自动登录
            params.put("method", "account.autoLogin");
            // An empty string stands in when no auth_code preference is stored.
            params.put("authCode", PrefUtils.getString(app, "auth_code", ""));
            params.put("timestamp", DataUtils.getTimeStamp());
            HttpRestClient.postSignRouter(params, "1.0", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    if (app.loginWriteUserInfo(response)) {
                        // Only sessionId and sign are replaced, while items, fee, timestamp and
                        // the rest keep their constructor values. The old sign is removed first so
                        // it is not part of the map being signed.
                        mParams.put("sessionId", app.getSessionId());
                        mParams.remove("sign");
                        mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));

                        mResponseHandler = responseHandler;
                        // This resend goes through the same HttpRestClient.post path as the first
                        // attempt.
                        sendResquest();

                    } else {
                        // A response that loginWriteUserInfo rejects stops here with a toast and
                        // no resend.
                        Toast.makeText(context, R.string.login_response_error_tip, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);

                    Toast.makeText(context, R.string.session_failure, Toast.LENGTH_LONG).show();
                    HttpRestClient.startLoginActivity(context);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);

                    Toast.makeText(context, R.string.session_failure, Toast.LENGTH_LONG).show();
                    HttpRestClient.startLoginActivity(context);
                }
            });
        } else {
            // 用户未登录，提示重新登录
            Toast.makeText(context, "请退出重新登录", Toast.LENGTH_SHORT).show();
        }
    }
}
