/*
 * Stand-in for the bank pay SDK's result listener (billing SDK, not served here; see Platform).
 */
package com.ccb.ccbnetpay.message;

import java.util.Map;

public interface CcbPayResultListener {
    void onSuccess(Map<String, String> result);

    void onFailed(String msg);
}
