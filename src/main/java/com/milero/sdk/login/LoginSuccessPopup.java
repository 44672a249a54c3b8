/*
 * Shows a welcome banner for the signed-in user at the top of an activity and closes it by itself
 * after a delay. The constructor builds the view only when AccountManager holds a user; with no
 * user the content view stays null, so the base class never creates a window and nothing appears.
 * show wires the switch button to SdkCore logout and opens the banner. showAtActivity then
 * schedules a what-0 message on handler, whose handling closes the window and calls the dismiss
 * listener.
 */
package com.milero.sdk.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.milero.sdk.config.SdkConfig;
import com.milero.sdk.bean.UserInfo;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.popup.BasePopup;
import com.milero.sdk.util.ResourceUtil;

public class LoginSuccessPopup extends BasePopup {

    public interface OnLogoutListener {
        void onLogout();
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    public OnDismissListener dismissListener;
    public OnLogoutListener logoutListener;

    /**
     * Milliseconds the banner stays up before showAtActivity's scheduled auto-dismiss; 4000 means
     * four seconds.
     */
    public int delayMillis = 4000;

    public LoginSuccessPopup(Context context) {
        super(context);
        // With no user the constructor stops before inflating, leaving contentView null, so the
        // later text, click and show calls do nothing.
        if (isNotLoggedIn()) {
            // 未登录不显示弹窗
            return;
        }
        setContentLayout(getLayoutId("ppa_user_login_welcome_view"))
                .setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setAnimationStyle(getStyleId("ppa_login_success_view_anim"))
                .setOutsideTouchable(false);
        UserInfo user = AccountManager.get().getUser();
        setText(getResId("name"), user.getUser_name());
        setClickListener(getResId("swit"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops any what-0 message already queued, then closes and hands off to the logout
                // listener; the dismiss listener is only ever called from handler.
                handler.removeMessages(0);
                dismiss();
                if (getLogoutListener() != null) {
                    getLogoutListener().onLogout();
                }
            }
        });
        ImageView imageView = contentView.findViewById(getResId("q_logo"));
        imageView.setImageResource(ResourceUtil.getDrawableId(context, SdkConfig.logoName));
    }

    private OnDismissListener getDismissListener() {
        return dismissListener;
    }

    public LoginSuccessPopup setDismissListener(OnDismissListener l) {
        this.dismissListener = l;
        return this;
    }

    public OnLogoutListener getLogoutListener() {
        return logoutListener;
    }

    public LoginSuccessPopup setLogoutListener(OnLogoutListener logoutListener) {
        this.logoutListener = logoutListener;
        return this;
    }

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                dismiss();
                if (getDismissListener() != null) {
                    getDismissListener().onDismiss();
                }
            }
        }
    };


    /**
     * Requires context to be an Activity, since it is cast for showAtActivity; the logout listener
     * is always set to SdkCore logout, replacing any earlier one.
     */
    public static LoginSuccessPopup show(Context context, OnDismissListener dismissListener) {
        final LoginSuccessPopup popup = new LoginSuccessPopup(context);
        popup.setLogoutListener(new OnLogoutListener() {
            @Override
            public void onLogout() {
                SdkCore.get().logout();
            }
        });
        popup.setDismissListener(dismissListener);
        popup.showAtActivity((Activity) context);
        return popup;
    }

    public void showAtActivity(Activity activity) {
        if (activity.getWindow() != null) {
            // Anchored to the decor view, centered horizontally and 20 pixels below the top; the
            // auto-dismiss is scheduled right after, whether or not the base class actually showed
            // the window.
            showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 20);
            dismissDelayed(delayMillis);
        }
    }

    public final void dismissDelayed(int millis) {
        // When millis elapses, the runnable sends a separate what-0 message, so the dismiss goes
        // through handleMessage on a later handler turn.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 0;
                handler.sendMessage(message);
            }
        }, millis);
    }

    public final boolean isNotLoggedIn() {
        UserInfo user = AccountManager.get().getUser();
        return user == null;
    }

    public void dismissNow() {
        dismiss();
        // Removes what-0 messages already queued, so one of those cannot call the dismiss listener
        // after this manual close.
        handler.removeMessages(0);
    }
}
