/*
 * Singleton that keeps pending orders as a JSON array under one preferences key. Every change
 * loads the whole list, edits it in memory and writes it back, so nothing is cached between calls
 * and the stored array is the only state. Builder carries order fields from the caller into
 * record, and OrderInfo is the form that fastjson stores and loads.
 */
package com.milero.sdk.data;

import com.alibaba.fastjson.JSON;
import com.milero.sdk.util.SharePrefUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Pending orders, oldest first, kept across restarts as a JSON array in the shared preferences.
 */
public class OrderRecorder {
    private static final String KEY = "pending_orders";
    private static OrderRecorder instance;

    /**
     * Created lazily; synchronized so that racing first calls get the same instance.
     */
    public static synchronized OrderRecorder getInstance() {
        if (instance == null) {
            instance = new OrderRecorder();
        }
        return instance;
    }

    /** Adds the order at the end of the pending list; the same order id recorded again replaces it. */
    public void record(Builder builder) {
        OrderInfo info = new OrderInfo();
        info.orderId = builder.cpOrderId;
        // Seconds since the epoch, narrowed to int.
        info.createTime = (int) (System.currentTimeMillis() / 1000);
        // The int yuan amount widens to the float money field; for example, 6 becomes 6.0.
        info.money = builder.amount;
        info.productId = builder.productId;
        info.productName = builder.productName;
        info.productType = builder.productType;
        info.payType = "web";
        List<OrderInfo> orders = load();
        // Dropping before adding moves a re-recorded order to the end as a fresh OrderInfo, so its
        // check count starts again at 0.
        drop(orders, info.orderId);
        orders.add(info);
        save(orders);
    }

    /**
     * The pending order with the fewest checks, the newest among equals, or null: the order just
     * recorded or paid is checked first, and an unpaid one can't hold the others back.
     */
    public OrderInfo getPendingOrder() {
        OrderInfo pending = null;
        for (OrderInfo info : load()) {
            // <= lets a later entry win a tie, and the list runs oldest first, so the newest of
            // the least-checked orders is kept. For example, counts [2, 0, 0] pick the third
            // order.
            if (pending == null || info.checkCount <= pending.checkCount) {
                pending = info;
            }
        }
        return pending;
    }

    /** The pending order with that id, or null. */
    public OrderInfo getOrder(String orderId) {
        for (OrderInfo info : load()) {
            // record drops duplicates, so at most one entry matches.
            if (info.orderId.equals(orderId)) {
                return info;
            }
        }
        return null;
    }

    /** Paid: it leaves the pending list. */
    public void finishOrder(String orderId) {
        removeOrder(orderId);
    }

    public void removeOrder(String orderId) {
        List<OrderInfo> orders = load();
        drop(orders, orderId);
        save(orders);
    }

    public void increaseCheckCount(String orderId) {
        List<OrderInfo> orders = load();
        for (OrderInfo info : orders) {
            if (info.orderId.equals(orderId)) {
                // An unknown id changes nothing, but the list is still written back.
                info.checkCount++;
            }
        }
        save(orders);
    }

    private List<OrderInfo> load() {
        // A missing key reads as "[]", an empty list; the copy into an ArrayList gives drop and
        // add a list they can change.
        return new ArrayList<>(JSON.parseArray(SharePrefUtil.getString(KEY, "[]"), OrderInfo.class));
    }

    private void save(List<OrderInfo> orders) {
        SharePrefUtil.putString(KEY, JSON.toJSONString(orders));
    }

    private static void drop(List<OrderInfo> orders, String orderId) {
        for (Iterator<OrderInfo> it = orders.iterator(); it.hasNext(); ) {
            if (it.next().orderId.equals(orderId)) {
                // Removing through the iterator avoids ConcurrentModificationException and removes
                // every match, not only the first.
                it.remove();
            }
        }
    }

    public static class Builder {
        /**
         * Package-private, so record reads these fields directly.
         */
        String uid, cpOrderId, productName, productId, productType, extra;
        int amount;

        public void setUid(String uid) {
            this.uid = uid;
        }

        public void setCpOrderId(String cpOrderId) {
            this.cpOrderId = cpOrderId;
        }

        public void setProductName(String productName) {
            this.productName = productName;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public void setProductType(String productType) {
            this.productType = productType;
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }

        /** In yuan. */
        public void setAmount(int amount) {
            this.amount = amount;
        }
    }

    /** One stored order; public fields so fastjson can read and write it. */
    public static class OrderInfo {
        public String orderId, productId, productName, payType, productType;
        /** Seconds since the epoch. */
        public int createTime;
        /**
         * Starts at 0 for each recorded order and is raised only by increaseCheckCount.
         */
        public int checkCount;
        /** In yuan. */
        public float money;

        public String getOrderId() {
            return orderId;
        }

        public int getCreateTime() {
            return createTime;
        }

        public int getCheckCount() {
            return checkCount;
        }

        public float getMoney() {
            return money;
        }

        public String getProductId() {
            return productId;
        }

        public String getProductName() {
            return productName;
        }

        public String getPayType() {
            return payType;
        }

        public String getProductType() {
            return productType;
        }

        @Override
        public String toString() {
            // Logs show the same JSON form that is stored.
            return JSON.toJSONString(this);
        }
    }
}
