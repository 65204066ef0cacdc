/*
 * Tests the mdFileBrowser module. open makes the host start FileBrowser for a result with request
 * code 2000 and a path extra. The browser lists a folder in a ListView that is the content view's
 * first child: clicking a folder goes into it, back goes up, and clicking a file finishes with
 * RESULT_OK. That result, handed back to the host, reaches the page as a url. clsoe finishes the
 * browser that open started.
 */
package com.pelronor.hybird.module.mdfilebrowser;

import static com.pelronor.PageTestSupport.lastCallback;
import static com.pelronor.PageTestSupport.prompt;
import static com.pelronor.PageTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ModuleFileBrowserTest {

    private static Intent open(MDWebview webview, Object param) throws Exception {
        prompt(webview, "mdFileBrowser", "open", param, "5");
        ShadowActivity.IntentForResult started = shadowOf((Activity) webview.getContext()).getNextStartedActivityForResult();
        // Request code 2000 is how the host matches the browser's result to this call.
        assertEquals(2000, started.requestCode);
        return started.intent;
    }

    private static ListView list(Activity browser) {
        // The browser's ListView is the first child of the activity's content frame.
        return (ListView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String entries(ListView list) {
        StringBuilder names = new StringBuilder();
        // Each entry's text, joined by spaces and trimmed, so a listing reads as "sub/ b.txt".
        for (int i = 0; i < list.getCount(); i++) names.append(list.getItemAtPosition(i)).append(' ');
        return names.toString().trim();
    }

    @Test
    public void picksAFileInsideAFolderOfTheFsPath() throws Exception {
        MDWebview webview = startApp();
        Activity activity = (Activity) webview.getContext();
        File docs = new File(activity.getFilesDir(), "docs");
        assertTrue(new File(docs, "sub").mkdirs());
        assertTrue(new File(docs, "b.txt").createNewFile());
        assertTrue(new File(docs, "sub/a.txt").createNewFile());

        Intent intent = open(webview, new JSONObject().put("path", "fs://docs/"));
        assertEquals(docs.getAbsolutePath(), intent.getStringExtra("path"));
        Activity browser = Robolectric.buildActivity(FileBrowser.class, intent).setup().get();
        ListView list = list(browser);
        // The folder is listed as "sub/" ahead of the file b.txt.
        assertEquals("sub/ b.txt", entries(list));
        list.performItemClick(null, 0, 0);
        assertEquals("a.txt", entries(list));
        // Back goes up one level instead of closing the browser.
        browser.onBackPressed();
        assertEquals("sub/ b.txt", entries(list));
        // The first click opens sub, and the second picks a.txt, which finishes the browser.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 0, 0);

        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        JSONArray answer = lastCallback(webview);
        assertEquals("5", answer.getString(0));
        // The page gets id "5" and the absolute path of the picked file as url.
        assertEquals(new File(docs, "sub/a.txt").getAbsolutePath(), new JSONObject(answer.getString(1)).getString("url"));
    }

    @Test
    public void missingOrNoPathFallsBack() throws Exception {
        MDWebview webview = startApp();
        // A folder that does not exist falls back to "/storage/emulated/0"; an empty argument
        // falls back to the external storage directory.
        assertEquals("/storage/emulated/0", open(webview, new JSONObject().put("path", "fs://none/")).getStringExtra("path"));
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), open(webview, "").getStringExtra("path"));
    }

    @Test
    public void clsoeClosesTheBrowserThatOpenStarted() throws Exception {
        MDWebview webview = startApp();
        Activity browser = Robolectric.buildActivity(FileBrowser.class, open(webview, "")).setup().get();
        // Closing answers under its own id "6"; the finish is posted, so the looper is drained
        // before checking.
        prompt(webview, "mdFileBrowser", "clsoe", "", "6");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(browser.isFinishing());
    }
}
