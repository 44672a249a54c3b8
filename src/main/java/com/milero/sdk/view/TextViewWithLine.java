/*
 * Every constructor sets the underline flag, so the line appears whether the view is built in code
 * or inflated from XML, with or without a default style.
 */
package com.milero.sdk.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn with underlined text, used for links in layouts.
 */
public class TextViewWithLine extends TextView {

    public TextViewWithLine(Context context) {
        super(context);
        underline();
    }

    public TextViewWithLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        underline();
    }

    public TextViewWithLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        underline();
    }

    private void underline() {
        // OR-ing keeps the paint's other flags, such as anti-aliasing, set.
        setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }
}
