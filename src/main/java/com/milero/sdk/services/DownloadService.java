/*
 * Started service that downloads one file from the intent's url into app storage, on a thread of
 * its own. The running flag allows only one download at a time, and start requests that come while
 * it runs are ignored. Progress and outcome go out as broadcasts. When the download ends, either
 * way, the thread clears the flag and stops the service.
 */
package com.milero.sdk.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.milero.sdk.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the update file on a background thread and reports through the broadcasts
 * ppa_download_progress (int "progress"), ppa_download_success (String "filePath") and
 * ppa_download_fail.
 */
public class DownloadService extends Service {
    /**
     * volatile because the worker thread clears it while onStartCommand reads it on the main
     * thread.
     */
    private volatile boolean running;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or any flag other than "start", does nothing.
        if (intent != null && "start".equals(intent.getStringExtra("flag")) && !running) {
            running = true;
            final String url = intent.getStringExtra("url");
            // getExternalFilesDir gives null when external storage is unavailable; the internal
            // files dir is then used.
            File dir = getExternalFilesDir(null);
            // The filetype extra is appended as is, so ".apk" gives "update.apk". A file left by
            // an earlier download is overwritten.
            final File file = new File(dir != null ? dir : getFilesDir(), "update" + intent.getStringExtra("filetype"));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    download(url, file);
                    running = false;
                    stopSelf();
                }
            }).start();
        }
        // START_NOT_STICKY: a killed download is not restarted.
        return START_NOT_STICKY;
    }

    private void download(String url, File file) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // A non-200 answer is thrown so it takes the same failure path as I/O errors.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            // -1 when the server sends no length. Progress is then never broadcast, and the
            // short-read check below is skipped.
            long total = conn.getContentLength();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int last = -1;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Whole percent: 250 of 1000 bytes gives 25. The multiply happens in long, so
                    // large files cannot overflow.
                    int progress = total > 0 ? (int) (done * 100 / total) : -1;
                    // A broadcast goes out only when the percent rises, so there are at most 101
                    // of them (0 to 100).
                    if (progress > last) {
                        last = progress;
                        sendBroadcast(new Intent("ppa_download_progress").putExtra("progress", progress));
                    }
                }
                // Catches a connection that ends early without an error: for example, 900 of 1000
                // bytes becomes a failure, not a success.
                if (total > 0 && done < total) {
                    throw new IOException("connection closed after " + done + " of " + total + " bytes");
                }
            }
            sendBroadcast(new Intent("ppa_download_success").putExtra("filePath", file.getAbsolutePath()));
        } catch (Exception e) {
            LogUtil.e(e);
            sendBroadcast(new Intent("ppa_download_fail"));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
