/*
 * Reads display sizes from the activity's default display. getRealSize gives the full physical
 * screen and getSize the area left to the app once system bars are taken out, so comparing the two
 * tells whether a navigation bar is using space. The bar's height itself comes from the system
 * dimension resource instead.
 */
package com.milero.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;

/**
 * Screen sizes: the whole display ("screen") and the part the app window gets ("application").
 */
public class SystemUtils {

    public static int getScreenWidth(Activity activity) {
        return screenSize(activity).x;
    }

    public static int getScreenHeight(Activity activity) {
        return screenSize(activity).y;
    }

    public static int getApplicationWidth(Activity activity) {
        return applicationSize(activity).x;
    }

    public static int getApplicationHeight(Activity activity) {
        return applicationSize(activity).y;
    }

    /** The navigation bar takes part of the display when the app area is smaller than it. */
    public static boolean isNavBarVisible(Activity activity) {
        return !screenSize(activity).equals(applicationSize(activity));
    }

    public static int getNavigationBarHeight(Context context) {
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system has no such resource, so the height falls back
        // to 0 rather than failing.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static boolean isHuawei() {
        // Calling equalsIgnoreCase on the literal means a null manufacturer just gives false.
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }

    private static Point screenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }

    private static Point applicationSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }
}
