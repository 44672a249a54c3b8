/*
 * Builds the signed login request map through SignUtil.build, sending the account under user_name.
 */
package com.milero.sdk.params;

import android.app.Activity;

import java.util.Map;

/** Account (or bound phone) and password login. */
public class RequestParamsBuilder {
    public static Map<String, Object> buildParams(Activity activity, String account, String password) {
        return SignUtil.build(activity, "login", "user_name", account, "password", password);
    }
}
