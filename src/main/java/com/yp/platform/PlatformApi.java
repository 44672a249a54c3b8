/*
 * Each platform implements this one contract, so the game drives every channel the same way. The
 * game forwards its activity's lifecycle callbacks and asks for login, logout, payment, role
 * reports and quit. The last three methods describe the platform itself.
 */
package com.yp.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.milero.sdk.cp.Payinfo;
import com.milero.sdk.cp.RoleInfo;
import com.milero.sdk.cp.listener.YPSdkListener;

/**
 * What the game calls on a platform: its activity's lifecycle, and the account, role and pay jobs.
 */
public interface PlatformApi {
    void initApp(Context context);

    /**
     * onCreate is the only call that takes the game's YPSdkListener.
     */
    void onCreate(Activity activity, YPSdkListener ypSdkListener);

    void onStart(Activity activity);

    void onRestart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void onNewIntent(Activity activity, Intent intent);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    /**
     * Unlike the other lifecycle calls, this one gets no activity.
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onSaveInstanceState(Activity activity, Bundle outState);

    void onConfigurationChanged(Activity activity, Configuration newConfig);

    void login();

    void logout();

    void pay(Payinfo payinfo);

    void enterGame(RoleInfo roleInfo);

    void roleCreate(RoleInfo roleInfo);

    void roleUpgrade(int roleLevel);

    void quit();

    /** The channel id; "0" is the SDK's own platform. */
    String getPlatformId();

    /** Prefix of the platform's login and create_order apitypes. */
    String getPlatformName();

    /**
     * PlatformSdk answers web here.
     */
    String getPlatformPayType();
}
