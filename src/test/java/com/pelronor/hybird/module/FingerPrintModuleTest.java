/*
 * Tests the page's fingerPrint module along both of its paths. Below API 28, with SDK_INT forced
 * to 27, identification goes through the shadow FingerprintManager, whose authenticationFails and
 * authenticationSucceeds calls and pending callback drive the module's answers. From 28 on, the
 * shadow BiometricPrompt session decides the answer. Each answer is read as "code msg" from the
 * page's last callback after the main looper is drained, so posted work has run.
 */
package com.pelronor.hybird.module;

import static com.pelronor.PageTestSupport.lastCallback;
import static com.pelronor.PageTestSupport.prompt;
import static com.pelronor.PageTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Looper;

import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class FingerPrintModuleTest {
    private MDWebview webview;

    /**
     * For calls that answer at once: prompt with id "8", then read the answer.
     */
    private String call(String method, Object param) throws Exception {
        prompt(webview, "fingerPrint", method, param, "8");
        return answer();
    }

    /** code and msg of the page's last answer. */
    private String answer() throws Exception {
        // Runs the tasks posted to the main looper so the module's answer has reached the page.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject data = new JSONObject(lastCallback(webview).getString(1));
        // For example "0 识别成功" for a match.
        return data.getInt("code") + " " + data.getString("msg");
    }

    /** The identification the platform holds. */
    private static FingerprintManager.AuthenticationCallback pending() {
        // The shadow keeps the active identification's callback in a static field; it becomes null
        // after a cancel.
        return ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
    }

    /** Below API 28 the module goes through FingerprintIdentify: Build.VERSION.SDK_INT is set to 27 for it. */
    @Test
    public void below28IdentifiesThroughFingerprintIdentify() throws Exception {
        webview = startApp();
        ShadowFingerprintManager sensor = Shadow.extract(webview.getContext().getSystemService(FingerprintManager.class));
        // Cancelling before anything started still answers code 0, with the cancel-failed message.
        assertEquals("0 取消失败", call("cancelIdentify", ""));
        // SDK_INT is a static shared by all code, so the finally block sets it back.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            assertEquals("0 初始化成功", call("initFingerprint", ""));
            assertEquals("-1 不支持指纹", call("isSupportFingerPrint", ""));
            sensor.setIsHardwareDetected(true);
            // Hardware alone is not enough; support is reported only once a fingerprint is
            // enrolled.
            assertEquals("-1 不支持指纹", call("isSupportFingerPrint", ""));
            sensor.setDefaultFingerprints(1);
            assertEquals("0 支持指纹", call("isSupportFingerPrint", ""));

            // With a limit of 5 the message changes with the failure count: the third failure
            // reports 2 tries left (5 - 3) and the fifth answers -2.
            prompt(webview, "fingerPrint", "startFingerprint", new JSONObject().put("MAX_AVAILABLE_TIMES", "5"), "8");
            sensor.authenticationFails();
            assertEquals("-1 指纹匹配失败,请保持手指和感应器清洁", answer());
            sensor.authenticationFails();
            assertEquals("-1 指纹匹配失败", answer());
            sensor.authenticationFails();
            assertEquals("-1 指纹匹配失败，还可尝试2次\n       失败后将锁定30秒", answer());
            sensor.authenticationFails();
            // The fourth failure's answer is overwritten before it is read.
            sensor.authenticationFails();
            assertEquals("-2 指纹匹配失败次数过多", answer());

            // With an empty config the first failure already gives the tries-left message, and a
            // success after it answers 0.
            prompt(webview, "fingerPrint", "startFingerprint", "{}", "8");
            sensor.authenticationFails();
            assertEquals("-1 指纹匹配失败，还可尝试2次\n       失败后将锁定30秒", answer());
            sensor.authenticationSucceeds();
            assertEquals("0 识别成功", answer());

            prompt(webview, "fingerPrint", "startFingerprint", "{}", "8");
            // A lockout error before any failure answers -3; after one failure the same error
            // answers -2.
            pending().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "尝试次数过多");
            assertEquals("-3 尝试次数过多", answer());
            prompt(webview, "fingerPrint", "startFingerprint", "{}", "8");
            sensor.authenticationFails();
            pending().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "尝试次数过多");
            assertEquals("-2 尝试次数过多", answer());

            prompt(webview, "fingerPrint", "startFingerprint", "{}", "8");
            FingerprintManager.AuthenticationCallback identification = pending();
            // Cancelling answers at once and clears the platform's pending callback; the error the
            // cancelled identification then reports gives the same cancel answer.
            assertEquals("0 取消成功", call("cancelIdentify", ""));
            assertNull(pending());
            identification.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "已取消");
            assertEquals("0 取消成功", answer());
        } finally {
            // Puts SDK_INT back to 35 for the tests that follow.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void from28IdentifiesThroughBiometricPrompt() throws Exception {
        webview = startApp();
        prompt(webview, "fingerPrint", "startFingerprint", "{}", "8");
        // One failed session answers -1 and leaves the session open, so a later success answers 0.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        assertEquals("-1 识别失败", answer());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("0 识别成功", answer());
        prompt(webview, "fingerPrint", "startFingerprint", "{}", "8");
        // A lockout error answers -2 with the error's own text.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "已锁定");
        assertEquals("-2 已锁定", answer());
    }
}
