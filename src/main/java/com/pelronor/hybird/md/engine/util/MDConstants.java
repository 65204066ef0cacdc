/*
 * Process-wide settings kept as static non-final fields that other code may change.
 */
package com.pelronor.hybird.md.engine.util;

public class MDConstants {
    /** 发布版不输出页面日志 */
    public static boolean PATH_REALSE = false;
    /** 页面底部导航栏高度 */
    public static int NAVIGATIONBAR_BAR_HEIGHT = 0;
}
