/*
 * Builds the second registration call, version 1.1, which carries the service point profile,
 * location, hours, supported brands, images and licence data, then posts itself via
 * HttpRestClient. Each field is put into mParams, most are echoed to standard output, and the
 * signature is computed last.
 */
package com.torrotor.mobile.shop.scj.http.request.account;

import android.text.TextUtils;

import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class RegisterStep2Request extends BaseRequest {

	private String mMethodName = "account.register.step2";
	/**
	 * This is the only request shown here that uses version 1.1 rather than 1.0.
	 */
	private String mMethodVersion = "1.1";

	private RegisterStep2Request() {
	}

	public RegisterStep2Request(AsyncHttpResponseHandler mResponseHandler,
			String mobileNO, String spNm, String province, String city,
			String area, String spAddr, String lng, String lat, String phone,
			String stTime, String etTime, String supportCarBrand,
			String supportBsts, String cover, String envpic, String password,
			String bisLicPic, String certPic, String bisLicNO) {
		this();
		this.mResponseHandler = mResponseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());

		mParams.put("mobileNO", mobileNO);
		// The values are printed with System.out. The password and bisLicNO are put into mParams
		// without being printed.
		System.out.println("mobileNO=" + mobileNO);
		mParams.put("spNm", spNm);
		System.out.println("spNm=" + spNm);
		mParams.put("province", province);
		System.out.println("province=" + province);
		mParams.put("city", city);
		System.out.println("city=" + city);
		mParams.put("area", area);
		System.out.println("area=" + area);
		mParams.put("spAddr", spAddr);
		System.out.println("spAddr=" + spAddr);
		mParams.put("lat", lat);
		System.out.println("lat=" + lat);
		mParams.put("lng", lng);
		System.out.println("lng=" + lng);
		mParams.put("phone", phone);
		System.out.println("phone=" + phone);
		mParams.put("stTime", stTime);
		System.out.println("stTime=" + stTime);
		mParams.put("etTime", etTime);
		System.out.println("etTime=" + etTime);
		mParams.put("supportCarBrand", supportCarBrand);
		System.out.println("supportCarBrand=" + supportCarBrand);
		mParams.put("supportBsts", supportBsts);
		System.out.println("supportBsts=" + supportBsts);
		mParams.put("cover", cover);
		System.out.println("cover=" + cover);
		// The envPic key is omitted when the value is null or empty, so it appears in neither the
		// request nor the signing input. Note that the key is spelled "envPic" while the parameter
		// is envpic.
		if (!TextUtils.isEmpty(envpic)) {
			mParams.put("envPic", envpic);
			System.out.println("envPic=" + envpic);
		}
		mParams.put("password", password);
		mParams.put("bisLicPic", bisLicPic);
		System.out.println("bisLicPic=" + bisLicPic);
		// The certPic key follows the same rule as envPic: it is sent and signed only when it is
		// non-empty.
		if (!TextUtils.isEmpty(certPic)) {
			mParams.put("certPic", certPic);
			System.out.println("certPic=" + certPic);
		}
		mParams.put("bisLicNO", bisLicNO);

		// The signature covers exactly the keys present at this point, including the optional
		// pictures when they were added.
		mParams.put("sign",
				SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}

}
