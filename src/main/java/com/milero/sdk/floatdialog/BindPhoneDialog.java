/*
 * Dialog for binding a phone number to the logged-in account in two steps: requestVerifyCode asks
 * the VerifyCodeTimer to send a code for the typed phone, and its callback sets codeSent.
 * submitBind refuses to run until that flag is set, then validates the inputs and posts a bind
 * request. On a ret of 0 it updates the cached user's bind flag and phone, and closes the dialog.
 * cancelCountdown stops the timer.
 */
package com.milero.sdk.floatdialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.helper.VerifyCodeTimer;
import com.milero.sdk.api.ApiClient;
import com.milero.sdk.params.BindParams;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.Utils;

import java.util.Map;

public class BindPhoneDialog extends BaseDialog {

    /**
     * Drives the get-code button: it sends the code and runs the countdown on that button.
     */
    public VerifyCodeTimer codeSender;

    public EditText phoneInput, codeInput;
    /**
     * Becomes true only in the send callback and is never reset, so one successful send unlocks
     * any number of later submits while the dialog lives.
     */
    public boolean codeSent = false;

    public BindPhoneDialog(Context context) {
        super(context, "ppa_floatwindow_select_person_bind");
        initViews();
    }

    /**
     * Must run after the super constructor has inflated the layout, because findView looks the
     * views up in it.
     */
    public final void initViews() {
        phoneInput = (EditText) findView("et_phone");
        codeInput = (EditText) findView("et_verifyvode");
        Button getCode = (Button) findView("codebutton");
        Button submit = (Button) findView("btn_enter");

        getCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestVerifyCode();
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitBind();
            }
        });
        // Built only after getCode has been found, because the timer is handed that button.
        codeSender = new VerifyCodeTimer(context, getCode);
        // 初始状态
        codeSender.updateButton(0);
    }

    public final void submitBind() {
        // Without a sent code the server would have nothing to check, so it stops here with a
        // toast.
        if (!codeSent) {
            SdkCore.get().showToast("未发送验证码");
            return;
        }
        String phoneNum = phoneInput.getText().toString();
        String verifyCode = codeInput.getText().toString();
        // No request is sent unless both checks pass.
        if (Utils.checkPhone(context, phoneNum) && Utils.checkVerifyCode(context, verifyCode)) {
            // The account name comes from AccountManager's cached user, so a user must be logged
            // in when this runs.
            Map<String, Object> paramsMap = BindParams.build(context, AccountManager.get()
                    .getUser().getUser_name(), phoneNum, verifyCode);
            ApiClient.post((Activity) context, paramsMap, "", new HttpListener() {
                @Override
                public void onSucceed(int what, String tag, String response) {
                    JSONObject jObject = JSON.parseObject(response);
                    int retCode = jObject.getInteger("ret");
                    // A ret of 0 means success; any other value shows the server's msg text
                    // instead.
                    if (retCode == 0) {
                        SdkCore.get().showToast("绑定成功");
                        // The bound phone is read from data.data, an object nested inside the
                        // response.
                        String boundPhone = jObject.getJSONObject("data").getString("data");
                        // 绑定成功后
                        AccountManager.get().getUser().setIs_bindphone(1);
                        AccountManager.get().getUser().setUser_phone(boundPhone);

                        close();
                    } else {
                        String retMsg = jObject.getString("msg");
                        SdkCore.get().showToast(retMsg);
                    }
                }

                @Override
                public void onFailed(int code, String msg) {
                    LogUtil.e("解除绑定fail");
                    SdkCore.get().showToast("请求失败");

                }
            });
        }
    }

    public final void requestVerifyCode() {
        // The phone is read at the moment of the click, so whatever is in the field then is sent.
        String username = AccountManager.get().getUser().getUser_name();
        String phone = phoneInput.getText().toString();
        codeSender.sendCode(username, phone, "bind_phone", new VerifyCodeTimer.CodeSentCallback() {
            @Override
            public void onCodeSent() {
                codeSent = true;
            }
        });
    }

    /**
     * Stops the countdown so it does not keep updating the button after the dialog is gone.
     */
    @Override
    public void cancelCountdown() {
        // 取消倒计时
        codeSender.stop();
    }
}
