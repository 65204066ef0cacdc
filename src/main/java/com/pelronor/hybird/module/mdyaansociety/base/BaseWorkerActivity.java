/*
 * Gives subclasses a main-thread Handler. They post message codes, optionally with a delay, and
 * receive them in handleUiMessage, which does nothing unless it is overridden.
 */
package com.pelronor.hybird.module.mdyaansociety.base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 带主线程 Handler 的 Activity：子类发送 UI 消息，在 handleUiMessage 中处理
 */
public class BaseWorkerActivity extends BaseActivity {

    /**
     * There is one handler per activity, and all the send and remove helpers below share its
     * queue.
     */
    private final Handler mUiHandler = new UiHandler(this);

    public void handleUiMessage(Message msg) {
    }

    protected void sendEmptyUiMessage(int what) {
        mUiHandler.sendEmptyMessage(what);
    }

    protected void sendEmptyUiMessageDelayed(int what, long delayMillis) {
        mUiHandler.sendEmptyMessageDelayed(what, delayMillis);
    }

    protected void removeUiMessages(int what) {
        mUiHandler.removeMessages(what);
    }

    protected void removeUiAllMsg() {
        // A null token matches everything, so every pending message and posted callback is
        // removed.
        mUiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 弱引用持有 Activity，延时消息不会让它无法回收
     */
    private static class UiHandler extends Handler {
        private final WeakReference<BaseWorkerActivity> mActivity;

        UiHandler(BaseWorkerActivity activity) {
            // Bound to the main looper, so handleUiMessage always runs on the UI thread, whichever
            // thread sent the message.
            super(Looper.getMainLooper());
            mActivity = new WeakReference<BaseWorkerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseWorkerActivity activity = mActivity.get();
            // Once the activity has been collected, pending messages are dropped.
            if (activity != null) {
                activity.handleUiMessage(msg);
            }
        }
    }
}
