/*
 * Device and network facts for pages; the screen sizes come from ActionSheetFragment helpers.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.pelronor.hybird.md.engine.widget.ActionSheetFragment;

/**
 * 设备信息
 */
public class MDNativeUtils {

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getMoblileType() {
        return Build.MODEL;
    }

    public static String getOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns an empty string when there is no telephony service.
        return tm == null ? "" : tm.getNetworkOperatorName();
    }

    public static String getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Returns "none" when there is no active network or it is not connected.
        if (info == null || !info.isConnected()) return "none";
        // Any connected type other than Wi-Fi, such as ethernet, is reported as "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public static int getScreenWidth(Context context) {
        return ActionSheetFragment.getScreenWidth(context);
    }

    public static int getScreenHeight(Context context) {
        return ActionSheetFragment.getScreenHeight(context);
    }

    public static int getStatusBarHeight(Context context) {
        return ActionSheetFragment.getStatusBarHeight(context);
    }
}
