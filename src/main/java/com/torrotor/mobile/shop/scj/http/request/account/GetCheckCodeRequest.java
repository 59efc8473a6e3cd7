/*
 * Builds a signed "account.checkCode.get" request for a mobile number and posts itself via
 * HttpRestClient.post. The constructor assembles the parameters and the signature once, so
 * resending the same object repeats the original timestamp.
 */
package com.torrotor.mobile.shop.scj.http.request.account;

import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class GetCheckCodeRequest extends BaseRequest {

    private String mMethodName = "account.checkCode.get";
    private String mMethodVersion = "1.0";

    private GetCheckCodeRequest() {
    }

    public GetCheckCodeRequest(AsyncHttpResponseHandler mResponseHandler, String mobileNO) {
        this();
        this.mResponseHandler = mResponseHandler;
        mParams.put("appKey", "YOUR_APP_KEY");
        mParams.put("method", mMethodName);
        mParams.put("v", mMethodVersion);
        mParams.put("timestamp", DataUtils.getTimeStamp());
        mParams.put("mobileNO", mobileNO);
        // The signing input is the full map at this point: appKey, method, v, timestamp and
        // mobileNO. Changing any of these after construction would leave the stored sign stale.
        mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
    }

    @Override
    public void sendResquest() {
        HttpRestClient.post(this);
    }

}
