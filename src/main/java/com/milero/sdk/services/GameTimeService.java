/*
 * Bound service that counts play time by the uptime clock and reports it in whole seconds about
 * every 60 s of play through ApiClient. TimeBinder starts and stops the count, and unbinding or
 * destroying the service stops it too. Each reply can send a real-name query, a play-time warning
 * or an exit notice to SdkCore's handler. The exit notice also stops timing.
 */
package com.milero.sdk.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.milero.sdk.api.ApiClient;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.params.SignUtil;
import com.milero.sdk.ui.GameEntry;
import com.milero.sdk.util.LogUtil;


/**
 * Times play while bound and reports it every 60 s of play; the replies drive the play-time
 * anti-addiction prompts.
 */
public class GameTimeService extends Service {
    private static final long PERIOD = 60 * 1000;

    /**
     * The tick runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TimeBinder binder = new TimeBinder();
    /**
     * Guards startTiming and stopTiming so repeated calls neither post the tick twice nor count a
     * stretch twice.
     */
    private boolean timing;
    /** uptimeMillis when the current stretch of timing began. */
    private long startedAt;
    /** Played milliseconds not yet reported, from before the current stretch. */
    private long unreported;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            // Time played since the last report. Example: unreported 400 and a stretch of 59 600
            // ms give 60 000, so 60 seconds are reported and 0 is kept.
            long played = unreported + now - startedAt;
            startedAt = now;
            // The part below one second is carried over, so a late tick loses nothing: 60 250 ms
            // reports 60 and keeps 250.
            unreported = played % 1000;
            // A report that fails is only logged; its seconds are not restored to unreported.
            report((int) (played / 1000));
            // Later ticks come a full PERIOD apart, whatever remainder was kept.
            handler.postDelayed(this, PERIOD);
        }
    };

    public class TimeBinder extends Binder {
        /** Starts or resumes timing; time kept from an earlier stop still counts. */
        public void startTiming() {
            if (!timing) {
                timing = true;
                startedAt = SystemClock.uptimeMillis();
                // The first tick comes sooner by the time already kept: with 20 000 ms unreported,
                // it fires after 40 000 ms.
                handler.postDelayed(tick, PERIOD - unreported);
            }
        }

        /** Stops the timer without reporting; the elapsed time is kept for the next start. */
        public void stopTiming() {
            if (timing) {
                timing = false;
                handler.removeCallbacks(tick);
                // Keeps the stretch just ended, so the next startTiming counts it.
                unreported += SystemClock.uptimeMillis() - startedAt;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        binder.stopTiming();
        // false: a later bind goes through onBind again, not onRebind.
        return false;
    }

    @Override
    public void onDestroy() {
        binder.stopTiming();
        super.onDestroy();
    }

    private void report(int seconds) {
        ApiClient.post(null, SignUtil.build(this, "play_time", "seconds", seconds), "", new HttpListener() {
            @Override
            public void onSucceed(int what, String tag, String response) {
                onReply(JSON.parseObject(response));
            }

            @Override
            public void onFailed(int code, String msg) {
                LogUtil.e("play_time report failed: " + msg);
            }
        });
    }

    /** reply: {ret, msg, data: {adult, remain (seconds left today), msg}}; acts only on ret 0. */
    private void onReply(JSONObject reply) {
        // A missing ret is null and counts as not 0, so the reply is ignored.
        if (!Integer.valueOf(0).equals(reply.getInteger("ret"))) {
            return;
        }
        Handler sdkHandler = SdkCore.get().getHandler();
        JSONObject data = reply.getJSONObject("data");
        // An unverified user always gets the real-name query first, and the play-time fields are
        // not read then.
        if (AccountManager.get().getUser() != null && AccountManager.get().getUser().getIs_idauth() != 1) {
            sdkHandler.sendEmptyMessage(SdkCore.HANDLER_CODE_REALNAME_QUERY);
        } else if (data != null && Integer.valueOf(0).equals(data.getInteger("adult"))) {
            // getIntValue gives 0 for a missing remain, so a reply without it also leads to the
            // exit notice.
            if (data.getIntValue("remain") <= 0) {
                sdkHandler.obtainMessage(SdkCore.HANDLER_CODE_SHOW_MARQUEEVIEW_EXIT, data.getString("msg")).sendToTarget();
                binder.stopTiming();
            } else if (!GameEntry.isAntiAddictionShown()) {
                // The warning is sent only while GameEntry's play-time flag is unset; this class
                // only reads that flag.
                sdkHandler.obtainMessage(SdkCore.HANDLER_CODE_SHOW_MARQUEEVIEW, data.getString("msg")).sendToTarget();
            }
        }
    }
}
