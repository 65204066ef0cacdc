/*
 * Exposes RSA encryption, decryption and signature verification to pages shown in an MDWebview,
 * using one public key read from the rsaEncrypt configuration when the module is built. Each
 * public method takes a JSON string and a callback id, works through RsaUtil, and answers once
 * through sendCallback with either a JSON result or an error message, never both. encrypt and
 * decrypt process every top-level key of the input object and return an object with the same keys;
 * one failing value discards the whole result.
 */
package com.pelronor.hybird.module.rsa;

import android.content.Context;
import android.text.TextUtils;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDRsaEncrypt extends MDModule {

    /**
     * Stays null when the configuration has no rsaEncrypt entry; every operation then answers with
     * an error before reaching RsaUtil.
     */
    private String publicKey;

    public MDRsaEncrypt(Context context, MDWebview webview) {
        super(context, webview);
        initPublicKey();
    }

    /**
     * Logs only when the entry exists but has no pubKey; an absent or empty entry leaves publicKey
     * null silently.
     */
    private void initPublicKey() {
        String config = MDModlueUtil.getThirdConfigInfo("rsaEncrypt", mContext.getApplicationContext());
        if (!TextUtils.isEmpty(config)) {
            HashMap<String, String> map = MDGsonUtil.jsonToMap(config);
            publicKey = map.get("pubKey");
            if (TextUtils.isEmpty(publicKey)) {
                MDModlueUtil.log("请在Config.json中配置rsaEncrypt公钥");
            }
        }
    }

    /**
     * In every call made here exactly one of data and error is non-null.
     */
    private void sendCallback(String callbackId, String data, String error){
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callbackId;
        callbackInfo.data = data;
        callbackInfo.error = error;
        excuteCallback(callbackInfo);
    }

    public void decrypt(String params, String callbackId) {
        if (MDTextUtil.isEmpty(publicKey)) {
            sendCallback(callbackId, null, "请在Config.json中配置rsaEncrypt公钥");
            return;
        }
        if (MDTextUtil.isEmpty(params)) {
            sendCallback(callbackId, null, "传入的参数为空");
            return;
        }
        JSONObject object = new JSONObject();
        try {
            JSONObject jsonChild = new JSONObject(params);
            Iterator<String> iterator = jsonChild.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String originData = jsonChild.getString(key);
                String plainText = RsaUtil.decryptWithPublicKey(originData, publicKey);
                Object value;
                // Decrypted text that looks like a JSON object or array is embedded as structured
                // JSON, otherwise as a string; e.g. "[1,2]" comes back as an array and "abc" as a
                // string. A JSONException while parsing such text is also caught below and
                // reported as a parameter format error.
                if (plainText.startsWith("{")) {
                    value = new JSONObject(plainText);
                } else if (plainText.startsWith("[")) {
                    value = new JSONArray(plainText);
                } else {
                    value = plainText;
                }
                object.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            sendCallback(callbackId, null, "传入的参数格式错误");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            sendCallback(callbackId, null, "数据解密出错,请检查公钥是否正确");
            return;
        }
        sendCallback(callbackId, object.toString(), null);
    }

    public void encrypt(String params, String callbackId) {
        if (MDTextUtil.isEmpty(publicKey)) {
            sendCallback(callbackId, null, "请在Config.json中配置rsaEncrypt公钥");
            return;
        }
        if (MDTextUtil.isEmpty(params)) {
            sendCallback(callbackId, null, "传入的参数为空");
            return;
        }
        JSONObject object = new JSONObject();
        try {
            JSONObject jsonChild = new JSONObject(params);
            Iterator<String> iterator = jsonChild.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String originData = jsonChild.getString(key);
                String cipherText = RsaUtil.encryptWithPublicKey(originData, publicKey);
                // Line feeds are stripped so each value is a single-line Base64 string the page
                // can hand straight back to decrypt.
                object.put(key, cipherText.replaceAll("\n", ""));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            sendCallback(callbackId, null, "传入的参数格式错误");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            sendCallback(callbackId, null, "数据加密出错,请检查公钥是否正确");
            return;
        }
        sendCallback(callbackId, object.toString(), null);
    }

    public void verify(String params, String callbackId) {
        if (MDTextUtil.isEmpty(publicKey)) {
            sendCallback(callbackId, null, "请在Config.json中配置rsaEncrypt公钥");
            return;
        }
        if (MDTextUtil.isEmpty(params)) {
            sendCallback(callbackId, null, "传入的参数为空");
            return;
        }
        // Only the content and sign fields are read; any other fields are ignored.
        HashMap<String, String> paramsMap = MDGsonUtil.jsonToMap(params);
        String content = paramsMap.get("content");
        String sign = paramsMap.get("sign");

        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(sign)) {
            sendCallback(callbackId, null, "content和sign不能为空");
            return;
        }

        // RsaUtil.verify returns false on any exception, so a malformed key or signature reports
        // result false rather than an error.
        boolean isVerify = RsaUtil.verify(content, sign, publicKey);

        JSONObject jsObject = new JSONObject();
        try {
            jsObject.put("result", isVerify);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // e.g. the page receives {"result":true} when the signature matches.
        sendCallback(callbackId, jsObject.toString(), null);
    }

}
