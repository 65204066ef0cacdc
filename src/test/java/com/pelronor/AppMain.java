/*
 * Starts the launcher window under Robolectric and prints what a person would see instead of
 * asserting anything. It reads the first URL the WebView loaded, then fires page-finished so the
 * host runs its injection script. It prints whether that script assigns window.md and which app
 * id, name and version it sets. Finally it calls the mdDispatcher bridge for md.devices.
 */
package com.pelronor;

import static org.robolectric.Shadows.shadowOf;

import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under its host, Robolectric: launches MDMainActivity and prints what its window shows.
 * Run with: mvn -B -q test -Dtest=AppMain -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppMain {

    @Test
    public void start() {
        MDMainActivity activity = Robolectric.buildActivity(MDMainActivity.class).setup().get();
        MDWebview webview = activity.getWebview();
        String page = shadowOf(webview).getLastLoadedUrl();
        System.out.println("window: " + activity.getClass().getSimpleName() + " (" + activity.getPackageName() + ")");
        System.out.println("page loaded: " + page);
        // Page-finished makes the client load the init script as a URL, so the next read returns
        // the script rather than the page.
        shadowOf(webview).getWebViewClient().onPageFinished(webview, page);
        String injected = shadowOf(webview).getLastLoadedUrl();
        // replaceAll keeps only the three assignments; if they are absent the pattern fails to
        // match and the whole script is printed.
        System.out.println("window.md injected: " + (injected.contains("window.md = m;") ? "yes" : "no")
                + ", " + injected.replaceAll(".*(m\\.appId=\"[^\"]*\";m\\.appName=\"[^\"]*\";m\\.appVersion=\"[^\"]*\";).*", "$1"));
        // The bridge is looked up by the name the page uses; it is null if nothing was registered
        // under it, which the print guards.
        MDWebview.MdDispatcher bridge = (MDWebview.MdDispatcher) shadowOf(webview).getJavascriptInterface("mdDispatcher");
        System.out.println("bridge mdDispatcher: " + (bridge != null)
                + (bridge != null ? ", md.devices() = " + bridge.dispatch("md", "devices", null, null) : ""));
    }
}
