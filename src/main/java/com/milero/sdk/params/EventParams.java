/*
 * Serialises the start event as a JSON string with device model, OS release and Utils' first-start
 * flag. Unlike the request maps in this package, the result carries no sign and no base fields.
 */
package com.milero.sdk.params;

import android.app.Activity;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.milero.sdk.util.Utils;

/** The data of the start event, as a JSON string. */
public class EventParams {
    public static String buildStartData(Activity activity) {
        JSONObject data = new JSONObject();
        data.put("event", "start");
        data.put("model", Build.MODEL);
        data.put("os", Build.VERSION.RELEASE);
        data.put("first_start", Utils.isFirstStart());
        return data.toJSONString();
    }
}
