/*
 * Hands an APK file to the system installer, first sending the user to the unknown-sources setting
 * on API 26 and above when the app may not request installs. install() stores the path and either
 * installs at once or shows a confirm dialog whose OK opens that setting for result. The host must
 * forward onActivityResult, which calls install() again on success and so rechecks the permission.
 * The activity field must be set before any install call, and the singleton keeps apkPath between
 * the detour and the retry.
 */
package com.milero.sdk.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.milero.sdk.provider.FileProviderHelper;
import com.milero.sdk.util.LogUtil;

import java.io.File;

public class ApkInstaller {

    public static ApkInstaller instance;
    public String apkPath = "";

    public Activity activity;

    public ApkInstaller() {

    }

    /**
     * Lazily creates the shared instance under a class lock.
     */
    public static ApkInstaller getInstance() {
        synchronized (ApkInstaller.class) {
            if (instance == null) {
                instance = new ApkInstaller();
            }
        }
        return instance;
    }

    /**
     * Only RESULT_OK with the request code used for the settings page triggers a retry; other
     * results are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.dwithLine("INSTALL_PERMISS_CODE");
        if(resultCode == Activity.RESULT_OK){
            switch (requestCode) {
                case 12546: // 从安装权限设置页返回
                    install(apkPath);
                    break;
            }
        }
    }

    /**
     * A first grant under request code 12545 goes straight to installApk, skipping the
     * install-source check in install(); empty results and other codes do nothing.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 12545: // 如果需要申请多个权限，可以增加case
                if(grantResults.length > 0){
                    //授予权限
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        installApk(apkPath);
                    }
                }
                break;
        }
    }

    /**
     * Not cancelable, so only its buttons close it; the negative button just dismisses it.
     */
    public void showConfirmDialog(Context context, String title, String msg, DialogInterface.OnClickListener sureClickListener){
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        //设置对话框的标题
        dialog.setTitle(title);
        //绘制对话框的内容
        dialog.setMessage(msg);
        //绘制对话框确定按钮
        dialog.setPositiveButton("确定", sureClickListener);
        //设置对话框是否取消
        dialog.setCancelable(false);
        //绘制对话框取消按钮
        dialog.setNegativeButton("取消",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        //创建并显示对话框
        dialog.create().show();
    }

    /**
     * From API 24 the file is exposed as a content URI from FileProviderHelper with a read grant,
     * while older versions pass a file URI. The APK MIME type routes the intent to the package
     * installer.
     */
    public final void installApk(String apkPath) {
        LogUtil.dwithLine("apkPath = " + apkPath);
        Uri uri;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File apkFile = new File(apkPath);
            uri = FileProviderHelper.getUriForFile(activity, apkFile);
        } else {
            uri = Uri.fromFile(new File(apkPath));
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

    public void install(String filePath) {
        // Saved first so the retry after the settings page installs the same file.
        apkPath = filePath;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            //跳转设置权限
            showConfirmDialog(activity, "安装权限", "需要打开允许来自此来源，请去设置中开启此权限", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 调用系统设置
                    Uri packageURI = Uri.parse("package:" + activity.getPackageName());
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                    activity.startActivityForResult(intent, 12546);
                }
            });
        } else {
            installApk(filePath);
        }
    }
}
