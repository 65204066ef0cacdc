package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.util.Log;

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

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    /**
     * config.json 中 thirdConfig 下名为 name 的一节（JSON），没有时为 null
     */
    public static String getThirdConfigInfo(String name, Context context) {
        Map<String, Object> third = MDConfigLoad.loadConfigInfo(context).thirdConfig;
        Object section = third == null ? null : third.get(name);
        return section == null ? null : MDGsonUtil.getInstance().toJson(section);
    }
}
