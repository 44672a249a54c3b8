/*
 * Logs in with account and password and applies the result to the rest of the SDK. login() posts
 * the request and carries "account|password" as the request tag, which handleLoginResponse splits
 * apart again to save the account. On a zero ret it stores the user, token and saved account,
 * shows the floating view when enabled, reports the login, calls the callback, marks the SDK
 * logged in and notifies the SDK listener. On any other ret it reports failure, clears the account
 * and shows the server message. The success popup is kept in a field so dismissLoginSuccess can
 * close it.
 */
package com.milero.sdk.helper;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.milero.sdk.api.ApiClient;
import com.milero.sdk.bean.UserInfo;
import com.milero.sdk.cp.LoginInfo;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.cp.YPCode;
import com.milero.sdk.cp.listener.YPSdkListener;
import com.milero.sdk.login.LoginSuccessPopup;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.params.RequestParamsBuilder;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.Utils;
import com.yp.mutil.MutilSdk;

import java.util.Map;

public class LoginHandler {

    public static LoginHandler instance;

    public LoginSuccessPopup loginSuccessPopup;


    public LoginHandler() {
    }

    public static LoginHandler getInstance() {
        synchronized (LoginHandler.class) {
            if (instance == null) {
                instance = new LoginHandler();
            }
        }
        return instance;
    }

    /**
     * Dismisses at once and clears the field, so repeated calls do nothing.
     */
    public void dismissLoginSuccess() {
        if (loginSuccessPopup != null) {
            loginSuccessPopup.dismissNow();
            loginSuccessPopup = null;
        }
    }

    public void logout(Activity activity) {
        // Closes the success popup before reporting the logout to the SDK listener as successful.
        dismissLoginSuccess();

            SdkCore.get().getYPSdkListener().onLogout(YPCode.CODE_SUCCESS);
    }

    /**
     * 登录接口
     */
    public void login(final Activity activity, String account, String password, final LoginCallback callback) {
        Map<String, Object> params = RequestParamsBuilder.buildParams(activity, account, password);
        //用于返回时传递数据
        String tag = account + "|" + password;
        ApiClient.post(activity, params, tag, new HttpListener() {
            @Override
            public void onSucceed(int what, String tag, String response) {
                handleLoginResponse(activity, tag, response, callback);
            }

            @Override
            public void onFailed(int code, String msg) {
                callback.onComplete(false);
            }
        });
    }
    public void showLoginSuccess(final Activity activity) {
        // Kept so dismissLoginSuccess or logout can close it; its dismiss listener does nothing.
        loginSuccessPopup = LoginSuccessPopup.show(activity,
                new LoginSuccessPopup.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                    }
                });
    }

    public void handleLoginResponse(final Activity activity, String tag, String response, final LoginCallback callback) {
        JSONObject rtnJson = JSON.parseObject(response);
        int retCode = rtnJson.getInteger("ret");
        if (retCode == 0) {
            final UserInfo user = JSON.parseObject(rtnJson.getJSONObject("data").toJSONString(), UserInfo.class);
            LogUtil.e("登录成功！");
            AccountManager.get().setUser(user);
            // split takes a regex, hence the escaped bar. A bar inside the account or password
            // gives more than two parts, and an empty password gives one because trailing empty
            // strings are dropped. Either case shows a toast after the user has been set but
            // before the token and account are saved.
            String[] splitKey = tag.split("\\|");
            if(splitKey.length != 2){
                SdkCore.get().showToast("登陆后异常");
                return;
            }
            String account = splitKey[0];
            String password = splitKey[1];
            AccountManager.get().saveToken(user.getSession_id());
            // The login time is saved in seconds, as a string.
            AccountManager.get().saveAccount(account, password, user.getSession_id(), (System.currentTimeMillis() / 1000) + "", user.getUser_id(), 0);
            if (Utils.isShowFloatView()) {
                SdkCore.get().addMyFloatViewToWindow();
                SdkCore.get().showFloatView();
            }
            MutilSdk.get().loginReport(user.getUser_id());
            // The caller's callback runs before the SDK is flagged as logged in and before the SDK
            // listener hears of the login.
            if (callback != null) {
                callback.onComplete(true);
            }

            SdkCore.get().setLogin(true);
            YPSdkListener listener = SdkCore.get().getYPSdkListener();
            if (listener != null) {
                listener.onLogin(YPCode.CODE_SUCCESS, new LoginInfo(user.getUser_id(), user.getSession_id()));
            }

        } else {
            if (callback != null) {
                callback.onComplete(false);
            }
            // A nonzero ret clears the stored account and the login flag, then shows the server's
            // msg field.
            AccountManager.get().logout();
            //set is login false
            SdkCore.get().setLogin(false);
            SdkCore.get().showToast(rtnJson.getString("msg"));
        }
    }

    public interface LoginCallback {
        void onComplete(boolean success);
    }
}
