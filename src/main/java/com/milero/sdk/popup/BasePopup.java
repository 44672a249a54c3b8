/*
 * Builds a PopupWindow lazily from settings gathered by chainable setters. Subclasses set a
 * content view, usually by inflating a layout resolved by name, along with size, animation and
 * touch flags. showAtLocation then creates the PopupWindow once and shows it over a parent view.
 * Settings changed after the first creation are not applied, because createPopupWindow reuses the
 * existing window, and the window's dismiss callback lands in onDismiss, which does nothing here.
 */
package com.milero.sdk.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.ResourceUtil;

public class BasePopup implements PopupWindow.OnDismissListener {
    public int animationStyle = 0;
    public PopupWindow popupWindow;
    public View contentView;
    public Context context;
    public boolean outsideTouchable = false;//窗口外部区域可点击
    public boolean focusable = false;//获取焦点
    public int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    public int height = ViewGroup.LayoutParams.WRAP_CONTENT;

    public BasePopup(Context context) {
        LogUtil.d("construtor basePopupWindow");
        this.context = context;
    }

    /**
     * Layouts, ids and styles are looked up by resource name through ResourceUtil at runtime.
     */
    public int getLayoutId(String name) {
        return ResourceUtil.getLayoutId(context, name);
    }

    public int getResId(String name) {
        return ResourceUtil.getId(context, name);
    }

    public int getStyleId(String name) {
        return ResourceUtil.getStyleId(context, name);
    }

    public BasePopup setSize(int w, int h) {
        width = w;
        height = h;
        return this;
    }

    public BasePopup setAnimationStyle(int style) {
        animationStyle = style;
        return this;
    }

    public BasePopup setContentLayout(int layoutId) {
        // A zero id is skipped, leaving any earlier content view in place.
        if (layoutId != 0) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View cusView = inflater.inflate(layoutId, null);
            setContentView(cusView);
        }
        return this;
    }

    public BasePopup setContentView(View contentView) {
        this.contentView = contentView;
        return this;
    }

    public BasePopup setClickListener(int viewId, View.OnClickListener listener) {
        // These setters do nothing without a content view; with one, the id must exist in it, or
        // findViewById returns null and the call throws.
        if (contentView != null) {
            View view = contentView.findViewById(viewId);
            view.setOnClickListener(listener);
        }
        return this;
    }

    public BasePopup setText(int textViewId, String text) {
        if (contentView != null) {
            TextView tv = contentView.findViewById(textViewId);
            tv.setText(text);
        }
        return this;
    }

    /**
     * 设置外部是否可点击,默认为 false
     *
     * @param outsideTouchable true 能够点击窗口外部
     */
    public BasePopup setOutsideTouchable(boolean outsideTouchable) {
        this.outsideTouchable = outsideTouchable;
        return this;
    }

    public final BasePopup createPopupWindow() {
        // Only the first call that has a content view builds the window; later size, animation or
        // flag changes are ignored.
        if (popupWindow != null) {
            LogUtil.d("already has a popupWindow");
            return this;
        }
        if (contentView != null) {
            // The constructor's focusable value of true is replaced right after by the focusable
            // field, which defaults to false.
            popupWindow = new PopupWindow(contentView, width, height, true);
            popupWindow.setOutsideTouchable(outsideTouchable);
            popupWindow.setFocusable(focusable);//获取焦点
            popupWindow.setOnDismissListener(this);
            // Zero means keep the platform's default animation.
            if (animationStyle != 0) {
                popupWindow.setAnimationStyle(animationStyle);
            }
            LogUtil.d(" basePopupWindow cusView is not null");
        } else {
            LogUtil.d(" basePopupWindow cusView is null");
        }
        return this;
    }

    @Override
    public void onDismiss() {
    }


    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        createPopupWindow();
        if (popupWindow != null) {
            // Showing needs the parent attached to a window; without a token nothing is shown and
            // no error is raised.
            if (parent.getWindowToken() != null) {
                popupWindow.showAtLocation(parent, gravity, x, y);
            }
            LogUtil.d("popupWindow is not null");
            return;
        }
        LogUtil.d("popupWindow is null");
    }
}
