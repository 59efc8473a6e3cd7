/*
 * Builds a signed "account.logout" request with only the common parameters and posts itself via
 * HttpRestClient. The parameters include no session id.
 */
package com.torrotor.mobile.shop.scj.http.request.account;

import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class LogoutRequest extends BaseRequest {

    private String mMethodName = "account.logout";
    private String mMethodVersion = "1.0";

    private LogoutRequest() {
    }

    public LogoutRequest(AsyncHttpResponseHandler mResponseHandler) {
        this();
        this.mResponseHandler = mResponseHandler;
        mParams.put("appKey", "YOUR_APP_KEY");
        mParams.put("method", mMethodName);
        mParams.put("v", mMethodVersion);
        mParams.put("timestamp", DataUtils.getTimeStamp());
        // Four entries are signed here: appKey, method, v and timestamp.
        mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
    }

    @Override
    public void sendResquest() {
        HttpRestClient.post(this);
    }

}
