/*
 * CommonDialog filled with the title and content of the announcement SdkCore holds, so
 * mAnnouncementInfo must be set before the dialog is built.
 */
package com.milero.sdk.notice;

import android.content.Context;

import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.view.dialog.CommonDialog;

/**
 * Shows the announcement held in SdkCore.mAnnouncementInfo.
 */
public class AnnouncementDialog extends CommonDialog {

    public AnnouncementDialog(Context context) {
        super(context, SdkCore.get().mAnnouncementInfo.getTitle(), SdkCore.get().mAnnouncementInfo.getContent(), true);
        setLeftButtonText("我知道了");
    }
}
