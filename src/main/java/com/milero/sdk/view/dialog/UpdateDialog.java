/*
 * Shows an update dialog whose button starts an APK download through DownloadService and whose
 * progress bar follows that download's broadcasts. Tapping update on Wi-Fi calls startDownload
 * directly; on other networks a CommonDialog asks first and calls it only on confirm.
 * DownloadReceiver moves the bar and flips canDownload, which startDownload checks so a running
 * download is not started again. The receiver gets nothing until registerDownloadReceiver has been
 * called, and a success broadcast hands the file path to ApkInstaller.
 */
package com.milero.sdk.view.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.milero.sdk.helper.ApkInstaller;
import com.milero.sdk.services.DownloadService;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.Utils;

public class UpdateDialog extends Dialog {
	public DownloadReceiver receiver;
	public Context context;

	public ProgressBar progressBar;
	public Button updateButton;
	public TextView titleView;
	public ImageView closeView;

	/**
	 * 是否可以更新下载
	 */
	public boolean canDownload = false;

	public UpdateDialog(@NonNull Context context) {
		// The style, layout and the four view ids below are all looked up by name at run time, so
		// the host's resources must define them under exactly these names.
		super(context, ResourceUtil.getStyleId(context, "ppa_waite_dialog"));
		this.context = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		View view = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context,"ppa_update"), null);
		setContentView(view);

		// A new dialog starts out allowing one download; the receiver clears this on progress and
		// sets it again on success or failure.
		canDownload = true;
		// Only created here; progress, success and failure reach it once registerDownloadReceiver
		// has run.
		receiver = new DownloadReceiver();

		progressBar = view.findViewById(ResourceUtil.getId(this.context, "progressbar"));
		updateButton = view.findViewById(ResourceUtil.getId(this.context, "update"));
		titleView= view.findViewById(ResourceUtil.getId(this.context, "title"));
		closeView = view.findViewById(ResourceUtil.getId(this.context,"close"));
		titleView.setText("下载");

		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isWifiAvailable(UpdateDialog.this.context)) {
					startDownload();
				} else {
					showDownloadConfirm(UpdateDialog.this.context);
				}
			}
		});

		// Back press cancels the dialog, while touches outside it stay ignored because of the
		// earlier setCanceledOnTouchOutside(false).
		setCancelable(true);
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	public void registerDownloadReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ppa_download_progress");
		intentFilter.addAction("ppa_download_success");
		intentFilter.addAction("ppa_download_fail");
		// Only this app's own download broadcasts reach the receiver where Android can say so (API 33+).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, intentFilter);
		}
	}

	public final void showDownloadConfirm(Context context) {
		CommonDialog commonDialog = new CommonDialog(context, "确认下载", "当前是移动网络，确认使用流量下载？");
		commonDialog.setOnLeftClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		commonDialog.setOnRightClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startDownload();
			}
		});
		commonDialog.setLeftButtonText("取消下载");
		commonDialog.setRightButtonText("确认下载");
		commonDialog.show();
	}

	public class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("ppa_download_progress")) {
				Bundle data = intent.getExtras();
				// Bundle.getInt yields 0 when "progress" is absent, so such a broadcast resets the
				// bar to empty.
				int progress = data.getInt("progress");
				progressBar.setProgress(progress);
				// canDownload turns false only when the first progress broadcast arrives, so taps
				// made before that still pass startDownload's check.
				canDownload = false;
			} else if (action.equals("ppa_download_success")) {
				LogUtil.dwithLine("download success");
				String filePath = intent.getExtras().getString("filePath");
				ApkInstaller.getInstance().install(filePath);
				// Success and failure both re-enable the download path, so the update button can
				// start a new download afterwards.
				canDownload = true;
			} else if (action.equals("ppa_download_fail")) {
				LogUtil.dwithLine("download fail");
				canDownload = true;
			}
		}
	}

	public void startDownload() {
		// When false, a tap does nothing at all: no service call and no message to the user.
		if (canDownload){
			Intent intent = new Intent(this.context, DownloadService.class);
			intent.putExtra("flag", "start");
			// The package address is the host's meta-data "s_update_url" where it sets one.
			String url = Utils.getMetaData(this.context, "s_update_url");
			intent.putExtra("url", url.isEmpty() ? "https://downloads.example/android/app.apk" : url);
			intent.putExtra("filetype", ".apk");
			this.context.startService(intent);
		}

	}
}
