/*
 * Builds the signed pay_limit and anti_addiction request maps through SignUtil.build. The user is
 * identified only by the base fields, which add user_id when AccountManager has a uid.
 */
package com.milero.sdk.params;

import android.app.Activity;

import java.util.Map;

/** Anti-addiction checks of the logged-in user: before a payment, and after real-name verification. */
public class CommonParams {
    public static Map<String, Object> buildPayCheckParams(Activity activity, int amount) {
        return SignUtil.build(activity, "pay_limit", "money", amount);
    }

    public static Map<String, Object> buildAntiAddictionParams(Activity activity) {
        return SignUtil.build(activity, "anti_addiction");
    }
}
