/*
 * Base for the signed API requests: each subclass fills mParams in its constructor, assigns
 * mResponseHandler and implements sendResquest, and the two getters give the sender both.
 */
package com.torrotor.mobile.shop.scj.http.request;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public abstract class BaseRequest {

    /**
     * Stays null until a subclass assigns it. GetShopCommentRequest assigns it only through its
     * setter or during a session resend.
     */
    protected AsyncHttpResponseHandler mResponseHandler = null;
    protected MapRequestParams mParams = new MapRequestParams();

    public RequestParams getParams() {
        return mParams;
    }

    public AsyncHttpResponseHandler getResponseHandler() {
        return mResponseHandler;
    }

    public abstract void sendResquest();

}
