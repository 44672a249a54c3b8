/*
 * Sends the state as a signed "online_state" request through ApiClient and only logs the outcome.
 */
package com.milero.sdk.api;

import android.app.Activity;

import com.milero.sdk.net.HttpListener;
import com.milero.sdk.params.SignUtil;
import com.milero.sdk.util.LogUtil;

/**
 * Reports a verified player's online (1) and offline (0) state for the real-name system.
 */
public class RealNameReporter {

    public static void reportOnlineState(Activity activity, final int state) {
        // state goes into the signed map under the key "state"; it is final so the callbacks can
        // log it, and a failure is not retried.
        ApiClient.post(activity, SignUtil.build(activity, "online_state", "state", state), "", new HttpListener() {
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
