/*
 * Phone-number registration page that signs the new account straight in. A VerifyCodeTimer on the
 * send button requests a "register" code, and codeSent becomes true only when the timer reports
 * success. register checks the emulator gate, the agreement checkbox, codeSent and the field
 * validations, in that order. It then posts the registration with the phone and password packed
 * into the request tag. A ret of 0 stops the countdown, reports through MutilSdk, splits the tag
 * back into phone and password, and logs in via LoginHandler; a successful login enters the game
 * and closes the host. onShow clears the phone, code and send state each time the page appears.
 */
package com.milero.sdk.user.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.helper.LoginHandler;
import com.milero.sdk.helper.VerifyCodeTimer;
import com.milero.sdk.api.ApiClient;
import com.milero.sdk.params.RegisterParams;
import com.milero.sdk.ui.GameEntry;
import com.milero.sdk.ui.UserPageType;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.user.UserActivity;
import com.milero.sdk.user.UserBaseView;
import com.milero.sdk.floatview.FloatWebViewActivity;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.Utils;
import com.milero.sdk.view.TextViewWithLine;
import com.yp.mutil.MutilSdk;

import java.util.Map;

public class RegisterPhoneView extends UserBaseView implements View.OnClickListener {

    public Button registerButton;
    public TextView backToLoginView;

    public EditText phoneEdit;
    public EditText verifyCodeEdit;
    public Button sendCodeButton;
    public EditText passwordEdit;
    public CheckBox agreementCheckBox;

    public VerifyCodeTimer codeTimer;
    public String pendingKey = "";
    public boolean codeSent = false;


    public RegisterPhoneView(Context context) {
        super(context);
    }

    public RegisterPhoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RegisterPhoneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initView(Context context, AttributeSet attrs) {
        setContentLayout("ppa_user_register_phone_view");
        setTitle("手机注册");

        phoneEdit = (EditText) findViewByName("et_phone");
        verifyCodeEdit = (EditText) findViewByName("et_verifyvode");
        passwordEdit = (EditText) findViewByName("et_passwd");

        registerButton = (Button) findViewByName("btn_register");
        TextViewWithLine quickRegister = (TextViewWithLine) findViewByName("tv_quick_register");
        sendCodeButton = (Button) findViewByName("btn_find_account_pas");
        // INVISIBLE keeps the quick-register link's space in the layout. Its click listener is
        // still attached below.
        if (!Utils.isQuickRegisterValid()) {
            quickRegister.setVisibility(View.INVISIBLE);
        }
        agreementCheckBox = (CheckBox) findViewByName("cb_select");

        backToLoginView = (TextView) findViewByName("back_to_login");
        backToLoginView.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        quickRegister.setOnClickListener(this);
        TextViewWithLine serviceDetailView = (TextViewWithLine) findViewByName("tv_service_detail");
        serviceDetailView.setOnClickListener(this);

        // 验证码按钮倒计时
        codeTimer = new VerifyCodeTimer(hostContext, sendCodeButton);
    }

    @Override
    public UserPageType getPageType() {
        return UserPageType.RegisterPhoneView;
    }

    /**
     * Unlike the password-reset page, this also clears the phone field. The password field keeps
     * its text.
     */
    @Override
    public void onShow() {
        codeSent = false;
        pendingKey = "";
        phoneEdit.setText("");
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
        if (id == getViewId("btn_register")) {
            register();

        } else if (id == getViewId("btn_find_account_pas")) {
            getVerifyCode();

        } else if (id == getViewId("ll_back_to_login")) {

        } else if (id == getViewId("tv_quick_register")) {
            UserActivity act = (UserActivity)hostContext;
            act.showView(UserPageType.RegisterQuickView, null);

        } else if (id == getViewId("back_to_login")) {
            UserActivity act = (UserActivity)hostContext;
            act.showView(UserPageType.LoginView, null);

        } else if (id == getViewId("tv_service_detail")) {
            // Opens the bundled asset page for the user agreement in FloatWebViewActivity.
            Intent intent = FloatWebViewActivity.createIntent(hostContext, "file:///android_asset/yp_protocol.html", "用户协议");
            hostContext.startActivity(intent);

        }
    }

    private void getVerifyCode() {
        // The same Utils.isAllowRegister check also guards register, so a device refused here is
        // refused again at submit.
        if (!Utils.isAllowRegister(hostContext)) {
            SdkCore.get().showToast("您正在使用模拟器，无法发送注册验证码！");
            return;
        }
        final String phone = phoneEdit.getText().toString();
        codeTimer.sendCode(phone, phone, "register", new VerifyCodeTimer.CodeSentCallback() {
            @Override
            public void onCodeSent() {
                codeSent = true;
            }
        });
    }

    public final void register() {
        // Gate order is emulator check, agreement, codeSent, then phone, password and code. Each
        // failure returns before any request is made.
        if (!Utils.isAllowRegister(hostContext)) {
            SdkCore.get().showToast("您正在使用模拟器，无法注册！");
            return;
        }
        if (!agreementCheckBox.isChecked()) {
            SdkCore.get().showToast("请勾选同意用户协议");
            return;
        }
        if (!codeSent) {
            SdkCore.get().showToast("未发送验证码成功");
            return;
        }

        if (!Utils.checkPhone(hostContext, phoneEdit.getText().toString())
                || !Utils.checkPassword(hostContext, passwordEdit.getText().toString())
                || !Utils.checkVerifyCode(hostContext, verifyCodeEdit.getText().toString())) {
            return;
        }

        final String phone = phoneEdit.getText().toString();
        final String passwd = passwordEdit.getText().toString();
        final String code = verifyCodeEdit.getText().toString();
        Map<String, Object> params = RegisterParams.build(hostContext, phone, passwd, code);
        // Phone and password travel in the request tag, joined by a comma, and come back in
        // onSucceed for the automatic login. For example, "12345" and "abc123" give
        // "12345,abc123".
        String loginTag = phone + "," + passwd;
        ApiClient.post((Activity)hostContext, params, loginTag, new HttpListener() {
            @Override
            public void onSucceed(int what, String tag, String response) {
                JSONObject jo = JSON.parseObject(response);
                if (jo.getInteger( "ret" ) == 0) {
                    JSONObject data = jo.getJSONObject( "data" );
                    String uid = data.getString( "user_id" );
                    codeTimer.stop();
                    // The countdown stops and the registration is reported before login is
                    // attempted, so the report goes out even if the later login fails.
                    MutilSdk.get().registerReport("wechat");
                    // A password that itself contains a comma splits into more than two parts;
                    // "ab,c" gives three. In that case auto-login is skipped and the user is asked
                    // to sign in manually, though the account already exists.
                    final String[] arr = tag.split( "," );
                    if (arr.length != 2) {
                        LogUtil.e( "注册完登录异常" );
                        SdkCore.get().showToast( "注册完登录异常,请手动登录" );
                        return;
                    }
                    // Logs in with the credentials just registered. A failed login leaves this
                    // page open.
                    LoginHandler.getInstance().login((Activity)hostContext, arr[0], arr[1], new LoginHandler.LoginCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                GameEntry.enter(SdkCore.get().getGameActivity());
                                ((UserActivity)hostContext).close();
                            }
                        }
                    });
                } else {
                    // A non-zero ret shows the server's msg and leaves the fields and codeSent in
                    // place for another try.
                    SdkCore.get().showToast( jo.getString( "msg" ) );

                }
            }

            @Override
            public void onFailed(int code, String msg) {
                LogUtil.e( "---------------fail" );
                // A transport failure shows a generic toast. codeSent stays true, so the user can
                // submit again without a new code.
                SdkCore.get().showToast( "请求失败" );
            }
        });
    }

}
