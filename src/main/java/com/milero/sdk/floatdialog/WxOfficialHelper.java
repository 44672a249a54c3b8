/*
 * Shows a full-screen popup with an official account name that the user can copy. It then offers
 * to open the app whose package name is given in the code so the account can be looked up there.
 * The copy button writes the value to the clipboard and then opens a confirm dialog. The popup
 * itself closes only through its close icon. A channel flag swaps both the displayed label and the
 * copied value for fixed alternatives.
 */
package com.milero.sdk.floatdialog;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.milero.sdk.config.SdkConfig;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.Utils;
import com.milero.sdk.view.dialog.CommonDialog;

/**
 * 显示微信公众号帮助类
 */
public class WxOfficialHelper {

    /**
     * 显示微信公众号弹窗
     */
    public static void showWxPopup(final Context context) {
        // The context must be an Activity: the popup is anchored to its window's decor view, and
        // the clipboard helper takes an Activity.
        final Activity activity = (Activity) context;
        // When Utils.getWxGZHName() returns an empty string, a fixed fallback name is shown and
        // copied instead.
        final String copyText = "".equals(Utils.getWxGZHName()) ? "示例公众号" : Utils.getWxGZHName();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(ResourceUtil.getLayoutId(context, "ppa_floatwindow_select_wx"), null);

        final PopupWindow popupWindow;
        // The final true makes the popup focusable. MATCH_PARENT in both directions makes it cover
        // the whole activity window.
        popupWindow = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
        view = popupWindow.getContentView();
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        // Touches outside are not used to dismiss it. The close icon's listener below is what
        // calls dismiss.
        popupWindow.setOutsideTouchable(false);
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        //显示显示微信相关
        TextView textView = view.findViewById(ResourceUtil.getId(context, "text2"));
        // In the special channel the label and the copied value differ: the label is one fixed
        // text, and the copy button copies a separate fixed id.
        if(SdkConfig.isSpecialChannel) {
            textView.setText("示例福利号");
        } else {
            textView.setText(copyText);
        }
        Button copyButton = view.findViewById(ResourceUtil.getId(context,"btn_copy"));

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value is chosen at click time from the same flag. The popup stays open
                // behind the confirm dialog that follows the copy.
                copyGzhNumber(activity,SdkConfig.isSpecialChannel ? "example_wx01" : copyText);
                showCopiedPrompt(activity);
            }
        });

        ImageView imageView = view.findViewById(ResourceUtil.getId(context, "close"));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * These two methods only delegate, to copyToClipboard and showCopiedDialog respectively.
     */
    public static void copyGzhNumber(Activity context,String copyText) {
        copyToClipboard(context, copyText);
    }

    public static void showCopiedPrompt(Context context) {
        showCopiedDialog(context);
    }
    /**
     * 复制到剪切板
     */
    public static void copyToClipboard(Activity activity, String copyText) {
        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces the primary clip with a plain-text clip. The label only describes the clip; the
        // pasted text is copyText.
        clipboardManager.setPrimaryClip(ClipData.newPlainText("拷贝微信公众号", copyText));
    }

    /**
     * 显示已复制提醒弹窗
     */
    public static void showCopiedDialog(final Context context) {
        CommonDialog dialog = new CommonDialog(context, "复制提醒", "已经复制公众号，是否打开微信公众号去领取！");

        dialog.setLeftButtonText("取消");

        dialog.setOnLeftClickListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        dialog.setRightButtonText("去领取");

        dialog.setOnRightClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is closed first, so it is gone whether or not the launch works.
                dialog.cancel();
                try {
                    PackageManager packageManager = context.getPackageManager();
                    // getLaunchIntentForPackage returns null when the package is not installed or
                    // has no launcher activity. The catch below prints any exception from starting
                    // it, so the tap then only closes the dialog.
                    Intent intent = packageManager.getLaunchIntentForPackage("com.tencent.mm");
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show();
    }
}
