/*
 * Exposes native features to pages: each public method takes the page's JSON argument text and a
 * callback id, resolves a window, frame, file or system service, and replies either through answer
 * or by returning text. Helpers at the top parse arguments (json, need, opt, list), build replies
 * (obj, done) and run work guarded (attempt) or on a daemon thread (background), turning any
 * thrown exception into an error reply with a prefix. Event listeners, open databases and running
 * requests sit in static maps shared by all pages. Recorder, player, location, progress and
 * pending media state belong to one bridge and are released by clean.
 */
package com.pelronor.hybird.md.engine.bridge;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDNativeUtils;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.util.MDWebPathUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.widget.ActionSheetFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * window.md 的原生实现：JSBridgeDispatcher 按动作名调用这里的方法 (args, statusId)。
 * args 为页面传来的 JSON 对象（可为空），有结果的动作直接返回结果，其余经 md.callByMDNativie(statusId, ret, err) 回答。
 */
public class JSBridge extends MDModule {
    /** saveSplash 保存的启动图，窗口启动时显示，直到 removeLaunchView */
    public static final String SPLASH = "splash";
    /**
     * SharedPreferences file holding setPrefs values, the generated UUID and the set of
     * permissions not to request.
     */
    private static final String PREFS = "md_prefs";
    /**
     * Notification channel id used for every notification built here; notificationManager creates
     * it on API 26 and above.
     */
    private static final String CHANNEL = "md";
    /**
     * Request code for getMedia's camera or album activity; onActivityResult ignores results
     * carrying any other code.
     */
    private static final int REQUEST_MEDIA = 0x4d44;
    /**
     * Fixed notification id for the badge, so each setAppIconBadge call replaces the earlier badge
     * notification instead of adding one. Notification ids and request codes are separate
     * namespaces, so sharing the value with REQUEST_MEDIA causes no clash.
     */
    private static final int BADGE_ID = 0x4d44;

    /** addEventListener 注册的监听：{页面, 事件名, statusId}，跨窗口共用 */
    private static final List<Object[]> eventListeners = new CopyOnWriteArrayList<>();
    /** openDatabase 打开的数据库，按名称 */
    private static final Map<String, SQLiteDatabase> databases = new ConcurrentHashMap<>();
    /** 进行中的 ajax（按 tag）和下载（按 url） */
    private static final Map<String, HttpURLConnection> requests = new ConcurrentHashMap<>();

    /**
     * The active location listener of this bridge; stopUpdates removes it, so at most one is
     * registered per bridge.
     */
    private LocationListener locationListener;
    /**
     * recorder, recordFile and recordStart describe the current recording: startRecord fills them,
     * stopRecord reads the file and elapsed time, and releaseRecorder clears the recorder.
     */
    private MediaRecorder recorder;
    private File recordFile;
    private long recordStart;
    /**
     * One player per bridge; startPlay releases the old one first.
     */
    private MediaPlayer player;
    /**
     * Only the latest progress dialog is kept; showProgress dismisses any earlier one before
     * creating another.
     */
    private ProgressDialog progress;
    /**
     * Path given to Debug.startMethodTracing; null means no trace is running, which
     * stopMethodTracing checks.
     */
    private String traceFile;
    /**
     * Callback id and target file of the one pending getMedia request; a newer call overwrites
     * both, so only the latest request gets an answer.
     */
    private String mediaStatusId;
    private File mediaFile;

    public JSBridge(Context context, MDWebview webview) {
        super(context, webview);
    }

    // ---------- 参数与回答 ----------

    private interface Job {
        void run() throws Exception;
    }

    /**
     * Null, blank or the literal text null all give an empty object, so actions can be called
     * without arguments. Text that is not a JSON object throws IllegalArgumentException out of the
     * calling action.
     */
    private static JSONObject json(String args) {
        try {
            return args == null || args.trim().isEmpty() || "null".equals(args) ? new JSONObject() : new JSONObject(args);
        } catch (JSONException e) {
            throw new IllegalArgumentException("参数不是JSON对象: " + args);
        }
    }

    /**
     * isNull is true for both a missing key and JSON null. The value comes back as text, so
     * {"index":2} gives "2", which callers such as setFrameGroupIndex parse back with
     * Integer.parseInt.
     */
    private static String need(JSONObject a, String key) {
        if (a.isNull(key)) throw new IllegalArgumentException("缺少参数: " + key);
        return a.optString(key);
    }

    /**
     * Returns null for a missing or JSON-null key and text otherwise, so optional values can be
     * passed straight to Intent extras and dialog setters.
     */
    private static String opt(JSONObject a, String key) {
        return a.isNull(key) ? null : a.optString(key);
    }

    /**
     * Accepts an array or a single value: {"to":"a"} gives [a], {"to":["a","b"]} gives [a, b], and
     * a missing or null key gives an empty list. Elements are read with optString, so numbers
     * become text.
     */
    private static ArrayList<String> list(JSONObject a, String key) {
        ArrayList<String> items = new ArrayList<>();
        JSONArray array = a.optJSONArray(key);
        if (array == null && !a.isNull(key)) items.add(a.optString(key));
        for (int i = 0; array != null && i < array.length(); i++) items.add(array.optString(i));
        return items;
    }

    /** 由键值对组成的 JSON 对象文本，值为 null 的键略去 */
    public static String obj(Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            // pairs alternate key then value, and keys must be Strings; JSONObject.wrap turns
            // collections and maps into JSON arrays and objects, so obj("events", set) yields an
            // array. An odd number of arguments fails with ArrayIndexOutOfBoundsException.
            for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], JSONObject.wrap(pairs[i + 1]));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o.toString();
    }

    /** 回答页面的回调 */
    public void answer(String statusId, String ret, String err) {
        // A null statusId means no callback is waiting, as with internal calls like
        // hideProgress(null, null), so nothing is sent.
        if (statusId != null) excuteCallback(statusId, ret, err);
    }

    private void done(String statusId) {
        // The plain success reply, {"status":true}.
        answer(statusId, obj("status", true), null);
    }

    /** 做事，出错时回答 prefix + 原因 */
    private void attempt(String statusId, String prefix, Job job) {
        try {
            job.run();
        } catch (Exception e) {
            // Only the message is sent, so an exception without one answers with the prefix
            // followed by the text null.
            answer(statusId, null, prefix + e.getMessage());
        }
    }

    /** 在后台线程做事，出错时回答 prefix + 原因 */
    private void background(final String statusId, final String prefix, final Job job) {
        // Each call gets its own thread; as a daemon it never keeps the process alive, and replies
        // are sent from this thread, not from the main thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                attempt(statusId, prefix, job);
            }
        }, "md-bridge");
        thread.setDaemon(true);
        thread.start();
    }

    private MDMainActivity window() {
        // Assumes the bridge lives in an MDMainActivity; in any other context the cast throws
        // ClassCastException.
        return (MDMainActivity) mContext;
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private int dp(JSONObject a, String key) {
        // Reads an int, 0 when missing, and converts it with MDResourcesUtil.dipToPixels.
        return MDResourcesUtil.dipToPixels(a.optInt(key));
    }

    /** 页面地址：wgt://、fs://、带协议的原样，其余为页面目录下的相对地址 */
    private String pageUrl(String url) {
        if (url.startsWith("fs://")) return "file://" + MDModlueUtil.getRealFilePath(url, mContext);
        if (url.startsWith("wgt://")) return MDModlueUtil.getRealFilePath(url, mContext);
        return url.contains(":") ? url : MDWebPathUtil.URL_PATH_WIDGET + url;
    }

    private File file(String path) {
        String real = MDModlueUtil.getRealFilePath(path, mContext);
        return new File(real.startsWith("file://") ? real.substring("file://".length()) : real);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Both streams are closed even when a read or write fails, so callers hand over ownership
        // of both.
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        } finally {
            in.close();
            out.close();
        }
    }

    private static File mkParent(File file) {
        // Creates missing parent directories and returns the same file, so it can wrap a File
        // expression inline.
        file.getParentFile().mkdirs();
        return file;
    }

    /** 本机文件交给其它应用时用 FileProvider 的 content:// 地址 */
    private Uri shareUri(String path) {
        String real = MDModlueUtil.getRealFilePath(path, mContext);
        // Anything that resolves to an address with a scheme, such as a web address, is passed on
        // as is. Plain paths need a FileProvider with authority <package>.fileprovider covering
        // their directory, or getUriForFile throws IllegalArgumentException.
        if (real.contains("://")) return Uri.parse(real);
        return FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", new File(real));
    }

    private void start(Intent intent) {
        mContext.startActivity(intent);
    }

    // ---------- 窗口 ----------

    public void openWin(String args, String statusId) {
        JSONObject a = json(args);
        // Starts a new MDMainActivity carrying name, the resolved url and pageParam; the reply
        // follows the start request at once, not the page load.
        Intent intent = new Intent(mContext, MDMainActivity.class)
                .putExtra("name", need(a, "name"))
                .putExtra("url", pageUrl(need(a, "url")))
                .putExtra("pageParam", opt(a, "pageParam"));
        start(intent);
        done(statusId);
    }

    private static MDMainActivity findWindow(String name) {
        MDMainActivity window = MDMainActivity.findWindow(name);
        if (window == null) throw new IllegalArgumentException("没有名为" + name + "的窗口");
        return window;
    }

    public void closeWin(String args, String statusId) {
        // Without a name the calling window closes; an unknown name throws from findWindow.
        String name = opt(json(args), "name");
        (name == null ? window() : findWindow(name)).finish();
    }

    public void closeToWin(String args, String statusId) {
        MDMainActivity target = findWindow(need(json(args), "name"));
        List<MDMainActivity> windows = MDMainActivity.windows;
        // Finishes every window listed after the target, leaving the target on top: with windows
        // [A, B, C, D] and name B, C and D finish. No reply is sent.
        for (int i = windows.indexOf(target) + 1; i < windows.size(); i++) windows.get(i).finish();
    }

    public void setWinAttr(String args, String statusId) {
        JSONObject a = json(args);
        if (!a.isNull("bgColor")) {
            // The container takes the colour and the webview turns transparent so the colour shows
            // through; Color.parseColor throws on text it cannot read, such as a colour without
            // its leading #.
            window().getContainer().setBackgroundColor(Color.parseColor(a.optString("bgColor")));
            mWebview.setBackgroundColor(Color.TRANSPARENT);
        }
        if (!a.isNull("fullScreen")) {
            if (a.optBoolean("fullScreen")) window().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            else window().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        done(statusId);
    }

    public void setScreenOrientation(String args, String statusId) {
        String orientation = need(json(args), "orientation");
        int value;
        // portrait and landscape lock the window, auto follows the sensor; any other value throws
        // before the orientation changes.
        if ("portrait".equals(orientation)) value = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        else if ("landscape".equals(orientation)) value = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        else if ("auto".equals(orientation)) value = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        else throw new IllegalArgumentException("orientation 只能是 portrait、landscape 或 auto");
        window().setRequestedOrientation(value);
        done(statusId);
    }

    public void removeLaunchView(String args, String statusId) {
        window().removeLaunchView();
    }

    public void execScript(String args, final String statusId) {
        JSONObject a = json(args);
        String name = opt(a, "name");
        String frameName = opt(a, "frameName");
        MDMainActivity window = name == null ? window() : findWindow(name);
        // name selects the window, by default the caller's, and frameName a frame inside it, by
        // default that window's main webview.
        MDWebview target = frameName == null ? window.getWebview() : window.findFrame(frameName);
        if (target == null) throw new IllegalArgumentException("没有名为" + frameName + "的frame");
        // The reply is the JSON text of the script's result as evaluateJavascript reports it.
        target.evaluateJavascript(need(a, "script"), new android.webkit.ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                answer(statusId, value, null);
            }
        });
    }

    public void getFocus(String args, String statusId) {
        // Replies whether the webview actually took focus.
        answer(statusId, obj("status", mWebview.requestFocus()), null);
    }

    // ---------- frame 与 frame 组 ----------

    private FrameLayout.LayoutParams rect(JSONObject a) {
        // Sizes and offsets are in dp: {"rect":{"x":10,"w":100}} gives a view 100dp wide, full
        // height, 10dp from the left and 0dp from the top. A missing rect fills the container.
        JSONObject r = a.optJSONObject("rect");
        if (r == null) r = new JSONObject();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                r.has("w") ? dp(r, "w") : ViewGroup.LayoutParams.MATCH_PARENT,
                r.has("h") ? dp(r, "h") : ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = dp(r, "x");
        params.topMargin = dp(r, "y");
        return params;
    }

    /** rect、hidden、bgColor */
    private void applyAttr(View view, JSONObject a) {
        // Only keys present change anything, so a call with just hidden keeps size and colour;
        // hidden true uses GONE, so the view also gives up its space.
        if (a.has("rect")) view.setLayoutParams(rect(a));
        if (a.has("hidden")) view.setVisibility(a.optBoolean("hidden") ? View.GONE : View.VISIBLE);
        if (!a.isNull("bgColor")) view.setBackgroundColor(Color.parseColor(a.optString("bgColor")));
    }

    private MDWebview frame(JSONObject a) {
        String name = need(a, "name");
        MDWebview frame = window().getFrames().get(name);
        if (frame == null) throw new IllegalArgumentException("没有名为" + name + "的frame");
        return frame;
    }

    private ViewPager frameGroup(JSONObject a) {
        String name = need(a, "name");
        ViewPager group = window().getFrameGroups().get(name);
        if (group == null) throw new IllegalArgumentException("没有名为" + name + "的frame组");
        return group;
    }

    private MDWebview newPage(JSONObject a) {
        MDWebview page = new MDWebview(mContext, need(a, "name"), opt(a, "pageParam"));
        page.loadUrl(pageUrl(need(a, "url")));
        return page;
    }

    public void openFrame(String args, String statusId) {
        JSONObject a = json(args);
        // An existing frame with this name is reused: it loads the new url and takes the new rect,
        // so opening twice navigates and moves it rather than stacking a second view.
        MDWebview frame = window().getFrames().get(need(a, "name"));
        if (frame == null) {
            frame = newPage(a);
            // New frames are registered before being added, so setFrameAttr, closeFrame and the
            // other frame actions can find them by name.
            window().getFrames().put(frame.getFrameName(), frame);
            window().getContainer().addView(frame, rect(a));
        } else {
            frame.loadUrl(pageUrl(need(a, "url")));
            frame.setLayoutParams(rect(a));
        }
        done(statusId);
    }

    public void setFrameAttr(String args, String statusId) {
        JSONObject a = json(args);
        applyAttr(frame(a), a);
        done(statusId);
    }

    public void doFrameAnimation(String args, final String statusId) {
        JSONObject a = json(args);
        View frame = frame(a);
        // x and y are translations from the frame's laid-out position and a missing one is 0, so
        // omitting x moves the frame back horizontally. alpha defaults to the current alpha and
        // duration to 300 ms; the reply comes when the animation ends.
        frame.animate().translationX(dp(a, "x")).translationY(dp(a, "y"))
                .alpha((float) a.optDouble("alpha", frame.getAlpha()))
                .setDuration(a.optLong("duration", 300))
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        done(statusId);
                    }
                });
    }

    public void bringFrameToFront(String args, String statusId) {
        frame(json(args)).bringToFront();
        // Redraws the container so the new child order shows.
        window().getContainer().invalidate();
    }

    public void sendFrameToBack(String args, String statusId) {
        MDWebview frame = frame(json(args));
        ViewGroup container = window().getContainer();
        container.removeView(frame);
        // Re-adding at index 1 keeps whatever child sits at index 0 below the frame and puts the
        // frame under everything else.
        container.addView(frame, 1);
    }

    public void closeFrame(String args, String statusId) {
        MDWebview frame = frame(json(args));
        // Removed from the map and the container before release, so no later lookup returns a
        // released page.
        window().getFrames().remove(frame.getFrameName());
        window().getContainer().removeView(frame);
        frame.release();
    }

    /** frame 组的页面 */
    public static class FrameGroupAdapter extends PagerAdapter {
        /**
         * Pages stay in this list for the life of the group, even while the pager has detached
         * them, so a page swiped back into view keeps its loaded state.
         */
        public final List<MDWebview> pages = new ArrayList<>();

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page view is its own key object, matching what instantiateItem returns.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    public void openFrameGroup(String args, final String statusId) {
        JSONObject a = json(args);
        final String name = need(a, "name");
        // Group names must be unique within the window; reopening an open group throws instead of
        // replacing it.
        if (window().getFrameGroups().containsKey(name)) throw new IllegalArgumentException("frame组" + name + "已打开");
        JSONArray frames = a.optJSONArray("frames");
        if (frames == null || frames.length() == 0) throw new IllegalArgumentException("缺少参数: frames");
        FrameGroupAdapter adapter = new FrameGroupAdapter();
        // Each entry of frames needs its own name and url, as newPage requires both.
        for (int i = 0; i < frames.length(); i++) adapter.pages.add(newPage(frames.optJSONObject(i)));
        ViewPager group = new ViewPager(mContext);
        group.setAdapter(adapter);
        // The start index, 0 by default, is set before the page listener is added, so the first
        // selection is answered once by the explicit reply at the end and not also by the
        // listener.
        group.setCurrentItem(a.optInt("index"), false);
        group.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Every later page change answers the same statusId again with the new index.
                answer(statusId, obj("name", name, "index", position), null);
            }
        });
        window().getFrameGroups().put(name, group);
        window().getContainer().addView(group, rect(a));
        answer(statusId, obj("name", name, "index", group.getCurrentItem()), null);
    }

    public void closeFrameGroup(String args, String statusId) {
        ViewPager group = frameGroup(json(args));
        // Removed by value, since the looked-up group object is what the map holds.
        window().getFrameGroups().values().remove(group);
        window().getContainer().removeView(group);
        // Every page is released, not only those currently attached.
        for (MDWebview page : ((FrameGroupAdapter) group.getAdapter()).pages) page.release();
    }

    public void setFrameGroupIndex(String args, String statusId) {
        JSONObject a = json(args);
        // The index arrives as text from need and is parsed; text that is not an integer throws
        // NumberFormatException.
        frameGroup(a).setCurrentItem(Integer.parseInt(need(a, "index")));
    }

    public void setFrameGroupAttr(String args, String statusId) {
        JSONObject a = json(args);
        applyAttr(frameGroup(a), a);
        done(statusId);
    }

    // ---------- 页面间事件 ----------

    public void addEventListener(String args, String statusId) {
        // Entries are {page, name, statusId}; a page may register the same name more than once,
        // and each registration is called on every matching event.
        eventListeners.add(new Object[]{mWebview, need(json(args), "name"), statusId});
    }

    public void sendEvent(String args, String statusId) {
        JSONObject a = json(args);
        String name = need(a, "name");
        String event = obj("name", name, "extra", a.opt("extra"));
        // Every page in every window registered for the name receives {"name", "extra"} through
        // its own webview and statusId, including the sender if it listens; the sender gets no
        // separate reply.
        for (Object[] listener : eventListeners) {
            if (name.equals(listener[1]) && listener[2] != null) {
                ((MDWebview) listener[0]).callByMDNativie((String) listener[2], event, null);
            }
        }
    }

    public void removeEventListener(String args, String statusId) {
        String name = need(json(args), "name");
        for (Object[] listener : eventListeners) {
            // CopyOnWriteArrayList iterates over a snapshot, so removing entries inside the loop
            // does not throw ConcurrentModificationException.
            if (listener[0] == mWebview && name.equals(listener[1])) eventListeners.remove(listener);
        }
    }

    public String getEventList(String args, String statusId) {
        // A set, so a name registered several times is listed once; only this page's listeners
        // count.
        Set<Object> names = new HashSet<>();
        for (Object[] listener : eventListeners) {
            if (listener[0] == mWebview) names.add(listener[1]);
        }
        return obj("events", names);
    }

    // ---------- 对话框 ----------

    public void toast(String args, String statusId) {
        Toast.makeText(mContext, need(json(args), "msg"), Toast.LENGTH_SHORT).show();
    }

    /** 按钮依次为 buttons[0..2]（没有时用 defaults），按下时回答 buttonIndex（从 1 起）和输入框的 text */
    private void dialog(JSONObject a, String[] defaults, final EditText input, final String statusId) {
        // Not cancelable, so the dialog closes only through a button and every close produces an
        // answer.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setCancelable(false)
                .setTitle(opt(a, "title")).setMessage(opt(a, "msg"));
        if (input != null) builder.setView(input);
        // buttons may be one string or an array; only the first three are used, as positive,
        // negative and neutral, so with ["OK","No","Later"] pressing Later answers buttonIndex 3.
        List<String> buttons = a.has("buttons") ? list(a, "buttons") : Arrays.asList(defaults);
        for (int i = 0; i < buttons.size() && i < 3; i++) {
            final int index = i + 1;
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // text is left out of the reply when there is no input field, since obj drops
                    // null values.
                    answer(statusId, obj("buttonIndex", index, "text", input == null ? null : input.getText().toString()), null);
                }
            };
            if (i == 0) builder.setPositiveButton(buttons.get(i), listener);
            else if (i == 1) builder.setNegativeButton(buttons.get(i), listener);
            else builder.setNeutralButton(buttons.get(i), listener);
        }
        builder.show();
    }

    public void alert(String args, String statusId) {
        dialog(json(args), new String[]{"确定"}, null, statusId);
    }

    public void confirm(String args, String statusId) {
        dialog(json(args), new String[]{"确定", "取消"}, null, statusId);
    }

    public void prompt(String args, String statusId) {
        JSONObject a = json(args);
        EditText input = new EditText(mContext);
        // opt gives null when text is missing, leaving the field empty.
        input.setText(opt(a, "text"));
        dialog(a, new String[]{"确定", "取消"}, input, statusId);
    }

    public void permissionAlert(String args, String statusId) {
        JSONObject a = json(args);
        // msg defaults to empty text through optString.
        showPermissionDialog(need(a, "name"), a.optString("msg"), statusId);
    }

    /** 回答按显示顺序的 buttonIndex（从 1 起）：destructiveTitle、items、cancelTitle */
    public void actionSheet(String args, final String statusId) {
        JSONObject a = json(args);
        final ArrayList<String> items = a.has("items") ? list(a, "items") : null;
        // Numbering shifts by one when a destructive button exists: with a destructive title and 3
        // items, destructive answers 1 and cancel answers 2 + 3 = 5; without one, cancel answers 1
        // + 3 = 4.
        final int first = a.isNull("destructiveTitle") ? 1 : 2;
        // The context must be a FragmentActivity to reach its support fragment manager.
        ActionSheetFragment.build(((FragmentActivity) mContext).getSupportFragmentManager())
                .setContext(mContext)
                .setTitle(opt(a, "title"))
                .setCancelTitle(opt(a, "cancelTitle"))
                .setDestructiveTitle(opt(a, "destructiveTitle"))
                .setItems(items)
                .setOnItemClickListener2(new ActionSheetFragment.ItemClickListener() {
                    @Override
                    public void onItemClick2(int id) {
                        answer(statusId, obj("buttonIndex", first + id), null);
                    }
                })
                .setOnDestructiveListener2(new ActionSheetFragment.DestructiveListener() {
                    @Override
                    public void onDestructive() {
                        answer(statusId, obj("buttonIndex", 1), null);
                    }
                })
                .setOnCancelListener2(new ActionSheetFragment.CancelListener() {
                    @Override
                    public void onCancel() {
                        answer(statusId, obj("buttonIndex", first + (items == null ? 0 : items.size())), null);
                    }
                })
                .show2();
    }

    public void showProgress(String args, String statusId) {
        JSONObject a = json(args);
        // Any earlier dialog is dismissed first, so at most one is open and progress refers to it;
        // the new one is indeterminate and not cancelable.
        hideProgress(null, null);
        progress = ProgressDialog.show(mContext, opt(a, "title"), opt(a, "msg"), true, false);
    }

    public void hideProgress(String args, String statusId) {
        if (progress != null) progress.dismiss();
        progress = null;
    }

    public void openPicker(String args, final String statusId) {
        // type defaults to date; each picker opens at the current date or time.
        String type = json(args).optString("type", "date");
        Calendar now = Calendar.getInstance();
        if ("time".equals(type)) {
            // A 24-hour picker, so hour is answered in 0..23.
            new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(android.widget.TimePicker view, int hour, int minute) {
                    answer(statusId, obj("hour", hour, "minute", minute), null);
                }
            }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show();
        } else if ("date".equals(type)) {
            new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(android.widget.DatePicker view, int year, int month, int day) {
                    // DatePicker months are 0-based, so March is answered as month 3 after adding
                    // 1.
                    answer(statusId, obj("year", year, "month", month + 1, "day", day), null);
                }
            }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
        } else {
            throw new IllegalArgumentException("type 只能是 date 或 time");
        }
    }

    // ---------- 网络 ----------

    private HttpURLConnection connect(String key, String url, int timeoutSeconds) throws IOException {
        // Timeouts are given in seconds, so 30 becomes 30000 ms for both connect and read. The
        // connection is registered under key before any network use, so cancel can disconnect it
        // while it connects or reads.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeoutSeconds * 1000);
        connection.setReadTimeout(timeoutSeconds * 1000);
        requests.put(key, connection);
        return connection;
    }

    /** 有回应时回答 status、headers、body；连不上、超时或被取消时回答错误 */
    public void ajax(String args, final String statusId) {
        final JSONObject a = json(args);
        final String url = need(a, "url");
        // tag defaults to the url, so a request sent without tag is cancelled by passing its url
        // as tag.
        final String tag = a.optString("tag", url);
        background(statusId, "请求失败: ", new Job() {
            @Override
            public void run() throws Exception {
                try {
                    HttpURLConnection c = connect(tag, url, a.optInt("timeout", 30));
                    // method is upper-cased, so "post" works too.
                    c.setRequestMethod(a.optString("method", "GET").toUpperCase());
                    JSONObject headers = a.optJSONObject("headers");
                    for (Iterator<String> it = headers == null ? null : headers.keys(); it != null && it.hasNext(); ) {
                        String key = it.next();
                        c.setRequestProperty(key, headers.optString(key));
                    }
                    // A data value gives the request a body, written as UTF-8 text; non-string
                    // JSON values are sent as their text form.
                    if (!a.isNull("data")) {
                        c.setDoOutput(true);
                        OutputStream out = c.getOutputStream();
                        out.write(a.optString("data").getBytes("UTF-8"));
                        out.close();
                    }
                    int status = c.getResponseCode();
                    // Error statuses read the error stream, because HttpURLConnection throws from
                    // getInputStream for them; the error stream can be null, leaving the body
                    // empty.
                    InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    if (in != null) copy(in, body);
                    Map<String, String> received = new LinkedHashMap<>();
                    for (String key : c.getHeaderFields().keySet()) {
                        // The status line comes back under a null key and is skipped.
                        if (key != null) received.put(key, c.getHeaderField(key));
                    }
                    // The whole body is decoded as UTF-8 and sent in one reply, whatever the
                    // status code.
                    answer(statusId, obj("status", status, "headers", received, "body", body.toString("UTF-8")), null);
                } finally {
                    // Runs on success and failure alike, so the tag is freed when the request
                    // ends.
                    requests.remove(tag);
                }
            }
        });
    }

    private void cancel(String key) {
        // Removing before disconnecting lets download notice the missing key and treat the
        // transfer as cancelled.
        HttpURLConnection connection = requests.remove(key);
        if (connection == null) throw new IllegalArgumentException("没有进行中的请求: " + key);
        connection.disconnect();
    }

    public void cancelAjax(String args, String statusId) {
        cancel(need(json(args), "tag"));
    }

    /** 下载中回答 state 0 和 percent，完成时回答 state 1 和 savePath */
    public void download(String args, final String statusId) {
        JSONObject a = json(args);
        final String url = need(a, "url");
        String savePath = opt(a, "savePath");
        final File target = mkParent(savePath != null ? file(savePath)
                : new File(mContext.getFilesDir(), "download/" + Uri.parse(url).getLastPathSegment()));
        background(statusId, "下载失败: ", new Job() {
            @Override
            public void run() throws Exception {
                try {
                    // Download keys carry a dl: prefix, so they never clash with an ajax whose tag
                    // is the same url.
                    HttpURLConnection c = connect("dl:" + url, url, 30);
                    if (c.getResponseCode() >= 400) throw new IOException("HTTP " + c.getResponseCode());
                    // getContentLength gives -1 when the server sends no length.
                    long total = c.getContentLength();
                    InputStream in = c.getInputStream();
                    OutputStream out = new FileOutputStream(target);
                    try {
                        byte[] buffer = new byte[8192];
                        long got = 0;
                        int percent = -1;
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                            got += n;
                            // Percent is reported only when it changes and stays below 100: with
                            // total 10000 and 8192 bytes read, now is 81. An unknown length keeps
                            // now at 0, so a single 0 answer is sent, and 100 appears only in the
                            // final state 1 reply.
                            int now = total > 0 ? (int) (got * 100 / total) : 0;
                            if (now != percent && now < 100) {
                                percent = now;
                                answer(statusId, obj("state", 0, "percent", percent), null);
                            }
                        }
                    } finally {
                        in.close();
                        out.close();
                    }
                    // cancelDownload removes the key, so a transfer that still reached the end is
                    // reported as cancelled.
                    if (!requests.containsKey("dl:" + url)) throw new IOException("已取消");
                    answer(statusId, obj("state", 1, "percent", 100, "savePath", target.getAbsolutePath()), null);
                } catch (Exception e) {
                    // Any failure, cancellation included, deletes the partial file and rethrows,
                    // so background answers with the download-failed prefix plus the reason.
                    target.delete();
                    throw e;
                } finally {
                    requests.remove("dl:" + url);
                }
            }
        });
    }

    public void cancelDownload(String args, String statusId) {
        cancel("dl:" + need(json(args), "url"));
    }

    // ---------- 偏好与数据库 ----------

    public String setPrefs(String args, String statusId) {
        JSONObject a = json(args);
        // value is required and both are stored as text; apply writes to disk later, but the new
        // value is readable at once. The result is returned directly instead of through the
        // callback.
        prefs().edit().putString(need(a, "key"), need(a, "value")).apply();
        return obj("status", true);
    }

    public String getPrefs(String args, String statusId) {
        // Returns the stored text, or null when the key was never set.
        return prefs().getString(need(json(args), "key"), null);
    }

    public void removePrefs(String args, String statusId) {
        prefs().edit().remove(need(json(args), "key")).apply();
        done(statusId);
    }

    private static SQLiteDatabase database(JSONObject a) {
        String name = need(a, "name");
        SQLiteDatabase db = databases.get(name);
        if (db == null) throw new IllegalArgumentException("没有打开名为" + name + "的数据库");
        return db;
    }

    /** name 为数据库名，path 可指定文件（默认在应用的数据库目录） */
    public String openDatabase(String args, String statusId) {
        JSONObject a = json(args);
        String name = need(a, "name");
        // Opening a name that is already open does nothing: the existing handle is kept and path
        // is ignored. Handles are static, so every page shares them by name.
        if (!databases.containsKey(name)) {
            String path = opt(a, "path");
            // The default file is the app's database path for name, so name notes opens
            // databases/notes.
            File file = mkParent(path != null ? file(path) : mContext.getDatabasePath(name));
            databases.put(name, SQLiteDatabase.openOrCreateDatabase(file, null));
        }
        return obj("status", true);
    }

    public void openDatabaseAsyn(String args, String statusId) {
        // Same work as openDatabase, with the result sent through the callback.
        answer(statusId, openDatabase(args, statusId), null);
    }

    public String closeDatabase(String args, String statusId) {
        JSONObject a = json(args);
        // Closed before removal; an unknown name throws before anything is removed.
        database(a).close();
        databases.remove(need(a, "name"));
        return obj("status", true);
    }

    public void closeDatabaseAsyn(String args, String statusId) {
        answer(statusId, closeDatabase(args, statusId), null);
    }

    /** operation: begin、commit、rollback */
    public String transaction(String args, String statusId) {
        JSONObject a = json(args);
        SQLiteDatabase db = database(a);
        String operation = need(a, "operation");
        // rollback ends the transaction without marking it successful, so its changes are
        // discarded. SQLiteDatabase ties a transaction to the thread that began it, so begin and
        // its commit or rollback must arrive on the same thread.
        if ("begin".equals(operation)) {
            db.beginTransaction();
        } else if ("commit".equals(operation)) {
            db.setTransactionSuccessful();
            db.endTransaction();
        } else if ("rollback".equals(operation)) {
            db.endTransaction();
        } else {
            throw new IllegalArgumentException("operation 只能是 begin、commit 或 rollback");
        }
        return obj("status", true);
    }

    public String executeSql(String args, String statusId) {
        JSONObject a = json(args);
        // One statement without bind arguments; result rows, if any, are discarded.
        database(a).execSQL(need(a, "sql"));
        return obj("status", true);
    }

    /** 回答 data：每行一个对象（列名 -> 值） */
    public String selectSql(String args, String statusId) {
        JSONObject a = json(args);
        Cursor cursor = database(a).rawQuery(need(a, "sql"), null);
        List<Map<String, Object>> rows = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    int type = cursor.getType(i);
                    // Values keep their SQLite type: INTEGER as long, FLOAT as double, BLOB as
                    // Base64 text without line breaks, and NULL as JSONObject.NULL so the column
                    // stays in the row instead of being dropped. A row with id 1 and a NULL name
                    // becomes {"id":1,"name":null}.
                    row.put(cursor.getColumnName(i), type == Cursor.FIELD_TYPE_INTEGER ? cursor.getLong(i)
                            : type == Cursor.FIELD_TYPE_FLOAT ? cursor.getDouble(i)
                            : type == Cursor.FIELD_TYPE_BLOB ? Base64.encodeToString(cursor.getBlob(i), Base64.NO_WRAP)
                            : type == Cursor.FIELD_TYPE_NULL ? JSONObject.NULL : cursor.getString(i));
                }
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return obj("status", true, "data", rows);
    }

    // ---------- 设备与系统 ----------

    public String deviceId(String args, String statusId) {
        // Returned directly as plain text, not as JSON.
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** 首次调用时生成并保存的 UUID */
    public String getDeviceByUUId(String args, String statusId) {
        // Locking the class keeps two pages from each generating a different id on first use;
        // commit writes synchronously, so the value is saved before the lock is released.
        synchronized (JSBridge.class) {
            String uuid = prefs().getString("uuid", null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                prefs().edit().putString("uuid", uuid).commit();
            }
            return uuid;
        }
    }

    public String devices(String args, String statusId) {
        return obj("model", Build.MODEL, "brand", Build.BRAND, "manufacturer", Build.MANUFACTURER,
                "systemVersion", Build.VERSION.RELEASE, "sdk", Build.VERSION.SDK_INT,
                "screenWidth", MDNativeUtils.getScreenWidth(mContext), "screenHeight", MDNativeUtils.getScreenHeight(mContext));
    }

    public String isDeveloperModel(String args, String statusId) {
        // Returned as the text true or false; an absent setting counts as 0, which is false.
        return String.valueOf(Settings.Global.getInt(mContext.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0);
    }

    public String isAdbEnable(String args, String statusId) {
        return String.valueOf(Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0);
    }

    public String locationServicesEnabled(String args, String statusId) {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // True when either the GPS or the network provider is enabled.
        return obj("status", lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public void getApn(String args, String statusId) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network, info is null and apn is left out of the reply.
        answer(statusId, obj("type", MDNativeUtils.getConnectionType(mContext), "apn", info == null ? null : info.getExtraInfo()), null);
    }

    public void getSystemFilePath(String args, String statusId) {
        File external = mContext.getExternalFilesDir(null);
        // external is left out when the external files directory is unavailable.
        answer(statusId, obj("files", mContext.getFilesDir().getAbsolutePath(), "cache", mContext.getCacheDir().getAbsolutePath(),
                "external", external == null ? null : external.getAbsolutePath()), null);
    }

    public String getSchemeURLRealPath(String args, String statusId) {
        return MDModlueUtil.getRealFilePath(need(json(args), "path"), mContext);
    }

    private Set<String> notRequired() {
        // The set returned by getStringSet must not be modified, so writers copy it first, as
        // setNotRequireApiPermiss does.
        return prefs().getStringSet("notRequire", new HashSet<String>());
    }

    /** 回答 granted、denied 两个权限列表 */
    public void checkApiPermiss(String args, String statusId) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        // Each permission lands in exactly one list; one string is accepted as well as an array.
        for (String permission : list(json(args), "permissions")) {
            (ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED ? granted : denied).add(permission);
        }
        answer(statusId, obj("granted", granted, "denied", denied), null);
    }

    /** 申请权限（setNotRequireApiPermiss 记下的不再申请，算作未授予），回答 status 和 denied */
    public void requireApiPermiss(String args, final String statusId) {
        final List<String> skipped = new ArrayList<>();
        List<String> asked = new ArrayList<>();
        // Permissions stored by setNotRequireApiPermiss are never requested and count as denied:
        // asking for CAMERA and ACCESS_FINE_LOCATION with the latter stored gives, once CAMERA is
        // granted, status false and denied [ACCESS_FINE_LOCATION].
        for (String permission : list(json(args), "permissions")) {
            (notRequired().contains(permission) ? skipped : asked).add(permission);
        }
        setPermiss(asked.toArray(new String[0]), new PermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                // status is true only when nothing was skipped and every requested permission was
                // granted.
                answer(statusId, obj("status", skipped.isEmpty(), "denied", skipped), null);
            }

            @Override
            public void onPermissionDenied(String[] deniedPermissions) {
                skipped.addAll(Arrays.asList(deniedPermissions));
                answer(statusId, obj("status", false, "denied", skipped), null);
            }
        });
    }

    public String setNotRequireApiPermiss(String args, String statusId) {
        // Adds to the stored set; nothing here ever removes a permission from it.
        Set<String> permissions = new HashSet<>(notRequired());
        permissions.addAll(list(json(args), "permissions"));
        prefs().edit().putStringSet("notRequire", permissions).apply();
        return obj("status", true);
    }

    public void forwardToSettings(String args, String statusId) {
        openAppSettings();
    }

    /** style: dark（深色文字）或 light；color: 状态栏颜色 */
    public void setStatusBarStyle(String args, String statusId) {
        JSONObject a = json(args);
        Window win = window().getWindow();
        if (!a.isNull("color")) win.setStatusBarColor(Color.parseColor(a.optString("color")));
        // dark sets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which draws dark icons on a light bar; the
        // flag exists from API 23, so older systems only get the colour. Other visibility flags
        // are kept by or-ing into and masking the current value.
        if (!a.isNull("style") && Build.VERSION.SDK_INT >= 23) {
            View decor = win.getDecorView();
            int flags = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility("dark".equals(a.optString("style")) ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        done(statusId);
    }

    /** value: 0..1，-1 跟随系统 */
    public void setBrightness(String args, String statusId) {
        Window win = window().getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        // Parsed from text: 0.5 is half brightness and -1 hands control back to the system; only
        // this window is affected.
        params.screenBrightness = Float.parseFloat(need(json(args), "value"));
        win.setAttributes(params);
        done(statusId);
    }

    public void closeKeyboard(String args, String statusId) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = window().getCurrentFocus();
        // Uses the focused view's window token, or the webview's when nothing has focus.
        imm.hideSoftInputFromWindow((focus != null ? focus : mWebview).getWindowToken(), 0);
    }

    public void setWebviewJSStatus(String args, String statusId) {
        // enabled defaults to true, so a call without arguments turns JavaScript back on.
        mWebview.getSettings().setJavaScriptEnabled(json(args).optBoolean("enabled", true));
    }

    public void cleanCookie(String args, final String statusId) {
        CookieManager.getInstance().removeAllCookies(new android.webkit.ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean removed) {
                // removed is true when any cookie was deleted.
                answer(statusId, obj("status", removed), null);
            }
        });
    }

    public void startMethodTracing(String args, String statusId) {
        String path = opt(json(args), "path");
        // The default file is files/trace/md.trace; a path without the .trace ending gets it
        // appended, so x/run becomes x/run.trace, and traceFile keeps that final path for
        // stopMethodTracing.
        traceFile = mkParent(path != null ? file(path) : new File(mContext.getFilesDir(), "trace/md.trace")).getAbsolutePath();
        if (!traceFile.endsWith(".trace")) traceFile += ".trace";
        Debug.startMethodTracing(traceFile);
    }

    public void stopMethodTracing(String args, String statusId) {
        // Throws when this bridge started no trace.
        if (traceFile == null) throw new IllegalStateException("没有在记录");
        Debug.stopMethodTracing();
        answer(statusId, obj("path", traceFile), null);
        traceFile = null;
    }

    // ---------- 应用 ----------

    public void call(String args, String statusId) {
        // ACTION_DIAL only fills the number into the dialer; the user places the call.
        start(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + need(json(args), "number"))));
    }

    public void sms(String args, String statusId) {
        JSONObject a = json(args);
        // text goes in the sms_body extra and may be null.
        start(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + need(a, "number"))).putExtra("sms_body", opt(a, "text")));
    }

    public void mail(String args, String statusId) {
        JSONObject a = json(args);
        // Recipients go in EXTRA_EMAIL because the mailto: address itself is empty; to may be one
        // address or an array.
        start(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, list(a, "to").toArray(new String[0]))
                .putExtra(Intent.EXTRA_SUBJECT, opt(a, "subject"))
                .putExtra(Intent.EXTRA_TEXT, opt(a, "text")));
    }

    public void installApp(String args, String statusId) {
        start(new Intent(Intent.ACTION_VIEW).setDataAndType(shareUri(need(json(args), "path")), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** package 为应用包名，有 url 时以它打开 */
    public void openApp(String args, String statusId) {
        JSONObject a = json(args);
        String pkg = need(a, "package");
        // Without url the package's launch intent is used, which is null when the app is not
        // installed or has no launcher entry; with url an ACTION_VIEW limited to that package is
        // sent.
        Intent intent = a.isNull("url") ? mContext.getPackageManager().getLaunchIntentForPackage(pkg)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(a.optString("url"))).setPackage(pkg);
        if (intent == null) throw new IllegalArgumentException("没有安装应用: " + pkg);
        start(intent);
    }

    public String appIsInstalled(String args, String statusId) {
        try {
            // Installation is checked by lookup: NameNotFoundException means not installed.
            mContext.getPackageManager().getPackageInfo(need(json(args), "package"), 0);
            return obj("status", true);
        } catch (PackageManager.NameNotFoundException e) {
            return obj("status", false);
        }
    }

    public void rebootApp(String args, String statusId) {
        // The launch intent is read before the windows close, and it is started from the
        // application context because the calling activity is finishing; NEW_TASK with CLEAR_TASK
        // clears the task it lands in.
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        closeApp(null, null);
        mContext.getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    public void moveTaskToBack(String args, String statusId) {
        // true lets any activity of the task, not just its root, move the task back.
        window().moveTaskToBack(true);
    }

    public void closeApp(String args, String statusId) {
        // Finishes every window listed in MDMainActivity.windows.
        for (MDMainActivity window : MDMainActivity.windows) window.finish();
    }

    /** 打开本应用的应用得到的结果：code（默认 RESULT_OK）和 data */
    public void setAppResult(String args, String statusId) {
        JSONObject a = json(args);
        // Sets the result of the calling window only; code defaults to RESULT_OK, and data, if
        // present, travels in the data extra as text.
        window().setResult(a.optInt("code", Activity.RESULT_OK), new Intent().putExtra("data", opt(a, "data")));
    }

    public void saveSplash(final String args, final String statusId) {
        final String path = need(json(args), "path");
        background(statusId, "保存失败: ", new Job() {
            @Override
            public void run() throws Exception {
                // Copies whatever path points at into files/splash, replacing an earlier splash.
                copy(MDModlueUtil.openStream(path, mContext), new FileOutputStream(new File(mContext.getFilesDir(), SPLASH)));
                done(statusId);
            }
        });
    }

    public void getAppIcon(String args, String statusId) {
        Drawable icon = mContext.getApplicationInfo().loadIcon(mContext.getPackageManager());
        // Some drawables report -1 for their size; Math.max keeps the bitmap at least 1x1, because
        // createBitmap rejects a zero or negative size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Sent as a data URL, so a page can use it directly as an image source.
        answer(statusId, obj("icon", "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)), null);
    }

    private NotificationManager notificationManager() {
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels are required from API 26; creating one that already exists with the same values
        // does nothing, so this can run on every call.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        return nm;
    }

    private NotificationCompat.Builder notification(int id, String title, String text) {
        Intent open = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        // FLAG_IMMUTABLE exists from API 23 and is added there; the request code is the
        // notification id, so each notification gets its own PendingIntent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        return new NotificationCompat.Builder(mContext, CHANNEL)
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title).setContentText(text).setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(mContext, id, open, flags));
    }

    /** count 为 0 时去掉角标 */
    public void setAppIconBadge(String args, String statusId) {
        // count arrives as text and is parsed; 0 or less cancels the badge notification.
        int count = Integer.parseInt(need(json(args), "count"));
        if (count <= 0) {
            notificationManager().cancel(BADGE_ID);
        } else {
            // The badge is an ordinary notification titled with the app label, showing the count
            // both as text and through setNumber.
            notificationManager().notify(BADGE_ID, notification(BADGE_ID, mContext.getApplicationInfo()
                    .loadLabel(mContext.getPackageManager()).toString(), String.valueOf(count)).setNumber(count).build());
        }
        done(statusId);
    }

    /** 回答通知的 id（没给时生成） */
    public String sendLocalNotification(String args, String statusId) {
        JSONObject a = json(args);
        // Without id, the low 31 bits of elapsedRealtime give a non-negative int. Posting with an
        // id already in use replaces that notification.
        int id = a.optInt("id", (int) (SystemClock.elapsedRealtime() & 0x7fffffff));
        notificationManager().notify(id, notification(id, need(a, "title"), opt(a, "text")).build());
        return obj("id", id);
    }

    public void cancelLocalNotification(String args, String statusId) {
        JSONObject a = json(args);
        // Without id every notification of the app is cancelled, the badge included.
        if (a.isNull("id")) notificationManager().cancelAll();
        else notificationManager().cancel(a.optInt("id"));
    }

    /** 把 path 的 zip 解到 savePath（默认 zip 旁同名目录） */
    public void unZip(String args, final String statusId) {
        JSONObject a = json(args);
        final String path = need(a, "path");
        String savePath = opt(a, "savePath");
        // The default target is the zip path minus a trailing .zip, so files/a.zip extracts into
        // files/a.
        final File dir = savePath != null ? file(savePath) : new File(file(path).getPath().replaceAll("\\.zip$", ""));
        background(statusId, "解压失败: ", new Job() {
            @Override
            public void run() throws Exception {
                ZipInputStream zip = new ZipInputStream(MDModlueUtil.openStream(path, mContext));
                try {
                    // Each entry is written to dir joined with its name; directory entries only
                    // create folders, and file entries get their parents created first, since a
                    // zip may list a file before its folder.
                    for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                        File out = new File(dir, entry.getName());
                        if (entry.isDirectory()) {
                            out.mkdirs();
                            continue;
                        }
                        OutputStream stream = new FileOutputStream(mkParent(out));
                        byte[] buffer = new byte[8192];
                        // zip.read returns -1 at the end of the current entry, not of the whole
                        // archive.
                        for (int n; (n = zip.read(buffer)) != -1; ) stream.write(buffer, 0, n);
                        stream.close();
                    }
                } finally {
                    zip.close();
                }
                answer(statusId, obj("savePath", dir.getAbsolutePath()), null);
            }
        });
    }

    // ---------- 定位 ----------

    /** 每次位置更新都回答 latitude、longitude、accuracy、time */
    public void startLocation(String args, final String statusId) {
        JSONObject a = json(args);
        // minTime defaults to 1000 ms and minDistance to 0 m, so updates arrive at most about once
        // a second.
        final long minTime = a.optLong("minTime", 1000);
        final float minDistance = (float) a.optDouble("minDistance", 0);
        setPermiss(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new PermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                // true limits the choice to enabled providers, so null means none is on.
                String provider = lm.getBestProvider(new Criteria(), true);
                if (provider == null) {
                    answer(statusId, null, "定位服务未开启");
                    return;
                }
                // Any earlier listener of this bridge is removed first, so only one stream of
                // updates reaches the page.
                stopUpdates();
                locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // Every update answers the same statusId again, until stopLocation or
                        // clean.
                        answer(statusId, obj("latitude", location.getLatitude(), "longitude", location.getLongitude(),
                                "accuracy", location.getAccuracy(), "time", location.getTime()), null);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
                try {
                    // Updates are delivered on the main looper whatever thread made the request.
                    lm.requestLocationUpdates(provider, minTime, minDistance, locationListener, Looper.getMainLooper());
                } catch (SecurityException e) {
                    // requestLocationUpdates can still throw SecurityException here; it is
                    // answered as an error instead of being thrown.
                    answer(statusId, null, e.getMessage());
                }
            }

            @Override
            public void onPermissionDenied(String[] deniedPermissions) {
                answer(statusId, null, "未授予定位权限");
            }
        });
    }

    private void stopUpdates() {
        if (locationListener != null) {
            ((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        }
        locationListener = null;
    }

    public void stopLocation(String args, String statusId) {
        stopUpdates();
        done(statusId);
    }

    /** 按 latitude、longitude 回答 address、country、province、city、district、street */
    public void getAddress(String args, final String statusId) {
        JSONObject a = json(args);
        // Coordinates arrive as text and are parsed; a non-number throws before any work starts.
        final double latitude = Double.parseDouble(need(a, "latitude"));
        final double longitude = Double.parseDouble(need(a, "longitude"));
        background(statusId, "获取地址失败: ", new Job() {
            @Override
            public void run() throws Exception {
                // Geocoding can block, hence the background thread; only the first match is used,
                // and getFromLocation throws IOException when no geocoder service is available.
                List<Address> found = new Geocoder(mContext).getFromLocation(latitude, longitude, 1);
                if (found == null || found.isEmpty()) throw new IOException("没有找到地址");
                Address address = found.get(0);
                answer(statusId, obj("address", address.getAddressLine(0), "country", address.getCountryName(),
                        "province", address.getAdminArea(), "city", address.getLocality(),
                        "district", address.getSubLocality(), "street", address.getThoroughfare()), null);
            }
        });
    }

    // ---------- 媒体 ----------

    /** source: camera 或 album；type: image 或 video；回答保存到应用目录的 path */
    public void getMedia(String args, final String statusId) {
        JSONObject a = json(args);
        // type defaults to image and source to album; any type other than video counts as image.
        final boolean video = "video".equals(a.optString("type", "image"));
        mediaStatusId = statusId;
        // The target is files/media/<millis>.mp4 or .jpg; its folder is created now so both the
        // camera and onActivityResult can write into it.
        mediaFile = mkParent(new File(mContext.getFilesDir(), "media/" + System.currentTimeMillis() + (video ? ".mp4" : ".jpg")));
        if ("camera".equals(a.optString("source", "album"))) {
            setPermiss(new String[]{Manifest.permission.CAMERA}, new PermissionUtils.OnPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    // The camera writes straight into mediaFile through the FileProvider address,
                    // hence the write grant.
                    startActivityForResult(new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE)
                            .putExtra(MediaStore.EXTRA_OUTPUT, shareUri(mediaFile.getAbsolutePath()))
                            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION), REQUEST_MEDIA);
                }

                @Override
                public void onPermissionDenied(String[] deniedPermissions) {
                    answer(statusId, null, "未授予相机权限");
                }
            });
        } else {
            // The album returns a content address in the result, which onActivityResult copies
            // into mediaFile.
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType(video ? "video/*" : "image/*"), REQUEST_MEDIA);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Results for other request codes, or arriving when no request is pending, are ignored.
        if (requestCode != REQUEST_MEDIA || mediaStatusId == null) return;
        final String statusId = mediaStatusId;
        final File target = mediaFile;
        // Cleared before anything else, so a repeated result for the same request is ignored.
        mediaStatusId = null;
        if (resultCode != Activity.RESULT_OK) {
            answer(statusId, null, "已取消");
        } else if (target.length() == 0 && data != null && data.getData() != null) {
            background(statusId, "读取失败: ", new Job() {
                @Override
                public void run() throws Exception {
                    copy(MDModlueUtil.openStream(data.getData().toString(), mContext), new FileOutputStream(target));
                    answer(statusId, obj("path", target.getAbsolutePath()), null);
                }
            });
        } else {
            // Here the file was written by the camera through EXTRA_OUTPUT.
            answer(statusId, obj("path", target.getAbsolutePath()), null);
        }
    }

    private void saveToAlbum(InputStream in, String name, String mime) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        // mime picks the collection: video types go to videos, everything else to images.
        Uri uri = mContext.getContentResolver().insert(mime.startsWith("video")
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) throw new IOException("相册不可用");
        copy(in, mContext.getContentResolver().openOutputStream(uri));
    }

    public void saveMediaToAlbum(String args, final String statusId) {
        final String path = need(json(args), "path");
        final String name = new File(path).getName();
        // The MIME type is guessed from the file name, so a.png gives image/png, falling back to
        // image/jpeg when nothing matches.
        final String mime = URLConnection.guessContentTypeFromName(name);
        background(statusId, "保存失败: ", new Job() {
            @Override
            public void run() throws Exception {
                saveToAlbum(MDModlueUtil.openStream(path, mContext), name, mime == null ? "image/jpeg" : mime);
                done(statusId);
            }
        });
    }

    /** url 可为 data:image/...;base64, 地址、网址或文件路径 */
    public void savePictureToAlbum(String args, final String statusId) {
        final String url = need(json(args), "url");
        background(statusId, "保存失败: ", new Job() {
            @Override
            public void run() throws Exception {
                // Album entries are named md_ plus the current millis.
                String name = "md_" + System.currentTimeMillis();
                if (url.startsWith("data:")) {
                    // For data:image/png;base64,iVBO... the MIME type is the text between data:
                    // and the first ';', here image/png, and the bytes are the Base64 after the
                    // first comma.
                    String mime = url.substring(5, url.indexOf(';'));
                    byte[] bytes = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
                    saveToAlbum(new java.io.ByteArrayInputStream(bytes), name, mime);
                } else {
                    String mime = URLConnection.guessContentTypeFromName(url);
                    saveToAlbum(MDModlueUtil.openStream(url, mContext), name, mime == null ? "image/jpeg" : mime);
                }
                done(statusId);
            }
        });
    }

    public void startRecord(String args, final String statusId) {
        final String path = opt(json(args), "path");
        setPermiss(new String[]{Manifest.permission.RECORD_AUDIO}, new PermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                attempt(statusId, "录音失败: ", new Job() {
                    @Override
                    public void run() throws Exception {
                        // Any earlier recorder is released first, so a second start replaces the
                        // recording.
                        releaseRecorder();
                        // The default file is files/record/<millis>.m4a.
                        recordFile = mkParent(path != null ? file(path)
                                : new File(mContext.getFilesDir(), "record/" + System.currentTimeMillis() + ".m4a"));
                        recorder = new MediaRecorder();
                        // MediaRecorder needs this order: source, format, encoder, output file,
                        // prepare, start; calls out of order throw IllegalStateException, which
                        // attempt turns into an error answer.
                        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        recorder.setOutputFile(recordFile.getAbsolutePath());
                        recorder.prepare();
                        recorder.start();
                        recordStart = SystemClock.elapsedRealtime();
                        done(statusId);
                    }
                });
            }

            @Override
            public void onPermissionDenied(String[] deniedPermissions) {
                answer(statusId, null, "未授予录音权限");
            }
        });
    }

    private void releaseRecorder() {
        if (recorder != null) recorder.release();
        recorder = null;
    }

    /** 回答 path 和录音时长 duration（秒） */
    public void stopRecord(String args, String statusId) {
        if (recorder == null) throw new IllegalStateException("没有在录音");
        // stop comes before release so the file is finalised; duration counts from recordStart, so
        // 2500 ms answers 2.5.
        recorder.stop();
        releaseRecorder();
        answer(statusId, obj("path", recordFile.getAbsolutePath(),
                "duration", (SystemClock.elapsedRealtime() - recordStart) / 1000.0), null);
    }

    /** 播放 path（文件或网址），播完时回答 */
    public void startPlay(String args, final String statusId) {
        // Resolved before playback, so local scheme paths and web addresses both work as data
        // sources.
        final String path = MDModlueUtil.getRealFilePath(need(json(args), "path"), mContext);
        attempt(statusId, "播放失败: ", new Job() {
            @Override
            public void run() throws Exception {
                // Only one player per bridge; a new start stops the old sound.
                releasePlayer();
                player = new MediaPlayer();
                player.setDataSource(path);
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        done(statusId);
                    }
                });
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        answer(statusId, null, "播放失败: " + what);
                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call the completion listener and answer success.
                        return true;
                    }
                });
                // prepareAsync keeps network sources from blocking this thread; playback starts in
                // onPrepared.
                player.prepareAsync();
            }
        });
    }

    /** mode: speaker（外放）或 earpiece（听筒） */
    public void setPlayMode(String args, String statusId) {
        boolean earpiece = "earpiece".equals(need(json(args), "mode"));
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Any mode other than earpiece counts as speaker.
        am.setMode(earpiece ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        am.setSpeakerphoneOn(!earpiece);
        done(statusId);
    }

    private void releasePlayer() {
        if (player != null) player.release();
        player = null;
    }

    public void stopPlay(String args, String statusId) {
        // Releasing the player means no completion answer follows for the old playback.
        releasePlayer();
        done(statusId);
    }

    public void openVideo(String args, String statusId) {
        // url may be a web address, passed on as is, or a local path shared through FileProvider
        // with a read grant.
        start(new Intent(Intent.ACTION_VIEW).setDataAndType(shareUri(need(json(args), "url")), "video/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    // ---------- 页面历史 ----------

    public void canGoBack(String args, String statusId) {
        // The can-go checks reply through the callback; goBack and goForward send no reply.
        answer(statusId, obj("status", mWebview.canGoBack()), null);
    }

    public void goBack(String args, String statusId) {
        mWebview.goBack();
    }

    public void canGoForward(String args, String statusId) {
        answer(statusId, obj("status", mWebview.canGoForward()), null);
    }

    public void goForward(String args, String statusId) {
        mWebview.goForward();
    }

    /** 页面关闭：去掉它的事件监听，停止定位、录音、播放和进度框 */
    @Override
    public void clean() {
        // Only this page's listeners are dropped; the snapshot iteration of CopyOnWriteArrayList
        // allows removal inside the loop. The static databases and requests are not touched, so
        // they stay open after the page closes.
        for (Object[] listener : eventListeners) {
            if (listener[0] == mWebview) eventListeners.remove(listener);
        }
        stopUpdates();
        releaseRecorder();
        releasePlayer();
        hideProgress(null, null);
    }
}
