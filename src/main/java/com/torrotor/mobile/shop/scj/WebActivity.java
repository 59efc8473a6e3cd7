/*
 * Shows one web page in a WebView and lets its scripts call the app through a bridge object named
 * "ScjJsBridge". onCreate reads the city id and the "url" extra, then initViews sets up the
 * WebView, progress bar and error view and loads that URL. When a page finishes loading, the share
 * fields are seeded from its title and URL, and injected scripts let the page's share_* inputs
 * override them. Bridge calls answer the page later through delayed javascript: calls posted on
 * mHandler, and results from the pay and evaluation screens come back through onActivityResult.
 */
package com.torrotor.mobile.shop.scj;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torrotor.mobile.shop.scj.model.Comment;
import com.torrotor.mobile.shop.scj.utils.CommonUtils;

import java.util.Set;

public class WebActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "WebActivity";
    /**
     * Result codes matched in onActivityResult by resultCode alone, whatever request started the
     * child screen.
     */
    public static final int PAY_SUCCESS_RESULT = 100;
    public static final int PAY_FAILURE_RESULT = 110;
    public static final int CLOSE_ACT_RESULT = 200;
    /**
     * Message codes that mHandler turns into showing or hiding the share button.
     */
    private static final int SHOW_SHARE = 400;
    private static final int HIDE_SHARE = 410;

    /**
     * Request code for the evaluation screen; only a RESULT_OK reply carrying this code reloads
     * the page.
     */
    private static final int REPLY_REUQEST_WEB = 900;
    /**
     * These share values are static, so every instance of this activity shares them, and they keep
     * the last page's values until the next page overwrites them.
     */
    private static String SHARE_CONTENT = "";
    private static String SHARE_IMAGE_URL = "";
    private static String SHARE_URL = "http://www.carlog.example";
    private static String SHARE_TITLE = "我用随车记APP轻松搞定了养车问题，服务好有保障，推荐给大家";

    private WebView mWebView;
    private String mUrl;
    private ImageView mShareIv;
    private ProgressBar progressbar;

    /**
     * Set by onReceivedError and cleared only by the reload button; while it is true,
     * onPageFinished neither shows the WebView nor reads the share values.
     */
    private boolean isLoadWebFalure = false;
    private String cityId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getExtraData must run before initViews, because initViews loads mUrl and the link filter
        // compares hosts against it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        init();
        getExtraData();
        initViews();
    }

    private void init() {
        cityId = application.getShopUser().getCityId();
    }

    private void getExtraData() {
        // Without extras, mUrl stays ""; with extras but no "url" key, getString yields null.
        Bundle bundle = getIntent().getExtras();
        String url = "";
        if (bundle != null) {
            url = bundle.getString("url");
        }
        mUrl = url;
    }

    @Override
    protected void onDestroy() {
        // Passing true also removes the WebView's on-disk cache files, not just the in-memory
        // cache.
        mWebView.clearCache(true);
        mWebView.removeAllViews();
        super.onDestroy();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews() {
        progressbar = (ProgressBar) findViewById(R.id.pb);
        mShareIv = (ImageView) findViewById(R.id.share_web);
        mShareIv.setOnClickListener(this);
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
        final View blockView = findViewById(R.id.block);
        mWebView = (WebView) findViewById(R.id.webview);
        // JavaScript must be enabled, or neither the bridge nor the injected javascript: calls
        // would run.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // Offline, cached copies are used even when expired; online, normal HTTP cache rules
        // apply.
        if (CommonUtils.isNetWorkConnected(context)) {
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        mWebView.getSettings().setAppCachePath(application.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath());
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        // Exposes WebHandler's @JavascriptInterface methods to page scripts as window.ScjJsBridge.
        mWebView.addJavascriptInterface(new WebHandler(), "ScjJsBridge");

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar hides; below that it is made visible, but values of 10 or less do
                // not change its progress, so a report of 5 shows the bar at whatever value it
                // last held (0 after a finished page).
                if (newProgress == 100) {
                    progressbar.setVisibility(View.GONE);
                } else {
                    if (progressbar.getVisibility() == View.GONE) {
                        progressbar.setVisibility(View.VISIBLE);
                    }
                    if (newProgress > 10) {
                        progressbar.setProgress(newProgress);
                    }
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }


            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // A console message containing "has no method" makes the app send code "1002" back
                // to the page.
                if (consoleMessage.message().contains("has no method")) {
                    setJsResult("1002");
                }
                return super.onConsoleMessage(consoleMessage);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(final WebView view, final String url) {
                // The bar fades out first and is only hidden and reset to 0 when the fade
                // animation ends.
                Animation fade_out = AnimationUtils.loadAnimation(WebActivity.this, R.anim.fade_out);
                progressbar.startAnimation(fade_out);
                fade_out.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        progressbar.setVisibility(View.GONE);
                        progressbar.setProgress(0);
                    }
                });
                findViewById(R.id.wb_line).setVisibility(View.VISIBLE);
                String title = view.getTitle();
                if (!TextUtils.isEmpty(title)) {
                    TextView txt_title = (TextView) findViewById(R.id.txt_title);
                    txt_title.setText(title);
                }
                if (isLoadWebFalure) {
                    super.onPageFinished(view, url);
                } else {
                    mWebView.setVisibility(View.VISIBLE);
                    // Defaults used when the page supplies no share inputs: the title serves as
                    // both title and content, and the image is cleared.
                    SHARE_TITLE = title;
                    SHARE_CONTENT = title;
                    SHARE_URL = mWebView.getUrl();
                    SHARE_IMAGE_URL = "";
                    // 从页面读取分享信息，回调到 ScjJsBridge
                    mWebView.post(new Runnable() {

                        @Override
                        public void run() {
                            // Each script passes the value of one input element to the matching
                            // bridge method. Bridge methods run off the UI thread, which is why
                            // getShareContent changes the button's visibility through mHandler.
                            view.loadUrl("javascript:window.ScjJsBridge.getShareTitle(document.getElementById('share_title').value);");
                            view.loadUrl("javascript:window.ScjJsBridge.getShareContent(document.getElementById('share_content').value);");
                            view.loadUrl("javascript:window.ScjJsBridge.getShareImgUrl(document.getElementById('share_imgurl').value);");
                            view.loadUrl("javascript:window.ScjJsBridge.getShareUrl(document.getElementById('share_url').value);");
                        }
                    });
                    super.onPageFinished(view, url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                isLoadWebFalure = true;
                super.onReceivedError(view, errorCode, description, failingUrl);
                mWebView.setVisibility(View.GONE);
                blockView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load, so pages with certificate errors never display.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Because the method returns true for every URL, schemes other than tel:, http:
                // and https: are neither loaded nor passed to another app.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    // Only pages of the first page's host stay here with the bridge; others open in
                    // the browser.
                    if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(mUrl).getHost())) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }
                    // The share button stays hidden until the new page reports non-empty share
                    // content.
                    mShareIv.setVisibility(View.GONE);
                    progressbar.setProgress(0);
                    view.loadUrl(url);
                }
                return true;
            }
        });
        mWebView.loadUrl(mUrl);

        // The failure flag is cleared before reloading so that the next onPageFinished shows the
        // WebView again.
        findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mShareIv.setVisibility(View.GONE);
                isLoadWebFalure = false;
                blockView.setVisibility(View.GONE);
                mWebView.reload();
            }
        });
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            if (msg.what == SHOW_SHARE) {
                mShareIv.setVisibility(View.VISIBLE);
            } else if (msg.what == HIDE_SHARE) {
                mShareIv.setVisibility(View.GONE);
            }
        };
    };

    /**
     * fastjson turns the string into a quoted JS string literal, so "1001" produces
     * javascript:getNativeResult("1001"). The call runs 100 ms later on the main thread, and the
     * page must define getNativeResult.
     */
    private void setJsResult(final String result) {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mWebView.loadUrl("javascript:getNativeResult(" + JSON.toJSONString(result) + ")");
            }
        }, 100);
    }

    /**
     * Sends the whole parameter map, serialized again as a string literal, to the page's
     * setDatasJson.
     */
    private void setDatasJson(final String result) {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mWebView.loadUrl("javascript:setDatasJson(" + JSON.toJSONString(result) + ")");
            }
        }, 100);
    }

    /**
     * Sends one parameter value to the page's setData, quoted the same way as in setJsResult.
     */
    private void setData(final String result) {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mWebView.loadUrl("javascript:setData(" + JSON.toJSONString(result) + ")");
            }
        }, 100);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Only the share button is handled here; it passes the four static share values that are
        // current when it is tapped.
        switch (v.getId()) {
        case R.id.share_web:
            Intent shareIntent = new Intent(this, ShareActivity.class);
            shareIntent.putExtra("title", SHARE_TITLE);
            shareIntent.putExtra("content", SHARE_CONTENT);
            shareIntent.putExtra("url", SHARE_URL);
            shareIntent.putExtra("image", SHARE_IMAGE_URL);
            startActivity(shareIntent);
            overridePendingTransition(R.anim.rise, R.anim.rise_out);
            break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Payment success reaches the page as getPayResult('0') and failure as getPayResult('1'),
        // each after a 100 ms delay.
        if (resultCode == PAY_SUCCESS_RESULT) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:getPayResult('0')");
                }
            }, 100);
        } else if (resultCode == PAY_FAILURE_RESULT) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:getPayResult('1')");
                }
            }, 100);
        } else if (resultCode == CLOSE_ACT_RESULT) {
            finish();
        }
        //订单评价回调
        else if (resultCode == RESULT_OK && requestCode == REPLY_REUQEST_WEB) {
            showToast("评价完成状态改变的回调");
            mWebView.reload();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;
        // Only the Back key's down event is consumed here: it steps back through WebView history
        // and closes the screen once no history is left. The up event still reaches the
        // superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    /**
     * As an inner class it reads the activity's application, cityId and handler; its methods are
     * called from page scripts.
     */
    class WebHandler {

        @JavascriptInterface
        public void showAppToast(String toast) {
            if (!TextUtils.isEmpty(toast)) {
                Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public String getAppParamsWithJson(String json) {
            // Only the keys of the incoming JSON object matter. For {"sid":0,"foo":1} the reply is
            // {"sid":<session id>,"foo":"Unknown paramName"}; "foo" also queues code "1001", each
            // key queues a setData call, and the whole map is queued for setDatasJson as well.
            JSONObject jsonResult = new JSONObject();

            JSONObject jsonObj = JSON.parseObject(json);
            Set<String> setS = jsonObj.keySet();

            for (String s : setS) {
                jsonResult.put(s, getAppParam(s));
            }

            setDatasJson(jsonResult.toString());
            return jsonResult.toString();
        }

        /**
         * 按参数名获取应用的信息
         * sid : 接口session id,由app返回给界面
         * authCode: 接口授权码
         * version： 应用的版本号
         * uid :用户Id，未登录时为空
         * devType :设备类型
         * lng :经度
         * lat :纬度
         * cityId: 当前用户所在城市ID
         * spId : 用户所属服务商
         * spStatus：服务商状态
         * 未知参数名返回 "Unknown paramName"
         */
        @JavascriptInterface
        public String getAppParam(String paramName) {
            // Besides the documented names, this also answers picHost, cover, score and spNm from
            // the shop user. cityId comes from the value cached in onCreate, not a fresh read.
            String result;
            if (paramName.equals("sid")) {
                result = application.getSessionId();
            } else if (paramName.equals("authCode")) {
                result = application.getAuthCode();
            } else if (paramName.equals("uid")) {
                if (application.isLogon()) {
                    result = application.getShopUser().getUid();
                } else {
                    result = "";
                }
            } else if (paramName.equals("version")) {
                result = application.getAppVerName();
            } else if (paramName.equals("devType")) {
                result = "2";
            } else if (paramName.equals("lng")) {
                result = application.getShopUser().getLng();
            } else if (paramName.equals("lat")) {
                result = application.getShopUser().getLat();
            } else if (paramName.equals("cityId")) {
                result = cityId;
            } else if (paramName.equals("spId")) {
                result = application.getShopUser().getSpId();
            } else if (paramName.equals("spStatus")) {
                // Appending "" turns spStatus into its string form.
                result = application.getShopUser().getSpStatus() + "";
            } else if (paramName.equals("picHost")) {
                result = application.getShopUser().getPicHost();
            } else if (paramName.equals("cover")) {
                result = application.getShopUser().getCover();
            } else if (paramName.equals("score")) {
                result = application.getShopUser().getScore();
            } else if (paramName.equals("spNm")) {
                result = application.getShopUser().getSpNm();
            } else {
                result = "Unknown paramName";
                setJsResult("1001");
            }
            // Every lookup, known or unknown, also pushes its result to the page's setData.
            setData(result);
            return result;
        }

        @JavascriptInterface
        public String callNativePay(String serviceId, String payMode, String authCode) {
            if (TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(payMode) || TextUtils.isEmpty(authCode)) {
                setJsResult("1000");
            } else if (!authCode.equals(application.getAuthCode())) {
                setJsResult("1003");
            } else if (authCode.equals(application.getAuthCode()) && !TextUtils.isEmpty(serviceId)) {
                // 支付未在此处发起
                TextUtils.isEmpty(payMode);
            }
            return "";
        }

        @JavascriptInterface
        public void callJudgePage(String json) { // 拿json，启评价页面
            System.out.println("--callJudgePage--%$%$%#$#%#" + json);

            Comment comment = JSON.parseObject(json, Comment.class);
            System.out.println(comment);
            Intent replyIntent = new Intent(WebActivity.this, MyOrderEvaluateActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putParcelable("comment", comment);
            replyIntent.putExtras(mBundle);
            startActivityForResult(replyIntent, REPLY_REUQEST_WEB);
        }

        @JavascriptInterface
        public void getShareContent(String content) {
            if (!TextUtils.isEmpty(content)) {
                SHARE_CONTENT = content;
                mHandler.sendEmptyMessage(SHOW_SHARE);
            } else {
                mHandler.sendEmptyMessage(HIDE_SHARE);
            }
        }

        @JavascriptInterface
        public void getShareTitle(String title) {
            if (!TextUtils.isEmpty(title)) {
                SHARE_TITLE = title;
            }
        }

        @JavascriptInterface
        public void getShareImgUrl(String ImgUrl) {
            // An empty value keeps the image URL cleared by onPageFinished.
            if (!TextUtils.isEmpty(ImgUrl)) {
                SHARE_IMAGE_URL = ImgUrl;
            }
        }

        @JavascriptInterface
        public void getShareUrl(String shareUrl) {
            // An empty value keeps the WebView's current URL as the share link.
            if (!TextUtils.isEmpty(shareUrl)) {
                SHARE_URL = shareUrl;
            }
        }
    }
}
