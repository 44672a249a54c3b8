/*
 * A dialog that lets the signed-in user unbind their phone number in two steps: request a
 * verification code for the typed number, then submit the number and the code. The codeSent flag
 * links the two steps. Only the timer's callback sets it, and unbindPhone checks it before sending
 * anything. A successful server reply also clears the phone binding on the locally held user. The
 * countdown timer is bound to the code button and is stopped through cancelCountdown.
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
import com.milero.sdk.params.UnbindParams;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.Utils;

import java.util.Map;

/**
 * 解除绑定当前手机号弹框
 */
public class UnbindPhoneDialog extends BaseDialog {
    public EditText phoneInput;
    public EditText codeInput;
    /**
     * Set to true only by the VerifyCodeTimer callback and never reset. After one code has been
     * sent, later submissions pass this check even if the number has been edited since.
     */
    public boolean codeSent = false;
    public VerifyCodeTimer codeSender;

    public UnbindPhoneDialog(Context context) {
        super(context, "ppa_floatwindow_select_person_unbind");
        initViews();
    }

    /**
     * Runs from the constructor right after super, so the views it looks up by name belong to the
     * layout passed there.
     */
    public final void initViews() {
        phoneInput = (EditText) findView("et_phone");
        codeInput = (EditText) findView("et_verifyvode");
        Button btnCode = (Button) findView("codebutton");
        Button btnEnter = (Button) findView("btn_enter");

        btnCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerifyCode();
            }
        });

        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unbindPhone();
            }
        });

        // The timer is given the code button here. updateButton(0) sets the button's starting
        // state before any code is sent.
        codeSender = new VerifyCodeTimer(context, btnCode);
        codeSender.updateButton(0);
    }

    @Override
    public void cancelCountdown() {
        codeSender.stop();
    }

    /**
     * The typed number is passed unchanged with the purpose string unbind_phone. The callback sets
     * codeSent, which is what lets unbindPhone proceed.
     */
    public final void sendVerifyCode() {
        String phone = phoneInput.getText().toString();
        codeSender.sendCode(phone, phone, "unbind_phone", new VerifyCodeTimer.CodeSentCallback() {
            @Override
            public void onCodeSent() {
                codeSent = true;
            }
        });
    }

    public final void unbindPhone() {
        if (!codeSent) {
            SdkCore.get().showToast("未发送验证码");
            return;
        }

        String phone = phoneInput.getText().toString();
        String code = codeInput.getText().toString();
        // Both checks run on the raw input text. If either fails, no request is sent.
        if (!Utils.checkPhone(context, phone) || !Utils.checkVerifyCode(context, code)) {
            return;
        }
        // The request carries the current account's user name along with the phone and code, so
        // AccountManager must already hold a user.
        Map<String, Object> params = UnbindParams.build(context, AccountManager.get()
                .getUser().getUser_name(),phone,code);
        ApiClient.post((Activity) context, params,"", new HttpListener() {
            @Override
            public void onSucceed(int what, String tag, String response) {
                JSONObject jsonObject = JSON.parseObject(response);
                // A ret of 0 means success. Any other value shows the server's msg text and leaves
                // the dialog open for another try.
                int retCode = jsonObject.getInteger("ret");
                if (retCode == 0) {
                    SdkCore.get().showToast("解除绑定成功");
                    // Local user state is brought in line with the server: the bind flag becomes 0
                    // and the phone becomes an empty string, and only then does the dialog close.
                    AccountManager.get().getUser().setIs_bindphone(0);
                    AccountManager.get().getUser().setUser_phone("");
                    dismiss();
                } else {
                    String message = jsonObject.getString("msg");
                    SdkCore.get().showToast(message);
                }
            }

            // A request failure only logs and shows a toast. codeSent stays true, so the user can
            // resubmit without requesting a new code.
            @Override
            public void onFailed(int code, String msg) {
                LogUtil.e("解除绑定fail");
                SdkCore.get().showToast("请求失败");
            }
        });
    }
}
