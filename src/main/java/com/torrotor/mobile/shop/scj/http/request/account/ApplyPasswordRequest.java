/*
 * Builds a signed call to the "account.password.apply" method for one mobile number and hands
 * itself to HttpRestClient.post. The constructor does all the work, and sendResquest only
 * dispatches. Construct a new instance for each attempt, because the timestamp and signature are
 * fixed at construction.
 */
package com.torrotor.mobile.shop.scj.http.request.account;

import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class ApplyPasswordRequest extends BaseRequest {

    private String mMethodName = "account.password.apply";
    private String mMethodVersion = "1.0";

    private ApplyPasswordRequest() {
    }

    public ApplyPasswordRequest(AsyncHttpResponseHandler mResponseHandler, String mobileNO) {
        this();
        this.mResponseHandler = mResponseHandler;
        mParams.put("appKey", "YOUR_APP_KEY");
        mParams.put("method", mMethodName);
        mParams.put("v", mMethodVersion);
        mParams.put("timestamp", DataUtils.getTimeStamp());
        mParams.put("mobileNO", mobileNO);
        // The signature covers only what is already in mParams. A parameter added after this line
        // would still be sent but would not be signed, so sign must stay the last put.
        mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
    }

    @Override
    public void sendResquest() {
        HttpRestClient.post(this);
    }

}
