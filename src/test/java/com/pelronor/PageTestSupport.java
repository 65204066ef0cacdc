package com.pelronor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsPromptResult;

import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** What a page of the started app does: load, prompt a module, read the answer run back into it. */
public final class PageTestSupport {

    /** Starts the launcher window and lets the page finish loading, as the WebView engine does. */
    public static MDWebview startApp() {
        MDMainActivity activity = Robolectric.buildActivity(MDMainActivity.class).setup().get();
        MDWebview webview = activity.getWebview();
        shadowOf(webview).getWebViewClient().onPageFinished(webview, shadowOf(webview).getLastLoadedUrl());
        return webview;
    }

    /** The page's prompt("md_onJsPrompt" + JSON.stringify({...})); returns what reached result.confirm. */
    public static String prompt(MDWebview webview, String navObj, String navMethod, Object param, String callback)
            throws Exception {
        JSONObject call = new JSONObject().put("navObj", navObj).put("navMethod", navMethod)
                .put("param", param).put("callback", callback);
        final String[] confirmed = new String[1];
        JsPromptResult result = new JsPromptResult(r -> {
            if (r.getResult()) confirmed[0] = ((JsPromptResult) r).getStringResult();
        });
        assertTrue(shadowOf(webview).getWebChromeClient().onJsPrompt(webview, "",
                MdWebChromeClient.JS_PROMPT_PREFIX + call, "", result));
        return confirmed[0];
    }

    /** The arguments of the last md.callByMDNativie(id, ret, err) run in the page. */
    public static JSONArray lastCallback(MDWebview webview) throws Exception {
        String script = shadowOf(webview).getLastEvaluatedJavascript();
        assertTrue(script, script != null && script.startsWith("md.callByMDNativie("));
        return new JSONArray("[" + script.substring("md.callByMDNativie(".length(), script.length() - 1) + "]");
    }
}
