/*
 * Maps the page path schemes to real locations, opens them as streams, logs under one tag, and
 * reads thirdConfig sections from config.json.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public class MDModlueUtil {
    private static final String TAG = "MDModule";

    /**
     * fs:// 为应用文件目录，wgt:// 为页面目录，其它路径原样返回
     */
    public static String getRealFilePath(String path, Context context) {
        if (path == null) return null;
        if (path.startsWith("fs://")) {
            return context.getFilesDir().getAbsolutePath() + "/" + path.substring("fs://".length());
        }
        if (path.startsWith("wgt://")) {
            return MDWebPathUtil.URL_PATH_WIDGET + path.substring("wgt://".length());
        }
        return path;
    }

    /**
     * 读取 wgt://、fs://、content:、file:、http(s):// 或本机路径的内容
     */
    public static InputStream openStream(String path, Context context) throws IOException {
        // A null path throws NullPointerException at the startsWith checks below.
        String real = getRealFilePath(path, context);
        if (real.startsWith(MDWebPathUtil.URL_PATH_WIDGET)) {
            // The widget prefix is checked before file:, since it also starts with file:; its
            // remainder is opened from the assets folder widget/.
            return context.getAssets().open("widget/" + real.substring(MDWebPathUtil.URL_PATH_WIDGET.length()));
        }
        if (real.startsWith("content:") || real.startsWith("file:")) {
            return context.getContentResolver().openInputStream(Uri.parse(real));
        }
        if (real.startsWith("http:") || real.startsWith("https:")) return new URL(real).openStream();
        // Anything left over is read as a local file path.
        return new FileInputStream(real);
    }

    public static void log(String msg) {
        // valueOf logs a null message as "null".
        Log.i(TAG, String.valueOf(msg));
    }

    /**
     * config.json 中 thirdConfig 下名为 name 的一节（JSON），没有时为 null
     */
    public static String getThirdConfigInfo(String name, Context context) {
        Map<String, Object> third = MDConfigLoad.loadConfigInfo(context).thirdConfig;
        Object section = third == null ? null : third.get(name);
        // The section is written back out with Gson, so callers get JSON text.
        return section == null ? null : MDGsonUtil.getInstance().toJson(section);
    }
}
