/*
 * Dialog that resets the password for the phone bound to the logged-in account. The phone is taken
 * from the cached user when the dialog opens and is shown masked. The get-code button sends a
 * reset_passwd code to that phone through VerifyCodeTimer, and its callback sets codeSent.
 * submitReset stops until that flag is set, then checks the phone, password and code and posts
 * them. On a ret of 0 it closes the dialog.
 */
package com.milero.sdk.floatdialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.helper.VerifyCodeTimer;
import com.milero.sdk.api.ApiClient;
import com.milero.sdk.params.RequestParams;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.Utils;

import java.util.Map;

public class ResetPasswordDialog extends BaseDialog {

    public VerifyCodeTimer codeSender;

    public EditText passwordInput, codeInput;
    /**
     * Filled once in initViews from the cached user and used both to request the code and to
     * submit.
     */
    public String phone = "";
    /**
     * Set only by the send callback and never cleared, so one successful send allows repeated
     * submits.
     */
    public boolean codeSent = false;

    public ResetPasswordDialog(Context context) {
        super(context, "ppa_floatwindow_select_person_password");
        initViews();
    }

    public final void initViews() {
        TextView phoneTextView = (TextView) findView("phone");
        passwordInput = (EditText) findView("et_password");
        codeInput = (EditText) findView("et_verifyvode");
        Button btnGetCode = (Button) findView("codebutton");
        Button btnSubmit = (Button) findView("btn_enter");

        // Read once here, so a phone changed elsewhere while the dialog is open is not picked up.
        phone = AccountManager.get().getUser().getUser_phone();
        // Only a masked form is shown; the raw number stays in the phone field.
        phoneTextView.setText(Utils.makePhoneNum(phone));

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReset();
            }
        });

        btnGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestVerifyCode();
            }
        });
        // Created after the button is found, because the timer drives that button's countdown.
        codeSender = new VerifyCodeTimer(context, btnGetCode);
        codeSender.updateButton(0);
    }

    public final void submitReset() {
        // Submitting without a sent code is blocked with a toast, before any field check.
        if (!codeSent) {
            SdkCore.get().showToast("未发送验证码成功");
            return;
        }
        // The cached phone is checked too, because it comes from the account, not from user input.
        if (Utils.checkPhone(context, phone)
                && Utils.checkPassword(context, passwordInput.getText().toString())
                && Utils.checkVerifyCode(context, codeInput.getText().toString())) {

            String verifyCode = codeInput.getText().toString();
            String password = passwordInput.getText().toString();

            // Built from the phone, new password and code; the account name is not passed here.
            Map<String, Object> paramsMap = RequestParams.build(context, phone, password, verifyCode);
            ApiClient.post((Activity) context, paramsMap, "", new HttpListener() {
                @Override
                public void onSucceed(int what, String tag, String response) {
                    JSONObject jObject = JSON.parseObject(response);
                    int retCode = jObject.getInteger("ret");
                    // On success only the dialog closes; no cached user field changes, unlike the
                    // bind and real-name dialogs.
                    if (retCode == 0) {
                        SdkCore.get().showToast("修改成功");
                        // 修改成功后
                        close();
                    } else {
                        String retMsg = jObject.getString("msg");
                        SdkCore.get().showToast(retMsg);
                    }
                }

                @Override
                public void onFailed(int code, String msg) {
                    LogUtil.e("---------------fail");
                    SdkCore.get().showToast("请求失败");
                }
            });
        }
    }

    public final void requestVerifyCode() {
        // The phone is passed in both the first and second slots, with reset_passwd as the
        // purpose.
        codeSender.sendCode(phone, phone, "reset_passwd", new VerifyCodeTimer.CodeSentCallback() {
            @Override
            public void onCodeSent() {
                codeSent = true;
            }
        });
    }

    /**
     * Stops the running countdown so it does not keep driving the button after the dialog is
     * dismissed.
     */
    @Override
    public void cancelCountdown() {
        codeSender.stop();
    }

}
