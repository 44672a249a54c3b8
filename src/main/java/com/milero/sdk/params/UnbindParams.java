/*
 * Builds the signed unbind_phone request map with user name, phone and sms code through
 * SignUtil.build.
 */
package com.milero.sdk.params;

import android.content.Context;

import java.util.Map;

/** Unbinds the account's phone with a code sent to it. */
public class UnbindParams {
    public static Map<String, Object> build(Context context, String userName, String phone, String code) {
        return SignUtil.build(context, "unbind_phone", "user_name", userName, "phone", phone, "code", code);
    }
}
