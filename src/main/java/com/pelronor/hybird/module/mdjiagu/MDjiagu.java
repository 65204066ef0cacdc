/*
 * Links two screen-protection switches to the web page. setAntiStatus installs an app-wide
 * activity lifecycle listener. When an activity stops and the switch is on, a background thread
 * checks whether the app is still in front; if not, it posts a message to a static Handler that
 * shows a long toast. setScreenStatus adds or clears FLAG_SECURE on the host activity window,
 * which blocks or allows screenshots and screen recording. The helpers build {code, msg,
 * detectionString} JSON and deliver callbacks either directly or on the main thread.
 */
package com.pelronor.hybird.module.mdjiagu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.context.ActivityLifecycleListener;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.AntiHijackingUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.json.JSONException;
import org.json.JSONObject;

public class MDjiagu extends MDModule {

    /**
     * Last JSON built by getJsonObj; it is replaced on every call.
     */
    JSONObject resultObj;

    public MDjiagu(Context context, MDWebview mdWebview) {
        super(context, mdWebview);
    }

    /**
     * Shared by all instances. Message what 0 carries the toast text under the "content" key;
     * other what values are ignored.
     */
    private static Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    String content = msg.getData().getString("content");
                    if(MDTextUtil.isEmpty(content)){
                        // Empty or missing text falls back to a default warning that the app has
                        // moved to the background.
                        content = "应用已切换至后台，请谨慎使用！";
                    }
                    Toast.makeText(MDApplication.getContext(), content, Toast.LENGTH_LONG).show();
                    break;
                default:break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void clean() {
        super.clean();
    }


    /**
     * Expects JSON like {"isOpen":true,"content":"..."}. Invalid JSON prints the stack trace and
     * returns without changing the listener. callbackID is not used and no callback is sent.
     */
    public void setAntiStatus(String args, final String callbackID) {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(args);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // isOpen defaults to false, so a missing key installs a listener that does nothing when an
        // activity stops.
        final boolean isOpen = jsonObj.optBoolean("isOpen", false);
        final String content = jsonObj.optString("content");
        // Replaces the listener set by any earlier call, so the latest isOpen and content apply.
        MDApplication.getInstance().setActivityLifecycleListener(
                new ActivityLifecycleListener() {

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        // A new thread is started for each stop event. The toast is posted only
                        // when checkActivity returns false.
                        if(isOpen){
                            new Thread(){
                                @Override
                                public void run() {
                                    if (!AntiHijackingUtil.checkActivity(mContext)) {
                                        Looper.prepare();
                                        Message msg = Message.obtain();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("content",content);
                                        msg.setData(bundle);
                                        msg.what = 0;
                                        handler.sendMessage(msg);
                                        Looper.myLooper().quitSafely();
                                        Looper.loop();
                                    }
                                }
                            }.start();
                        }
                    }
                });

    }

    /**
     * isOpen true allows capture by clearing FLAG_SECURE; false or a missing key sets it. mContext
     * must be an MDMainActivity, or the cast throws.
     */
    public void setScreenStatus(String args, final String callbackID) {
        try {
            JSONObject jsonObj = new JSONObject(args);
            boolean isOpen = jsonObj.optBoolean("isOpen", false);
            if(isOpen){
                ((MDMainActivity)mContext).getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_SECURE);
            }else{
                ((MDMainActivity)mContext).getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_SECURE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     *  参数判空
     */
    private void isNull(String strParams) {

        if (MDTextUtil.isEmpty(strParams)) {
            MDModlueUtil.log("参数不能为空！");
            return;
        }

    }
    /**构造json
     * @param type
     * @param status
     * @param data
     * @return 返回string类型
     */
    private String getJsonObj(int type,String status,String data) {

        // Example: type 0, status "ok", data "" gives {"code":0,"msg":"ok"}. detectionString is
        // added only when data is non-empty.
        resultObj = new JSONObject();
        try {
            resultObj.put("code", type);
            resultObj.put("msg",status);
            if(!MDTextUtil.isEmpty(data)) resultObj.put("detectionString",data);
        }  catch (JSONException e) {
            e.printStackTrace();
        }

        return resultObj.toString();
    }

    /**
     * 向前台页面回调数据
     * @param args 返回数据的json字符串
     * @param callbackID 回调id
     */
    public void handleCallback(String args, String callbackID){
        // Differs from handleCallbackOnUi only by calling excuteCallback instead of
        // excuteCallbackOnMainThread. args is passed through as given, and error is always null.
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callbackID;
        callbackInfo.data = args;
        callbackInfo.error = null;
        excuteCallback(callbackInfo);
    }

    /**
     * 主线程向前台页面回调数据
     * @param args 返回数据的json字符串
     * @param callbackID 回调id
     */
    public void handleCallbackOnUi(String args, String callbackID){
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callbackID;
        callbackInfo.data = args;
        callbackInfo.error = null;
        excuteCallbackOnMainThread(callbackInfo);
    }

}
