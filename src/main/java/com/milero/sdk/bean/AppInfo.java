/*
 * Holds the app's identity and SDK version values, fixed at construction, plus one mutable slot
 * for the server config.
 */
package com.milero.sdk.bean;

/**
 * The game's app id and key from its manifest, the SDK versions, and the config the server sends.
 */
public class AppInfo {
    private final String appId;
    private final String appKey;
    private final boolean isDebug;
    private final String version;
    private final String adid;
    private final String sdkVersion;
    private final String channelId;
    /**
     * The only field that changes after construction; it is null until setAppConfigInfo is called.
     */
    private AppConfigInfo appConfigInfo;

    public AppInfo(String appId, String appKey, boolean isDebug, String version, String adid, String sdkVersion,
                   String channelId) {
        this.appId = appId;
        this.appKey = appKey;
        this.isDebug = isDebug;
        this.version = version;
        this.adid = adid;
        this.sdkVersion = sdkVersion;
        this.channelId = channelId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getChannelId() {
        return channelId;
    }

    public AppConfigInfo getAppConfigInfo() {
        return appConfigInfo;
    }

    public void setAppConfigInfo(AppConfigInfo appConfigInfo) {
        this.appConfigInfo = appConfigInfo;
    }
}
