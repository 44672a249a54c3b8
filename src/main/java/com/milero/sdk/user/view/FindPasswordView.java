/*
 * Resets an account password using a phone verification code. initView wires the phone, code and
 * new-password fields and builds a VerifyCodeTimer on the send button. onClick sends taps to
 * getVerifyCode, resetPassword or back to the login page. getVerifyCode sets codeSent only when
 * the timer reports the code went out, and resetPassword won't post until that flag is set and all
 * three fields pass validation. onShow clears the flag and the code field whenever the page
 * appears, and onHide stops the countdown, so a code requested on an earlier visit doesn't count
 * after the page is shown again.
 */
package com.milero.sdk.user.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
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
import com.milero.sdk.ui.UserPageType;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.user.UserActivity;
import com.milero.sdk.user.UserBaseView;
import com.milero.sdk.util.Utils;

import java.util.Map;

public class FindPasswordView extends UserBaseView implements View.OnClickListener {

    public Button enterButton;
    public EditText accountEdit;
    public TextView backToLoginView;
    public EditText verifyCodeEdit;
    public Button sendCodeButton;
    public EditText passwordEdit;


    public VerifyCodeTimer codeTimer;
    public String pendingKey = "";
    /**
     * Set true only from the sendCode callback and reset to false in onShow; resetPassword checks
     * it before anything else.
     */
    public boolean codeSent = false;

    public FindPasswordView(Context context) {
        super(context);
    }

    public FindPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FindPasswordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public UserPageType getPageType() {
        return UserPageType.FindPasswordView;
    }

    @Override
    public void initView(Context context, AttributeSet attrs) {
        setContentLayout("ppa_user_findpassword_view");
        setTitle("重置密码");

        accountEdit = (EditText) findViewByName("et_account");
        passwordEdit = (EditText) findViewByName("et_password");
        verifyCodeEdit = (EditText) findViewByName("et_verifyvode");

        sendCodeButton = (Button) findViewByName("btn_find_account_pas");

        enterButton = (Button) findViewByName("btn_enter");
        backToLoginView = (TextView) findViewByName("back_to_login");

        enterButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        backToLoginView.setOnClickListener(this);

        // 验证码按钮倒计时
        codeTimer = new VerifyCodeTimer(hostContext, sendCodeButton);
    }

    /**
     * Runs each time the page appears. It drops any earlier send state and code text and refreshes
     * the send button with updateButton(0); the phone and new-password fields keep their text.
     */
    @Override
    public void onShow() {
        codeSent = false;
        pendingKey = "";
        verifyCodeEdit.setText("");
        codeTimer.updateButton(0);
    }

    @Override
    public void onHide() {
        super.onHide();
        codeTimer.stop();
    }

    @Override
    public void onClick(View v) {
        if (isFastClick()) {
            return;
        }
        int id = v.getId();
        if (id == getViewId("btn_enter")) {
            resetPassword();

        } else if (id == getViewId("btn_find_account_pas")) {
            getVerifyCode();

        } else if (id == getViewId("back_to_login")) {
            ((UserActivity) hostContext).showView(UserPageType.LoginView, null);

        }
    }

    private void getVerifyCode() {
        final String phone = accountEdit.getText().toString();
        // The entered phone is passed as both of the first two arguments, with the "reset_passwd"
        // purpose. codeSent flips only when the callback fires, not when the request is merely
        // made.
        codeTimer.sendCode(phone, phone, "reset_passwd", new VerifyCodeTimer.CodeSentCallback() {
            @Override
            public void onCodeSent() {
                codeSent = true;
            }
        });
    }

    public final void resetPassword() {
        // The codeSent check comes before field validation, so a user who never got a code sees
        // this toast even when the fields are empty.
        if (!codeSent) {
            SdkCore.get().showToast("未发送验证码成功");
            return;
        }
        // Validation runs phone, then password, then code, and the || stops at the first failure,
        // so no request is sent unless all three pass.
        if (!Utils.checkPhone(hostContext, accountEdit.getText().toString())
                || !Utils.checkPassword(hostContext, passwordEdit.getText().toString())
                || !Utils.checkVerifyCode(hostContext, verifyCodeEdit.getText().toString())) {
            return;
        }

        final String phone = accountEdit.getText().toString();
        final String code = verifyCodeEdit.getText().toString();
        final String passwd = passwordEdit.getText().toString();
        // The listener never reads its tag, so an empty one is passed.
        Map<String, Object> params = RequestParams.build(hostContext, phone, passwd, code);
        ApiClient.post((Activity)hostContext, params, "", new HttpListener() {
            @Override
            public void onSucceed(int what, String tag, String response) {
                JSONObject jo = JSON.parseObject(response );
                if (jo.getInteger( "ret" ) == 0) {
                    SdkCore.get().showToast( "修改成功" );
                    UserActivity act = (UserActivity) hostContext;
                    codeTimer.stop();
                    // After a successful reset, logout is called if SdkCore holds a role;
                    // otherwise the user returns to the login page to sign in with the new
                    // password.
                    if (SdkCore.get().getRole()!=null) {
                        SdkCore.get().logout();
                    } else {
                        act.showView( UserPageType.LoginView, "" );
                    }
                } else {
                    SdkCore.get().showToast(jo.getString("msg"));
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                // A transport failure shows a generic toast and leaves the form filled and
                // codeSent set, so the user can retry without a new code.
                SdkCore.get().showToast( "请求失败" );
            }
        });
    }

}
