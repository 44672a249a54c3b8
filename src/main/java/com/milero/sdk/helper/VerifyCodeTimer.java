/*
 * Requests an SMS verification code and then runs a 60-second resend countdown on a button.
 * sendCode checks the phone, posts signed parameters and, on a zero ret, starts the countdown and
 * calls the stored callback. start() creates the Handler and the countdown task once and posts the
 * task at once. Each tick lowers the count, greys out the button with the seconds left and posts
 * itself again a second later, until the button is re-enabled and the count reset. stop() restores
 * the initial button and removes the pending tick.
 */
package com.milero.sdk.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Button;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.milero.sdk.api.ApiClient;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.params.SignUtil;
import com.milero.sdk.util.DeviceUtil;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class VerifyCodeTimer {

    public Context context;
    public Button button;
    public Handler handler;
    public Runnable countdownTask;
    /**
     * Seconds left; the first tick already shows 59, so 60 is never displayed.
     */
    public int countdown = 60;
    public CodeSentCallback callback;

    public VerifyCodeTimer(Context context, Button button) {
        this.context = context;
        this.button = button;
    }

    public final void start() {
        if (handler == null) {
            // new Handler() binds to the looper of the thread that first calls start, and every
            // tick runs on that thread.
            handler = new Handler();
            countdownTask = new Runnable() {
                @Override
                public void run() {
                    // Trace: ticks show 59 down to 1, one per second. The tick after the one
                    // showing 1 finds countdown at 1, resets it to 60 and re-enables the button,
                    // 59 seconds after start.
                    if (countdown > 1) {
                        countdown--;
                        updateButton(1);
                        button.setText(String.format(Locale.CHINESE, "重新发送 (%dS)", countdown));
                        handler.postDelayed(this, 1000);
                    } else {
                        countdown = 60;
                        updateButton(2);
                    }
                }
            };
        }
        handler.postDelayed(countdownTask, 0);
    }

    /**
     * 0 is the initial state, 1 the disabled grey state during the countdown (the caller sets the
     * text), and 2 the resend state afterwards; other codes and a null button do nothing.
     */
    public void updateButton(int code) {
        if (button == null) {
            return;
        }
        switch (code) {
            case 0:
                button.setBackgroundResource(ResourceUtil.getDrawableId(context, "ppa_verifycode_btn_bg"));
                button.setEnabled(true);
                button.setText("发送验证码");
                button.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context, "ppa_vc_color")));
                break;
            case 1:
                button.setBackgroundResource(ResourceUtil.getDrawableId(context, "ppa_verifycode_btn_gray_bg"));
                button.setEnabled(false);
                button.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context, "ppa_gray_2")));
                break;
            case 2:
                button.setBackgroundResource(ResourceUtil.getDrawableId(context, "ppa_verifycode_btn_bg"));
                button.setEnabled(true);
                button.setText("重新发送");
                button.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context, "ppa_vc_color")));
                break;
        }
    }

    public void sendCode(String userName, String phone, String type, CodeSentCallback callback) {
        this.callback = callback;
        // Nothing is sent when the phone check fails.
        if (Utils.checkPhone(context, phone)) {
            // Unix time in seconds, sent as a string.
            String time = (System.currentTimeMillis() / 1000) + "";
            Map<String, Object> param = new HashMap<>();
            param.put("apitype", "send_code");
            param.put("app_id", SdkCore.get().getAppInfo().getAppId());
            param.put("device", DeviceUtil.getUniqueID(context));
            param.put("name", userName);
            param.put("phone", phone);
            param.put("time", time);
            param.put("type", type);
            // The sign is computed from the seven entries already in the map and only then added
            // to it.
            param.put("sign", SignUtil.sign(param));

            // context must be an Activity for this cast to succeed.
            ApiClient.post((Activity) context, param, "", new HttpListener() {
                @Override
                public void onSucceed(int what, String tag, String response) {
                    JSONObject rtnJson = JSON.parseObject(response);
                    int retCode = rtnJson.getInteger("ret");
                    if (retCode == 0) {
                        SdkCore.get().showToast("请求验证码成功！");
                        // The countdown starts before the callback runs; a nonzero ret shows the
                        // server's msg and starts nothing.
                        start();
                        VerifyCodeTimer.this.callback.onCodeSent();
                    } else {
                        SdkCore.get().showToast(rtnJson.getString("msg"));
                    }

                }

                @Override
                public void onFailed(int what, String errorMsg) {
                    SdkCore.get().showToast("请求验证码失败！");
                }
            });
        }
    }

    public void stop() {
        // Restores the initial button and the full countdown. Dropping the handler makes the next
        // start() build a fresh one.
        updateButton(0);
        countdown = 60;
        // handler and countdownTask are created together in start(), so checking the task also
        // covers the handler.
        if (countdownTask != null) {
            handler.removeCallbacks(countdownTask);
            countdownTask = null;
            handler = null;
        }
    }

    public interface CodeSentCallback {
        void onCodeSent();
    }

}
