/*
 * Follows payments from pay() through the cashier page to the order checks after it. These cover
 * the pending order OrderRecorder keeps, the pay_check retries queued on the SDK handler, and the
 * callback and event once the server has the order paid. Tests open the cashier, then advance the
 * looper clock with idle so that delayed checks fire. Other tests cover the checks that stop a
 * payment early, and a channel platform that logs in and orders through the server.
 */
package com.milero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.kwai.monitor.log.TurboAgent;
import com.milero.sdk.antiaddiction.AntiAddictionDialog;
import com.milero.sdk.cp.Payinfo;
import com.milero.sdk.cp.RoleInfo;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.data.OrderRecorder;
import com.milero.sdk.floatdialog.RealNameDialog;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.pay.PayActivity;
import com.milero.sdk.ui.UserPageType;
import com.milero.sdk.util.SharePrefUtil;
import com.milero.sdk.util.Utils;
import com.yp.platform.PlatformBaseSdk;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

public class PayTest extends SdkTestBase {

    /**
     * Fills every field pay() checks, with the role and server that loginInServer enters, so a
     * test can blank one to provoke an error.
     */
    private Payinfo payinfo(String orderId, int amount) {
        Payinfo payinfo = new Payinfo();
        payinfo.setCpOrderId(orderId);
        payinfo.setAmount(amount);
        payinfo.setProductId("p1");
        payinfo.setProductName("钻石");
        payinfo.setRoleId("r1");
        payinfo.setRoleName("勇者");
        payinfo.setServerId("s1");
        payinfo.setServerName("一区");
        return payinfo;
    }

    private void loginInServer() throws Exception {
        quickRegister();
        platform().enterGame(new RoleInfo("r1", "勇者", 3, "s1", "一区"));
    }

    private static void idle(int seconds) {
        // Runs every handler message falling due within that many seconds, which is how delayed
        // order checks fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Records an order as the pay page does. */
    private void record(String orderId, int amount) {
        SdkCore.get().mPlatformBaseSdk.addOrderRecod(payinfo(orderId, amount));
    }

    /**
     * pay() up to the cashier page, which a browser then opens; returns the pay page. Other pages
     * started meanwhile (the real-name page a play-time reply opens) are passed over.
     */
    private ActivityController<PayActivity> openCashier(String orderId, int amount) throws Exception {
        platform().pay(payinfo(orderId, amount));
        // getNextStartedActivity pops one intent per call, which is how other pages are passed
        // over; the array lets the lambda keep the match.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity()).getNextStartedActivity()) != null
                && PayActivity.class.getName().equals(next[0].getComponent().getClassName()));
        ActivityController<PayActivity> controller = Robolectric.buildActivity(PayActivity.class, next[0]).setup();
        PayActivity page = controller.get();
        String url = shadowOf(page.webView).getLastLoadedUrl();
        // The web view loads the server's cashier URL with the Referer from Utils.getWxPayRefer();
        // the same request, made by hand as a browser would, must return 200.
        assertTrue(url.startsWith(server.getBaseUrl() + "cashier?"));
        assertEquals(Utils.getWxPayRefer(), shadowOf(page.webView).getLastAdditionalHttpHeaders().get("Referer"));
        HttpURLConnection browser = (HttpURLConnection) new URL(url).openConnection();
        browser.setRequestProperty("Referer", Utils.getWxPayRefer());
        assertEquals(200, browser.getResponseCode());
        return controller;
    }

    @Test
    public void payOpensTheCashierRecordsTheOrderAndChecksItOnReturn() throws Exception {
        loginInServer();
        ActivityController<PayActivity> page = openCashier("cp-1", 30);
        assertEquals(1, sent("pay_limit"));
        assertTrue(server.hasOrder("cp-1"));
        assertEquals("cp-1", OrderRecorder.getInstance().getPendingOrder().getOrderId());
        // Restarting the page is the return from the browser, and it brings one pay_check within 3
        // seconds.
        page.pause().stop().restart();
        idle(3);
        waitFor(() -> sent("pay_check") == 1);
    }

    @Test
    public void unpaidOrdersAreRetriedWithAGrowingDelayUntilPaid() throws Exception {
        loginInServer();
        openCashier("cp-2", 30);
        TurboAgent.EVENTS.clear();
        // These are the delays before each check in seconds, so checks fall 60, 120, 180 and 420
        // seconds after the cashier opened. One second short of each delay the count is still i,
        // the last second sends check i + 1, and the next check is then queued on the handler.
        int[] waits = {60, 60, 60, 240};
        for (int i = 0; i < waits.length; i++) {
            final int checks = i + 1;
            idle(waits[i] - 1);
            assertEquals(i, sent("pay_check"));
            idle(1);
            waitFor(() -> sent("pay_check") == checks);
            waitFor(() -> SdkCore.get().getHandler().hasMessages(SdkCore.HANDLER_CODE_SHOW_CHECK_ORDER));
        }
        assertTrue(!logged("onPay"));
        server.markPaid("cp-2");
        // Once the server has the order paid, the next retry settles it within 540 seconds: onPay
        // with its id, the pay:30 event, and no pending order left.
        idle(540);
        waitFor(() -> logged("onPay 0 order=cp-2"));
        assertTrue(TurboAgent.EVENTS.contains("pay:30"));
        assertNull(OrderRecorder.getInstance().getPendingOrder());
    }

    @Test
    public void aPaidOrderIsCheckedBeforeAnOlderUnpaidOne() throws Exception {
        loginInServer();
        openCashier("cp-A", 30);
        idle(60);
        waitFor(() -> sent("pay_check") == 1);
        idle(20);
        // Clears leftover intents so openCashier can only find the pay page started for cp-B.
        shadowOf(activity()).clearNextStartedActivities();
        ActivityController<PayActivity> page = openCashier("cp-B", 30);
        server.markPaid("cp-B");
        page.pause().stop().restart();
        idle(3);
        waitFor(() -> logged("onPay 0 order=cp-B"));
        int checks = sent("pay_check");
        idle(240);
        waitFor(() -> sent("pay_check") > checks);
        // The last pay_check must be for cp-A: the newer paid order is dropped and the older
        // unpaid one keeps its retries; the lock is held as in sent().
        synchronized (server.received) {
            assertTrue(server.received.stream().filter(form -> "pay_check".equals(form.get("apitype")))
                    .reduce((a, b) -> b).get().get("game_order_id").equals("cp-A"));
        }
        assertEquals("cp-A", OrderRecorder.getInstance().getPendingOrder().getOrderId());
    }

    @Test
    public void refusedAndExpiredOrdersAreDropped() throws Exception {
        loginInServer();
        // cp-unknown was never ordered on the server, so its first check, after 60 seconds, drops
        // it.
        record("cp-unknown", 30);
        idle(60);
        waitFor(() -> OrderRecorder.getInstance().getPendingOrder() == null);

        JSONObject old = new JSONObject();
        old.put("orderId", "cp-old");
        // Stored orders are a JSON array of orderId and createTime in epoch seconds; at 25 hours
        // old, checkOrder drops this one without sending a pay_check.
        old.put("createTime", (int) (System.currentTimeMillis() / 1000) - 25 * 3600);
        SharePrefUtil.putString("pending_orders", "[" + old.toJSONString() + "]");
        int checks = sent("pay_check");
        SdkCore.get().checkOrder();
        assertNull(OrderRecorder.getInstance().getPendingOrder());
        assertEquals(checks, sent("pay_check"));
    }

    @Test
    public void anOrderBelowTheReportLimitIsNotRecorded() throws Exception {
        loginInServer();
        // With jrtt_report_money_limit at 50 in the app config, an order of 30 falls below it and
        // is not kept as pending.
        SdkCore.get().getAppInfo().getAppConfigInfo().getConfig().put("jrtt_report_money_limit", "50");
        openCashier("cp-8", 30);
        assertNull(OrderRecorder.getInstance().getPendingOrder());
    }

    @Test
    public void payErrorsStopBeforeThePayPage() throws Exception {
        loginInServer();
        Payinfo noRole = payinfo("cp-4", 30);
        noRole.setRoleId("");
        platform().pay(noRole);
        assertTrue(toasted("请在Payinfo设置角色id"));
        Payinfo noServer = payinfo("cp-4", 30);
        noServer.setServerId(null);
        platform().pay(noServer);
        assertTrue(toasted("请在Payinfo设置服务器id"));
        // A blank role id or a null server id is refused with a toast before any pay_limit
        // request.
        assertEquals(0, sent("pay_limit"));

        RealNameDialog dialog = new RealNameDialog(activity());
        ((TextView) dialog.findView("et_realname")).setText("王五");
        ((TextView) dialog.findView("et_idcard")).setText("110101201501011234");
        dialog.findView("btn_confirm").performClick();
        waitFor(() -> AccountManager.get().getUser().getIs_idauth() == 1);
        shadowOf(activity()).clearNextStartedActivities();
        platform().pay(payinfo("cp-5", 100));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AntiAddictionDialog);
        // Once the account is verified with the minor's number, pay() shows the anti-addiction
        // dialog and starts no page.
        assertNull(shadowOf(activity()).getNextStartedActivity());
    }

    @Test
    public void payNeedsRealNameWhereTheConfigSaysSo() throws Exception {
        loginInServer();
        SdkCore.get().getAppInfo().getAppConfigInfo().getConfig().put("pay_id_auth", "1");
        shadowOf(activity()).clearNextStartedActivities();
        platform().pay(payinfo("cp-6", 30));
        // With pay_id_auth at 1, the unverified account is sent to the real-name page before
        // pay_limit is requested.
        assertEquals(UserPageType.RealNameView, openUserPage().currentView.getPageType());
        assertEquals(0, sent("pay_limit"));
    }

    /** A channel's platform as a channel would write it. */
    static class ChannelSdk extends PlatformBaseSdk {
        /**
         * These fields keep what requestOrderResult receives, so the test can read the order the
         * server created.
         */
        String requestId;
        String orderId;
        JSONObject extend;

        @Override
        public void requestOrderResult(String requestId, String orderId, JSONObject extendJson) {
            this.requestId = requestId;
            this.orderId = orderId;
            this.extend = extendJson;
        }

        @Override
        public String getPlatformId() {
            return "7";
        }

        @Override
        public String getPlatformName() {
            return "demo";
        }

        @Override
        public String getPlatformPayType() {
            return "channel";
        }
    }

    @Test
    public void channelPlatformsLogInAndCreateOrdersThroughTheServer() throws Exception {
        quickRegister();
        ChannelSdk channel = new ChannelSdk();
        // The channel is constructed here, so the game activity is given as its context by hand.
        channel.mContext = activity();
        // Filled by the callback; onFailed leaves it null, and waitFor then times out.
        final String[] reply = new String[1];
        Map<String, Object> login = new HashMap<>();
        login.put("uid", "u42");
        channel.loginToYP(login, new HttpListener() {
            @Override
            public void onSucceed(int what, String tag, String response) {
                reply[0] = response;
            }

            @Override
            public void onFailed(int code, String msg) {
            }
        });
        waitFor(() -> reply[0] != null);
        // The user name joins the platform id and the uid, 7_u42, and the request carries app id
        // 1001, the one the server started with.
        assertEquals("7_u42", JSONObject.parseObject(reply[0]).getJSONObject("data").getString("user_name"));
        assertEquals("1001", server.received.get(server.received.size() - 1).get("app_id"));

        channel.requestOrderFromYP(payinfo("cp-7", 30), new HashMap<String, Object>());
        waitFor(() -> channel.orderId != null);
        // The apitype is the platform name plus _create_order; the pay data is kept under the
        // request id, and the extend data carries the cp order id as app_order_id.
        assertEquals("demo_create_order", server.received.get(server.received.size() - 1).get("apitype"));
        assertTrue(channel.requestPayData.containsKey(channel.requestId));
        assertTrue(channel.orderId.startsWith("YP"));
        assertEquals("cp-7", channel.extend.getString("app_order_id"));
    }
}
