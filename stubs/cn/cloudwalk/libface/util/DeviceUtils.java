/*
 * Stand-in of the face liveness SDK (cn.cloudwalk, not served): facts about the device.
 */
package cn.cloudwalk.libface.util;

import android.os.Build;

public class DeviceUtils {
    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /** The stand-in engine (cn.cloudwalk.CloudwalkSDK) is plain Java with no native library, so every CPU runs it. */
    public static boolean isCPULibSupport() {
        return true;
    }
}
