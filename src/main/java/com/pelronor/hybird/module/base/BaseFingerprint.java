/*
 * Keeps one fingerprint identification session. startIdentify resets the counters and then either
 * fails at once or hands off to the subclass's doIdentify, and the subclass reports back through
 * onSucceed, onNotMatch and onError. The mIdentifying flag makes the first final outcome the only
 * one the listener sees: anything reported after a success, an error, too many misses or
 * cancelIdentify is dropped.
 */
package com.pelronor.hybird.module.base;

/**
 * 指纹识别的一次会话：限定可尝试次数，把平台的结果转成 FingerprintIdentifyListener 的回调；
 * 具体的识别由子类在平台接口上完成
 */
public abstract class BaseFingerprint {

    public interface FingerprintIdentifyListener {
        void onSucceed();

        /**
         * @param availableTimes 还可尝试的次数
         */
        void onNotMatch(int availableTimes);

        void onFailed(boolean isDeviceLocked, CharSequence errMsg);

        /** 设备因多次失败被锁，识别未能开始 */
        void onStartFailedByDeviceLocked(CharSequence errMsg);
    }

    private FingerprintIdentifyListener mIdentifyListener;
    private int mMaxAvailableTimes;
    private int mNumberOfFailures;
    private boolean mIdentifying;

    public abstract boolean isHardwareEnable();

    public abstract boolean isRegisteredFingerprint();

    public boolean isFingerprintEnable() {
        return isHardwareEnable() && isRegisteredFingerprint();
    }

    public void startIdentify(int maxAvailableTimes, FingerprintIdentifyListener listener) {
        mMaxAvailableTimes = maxAvailableTimes;
        mIdentifyListener = listener;
        mNumberOfFailures = 0;
        mIdentifying = true;
        // The state is set before this check so that the onError call below passes its
        // mIdentifying guard and reaches the listener.
        if (!isFingerprintEnable()) {
            onError(false, "指纹不可用");
            return;
        }
        doIdentify();
    }

    public void cancelIdentify() {
        mIdentifying = false;
        doCancelIdentify();
    }

    protected abstract void doIdentify();

    protected abstract void doCancelIdentify();

    protected void onSucceed() {
        if (!mIdentifying) return;
        mIdentifying = false;
        mIdentifyListener.onSucceed();
    }

    protected void onNotMatch() {
        if (!mIdentifying) return;
        mNumberOfFailures++;
        // With mMaxAvailableTimes 3, the first and second misses report 2 and 1 remaining, and the
        // third cancels and reports failure.
        if (mNumberOfFailures < mMaxAvailableTimes) {
            mIdentifyListener.onNotMatch(mMaxAvailableTimes - mNumberOfFailures);
            return;
        }
        cancelIdentify();
        mIdentifyListener.onFailed(false, "指纹匹配失败次数过多");
    }

    protected void onError(boolean isDeviceLocked, CharSequence errMsg) {
        if (!mIdentifying) return;
        mIdentifying = false;
        // A lockout before any miss in this session is reported as a start failure rather than as
        // a failed attempt.
        if (isDeviceLocked && mNumberOfFailures == 0) {
            mIdentifyListener.onStartFailedByDeviceLocked(errMsg);
        } else {
            mIdentifyListener.onFailed(isDeviceLocked, errMsg);
        }
    }
}
