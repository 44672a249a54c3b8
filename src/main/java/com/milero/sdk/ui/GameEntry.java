/*
 * Static helpers the login flow and SdkCore's handler use for entering the game and for the
 * real-name, guest and play-time prompts. Work that shows views is posted to SdkCore's handler,
 * not done here. The two flags remember which one-off tips this user has already seen.
 */
package com.milero.sdk.ui;

import android.app.Activity;
import android.os.Message;

import com.milero.sdk.bean.UserInfo;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.util.ToastUtil;
import com.milero.sdk.util.Utils;

import java.util.List;

/**
 * Steps run when the user enters the game, and the real-name, guest and play-time prompts.
 */
public class GameEntry {
    /** Set once the guest tip has been shown to this user; SdkCore.logout clears it. */
    public static boolean guestTipShown;
    /** Set once the play-time tip has been shown to this user; SdkCore.logout clears it. */
    public static boolean antiAddictionShown;

    /**
     * After a manual login: shows the success view for the newest saved account, then the ID check
     * 6000 ms later.
     */
    public static void enter(Activity gameActivity) {
        List<String> accounts = AccountManager.get().getAccounts();
        Message message = Message.obtain();
        message.what = SdkCore.HANDLER_CODE_SHOW_SUCCESS_VIEW;
        // With no saved accounts the message carries no obj, and the success view gets null.
        if (!accounts.isEmpty()) {
            message.obj = accounts.get(0);
        }
        SdkCore.get().getHandler().sendMessage(message);
        // The ID check is posted as a separate delayed message, so it runs even while the success
        // view is still up.
        SdkCore.get().getHandler().sendEmptyMessageDelayed(SdkCore.HANDLER_CODE_SHOW_IDAUTH, 6000);
    }

    /**
     * Opens the real-name page when verification is on, else shows the guest tip; nothing for a
     * verified or missing user.
     */
    public static void showIdAuth(Activity activity) {
        UserInfo user = AccountManager.get().getUser();
        // A missing user counts the same as a verified one: nothing is shown.
        if (user == null || user.getIs_idauth() == 1) {
            return;
        }
        // Utils.isIdauth decides between opening the page and only showing a tip.
        if (Utils.isIdauth()) {
            AccountManager.get().showVerifyRealName(activity);
        } else {
            // The tip text travels as the message obj; this method does not set guestTipShown.
            Message.obtain(SdkCore.get().getHandler(), SdkCore.HANDLER_CODE_SHOW_TOAST_YOUKE,
                    "您当前为游客模式，请尽快完成实名认证").sendToTarget();
        }
    }

    /**
     * True, after opening the real-name page, when paying needs a verified user and this one is not.
     */
    public static boolean isPayLimited(Activity activity) {
        UserInfo user = AccountManager.get().getUser();
        // Without a logged-in user, paying is never limited.
        if (Utils.isShowIdauthOnPay() && user != null && user.getIs_idauth() != 1) {
            AccountManager.get().showVerifyRealName(activity);
            return true;
        }
        return false;
    }

    public static void queryRealName() {
        // Uses the game activity SdkCore holds, for callers that have no activity of their own.
        showIdAuth(SdkCore.get().getGameActivity());
    }

    public static boolean isGuestTipShown() {
        return guestTipShown;
    }

    public static void showGuestTip(Activity activity, String tip) {
        ToastUtil.show(activity, tip);
        // The flag is set only here, after the toast; callers check isGuestTipShown to show it
        // once.
        guestTipShown = true;
    }

    public static void onAntiAddictionShown() {
        antiAddictionShown = true;
    }

    public static boolean isAntiAddictionShown() {
        return antiAddictionShown;
    }
}
