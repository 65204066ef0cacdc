/*
 * Offers face verification to the web page. openCheck first asks for storage and camera
 * permissions. Once they are granted, it parses the JSON param into AliveParam and starts
 * FaceVerificationActivity with it. It also registers a listener on the SocietyUtil singleton that
 * sends the ResultData as JSON to the page's callback. clean clears that listener.
 */
package com.pelronor.hybird.module.mdyaansociety;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import com.pelronor.hybird.md.engine.bridge.IPermission;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.mdyaansociety.ui.FaceVerificationActivity;

public class SocietyModule extends MDModule {


    public SocietyModule(Context context, MDWebview mdWebview) {
        super(context, mdWebview);
    }

    public void initPermison(final IPermission iPermission) {
        String[] accessPermissoin = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        };
        setPermiss(accessPermissoin, new PermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                iPermission.onPermissionGranted();
            }

            @Override
            public void onPermissionDenied(String[] deniedPermissions) {
                // On denial only a permission dialog is shown; the page's callback is never
                // invoked.
                showPermissionDialog("相机权限、存储权限", "");
            }
        });
    }

    public void openCheck(final String param, final String callbackId) {
        initPermison(new IPermission() {
            @Override
            public void onPermissionGranted() {
                AliveParam aliveParam = MDJsonUtil.fromJson(param, AliveParam.class);
                Intent intent = new Intent(mContext, FaceVerificationActivity.class);
                intent.putExtra("aliveParam", aliveParam);
                mContext.startActivity(intent);
                // The listener is set right after startActivity. It replaces any earlier one, so
                // only the latest openCheck's callbackId gets the result.
                SocietyUtil.getInstance().setListener(new SocietyListener() {
                    @Override
                    public void onSuccess(ResultData resultData) {
                        excuteCallback(callbackId, MDJsonUtil.toJson(resultData), null);
                    }
                });
            }
        });

    }

    @Override
    public void clean() {
        super.clean();
        // Drops the singleton's listener so a later result is not delivered through this module.
        SocietyUtil.getInstance().clear();
    }
}
