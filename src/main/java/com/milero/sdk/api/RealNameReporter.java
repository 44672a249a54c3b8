package com.milero.sdk.api;

import android.app.Activity;

import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.params.SignUtil;
import com.milero.sdk.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports a verified player's online (1) and offline (0) state for the real-name system.
 */
public class RealNameReporter {

    public static void reportOnlineState(Activity activity, final int state) {
        String uid = AccountManager.get().getUid();
        Map<String, Object> params = new HashMap<>();
        params.put("apitype", "online_state");
        params.put("state", state);
        SignUtil.addBaseParams(params, activity, System.currentTimeMillis() / 1000 + "", uid);
        params.put("sign", SignUtil.sign(params));
        ApiClient.post(activity, params, "", new HttpListener() {
            @Override
            public void onSucceed(int what, String tag, String response) {
                LogUtil.d("online state " + state + " reported");
            }

            @Override
            public void onFailed(int code, String msg) {
                LogUtil.e("online state report failed: " + msg);
            }
        });
    }
}
