package com.milero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.user.UserActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends SdkTestBase {

    @Test
    public void quickRegisterLogsInAndClosesThePage() throws Exception {
        platform().login();
        UserActivity page = openUserPage();
        String account = ((TextView) view(page, "et_account")).getText().toString();
        assertEquals(7, account.length());
        click(page, "btn_enter");
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast() + " received " + server.received);
        waitFor(() -> logged("onLogin 0"));
        assertEquals(account, AccountManager.get().getUser().getUser_name());
        assertTrue(page.isFinishing());
    }
}
