/*
 * Lets web-page calls reach the ccbnetpay SDK: each public method takes a JSON string and a
 * callback id from the bridge, and the pay methods pull the order string out with getPayParams.
 * That string goes either to one of four SDK builders or to CcbMorePay. Every outcome goes back
 * through excuteCallback with the same callback id: the result map as JSON on success, the SDK
 * message on failure, or the getError JSON when no order string was found. The builders are
 * created once in the constructor and shared by all later calls. getIpAddress reports the device
 * IP through the same callback path.
 */
package com.pelronor.hybird.module.ccbpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ccb.ccbnetpay.CcbMorePay;
import com.ccb.ccbnetpay.message.CcbPayResultListener;
import com.ccb.ccbnetpay.platform.CcbPayAliPlatform;
import com.ccb.ccbnetpay.platform.CcbPayPlatform;
import com.ccb.ccbnetpay.platform.CcbPayUnionPlatform;
import com.ccb.ccbnetpay.platform.CcbPayWechatPlatform;
import com.ccb.ccbnetpay.platform.Platform;
import com.ccb.ccbnetpay.util.IPUtil;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CCBPayModule extends MDModule {

    private static final String TAG = "CCBPayModule";

    /**
     * Builders are reused: each pay call sets params and a listener on the same instance before
     * build(), so a later call replaces the settings a previous call left behind.
     */
    private CcbPayPlatform.Builder mCcbPayPlatform;
    private CcbPayWechatPlatform.Builder mCcbPayWechatPlatform;
    private CcbPayAliPlatform.Builder mCcbPayAliPlatform;
    private CcbPayUnionPlatform.Builder mCcbPayUnionPlatform;

    public CCBPayModule(Context context, MDWebview webView) {
        super(context, webView);
        // Casting mContext to Activity requires the module to be built with an Activity context;
        // any other Context makes these casts throw ClassCastException in the constructor.
        mCcbPayPlatform = new CcbPayPlatform.Builder().setActivity((Activity) mContext);
        mCcbPayWechatPlatform = new CcbPayWechatPlatform.Builder().setActivity((Activity) mContext);
        mCcbPayAliPlatform = new CcbPayAliPlatform.Builder().setActivity((Activity) mContext);
        mCcbPayUnionPlatform = new CcbPayUnionPlatform.Builder().setActivity((Activity) mContext);

    }

    /**
     * IP地址
     */
    public void getIpAddress(String param ,final String callbackId) {
        // Only one of the two listener methods fills this map, always under the key "ip"; on
        // failure the value is null and the SDK message travels as the third excuteCallback
        // argument.
        final Map ipMap = new HashMap();
        IPUtil.getIPAddress(new IPUtil.GetPhoneIPListener() {
            @Override
            public void success(String ip) {
                ipMap.put("ip", ip);
                String strJson = MDGsonUtil.getInstance().toJson(ipMap);
                excuteCallback(callbackId, strJson, null);
            }

            @Override
            public void failed(String msg) {
                ipMap.put("ip", null);
                String strJson = MDGsonUtil.getInstance().toJson(ipMap);
                excuteCallback(callbackId, strJson, msg);
            }
        });

    }

    /**
     * Uses APP_OR_H5_PAY style on the shared general builder. Example: payInfo {"orderStr":"abc"}
     * sends "abc" to the SDK, while {} sends the getError JSON with "商户串错误" without calling the
     * SDK.
     */
    public void pay(String payInfo , final String callbackId) {

           final String params = getPayParams(payInfo);
            if (params != null){
                mCcbPayPlatform.setParams(params)
                        .setListener(new CcbPayResultListener() {
                            @Override
                            public void onSuccess(Map<String, String> map) {
                                String strJson = MDGsonUtil.getInstance().toJson(map);
                                // The SDK result map is serialized as the callback data, and the
                                // fixed success text goes as the message.
                                excuteCallback(callbackId, strJson, "支付成功");
                            }

                            @Override
                            public void onFailed(String msg) {
                                // On failure the raw SDK message itself is the callback data, not
                                // JSON.
                                excuteCallback(callbackId, msg, "支付失败");
                            }
                        })
                        .setPayStyle(Platform.PayStyle.APP_OR_H5_PAY)
                        .build().pay();
            }else {
                excuteCallback(callbackId, getError(), "商户串错误");
            }
    }

    /**
     * Same flow as pay, but with APP_PAY style on the shared general builder.
     */
    public void payByApp(String payInfo, final String callbackId) {
        final String params = getPayParams(payInfo);
            if (params != null){
                mCcbPayPlatform.setParams(params)
                        .setListener(new CcbPayResultListener() {
                            @Override
                            public void onSuccess(Map<String, String> map) {
                                String strJson = MDGsonUtil.getInstance().toJson(map);
                                excuteCallback(callbackId, strJson, "支付成功");
                            }

                            @Override
                            public void onFailed(String msg) {
                                excuteCallback(callbackId, msg, "支付失败");
                            }
                        })
                        .setPayStyle(Platform.PayStyle.APP_PAY)
                        .build().pay();
            }else {
                excuteCallback(callbackId, getError(), "商户串错误");
            }
    }

    /**
     * Same flow with H5_PAY style; setPayStyle is called before setListener here, which does not
     * matter because nothing happens until build().pay().
     */
    public void payByH5(String payInfo, final String callbackId) {
        final String params = getPayParams(payInfo);
            if (params != null){
                mCcbPayPlatform.setParams(params)
                        .setPayStyle(Platform.PayStyle.H5_PAY)
                        .setListener(new CcbPayResultListener() {
                            @Override
                            public void onSuccess(Map<String, String> map) {
                                String strJson = MDGsonUtil.getInstance().toJson(map);
                                excuteCallback(callbackId, strJson, "支付成功");
                            }

                            @Override
                            public void onFailed(String msg) {
                                excuteCallback(callbackId, msg, "支付失败");
                            }
                        })
                        .build().pay();
            }else {
                excuteCallback(callbackId, getError(), "商户串错误");
            }
    }

    /**
     * The WeChat builder gets params and a listener but no pay style.
     */
    public void payByWeChat(String payInfo, final String callbackId) {
        final String params = getPayParams(payInfo);
            if (params != null){
                mCcbPayWechatPlatform.setParams(params)
                        .setListener(new CcbPayResultListener() {
                            @Override
                            public void onSuccess(Map<String, String> map) {
                                String strJson = MDGsonUtil.getInstance().toJson(map);
                                excuteCallback(callbackId, strJson, "支付成功");
                            }

                            @Override
                            public void onFailed(String msg) {
                                excuteCallback(callbackId, msg, "支付失败");
                            }
                        })
                        .build().pay();
            }else {
                excuteCallback(callbackId, getError(), "商户串错误");
            }

    }

    /**
     * The Ali builder is used the same way as the WeChat one, also without a pay style.
     */
    public void payByAli(String payInfo, final String callbackId) {
        final String params = getPayParams(payInfo);
            if (params != null){
                mCcbPayAliPlatform.setParams(params)
                        .setListener(new CcbPayResultListener() {
                            @Override
                            public void onSuccess(Map<String, String> map) {
                                String strJson = MDGsonUtil.getInstance().toJson(map);
                                excuteCallback(callbackId, strJson, "支付成功");
                            }

                            @Override
                            public void onFailed(String msg) {
                                excuteCallback(callbackId, msg, "支付失败");
                            }
                        })
                        .build().pay();
            }else {
                excuteCallback(callbackId, getError(), "商户串错误");
            }
    }

    /**
     * Unlike the other pay methods, CcbMorePay is a singleton that receives the Activity, params
     * and listener in one call, so no builder state is involved.
     */
    public void payByAll(String payInfo, final String callbackId) {
        final String params = getPayParams(payInfo);
            if (params != null){
                CcbMorePay.getInstance().pay(((Activity) mContext), params, new CcbPayResultListener() {
                    @Override
                    public void onSuccess(Map<String, String> map) {
                        String strJson = MDGsonUtil.getInstance().toJson(map);
                        excuteCallback(callbackId, strJson, "支付成功");
                    }

                    @Override
                    public void onFailed(String msg) {
                        excuteCallback(callbackId, msg, "支付失败");
                    }
                });
            }else {
                excuteCallback(callbackId, getError(), "商户串错误");
            }
    }

    /**
     * The union builder has its listener set before its params; the call order does not change the
     * outcome, since pay starts only after build().
     */
    public void payByUnion(String payInfo, final String callbackId) {
        final String params = getPayParams(payInfo);
            if (params != null){
                mCcbPayUnionPlatform.setListener(new CcbPayResultListener() {
                    @Override
                    public void onSuccess(Map<String, String> map) {
                        String strJson = MDGsonUtil.getInstance().toJson(map);
                        excuteCallback(callbackId, strJson, "支付成功");
                    }

                    @Override
                    public void onFailed(String msg) {
                        excuteCallback(callbackId, msg, "支付失败");
                    }
                })
                        .setParams(params)
                        .build().pay();
            }else {
                excuteCallback(callbackId, getError(), "商户串错误");
            }
    }

    /**
     * Returns the "orderStr" value, or null when payInfo is null, is not valid JSON (the exception
     * is only printed) or lacks the key. Every pay method treats null as the merchant-string
     * error.
     */
    private String getPayParams(String payInfo){
        if (payInfo == null){
            return null;
        }
        String orderStr = null;
        try {
            JSONObject json = new JSONObject(payInfo);
            if (json.has("orderStr")){
                orderStr = json.optString("orderStr");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return orderStr;
    }


    private void startActivity(String param1, String param2) {
        Intent intent = new Intent();
        // Builds an Intent with only this fixed action and no extras, then starts it from the
        // module's context.
        intent.setAction("COMYINHAISCSYBAPP600486CCBPAY0118");
        mContext.startActivity(intent);
    }


    /**
     * Wraps a return code and result map in a PayResult and serializes it with the shared Gson
     * instance.
     */
    private String result(int retCode, Map<String, String> resultMap) {
        PayResult result = new PayResult();
        result.setCode(retCode);
        result.setResult(resultMap);
        String strJson = MDGsonUtil.getInstance().toJson(result);
        return strJson;
    }

    /**
     * Produces the JSON map with a single "msg" entry that the pay methods send as callback data
     * when getPayParams returns null.
     */
    private String getError() {
        Map msgMap = new HashMap();
        msgMap.put("msg", "商户串错误，商户串不能为null");
        return MDGsonUtil.getInstance().toJson(msgMap);
    }


}
