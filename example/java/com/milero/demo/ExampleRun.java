/*
 * Drives the example game under Robolectric: it builds GameActivity, then after each step polls
 * the log for the callback that step should produce. The run moves on only once init, login and
 * logout have each been reported, and stops with an AssertionError if one never is.
 */
package com.milero.demo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.milero.sdk.user.UserActivity;
import com.milero.sdk.util.ResourceUtil;
import com.yp.platform.PlatformSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example game on Robolectric against the server its manifest names (start the stand-in
 * server first): init, a quick registration and login, then logout. The callbacks are printed.
 * Not part of the test suite: run it with `mvn test -Dtest=ExampleRun`.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // Sends Log output to stdout; ShadowLog also records it, and that record is what
        // waitForLog searches.
        ShadowLog.stream = System.out;
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        waitForLog("onInit");
        PlatformSdk.get().login();
        // Robolectric does not launch started activities itself, so the intent that the login call
        // started is taken from the game's shadow and the user page is built from it.
        Intent page = shadowOf(game).getNextStartedActivity();
        UserActivity user = Robolectric.buildActivity(UserActivity.class, page).setup().get();
        user.currentView.findViewById(ResourceUtil.getId(user, "btn_enter")).performClick();
        waitForLog("onLogin");
        PlatformSdk.get().logout();
        waitForLog("onLogout");
    }

    private static void waitForLog(String prefix) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            // Running the main looper's queued tasks each round lets posted work, such as
            // ApiClient's main-looper deliveries, reach the listener; the loop gives up after 1000
            // rounds of 10 ms sleep, about 10 seconds.
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GameActivity.TAG)) {
                // Earlier log lines stay in ShadowLog, so a prefix that was already logged matches
                // at once; "onLogin" does not match "onLogout".
                if (item.msg.startsWith(prefix)) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + prefix + " callback");
    }
}
