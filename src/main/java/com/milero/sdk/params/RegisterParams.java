/*
 * Builds the two signed registration maps through SignUtil.build. The overload is chosen by the
 * number of strings: four give phone_register with an sms code, three give register with a user
 * name.
 */
package com.milero.sdk.params;

import android.content.Context;

import java.util.Map;

/** Registration: by phone with an sms code, or quick registration by account name. */
public class RegisterParams {
    public static Map<String, Object> build(Context context, String phone, String password, String code) {
        return SignUtil.build(context, "phone_register", "phone", phone, "password", password, "code", code);
    }

    public static Map<String, Object> build(Context context, String account, String password) {
        return SignUtil.build(context, "register", "user_name", account, "password", password);
    }
}
