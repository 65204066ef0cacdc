/*
 * Each instance is one app window: a FrameLayout holding its own MDWebview page, an optional
 * splash image over it, and the frames and frame groups that callers put into the maps exposed by
 * the getters. The static windows list tracks open windows in the order they were opened; onCreate
 * adds to it, onDestroy removes from it, and findWindow searches it. The activity passes activity
 * results to registered modules and permission results to PermissionUtils. When destroyed, it
 * releases every page it holds.
 */
package com.pelronor.hybird.md.engine.ui;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelronor.hybird.md.engine.bridge.JSBridge;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDWebPathUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用窗口：一个有名字的 MDWebview 页面（启动窗口名为 root，显示 config.json 的启动页；
 * openWin 打开的窗口由 Intent 的 name、url、pageParam 给出），其上可叠 frame 和 frame 组
 */
public class MDMainActivity extends FragmentActivity {
    /** 打开着的窗口，按打开的先后 */
    public static final List<MDMainActivity> windows = new ArrayList<>();
    /**
     * The window's own page; its frame name is null.
     */
    protected MDWebview mWebview;
    /**
     * "root" when the Intent has no name extra; findWindow compares against it.
     */
    private String name;
    private FrameLayout container;
    /**
     * Splash image shown over the page until removeLaunchView; null when there is none.
     */
    private View launchView;
    /**
     * Keyed by frame name in insertion order, which is the order getWebviews lists them in.
     */
    private final Map<String, MDWebview> frames = new LinkedHashMap<>();
    private final Map<String, ViewPager> frameGroups = new LinkedHashMap<>();
    /**
     * Modules registered by registerForResult; each receives every activity result.
     */
    private final List<MDModule> resultModules = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        name = intent.hasExtra("name") ? intent.getStringExtra("name") : "root";
        container = new FrameLayout(this);
        // A null frame name marks the window's own page; a null pageParam means no page parameter
        // is set after load.
        mWebview = new MDWebview(this, null, intent.getStringExtra("pageParam"));
        container.addView(mWebview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        File splash = new File(getFilesDir(), JSBridge.SPLASH);
        // The splash is shown only for a window started without a url, such as the launch window,
        // and only when the file exists in the app files directory.
        if (url == null && splash.exists()) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // decodeFile returns null for an unreadable file, which leaves the image view empty.
            image.setImageBitmap(BitmapFactory.decodeFile(splash.getPath()));
            launchView = image;
            container.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        setContentView(container);
        mWebview.loadUrl(url != null ? url : MDWebPathUtil.URL_PATH_WIDGET + MDConfigLoad.loadConfigInfo(this).content);
        // Added only after setup, so findWindow never sees a half-built window.
        windows.add(this);
    }

    /** 名为 name 的窗口中最后打开、未在关闭的一个，没有时为 null */
    public static MDMainActivity findWindow(String name) {
        // Searches from the newest entry, so the most recently opened window with that name wins.
        for (int i = windows.size() - 1; i >= 0; i--) {
            MDMainActivity window = windows.get(i);
            // isFinishing skips windows that have been told to finish but are not yet destroyed.
            if (window.name.equals(name) && !window.isFinishing()) return window;
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public MDWebview getWebview() {
        return mWebview;
    }

    public FrameLayout getContainer() {
        return container;
    }

    public Map<String, MDWebview> getFrames() {
        return frames;
    }

    public Map<String, ViewPager> getFrameGroups() {
        return frameGroups;
    }

    /** 窗口页面、frame 和 frame 组的全部页面 */
    public List<MDWebview> getWebviews() {
        // The order is the window page, then frames, then each group's pages.
        List<MDWebview> webviews = new ArrayList<>();
        webviews.add(mWebview);
        webviews.addAll(frames.values());
        for (ViewPager group : frameGroups.values()) {
            // Each group's adapter must be a JSBridge.FrameGroupAdapter, or this cast throws.
            webviews.addAll(((JSBridge.FrameGroupAdapter) group.getAdapter()).pages);
        }
        return webviews;
    }

    /** 名为 frameName 的 frame 或 frame 组页面，没有时为 null */
    public MDWebview findFrame(String frameName) {
        for (MDWebview webview : getWebviews()) {
            // Called on frameName, so a null argument throws; the window page's null frame name
            // never matches.
            if (frameName.equals(webview.getFrameName())) return webview;
        }
        return null;
    }

    /** 去掉启动图 */
    public void removeLaunchView() {
        // Safe to call again: once launchView is cleared, later calls do nothing.
        if (launchView != null) container.removeView(launchView);
        launchView = null;
    }

    /**
     * 模块请求了 Activity 结果
     */
    public void registerForResult(MDModule module) {
        // Duplicate registrations are ignored, so a module gets each result once.
        if (!resultModules.contains(module)) {
            resultModules.add(module);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Iterates over a copy, so a module may register during delivery without a
        // ConcurrentModificationException.
        for (MDModule module : new ArrayList<>(resultModules)) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionUtils matches the request code to the listener waiting on it.
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // Removed first so findWindow stops returning this window while its pages are torn down.
        windows.remove(this);
        for (MDWebview webview : getWebviews()) {
            // release cleans each page's modules and bridge, then destroys the WebView.
            webview.release();
        }
        resultModules.clear();
        super.onDestroy();
    }
}
