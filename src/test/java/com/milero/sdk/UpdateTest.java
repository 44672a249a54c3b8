/*
 * Drives SdkCore.update() and its UpdateDialog. Repeated calls reuse one dialog with one receiver.
 * The button starts DownloadService at once on Wi-Fi, but on mobile data it first asks in a
 * CommonDialog. The second test runs a download that breaks mid-way, then a full one, through the
 * unknown-sources settings prompt to the install intent. Helpers fake the active network through
 * Robolectric's ConnectivityManager shadow and take started service intents from the application
 * shadow. A service only runs when built by hand with Robolectric.buildService. The "s_update_url"
 * meta-data chooses where the package is downloaded from.
 */
package com.milero.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.services.DownloadService;
import com.milero.sdk.view.dialog.CommonDialog;
import com.milero.sdk.view.dialog.UpdateDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

public class UpdateTest extends SdkTestBase {

    /**
     * Installs a connected network of the given ConnectivityManager type as the active one; the
     * dialog's button reads it to decide between downloading and asking first.
     */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Pops the next service intent the app started, or null when none is queued. Each call
     * consumes one intent, so the order of the checks below matters.
     */
    private Intent nextService() {
        return shadowOf(activity().getApplication()).getNextStartedService();
    }

    /** Taps the dialog's button on Wi-Fi and runs the DownloadService it starts, as Android would. */
    private void download(UpdateDialog dialog) {
        network(ConnectivityManager.TYPE_WIFI);
        dialog.updateButton.performClick();
        // Creates the service from the intent the click queued and delivers one start command
        // (flags 0, start id 1), since Robolectric never starts services itself.
        Robolectric.buildService(DownloadService.class, nextService()).create().startCommand(0, 1);
    }

    @Test
    public void updateShowsOneDialogWhoseButtonDownloadsOnWifiOrAsksOnMobile() throws Exception {
        SdkCore.get().update();
        UpdateDialog dialog = SdkCore.get().updateView;
        // A second update() must hand back the same showing dialog rather than stack a new one.
        SdkCore.get().update();
        assertSame(dialog, SdkCore.get().updateView);
        assertTrue(dialog.isShowing());
        // Exactly one receiver for the success action shows the repeated update() did not register
        // the dialog's receiver twice.
        assertEquals(1, shadowOf(activity().getApplication()).getReceiversForIntent(
                new Intent("ppa_download_success")).size());
        // Other apps can't send it a download result.
        assertTrue(shadowOf(activity().getApplication()).getRegisteredReceivers().stream().anyMatch(
                receiver -> receiver.broadcastReceiver == dialog.receiver
                        && (receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0));

        network(ConnectivityManager.TYPE_WIFI);
        dialog.updateButton.performClick();
        assertEquals(DownloadService.class.getName(), nextService().getComponent().getClassName());

        network(ConnectivityManager.TYPE_MOBILE);
        dialog.updateButton.performClick();
        CommonDialog ask = (CommonDialog) ShadowDialog.getLatestDialog();
        assertEquals("确认下载", ask.titleView.getText().toString());
        assertEquals("取消下载", ask.leftButton.getText().toString());
        // Null proves the mobile-data click started no download before the user confirmed.
        assertEquals(null, nextService());
        // With the meta-data URL removed, the confirmed download must take its URL from elsewhere,
        // and the asserted value below is what it must get.
        metaData().remove("s_update_url");
        ask.rightButton.performClick();
        assertEquals("https://downloads.example/android/app.apk", nextService().getStringExtra("url"));
    }

    /** A server that sends half of the promised bytes, then drops the connection. */
    private static String brokenDownload(int length) throws Exception {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket client = socket.accept()) {
                client.getInputStream().read(new byte[4096]);
                OutputStream out = client.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + length + "\r\n\r\n").getBytes("UTF-8"));
                out.write(new byte[length / 2]);
                out.flush();
                socket.close();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).start();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/app.apk";
    }

    @Test
    public void theButtonDownloadsTheSettingsPackageForTheInstallerAfterTheSettingsPrompt() throws Exception {
        SdkCore.get().update();
        UpdateDialog dialog = SdkCore.get().updateView;
        // The broken server takes the package's real length so the half it sends moves the
        // progress bar above zero before the failure.
        metaData().putString("s_update_url", brokenDownload(server.updatePackage.length));
        download(dialog);
        // Waits for the SDK's failure broadcast. The main looper is then idled so the dialog's
        // queued UI updates run before the progress and canDownload checks, which require the
        // button to be usable again after the failure.
        waitFor(() -> shadowOf(activity().getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "ppa_download_fail".equals(intent.getAction())));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(dialog.progressBar.getProgress() > 0);
        assertTrue(dialog.canDownload);

        // The retry downloads the full package from the base class's server.
        metaData().putString("s_update_url", server.getBaseUrl() + "app.apk");
        download(dialog);
        waitFor(() -> dialog.progressBar.getProgress() == 100);
        // After the download finishes, the SDK asks through an AlertDialog before opening the
        // settings screen, so the test waits for that prompt.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());

        // Grants the install permission, then hands the settings result to the SDK through
        // platform() with the request code 12546, as the activity would deliver it. The SDK then
        // starts the install intent.
        shadowOf(activity().getPackageManager()).setCanRequestPackageInstalls(true);
        platform().onActivityResult(activity(), 12546, Activity.RESULT_OK, null);
        Intent install = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The saved update.apk must equal the served bytes, so the finished download fully
        // replaced whatever the broken one left.
        File saved = new File(activity().getExternalFilesDir(null), "update.apk");
        assertArrayEquals(server.updatePackage, Files.readAllBytes(saved.toPath()));

        // On Android 7.0 too the package goes out through the FileProvider, as a file uri throws there.
        int sdk = Build.VERSION.SDK_INT;
        // Pretends to run on Android 7.0 (API 24) for this one call. The finally block restores
        // the real level so the assertion and later tests see it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N);
        try {
            platform().onActivityResult(activity(), 12546, Activity.RESULT_OK, null);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals("content", shadowOf(activity()).getNextStartedActivity().getData().getScheme());
    }
}
