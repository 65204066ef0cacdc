/*
 * Lets a web page open a native file-browser activity and get back the chosen file path. open
 * works out a start directory from the JSON params, saves the callback id in a field, and starts
 * FileBrowser with request code 2000. onActivityResult later reads that saved id to answer the
 * page. clsoe sends a local broadcast that FileBrowser listens for. Results with request code 100
 * are turned from a content Uri into a file path through the MediaStore DATA column, falling back
 * to the Uri's path.
 */
package com.pelronor.hybird.module.mdfilebrowser;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/*
 * 描    述:  文件浏览器
 */
public class ModuleFileBrowser extends MDModule {
    /**
     * Callback id of the latest open call. A second open before the first result arrives
     * overwrites it, so the result goes to the newer callback.
     */
    private String callbackId;

    /**
     * 构造方法(必要)
     *
     * @param context  不为null，上下文
     * @param mdWebview 不为null，WebView载体
     */
    public ModuleFileBrowser(Context context, MDWebview mdWebview) {
        super(context, mdWebview);
    }

    /**
     * 打开文件浏览器
     * @param params 参数
     * @param callbackId js函数回调Id，不为空
     */
    public void open(final String params, final String callbackId){
        this.callbackId = callbackId;

        // Default start directory is the external storage root, used when params are empty or
        // carry no path.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        /*判断参数是否包含目录。包含就取目录。否则取根目录*/
        if (!MDTextUtil.isEmpty(params)){
            Map<String,Object>  param = MDGsonUtil.jsonToMap(params);
            //可以读取到path值
            String dir = (String) param.get("path");
            if (!TextUtils.isEmpty(dir)) {
                if (dir.startsWith("fs://")  || dir.startsWith("wgt://") ){
                    dir = MDModlueUtil.getRealFilePath(dir, mContext.getApplicationContext());
                    path = dir;
                }else if(dir.startsWith("/storage/emulated/0/")){
                    path = dir;
                }
                // A path that does not exist on disk falls back to the fixed storage root.
                if(!new File(path).exists()){
                    path = "/storage/emulated/0/";
                }
                // Strips one trailing separator, e.g. "/storage/emulated/0/" becomes
                // "/storage/emulated/0".
                if(path.length()-1 == path.lastIndexOf(File.separator)){
                    path = path.substring(0,path.lastIndexOf(File.separator) );
                }
            }
        }
        Intent intent = new Intent(mContext,
                FileBrowser.class);
        intent.putExtra("path",path);
        // onActivityResult matches request code 2000 to read the resultPath extra.
        startActivityForResult(intent,2000);

    }

    public void clsoe(final String params, final String callbackId){
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(FileBrowser.ACTION_CLOSE));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result Intent sends no callback at all, so the page hears nothing.
        if (data != null){
            if (requestCode == 2000){
                String resultPath = data.getStringExtra("resultPath");
                Map<String,Object> info = new HashMap<>();
                info.put("url",resultPath);
                CallbackInfo callbackInfo = new CallbackInfo();
                callbackInfo.callbackId = callbackId;
                callbackInfo.data = MDGsonUtil.getInstance().toJson(info);
                excuteCallback(callbackInfo);

            }else if(requestCode == 100){
                Uri uri = data.getData();
                String fileUrl = getFilePathFromContentUri(uri,
                        mContext.getContentResolver());
                // When the DATA column gives no path, the Uri's own path is reported instead.
                if (MDTextUtil.isEmpty(fileUrl)){
                    fileUrl = uri.getPath().toString();
                }
                Map<String,Object> info = new HashMap<>();
                info.put("url",fileUrl);
                CallbackInfo callbackInfo = new CallbackInfo();
                callbackInfo.callbackId = callbackId;
                callbackInfo.data = MDGsonUtil.getInstance().toJson(info);
                excuteCallback(callbackInfo);
            }
        }

    }
    /**
     * Queries only the DATA column and reads it from the first row. The cursor is closed before
     * the value is returned.
     */
    public static String getFilePathFromContentUri(Uri contentUri,
                                                   ContentResolver contentResolver) {
        String filePath;
        String[] filePathColumn = {MediaStore.MediaColumns.DATA};

        Cursor cursor = contentResolver.query(contentUri, filePathColumn, null, null, null);
        cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        filePath = cursor.getString(columnIndex);
        cursor.close();
        return filePath;
    }



}
