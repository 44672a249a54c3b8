/*
 * Minimal host activity: each lifecycle override calls super first and then hands the same event
 * to PlatformSdk. Each SDK callback is written to the log under TAG as the callback name followed
 * by its code. The activity is both the context and the listener given to the SDK in onCreate, so
 * the results of later SDK calls come back to these methods.
 */
package com.milero.demo;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.milero.sdk.cp.LoginInfo;
import com.milero.sdk.cp.listener.YPSdkListener;
import com.yp.platform.PlatformSdk;

/**
 * The example game: it creates the SDK's platform, passes its lifecycle on and logs each callback.
 */
public class GameActivity extends Activity implements YPSdkListener {
    /**
     * ExampleRun reads the logs under this tag, and each message starts with the callback name it
     * waits for.
     */
    public static final String TAG = "MileroDemo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes this twice: once as the activity and once as the listener whose methods below
        // receive every SDK result.
        PlatformSdk.get().onCreate(this, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        PlatformSdk.get().onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        PlatformSdk.get().onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PlatformSdk.get().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PlatformSdk.get().onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PlatformSdk.get().onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PlatformSdk.get().onDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PlatformSdk.get().onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PlatformSdk.get().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Unlike the other forwards, no activity is passed here.
        PlatformSdk.get().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        PlatformSdk.get().onSaveInstanceState(this, outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        PlatformSdk.get().onConfigurationChanged(this, newConfig);
    }

    @Override
    public void onInit(int code) {
        // Logs, for example, "onInit 0" for YPCode.CODE_SUCCESS; ExampleRun matches on the leading
        // name only, so the code is not checked there.
        Log.i(TAG, "onInit " + code);
    }

    @Override
    public void onLogin(int code, LoginInfo loginInfo) {
        Log.i(TAG, "onLogin " + code + " uid=" + loginInfo.getUid() + " token=" + loginInfo.getToken());
    }

    @Override
    public void onLogout(int code) {
        Log.i(TAG, "onLogout " + code);
    }

    @Override
    public void onPay(int code, String orderId) {
        Log.i(TAG, "onPay " + code + " order=" + orderId);
    }

    @Override
    public void onQuit(int code, String msg) {
        Log.i(TAG, "onQuit " + code + " " + msg);
    }
}
