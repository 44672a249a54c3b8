/*
 * Shows a quick-registration page that pre-fills a random account and numeric password and
 * registers them with the server in one tap. When the response has ret 0, it reports the
 * registration and logs in with the same credentials, which travel through the request tag. After
 * a successful login it takes a screenshot, finishes the host activity and enters the game. Clicks
 * are routed to refresh, submit, phone registration, the agreement page or back to login.
 * hostContext is cast to Activity and UserActivity, so the host must be a UserActivity or those
 * casts throw.
 */
package com.milero.sdk.user.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.helper.LoginHandler;
import com.milero.sdk.api.ApiClient;
import com.milero.sdk.params.RegisterParams;
import com.milero.sdk.ui.GameEntry;
import com.milero.sdk.ui.UserPageType;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.user.UserActivity;
import com.milero.sdk.user.UserBaseView;
import com.milero.sdk.floatview.FloatWebViewActivity;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.Utils;
import com.milero.sdk.util.screenshot.ScreenShotUtil;
import com.milero.sdk.view.TextViewWithLine;
import com.yp.mutil.MutilSdk;

import java.security.SecureRandom;
import java.util.Map;

public class RegisterQuickView
        extends UserBaseView
        implements View.OnClickListener {

    public EditText passwordEdit;
    public TextView accountText;
    public TextView refreshAccountText;
    public CheckBox agreementCheckBox;
    public TextView backToLoginText;
    public Button enterButton;
    public CheckBox eyeCheckBox;    //密码输入框后面的眼睛

    public final String screenshotLabel = "截屏保存";
    /**
     * Text placed on the refresh control in initView.
     */
    public final String refreshLabel = "刷新账号";

    @Override
    public void onReady() {
    }

    @Override
    public UserPageType getPageType() {
        return UserPageType.RegisterQuickView;
    }

    public RegisterQuickView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RegisterQuickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RegisterQuickView(Context context) {
        super(context);
    }

    @Override
    public void initView(Context context, AttributeSet attrs) {
        // The layout is set first because every findViewByName below looks up views inside it.
        setContentLayout("ppa_user_register_quick_view");

        setTitle("快速注册");

        passwordEdit = (EditText) findViewByName("et_password");
        accountText = (TextView) findViewByName("et_account");
        refreshAccountText = (TextView) findViewByName("tv_refresh_account");
        backToLoginText = (TextView) findViewByName("back_to_login");
        LinearLayout backToLoginLayout = (LinearLayout) findViewByName("ll_back_to_login");
        enterButton = (Button) findViewByName("btn_enter");
        TextViewWithLine phoneRegisterText = (TextViewWithLine) findViewByName("tv_phone_register");
        agreementCheckBox = (CheckBox) findViewByName("cb_select");
        TextViewWithLine serviceDetailText = (TextViewWithLine) findViewByName("tv_service_detail");
        eyeCheckBox = (CheckBox) findViewByName("cb_eye");

        refreshAccountText.setText(refreshLabel);

        // The ll_back_to_login layout is looked up above but gets no listener here.
        backToLoginText.setOnClickListener(this);
        refreshAccountText.setOnClickListener(this);
        enterButton.setOnClickListener(this);
        phoneRegisterText.setOnClickListener(this);
        serviceDetailText.setOnClickListener(this);

        // 密码输入框内容：显示
        passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        // The listener reads eyeCheckBox.isChecked() instead of the isChecked argument, which
        // holds the same state. Checked shows the password as plain text, and unchecked masks it.
        eyeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (eyeCheckBox.isChecked()) {
                    // 显示密码
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                } else {
                    // 隐藏密码
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        // Fills the fields with fresh random credentials as soon as the view is built.
        resetInputs();

    }

    /**
     * Picks count characters independently from pool, using a new SecureRandom for each pick. For
     * example, pool "0123456789" with count 8 gives an 8-digit string. A count of 0 or less
     * returns "". An empty pool with a positive count makes nextInt(0) throw
     * IllegalArgumentException.
     */
    public final String generateRandomString(String pool, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            int index = new SecureRandom().nextInt(pool.length());
            builder.append(pool.charAt(index));
        }
        return builder.toString();
    }

    /**
     * The screenshot is taken while the activity is still alive. Only then is the activity
     * finished and the game entered through the activity held by SdkCore.
     */
    public final void cutScreenAndExit() {
        ScreenShotUtil.cutScreen((UserActivity) hostContext);
        ((Activity) hostContext).finish();
        GameEntry.enter(SdkCore.get().getGameActivity());
    }

    /**
     * Rebuilds the page state: clears both fields, re-ticks the agreement and eye boxes, then
     * writes new credentials. The account is 7 characters: 2 lowercase letters, then 5 drawn from
     * letters and the digits 1 to 9. The password is 8 digits that may include 0.
     */
    public void resetInputs() {
        passwordEdit.setText("");
        accountText.setText("");
        agreementCheckBox.setChecked(true);
        eyeCheckBox.setChecked(true);

        String prefix = generateRandomString("abcdefghijklmnopqrstuvwxyz", 2);
        String postfix = generateRandomString("abcdefghijklmnopqrstuvwxyz123456789", 5);
        String account = prefix + postfix;
        accountText.setText(account);

        String password = generateRandomString("0123456789", 8);
        passwordEdit.setText(password);
    }

    /**
     * Checks run in order: agreement ticked, registration allowed on this device, then the
     * password rule. Each failure returns before any request is sent.
     */
    public void submitRegister() {
        if (!agreementCheckBox.isChecked()) {
            SdkCore.get().showToast("请勾选同意用户协议");
            return;
        }

        if (!Utils.isAllowRegister(hostContext)) {
            SdkCore.get().showToast("您正在使用模拟器，无法进行注册！");
            return;
        }

        final String password = passwordEdit.getText().toString();
        final String account = accountText.getText().toString();

        // No toast is shown here when the check fails. The method simply stops.
        if (!Utils.checkPassword(hostContext, password)) {
            return;
        }

        Map<String, Object> params = RegisterParams.build(hostContext, account, password);
        // Account and password travel joined by a comma and come back as tag in onSucceed. A comma
        // in either value, or an empty password, changes the split count and skips auto-login.
        final String accountAndPassword = account + "," + password;
        // The joined credentials are passed as the request tag, so onSucceed can log in without
        // reading the fields again.
        ApiClient.post((Activity) hostContext, params, accountAndPassword, new HttpListener() {
            @Override
            public void onFailed(int code, String errorMessage) {
                LogUtil.dwithLine("quick login fail");
                // A failed request clears the temporary account and shows the refresh control, so
                // the user can generate new credentials.
                AccountManager.get().setTempAccount("");

                refreshAccountText.setVisibility(View.VISIBLE);

                SdkCore.get().showToast("请求失败");
            }

            @Override
            public void onSucceed(int what, String tag, String response) {
                JSONObject json = JSON.parseObject(response);
                int retCode = json.getInteger("ret");
                if (retCode == 0) {
                    // Report
                    MutilSdk.get().registerReport("wechat");

                    // 注册完成自动登录
                    String[] parts = tag.split(",");
                    if (parts.length != 2) {
                        LogUtil.e("注册完登录异常");
                        SdkCore.get().showToast("注册完登录异常,请手动登录");
                        return;
                    }

                    // Logs in with the account and password split from the tag. Only a successful
                    // login takes the screenshot and leaves; a failed login leaves this page open.
                    LoginHandler.getInstance().login(
                            (Activity) hostContext,
                            parts[0], parts[1], new LoginHandler.LoginCallback() {
                                @Override
                                public void onComplete(boolean isSuccess) {
                                    if (isSuccess) {
                                        cutScreenAndExit();
                                    }
                                }
                            });
                } else {
                    // Any nonzero ret is logged, and the server's msg text is shown to the user.
                    LogUtil.d(response);
                    SdkCore.get().showToast(json.getString("msg"));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated clicks are dropped before any branch runs.
        if (isFastClick()) return;

        int id = v.getId();

        // Each view ID is resolved by resource name on every click and compared with the clicked
        // view's ID.
        if (id == getViewId("tv_refresh_account")) {
            resetInputs();
        }
        else if (id == getViewId("ll_back_to_login")) {
            // 此控件的点击不做处理
        }
        else if (id == getViewId("btn_enter")) {
            submitRegister();
        }
        else if (id == getViewId("tv_phone_register")) {
            ((UserActivity) hostContext).showView(UserPageType.RegisterPhoneView, null);
        }
        //用户协议点击
        else if (id == getViewId("tv_service_detail")) {
            // Opens the bundled agreement HTML in a separate web view activity.
            Intent intent = FloatWebViewActivity.createIntent(hostContext, "file:///android_asset/yp_protocol.html", "用户协议");
            hostContext.startActivity(intent);
        }
        else if (id == getViewId("back_to_login")) {
            ((UserActivity) hostContext).showView(UserPageType.LoginView, null);
        }
    }

    /**
     * Data passed to this page is ignored.
     */
    @Override
    public void setData(Object data) {

    }
}
