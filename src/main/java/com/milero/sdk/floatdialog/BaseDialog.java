/*
 * Base for float-menu dialogs: the constructor loads the named layout with a fixed style, hooks
 * dismissal to cancelCountdown and shows the dialog. Subclasses look up views by resource name
 * through findView and override cancelCountdown. Because show runs inside the super constructor, a
 * subclass constructor's body runs after the dialog is already on screen.
 */
package com.milero.sdk.floatdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import com.milero.sdk.util.ResourceUtil;

/**
 * Float-menu dialog built from a layout name; it shows itself on construction and stops the
 * subclass's code timer when dismissed.
 */
public class BaseDialog extends Dialog {
    public Context context;

    public BaseDialog(Context context, String layoutName) {
        super(context, ResourceUtil.getStyleId(context, "ppa_waite_dialog"));
        this.context = context;
        // Must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtil.getLayoutId(context, layoutName));
        setCancelable(true);
        // Any dismissal, whether through close or a cancel, runs cancelCountdown.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cancelCountdown();
            }
        });
        show();
    }

    public View findView(String name) {
        // Resolves the id by name at run time; the result is null if the layout has no such view.
        return findViewById(ResourceUtil.getId(context, name));
    }

    public void close() {
        dismiss();
    }

    /**
     * Called on dismiss; subclasses stop their verification code timer here.
     */
    public void cancelCountdown() {
    }
}
