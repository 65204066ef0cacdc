/*
 * Tests the mdjiagu module. setAntiStatus arms a warning that appears as a toast once the app's
 * process is reported as out of the foreground and its activity has stopped; the thread that
 * raised it then ends. setScreenStatus sets or clears FLAG_SECURE on the main window.
 * handleCallback and handleCallbackOnUi echo their argument to the page. A non-JSON argument to
 * setAntiStatus must not reach ErrorHandlerRegistry's handler.
 */
package com.pelronor.hybird.module.mdjiagu;

import static com.pelronor.PageTestSupport.lastCallback;
import static com.pelronor.PageTestSupport.prompt;
import static com.pelronor.PageTestSupport.startApp;
import static com.pelronor.PageTestSupport.waitOnMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Instrumentation;
import android.os.Looper;
import android.os.Process;
import android.view.WindowManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelronor.ErrorHandlerRegistry;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.AntiHijackingUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MDjiaguTest {

    @Test
    public void warnsWhenTheAppGoesToTheBackground() throws Exception {
        MDWebview webview = startApp();
        MDMainActivity activity = (MDMainActivity) webview.getContext();
        // content is the text the warning toast later shows.
        prompt(webview, "mdjiagu", "setAntiStatus", new JSONObject().put("isOpen", true).put("content", "已离开应用"), "1");
        // checkActivity reports true while the activity is in front.
        assertTrue(AntiHijackingUtil.checkActivity(activity));

        // The host reports that the app's process left the front, then stops its window.
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), Process.myPid(), null);
        // IMPORTANCE_CACHED is a background importance, so the process counts as having left the
        // front.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        // The toast comes from another thread, so the test polls the main looper until it appears.
        waitOnMainLooper(() -> "已离开应用".equals(ShadowToast.getTextOfLatestToast()));
        // The thread that reported it ends.
        waitOnMainLooper(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(MDjiagu.class.getName())));
    }

    @Test
    public void argsThatAreNotJsonChangeNothing() throws Exception {
        MDWebview webview = startApp();
        final Exception[] error = new Exception[1];
        // Records any exception the module reports, so the assert below can show none was
        // reported.
        ErrorHandlerRegistry.setHandler(e -> error[0] = e);
        try {
            prompt(webview, "mdjiagu", "setAntiStatus", "isOpen", "6");
        } finally {
            // The handler is static, so it is cleared in finally to keep later tests from writing
            // into this array.
            ReflectionHelpers.setStaticField(ErrorHandlerRegistry.class, "handler", null);
        }
        assertNull(error[0]);
    }

    @Test
    public void setScreenStatusSetsAndClearsSecureFlag() throws Exception {
        MDWebview webview = startApp();
        MDMainActivity activity = (MDMainActivity) webview.getContext();
        // isOpen false sets FLAG_SECURE, and true clears it.
        prompt(webview, "mdjiagu", "setScreenStatus", new JSONObject().put("isOpen", false), "2");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        prompt(webview, "mdjiagu", "setScreenStatus", new JSONObject().put("isOpen", true), "3");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void handleCallbacksAnswerThePage() throws Exception {
        MDWebview webview = startApp();
        prompt(webview, "mdjiagu", "handleCallback", "{\"a\":1}", "4");
        // The answer is [id, the argument unchanged, null error].
        assertEquals("[\"4\",\"{\\\"a\\\":1}\",null]", lastCallback(webview).toString());
        prompt(webview, "mdjiagu", "handleCallbackOnUi", "{\"b\":2}", "5");
        // The OnUi variant answers by posting to the main looper, so the looper is drained before
        // reading.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[\"5\",\"{\\\"b\\\":2}\",null]", lastCallback(webview).toString());
    }
}
