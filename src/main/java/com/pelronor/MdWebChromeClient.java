/*
 * Handles WebView chrome events for the engine's web views. Its main job is a second call path
 * from page script to native modules through `prompt()`. A prompt whose text starts with a fixed
 * prefix is parsed as JSON naming a module object, method, parameter and callback. The call is
 * then handed to the web view's `MdModuleManager`, and the prompt is answered without showing a
 * dialog. The same local-page test also limits geolocation, progress is forwarded to the view, and
 * console output is formatted for logging.
 */
package com.pelronor;

import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDWebPathUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供js全形态支持
 * web端需要在回调中添加prompt
 * <p>
 * prompt("md_onJsPrompt"+JSON.stringify({navObj:..., navMethod:..., param:..., callback:...}));
 */

public class MdWebChromeClient extends WebChromeClient {

    /**
     * Page script prepends this marker to the JSON payload, e.g.
     * `md_onJsPrompt{"navObj":"md","navMethod":"toast"}`.
     */
    public static final String JS_PROMPT_PREFIX = "md_onJsPrompt";

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        //是否为重写prompt回调，且来自应用自己的页面
        if (!TextUtils.isEmpty(message) && message.startsWith(JS_PROMPT_PREFIX) && view instanceof MDWebview && isAppPage(url)) {
            return dispatchPromptCall(message, view, result);
        } else {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
    }

    private boolean dispatchPromptCall(String message, WebView view, JsPromptResult result) {
        // Everything after the marker must be a single JSON object, or the parse below throws and
        // nothing is dispatched.
        String msgContext = message.substring(JS_PROMPT_PREFIX.length());
        try {
            JSONObject jsonObject = new JSONObject(msgContext);
            // `optString` returns an empty string for missing keys, so a payload without `navObj`
            // or `navMethod` simply finds no method.
            String navObj = jsonObject.optString("navObj");
            String navMethod = jsonObject.optString("navMethod");
            String param = null;
            // An object param is passed on as JSON text; other values use their string form, e.g.
            // 5 becomes "5" and an explicit JSON null becomes "null".
            Object paramData = jsonObject.opt("param");
            if (paramData != null) {
                if (paramData instanceof JSONObject) {
                    param = jsonObject.getJSONObject("param").toString();
                } else {
                    param = paramData.toString();
                }
            }
            String callback = jsonObject.optString("callback");
            MdModuleManager mdModuleManager = ((MDWebview) view).getMdModleManager();
            // An unknown object or method pair returns null here, and the prompt is then cancelled
            // with no call made.
            Method method = mdModuleManager.getMethod(navObj, navMethod);
            if (method != null) {
                Class rtnClazz = mdModuleManager.getReturnType(method);
                // Only String-returning methods send their value back through `confirm`, where it
                // becomes the page's `prompt()` result; other methods run just for their effects
                // and callback.
                if (String.class.equals(rtnClazz)) {
                    result.confirm(mdModuleManager.invoke(navObj, method, param, callback).toString());
                } else {
                    mdModuleManager.invoke(navObj, method, param, callback);
                }
            }
        } catch (JSONException e) {
            // A malformed payload is only printed and then falls through to the cancel below, so
            // page script never sees an exception.
            e.printStackTrace();
        }
        //释放掉回调
        result.cancel();

        // Returning true tells the WebView the prompt was handled, so no native dialog appears for
        // bridge calls.
        return true;
    }

    /** 应用自己的页面：本地 file: 页面（wgt:// 页面目录、fs:// 文件目录） */
    private static boolean isAppPage(String url) {
        // Only `file:` URLs count as app pages, so http, https or null URLs never reach the bridge
        // or geolocation.
        return url != null && url.startsWith("file:");
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return super.onJsAlert(view, url, message, result);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        ((MDWebview) view).setProgress(newProgress);
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        //定位权限：只给应用自己的页面
        callback.invoke(origin, isAppPage(origin), false);
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage msg) {
        // When `PATH_REALSE` is set, messages are dropped and still reported as handled, so
        // nothing is logged.
        if (MDConstants.PATH_REALSE) return true;

        StringBuilder sb = new StringBuilder();
        sb.append("message:");
        sb.append(msg.message());
        sb.append(",lineNumber:");
        sb.append(msg.lineNumber());
        sb.append(",sourceId:");
        String id = msg.sourceId();
        // A source under the widget URL prefix is logged by its relative path, e.g. the prefix
        // followed by `index.html` logs as `index.html`.
        if (!TextUtils.isEmpty(id) && id.startsWith(MDWebPathUtil.URL_PATH_WIDGET)) {
            sb.append(id.substring(MDWebPathUtil.URL_PATH_WIDGET.length()));
        } else {
            sb.append(id);
        }
        sb.append(",Level:");
        sb.append(msg.messageLevel().toString());
        Logger.log("", 0, sb.toString(), 0);

        // Returning true marks the message as handled, so WebView's own console output is skipped.
        return true;
    }
}
