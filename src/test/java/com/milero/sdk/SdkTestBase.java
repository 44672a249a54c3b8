/*
 * Gives each test a fresh start. It clears singletons and static flags left by earlier tests,
 * starts the server and points the app's meta-data at it, and registers the time service's binder.
 * Then it builds the example game and waits for its init callback. The helpers move the main
 * looper by hand and observe the SDK from outside, through the game's logged callbacks, toasts,
 * started activities and the forms the server received. The login helpers drive the account pages
 * as a person would.
 */
package com.milero.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.milero.demo.GameActivity;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.services.GameTimeService;
import com.milero.sdk.user.UserActivity;
import com.milero.sdk.util.ResourceUtil;
import com.yp.platform.PlatformSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import stub.server.StandInServer;

/**
 * Starts the stand-in server and the example game against it, as a fresh process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected StandInServer server;
    protected ActivityController<GameActivity> game;
    protected GameTimeService timeService;

    @Before
    public void startGame() throws Exception {
        // Each listed class holds its singleton in a static field named instance; setting it to
        // null makes this test build its own rather than reuse one from an earlier test.
        for (String name : new String[]{"com.milero.sdk.cp.SdkCore", "com.milero.sdk.manager.AccountManager",
                "com.milero.sdk.helper.LoginHandler", "com.milero.sdk.helper.ApkInstaller",
                "com.milero.sdk.data.OrderRecorder"}) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // Static flags and the menu adapter are reset for the same reason.
        com.milero.sdk.ui.GameEntry.guestTipShown = false;
        com.milero.sdk.ui.GameEntry.antiAddictionShown = false;
        com.milero.sdk.floatdialog.FloatWindowMenu.menuAdapter = null;
        // App id 1001 and its key; requests from the SDK carry this app id.
        server = new StandInServer(0, "1001", "demo_app_key_1001");
        server.start();
        // Points the s_server_url meta-data at the server before the game is built.
        setServerUrl(server.getBaseUrl());
        // Robolectric binds no service by itself: hand it the time service's binder, as Android would.
        timeService = Robolectric.setupService(GameTimeService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), GameTimeService.class), timeService.onBind(null));
        // Runs once the server and binder are ready, but before the activity exists.
        beforeStart();
        game = Robolectric.buildActivity(GameActivity.class).setup();
        // Init counts as done once onInit is logged with code 0 or 1; either result lets the tests
        // proceed.
        waitFor(() -> logged("onInit 0") || logged("onInit 1"));
    }

    /** Hook for a test that must change the setup before the game starts. */
    protected void beforeStart() throws Exception {
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void setServerUrl(String url) {
        metaData().putString("s_server_url", url);
    }

    protected static Bundle metaData() {
        // The mutable package info's meta-data is the bundle the app reads, so putString here
        // changes what the SDK sees.
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(pkg).applicationInfo.metaData;
    }

    /** Runs the main looper until the condition holds, with network replies arriving meanwhile. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten seconds of wall time, not looper time: idle() runs only what is due now and never
        // advances the clock, so delayed work needs idleFor first.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep lets server and network threads deliver replies before the next
            // idle.
            Thread.sleep(10);
        }
    }

    /** True when the example game logged a callback line starting with text. */
    protected static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GameActivity.TAG)) {
            // Prefix match: onQuit passes for a callback with any code.
            if (item.msg.startsWith(text)) {
                return true;
            }
        }
        return false;
    }

    protected static boolean toasted(String text) {
        // Toasts posted to the main looper are shown only after it idles.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.showedToast(text);
    }

    protected GameActivity activity() {
        return game.get();
    }

    /** Creates the activity the game (or any activity) asked to start last. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T startNext(Activity from, Class<T> type) {
        // Each call pops one started intent, so this fails unless the next one is for type.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + " started, got " + intent,
                intent != null && type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected UserActivity openUserPage() {
        return startNext(activity(), UserActivity.class);
    }

    /** The named view; in the account activity, the one on the page shown (the pages share ids). */
    protected static View view(Activity activity, String name) {
        View root = activity instanceof UserActivity ? ((UserActivity) activity).currentView
                : activity.getWindow().getDecorView();
        return root.findViewById(ResourceUtil.getId(activity, name));
    }

    protected static int id(String name) {
        return ResourceUtil.getId(RuntimeEnvironment.getApplication(), name);
    }

    protected static void type(Activity activity, String name, String text) {
        ((TextView) view(activity, name)).setText(text);
    }

    /** Clicks as a person would, after the pages' fast-click guard has passed. */
    protected static void click(Activity activity, String name) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view(activity, name).performClick();
        // Runs what the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many API calls of that apitype the server got. */
    protected int sent(String apitype) {
        // The server adds to received while the test runs, so the count is taken under its lock.
        synchronized (server.received) {
            return (int) server.received.stream().filter(form -> apitype.equals(form.get("apitype"))).count();
        }
    }

    /** login() with no saved account: the quick-register page, entered as shown; returns the account. */
    protected String quickRegister() throws Exception {
        platform().login();
        UserActivity page = openUserPage();
        // The page fills in the account name; it is read before entering so it can be returned.
        String account = ((TextView) view(page, "et_account")).getText().toString();
        click(page, "btn_enter");
        waitFor(() -> logged("onLogin 0"));
        return account;
    }

    /** From the quick-register (or, after a logout, login) page to the phone page: code, password, register. */
    protected void phoneRegister(String phone, String password) throws Exception {
        platform().login();
        UserActivity page = openUserPage();
        // After a logout the login page opens, and its register button leads to the phone page;
        // otherwise the quick-register page's phone link does.
        click(page, page.currentView.getPageType() == com.milero.sdk.ui.UserPageType.LoginView
                ? "btn_register" : "tv_phone_register");
        ((android.widget.CheckBox) view(page, "cb_select")).setChecked(true);
        type(page, "et_phone", phone);
        // btn_find_account_pas requests the code; once the page reports codeSent, lastCode reads
        // back the code the server issued for that phone.
        click(page, "btn_find_account_pas");
        waitFor(() -> ((com.milero.sdk.user.view.RegisterPhoneView) page.currentView).codeSent);
        type(page, "et_verifyvode", server.lastCode(phone));
        type(page, "et_passwd", password);
        click(page, "btn_register");
        // The user must be present too, not only the callback logged.
        waitFor(() -> logged("onLogin 0") && AccountManager.get().getUser() != null);
    }

    protected PlatformSdk platform() {
        return PlatformSdk.get();
    }
}
