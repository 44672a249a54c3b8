/*
 * Application subclass that records itself in a static field on creation and then starts the SDK
 * platform with the app context.
 */
package com.milero.sdk;

import android.app.Application;

import com.yp.platform.PlatformSdk;

/**
 * The game's Application: keeps the app context for the SDK and starts the platform early.
 */
public class YPApp extends Application {
    public static String moaid = "";
    private static YPApp instance;

    /**
     * Null until onCreate has run.
     */
    public static YPApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before initApp, so anything initApp reaches that calls getInstance
        // (ApiUrls.getBaseUrl does) sees this object rather than null.
        instance = this;
        PlatformSdk.get().initApp(this);
    }
}
