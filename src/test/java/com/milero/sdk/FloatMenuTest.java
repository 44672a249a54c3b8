/*
 * Robolectric tests of the floating ball and its menu after a logged-in start. Touches go straight
 * to MyFloatView.onTouchEvent, and the menu is the latest popup window. Its grid is clicked by the
 * position of a key in the adapter's itemKeys, so tapItem needs the menu to have been opened
 * first. Dialogs opened by menu items are found as the latest dialog and driven by view name, with
 * verification codes read back from the test server. The idle helpers advance the main looper's
 * clock, which is what runs the ball's delayed snap animations.
 */
package com.milero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.milero.sdk.cp.RoleInfo;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.floatdialog.BaseDialog;
import com.milero.sdk.floatdialog.FloatWindowMenu;
import com.milero.sdk.floatview.FloatWebViewActivity;
import com.milero.sdk.floatview.MyFloatView;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.view.dialog.CommonDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FloatMenuTest extends SdkTestBase {

    private MyFloatView ball;

    private void login() throws Exception {
        quickRegister();
        ball = SdkCore.get().mMyFloatView;
        // Five seconds of idle time let the ball settle half hidden at the edge after login.
        idle(Duration.ofSeconds(5));
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Runs the frames of the next milliseconds one by one, 16 ms apart, as on a device. */
    private static void frames(int millis) {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // A paused Choreographer only delivers a frame when the clock moves 16 ms, so each step
        // runs exactly one frame; 400 ms gives 25 steps and 2000 ms gives 125.
        for (int i = 0; i < millis / 16; i++) {
            idle(Duration.ofMillis(16));
        }
    }

    private void touch(int action, int x, int y) {
        // Down time and event time are both now, and the coordinates are raw pixels. The event
        // goes to onTouchEvent directly, skipping view dispatch, and is recycled afterwards.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        ball.onTouchEvent(event);
        event.recycle();
    }

    /** A quick tap on the fully shown ball (as it is while it waits to slide back): the menu popup. */
    private PopupWindow openMenu() {
        // An x of 0 shows the whole ball; as the first test shows, a tap on the half-hidden ball
        // opens nothing.
        ball.setPosition(0, ball.layoutParams.y);
        // Down and up at the same point, with no move in between, make a tap.
        touch(MotionEvent.ACTION_DOWN, 10, 800);
        touch(MotionEvent.ACTION_UP, 10, 800);
        PopupWindow menu = shadowOf(activity().getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        return menu;
    }

    private List<String> items() {
        // The keys come from the adapter of the menu most recently built, so they change when the
        // check box switches pages.
        return Arrays.asList(FloatWindowMenu.getMenuAdapter().itemKeys);
    }

    private void tapItem(PopupWindow menu, String key) {
        GridView grid = menu.getContentView().findViewById(id("activity_grid"));
        // The grid position is the key's index among itemKeys; a missing key gives -1.
        grid.performItemClick(null, items().indexOf(key), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BaseDialog dialog() {
        return (BaseDialog) ShadowDialog.getLatestDialog();
    }

    private String sendCodeAndType(BaseDialog dialog, String phone) throws Exception {
        dialog.findView("codebutton").performClick();
        // The disabled code button is taken as proof that the code request went out before the
        // code is read.
        waitFor(() -> !dialog.findView("codebutton").isEnabled());
        String code = server.lastCode(phone);
        ((TextView) dialog.findView("et_verifyvode")).setText(code);
        return code;
    }

    @Test
    public void ballDragsSnapsToTheEdgeAndATapOpensTheMenu() throws Exception {
        login();
        assertTrue(ball.isAttachedToWindow());
        int width = ball.getWidth();
        // After login the ball rests half hidden at the left edge, so x is minus half its width.
        assertEquals(-width / 2, ball.layoutParams.x);
        touch(MotionEvent.ACTION_DOWN, 10, 800);
        touch(MotionEvent.ACTION_UP, 10, 800);
        // A tap on the half-hidden ball opens no menu, so no adapter exists yet.
        assertEquals(null, FloatWindowMenu.getMenuAdapter());

        int quarter = com.milero.sdk.util.SystemUtils.getApplicationWidth(activity()) / 4;
        touch(MotionEvent.ACTION_DOWN, 10, 800);
        touch(MotionEvent.ACTION_MOVE, quarter, 600);
        // While dragged, the ball is centred on the finger: with a width of 100 and a quarter of
        // 270, x is 220.
        assertEquals(quarter - width / 2, ball.layoutParams.x);
        touch(MotionEvent.ACTION_UP, quarter, 600);
        PopupWindow menu = shadowOf(activity().getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        // Two seconds after the release at a quarter of the width, the ball is back on the left
        // and half hidden.
        idle(Duration.ofSeconds(2));
        assertTrue(ball.onLeft);
        assertEquals(-width / 2, ball.layoutParams.x);

        assertEquals(AccountManager.get().getUser().getUser_name(),
                ((TextView) menu.getContentView().findViewById(id("account"))).getText().toString());
        assertEquals("v2.2.5", ((TextView) menu.getContentView().findViewById(id("version"))).getText().toString());
        // Five items show by default; the check box switches the grid to the customer service and
        // official account pair.
        assertEquals(Arrays.asList("ppa_floatview_icon_activity", "ppa_floatview_icon_pwd", "ppa_floatview_icon_bind",
                "ppa_floatview_icon_realname", "ppa_floatview_icon_announcement"), items());
        ((CheckBox) menu.getContentView().findViewById(id("check_view"))).setChecked(true);
        assertEquals(Arrays.asList("ppa_floatview_icon_customer", "ppa_floatview_icon_gzh"), items());
        assertEquals(2, ((GridView) menu.getContentView().findViewById(id("activity_grid"))).getAdapter().getCount());
    }

    @Test
    public void aBallThatSlidesBackToTheEdgeSnapsOnceAndNotDuringALaterDrag() throws Exception {
        login();
        int width = ball.getWidth();
        // Released at the edge: every frame of the slide is at its target, and one snap follows.
        ball.setPosition(0, ball.layoutParams.y);
        touch(MotionEvent.ACTION_DOWN, width / 2, 800);
        touch(MotionEvent.ACTION_UP, width / 2, 800);
        frames(400);
        // Held and dragged before that snap starts: the ball stays under the finger.
        int quarter = com.milero.sdk.util.SystemUtils.getApplicationWidth(activity()) / 4;
        // The drag begins a quarter of the way across, far from the edge, so any snap during it
        // would show in x.
        touch(MotionEvent.ACTION_DOWN, quarter, 600);
        touch(MotionEvent.ACTION_MOVE, quarter, 800);
        frames(2000);
        assertEquals(quarter - width / 2, ball.layoutParams.x);
        touch(MotionEvent.ACTION_UP, quarter, 800);
        // After release, the pending snap finally runs and returns the ball, half hidden, to the
        // left edge.
        frames(2000);
        assertEquals(-width / 2, ball.layoutParams.x);
    }

    @Test
    public void theMenuFitsTheSizeItIsGivenInPortraitAndLandscape() throws Exception {
        login();
        // Portrait and landscape phone screens at xhdpi; each pass changes the qualifiers and
        // reopens the menu under them.
        for (String screen : new String[]{"w360dp-h640dp-xhdpi", "w640dp-h360dp-xhdpi"}) {
            RuntimeEnvironment.setQualifiers(screen);
            PopupWindow menu = openMenu();
            // Measures the content at the popup's exact width with a large height limit, so the
            // measured height is what the content needs; it must not exceed the popup's height.
            menu.getContentView().measure(View.MeasureSpec.makeMeasureSpec(menu.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST));
            assertTrue(screen, menu.getContentView().getMeasuredHeight() <= menu.getHeight());
            menu.dismiss();
        }
    }

    @Test
    public void changePasswordWithABoundPhone() throws Exception {
        phoneRegister("13900000001", "secret123");
        ball = SdkCore.get().mMyFloatView;
        idle(Duration.ofSeconds(5));
        tapItem(openMenu(), "ppa_floatview_icon_pwd");
        BaseDialog dialog = dialog();
        // The bound phone shows with its first three and last three digits kept and the middle
        // five masked.
        assertEquals("139xxxxx001", ((TextView) dialog.findView("phone")).getText().toString());
        sendCodeAndType(dialog, "13900000001");
        ((TextView) dialog.findView("et_password")).setText("newpass789");
        dialog.findView("btn_enter").performClick();
        waitFor(() -> toasted("修改成功"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void changePasswordWithoutAPhoneLeadsToBinding() throws Exception {
        login();
        tapItem(openMenu(), "ppa_floatview_icon_pwd");
        // Without a bound phone, the password item opens a CommonDialog prompt instead; its right
        // button accepts and leads to the bind dialog.
        CommonDialog prompt = (CommonDialog) ShadowDialog.getLatestDialog();
        assertEquals("确认跳转绑定手机？", prompt.titleView.getText().toString());
        prompt.rightButton.performClick();
        assertEquals("com.milero.sdk.floatdialog.BindPhoneDialog", dialog().getClass().getName());
    }

    @Test
    public void bindThenUnbindThePhone() throws Exception {
        login();
        tapItem(openMenu(), "ppa_floatview_icon_bind");
        BaseDialog bind = dialog();
        ((TextView) bind.findView("et_phone")).setText("13900000002");
        bind.findView("btn_enter").performClick();
        // Pressing enter before requesting a code is refused with a toast.
        assertTrue(toasted("未发送验证码"));
        sendCodeAndType(bind, "13900000002");
        bind.findView("btn_enter").performClick();
        waitFor(() -> toasted("绑定成功"));
        assertEquals("13900000002", AccountManager.get().getUser().getUser_phone());
        // items() still reads the old menu's keys, which included bind; only a reopened menu lists
        // unbind.
        assertTrue(items().contains("ppa_floatview_icon_bind"));
        PopupWindow menu = openMenu();
        assertTrue(items().contains("ppa_floatview_icon_unbind"));

        tapItem(menu, "ppa_floatview_icon_unbind");
        BaseDialog unbind = dialog();
        ((TextView) unbind.findView("et_phone")).setText("13900000002");
        sendCodeAndType(unbind, "13900000002");
        unbind.findView("btn_enter").performClick();
        waitFor(() -> toasted("解除绑定成功"));
        // Unbinding clears the phone to an empty string and the bound flag to 0.
        assertEquals("", AccountManager.get().getUser().getUser_phone());
        assertEquals(0, AccountManager.get().getUser().getIs_bindphone());
    }

    @Test
    public void realNameDialogVerifiesAndTheMenuDropsIt() throws Exception {
        login();
        tapItem(openMenu(), "ppa_floatview_icon_realname");
        BaseDialog dialog = dialog();
        ((TextView) dialog.findView("et_realname")).setText("李四");
        ((TextView) dialog.findView("et_idcard")).setText("1101011990");
        // A ten-character ID number is refused locally with a toast.
        dialog.findView("btn_confirm").performClick();
        assertTrue(toasted("请输入正确的身份证号码"));
        idle(Duration.ofSeconds(1));
        ((TextView) dialog.findView("et_idcard")).setText("11010119900101123X");
        dialog.findView("btn_confirm").performClick();
        waitFor(() -> toasted("实名认证成功"));
        openMenu();
        assertFalse(items().contains("ppa_floatview_icon_realname"));
    }

    @Test
    public void announcementShowsTheServersNotice() throws Exception {
        login();
        tapItem(openMenu(), "ppa_floatview_icon_announcement");
        CommonDialog dialog = (CommonDialog) ShadowDialog.getLatestDialog();
        assertEquals("公告", dialog.titleView.getText().toString());
        assertEquals("欢迎来到游戏", dialog.contentView.getText().toString());
    }

    @Test
    public void customerServiceOpensTheLinkTheChatOrSaysNoneIsSet() throws Exception {
        login();
        java.util.Map<String, Object> config = SdkCore.get().getAppInfo().getAppConfigInfo().getConfig();
        // Three configured values are tried: a web address is opened as given, a bare number is
        // opened as a chat URI with that number as uin, and an empty value opens nothing.
        String[] values = {"https://kf.example.test/chat", "800123456", ""};
        String[] expected = {"https://kf.example.test/chat", "mqqwpa://im/chat?chat_type=wpa&uin=800123456", null};
        for (int i = 0; i < values.length; i++) {
            config.put("qq_customer", values[i]);
            PopupWindow menu = openMenu();
            ((CheckBox) menu.getContentView().findViewById(id("check_view"))).setChecked(true);
            tapItem(menu, "ppa_floatview_icon_customer");
            Intent intent = shadowOf(activity()).getNextStartedActivity();
            assertEquals(expected[i], intent == null ? null : intent.getDataString());
        }
        // The empty value shows a toast saying that no number is configured.
        assertTrue(toasted("未配置qq客服号码！"));
    }

    @Test
    public void officialAccountCopiesTheNameAndOffersWeChat() throws Exception {
        login();
        PopupWindow menu = openMenu();
        ((CheckBox) menu.getContentView().findViewById(id("check_view"))).setChecked(true);
        tapItem(menu, "ppa_floatview_icon_gzh");
        // The official account item opens another popup, now the latest, showing the configured
        // account name.
        PopupWindow wx = shadowOf(activity().getApplication()).getLatestPopupWindow();
        assertEquals("示例公众号", ((TextView) wx.getContentView().findViewById(id("text2"))).getText().toString());
        ((Button) wx.getContentView().findViewById(id("btn_copy"))).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("示例公众号", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制提醒", ((CommonDialog) ShadowDialog.getLatestDialog()).titleView.getText().toString());
    }

    @Test
    public void redPacketNeedsARoleAndItsBridgeAsksToBindFirst() throws Exception {
        login();
        // The channel id is the package's zip comment, here one of 10 digits.
        File apk = new File(activity().getFilesDir(), "channel.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.setComment("1001000123");
        }
        // Pointing sourceDir at this file makes it the package that the channel id is read from.
        activity().getApplicationInfo().sourceDir = apk.getPath();
        tapItem(openMenu(), "ppa_floatview_icon_activity");
        // Before any role has entered a server, the red-packet page is refused with a toast.
        assertTrue(toasted("未登录服务器不能打开红包页面"));
        platform().enterGame(new RoleInfo("r1", "勇者", 3, "s1", "一区"));
        tapItem(openMenu(), "ppa_floatview_icon_activity");
        FloatWebViewActivity page = startNext(activity(), FloatWebViewActivity.class);
        // The page URL is built on the test server base and carries the channel, the role id and a
        // signature.
        assertTrue(page.url.startsWith(server.getBaseUrl() + "redpacket?"));
        assertTrue(page.url.contains("tag1=1001000123"));
        assertTrue(page.url.contains("role_id=r1"));
        assertTrue(page.url.contains("sign="));
        // The page exposes a JavaScript bridge named YpUtil, and canExtract is called on it by
        // reflection.
        Object bridge = shadowOf(page.webView).getJavascriptInterface("YpUtil");
        java.lang.reflect.Method canExtract = bridge.getClass().getMethod("canExtract");
        // setAccessible lets the call through even when the bridge's class is not public.
        canExtract.setAccessible(true);
        assertEquals(false, canExtract.invoke(bridge));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未绑定手机", ((CommonDialog) ShadowDialog.getLatestDialog()).titleView.getText().toString());
        AccountManager.get().getUser().setIs_bindphone(1);
        AccountManager.get().getUser().setIs_idauth(1);
        assertEquals(true, canExtract.invoke(bridge));
    }

    @Test
    public void theWebPageKeepsOtherSitesOutStepsBackAndAnswersAlerts() throws Exception {
        login();
        platform().enterGame(new RoleInfo("r1", "勇者", 3, "s1", "一区"));
        tapItem(openMenu(), "ppa_floatview_icon_activity");
        FloatWebViewActivity page = startNext(activity(), FloatWebViewActivity.class);
        ShadowWebView web = shadowOf(page.webView);

        // A link to another site opens in the browser, not in the page that has the bridge.
        web.getWebViewClient().shouldOverrideUrlLoading(page.webView, "https://other.example/page");
        // The page's own URL stays the last one loaded, and the other site goes to a started
        // activity instead.
        assertEquals(page.url, web.getLastLoadedUrl());
        assertEquals("https://other.example/page", shadowOf(page).getNextStartedActivity().getDataString());

        // A link on the same site loads in the page; back steps back in the page before closing it.
        String rules = server.getBaseUrl() + "redpacket/rules";
        web.getWebViewClient().shouldOverrideUrlLoading(page.webView, rules);
        assertEquals(rules, web.getLastLoadedUrl());
        // With history, back steps back once and the page stays; without history, back closes the
        // page.
        web.setCanGoBack(true);
        page.onBackPressed();
        assertFalse(page.isFinishing());
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        page.onBackPressed();
        assertTrue(page.isFinishing());

        boolean[] answered = {false};
        // The lambda is the result's receiver and runs when the chrome client confirms or cancels
        // the alert, so the flag shows that the alert was answered rather than left pending.
        web.getWebChromeClient().onJsAlert(page.webView, page.url, "提示", new JsResult(result -> answered[0] = true));
        assertTrue(answered[0]);
    }
}
