/*
 * Fetches comments for a service point by page and filter through a signed "sp.comment.get" call,
 * and can recover from an expired session. Unlike the other requests, the handler is supplied
 * later with setResponseHandler. When a call fails for an expired session, failedSessionReSend
 * auto-logs in with the stored auth code. It then writes the new session into this same object,
 * re-signs it, swaps in the given handler and sends it again. The parameter map is therefore
 * shared state that is changed after construction, so a resend always reuses this object rather
 * than building a new one.
 */
package com.torrotor.mobile.shop.scj.http.request.account;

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

public class GetShopCommentRequest extends BaseRequest {

    private String mMethodName = "sp.comment.get";
    private String mMethodVersion = "1.0";

    private GetShopCommentRequest() {
    }

    public GetShopCommentRequest(SCJShopApplication app, String spId, int pageNO, int queryCondition) {
        this();
        mParams.put("appKey", "YOUR_APP_KEY");
        mParams.put("method", mMethodName);
        mParams.put("v", mMethodVersion);
        // The session id is read once here. An expired value stays in mParams until
        // failedSessionReSend overwrites it.
        mParams.put("sessionId", app.getSessionId());
        mParams.put("timestamp", DataUtils.getTimeStamp());
        mParams.put("spId", spId);
        mParams.put("pageNO", pageNO);
        mParams.put("queryCondition", queryCondition);
        mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
    }

    /**
     * Must be called before sendResquest, because the constructor leaves mResponseHandler null.
     */
    public void setResponseHandler(AsyncHttpResponseHandler mResponseHandler) {
        this.mResponseHandler = mResponseHandler;
    }

    @Override
    public void sendResquest() {
        HttpRestClient.post(this);
    }

    /**
     * Runs asynchronously. The original request is resent only from the auto-login success
     * callback, after the user info has been written.
     */
    public void failedSessionReSend(final Context context, final AsyncHttpResponseHandler mResponseHandler) {

        final SCJShopApplication app = (SCJShopApplication) context.getApplicationContext();

        RequestParams params = new RequestParams();
        // Without a logged-on state there is no auth code to renew the session with, so only a
        // toast is shown.
        if (app.isLogon()) {
            params.put("method", "account.autoLogin");
            // Falls back to an empty string when no auth code was saved, and the server then
            // decides the outcome of the auto-login.
            params.put("authCode", PrefUtils.getString(app, "auth_code", ""));
            params.put("timestamp", DataUtils.getTimeStamp());
            HttpRestClient.postSignRouter(params, "1.0", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    if (app.loginWriteUserInfo(response)) {

                        // re-sign the original request with the renewed session and send it again
                        mParams.put("sessionId", app.getSessionId());
                        // The old sign is removed first so that it is not included in the map that
                        // the new signature is computed from.
                        mParams.remove("sign");
                        mParams.put("sign",
                                SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));

                        // Installs the caller's handler before resending, so the retried response
                        // goes to it rather than to any handler set earlier.
                        GetShopCommentRequest.this.mResponseHandler = mResponseHandler;

                        sendResquest();
                    } else {
                        // loginWriteUserInfo returned false, so the session was not renewed and
                        // the request is not retried.
                        Toast.makeText(
                                context,
                                R.string.login_response_error_tip,
                                Toast.LENGTH_SHORT).show();
                    }

                }

                // This is the JSON error body variant of the failure callback. Both failure
                // variants send the user to the login screen, because the session could not be
                // renewed.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Toast.makeText(context, R.string.session_failure, Toast.LENGTH_LONG).show();
                    HttpRestClient.startLoginActivity(context);
                }

                // This is the plain-text error body variant, covering responses that are not JSON.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Toast.makeText(context, R.string.session_failure, Toast.LENGTH_LONG).show();
                    HttpRestClient.startLoginActivity(context);
                }

            });
        } else {
            // Asks the user to log out and log in again.
            Toast.makeText(context, "请退出重新登录", Toast.LENGTH_SHORT).show();
        }

    }
}
