/*
 * Carries a payment return code and the SDK's result map; it has only setters, with no getters or
 * logic.
 */
package com.pelronor.hybird.module.ccbpay;

import java.util.Map;

/**
 * 支付结果：返回码与支付SDK给出的结果
 */
public class PayResult {
    private int code;
    private Map<String, String> result;

    public void setCode(int code) {
        this.code = code;
    }

    public void setResult(Map<String, String> result) {
        this.result = result;
    }
}
