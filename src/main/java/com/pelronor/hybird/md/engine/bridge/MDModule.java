/*
 * Base class for the native modules a page calls, holding the Context and the MDWebview it was
 * made for and sending results back to that same page through callByMDNativie. Results can be sent
 * from the current thread with excuteCallback, or posted to the main looper with
 * excuteCallbackOnMainThread. startActivityForResult first registers the module with the hosting
 * MDMainActivity, so that activity passes its onActivityResult calls on to the module. Permission
 * requests go through PermissionUtils, and showPermissionDialog offers the app's settings page and
 * can report to the page which button was pressed.
 */
package com.pelronor.hybird.md.engine.bridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;

/**
 * 原生模块基类：页面以 navObj 调用子类的 public 方法 (String param, String callbackId)，
 * 结果经 md.callByMDNativie 回到同一个页面
 */
public class MDModule {
    /**
     * Must be the hosting MDMainActivity: the result, permission and settings helpers cast it to
     * Activity or MDMainActivity.
     */
    protected Context mContext;
    protected MDWebview mWebview;

    public MDModule(Context context, MDWebview webview) {
        mContext = context;
        mWebview = webview;
    }

    public void excuteCallback(CallbackInfo callbackInfo) {
        // Fields pass through unchanged, so a null data or error arrives in the page as JavaScript
        // null.
        excuteCallback(callbackInfo.callbackId, callbackInfo.data, callbackInfo.error);
    }

    public void excuteCallback(String callbackId, String data, String error) {
        mWebview.callByMDNativie(callbackId, data, error);
    }

    public void excuteCallbackOnMainThread(final CallbackInfo callbackInfo) {
        // Always posts, even when already on the main thread, so the callback runs after the
        // current message finishes.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                excuteCallback(callbackInfo);
            }
        });
    }

    /**
     * Empty by default. Once registered, a module receives every result the activity gets,
     * including results for other modules' requests, so overrides should check requestCode.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Empty by default; subclasses override it to free what they hold.
     */
    public void clean() {
    }

    /**
     * 之后页面所在 Activity 收到的 onActivityResult 都转给该模块
     */
    public void registerAcitvityForResult(MDModule module) {
        ((MDMainActivity) mContext).registerForResult(module);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        // Registers before starting so the result cannot arrive unrouted; registerForResult
        // ignores duplicates, so repeated calls still deliver each result once.
        registerAcitvityForResult(this);
        ((Activity) mContext).startActivityForResult(intent, requestCode);
    }

    public void setPermiss(String[] permissions, PermissionUtils.OnPermissionListener listener) {
        // If every permission is already granted, the listener runs before this returns; otherwise
        // it runs later, when the activity passes the system result to PermissionUtils.
        PermissionUtils.requestPermissions((Activity) mContext, permissions, listener);
    }

    /**
     * 打开本应用的系统设置页
     */
    protected void openAppSettings() {
        // Opens the system details screen for this app's own package.
        mContext.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", mContext.getPackageName(), null)));
    }

    /**
     * 权限被拒后提示用户去设置中开启
     */
    public void showPermissionDialog(String permissionName, String msg) {
        showPermissionDialog(permissionName, msg, null);
    }

    /**
     * 同上；callbackId 不为空时回答按下的按钮 buttonIndex（去设置 1，取消 2）
     */
    public void showPermissionDialog(String permissionName, String msg, final String callbackId) {
        new AlertDialog.Builder(mContext)
                .setTitle("权限申请")
                .setMessage("需要" + permissionName + "，请在设置中开启。" + msg)
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings();
                        // Settings are opened first, then the page is told button 1.
                        answerButton(callbackId, 1);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answerButton(callbackId, 2);
                    }
                })
                .show();
    }

    /**
     * With a null callbackId nothing is sent; otherwise data is, for example, {"buttonIndex":2}
     * for cancel.
     */
    private void answerButton(String callbackId, int buttonIndex) {
        if (callbackId != null) excuteCallback(callbackId, "{\"buttonIndex\":" + buttonIndex + "}", null);
    }
}
