/*
 * Shows the cashier web page for one order in a WebView, with the signed order fields as its query
 * string, and records the order through SdkCore's platform SDK. Links that are not http or https
 * are handed to whatever app handles them. onRestart then asks for an immediate order check. The
 * static instance lets finishPayPage close the page from outside; onDestroy clears it only while
 * it still points at this activity.
 */
package com.milero.sdk.pay;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.milero.sdk.api.ApiClient;
import com.milero.sdk.config.ApiUrls;
import com.milero.sdk.cp.Payinfo;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.params.SignUtil;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.Utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Full-screen cashier page. Payment app schemes leave the WebView; coming back asks for an order
 * check.
 */
public class PayActivity extends Activity {
    /** The open pay page, if any. */
    public static PayActivity instance;
    public WebView webView;
    public Payinfo payinfo;

    /**
     * Payinfo travels as a Serializable extra, and onCreate reads it back under the same "payinfo"
     * key.
     */
    public static Intent createIntent(Activity activity, Payinfo payinfo) {
        Intent intent = new Intent(activity, PayActivity.class);
        intent.putExtra("payinfo", payinfo);
        return intent;
    }

    public static void finishPayPage() {
        if (instance != null) {
            instance.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // The activity must be started through createIntent: without the extra, payinfo is null
        // and buildQuery fails on it.
        payinfo = (Payinfo) getIntent().getSerializableExtra("payinfo");
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    // Returning false lets the WebView load web pages itself.
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // When no app handles the scheme, the error is only logged and the cashier
                    // page stays open.
                    LogUtil.e(e);
                }
                // True stops the WebView from trying to load a scheme it cannot show.
                return true;
            }
        });
        setContentView(webView);
        // The page is loaded with a Referer header taken from Utils.getWxPayRefer().
        webView.loadUrl(ApiUrls.getBaseUrl() + "cashier?" + buildQuery(payinfo),
                Collections.singletonMap("Referer", Utils.getWxPayRefer()));
        SdkCore.get().mPlatformBaseSdk.addOrderRecod(payinfo);
    }

    /**
     * The signed order fields as a URL query; sign covers the raw values and comes last.
     */
    private static String buildQuery(Payinfo payinfo) {
        // The LinkedHashMap keeps insertion order, so the query lists the fields as put, with sign
        // last. sign sorts its own copy, so this order does not change the hash.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("app_id", SdkCore.get().getAppInfo().getAppId());
        params.put("user_id", AccountManager.get().getUid());
        params.put("app_order_id", payinfo.getCpOrderId());
        params.put("money", payinfo.getAmount());
        params.put("product_id", payinfo.getProductId());
        params.put("product_name", payinfo.getProductName());
        params.put("role_id", payinfo.getRoleId());
        params.put("server_id", payinfo.getServerId());
        // Unix seconds as a long. It is signed as the same digits that SignUtil.build sends as a
        // string.
        params.put("time", System.currentTimeMillis() / 1000);
        // This map has no apitype and none of the base fields such as device or channel_id; only
        // the entries above are signed.
        params.put("sign", SignUtil.sign(params));
        return ApiClient.encode(params);
    }

    /**
     * Back from the payment app: check the order now.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        SdkCore.get().mPlatformBaseSdk.checkImediatelyOrder();
    }

    @Override
    public void onBackPressed() {
        // Back closes the page at once instead of stepping back through the WebView history.
        finish();
    }

    @Override
    protected void onDestroy() {
        // If a newer pay page has already replaced instance, that reference is left alone.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
