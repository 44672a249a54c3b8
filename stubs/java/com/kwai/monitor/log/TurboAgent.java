// Stand-in for the ad attribution SDK: records each reported event in EVENTS and logs it.
package com.kwai.monitor.log;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TurboAgent {

    private static final String TAG = "TurboAgent";

    /** Events reported so far, e.g. "init:<appId>", "pay:<money>". */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    private static TurboConfig sConfig;

    public static void init(TurboConfig config) {
        sConfig = config;
        Log.i(TAG, "init appId=" + config.getAppId() + " appName=" + config.getAppName()
                + " channel=" + config.getAppChannel() + " debug=" + config.isEnableDebug());
        EVENTS.add("init:" + config.getAppId());
    }

    public static void onAppActive() {
        report("active");
    }

    public static void onPagePause() {
        report("pause");
    }

    public static void onPageResume() {
        report("resume");
    }

    public static void onRegister() {
        report("register");
    }

    public static void onGameCreateRole(String roleName) {
        report("create_role:" + roleName);
    }

    public static void onGameUpgradeRole(int level) {
        report("upgrade_role:" + level);
    }

    public static void onPay(int money) {
        report("pay:" + money);
    }

    /**
     * Here an event is only logged and added to EVENTS, with no upload, unlike the real
     * attribution SDK, which sends its events to its service.
     */
    private static void report(String event) {
        if (sConfig == null) {
            Log.w(TAG, "not initialized, dropped: " + event);
            return;
        }
        Log.i(TAG, event);
        EVENTS.add(event);
    }
}
