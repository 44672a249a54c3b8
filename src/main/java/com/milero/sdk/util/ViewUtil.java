/*
 * Converts dp to whole pixels; for example, 10 dp at density 1.5 gives 15.
 */
package com.milero.sdk.util;

import android.view.View;

public class ViewUtil {
    /** dp to pixels at the density of the view's display. */
    public static int dpToPx(int dp, View view) {
        return Math.round(dp * view.getResources().getDisplayMetrics().density);
    }
}
