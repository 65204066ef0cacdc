/*
 * Checks how the app starts. The launcher window first loads the widget index page from assets.
 * Feeding that URL back through page-finished makes the host load MdScriptInjector.initScript,
 * which carries the configured app id, name and version and assigns window.md. The second test
 * drives MdWebChromeClient.onConsoleMessage directly and checks the logged line. It also checks
 * that the static MDConstants.PATH_REALSE flag silences logging.
 */
package com.pelronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.ConsoleMessage;

import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDWebPathUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsOnConfiguredPageAndInjectsWindowMd() {
        MDMainActivity activity = Robolectric.buildActivity(MDMainActivity.class).setup().get();
        MDWebview webview = activity.getWebview();
        assertEquals("file:///android_asset/widget/index.html", shadowOf(webview).getLastLoadedUrl());

        // Page-finished takes the URL just loaded, as the WebView engine would pass it; the client
        // answers by loading the init script as the last URL.
        shadowOf(webview).getWebViewClient().onPageFinished(webview, shadowOf(webview).getLastLoadedUrl());
        String script = shadowOf(webview).getLastLoadedUrl();
        assertEquals(MdScriptInjector.initScript, script);
        assertTrue(script.contains("m.appId=\"A6000001\";"));
        assertTrue(script.contains("m.appName=\"scsyb\";"));
        assertTrue(script.contains("m.appVersion=\"1.0.0\";"));
        assertTrue(script.contains("window.md = m;"));
    }

    @Test
    public void consoleMessagesReachLoggerUnlessRelease() {
        MDWebview webview = PageTestSupport.startApp();
        MdWebChromeClient client = (MdWebChromeClient) shadowOf(webview).getWebChromeClient();
        ShadowLog.clear();
        // The source id is the full widget path, yet the expected log line shows only index.html,
        // so the client strips the widget prefix.
        client.onConsoleMessage(new ConsoleMessage("hello page", MDWebPathUtil.URL_PATH_WIDGET + "index.html", 7,
                ConsoleMessage.MessageLevel.LOG));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l ->
                l.msg.equals("message:hello page,lineNumber:7,sourceId:index.html,Level:LOG")));

        ShadowLog.clear();
        // The flag is static and shared by every test in the run; the finally puts it back even if
        // the call throws, so later tests still log.
        MDConstants.PATH_REALSE = true;
        try {
            client.onConsoleMessage(new ConsoleMessage("quiet", "x", 1, ConsoleMessage.MessageLevel.LOG));
        } finally {
            MDConstants.PATH_REALSE = false;
        }
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("quiet")));
    }
}
