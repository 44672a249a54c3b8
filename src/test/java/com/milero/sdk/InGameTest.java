/*
 * Plays sessions against the server SdkTestBase starts: real-name verification, entering the game,
 * timed play with its anti-addiction dialogs, logout, quit, lifecycle pauses and attribution
 * events. Time moves only when a test advances the main looper's clock. playFor turns that time
 * into play_time reports, and lastState reads the newest online_state form the server received.
 * Dialogs are read as the latest one shown, so a test expecting a second dialog must tell it apart
 * from the first.
 */
package com.milero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.kwai.monitor.log.TurboAgent;
import com.milero.sdk.antiaddiction.AntiAddictionDialog;
import com.milero.sdk.cp.RoleInfo;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.floatdialog.RealNameDialog;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.ui.UserPageType;
import com.milero.sdk.view.dialog.CommonDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class InGameTest extends SdkTestBase {
    /**
     * The tests show the split: after MINOR_ID is verified, a minute of play brings the play-time
     * tip; after ADULT_ID it does not.
     */
    private static final String ADULT_ID = "110101199001011234";
    private static final String MINOR_ID = "110101201501011234";
    private final RoleInfo role = new RoleInfo("r1", "勇者", 3, "s1", "一区");

    /** Logs in and verifies the real name through the float menu's dialog. */
    private void loginVerified(String idNumber) throws Exception {
        quickRegister();
        verify(idNumber);
    }

    private void verify(String idNumber) throws Exception {
        RealNameDialog dialog = new RealNameDialog(activity());
        ((TextView) dialog.findView("et_realname")).setText("王五");
        ((TextView) dialog.findView("et_idcard")).setText(idNumber);
        dialog.findView("btn_confirm").performClick();
        // Verification completes asynchronously, so this idles until the logged-in user is marked
        // id-authenticated.
        waitFor(() -> AccountManager.get().getUser().getIs_idauth() == 1);
    }

    private int lastState() {
        // Walks from the newest form back, so the latest online_state wins; -1 means none was
        // received yet.
        for (int i = server.received.size() - 1; i >= 0; i--) {
            if ("online_state".equals(server.received.get(i).get("apitype"))) {
                return Integer.parseInt(server.received.get(i).get("state"));
            }
        }
        return -1;
    }

    private void playFor(int seconds) throws Exception {
        int reports = sent("play_time");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // One report per full minute: seconds / 60 is integer division, so playFor(60) waits for
        // one more report and playFor(30) for none.
        waitFor(() -> sent("play_time") == reports + seconds / 60);
        // Lets the reply to the last report arrive, and the idle then runs what it posts, such as
        // a dialog or the real-name page.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enterGameKeepsTheRoleTimesAndReportsOnline() throws Exception {
        loginVerified(ADULT_ID);
        platform().enterGame(role);
        assertEquals(role, SdkCore.get().getRole());
        // gameTimeService is set once the service binds through the binder SdkTestBase registers.
        waitFor(() -> SdkCore.get().gameTimeService != null);
        waitFor(() -> lastState() == 1);
        playFor(60);
        // The newest form is the minute's play_time report, carrying seconds=60.
        assertEquals("60", server.received.get(server.received.size() - 1).get("seconds"));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AntiAddictionDialog);
    }

    /** A verified minor enters the game and plays a minute: the play-time tip, closed. */
    private AntiAddictionDialog minorPlaysUntilTheTip(Object shownBefore) throws Exception {
        platform().enterGame(role);
        playFor(60);
        // After a logout, getLatestDialog still returns the earlier tip, so the new one must
        // differ from shownBefore; null accepts the first tip.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AntiAddictionDialog
                && ShadowDialog.getLatestDialog() != shownBefore);
        AntiAddictionDialog tip = (AntiAddictionDialog) ShadowDialog.getLatestDialog();
        assertEquals("您今日剩余游戏时间59分钟", tip.contentView.getText().toString());
        tip.leftButton.performClick();
        return tip;
    }

    @Test
    public void minorsGetTheTipThenTheExitFormWhoseButtonEndsTheGame() throws Exception {
        loginVerified(MINOR_ID);
        AntiAddictionDialog tip = minorPlaysUntilTheTip(null);

        // Lowers the minors' daily allowance to 120 seconds, so after the second minute the reply
        // brings the exit form instead of another tip.
        server.minorSecondsPerDay = 120;
        playFor(60);
        waitFor(() -> ShadowDialog.getLatestDialog() != tip);
        AntiAddictionDialog exit = (AntiAddictionDialog) ShadowDialog.getLatestDialog();
        assertEquals("退出游戏", exit.leftButton.getText().toString());
        exit.leftButton.performClick();
        assertTrue(logged("onQuit 0"));
        assertTrue(activity().isFinishing());
    }

    @Test
    public void aSecondMinorAfterALogoutGetsThePlayTimeTipToo() throws Exception {
        loginVerified(MINOR_ID);
        AntiAddictionDialog first = minorPlaysUntilTheTip(null);
        platform().logout();
        phoneRegister("13800000002", "pass1234");
        verify(MINOR_ID);
        minorPlaysUntilTheTip(first);
    }

    @Test
    public void stopPausesTheTimingAndStartResumesIt() throws Exception {
        quickRegister();
        platform().enterGame(role);
        waitFor(() -> SdkCore.get().gameTimeService != null);
        // Pausing and stopping halts the timer: two minutes pass with no play_time report.
        game.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals(0, sent("play_time"));
        game.restart().start().resume();
        playFor(60);
        // The account is unverified, so the reply to the play_time report opens the real-name
        // page.
        assertEquals(UserPageType.RealNameView, openUserPage().currentView.getPageType());
    }

    @Test
    public void logoutReportsOfflineHidesTheBallAndLeadsToTheLoginPage() throws Exception {
        loginVerified(ADULT_ID);
        platform().enterGame(role);
        waitFor(() -> lastState() == 1);
        platform().logout();
        waitFor(() -> lastState() == 0);
        assertTrue(logged("onLogout 0"));
        assertFalse(SdkCore.get().mMyFloatView.isAttachedToWindow());
        // Drops earlier started activities so openUserPage finds the one login() starts; with an
        // account already used, that is the login page.
        shadowOf(activity()).clearNextStartedActivities();
        platform().login();
        assertEquals(UserPageType.LoginView, openUserPage().currentView.getPageType());
    }

    @Test
    public void quitAsksFirstAndEndsOnlyOnTheSecondButton() throws Exception {
        platform().quit();
        CommonDialog dialog = (CommonDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否确认退出游戏？", dialog.contentView.getText().toString());
        assertEquals("再玩一会", dialog.leftButton.getText().toString());
        dialog.leftButton.performClick();
        assertFalse(dialog.isShowing());
        // logged matches by prefix, so this shows that no quit callback with any code was logged.
        assertFalse(logged("onQuit"));
        platform().quit();
        dialog = (CommonDialog) ShadowDialog.getLatestDialog();
        assertEquals("结束游戏", dialog.rightButton.getText().toString());
        dialog.rightButton.performClick();
        assertTrue(logged("onQuit 0"));
    }

    @Test
    public void reportsReachTheAttributionSdk() throws Exception {
        // EVENTS is static; clearing it first means the register event must come from this test's
        // quickRegister.
        TurboAgent.EVENTS.clear();
        quickRegister();
        platform().roleCreate(role);
        platform().enterGame(role);
        platform().roleUpgrade(5);
        game.pause().resume();
        assertEquals(5, SdkCore.get().getRole().getRoleLevel());
        // Each name carries its argument after a colon: the role name for create_role, the new
        // level for upgrade_role.
        assertTrue(TurboAgent.EVENTS.containsAll(java.util.Arrays.asList(
                "register", "create_role:勇者", "upgrade_role:5", "pause", "resume")));
    }

    @Test
    public void destroyRemovesTheBallAndUnbindsTheTimeService() throws Exception {
        quickRegister();
        platform().enterGame(role);
        assertTrue(SdkCore.get().mMyFloatView.isAttachedToWindow());
        // Destroying the activity detaches the float ball and unbinds the time service.
        game.pause().stop().destroy();
        assertFalse(SdkCore.get().mMyFloatView.isAttachedToWindow());
        assertNull(SdkCore.get().gameTimeService);
    }
}
