/*
 * Default MutilApi implementation in which every hook does nothing, except that onCreateActivity
 * keeps the context and initApp keeps the on/off flag in the public fields. Subclasses override
 * the hooks they report on and call super first, so these fields still get set.
 */
package com.yp.mutilbase;

import android.content.Context;

public abstract class MutilBaseSdk implements MutilApi {
    public Context mContext;
    public boolean isOpen;

    @Override
    public void payReport(PayReportInfo payReportInfo) {
    }

    @Override
    public void onCreateActivity(Context context) {
        mContext = context;
    }

    @Override
    public void onResume(Context context) {

    }

    @Override
    public void onPause(Context context) {

    }

    @Override
    public void onDestroy(Context context) {

    }

    @Override
    public void createRole(RoleReportInfo roleReportInfo) {

    }

    @Override
    public void enterServer(RoleReportInfo roleReportInfo) {

    }

    @Override
    public void levelup(int roleLevel) {

    }

    @Override
    public void loginReport(String uid) {

    }

    @Override
    public void registerReport(String uid) {

    }

    @Override
    public void initApp(Context context, boolean isOpen) {
        this.isOpen = isOpen;
    }

    @Override
    public void initMutilSdk(Context context) {

    }

}
