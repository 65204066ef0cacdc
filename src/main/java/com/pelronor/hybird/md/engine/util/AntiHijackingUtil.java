/*
 * Checks whether this app is still in front by finding the running process named after the package
 * and reading its importance.
 */
package com.pelronor.hybird.md.engine.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * 防劫持检测：本应用的界面是否仍在前台
 */
public class AntiHijackingUtil {

    /**
     * @return true 表示本应用进程仍是前台进程（它的某个Activity在最前面）
     */
    public static boolean checkActivity(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        // If there is no ActivityManager or no process list, the result is false.
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only the process named exactly like the package counts; other processes of the app
            // are ignored.
            if (context.getPackageName().equals(process.processName)) {
                // Only IMPORTANCE_FOREGROUND returns true; a visible but not foreground process
                // returns false.
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
}
