/*
 * Adjusts the vertical position of a floating ball so it does not overlap a screen cutout.
 * calculateY asks getSafeRect for the cutout rectangle on the same side of the screen as the ball.
 * It then moves params.y above or below that rectangle, depending on which screen edge the
 * rectangle touches. PositionBounds carries the rectangles, the ball size and the notch size for
 * each side, and context must be an Activity because screen size is read through casts.
 */
package com.milero.sdk.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.WindowManager;

import com.milero.sdk.config.ApiUrls;
import com.milero.sdk.util.SystemUtils;

import java.util.List;

public class PositionHelper {
    /**
     * Read once, when the class loads.
     */
    public static boolean debugLogEnabled = ApiUrls.isDebug();

    public static int getScreenWidth(Context context) {
        return SystemUtils.getApplicationWidth((Activity) context);
    }

    public static void log(String text) {
        if (!debugLogEnabled) return;
        Log.d("PositionHelper", text);
    }

    public static boolean isOnLeftHalf(Context context, int x) {
        // Strict comparison: with a width of 1080, x 539 is on the left half and x 540 is on the
        // right.
        return x < getScreenWidth(context) / 2;
    }

    public static int calculateY(Context context, WindowManager.LayoutParams params, PositionBounds bounds) {
        if (bounds == null) return params.y;
        Rect rect = getSafeRect(context, bounds, params);
        if (rect == null) return params.y;
        int y = params.y;
        int ballSize = bounds.getBallSize();
        int height = SystemUtils.getApplicationHeight((Activity) context);
        // A cutout at the top edge pushes the ball down to its bottom, and one at the bottom edge
        // lifts the ball above it. Otherwise only an actual overlap moves the ball, e.g. height
        // 2000, ball 100, rect 500 to 600, y 550: the ball is in the upper half and 500 > 100, so
        // y becomes 400.
        if (rect.top <= 0) {
            if (y <= rect.bottom) y = rect.bottom;
        } else if (rect.bottom >= height) {
            if (y >= rect.top) y = rect.top - ballSize;
        } else if (y + ballSize >= rect.top && y <= rect.bottom) {
            if (y <= height / 2) {
                if (rect.top > ballSize) y = rect.top - ballSize;
                else y = rect.bottom;
            } else {
                if (rect.bottom >= height) y = rect.top - ballSize;
                else y = rect.bottom;
            }
        }
        return y;
    }

    public static Rect getSafeRect(Context context, PositionBounds bounds, WindowManager.LayoutParams params) {
        Rect match = null;
        // No notch on the ball's side means there is nothing to avoid, so null tells calculateY to
        // keep params.y.
        if (isOnLeftHalf(context, params.x) && bounds.getLeftNotch() <= 0) {
            log("悬浮球位于屏幕左边，左边无刘海");
            return null;
        }
        if (!isOnLeftHalf(context, params.x) && bounds.getRightNotch() <= 0) {
            log("悬浮球位于屏幕右边，右边无刘海");
            return null;
        }
        List<Rect> rectList = bounds.getRects();

        if (rectList != null && rectList.size() > 0) {
            for (Rect rect : rectList) {
                // A rect with left equal to 0 passes on both sides; when several rects match, the
                // last one in the list wins.
                if (isOnLeftHalf(context, params.x) && rect.left > 0) continue;
                if (!isOnLeftHalf(context, params.x) && rect.left < 0) continue;
                match = rect;
            }
        }
        return match;
    }

    public static class PositionBounds {
        public List<Rect> rects;
        public int ballSize;
        public int leftNotch;
        public int rightNotch;

        public PositionBounds(List<Rect> rects, int ballSize, int leftNotch, int rightNotch) {
            this.rects = rects;
            this.ballSize = ballSize;
            this.leftNotch = leftNotch;
            this.rightNotch = rightNotch;
        }

        public int getLeftNotch() {
            return leftNotch;
        }

        public List<Rect> getRects() {
            return rects;
        }

        public int getRightNotch() {
            return rightNotch;
        }

        public int getBallSize() {
            return ballSize;
        }
    }
}
