/*
 * Robolectric tests that drive the account flows end to end through the platform entry point:
 * quick and phone registration, auto-login with a saved account, login after logout, password
 * recovery, real-name checks and the agreement links. Each test calls the platform's login or
 * logout and drives the user pages by view id. It then waits for the login or logout log lines,
 * toasts and request counts that the base class helpers observe. ShadowLog.clear() is called
 * before a second login so that an earlier onLogin line cannot satisfy the wait.
 */
package com.milero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.floatview.FloatWebViewActivity;
import com.milero.sdk.helper.LoginHandler;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.ui.UserPageType;
import com.milero.sdk.user.UserActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;

public class AccountTest extends SdkTestBase {

    @Test
    public void quickRegisterLogsInSavesTheImageAndShowsTheWelcomeBar() throws Exception {
        platform().login();
        UserActivity page = openUserPage();
        assertEquals(UserPageType.RegisterQuickView, page.currentView.getPageType());
        String account = ((TextView) view(page, "et_account")).getText().toString();
        // The generated account is two lowercase letters followed by five characters from a to z
        // or 1 to 9, so it never contains 0; the password is eight digits.
        assertTrue(account.matches("[a-z]{2}[a-z1-9]{5}"));
        assertTrue(((TextView) view(page, "et_password")).getText().toString().matches("[0-9]{8}"));
        click(page, "btn_enter");
        waitFor(() -> logged("onLogin 0"));
        // The login callback carries the stored uid, with the session id as the token.
        assertTrue(logged("onLogin 0 uid=" + AccountManager.get().getUid() + " token="
                + AccountManager.get().getUser().getSession_id()));
        assertTrue(page.isFinishing());
        // Expects exactly one PNG in the app's pictures folder, the folder that
        // ScreenShotUtil.cutScreen writes account screenshots to.
        assertEquals(1, page.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES).list().length);
        assertTrue(SdkCore.get().mMyFloatView.isAttachedToWindow());
        // The welcome bar is created later, so the test waits for the popup field before reading
        // the account name from it.
        waitFor(() -> LoginHandler.getInstance().loginSuccessPopup != null);
        PopupWindow bar = LoginHandler.getInstance().loginSuccessPopup.popupWindow;
        assertTrue(bar.isShowing());
        assertEquals(account, ((TextView) bar.getContentView().findViewById(id("name"))).getText().toString());
        // The bar's switch button logs the user out.
        bar.getContentView().findViewById(id("swit")).performClick();
        waitFor(() -> logged("onLogout 0"));
    }

    @Test
    public void quickRegisterWithoutTheAgreementSendsNothing() throws Exception {
        platform().login();
        UserActivity page = openUserPage();
        ((CheckBox) view(page, "cb_select")).setChecked(false);
        click(page, "btn_enter");
        // Unticking the agreement box stops registration with a toast, and no register request
        // goes out.
        assertTrue(toasted("请勾选同意用户协议"));
        assertEquals(0, sent("register"));
    }

    @Test
    public void savedAccountAutoLogsInThenPromptsForRealName() throws Exception {
        String account = quickRegister();
        String password = AccountManager.get().getPassword(account);
        ShadowLog.clear();
        platform().login();
        waitFor(() -> logged("onLogin 0"));
        // The newest request the test server received is the auto-login, carrying the saved name
        // and password.
        java.util.Map<String, String> last = server.received.get(server.received.size() - 1);
        assertEquals(account, last.get("user_name"));
        assertEquals(password, last.get("password"));
        // Six seconds of main-looper time let the delayed real-name prompt open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        UserActivity page = openUserPage();
        assertEquals(UserPageType.RealNameView, page.currentView.getPageType());
    }

    @Test
    public void refusedSavedPasswordOpensTheLoginPage() throws Exception {
        String account = quickRegister();
        // Overwrites the saved password so that the automatic login is refused.
        AccountManager.get().saveAccount(account, "wrong-pass", "", "", "", 0);
        platform().login();
        waitFor(() -> sent("login") == 2);
        // Idling runs the refusal's main-thread work, which starts the user page on the login
        // view.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> shadowOf(activity()).peekNextStartedActivity() != null);
        assertEquals(UserPageType.LoginView, openUserPage().currentView.getPageType());
    }

    @Test
    public void afterLogoutTheLoginPageIsFilledAndLogsIn() throws Exception {
        String account = quickRegister();
        String password = AccountManager.get().getPassword(account);
        platform().logout();
        waitFor(() -> logged("onLogout 0"));
        ShadowLog.clear();
        platform().login();
        UserActivity page = openUserPage();
        assertEquals(account, ((TextView) view(page, "et_account")).getText().toString());
        assertEquals(password, ((TextView) view(page, "et_password")).getText().toString());
        // The account is typed as plain text, the password as a password.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((TextView) view(page, "et_account")).getInputType()
                & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION));
        // The password field's whole input type must match, so no extra flags may be set; the
        // account check above masks down to class and variation only.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                ((TextView) view(page, "et_password")).getInputType());

        type(page, "et_password", "bad-password");
        click(page, "btn_enter");
        waitFor(() -> toasted("账号或密码错误"));
        // A wrong password keeps the page open for another try.
        assertFalse(page.isFinishing());

        click(page, "iv_pulldown_icon");
        ListView list = (ListView) shadowOf(page.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(id("lv_account_list"));
        // The drop-down lists the one saved account, and choosing it refills that account's saved
        // password.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals(password, ((TextView) view(page, "et_password")).getText().toString());
        click(page, "btn_enter");
        waitFor(() -> logged("onLogin 0"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void phoneRegistrationLogsInAndItsErrorsSendNothing() throws Exception {
        platform().login();
        UserActivity page = openUserPage();
        click(page, "tv_phone_register");
        ((CheckBox) view(page, "cb_select")).setChecked(true);
        type(page, "et_phone", "13800000001");
        type(page, "et_passwd", "secret123");
        // Registering before any code was sent is refused with a toast.
        click(page, "btn_register");
        assertTrue(toasted("未发送验证码成功"));
        // Ten digits are one short, so asking for a code is refused locally.
        type(page, "et_phone", "1380000000");
        click(page, "btn_find_account_pas");
        assertTrue(toasted("请输入11位的手机号"));
        assertEquals(0, sent("send_code") + sent("phone_register"));
        // The page is finished so that phoneRegister starts from a fresh login.
        page.finish();

        phoneRegister("13800000001", "secret123");
        assertEquals("13800000001", AccountManager.get().getUser().getUser_phone());
    }

    @Test
    public void findPasswordSetsANewPasswordThatLogsIn() throws Exception {
        phoneRegister("13800000002", "secret123");
        platform().logout();
        platform().login();
        UserActivity page = openUserPage();
        click(page, "btn_find_account_pas");
        assertEquals(UserPageType.FindPasswordView, page.currentView.getPageType());
        type(page, "et_account", "13800000002");
        // On the find-password page, the same button id sends the code.
        click(page, "btn_find_account_pas");
        waitFor(() -> ((com.milero.sdk.user.view.FindPasswordView) page.currentView).codeSent);
        // The code is read back from the test server by phone number.
        type(page, "et_verifyvode", server.lastCode("13800000002"));
        type(page, "et_password", "newpass456");
        click(page, "btn_enter");
        waitFor(() -> toasted("修改成功"));
        // A successful change returns to the login view, where the new password must work.
        assertEquals(UserPageType.LoginView, page.currentView.getPageType());
        ShadowLog.clear();
        type(page, "et_account", "13800000002");
        type(page, "et_password", "newpass456");
        click(page, "btn_enter");
        waitFor(() -> logged("onLogin 0"));
    }

    @Test
    public void realNamePageVerifiesThenRunsTheAntiAddictionCheck() throws Exception {
        quickRegister();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        UserActivity page = openUserPage();
        type(page, "reanname", "张");
        type(page, "idcard", "110101201501011234");
        type(page, "realphone", "13800000003");
        click(page, "submit");
        // A one-character name is refused locally, so no id_auth_v2 request is sent.
        assertTrue(toasted("输入的姓名格式不对"));
        assertEquals(0, sent("id_auth_v2"));

        type(page, "reanname", "张三");
        click(page, "submit");
        // With a valid name, verification goes through and is followed by one anti_addiction
        // request and then the anti-addiction dialog.
        waitFor(() -> sent("anti_addiction") == 1);
        assertEquals(1, AccountManager.get().getUser().getIs_idauth());
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof
                com.milero.sdk.antiaddiction.AntiAddictionDialog);
    }

    @Test
    public void unverifiedUserGetsTheGuestTipOnceWhereRealNameIsOptional() throws Exception {
        // Changes the app config's id_auth before registering, so that the login sees the new
        // value.
        SdkCore.get().getAppInfo().getAppConfigInfo().getConfig().put("id_auth", "0");
        quickRegister();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(toasted("您当前为游客模式，请尽快完成实名认证"));
        int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
        com.milero.sdk.ui.GameEntry.showIdAuth(activity());
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the real-name entry again must not repeat the guest toast, so the toast count
        // stays the same.
        assertEquals(toasts, org.robolectric.shadows.ShadowToast.shownToastCount());
    }

    @Test
    public void agreementLinksOpenTheProtocolPage() throws Exception {
        platform().login();
        UserActivity page = openUserPage();
        click(page, "tv_service_detail");
        FloatWebViewActivity web = startNext(page, FloatWebViewActivity.class);
        assertEquals("file:///android_asset/yp_protocol.html", web.url);
        // The quick-register page and the phone-register page both link to the same bundled
        // protocol page.
        click(page, "tv_phone_register");
        click(page, "tv_service_detail");
        assertEquals("file:///android_asset/yp_protocol.html", startNext(page, FloatWebViewActivity.class).url);
    }
}
