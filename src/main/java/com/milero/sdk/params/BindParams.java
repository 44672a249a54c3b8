/*
 * Builds the signed bind_phone request map through SignUtil.build, with user name, phone and sms
 * code as fields.
 */
package com.milero.sdk.params;

import android.content.Context;

import java.util.Map;

/** Binds a phone to the account with a code sent to it. */
public class BindParams {
    public static Map<String, Object> build(Context context, String userName, String phone, String code) {
        return SignUtil.build(context, "bind_phone", "user_name", userName, "phone", phone, "code", code);
    }
}
