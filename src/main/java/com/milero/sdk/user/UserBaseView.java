/*
 * Base layout for UserActivity's pages: a vertical LinearLayout that subclasses fill in initView.
 * setContentLayout adds a title line and an inflated layout, and views are found by resource name
 * through ResourceUtil. The hooks do nothing by default; UserActivity calls onReady once, then
 * setData, onShow and onHide as pages switch.
 */
package com.milero.sdk.user;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milero.sdk.ui.UserPageType;
import com.milero.sdk.util.ResourceUtil;

/**
 * Base of the pages shown in UserActivity: a title line above a layout inflated by name.
 * initView runs inside the constructor, before the subclass field initializers.
 */
public abstract class UserBaseView extends LinearLayout {
    public Context hostContext;
    public TextView titleView;
    /**
     * Starting at -500 lets the first click through at any clock value: at now 100 the gap is 600,
     * which is not under 500.
     */
    private long lastClickTime = -500;

    public UserBaseView(Context context) {
        super(context);
        init(context, null);
    }

    public UserBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public UserBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        hostContext = context;
        setOrientation(VERTICAL);
        // A subclass field that has an initializer is assigned again when the constructor returns,
        // so anything initView stores in it is overwritten.
        initView(context, attrs);
    }

    public abstract void initView(Context context, AttributeSet attrs);

    public abstract UserPageType getPageType();

    public void onShow() {
    }

    public void onHide() {
    }

    public void onReady() {
    }

    public void setData(Object data) {
    }

    /**
     * Adds the title line on the first call, then inflates the named layout below it.
     */
    public void setContentLayout(String layoutName) {
        // Only the first call adds the title; later calls stack further layouts under it.
        if (titleView == null) {
            titleView = new TextView(getContext());
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextSize(18);
            // On the page's own white, as the page body has: the game shows through around it.
            titleView.setBackgroundColor(Color.WHITE);
            titleView.setTextColor(0xFF333333);
            addView(titleView);
        }
        // An unknown layout name gives id 0 from ResourceUtil, and inflating id 0 throws.
        LayoutInflater.from(getContext()).inflate(ResourceUtil.getLayoutId(getContext(), layoutName), this, true);
    }

    public void setTitle(String text) {
        // setContentLayout must have run first; before that titleView is null.
        titleView.setText(text);
    }

    public View findViewByName(String name) {
        return findViewById(getViewId(name));
    }

    public int getViewId(String name) {
        return ResourceUtil.getId(getContext(), name);
    }

    /**
     * True when the last accepted click was less than 500 ms ago; otherwise this click is recorded.
     */
    public boolean isFastClick() {
        // elapsedRealtime counts from boot and ignores wall-clock changes.
        long now = SystemClock.elapsedRealtime();
        // A rejected click is not recorded: after a click accepted at 10 000, a click at 10 300 is
        // rejected and one at 10 600 is accepted.
        if (now - lastClickTime < 500) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    public void setViewHeight(int px) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) {
            // Before the view is attached it has no layout params, so new ones are made with full
            // width.
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px);
        }
        lp.height = px;
        // setLayoutParams applies the height and asks for a new layout.
        setLayoutParams(lp);
    }
}
