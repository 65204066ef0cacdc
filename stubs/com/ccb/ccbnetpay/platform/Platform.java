/*
 * Stand-in for the bank pay SDK (billing SDK, not served here). It opens no bank app or page and moves no
 * money: an order answers unpaid through onFailed. Only a test's own call to setPays(true) makes an order
 * with fields pay; onSuccess then hands back the order's fields with SUCCESS=Y.
 */
package com.ccb.ccbnetpay.platform;

import android.app.Activity;

import com.ccb.ccbnetpay.message.CcbPayResultListener;

import java.util.HashMap;
import java.util.Map;

public abstract class Platform {

    public enum PayStyle { APP_OR_H5_PAY, APP_PAY, H5_PAY }

    private static boolean pays;

    /** Only a test calls this. */
    public static void setPays(boolean pay) {
        pays = pay;
    }

    private final String params;
    private final CcbPayResultListener listener;
    private final String way;

    protected Platform(Builder<?> builder, String way) {
        params = builder.params;
        listener = builder.listener;
        this.way = way;
    }

    public void pay() {
        answer(params, listener, way);
    }

    /** An order string is "KEY=value&KEY=value...". */
    public static void answer(String params, CcbPayResultListener listener, String way) {
        Map<String, String> order = new HashMap<>();
        for (String pair : params.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) order.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        if (order.isEmpty()) {
            listener.onFailed("商户串格式错误");
        } else if (!pays) {
            listener.onFailed("未支付(" + way + ")");
        } else {
            order.put("SUCCESS", "Y");
            listener.onSuccess(order);
        }
    }

    public abstract static class Builder<B extends Builder<B>> {
        Activity activity;
        String params;
        CcbPayResultListener listener;

        @SuppressWarnings("unchecked")
        public B setActivity(Activity activity) {
            this.activity = activity;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B setParams(String params) {
            this.params = params;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B setListener(CcbPayResultListener listener) {
            this.listener = listener;
            return (B) this;
        }

        public abstract Platform build();
    }
}
