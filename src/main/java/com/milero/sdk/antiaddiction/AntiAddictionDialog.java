/*
 * Configures the shared CommonDialog as an anti-addiction notice. The non-exit form only relabels
 * the left button and keeps the dialog's default behaviour. The exit form makes that button tell
 * the game it is quitting and then finish the activity.
 */
package com.milero.sdk.antiaddiction;

import android.app.Activity;
import android.content.DialogInterface;

import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.cp.YPCode;
import com.milero.sdk.view.dialog.CommonDialog;

/**
 * Anti-addiction notice (type 1 pay, 2 play time). With exit its only button quits the game and
 * it cannot be cancelled.
 */
public class AntiAddictionDialog extends CommonDialog {

    public AntiAddictionDialog(final Activity activity, String title, String tip, int type, boolean exit) {
        super(activity, title, tip, true);
        // Without exit, the dialog stays cancellable and keeps CommonDialog's own left-button
        // handling.
        if (!exit) {
            setLeftButtonText("我知道了");
            return;
        }
        setLeftButtonText("退出游戏");
        setCancelable(false);
        setOnLeftClickListener(new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The game gets onQuit with CODE_SUCCESS before the activity is finished, so it
                // can react while the activity still exists.
                SdkCore.get().mYPSdkListener.onQuit(YPCode.CODE_SUCCESS, "防沉迷退出");
                activity.finish();
            }
        });
    }
}
