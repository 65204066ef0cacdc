/*
 * Exposes fingerprint authentication to a web page. Each public method takes a parameter string
 * and a callback id and answers with a JSON map of code and msg through
 * excuteCallbackOnMainThread. initFingerprint creates the FingerprintIdentify helper that
 * isSupportFingerPrint, the pre-28 branch of startFingerprint and cancelIdentify rely on, so it
 * has to run first. On API 28 and above, startFingerprint instead shows the platform
 * BiometricPrompt and keeps its CancellationSignal for cancelIdentify. Code 0 means success, -1
 * means no match and -2 means an error. Code -3 means cancelled or device locked.
 */
package com.pelronor.hybird.module;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.base.BaseFingerprint;

import java.util.HashMap;
import java.util.Map;

public class FingerPrintModule extends MDModule {

  /**
   * Helper created by initFingerprint; it stays null until that call succeeds.
   */
  private FingerprintIdentify mFingerprintIdentify;

  /**
   * Signal of the most recent BiometricPrompt; null until startFingerprint has run on API 28 or
   * above.
   */
  private CancellationSignal mCancellationSignal;

  public FingerPrintModule(Context context, MDWebview webview) {
    super(context, webview);
  }

  public void initFingerprint(String param, String callback) {
    CallbackInfo backInfo = new CallbackInfo();
    backInfo.callbackId = callback;
    Map<String, Object> retMap = new HashMap<>();

    // If the constructor throws, the field keeps its previous value (null on first use) and the
    // page gets code -1.
    try {
      mFingerprintIdentify = new FingerprintIdentify(mContext);
      retMap.put("code", 0);
      retMap.put("msg", "初始化成功");
      backInfo.data = MDGsonUtil.getInstance().toJson(retMap);
      excuteCallbackOnMainThread(backInfo);
    } catch (Exception e) {
      retMap.put("code", -1);
      retMap.put("msg", "初始化失败");
      backInfo.data = MDGsonUtil.getInstance().toJson(retMap);
      excuteCallbackOnMainThread(backInfo);
    }
  }

  public void isSupportFingerPrint(String param, String callback) {
    Map<String, Object> retMap = new HashMap<>();
    CallbackInfo backInfo = new CallbackInfo();
    backInfo.callbackId = callback;

          // Support needs the helper to exist and report fingerprint enabled, a registered
          // fingerprint and hardware enabled. Otherwise, including before initFingerprint, the
          // answer is code -1.
          if (mFingerprintIdentify != null && (mFingerprintIdentify.isFingerprintEnable() &
                  mFingerprintIdentify.isRegisteredFingerprint()) &&
                  mFingerprintIdentify.isHardwareEnable()) {
      retMap.put("code", 0);
      retMap.put("msg", "支持指纹");
      backInfo.data = MDGsonUtil.getInstance().toJson(retMap);
      excuteCallbackOnMainThread(backInfo);

    } else {
      retMap.put("code", -1);
      retMap.put("msg", "不支持指纹");
      backInfo.data = MDGsonUtil.getInstance().toJson(retMap);
      excuteCallbackOnMainThread(backInfo);
    }
  }

  public void startFingerprint(String param, final String callback) {
    // BiometricPrompt exists only from API 28, so older devices go through the helper instead.
    if (Build.VERSION.SDK_INT < 28) {
      Map paramMap = MDGsonUtil.jsonToMap(param);
      int availableTimes ;
      // The limit is read as a JSON string, so "5" gives 5 attempts and an absent key gives 3.
      // Text that is not a number makes parseInt throw NumberFormatException.
      String maxAvailableTimes = (String) paramMap.get("MAX_AVAILABLE_TIMES");
      if(maxAvailableTimes==null){
        availableTimes = 3;
      } else {
        availableTimes = Integer.parseInt(maxAvailableTimes);
      }
      // One map and one CallbackInfo serve every event of this session. Each event overwrites code
      // and msg before serializing, and the same callback id may be answered several times.
      final Map<String, Object> finalRetMap = new HashMap<>();
      final CallbackInfo backInfo = new CallbackInfo();
      backInfo.callbackId = callback;
      mFingerprintIdentify.startIdentify(availableTimes, new BaseFingerprint.FingerprintIdentifyListener() {
        @Override
        public void onSucceed() {
          finalRetMap.put("code", 0);
          finalRetMap.put("msg", "识别成功");
          backInfo.data = MDGsonUtil.getInstance().toJson(finalRetMap);
          excuteCallbackOnMainThread(backInfo);
        }

        @Override
        public void onNotMatch(int availableTimes) {
          Log.i("onNotMatch: ",availableTimes+"");
          finalRetMap.put("code", -1);
          // The message depends on the attempts left. For example, 4 gives the keep-clean hint, 3
          // gives a plain failure, and 2 or fewer shows the count plus a 30-second lock warning.
          if (availableTimes > 3) {
            finalRetMap.put("msg", "指纹匹配失败,请保持手指和感应器清洁");
          } else if (availableTimes > 2) {
            finalRetMap.put("msg", "指纹匹配失败");
          } else {
            finalRetMap.put("msg", "指纹匹配失败，还可尝试" + availableTimes + "次\n" +
                    "       失败后将锁定30秒");
          }
          backInfo.data = MDGsonUtil.getInstance().toJson(finalRetMap);
          excuteCallbackOnMainThread(backInfo);
        }

        @Override
        public void onFailed(boolean isDeviceLocked, CharSequence errMsg) {
          Log.i("onFailed: ",isDeviceLocked+"");
          // Code -2 reports a failure from the helper; errMsg is dereferenced, so a null message
          // would throw here.
          finalRetMap.put("code", -2);
          finalRetMap.put("msg", errMsg.toString());
          backInfo.data = MDGsonUtil.getInstance().toJson(finalRetMap);
          excuteCallbackOnMainThread(backInfo);
        }

        @Override
        public void onStartFailedByDeviceLocked(CharSequence errMsg) {
          // Code -3 means identification could not start because the device is locked.
          finalRetMap.put("code", -3);
          finalRetMap.put("msg", errMsg.toString());
          backInfo.data = MDGsonUtil.getInstance().toJson(finalRetMap);
          excuteCallbackOnMainThread(backInfo);
        }
      });

    } else {
      /*
            生物识别提示信息
         */
      BiometricPrompt biometricPrompt = new BiometricPrompt.Builder(mContext)
              .setTitle("指纹识别")
              .setDescription("请识别指纹")
              .setNegativeButton("取消", mContext.getMainExecutor(),
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          // The prompt's cancel button reports -3 with msg "onClick". Each prompt
                          // callback builds its own CallbackInfo and map, unlike the pre-28
                          // branch.
                          CallbackInfo backInfo = new CallbackInfo();
                          backInfo.callbackId = callback;

                          Map<String, Object> retMap = new HashMap<>();
                          retMap.put("code", -3);
                          retMap.put("msg", "onClick");
                          backInfo.data = MDGsonUtil.getInstance().toJson(retMap);
                          excuteCallbackOnMainThread(backInfo);
                        }
                      })
              .build();
      /*
          取消指纹识别信号
       */
      CancellationSignal cancellationSignal = mCancellationSignal = new CancellationSignal();
      // Kept so that cancelIdentify can stop this prompt.
      cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
        @Override
        public void onCancel() {
        }
      });
      // Success sends 0, a rejected finger sends -1 and an error sends -2. The prompt stays open
      // after onAuthenticationFailed, so -1 may be sent several times before a final success or
      // error.
      BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {
        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
          super.onAuthenticationError(errorCode, errString);
          CallbackInfo backInfo = new CallbackInfo();
          backInfo.callbackId = callback;

          Map<String, Object> retMap = new HashMap<>();
          retMap.put("code", -2);
          retMap.put("msg", errString);
          backInfo.data = MDGsonUtil.getInstance().toJson(retMap);
          excuteCallbackOnMainThread(backInfo);
        }

        @Override
        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
          super.onAuthenticationSucceeded(result);
          CallbackInfo backInfo = new CallbackInfo();
          backInfo.callbackId = callback;

          Map<String, Object> retMap = new HashMap<>();
          retMap.put("code", 0);
          retMap.put("msg", "识别成功");
          backInfo.data = MDGsonUtil.getInstance().toJson(retMap);
          excuteCallbackOnMainThread(backInfo);
        }

        @Override
        public void onAuthenticationFailed() {
          super.onAuthenticationFailed();
          CallbackInfo backInfo = new CallbackInfo();
          backInfo.callbackId = callback;

          Map<String, Object> retMap = new HashMap<>();
          retMap.put("code", -1);
          retMap.put("msg", "识别失败");
          backInfo.data = MDGsonUtil.getInstance().toJson(retMap);
          excuteCallbackOnMainThread(backInfo);
        }
      };
      // The callbacks and the cancel button all run on the main executor; this signal is the one
      // saved in mCancellationSignal.
      biometricPrompt.authenticate(cancellationSignal, mContext.getMainExecutor(), authenticationCallback);
    }
  }

  public void cancelIdentify(String param, String callback) {
    CallbackInfo backInfo = new CallbackInfo();
    backInfo.callbackId = callback;

    Map<String, Object> retMap = new HashMap<>();
    try {
      // Cancelling the signal makes the open prompt call onAuthenticationError, so the
      // startFingerprint callback also receives a -2. If initFingerprint never ran, the helper
      // call throws and the catch answers "取消失败".
      if (mCancellationSignal != null) mCancellationSignal.cancel();
      mFingerprintIdentify.cancelIdentify();
      retMap.put("code", 0);
      retMap.put("msg", "取消成功");
      backInfo.data = MDGsonUtil.getInstance().toJson(retMap);
      excuteCallbackOnMainThread(backInfo);
    } catch (Exception e) {
      retMap.put("code", 0);
      retMap.put("msg", "取消失败");
      backInfo.data = MDGsonUtil.getInstance().toJson(retMap);
      excuteCallbackOnMainThread(backInfo);
    }
  }
}
