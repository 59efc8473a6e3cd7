/*
 * Builds and sends a signed cash-withdrawal request for the logged-in shop, with the check code,
 * bank account, holder name, bank name and fee. The constructor fills mParams and signs them last.
 * setResponseHandler supplies the handler, and sendResquest posts the request through
 * HttpRestClient. If the session is rejected, failedSessionReSend runs an auto-login, stores the
 * new session, swaps sessionId in mParams, signs again and resends the same request.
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
 * 申请店铺提现
 */
public class SubmitShopCashRequest extends BaseRequest {

    /**
     * These set the method and v parameters; as field initializers they already hold their values
     * when the constructor body reads them.
     */
    private String mMethodName = "sp.cash.submit";
    private String mMethodVersion = "1.0";

    private SubmitShopCashRequest() {
    }

    /**
     * The constructor leaves mResponseHandler untouched, so setResponseHandler or
     * failedSessionReSend must supply it before sending.
     */
    public SubmitShopCashRequest(SCJShopApplication app, String checkCode,
                                 String bankAccount, String fee, String bankAccountNm, String bankNm) {
        this();

        mParams.put("appKey", "YOUR_APP_KEY");
        mParams.put("method", mMethodName);
        mParams.put("v", mMethodVersion);
        mParams.put("sessionId", app.getSessionId());
        mParams.put("timestamp", DataUtils.getTimeStamp());
        mParams.put("checkCode", checkCode);
        mParams.put("bankAccount", bankAccount);
        mParams.put("fee", fee);
        mParams.put("bankAccountNm", bankAccountNm);
        mParams.put("bankNm", bankNm);
        // Sign must stay the last put: it is computed over the map as it stands, so any parameter
        // added after it would not be covered.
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
        // The cast needs the application object to be an SCJShopApplication; any other type throws
        // ClassCastException.
        final SCJShopApplication app = (SCJShopApplication) context.getApplicationContext();

        RequestParams params = new RequestParams();

        if (app.isLogon()) {
            // 用户已经登录过时，可尝试自动登录
            params.put("method", "account.autoLogin");
            // A missing auth_code preference gives an empty authCode rather than null.
            params.put("authCode", PrefUtils.getString(app, "auth_code", ""));
            params.put("timestamp", DataUtils.getTimeStamp());
            HttpRestClient.postSignRouter(params, "1.0", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    if (app.loginWriteUserInfo(response)) {
                        // Only sessionId and sign change; the other parameters, timestamp
                        // included, keep their constructor values. Removing the old sign first
                        // keeps it out of the map given to SignUtils.sign.
                        mParams.put("sessionId", app.getSessionId());
                        mParams.remove("sign");
                        mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));

                        // The handler given to failedSessionReSend replaces any earlier one, so
                        // the resent request reports to that caller.
                        mResponseHandler = responseHandler;
                        sendResquest();

                    } else {
                        // If loginWriteUserInfo rejects the response, a short toast ends the flow
                        // and nothing is resent.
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
