/*
 * A lazily created singleton that implements the platform contract in two steps: it first runs the
 * PlatformBaseSdk behaviour through super, then hands the same call to SdkCore's method for that
 * job. Role creation is the exception, being converted with toRoleReport and reported through
 * MutilSdk instead. Calls not overridden here, such as logout and enterGame, run only the base
 * class code.
 */
package com.yp.platform;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.milero.sdk.cp.Payinfo;
import com.milero.sdk.cp.RoleInfo;
import com.milero.sdk.cp.SdkCore;
import com.yp.mutil.MutilSdk;

/**
 * The SDK's own platform (id "0"), the one the game calls: it hands each job on to SdkCore.
 */
public class PlatformSdk extends PlatformBaseSdk {
    private static PlatformSdk instance;

    public static PlatformSdk get() {
        // Creation happens under the class lock, so two threads cannot each make an instance; the
        // field is never reset here, so once it is set every caller gets the same object.
        synchronized (PlatformSdk.class) {
            if (instance == null) {
                instance = new PlatformSdk();
            }
        }
        return instance;
    }

    @Override
    public String getPlatformId() {
        return "0";
    }

    @Override
    public String getPlatformName() {
        return "yp";
    }

    @Override
    public String getPlatformPayType() {
        return "web";
    }

    /** Orders of the own platform are made by its pay page, never through requestOrderFromYP. */
    @Override
    public void requestOrderResult(String requestId, String orderId, JSONObject extendJson) {
    }

    @Override
    public void login() {
        super.login();
        SdkCore.get().login();
    }

    @Override
    public void pay(Payinfo payinfo) {
        super.pay(payinfo);
        SdkCore.get().pay(payinfo);
    }

    @Override
    public void quit() {
        super.quit();
        // SdkCore's quit needs an activity, which is taken from the base class's getActivity().
        SdkCore.get().quit(getActivity());
    }

    @Override
    public void onStart(Activity activity) {
        super.onStart(activity);
        SdkCore.get().onStart();
    }

    @Override
    public void onStop(Activity activity) {
        super.onStop(activity);
        SdkCore.get().onStop();
    }

    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
        SdkCore.get().onDestroy();
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);
        // The activity is dropped; SdkCore gets only the request code, the result code and the
        // data.
        SdkCore.get().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SdkCore.get().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void roleUpgrade(int roleLevel) {
        super.roleUpgrade(roleLevel);
        // Only the level reaches SdkCore, through updateRoleLevel.
        SdkCore.get().updateRoleLevel(roleLevel);
    }

    @Override
    public void roleCreate(RoleInfo roleInfo) {
        super.roleCreate(roleInfo);
        MutilSdk.get().createRole(toRoleReport(roleInfo));
    }
}
