/*
 * Callback interface the game implements, with one method per SDK result, each taking the result
 * code first.
 */
package com.milero.sdk.cp.listener;

import com.milero.sdk.cp.LoginInfo;

/**
 * The game's callbacks; codes are YPCode values.
 */
public interface YPSdkListener {
    void onInit(int code);

    void onLogin(int code, LoginInfo loginInfo);

    void onLogout(int code);

    void onPay(int code, String orderId);

    void onQuit(int code, String msg);
}
