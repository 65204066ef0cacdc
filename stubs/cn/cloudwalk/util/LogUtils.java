/*
 * Stand-in of the face liveness SDK (cn.cloudwalk, not served): its log, on android.util.Log.
 */
package cn.cloudwalk.util;

import android.util.Log;

public class LogUtils {
    private static boolean sLogI = false;

    public static String makeLogTag(String name) {
        return "cw_" + name;
    }

    /** Info lines are written only once this is set. */
    public static void setLogI(boolean enable) {
        sLogI = enable;
    }

    public static void LOGI(String tag, String msg) {
        if (sLogI) {
            Log.i(tag, msg);
        }
    }

    public static void LOGE(String tag, String msg) {
        Log.e(tag, msg);
    }
}
