/*
 * Serves the open and close bridge calls. open parses the images array and the start index,
 * removes any earlier overlay and adds a full-screen black ViewPager over the activity content.
 * Page events come back through callback, which sends {eventType, index} to the callback id of the
 * latest open.
 */
package com.solnoro.hybird.module.photobrowser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 图片浏览：open 在页面上盖一层图片翻页（参数 images 图片地址数组，activeIndex 先显示的序号），
 * 加载结果、点按、长按以 {eventType, index} 回到 open 的回调；close 关闭
 */
public class PhotoBrowser extends MDModule {
    private final ImageLoader mImageLoader = new ImageLoader();
    private ViewPager mViewPager;
    private String mCallbackId;

    public PhotoBrowser(Context context, MDWebview webview) {
        super(context, webview);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public void open(String params, String callbackId) {
        ArrayList<String> images = new ArrayList<>();
        int activeIndex;
        try {
            // A null params turns into the text "null", which fails to parse and, like a missing
            // images array, gets the error callback.
            JSONObject json = new JSONObject(String.valueOf(params));
            JSONArray array = json.getJSONArray("images");
            for (int i = 0; i < array.length(); i++) {
                images.add(array.getString(i));
            }
            // A missing or non-numeric activeIndex falls back to 0.
            activeIndex = json.optInt("activeIndex", 0);
        } catch (JSONException e) {
            excuteCallback(callbackId, null, "images不能为空");
            return;
        }
        // At most one overlay exists at a time, so a second open replaces the first and takes over
        // event delivery.
        close(null, null);
        mCallbackId = callbackId;
        mViewPager = new ViewPager(mContext);
        mViewPager.setBackgroundColor(Color.BLACK);
        mViewPager.setAdapter(new ImageBrowserAdapter(mContext, images, this));
        mViewPager.setCurrentItem(activeIndex);
        // The module's context must be an Activity, or this cast throws.
        ViewGroup content = (ViewGroup) ((Activity) mContext).findViewById(android.R.id.content);
        content.addView(mViewPager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void close(String params, String callbackId) {
        if (mViewPager != null) {
            ((ViewGroup) mViewPager.getParent()).removeView(mViewPager);
            mViewPager = null;
        }
    }

    /**
     * 把事件（loadImgSuccess、loadImgFail、click、longPress）和图片序号回给页面
     */
    public void callback(String eventType, int index) {
        Map<String, Object> info = new HashMap<>();
        info.put("eventType", eventType);
        info.put("index", index);
        // Sent to the last open's callback id with a null error; before any open, that id is null.
        excuteCallback(mCallbackId, MDGsonUtil.mapToJson(info), null);
    }
}
