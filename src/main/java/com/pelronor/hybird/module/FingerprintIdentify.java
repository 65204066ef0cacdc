/*
 * Runs fingerprint identification on the platform FingerprintManager and turns its callbacks into
 * BaseFingerprint's onSucceed, onNotMatch and onError, which keep the attempt count and talk to
 * the listener. The base class calls doIdentify only after its enable check passes, so the manager
 * is present by then. cancelIdentify reaches the platform through the CancellationSignal kept
 * here.
 */
package com.pelronor.hybird.module;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import com.pelronor.hybird.module.base.BaseFingerprint;

/**
 * 平台指纹接口（FingerprintManager，API 23 起）上的指纹识别，API 28 以下由 FingerPrintModule 使用
 */
@SuppressWarnings("deprecation")
public class FingerprintIdentify extends BaseFingerprint {
    private final FingerprintManager mFingerprintManager;
    private CancellationSignal mCancellationSignal;

    public FingerprintIdentify(Context context) {
        // Below API 23 the manager stays null, so both enable checks return false and doIdentify
        // is never reached.
        mFingerprintManager = Build.VERSION.SDK_INT >= 23
                ? (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE) : null;
    }

    @Override
    public boolean isHardwareEnable() {
        return mFingerprintManager != null && mFingerprintManager.isHardwareDetected();
    }

    @Override
    public boolean isRegisteredFingerprint() {
        return mFingerprintManager != null && mFingerprintManager.hasEnrolledFingerprints();
    }

    @Override
    protected void doIdentify() {
        // A fresh signal is made for every run, and doCancelIdentify cancels whichever one was
        // created last.
        mCancellationSignal = new CancellationSignal();
        mFingerprintManager.authenticate(null, mCancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                onSucceed();
            }

            @Override
            public void onAuthenticationFailed() {
                onNotMatch();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Temporary and permanent lockout both count as a locked device; every other error
                // is passed on as not locked.
                onError(errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
                        || errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT, errString);
            }
        }, null);
    }

    @Override
    protected void doCancelIdentify() {
        if (mCancellationSignal != null) mCancellationSignal.cancel();
    }
}
