/*
 * Hosts a full-screen in-app web page given by a URL and a title, with a back header and a close
 * control, and exposes a JavaScript object named YpUtil to the page. onCreate reads the url and
 * title extras, builds the WebView, loads the page, and then creates the main-looper handler. The
 * bridge methods run off the UI thread, so they only read account flags and post numbered
 * messages. FloatMessageHandler turns those messages into confirm prompts that lead to the
 * phone-binding or real-name dialogs, or into a clipboard copy plus an app launch. Links to the
 * first page's host stay in this WebView, while other http links go to an external viewer.
 */
package com.milero.sdk.floatview;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.floatdialog.BindPhoneDialog;
import com.milero.sdk.floatdialog.RealNameDialog;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.view.dialog.CommonDialog;

import java.util.HashMap;
import java.util.Map;

public class FloatWebViewActivity extends FragmentActivity implements View.OnClickListener{
    public static final String TAG = FloatWebViewActivity.class.getSimpleName();
    /**
     * Assigned at the end of onCreate and cleared in onDestroy. The bridge posts to it using
     * message codes 1 to 3.
     */
    public Handler messageHandler;

    public WebView webView;
    public TextView titleView;
    public LinearLayout webContainer;

    /**
     * Both come from the intent extras set by createIntent. The host of url also decides which
     * links stay inside this WebView.
     */
    public String url;
    public String title;

    /**
     * Static, so it reaches the activity only through its own field. It is bound to the main
     * looper, so its dialog work runs on the UI thread no matter which thread sends the message.
     */
    public static class FloatMessageHandler extends Handler {
        public Activity hostActivity;

        public FloatMessageHandler(Activity activity) {
            super(Looper.getMainLooper());
            this.hostActivity = activity;
        }
        @Override
        public void handleMessage(Message msg) {
            // Codes 1 and 2 come from canExtract, when the phone is not bound or identity is not
            // verified. Code 3 comes from jumpwx and carries the text to copy in msg.obj.
            switch (msg.what) {
                case 1:
                    showConfirmDialog("未绑定手机", "您未绑定手机，不能提现，是否前往绑定", 1);
                    break;
                case 2:
                    showConfirmDialog("未实名认证", "您未实名认证，不能提现，是否前往实名认证", 2);
                    break;
                case 3:
                    String wxhao = (String) msg.obj;
                    // The text is copied before the launch, so it stays on the clipboard even if
                    // starting the app throws. Any such exception is printed and ignored.
                    copyText(hostActivity,wxhao);
                    //打开微信
                    try{
                        PackageManager packageManager = hostActivity.getPackageManager();
                        Intent intent=packageManager.getLaunchIntentForPackage("com.tencent.mm");
                        hostActivity.startActivity(intent);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                default:
                    break;
            }
        }
        /**
         * type picks both the right button label and the dialog created on tap: 1 gives the
         * phone-binding dialog, 2 the real-name dialog, and any other value only closes the
         * prompt.
         */
        public final void  showConfirmDialog(String title, String content, final int type){
            CommonDialog dialog = new CommonDialog(hostActivity, title, content);

            dialog.setLeftButtonText("取消");

            dialog.setOnLeftClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            dialog.setRightButtonText(type == 2 ? "前往认证" : "前往绑定");

            dialog.setOnRightClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if(type == 1) {
                        new BindPhoneDialog(hostActivity);
                    } else if(type == 2) {
                        new RealNameDialog(hostActivity);
                    }
                }
            });

            dialog.show();
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this be started from a non-Activity context. The extra keys must
     * match the ones read in onCreate.
     */
    public static Intent createIntent(Context context, String url, String title) {
        Intent intent = new Intent(context, FloatWebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        return intent;
    }

    /**
     * Must run after setContentView, because every view here is looked up in that layout. The
     * WebView is created first so that loadUrl has a target.
     */
    public final void setupViews() {
        initWebView();
        RelativeLayout headLayout = findViewById(ResourceUtil.getId(this, "strategy_layout"));
        headLayout.setVisibility(View.VISIBLE);
        LinearLayout backLayout = findViewById(ResourceUtil.getId(this, "strategy_layout_back"));
        backLayout.setOnClickListener(this);
        titleView = findViewById(ResourceUtil.getId(this, "title"));
        titleView.setText(title);
        TextView closeView = findViewById(ResourceUtil.getId(this, "close"));
        closeView.setOnClickListener(this);

        loadUrl(url);
    }

    /**
     * Does nothing if WebView creation failed. On releases 4.4.3 and 4.4.4 it loads a one-line
     * script, under a fixed base URL, that sets window.location. On every other release it calls
     * loadUrl with a fixed Referer header.
     */
    public void loadUrl(String url) {
        if (webView == null) {
            return;
        }
        if("4.4.3".equals(Build.VERSION.RELEASE) || "4.4.4".equals(Build.VERSION.RELEASE)){
            webView.loadDataWithBaseURL("http://gw.example", "<script>window.location.href=\""+escapeJsString(url)+"\";</script>", "text/html", "utf-8", null);
        }else {
            Map<String,String> map = new HashMap<>();
            map.put("Referer", "http://gw.example");
            webView.loadUrl(url,map);
        }
    }

    private static String escapeJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * 初始化webview
     */
    public final void initWebView() {
        webContainer = findViewById(ResourceUtil.getId(this, "webviewLayout"));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.
                LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // If the WebView can't be created, a toast is shown and webView stays null, so loadUrl,
        // back handling and onDestroy all skip it.
        try {
            webView = new WebView(this);
        } catch (Exception e) {
            e.printStackTrace();
            SdkCore.get().showToast("webview 初始化失败");
            return;
        }
        //不让出现滚动条；
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        webContainer.addView(webView, layoutParams);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // LOAD_NO_CACHE fetches every resource from the network instead of from the cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setVisibility(View.VISIBLE);

        //如果不设置WebViewClient，请求会跳转系统自带被的浏览器
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String requestUrl) {
                // startsWith("http") already matches https URLs. Every branch returns true, so
                // links with non-http schemes are consumed and not opened at all.
                if(requestUrl.startsWith("http") || requestUrl.startsWith("https")) {
                    // Only the first page's own site loads here, with the bridge; other sites open in the browser.
                    String host = Uri.parse(requestUrl).getHost();
                    // The comparison is against the host of the url extra, not of the current
                    // page. With url on host A, a link to A/x loads here with the Referer header,
                    // while a link to B/y goes out through ACTION_VIEW.
                    if (host != null && host.equals(Uri.parse(url).getHost())) {
                        loadUrl(requestUrl);
                    } else {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl)));
                    }
                    return true;
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.e(TAG,"onPageStarted");
            }

            /**
             * 网页加载完毕
             */
            @Override
            public void onPageFinished(WebView view, String url) {

            }


            /**
             * 网页加载出错
             */
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }

            @Override
            public void onLoadResource(WebView view, String url) {
                Log.i(TAG, "onLoadResource url=" + url);
                super.onLoadResource(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Alerts are confirmed at once without being shown, so page scripts continue
                // immediately.
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });

        // The page can call these as YpUtil.canExtract() and YpUtil.jumpwx(...). They run on a
        // WebView background thread, which is why they hand UI work to messageHandler.
        webView.addJavascriptInterface(new Object(){
            @JavascriptInterface
            public boolean canExtract(){
                // Returns true only when both the bind-phone flag and the id-auth flag equal 1.
                // Otherwise it posts code 1 (phone, checked first) or code 2 (identity) and
                // returns false. For example, bindphone 1 with idauth 0 posts 2 and returns false.
                int bindphone = AccountManager.get().getUser().getIs_bindphone();
                if (bindphone == 1) {
                    int idauth = AccountManager.get().getUser().getIs_idauth();
                    if (idauth == 1) {
                        return true;
                    } else {
                        messageHandler.sendEmptyMessage(2);
                    }
                } else {
                    messageHandler.sendEmptyMessage(1);
                }
                return false;
            }
            @JavascriptInterface
            public void jumpwx(String wxhao) {
                // Message.obtain takes a pooled message. The handler reads the text back from obj
                // for code 3.
                Message message = Message.obtain();
                message.what = 3;
                message.obj = wxhao;
                messageHandler.sendMessage(message);//传给主线程显示
            }
        },"YpUtil");
    }
    /**
     * 复制到剪切板
     */
    public static void copyText(Activity activity,String copyText) {
        // Replaces the primary clip with copyText as plain text. Message code 3 in the handler
        // calls this.
        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(ClipData.newPlainText("拷贝微信公众号", copyText));
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView's history first, and closes the activity only when no
        // earlier page remains.
        if(webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // The back header and the close text both finish the activity. Ids are resolved by name
        // through ResourceUtil on each click.
        if (v.getId() == ResourceUtil.getId(this, "strategy_layout_back")) {
            finish();
        } else if(v.getId() == ResourceUtil.getId(this, "refresh")) {
            if(webView != null) {
                webView.reload();
            }
        } else if (v.getId() == ResourceUtil.getId(this, "close")) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView for the no-title feature to take
        // effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtil.getLayoutId(this, "ppa_webview_float_acticity"));

        Intent intent = getIntent();
        // These are read before setupViews, which uses title for the header and url for the first
        // load.
        url = intent.getStringExtra("url");
        title = intent.getStringExtra("title");

        setupViews();
        messageHandler = new FloatMessageHandler(this);
    }

    public static String getTag() {
        return TAG;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.dwithLine("float web activity finish");
        messageHandler = null;
        // The WebView is removed from its container before destroy is called on it. If creation
        // failed it is null and this is skipped.
        if (webView != null) {
            webContainer.removeView(webView);
            webView.destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
