/*
 * Starts the face live-check activity and holds each caller's callback until the activity side
 * fetches and drops it. Each start writes the config into the intent and stamps it with a
 * transaction code made from the current time in milliseconds. It then files the callback under
 * that code in a map on the singleton. The code travels in the BAS_LIVE_TRAN_CODE extra for later
 * use with getCallback and removeCallback; a callback never removed stays in the map.
 */
package com.icbc.bas.face.utils;

import android.app.Activity;
import android.content.Intent;

import com.icbc.bas.face.acitivity.BASFaceBaseActivity;
import com.icbc.bas.face.base.BASFaceBaseConfig;
import com.icbc.bas.face.defines.ILiveCheckCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Face capture helper.
 */

public class BASFaceHelper {
    public static final String BAS_LIVE_TRAN_CODE = "tranCode";
    /**
     * Created lazily by getInstance; all requests share the one callback map on this instance.
     */
    private static BASFaceHelper INSTANCE;
    private Map<String, ILiveCheckCallback> mCallbackMap = new HashMap<>();

    private BASFaceHelper() {
    }

    public static BASFaceHelper getInstance() {
        if (INSTANCE == null) {
            synchronized (BASFaceHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BASFaceHelper();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Only prepares the intent, and the caller must start the activity. A null intent or config is
     * replaced by a new one.
     */
    public Intent setupStartIntent(Intent intent, BASFaceBaseConfig config, ILiveCheckCallback callback) {
        if (intent == null) {
            intent = new Intent();
        }
        if (config == null) {
            config = new BASFaceBaseConfig();
        }
        intent = config.setupConfig(intent);
        // Two starts in the same millisecond get the same code, and the later callback replaces
        // the earlier one.
        String tranCode = String.format("BAS-%d", System.currentTimeMillis());
        intent.putExtra(BAS_LIVE_TRAN_CODE, tranCode);
        if (callback != null) {
            mCallbackMap.put(tranCode, callback);
        }
        return intent;
    }

    /**
     * Does the same set-up as setupStartIntent, then launches with startActivityForResult, so the
     * result comes back to that activity under requestCode.
     */
    public void startLiveCheckService(Activity activity, Intent intent, BASFaceBaseConfig config, int requestCode, ILiveCheckCallback callback) {
        if (config == null) {
            config = new BASFaceBaseConfig();
        }
        intent = config.setupConfig(intent);
        String tranCode = String.format("BAS-%d", System.currentTimeMillis());
        intent.putExtra(BAS_LIVE_TRAN_CODE, tranCode);
        if (callback != null) {
            mCallbackMap.put(tranCode, callback);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public void startLiveCheckService(Activity activity, Class<? extends BASFaceBaseActivity> cls, BASFaceBaseConfig config, int requestCode, ILiveCheckCallback callback) {
        startLiveCheckService(activity, new Intent(activity, cls), config, requestCode, callback);
    }

    /**
     * Returns null for an unknown or already removed code and leaves the entry in place.
     */
    public ILiveCheckCallback getCallback(String tranCode) {
        if (mCallbackMap != null) {
            LOG.d("callback count: %d", mCallbackMap.size());
            return mCallbackMap.get(tranCode);
        }
        return null;
    }


    public void removeCallback(String tranCode) {
        if (mCallbackMap != null) {
            mCallbackMap.remove(tranCode);
            LOG.d("callback count: %d", mCallbackMap.size());
        }
    }

}
