/*
 * Holds the file URL of the widget page folder in the app's assets.
 */
package com.pelronor.hybird.md.engine.util;

public class MDWebPathUtil {
    /** wgt:// 对应的页面目录 */
    public static final String URL_PATH_WIDGET = "file:///android_asset/widget/";
}
