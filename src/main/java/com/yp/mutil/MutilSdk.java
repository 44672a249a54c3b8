/*
 * Lazily created singleton that forwards the game's lifecycle and reporting events to TurboAgent
 * after calling the base-class no-op hooks. initApp records whether reporting is switched on.
 * initSdk then builds a TurboConfig from the app's "s_kuaishou_appid" and "s_kuaishou_appname"
 * meta-data, once, from either initMutilSdk or onCreateActivity. Reports are dropped until
 * initApp(context, true) has been called and one of those two entry points has run after it.
 */
package com.yp.mutil;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.kwai.monitor.log.TurboAgent;
import com.kwai.monitor.log.TurboConfig;
import com.yp.mutilbase.MutilBaseSdk;
import com.yp.mutilbase.PayReportInfo;
import com.yp.mutilbase.RoleReportInfo;

public class MutilSdk extends MutilBaseSdk {
    private static MutilSdk instance;
    private boolean isInitSdk = false;
    /**
     * These two fields hide the base class's fields of the same names: super.initApp sets
     * MutilBaseSdk.isOpen, while isUse reads this one.
     */
    private boolean isOpen;
    private Context mContext;

    private MutilSdk() {
    }

    public static MutilSdk get() {
        synchronized (MutilSdk.class) {
            if (instance == null) {
                instance = new MutilSdk();
            }
        }
        return instance;
    }

    private void initSdk(Context context) {
        // Returning here leaves isInitSdk false, so a later call made after reporting is switched
        // on can still initialise.
        if (!isOpen) return;
        if (isInitSdk) return;

        // Marked before the lookup, so a failed lookup is not retried on later calls and isUse
        // still reports true.
        isInitSdk = true;
        try {
            ApplicationInfo applicationInfo =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // String concatenation turns an absent meta-data key into the text "null" instead of
            // failing.
            String appId = "" + applicationInfo.metaData.get("s_kuaishou_appid");
            String appName = "" + applicationInfo.metaData.get("s_kuaishou_appname");
            TurboConfig turboConfig = TurboConfig.TurboConfigBuilder.create(context)
                    .setAppId(appId)
                    .setAppName(appName)
                    .setAppChannel("0")
                    .setEnableDebug(true)
                    .build();
            TurboAgent.init(turboConfig);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private boolean isUse() {
        return isOpen && isInitSdk;
    }

    @Override
    public void createRole(RoleReportInfo roleReportInfo) {
        super.createRole(roleReportInfo);
        if (isUse()) {
            TurboAgent.onGameCreateRole(roleReportInfo.getRoleName());
        }
    }

    @Override
    public void enterServer(RoleReportInfo roleReportInfo) {
        super.enterServer(roleReportInfo);
    }

    @Override
    public void initApp(Context context, boolean isOpen) {
        super.initApp(context, isOpen);
        this.isOpen = isOpen;
    }

    @Override
    public void initMutilSdk(Context context) {
        super.initMutilSdk(context);
        initSdk(context);
    }

    @Override
    public void levelup(int roleLevel) {
        super.levelup(roleLevel);
        if (isUse()) {
            TurboAgent.onGameUpgradeRole(roleLevel);
        }
    }

    @Override
    public void loginReport(String uid) {
        super.loginReport(uid);
        if (isUse()) {
        }
    }

    @Override
    public void onCreateActivity(Context context) {
        super.onCreateActivity(context);
        Log.i("YP", "------------ start kuaishou ------------");
        this.mContext = context;
        initSdk(context);
        // Runs on every activity creation outside the isUse check, so it happens even when
        // reporting is off or initialisation did not run.
        TurboAgent.onAppActive();
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
        if (isUse()) {
        }
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
        if (isUse()) {
            TurboAgent.onPagePause();
        }
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        if (isUse()) {
            TurboAgent.onPageResume();
        }
    }

    @Override
    public void payReport(PayReportInfo payReportInfo) {
        super.payReport(payReportInfo);
        if (isUse()) {
            // The float amount is truncated by the cast, e.g. 6.99 is reported as 6.
            TurboAgent.onPay((int) payReportInfo.getMoney());
        }
    }

    @Override
    public void registerReport(String uid) {
        super.registerReport(uid);
        if (isUse()) {
            TurboAgent.onRegister();
        }
    }

}
