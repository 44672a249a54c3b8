/*
 * Static holder for drawable names and two feature switches; the switches stay false until init
 * copies them from the server config.
 */
package com.milero.sdk.config;

import com.milero.sdk.util.Utils;

import java.util.Map;

/**
 * Drawable names of the float view and menu, and the switches the server config sets (init()).
 */
public class SdkConfig {
    public static String strategyBackground = "ppa_floatwindow_strategy_bg";
    public static String FLOAT_VIEW_BG = "ppa_floatview_bg";
    public static String logoName = "ppa_logo";
    public static boolean redPacketEnabled = false;
    public static boolean isSpecialChannel = false;

    /** Reads the switches once the config has arrived. */
    public static void init() {
        Map<String, Object> config = Utils.getConfig().getConfig();
        // String.valueOf makes both a string "1" and a number 1 equal "1". A missing key gives
        // "null" and leaves the switch false. Each call to init overwrites both switches.
        redPacketEnabled = "1".equals(String.valueOf(config.get("red_packet")));
        isSpecialChannel = "1".equals(String.valueOf(config.get("special_channel")));
    }
}
