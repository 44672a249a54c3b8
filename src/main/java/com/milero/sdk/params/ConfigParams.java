/*
 * Builds the signed config request map: apitype plus SignUtil's base fields.
 */
package com.milero.sdk.params;

import android.app.Activity;

import java.util.Map;

/** The app config request. */
public class ConfigParams {
    public static Map<String, Object> build(Activity activity) {
        return SignUtil.build(activity, "config");
    }
}
