/*
 * Builds a signed "account.login" request from a mobile number and password and posts itself
 * through HttpRestClient. Its response handler receives the login result, and construction must
 * happen per attempt because the timestamp is captured once.
 */
package com.torrotor.mobile.shop.scj.http.request.account;

import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class LoginRequest extends BaseRequest {

    private String mMethodName = "account.login";
    private String mMethodVersion = "1.0";

    private LoginRequest() {
    }

    public LoginRequest(AsyncHttpResponseHandler mResponseHandler, String mobileNO, String password) {
        this();
        this.mResponseHandler = mResponseHandler;
        mParams.put("appKey", "YOUR_APP_KEY");
        mParams.put("method", mMethodName);
        mParams.put("v", mMethodVersion);
        mParams.put("timestamp", DataUtils.getTimeStamp());
        mParams.put("mobileNO", mobileNO);
        // Every login sends the fixed deviceType "2". It is placed before sign, so it is part of
        // the signed input.
        mParams.put("deviceType", "2");
        mParams.put("password", password);
        mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
    }

    @Override
    public void sendResquest() {
        HttpRestClient.post(this);
    }


}
