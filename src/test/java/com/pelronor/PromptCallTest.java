/*
 * Exercises the prompt channel from page to modules. A call names a module in navObj, a method in
 * navMethod, a param and a callback id. The tests check that the rsaEncrypt module's answer
 * reaches the page as md.callByMDNativie, and that unknown names produce nothing. They check that
 * prompts and geolocation requests from outside origins are refused. They also check that a
 * module's String return goes to result.confirm while a thrown exception goes to the first handler
 * in ErrorHandlerRegistry. The last test changes shared config and static registry state and
 * restores both in finally.
 */
package com.pelronor;

import static com.pelronor.PageTestSupport.prompt;
import static com.pelronor.PageTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PromptCallTest {

    /** A module of the test's own, registered the way config.json registers modules. */
    public static class EchoModule extends MDModule {
        public EchoModule(Context context, MDWebview webview) {
            super(context, webview);
        }

        /**
         * A String return is what the prompt confirms back to the page.
         */
        public String echo(String param, String callbackId) {
            return "echo:" + param;
        }

        /**
         * The exception is expected to reach the first registered error handler, not the page.
         */
        public void fail(String param, String callbackId) {
            throw new IllegalStateException("module failed");
        }
    }

    @Test
    public void moduleAnswerComesBackToPage() throws Exception {
        MDWebview webview = startApp();
        // The param has content but no sign, so verify answers an error through callback 101.
        prompt(webview, "rsaEncrypt", "verify", new JSONObject().put("content", "a"), "101");
        assertEquals("md.callByMDNativie(\"101\",null,\"content和sign不能为空\")",
                shadowOf(webview).getLastEvaluatedJavascript());
    }

    @Test
    public void unknownModuleOrMethodDoesNothing() throws Exception {
        MDWebview webview = startApp();
        // Null means confirm was never called; the next assertion shows no callback script ran
        // either.
        assertNull(prompt(webview, "noSuchModule", "verify", "{}", "1"));
        assertNull(prompt(webview, "rsaEncrypt", "noSuchMethod", "{}", "2"));
        assertNull(shadowOf(webview).getLastEvaluatedJavascript());
    }

    @Test
    public void onlyTheAppsOwnPagesReachModulesAndLocation() throws Exception {
        MDWebview webview = startApp();
        WebChromeClient client = shadowOf(webview).getWebChromeClient();
        String call = MdWebChromeClient.JS_PROMPT_PREFIX + new JSONObject().put("navObj", "rsaEncrypt")
                .put("navMethod", "verify").put("param", "{}").put("callback", "5");
        // False means the client did not take a prompt from an outside origin, so the module never
        // ran.
        assertFalse(client.onJsPrompt(webview, "https://example.com/", call, "", new JsPromptResult(r -> { })));
        assertNull(shadowOf(webview).getLastEvaluatedJavascript());

        // Each slot starts opposite to its expected value, so the assertions also prove the
        // callbacks ran.
        boolean[] allowed = {true, false};
        client.onGeolocationPermissionsShowPrompt("https://example.com/", (origin, allow, retain) -> allowed[0] = allow);
        client.onGeolocationPermissionsShowPrompt("file://", (origin, allow, retain) -> allowed[1] = allow);
        assertFalse(allowed[0]);
        assertTrue(allowed[1]);
    }

    @Test
    public void stringResultReachesConfirmAndErrorsReachTheFirstHandler() throws Exception {
        MDWebview webview = startApp();
        // The put here and the remove in finally both go through loadConfigInfo, so they rely on
        // it returning the same modules map.
        MDConfigLoad.loadConfigInfo(webview.getContext()).modules.put("echo", EchoModule.class.getName());
        try {
            assertEquals("echo:plain", prompt(webview, "echo", "echo", "plain", "3"));

            final Exception[] received = new Exception[1];
            // The second handler throws if used, proving a later setHandler does not replace the
            // first.
            ErrorHandlerRegistry.setHandler(e -> received[0] = e);
            ErrorHandlerRegistry.setHandler(e -> { throw new AssertionError("second handler used"); });
            prompt(webview, "echo", "fail", "x", "4");
            assertTrue(received[0] instanceof IllegalStateException);
            assertEquals("module failed", received[0].getMessage());
        } finally {
            MDConfigLoad.loadConfigInfo(webview.getContext()).modules.remove("echo");
            // Clears the static handler so the next test can register its own first handler.
            ReflectionHelpers.setStaticField(ErrorHandlerRegistry.class, "handler", null);
        }
    }
}
