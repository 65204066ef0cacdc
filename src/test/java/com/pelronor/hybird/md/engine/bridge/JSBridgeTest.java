/*
 * Drives the window.md API as a page would, by calling the mdDispatcher interface with an action,
 * JSON args and a callback id. The tests check both the returned string and the
 * md.callByMDNativie(id, ret, err) script later evaluated in the page. call idles the main looper
 * after each dispatch, so work the bridge posts there has run before asserting. Answers from
 * network, file or media work come from other threads and are awaited. The tests cover windows,
 * frames and frame groups, cross-window events, dialogs and action sheets, HTTP and downloads,
 * prefs and SQLite, device info, permissions, notifications, location, media, history, and the
 * error answers for missing or unknown names.
 */
package com.pelronor.hybird.md.engine.bridge;

import static com.pelronor.PageTestSupport.lastCallback;
import static com.pelronor.PageTestSupport.startApp;
import static com.pelronor.PageTestSupport.waitOnMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class JSBridgeTest {

    /** window.md.X(args, callback) from the page: mdDispatcher.dispatch("md", X, JSON, callbackId). */
    private static String call(MDWebview page, String action, String args, String callbackId) {
        MDWebview.MdDispatcher dispatcher = (MDWebview.MdDispatcher) shadowOf(page).getJavascriptInterface("mdDispatcher");
        // The return value is the synchronous answer; answers that come later go to the page
        // through the callback id.
        String ret = dispatcher.dispatch("md", action, args, callbackId);
        // Runs what the dispatch posted to the main thread, such as view changes and callback
        // scripts.
        shadowOf(Looper.getMainLooper()).idle();
        return ret;
    }

    /** The ret of the last callback answer (err must be null). */
    private static JSONObject answer(MDWebview page) throws Exception {
        JSONArray call = lastCallback(page);
        // Argument 2 is err; a non-null err fails with the whole call in the message.
        assertTrue(call.toString(), call.isNull(2));
        // ret travels as a JSON string in argument 1, so it is parsed a second time.
        return new JSONObject(call.getString(1));
    }

    /** Waits for answers from background work until the last one contains text. */
    private static JSONArray await(MDWebview page, String text) throws Exception {
        // String.valueOf turns "nothing evaluated yet" into the text null, so contains never
        // throws; the awaited text is chosen to occur only in the wanted answer.
        waitOnMainLooper(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains(text));
        return lastCallback(page);
    }

    private static MDMainActivity window(MDWebview page) {
        // A page's context is the MDMainActivity hosting it.
        return (MDMainActivity) page.getContext();
    }

    /** openWin from page, then the host starts the window it asked for and its page finishes loading. */
    private static MDMainActivity openWindow(MDWebview page, String args) {
        call(page, "openWin", args, null);
        // openWin only records the intent; Robolectric does not launch it, so the test builds the
        // new window from that intent.
        Intent intent = shadowOf(window(page)).getNextStartedActivity();
        MDMainActivity opened = Robolectric.buildActivity(MDMainActivity.class, intent).setup().get();
        MDWebview webview = opened.getWebview();
        // Page-finished in the new window runs its injection and delivers pageParam.
        shadowOf(webview).getWebViewClient().onPageFinished(webview, shadowOf(webview).getLastLoadedUrl());
        return opened;
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        // With text given, the match casts to TextView, so a non-null text is only valid for
        // TextView types.
        if (type.isInstance(view) && (text == null || text.equals(String.valueOf(((android.widget.TextView) view).getText())))) {
            return type.cast(view);
        }
        // The instanceof check runs every round, so a leaf view ends the loop at once; the first
        // match in depth-first order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void windowsOpenWithNameUrlAndPageParamAndClose() {
        MDWebview page = startApp();
        MDMainActivity detail = openWindow(page, "{\"name\":\"detail\",\"url\":\"detail.html\",\"pageParam\":{\"id\":7}}");
        MDWebview detailPage = detail.getWebview();
        assertEquals("detail", detail.getName());
        // A relative url is resolved against the widget asset folder.
        assertEquals("file:///android_asset/widget/detail.html", detail.getIntent().getStringExtra("url"));
        // pageParam reaches the new page after load as a JSON string passed to md.setmdpinfo.
        assertEquals("md.setmdpinfo('pageParam',\"{\\\"id\\\":7}\")", shadowOf(detailPage).getLastEvaluatedJavascript());

        // execScript finds the window by name and evaluates the script in its page.
        call(page, "execScript", "{\"name\":\"detail\",\"script\":\"document.title='x'\"}", null);
        assertEquals("document.title='x'", shadowOf(detailPage).getLastEvaluatedJavascript());

        // Closing to root finishes the detail window above it and keeps root, the launcher
        // window's name.
        call(detailPage, "closeToWin", "{\"name\":\"root\"}", null);
        assertTrue(detail.isFinishing());
        assertFalse(window(page).isFinishing());
    }

    @Test
    public void framesLieOverTheWindowAtTheirRect() {
        MDWebview page = startApp();
        MDMainActivity window = window(page);
        call(page, "openFrame", "{\"name\":\"bar\",\"url\":\"wgt://bar.html\",\"rect\":{\"x\":0,\"y\":10,\"w\":100,\"h\":50}}", null);
        // A second frame is added after bar, so bringing bar to front has to move it.
        call(page, "openFrame", "{\"name\":\"top\",\"url\":\"top.html\"}", null);
        MDWebview bar = window.findFrame("bar");
        assertEquals("file:///android_asset/widget/bar.html", shadowOf(bar).getLastLoadedUrl());
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bar.getLayoutParams();
        float density = window.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(50 * density), params.height);
        assertEquals(Math.round(10 * density), params.topMargin);

        call(page, "bringFrameToFront", "{\"name\":\"bar\"}", null);
        // Bar now sits at index 2 of the container, after top, which was added later.
        assertEquals(bar, window.getContainer().getChildAt(2));
        call(page, "setFrameAttr", "{\"name\":\"bar\",\"hidden\":true}", null);
        // Hidden maps to GONE, so the frame also gives up its space.
        assertEquals(View.GONE, bar.getVisibility());
        call(page, "closeFrame", "{\"name\":\"bar\"}", null);
        // Closing both detaches the frame and destroys its WebView.
        assertEquals(-1, window.getContainer().indexOfChild(bar));
        assertTrue(shadowOf(bar).wasDestroyCalled());
    }

    @Test
    public void frameGroupPagesAnswerTheShownIndex() throws Exception {
        MDWebview page = startApp();
        call(page, "openFrameGroup", "{\"name\":\"tabs\",\"index\":1,\"frames\":[{\"name\":\"a\",\"url\":\"a.html\"},"
                + "{\"name\":\"b\",\"url\":\"b.html\"}]}", "6");
        // Index 1 shows the second page and the open call answers it through callback 6.
        assertEquals(1, answer(page).getInt("index"));
        // This call passes no callback, yet the change is answered through callback 6 from the
        // open, with the group name and new index.
        call(page, "setFrameGroupIndex", "{\"name\":\"tabs\",\"index\":0}", null);
        assertEquals("{\"name\":\"tabs\",\"index\":0}", answer(page).toString());
        ViewPager group = window(page).getFrameGroups().get("tabs");
        call(page, "closeFrameGroup", "{\"name\":\"tabs\"}", null);
        // Closing detaches the group's ViewPager from its parent.
        assertNull(group.getParent());
    }

    @Test
    public void eventsReachListeningPagesInEveryWindow() throws Exception {
        MDWebview page = startApp();
        MDWebview other = openWindow(page, "{\"name\":\"other\",\"url\":\"other.html\"}").getWebview();
        // Every event for this name will reach the other window's page through callback 8.
        call(other, "addEventListener", "{\"name\":\"paid\"}", "8");
        assertEquals("{\"events\":[\"paid\"]}", call(other, "getEventList", null, null));

        call(page, "sendEvent", "{\"name\":\"paid\",\"extra\":{\"n\":1}}", null);
        // An event sent from the root page reaches the other window: callback 8, ret the event
        // with its name and extra, err null.
        assertEquals("[\"8\",\"{\\\"name\\\":\\\"paid\\\",\\\"extra\\\":{\\\"n\\\":1}}\",null]", lastCallback(other).toString());

        call(other, "removeEventListener", "{\"name\":\"paid\"}", null);
        // After removal the other page's last script must not change, proving nothing was
        // delivered.
        String before = shadowOf(other).getLastEvaluatedJavascript();
        call(page, "sendEvent", "{\"name\":\"paid\"}", null);
        assertEquals(before, shadowOf(other).getLastEvaluatedJavascript());
    }

    @Test
    public void dialogsAnswerThePressedButton() throws Exception {
        MDWebview page = startApp();
        call(page, "confirm", "{\"title\":\"t\",\"msg\":\"sure?\",\"buttons\":[\"yes\",\"no\"]}", "3");
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        // The negative button is the second entry, answered as buttonIndex 2, so dialog indices
        // count from 1.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, answer(page).getInt("buttonIndex"));

        call(page, "actionSheet", "{\"title\":\"pick\",\"destructiveTitle\":\"delete\",\"items\":[\"a\",\"b\"],"
                + "\"cancelTitle\":\"cancel\"}", "4");
        View decor = window(page).getWindow().getDecorView();
        ListView items = find(decor, ListView.class, null);
        // Position 1 in the list answers buttonIndex 3, so list positions and answer indices
        // differ.
        items.performItemClick(null, 1, 1);
        assertEquals(3, answer(page).getInt("buttonIndex"));
        // Lets the first sheet's dismissal finish before the next one is shown.
        shadowOf(Looper.getMainLooper()).idle();

        call(page, "actionSheet", "{\"destructiveTitle\":\"delete\",\"cancelTitle\":\"cancel\"}", "5");
        find(decor, android.widget.TextView.class, "cancel").performClick();
        // With no items, cancel answers buttonIndex 2, one past the destructive title.
        assertEquals("[\"5\",\"{\\\"buttonIndex\\\":2}\",null]", lastCallback(page).toString());

        call(page, "permissionAlert", "{\"name\":\"相机权限\",\"msg\":\"拍照用\"}", "6");
        dialog = (AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("相机权限"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens this app's details settings screen and answers buttonIndex 1.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(window(page)).getNextStartedActivity().getAction());
        assertEquals(1, answer(page).getInt("buttonIndex"));
    }

    @Test
    public void actionSheetReCreatedWithItsWindowStillCloses() {
        ActivityController<MDMainActivity> controller = Robolectric.buildActivity(MDMainActivity.class).setup();
        call(controller.get().getWebview(), "actionSheet", "{\"cancelTitle\":\"cancel\"}", "8");
        // Recreating the window while the sheet is shown restores the sheet with the new activity;
        // its cancel must still remove the fragment.
        MDMainActivity recreated = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        find(recreated.getWindow().getDecorView(), android.widget.TextView.class, "cancel").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(recreated.getSupportFragmentManager().findFragmentByTag("ActionSheetFragment"));
    }

    @Test
    public void ajaxAnswersStatusHeadersAndBodyAndDownloadSavesTheFile() throws Exception {
        // Port 0 lets the system pick a free port, read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            // The body echoes method, request body and the X-Tag header, so one string checks all
            // three.
            byte[] body = (exchange.getRequestMethod() + " " + new String(readAll(exchange.getRequestBody()), "UTF-8")
                    + " " + exchange.getRequestHeaders().getFirst("X-Tag")).getBytes("UTF-8");
            exchange.getResponseHeaders().add("X-Reply", "yes");
            // 201 rather than 200 shows the real status is reported.
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/file", exchange -> {
            // A fixed 20000-byte body, so the saved file's size can be checked exactly.
            exchange.sendResponseHeaders(200, 20000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[20000]);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            MDWebview page = startApp();
            // The lowercase method must reach the server as POST.
            call(page, "ajax", "{\"method\":\"post\",\"url\":\"" + base + "/echo\",\"headers\":{\"X-Tag\":\"t1\"},"
                    + "\"data\":\"hello\"}", "9");
            JSONObject ret = new JSONObject(await(page, "body").getString(1));
            assertEquals(201, ret.getInt("status"));
            assertEquals("POST hello t1", ret.getString("body"));
            assertEquals("yes", ret.getJSONObject("headers").getString("X-reply"));

            call(page, "download", "{\"url\":\"" + base + "/file\",\"savePath\":\"fs://dl/f.bin\"}", "10");
            ret = new JSONObject(await(page, "savePath").getString(1));
            File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dl/f.bin");
            assertEquals(saved.getAbsolutePath(), ret.getString("savePath"));
            assertEquals(20000, saved.length());
        } finally {
            server.stop(0);
        }
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    @Test
    public void failedRequestAnswersAnError() throws Exception {
        // Binding a free port and closing it leaves a port where connecting fails, so the request
        // errors.
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        socket.close();
        MDWebview page = startApp();
        call(page, "ajax", "{\"url\":\"http://127.0.0.1:" + port + "/x\"}", "11");
        JSONArray answer = await(page, "请求失败");
        // A failed request answers with null ret and an err that starts with the failure prefix.
        assertTrue(answer.isNull(1));
        assertTrue(answer.getString(2).startsWith("请求失败: "));
    }

    @Test
    public void prefsAndSqlite() throws Exception {
        MDWebview page = startApp();
        assertEquals("{\"status\":true}", call(page, "setPrefs", "{\"key\":\"k\",\"value\":\"v1\"}", null));
        // getPrefs returns the stored value itself, and null once it is removed.
        assertEquals("v1", call(page, "getPrefs", "{\"key\":\"k\"}", null));
        call(page, "removePrefs", "{\"key\":\"k\"}", null);
        assertNull(call(page, "getPrefs", "{\"key\":\"k\"}", null));

        call(page, "openDatabase", "{\"name\":\"books\"}", null);
        call(page, "executeSql", "{\"name\":\"books\",\"sql\":\"CREATE TABLE IF NOT EXISTS b(id INTEGER, title TEXT)\"}", null);
        call(page, "executeSql", "{\"name\":\"books\",\"sql\":\"INSERT INTO b VALUES(1,'one')\"}", null);
        call(page, "transaction", "{\"name\":\"books\",\"operation\":\"begin\"}", null);
        call(page, "executeSql", "{\"name\":\"books\",\"sql\":\"INSERT INTO b VALUES(2,'two')\"}", null);
        // The rollback undoes the insert made after begin, so only row 1 remains.
        call(page, "transaction", "{\"name\":\"books\",\"operation\":\"rollback\"}", null);
        // Rows come back as objects keyed by column name, with integers as numbers.
        assertEquals("{\"status\":true,\"data\":[{\"id\":1,\"title\":\"one\"}]}",
                call(page, "selectSql", "{\"name\":\"books\",\"sql\":\"SELECT * FROM b\"}", null));
        assertEquals("{\"status\":true}", call(page, "closeDatabase", "{\"name\":\"books\"}", null));
    }

    @Test
    public void deviceAndSystem() throws Exception {
        MDWebview page = startApp();
        String uuid = call(page, "getDeviceByUUId", null, null);
        // Parsing and reformatting proves a canonical UUID; the second call proves the value is
        // stable.
        assertEquals(uuid, java.util.UUID.fromString(uuid).toString());
        assertEquals(uuid, call(page, "getDeviceByUUId", null, null));
        assertEquals(Build.MODEL, new JSONObject(call(page, "devices", null, null)).getString("model"));
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(app.getFilesDir() + "/a/b.txt", call(page, "getSchemeURLRealPath", "{\"path\":\"fs://a/b.txt\"}", null));

        shadowOf((Application) app).grantPermissions(Manifest.permission.CAMERA);
        // Only CAMERA was granted, so the answer splits the list into granted and denied.
        call(page, "checkApiPermiss", "{\"permissions\":[\"android.permission.CAMERA\",\"android.permission.RECORD_AUDIO\"]}", "12");
        assertEquals("{\"granted\":[\"android.permission.CAMERA\"],\"denied\":[\"android.permission.RECORD_AUDIO\"]}",
                answer(page).toString());

        call(page, "startMethodTracing", "{\"path\":\"fs://traces/boot\"}", null);
        // Stopping answers through callback 18 with the trace file's path, which must exist.
        call(page, "stopMethodTracing", null, "18");
        assertTrue(new File(answer(page).getString("path")).isFile());
        assertEquals("{\"status\":true}", call(page, "setNotRequireApiPermiss", "{\"permissions\":[\"android.permission.CAMERA\"]}", null));
    }

    @Test
    public void appCallsNotifiesAndFindsPackages() throws Exception {
        MDWebview page = startApp();
        call(page, "call", "{\"number\":\"10086\"}", null);
        Intent dial = shadowOf(window(page)).getNextStartedActivity();
        // The number goes to the dialer as a tel: URI; it is not called directly.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        // The returned id is the one the notification was posted under.
        int id = new JSONObject(call(page, "sendLocalNotification", "{\"title\":\"hi\",\"text\":\"there\"}", null)).getInt("id");
        NotificationManager nm = (NotificationManager) page.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("hi", shadowOf(nm).getNotification(id).extras.getString("android.title"));

        // The app's own package counts as installed.
        assertEquals("{\"status\":true}", call(page, "appIsInstalled", "{\"package\":\"com.pelronor.scsyb\"}", null));
        assertEquals("{\"status\":false}", call(page, "appIsInstalled", "{\"package\":\"no.such.app\"}", null));
    }

    @Test
    public void locationUpdatesGoToTheCallbackUntilStopped() throws Exception {
        // Location permission is granted before startLocation so that it can register for updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MDWebview page = startApp();
        LocationManager lm = (LocationManager) page.getContext().getSystemService(Context.LOCATION_SERVICE);
        call(page, "startLocation", null, "13");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(30.5);
        location.setLongitude(104.25);
        // The simulated fix reaches the bridge's listener and is answered through callback 13.
        shadowOf(lm).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject ret = answer(page);
        assertEquals(30.5, ret.getDouble("latitude"), 0);
        assertEquals(104.25, ret.getDouble("longitude"), 0);

        call(page, "stopLocation", null, "14");
        // Stopping removes every location listener.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void mediaFromTheAlbumIsCopiedForThePage() throws Exception {
        MDWebview page = startApp();
        call(page, "getMedia", "{\"source\":\"album\"}", "15");
        // The album source starts a GET_CONTENT pick for a result.
        Intent pick = shadowOf(window(page)).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = File.createTempFile("picked", ".jpg");
        Files.write(picked.toPath(), "jpeg".getBytes("UTF-8"));
        // The picked file's URI comes back as the result; the copy is made off the main thread,
        // hence the await.
        shadowOf(window(page)).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        String path = new JSONObject(await(page, "path").getString(1)).getString("path");
        // The copy handed to the page holds the picked file's bytes.
        assertEquals("jpeg", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
    }

    @Test
    public void cancelledCameraPermissionRequestIsARefusal() throws Exception {
        MDWebview page = startApp();
        call(page, "getMedia", "{\"source\":\"camera\"}", "15");
        MDMainActivity main = window(page);
        // Without camera permission, a permission request starts first.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        // Empty arrays stand for a cancelled request; it is answered as a refusal, and no camera
        // activity starts.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertEquals("[\"15\",null,\"未授予相机权限\"]", lastCallback(page).toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void pageHistory() throws Exception {
        MDWebview page = startApp();
        call(page, "canGoBack", null, "16");
        assertFalse(answer(page).getBoolean("status"));
        // Two history entries make going back possible.
        shadowOf(page).pushEntryToHistory("file:///android_asset/widget/a.html");
        shadowOf(page).pushEntryToHistory("file:///android_asset/widget/b.html");
        call(page, "canGoBack", null, "16");
        assertTrue(answer(page).getBoolean("status"));
        call(page, "goBack", null, null);
        call(page, "canGoForward", null, "17");
        assertTrue(answer(page).getBoolean("status"));
        call(page, "goForward", null, null);
        // goForward reaches the WebView exactly once.
        assertEquals(1, shadowOf(page).getGoForwardInvocations());
    }

    @Test
    public void missingArgsAndUnknownNamesAnswerErrors() throws Exception {
        MDWebview page = startApp();
        // A missing name answers an error and starts no window.
        call(page, "openWin", "{\"url\":\"a.html\"}", "20");
        assertEquals("[\"20\",null,\"缺少参数: name\"]", lastCallback(page).toString());
        assertNull(shadowOf(window(page)).getNextStartedActivity());

        call(page, "closeFrame", "{\"name\":\"nope\"}", "21");
        assertEquals("[\"21\",null,\"没有名为nope的frame\"]", lastCallback(page).toString());

        // SQL calls answer synchronously with status false and a message instead of using a
        // callback.
        assertEquals("{\"status\":false,\"msg\":\"没有打开名为nodb的数据库\"}",
                call(page, "executeSql", "{\"name\":\"nodb\",\"sql\":\"SELECT 1\"}", null));
    }
}
