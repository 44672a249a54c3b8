/*
 * Checks that start-up fails cleanly when the server cannot be reached. The beforeStart hook
 * points the server URL at a port with nothing listening. The test then expects "onInit 1" in the
 * log, the core's isInitSuccess flag still false, and a CommonDialog on screen with the failure
 * title.
 */
package com.milero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.view.dialog.CommonDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

public class StartFailTest extends SdkTestBase {

    @Override
    protected void beforeStart() throws Exception {
        // Port 0 asks the system for any free port. The socket is closed at once, so the URL names
        // a port that has no listener when init connects.
        ServerSocket socket = new ServerSocket(0);
        setServerUrl("http://127.0.0.1:" + socket.getLocalPort() + "/");
        socket.close();
    }

    @Test
    public void aClosedServerFailsInitAndShowsTheFailureDialog() {
        assertTrue(logged("onInit 1"));
        assertFalse(SdkCore.get().isInitSuccess);
        CommonDialog dialog = (CommonDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("初始化失败", ((TextView) dialog.titleView).getText().toString());
    }
}
