/*
 * Checks a successful start-up against the base class's server. The config reply must be stored
 * with its recommend_game entry, and the notice must be kept. The notice can land after "onInit
 * 0", so the test polls until mAnnouncementInfo is set.
 */
package com.milero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milero.sdk.cp.SdkCore;

import org.junit.Test;

public class StartTest extends SdkTestBase {

    @Test
    public void initStoresTheConfigAndKeepsTheNotice() throws Exception {
        assertTrue(logged("onInit 0"));
        assertEquals("1", SdkCore.get().getAppInfo().getAppConfigInfo().getConfig().get("recommend_game"));
        waitFor(() -> SdkCore.get().mAnnouncementInfo != null);
        assertEquals("公告", SdkCore.get().mAnnouncementInfo.getTitle());
        assertTrue(SdkCore.get().mAnnouncementInfo.isShow());
    }
}
