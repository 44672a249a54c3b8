/*
 * Builds the signed reset_passwd request map with phone, new password and sms code through
 * SignUtil.build.
 */
package com.milero.sdk.params;

import android.content.Context;

import java.util.Map;

/** Password reset with a code sent to the bound phone. */
public class RequestParams {
    public static Map<String, Object> build(Context context, String phone, String password, String code) {
        return SignUtil.build(context, "reset_passwd", "phone", phone, "password", password, "code", code);
    }
}
