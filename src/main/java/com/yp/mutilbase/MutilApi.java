/*
 * Callers pass their activity's lifecycle events and each account, role and payment event through
 * these methods. Role events carry a RoleReportInfo and payments a PayReportInfo, while level-ups
 * carry only the new level.
 */
package com.yp.mutilbase;

import android.content.Context;

/**
 * Reports to the attribution SDKs: app and page lifecycle, register, login, roles and payments.
 */
public interface MutilApi {
    void initApp(Context context, boolean isOpen);

    void initMutilSdk(Context context);

    void onCreateActivity(Context context);

    void onResume(Context context);

    void onPause(Context context);

    void onDestroy(Context context);

    void registerReport(String uid);

    void loginReport(String uid);

    void createRole(RoleReportInfo roleReportInfo);

    void enterServer(RoleReportInfo roleReportInfo);

    void levelup(int roleLevel);

    void payReport(PayReportInfo payReportInfo);
}
