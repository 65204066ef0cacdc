/*
 * Bridges a web page's request for a face liveness check to a native liveness activity and reports
 * the outcome back to that page. startDetect stores the page's callback id, registers this module
 * for activity results and launches the check with request code 1. onActivityResult later turns
 * the returned Intent into a Callback with a code and message, serializes it with fastjson and
 * sends it to the stored callback id. On success the message is the captured image as Base64 JPEG
 * text; otherwise it carries an error code and message.
 */
package com.pelronor.hybird.mdICBCFace;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.cloudwalk.util.LogUtils;

import com.icbc.bas.face.acitivity.BASFaceActivity;
import com.icbc.bas.face.base.BASFaceConfig;
import com.icbc.bas.face.base.Result;
import com.icbc.bas.face.defines.ILiveCheckCallback;
import com.icbc.bas.face.defines.LiveCheckError;
import com.icbc.bas.face.utils.BASFaceHelper;
import com.mdlife.source.fastjson.com.alibaba.fastjson.JSON;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.io.ByteArrayOutputStream;

public class MDICBCFace extends MDModule {
  /**
   * Callback id of the latest startDetect call; a second call before the result arrives replaces
   * it, so only the latest caller is answered.
   */
  private String mCallback = null;

  public MDICBCFace(Context context, MDWebview view) {
    super(context, view);
  }

  public void startDetect(final String config, String callback) {
    mCallback = callback;

    // Registration comes before the launch so the launched activity's result is routed to
    // onActivityResult.
    registerAcitvityForResult(this);
    startLive(config);
  }

  private void startLive(String config){
    LogUtils.setLogI(true);
    // The 1 passed here is the request code that onActivityResult compares against.
    BASFaceHelper.getInstance().startLiveCheckService((Activity) mContext, BASFaceActivity.class,
      new BASFaceConfig(config), 1, new ILiveCheckCallback() {
        @Override
        public boolean onCaptureSuccess(Context context, Result result) {
          //活体检测成功就将针对当前用户的操作结果传递过来
          result.success();
          return true;
        }
      }
    );
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    Callback callback = new Callback();
    // Any other request code, and any result other than RESULT_OK (for example the user backing
    // out), gets code -1 with a fixed failure message.
    if (requestCode == 1) {
      if (resultCode == Activity.RESULT_OK) {
        if (data.getBooleanExtra("bas_result_success", false)) {
          Bitmap bm = BitmapFactory.decodeFile(data.getStringExtra("result_image_path"));
          ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
          // 把位图转换为jpg格式的输出流
          bm.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);  // 100代表质量
          byte[] bytes = byteArrayOutputStream.toByteArray();  // 获取输出流的字节
          // 把字节转化为字符串
          String imageBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);                    // base64编码
          // Code 0 marks success; msg holds the JPEG Base64 text, which Base64.DEFAULT breaks into
          // lines with newline characters.
          callback.setCode(0);
          callback.setMsg(imageBase64);
          excuteCallback(mCallback,JSON.toJSONString(callback),null);
        } else {
          // A missing error code falls back to BAS_ERROR_UNKNOWN, and the message is null if the
          // extra is absent.
          int errorCode = data.getIntExtra("bas_result_error_code", LiveCheckError.BAS_ERROR_UNKNOWN);
          String errorMessage = data.getStringExtra("bas_result_error_message");
          callback.setCode(errorCode);
          callback.setMsg(errorMessage);
          excuteCallback(mCallback,JSON.toJSONString(callback),null);
        }
      } else {
        callback.setCode(-1);
        callback.setMsg("失败");
        excuteCallback(mCallback,JSON.toJSONString(callback),null);
      }
    } else {
      callback.setCode(-1);
      callback.setMsg("失败");
      excuteCallback(mCallback,JSON.toJSONString(callback),null);
    }
  }
}
