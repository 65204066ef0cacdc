/*
 * Stand-in for the bank pay SDK's pay-by-any-way entry (billing SDK, not served here; see platform.Platform).
 */
package com.ccb.ccbnetpay;

import android.app.Activity;

import com.ccb.ccbnetpay.message.CcbPayResultListener;
import com.ccb.ccbnetpay.platform.Platform;

public class CcbMorePay {
    private static final CcbMorePay instance = new CcbMorePay();

    public static CcbMorePay getInstance() {
        return instance;
    }

    public void pay(Activity activity, String params, CcbPayResultListener listener) {
        Platform.answer(params, listener, "ALL");
    }
}
