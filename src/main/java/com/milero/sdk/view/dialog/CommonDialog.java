/*
 * Builds the whole dialog in code: a vertical layout holding the title, the message and a
 * horizontal row of two equal-width buttons, padded by 16 dp converted to pixels. The views and
 * listeners are public fields, so callers and tests can read or restyle them after construction.
 * Each button has one click handler that looks up the current listener when it is clicked.
 */
package com.milero.sdk.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Title, message and a row of two buttons (left "取消", right "确定"); a button without a listener
 * just dismisses.
 */
public class CommonDialog extends Dialog {
    public TextView titleView;
    public TextView contentView;
    public Button leftButton;
    public Button rightButton;
    public OnClickListener leftListener;
    public OnClickListener rightListener;

    public CommonDialog(Context ctx, String title, String content) {
        this(ctx, title, content, false);
    }

    /**
     * With singleButton only the left button shows.
     */
    public CommonDialog(Context ctx, String title, String content, boolean singleButton) {
        super(ctx);
        // This must come before setContentView, because the window refuses feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A touch outside does not dismiss the dialog, but it stays cancelable, so back still
        // closes it.
        setCanceledOnTouchOutside(false);
        int pad = (int) (16 * ctx.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        titleView = new TextView(getContext());
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(18);
        titleView.setText(title);
        contentView = new TextView(getContext());
        contentView.setPadding(0, pad, 0, pad);
        contentView.setText(content);
        LinearLayout row = new LinearLayout(ctx);
        leftButton = addButton(row, "取消", BUTTON_NEGATIVE);
        rightButton = addButton(row, "确定", BUTTON_POSITIVE);
        if (singleButton) {
            // GONE takes the right button out of the layout, so the left button's weight gives it
            // the whole row.
            rightButton.setVisibility(View.GONE);
        }
        root.addView(titleView);
        root.addView(contentView);
        root.addView(row);
        setContentView(root);
    }

    private Button addButton(LinearLayout row, String text, final int which) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read on each click, so a listener set with
                // setOnLeftClickListener or setOnRightClickListener after construction still takes
                // effect.
                OnClickListener listener = which == BUTTON_NEGATIVE ? leftListener : rightListener;
                if (listener == null) {
                    dismiss();
                } else {
                    // Once a listener is set, dismissing is up to that listener; otherwise the
                    // dialog stays open.
                    listener.onClick(CommonDialog.this, which);
                }
            }
        });
        // Width 0 with weight 1 makes the two buttons split the row evenly.
        row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    public void setLeftButtonText(String text) {
        leftButton.setText(text);
    }

    public void setRightButtonText(String text) {
        rightButton.setText(text);
    }

    public void setOnLeftClickListener(OnClickListener listener) {
        leftListener = listener;
    }

    public void setOnRightClickListener(OnClickListener listener) {
        rightListener = listener;
    }
}
