/*
 * Helpers shared by the page tests, playing the page's side of the bridge. startApp returns a
 * WebView whose injection has already run. prompt sends a JSON call through onJsPrompt and
 * captures the confirmed string. lastCallback parses the last evaluated callback script into its
 * argument array. waitOnMainLooper polls for work that finishes on other threads. The other
 * helpers read the WebView's chrome client and shadow state, so they need a WebView from startApp.
 */
package com.pelronor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;

import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDWebPathUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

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
        // The receiver runs when the result is confirmed or cancelled. Only a confirmation stores
        // a string, so a cancel or no answer at all leaves null, which tests assert for unknown
        // modules.
        JsPromptResult result = new JsPromptResult(r -> {
            if (r.getResult()) confirmed[0] = ((JsPromptResult) r).getStringResult();
        });
        // onJsPrompt must return true, meaning the client took the prompt; the origin is passed as
        // the app's own widget page so it is accepted.
        assertTrue(shadowOf(webview).getWebChromeClient().onJsPrompt(webview, MDWebPathUtil.URL_PATH_WIDGET + "index.html",
                MdWebChromeClient.JS_PROMPT_PREFIX + call, "", result));
        return confirmed[0];
    }

    /** The arguments of the last md.callByMDNativie(id, ret, err) run in the page. */
    public static JSONArray lastCallback(MDWebview webview) throws Exception {
        String script = shadowOf(webview).getLastEvaluatedJavascript();
        assertTrue(script, script != null && script.startsWith("md.callByMDNativie("));
        // The prefix and the closing parenthesis are cut off and the rest is wrapped as an array:
        // md.callByMDNativie("101",null,"x") becomes ["101",null,"x"].
        return new JSONArray("[" + script.substring("md.callByMDNativie(".length(), script.length() - 1) + "]");
    }

    /** Runs the main looper until work a module handed to a thread of its own is done (5 s at most). */
    public static void waitOnMainLooper(BooleanSupplier done) throws InterruptedException {
        // 500 rounds with a 10 ms sleep give about 5 seconds; idle runs what other threads posted
        // to the main thread, where answers reach the page.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("not done in time");
    }
}
