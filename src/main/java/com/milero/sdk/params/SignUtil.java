/*
 * Assembles and signs the parameter maps for the SDK's API calls. build puts apitype and the
 * caller's pairs into a map. addBaseParams then adds the app, device, time and user fields taken
 * from SdkCore, DeviceUtil and AccountManager. sign hashes the sorted entries together with the
 * app key through md5. SdkCore's app info must be loaded before any of this runs.
 */
package com.milero.sdk.params;

import android.content.Context;
import android.text.TextUtils;

import com.milero.sdk.YPApp;
import com.milero.sdk.bean.AppInfo;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.util.DeviceUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Request signing: md5 of every entry but "sign", sorted by key as k=v joined with '&', followed by
 * the app key. Put "sign" last, after every other entry.
 */
public class SignUtil {

    public static String sign(Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        // The TreeMap copy sorts the keys, so the signed string does not depend on the caller's
        // map order: {b=2, a=1, sign=x} gives "a=1&b=2" followed by the app key.
        for (Map.Entry<String, Object> entry : new TreeMap<>(params).entrySet()) {
            if ("sign".equals(entry.getKey())) {
                continue;
            }
            // '&' goes only between entries, never before the first one.
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Values are appended as text, so a null value is signed as "null" and the number 5 as
            // "5".
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        // The app key follows the last value with no separator.
        sb.append(SdkCore.get().getAppInfo().getAppKey());
        return md5(sb.toString());
    }

    /**
     * The fields every API call carries; userId is left out when empty.
     */
    public static void addBaseParams(Map<String, Object> map, Context context, String time, String userId) {
        AppInfo appInfo = SdkCore.get().getAppInfo();
        map.put("app_id", appInfo.getAppId());
        map.put("time", time);
        map.put("device", DeviceUtil.getUniqueID(context));
        map.put("oaid", YPApp.moaid);
        map.put("sdk_version", appInfo.getSdkVersion());
        map.put("channel_id", appInfo.getChannelId());
        if (!TextUtils.isEmpty(userId)) {
            map.put("user_id", userId);
        }
    }

    /**
     * One API call's signed map: apitype, the given key/value pairs and the base fields.
     */
    public static Map<String, Object> build(Context context, String apitype, Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        map.put("apitype", apitype);
        // keyValues must alternate a String key and its value. An odd count throws
        // ArrayIndexOutOfBoundsException, and a key that is not a String throws
        // ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        // The base fields go in after the caller's pairs, so they overwrite any caller key with
        // the same name. time is Unix seconds as a string, and user_id is added only when a uid is
        // known.
        addBaseParams(map, context, System.currentTimeMillis() / 1000 + "", AccountManager.get().getUid());
        map.put("sign", sign(map));
        return map;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte is masked to the range 0..255 and written as two lowercase hex digits,
                // so the result is always 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Rethrown unchecked, so callers of sign and build need no try block.
            throw new IllegalStateException(e);
        }
    }
}
