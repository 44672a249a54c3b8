/*
 * Shows a 65dp floating button in its own window, added over an Activity through WindowManager,
 * that the user can drag and that settles against the left or right screen edge. show() refreshes
 * display cutout data, posts an edge snap and adds the window, while remove() takes the window off
 * again. Dragging writes layoutParams and pushes them with setPosition. Release slides the view
 * fully onto the nearer edge with animateToEdge, and the end of that x animation then tucks it
 * half off screen through snapToEdge. A short tap also opens the float menu on the side recorded
 * in onLeft and notifies the click listener. The context is cast to Activity throughout, so it
 * must be one.
 */
package com.milero.sdk.floatview;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.milero.sdk.config.SdkConfig;
import com.milero.sdk.floatdialog.FloatWindowMenu;
import com.milero.sdk.popup.PositionHelper;
import com.milero.sdk.util.DeviceUtil;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.SystemUtils;
import com.milero.sdk.util.ViewUtil;

import java.util.List;

@SuppressLint("ClickableViewAccessibility")
public class MyFloatView extends FrameLayout {
    public Context context;
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    public AnimatorSet animatorSet;
    public OnFloatViewClickListener clickListener;
    /**
     * Position the view would take if centred on the finger at ACTION_DOWN, kept in the same form
     * as move positions so the drag threshold compares like with like.
     */
    public float downX;
    public float downY;
    public boolean allowTouch = true;
    /**
     * Set at ACTION_DOWN and overwritten by isQuickClick, so on release it holds the time the
     * press started.
     */
    public long lastClickTime = 0;
    /**
     * Guards show() so a second call does not add the window again; remove() clears it.
     */
    public boolean shown = false;
    /**
     * Cutout data written by the runnable in getNotchParams and read through getCurrentBounds
     * whenever a vertical target is computed.
     */
    public List<Rect> cutoutRects = null;
    public int safeInsetLeft = 0;
    public int safeInsetRight = 0;
    /**
     * Side chosen by the last animateToEdge; passed to the float menu on a tap.
     */
    public boolean onLeft = true;


  /**
   * Wraps the given view; x and y are the starting window offsets from the top-left corner.
   */
  public   MyFloatView(Context context, int x, int y, View view) {
        super(context);
        this.context = context;
        init(context, view, x, y);
    }

    public   MyFloatView(Context context, int x, int y, int viewLayoutId){
        super(context);
        this.context = context;
        View view = LayoutInflater.from(getContext()).inflate(viewLayoutId, null);
        init(context, view, x, y);
    }

    private ViewGroup getActivityRootView(){

        return (ViewGroup) ((Activity)context).getWindow().getDecorView();
    }

    /**
     * Width used for horizontal targets: the application width, less the navigation bar height
     * when the Activity is in landscape with the bar visible. For example, a width of 2340 with a
     * 130px bar gives 2210.
     */
    private int getNeededWidth(){
        int navBarHeight = 0;
        if(DeviceUtil.isLandscape((Activity) context) && SystemUtils.isNavBarVisible((Activity) context)){
            navBarHeight = SystemUtils.getNavigationBarHeight(context);
        }
        return SystemUtils.getApplicationWidth((Activity) context) - navBarHeight;
    }

    /**
     * Cutout insets and rects are read in a runnable posted to the decor view. Below API 28 they
     * stay 0 and null. Until the runnable runs, getCurrentBounds sees the previous values.
     */
    private void getNotchParams(){

        //小于28 的 不考虑 刘海屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            View decorView = ((Activity) context).getWindow().getDecorView();
            decorView.post(new Runnable() {
                @Override
                public void run() {
                    DisplayCutout displayCutout = decorView.getRootWindowInsets().getDisplayCutout();
                    if (null == displayCutout) return;
                    safeInsetLeft = displayCutout.getSafeInsetLeft();
                    safeInsetRight = displayCutout.getSafeInsetRight();

                    cutoutRects = displayCutout.getBoundingRects();

                }
            });
        }
    }


    /**
     * Builds the window parameters without adding the window. The window type depends on
     * SystemUtils.isHuawei(), and gravity LEFT|TOP makes x and y offsets from the top-left corner.
     */
    public final void init(Context context, View view, int x, int y) {
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = SystemUtils.isHuawei() ? WindowManager.LayoutParams.TYPE_APPLICATION : WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.format = PixelFormat.RGBA_8888;
        // Keeps the Activity window's own flags and adds FLAG_LAYOUT_NO_LIMITS so the window may
        // sit partly off screen, which the half-off snap needs, plus FLAG_NOT_FOCUSABLE so key
        // input stays with the Activity.
        layoutParams.flags = ((Activity)context).getWindow().getAttributes().flags | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        layoutParams.width = ViewUtil.dpToPx(65, this);
        layoutParams.height =  ViewUtil.dpToPx(65, this);
        layoutParams.x = x;
        layoutParams.y = y;
        // With a null view the frame stays empty and shows only its background.
        if (view != null) {
            addView(view);
        }
    }


    public boolean show() {
        //获取刘海屏数据
        getNotchParams();
        // Cutout data is refreshed before the shown check, so every call posts that read again
        // even when the view is already shown.
        if (shown)
            return true;
        shown = true;
        //改背景
        setBackgroundResource(ResourceUtil.getDrawableId(context, SdkConfig.FLOAT_VIEW_BG));
        setIsAllowTouch(true);
        // Posted so the snap runs after layout, once getWidth() is known; before layout the width
        // is 0 and the targets would ignore the view's size.
        this.post(new Runnable() {
            @Override
            public void run() {
                snapToEdge();
            }
        });
        if(windowManager != null){
            // From API 19 attachment is read with isAttachedToWindow. Below that, a null parent
            // stands for not added, and any failure from addView yields false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (!isAttachedToWindow()) {
                    windowManager.addView(this, layoutParams);
                    return true;
                }
                else {
                    return false;
                }
            } else {
                try {
                    if (this.getParent() == null)
                        windowManager.addView(this, layoutParams);
                    return true;
                } catch (Exception e) {

                    return false;
                }
            }
        }else{
            return false;
        }
    }

    public void hide() {
        LogUtil.e("hide FloatView");
        remove();
    }

    /**
     * Clears shown before anything else, so a later show() adds the window again even when this
     * call returns false. removeViewImmediate detaches the view before it returns.
     */
    public boolean remove() {
        shown = false;
        if(windowManager != null){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (isAttachedToWindow()) {
                    windowManager.removeViewImmediate(this);
                    return true;
                }
                else {
                    return false;
                }
            } else {
                try {
                    if (this.getParent() != null)
                        windowManager.removeViewImmediate(this);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        }else{
            return false;
        }
    }

    /**
     * Needs the window already added. The fade lasts 600ms, while the edge slide starts after a
     * 3000ms delay.
     */
    public void showWithFade() {
        // 检查视图是否已附加到窗口
        if (!isAttachedToWindow()) {
            LogUtil.e("XH Float View is not to attch to window!!!");
            return; // 如果视图未附加到窗口，直接返回
        }
        animateAlpha(0f, 1f);
        animateToEdge( 3000);
    }


    public final void animateAlpha(float from, float to) {
        ObjectAnimator alpha = ObjectAnimator.ofFloat(this, "alpha", from, to);
        alpha.setDuration(600);
        alpha.setInterpolator(new DecelerateInterpolator());
        alpha.start();
    }








    /**
     * Slides the view fully onto the nearer edge: x becomes 0 on the left half, or needed width
     * minus view width on the right, e.g. 2210 - 170 = 2040. Neither target counts as off edge
     * (2040 < 2210 - 85), so when the x animation ends it calls snapToEdge and the view tucks half
     * away.
     */
    public final void animateToEdge(int delayTime) {
        final boolean isOnLeftHalf = PositionHelper.isOnLeftHalf( context, layoutParams.x);
        final int targetY = PositionHelper.calculateY( context, layoutParams, getCurrentBounds());
        final int targetX = isOnLeftHalf ? 0 : (getNeededWidth() - getWidth());
        // Recorded before the slide starts, so a tap handled right after in onTouchEvent opens the
        // menu on the matching side.
        this.onLeft = isOnLeftHalf;
        animatePosition(layoutParams.x, layoutParams.y, targetX, targetY, delayTime);
    }


    /**
     * 更新视图位置
     */
    public final void setPosition(int x, int y) {
        // The params are always updated, but the window only when attached, so values set earlier
        // take effect when show() adds it.
        layoutParams.x = x;
        layoutParams.y = y;
        if (isAttachedToWindow()) {
            windowManager.updateViewLayout(MyFloatView.this, layoutParams);
        }
    }

    public PositionHelper.PositionBounds getCurrentBounds() {
        // Built fresh on each call from the current width and whatever cutout data the notch
        // runnable has stored so far.
        return new PositionHelper.PositionBounds( cutoutRects,  MyFloatView.this.getWidth(), safeInsetLeft, safeInsetRight);
    }


        /**
         * 执行位置动画
         */
    public final void animatePosition(int startX, int startY, int endX, int endY, long delayTime) {

        // Replaces the field, so cancelAnimation reaches only the most recent set.
        animatorSet = new AnimatorSet();

        ValueAnimator xAnimator = ValueAnimator.ofInt(startX, endX);
        ValueAnimator yAnimator = ValueAnimator.ofInt(startY, endY);

        xAnimator.addUpdateListener(animation -> {
            layoutParams.x = (int) animation.getAnimatedValue();
            setPosition(layoutParams.x, layoutParams.y);
            // When the x animation ends with the view still fully visible, it snaps half off the
            // edge, once. Snap targets count as off edge, so a snap never chains into another snap.
            if (animation.getAnimatedFraction() == 1f  && !isOffEdge()) {
               //动画结束贴边
                snapToEdge();
            }
        });

        // Each animator writes its own coordinate and pushes the whole params, so every frame of
        // either one updates the window.
        yAnimator.addUpdateListener(animation -> {
            layoutParams.y = (int) animation.getAnimatedValue();
            setPosition(layoutParams.x, layoutParams.y);
        });

        // Both coordinates move together over 300ms at a constant rate, after the given start
        // delay.
        animatorSet.playTogether(xAnimator, yAnimator);
        animatorSet.setDuration(300);
        animatorSet.setStartDelay(delayTime);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.start();
    }


    /**
     * 停止所有动画
     */
    public final void cancelAnimation() {
        // Nulled after cancelling so a repeat call does nothing; cancel also stops a set that is
        // still waiting out its start delay.
        if (animatorSet != null) {
            animatorSet.pause();
            animatorSet.cancel();
            animatorSet = null;
        }
    }

    /**
     * 是否滑出边缘
     */
    public boolean isOffEdge() {
        // Off edge means x is below 0 or at least needed width minus half the view width. With a
        // needed width of 2210 and a view width of 170, the two snap targets x = -85 and x = 2125
        // both count, while 0 and 2040 do not.
        return layoutParams.x < 0 || layoutParams.x >= getNeededWidth() - getWidth() / 2;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While allowTouch is true, every touch is taken from child views and handled in
        // onTouchEvent below.
        return allowTouch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops any slide or snap so animation frames do not overwrite the drag.
                cancelAnimation();
                lastClickTime =System.currentTimeMillis();
                downX = (int) event.getRawX() - getMeasuredWidth() / 2;
                downY = (int) event.getRawY() - getMeasuredHeight() / 2;
                break;

            case MotionEvent.ACTION_MOVE:
                // Centres the view on the finger. The params are written on every move, but the
                // window is only updated once the finger is more than 10px from the down position
                // on either axis; e.g. down x 500 and move x 508 leaves the window where it is.
                layoutParams.x = (int) event.getRawX() - getMeasuredWidth() / 2;
                layoutParams.y = (int) event.getRawY() - getMeasuredHeight() / 2;
                if(Math.abs(layoutParams.y - downY ) > 10
                        || Math.abs(layoutParams.x  - downX ) > 10){

                    setBackgroundResource(ResourceUtil.getDrawableId(context, SdkConfig.FLOAT_VIEW_BG));
                    setPosition(layoutParams.x, layoutParams.y);
                }

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Measured from ACTION_DOWN, so it reflects how long the press lasted, not how far
                // it travelled.
                boolean isClick = isQuickClick();

                // Release always slides the view to an edge, tap or not, and this call also sets
                // onLeft for the menu below.
                animateToEdge(0);
                if (isClick) {
                    // Checked right after the slide starts, while the view is still where the
                    // finger left it, so a tap on a half-hidden view only brings it out without
                    // opening the menu.
                    if(!isOffEdge()){
                        FloatWindowMenu.showFloatWindow(context, onLeft);
                    }

                    if (clickListener != null) {
                        clickListener.onClick();
                    }
                }
                break;

            default:
                // Other actions are not consumed.
                return false;
        }
        return true;
    }


    public void setFloatViewClickListener(OnFloatViewClickListener listener) {
        this.clickListener = listener;
    }

    public void setIsAllowTouch(boolean   allowTouch) {
        this.allowTouch = allowTouch;
    }

    /**
     * True when less than 120ms has passed since lastClickTime, which it then resets. Down at 1000
     * and up at 1100 gives 100, a click; up at 1150 gives 150, not a click.
     */
    public final boolean isQuickClick() {
        long clickTime = System.currentTimeMillis();
        boolean isClick = clickTime - lastClickTime < 120;
        lastClickTime = clickTime;
        return isClick;
    }

    /**
     * 贴边动画
     */
    public final void snapToEdge() {
        // Tucks the view half off the nearer edge after a 700ms delay: x becomes minus half the
        // width on the left, or needed width minus half the width on the right. Those targets are
        // off edge, so the end of the x animation does not snap again. Unlike animateToEdge, it
        // leaves onLeft unchanged.
        final boolean isOnLeftHalf = PositionHelper.isOnLeftHalf( context, layoutParams.x);

        setBackgroundResource(ResourceUtil.getDrawableId(context, SdkConfig.FLOAT_VIEW_BG));
        final int targetY = PositionHelper.calculateY( context, layoutParams, getCurrentBounds());
        final int targetX = isOnLeftHalf ? -getWidth() / 2 : getNeededWidth() - getWidth() / 2;

        animatePosition(layoutParams.x, layoutParams.y, targetX, targetY, 700);
    }


    /**
     * Called on a quick tap, after the float menu has been opened or skipped.
     */
    public static interface OnFloatViewClickListener {
        void onClick();
    }

}
