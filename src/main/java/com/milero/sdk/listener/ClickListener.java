/*
 * Base click listener that debounces: subclasses implement onClicked, and only clicks that pass
 * the 500 ms check reach it.
 */
package com.milero.sdk.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that drops a click coming less than 500 ms after the last accepted one.
 */
public abstract class ClickListener implements View.OnClickListener {
    /**
     * Starting at -500 lets the first click through even right after boot; for example, now 100
     * gives 100 - (-500) = 600.
     */
    private long lastClickTime = -500;

    public abstract void onClicked(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < 500) {
            return;
        }
        lastClickTime = now;
        onClicked(v);
    }
}
