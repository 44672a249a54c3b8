/*
 * Builds every server address from the base address in the host manifest, and holds a runtime
 * debug switch separate from the compile-time TEST_SERVER constant.
 */
package com.milero.sdk.config;

import com.milero.sdk.YPApp;
import com.milero.sdk.util.Utils;

/**
 * Server addresses. The API address is the host's manifest meta-data "s_server_url".
 */
public class ApiUrls {
    /** Set to true only in builds made against the test server. */
    public static final boolean TEST_SERVER = false;
    /**
     * Changed only through setDebug and independent of TEST_SERVER.
     */
    private static boolean debug = false;

    public static String getBaseUrl() {
        // Needs YPApp's onCreate to have run, since the meta-data is read through
        // YPApp.getInstance().
        return Utils.getMetaData(YPApp.getInstance(), "s_server_url");
    }

    public static String getPayCheckUrl() {
        return getBaseUrl();
    }

    /** The red packet page; the signed query string is appended to it. */
    public static String getRedPacketUrl() {
        // Appended with no separator, so the manifest value supplies any trailing slash; for
        // example, a base ending in "/api/" gives ".../api/redpacket?".
        return getBaseUrl() + "redpacket?";
    }

    public static boolean isTestServer() {
        return TEST_SERVER;
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static boolean isDebug() {
        return debug;
    }
}
