/*
 * Checks the ccbPay module's seven pay methods and its getIpAddress call through the page bridge.
 * Each call answers with callback id "12" and a JSON array whose index 1 holds the result and
 * index 2 the error text, null when there is none. Platform.setPays is a static switch that
 * decides whether payment goes through; it is set back to false in finally so later tests start
 * from not paying.
 */
package com.pelronor.hybird.module.ccbpay;

import static com.pelronor.PageTestSupport.lastCallback;
import static com.pelronor.PageTestSupport.prompt;
import static com.pelronor.PageTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ccb.ccbnetpay.platform.Platform;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.NetworkInterface;

@RunWith(RobolectricTestRunner.class)
public class CCBPayModuleTest {
    private static final String[] PAY_METHODS = {"pay", "payByApp", "payByH5", "payByWeChat", "payByAli", "payByAll", "payByUnion"};
    /**
     * Query-style order string; its ORDERID value must come back in a paid result.
     */
    private static final String ORDER = "MERCHANTID=105000&POSID=0001&ORDERID=20240601&PAYMENT=0.01";

    private static JSONArray call(MDWebview webview, String method, Object param) throws Exception {
        prompt(webview, "ccbPay", method, param, "12");
        return lastCallback(webview);
    }

    @Test
    public void eachPayMethodAnswersUnpaidUnlessTheTestLetsItPay() throws Exception {
        MDWebview webview = startApp();
        JSONObject param = new JSONObject().put("orderStr", ORDER);
        for (String method : PAY_METHODS) {
            JSONArray answer = call(webview, method, param);
            assertEquals(method, "支付失败", answer.getString(2));
            // The unpaid result is plain text beginning with "未支付", not JSON.
            assertTrue(method, answer.getString(1).startsWith("未支付"));
        }
        Platform.setPays(true);
        try {
            for (String method : PAY_METHODS) {
                JSONArray answer = call(webview, method, param);
                assertEquals(method, "支付成功", answer.getString(2));
                JSONObject result = new JSONObject(answer.getString(1));
                // The paid result echoes ORDERID from the order string and marks SUCCESS as "Y".
                assertEquals("20240601", result.getString("ORDERID"));
                assertEquals("Y", result.getString("SUCCESS"));
            }
        } finally {
            Platform.setPays(false);
        }
    }

    @Test
    public void withoutAnOrderStringEachPayMethodAnswersTheFixedError() throws Exception {
        MDWebview webview = startApp();
        // A JSON without an orderStr key and an argument that is not JSON both end in the same
        // fixed merchant-string error.
        for (Object param : new Object[] {new JSONObject().put("order", ORDER), "not json"}) {
            for (String method : PAY_METHODS) {
                JSONArray answer = call(webview, method, param);
                assertEquals("商户串错误", answer.getString(2));
                assertEquals("商户串错误，商户串不能为null", new JSONObject(answer.getString(1)).getString("msg"));
            }
        }
    }

    @Test
    public void getIpAddressAnswersAnAddressOfThisDevice() throws Exception {
        JSONArray answer = call(startApp(), "getIpAddress", "");
        // A device with no usable address answers an error at index 2, and the test stops there.
        if (!answer.isNull(2)) {
            assertEquals("未找到设备的IP地址", answer.getString(2));
            return;
        }
        // Otherwise the reported address must belong to a network interface that is up and is not
        // loopback.
        NetworkInterface owner = NetworkInterface.getByInetAddress(
                InetAddress.getByName(new JSONObject(answer.getString(1)).getString("ip")));
        assertTrue(owner.isUp());
        assertFalse(owner.isLoopback());
    }
}
