/*
 * Stand-in of the face liveness SDK (cn.cloudwalk, not served): facts about the device.
 */
package cn.cloudwalk.libface.util;

import android.os.Build;

public class SystemUtil {
    public static String getSystemModel() {
        return Build.MODEL;
    }
}
