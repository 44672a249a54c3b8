// Stand-in for the device-id (OAID) SDK: reports the device's ANDROID_ID as the OAID.
package com.bun.miitmdid.core;

import android.content.Context;
import android.provider.Settings;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public class MdidSdkHelper {

    /** Calls the listener back synchronously with the device id; returns 0 (success). */
    public static int InitSdk(Context ctx, boolean isGetOAID, IIdentifierListener listener) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        final String oaid = id == null ? "" : id;
        // Always reports support, unlike the real SDK, which passes false on unsupported devices.
        listener.OnSupport(true, new IdSupplier() {
            @Override
            public String getOAID() {
                return oaid;
            }
        });
        return 0;
    }
}
