/*
 * Shared base for platform adapters: it routes activity lifecycle calls to SdkCore and MutilSdk,
 * and builds the signed login and create-order requests to the backend. onCreate should run first,
 * since it stores the context the signing helpers use and initialises SdkCore with this object. A
 * create-order call stores its Payinfo under a millisecond request id and posts a signed map. A
 * successful HTTP reply is handed to handler, which parses the JSON and calls the subclass's
 * requestOrderResult. Order recording and pay checks are handed on to OrderRecorder and SdkCore.
 */
package com.yp.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.milero.sdk.YPApp;
import com.milero.sdk.config.ApiUrls;
import com.milero.sdk.bean.AppConfigInfo;
import com.milero.sdk.bean.AppInfo;
import com.milero.sdk.bean.UserInfo;
import com.milero.sdk.data.OrderRecorder;
import com.milero.sdk.cp.Payinfo;
import com.milero.sdk.cp.RoleInfo;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.cp.listener.YPSdkListener;
import com.milero.sdk.api.ApiClient;
import com.milero.sdk.params.SignUtil;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.util.DeviceUtil;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.ToastUtil;
import com.milero.sdk.util.Utils;
import com.yp.mutil.MutilSdk;
import com.yp.mutilbase.RoleReportInfo;

import java.util.HashMap;
import java.util.Map;

public abstract class PlatformBaseSdk implements PlatformApi {
    public Context mContext;
    public Handler handler;
    /**
     * Tags create-order responses sent to handler; messages with any other what value are ignored.
     */
    public final int PLATFORM_HANDLER_PAY_REQUEST_ORDER = 0x8001;
    public boolean isSDKInitSuccess = false;
    /**
     * Keyed by the request id sent with each create-order call, so a subclass can find the Payinfo
     * that requestOrderResult refers to.
     */
    public Map<String, Payinfo> requestPayData = new HashMap<>();

    public PlatformBaseSdk() {
        // The no-argument Handler binds to the Looper of the constructing thread, so the adapter
        // must be built on a thread that has one, and responses are handled on that thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == PLATFORM_HANDLER_PAY_REQUEST_ORDER) {
                    String json = (String) msg.obj;
                    LogUtil.e(json);
                    JSONObject data = JSON.parseObject(json);
                    // ret 0 is the only value treated as success.
                    int ret = data.getInteger("ret");
                    String requestId = "-1";
                    String orderId = "";
                    JSONObject extendJson = null;
                    if (ret == 0) {
                        // A success reply without "request_id" only shows a toast, and
                        // requestOrderResult is not called.
                        if (!data.containsKey("request_id")) {
                            ToastUtil.show(mContext, "缺少request id");
                        } else {
                            requestId = data.getString("request_id");
                            JSONObject orderData = data.getJSONObject("data");
                            // For example, {"ret":0,"request_id":"r1","data":{"order_id":"A1"}}
                            // gives requestOrderResult("r1", "A1", null); the third argument is
                            // filled only when "extend" is present.
                            orderId = orderData.getString("order_id");
                            extendJson = null;
                            if (orderData.containsKey("extend")) {
                                extendJson = orderData.getJSONObject("extend");
                            }
                            requestOrderResult(requestId, orderId, extendJson);
                        }
                    } else {
                        // Any non-zero ret still calls back, with request id "-1", an empty order
                        // id and null extend.
                        requestOrderResult(requestId, orderId, extendJson);
                    }

                }
            }
        };
    }

    /**
     * @param requestId 本次请求id
     * @param orderId   本次请求id对应的第三方order id
     */
    public abstract void requestOrderResult(String requestId, String orderId, JSONObject extendJson);

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        log("[platform]:onActivityResult");
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        log("[platform]:onConfigurationChanged");
    }

    @Override
    public void onCreate(Activity activity, YPSdkListener ypSdkListener) {
        this.mContext = activity;
        log("[platform]:onCreate");
        SdkCore.get().setYPSdkListener(ypSdkListener);
        isSDKInitSuccess = SdkCore.get().initSdk(activity, DeviceUtil.isLandscape(activity), getPlatformId(), this);
        // MutilSdk runs its own one-time initialisation here and marks the app active.
        MutilSdk.get().onCreateActivity(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        log("[platform]:onDestroy");
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        log("[platform]:onNewIntent");
    }

    @Override
    public void onPause(Activity activity) {
        log("[platform]:onPause");
        MutilSdk.get().onPause(activity);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        log("[platform]:onRequestPermissionsResult");
    }

    @Override
    public void onRestart(Activity activity) {
        log("[platform]:onRestart");

    }

    @Override
    public void onResume(Activity activity) {
        log("[platform]:onResume");
        MutilSdk.get().onResume(activity);
    }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) {
        log("[platform]:onSaveInstanceState");
    }

    @Override
    public void onStart(Activity activity) {
        log("[platform]:onStart");
    }

    @Override
    public void onStop(Activity activity) {
        log("[platform]:onStop");
    }

    @Override
    public void pay(Payinfo payinfo) {
        log("[platform]:pay:" + payinfo.getAmount());

    }

    @Override
    public void enterGame(RoleInfo roleInfo) {
        log("[platform]:setRole");
        SdkCore.get().setRole(roleInfo);
        MutilSdk.get().enterServer(toRoleReport(roleInfo));
    }

    /**
     * Copies the role and server fields from RoleInfo, but takes the user id from the logged-in
     * account in AccountManager.
     */
    public RoleReportInfo toRoleReport(RoleInfo roleInfo) {
        RoleReportInfo roleReportInfo = new RoleReportInfo();
        roleReportInfo.setRoleLevel(roleInfo.getRoleLevel());
        roleReportInfo.setRoleId(roleInfo.getRoleId());
        roleReportInfo.setRoleName(roleInfo.getRoleName());
        roleReportInfo.setUserId(AccountManager.get().getUid());
        roleReportInfo.setServerId(roleInfo.getServerId());
        roleReportInfo.setServerName(roleInfo.getServerName());
        return roleReportInfo;
    }

    @Override
    public void quit() {
        log("[platform]:quit");
    }

    @Override
    public void initApp(Context context) {
        log("[platform]:initApp");
        // Utils.isUseJrtt() becomes MutilSdk's on/off switch, so its gated reports are sent only
        // when it returns true.
        MutilSdk.get().initApp(context, Utils.isUseJrtt());
    }

    @Override
    public void login() {
        log("[platform]:login");
        SdkCore.get().initMutilSdk();
    }

    @Override
    public void logout() {
        log("[platform]:logout");
        SdkCore.get().logout();
    }

    @Override
    public void roleUpgrade(int roleLevel) {
        log("[platform]:leveup:" + roleLevel);
        MutilSdk.get().levelup(roleLevel);
    }

    @Override
    public void roleCreate(RoleInfo roleInfo) {
    }

    public String getConfig(String configName) {
        // Reads from the application instance, not mContext, so it also works before onCreate has
        // stored a context.
        return Utils.getMetaData(YPApp.getInstance(), configName);
    }

    public AppInfo getSDKCoreInfo() {
        return SdkCore.get().getAppInfo();
    }

    public UserInfo getUserInfo() {
        return AccountManager.get().getUser();
    }

    public AppConfigInfo getSDKConfigInfo() {
        return getSDKCoreInfo().getAppConfigInfo();
    }

    public AppInfo getAppInfo() {
        return SdkCore.get().getAppInfo();
    }

    public Activity getActivity() {
        return SdkCore.get().getGameActivity();
    }

    public void log(String msg) {

        LogUtil.e(msg);
    }

    public void addOrderRecod(Payinfo payinfo) {
        OrderRecorder.Builder orderBuilder = new OrderRecorder.Builder();
        orderBuilder.setUid(AccountManager.get().getUid());
        orderBuilder.setCpOrderId(payinfo.getCpOrderId());
        orderBuilder.setProductName(payinfo.getProductName());
        orderBuilder.setProductId(payinfo.getProductId());
        // Product type and extra are fixed values on every recorded order, whatever the Payinfo
        // holds.
        orderBuilder.setProductType("gift");
        orderBuilder.setExtra("empty");
        orderBuilder.setAmount(payinfo.getAmount());
        int jrttReportLimit = Utils.getJRTTReportLimit();
        // Orders below Utils.getJRTTReportLimit() are neither recorded nor followed by a pay
        // check; with a limit of 6, an amount of 5 is skipped and 6 is recorded.
        if (payinfo.getAmount()>=jrttReportLimit) {
            OrderRecorder.getInstance().record(orderBuilder);

            SdkCore.get().checkPayDelay(60);
        }

    }

    public void checkImediatelyOrder() {
        // Besides the delayed check, posts SdkCore's show-check-immediately message to SdkCore's
        // handler 3000 ms later.
        SdkCore.get().checkPayDelay(60);
        Message message = Message.obtain();
        message.what = SdkCore.HANDLER_CODE_SHOW_CHECK_ORDER_IMMEDIATELY;
        SdkCore.get().getHandler().sendMessageDelayed(message, 3000);
    }

    public void checkDelayOrder() {
        SdkCore.get().checkPayDelay(60);

    }

    //发起登陆，传给平台
    public void loginToYP(final Map<String, Object> map, HttpListener httpListener) {
        String url = ApiUrls.getBaseUrl();
        // Timestamp in whole seconds, e.g. 12345678 ms becomes "12345".
        String times = System.currentTimeMillis() / 1000L + "";
        SignUtil.addBaseParams(map, mContext, times, "");
        map.put("apitype", getPlatformName() + "_login");
        map.put("channel_id", getPlatformId());
        // Signed after every other entry is in the map, so the signature is computed over all of
        // them.
        map.put("sign", SignUtil.sign(map));
        ApiClient.postToUrl(url, map, "", getActivity(), httpListener);
    }

    public void requestOrderFromYP(Payinfo payinfo, final Map<String, Object> map) {
        String url = ApiUrls.getBaseUrl();
        // Millisecond timestamp used as the request id; two orders started in the same millisecond
        // share a key, and the later Payinfo replaces the earlier one in the map.
        final String requestId = System.currentTimeMillis() + "";
        requestPayData.put(requestId, payinfo);
        String times = System.currentTimeMillis() / 1000L + "";
        SignUtil.addBaseParams(map, mContext, times, "");
        map.put("request_id", requestId);
        map.put("apitype", getPlatformName() + "_create_order");
        map.put("user_id", getUserInfo().getUser_id());
        map.put("money", payinfo.getAmount());
        map.put("app_order_id", payinfo.getCpOrderId());
        map.put("channel_id", getPlatformId());
        map.put("server_id", payinfo.getServerId());
        map.put("server_name", payinfo.getServerName());
        map.put("role_id", payinfo.getRoleId());
        map.put("role_name", payinfo.getRoleName());
        map.put("role_level", payinfo.getRoleName());
        map.put("pay_type", getPlatformPayType());
        // Computed after all the order fields have been added, so the signature is taken over each
        // of them.
        map.put("sign", SignUtil.sign(map));
        Log.e("yp", "serverid: " + payinfo.getServerId());
        ApiClient.postToUrl(url, map, "", getActivity(), new HttpListener() {
            @Override
            public void onFailed(int errorCode, String msg) {
            }

            @Override
            public void onSucceed(int what, String tag, String response) {
                // Only what == 0 is passed on, and onFailed produces no callback at all. The
                // response string goes to handler, so parsing and requestOrderResult happen on the
                // handler's thread.
                if (what == 0) {
                    Message message = Message.obtain();
                    message.what = PLATFORM_HANDLER_PAY_REQUEST_ORDER;
                    message.obj = response;
                    handler.sendMessage(message);
                }
            }
        });
    }
}
