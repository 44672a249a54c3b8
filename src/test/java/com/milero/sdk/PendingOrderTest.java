/*
 * Seeds a fresh pending order in beforeStart, before the game activity exists, then waits for the
 * start-up check to send one pay_check and clear the order.
 */
package com.milero.sdk;

import com.milero.sdk.util.SharePrefUtil;

import org.junit.Test;

/** An order left pending by an earlier run is checked when the SDK starts. */
public class PendingOrderTest extends SdkTestBase {

    @Override
    protected void beforeStart() {
        // createTime is the current time in epoch seconds, so the order is not expired.
        SharePrefUtil.putString("pending_orders",
                "[{\"orderId\":\"cp-9\",\"createTime\":" + System.currentTimeMillis() / 1000 + "}]");
    }

    @Test
    public void startChecksTheOrderLeftPending() throws Exception {
        waitFor(() -> sent("pay_check") == 1);
        waitFor(() -> com.milero.sdk.data.OrderRecorder.getInstance().getPendingOrder() == null);
    }
}
