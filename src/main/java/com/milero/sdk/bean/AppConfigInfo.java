/*
 * Holds the server's config: setConfig keeps the given JSONObject itself as the map, so later
 * changes to it show through getConfig, which is null before setConfig.
 */
package com.milero.sdk.bean;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * The app config from the server, as key/value pairs (recommend_game, id_auth, qq_customer, ...).
 */
public class AppConfigInfo {
    private Map<String, Object> config;

    public void setConfig(JSONObject config) {
        this.config = config;
    }

    public Map<String, Object> getConfig() {
        return config;
    }
}
