/*
 * Drives the society module's face check. openCheck on the page makes the host start
 * FaceVerificationActivity, which the test builds from the captured intent, makes ready, and feeds
 * frames through FaceCheckSupport. The page's answer is the JSON at index 1 of its last callback,
 * with status and msg, and the face as base64 JPEG on success. setUp adds cameras before starting
 * the app so the check has one to use. Without camera and storage permissions the host asks for
 * them, and starts nothing when they are refused.
 */
package com.pelronor.hybird.module.mdyaansociety;

import static com.pelronor.PageTestSupport.lastCallback;
import static com.pelronor.PageTestSupport.prompt;
import static com.pelronor.PageTestSupport.startApp;
import static com.pelronor.hybird.module.mdyaansociety.ui.FaceCheckSupport.addCameras;
import static com.pelronor.hybird.module.mdyaansociety.ui.FaceCheckSupport.deliver;
import static com.pelronor.hybird.module.mdyaansociety.ui.FaceCheckSupport.frame;
import static com.pelronor.hybird.module.mdyaansociety.ui.FaceCheckSupport.idle;
import static com.pelronor.hybird.module.mdyaansociety.ui.FaceCheckSupport.leaveAndReturn;
import static com.pelronor.hybird.module.mdyaansociety.ui.FaceCheckSupport.ready;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;

import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.mdyaansociety.ui.FaceVerificationActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SocietyModuleTest {
    /**
     * Granted in each test that needs the check to run; the refusal test leaves them out.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private MDWebview webview;

    @Before
    public void setUp() {
        // Cameras must exist before the app starts so the check can open one.
        addCameras();
        webview = startApp();
    }

    /** The page asks for a blink and an open mouth; the check window the call started. */
    private FaceVerificationActivity openCheck() throws Exception {
        // Blink and open mouth are the two motions asked for, under callback id "5".
        prompt(webview, "society", "openCheck", new JSONObject().put("blinkEye", true).put("openMouth", true), "5");
        // The check is started with a plain startActivity, not for a result, so its answer goes
        // straight to the page.
        Intent started = shadowOf((Activity) webview.getContext()).getNextStartedActivity();
        assertEquals(FaceVerificationActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(FaceVerificationActivity.class, started).setup().get();
    }

    private JSONObject answer() throws Exception {
        return new JSONObject(lastCallback(webview).getString(1));
    }

    @Test
    public void faceThatMovesPassesWithJpeg() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        FaceVerificationActivity activity = openCheck();
        ready(activity);
        // Alternating two different frames reads as movement; at most 12 are sent, and sending
        // stops as soon as the check finishes.
        for (int i = 0; i < 12 && !activity.isFinishing(); i++) {
            deliver(activity, i % 2 == 0 ? frame(200, 140, 220) : frame(260, 200, 250));
        }
        JSONObject answer = answer();
        assertEquals("5", lastCallback(webview).getString(0));
        assertTrue(answer.getBoolean("status"));
        assertEquals("成功", answer.getString("msg"));
        byte[] jpeg = Base64.decode(answer.getString("faceImage"), Base64.DEFAULT);
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
        assertTrue(activity.isFinishing());
        // the face photo goes to the page, not to the system log
        String image = answer.getString("faceImage");
        assertTrue(ShadowLog.getLogs().stream().noneMatch(item -> item.msg.contains(image)));
    }

    @Test
    public void stillFaceTimesOut() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        FaceVerificationActivity activity = openCheck();
        ready(activity);
        for (int i = 0; i < 8; i++) {
            // Eight identical frames give no answer on their own; the page is still empty until
            // time runs out.
            deliver(activity, frame(220, 140, 220));
        }
        assertNull(shadowOf(webview).getLastEvaluatedJavascript());
        // Three seconds with no motion end the check with the single-motion timeout.
        idle(3000);
        JSONObject answer = answer();
        assertFalse(answer.getBoolean("status"));
        assertEquals("单个动作超时", answer.getString("msg"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leftAndBackStartsTheCheckAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        FaceVerificationActivity activity = openCheck();
        ready(activity);
        deliver(activity, frame(220, 140, 220));
        // The same still frames and three-second wait as stillFaceTimesOut, sent after leaving and
        // coming back, end in that same timeout.
        leaveAndReturn(activity);
        idle(4100);
        for (int i = 0; i < 8; i++) {
            deliver(activity, frame(220, 140, 220));
        }
        idle(3000);
        assertEquals("单个动作超时", answer().getString("msg"));
    }

    @Test
    public void backCancels() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        FaceVerificationActivity activity = openCheck();
        // The return button cancels with the user-cancel message and finishes the window.
        activity.findViewById(R.id.ivReturn).performClick();
        assertEquals("用户取消", answer().getString("msg"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingModelFailsInit() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // a folder where model_frontal.bin has to go: the model cannot be put in place
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "models/model_frontal.bin").mkdirs());
        FaceVerificationActivity activity;
        synchronized (SocietyUtil.class) { // holds the model-loading thread's report until the window is up
            activity = openCheck();
        }
        // Polls for up to 500 × 10 ms = 5 seconds while the loading thread fails and finishes the
        // window.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) Thread.sleep(10);
        // that thread's answer runs in the page on the main thread
        assertNull(shadowOf(webview).getLastEvaluatedJavascript());
        // Running the posted task delivers the failure answer to the page.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject answer = answer();
        assertFalse(answer.getBoolean("status"));
        assertEquals("初始化失败", answer.getString("msg"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedPermissionStartsNothing() throws Exception {
        Activity main = (Activity) webview.getContext();
        // No permissions were granted in this test, so the call asks for them first.
        prompt(webview, "society", "openCheck", "{}", "6");
        // Robolectric records the permission request as a started activity with
        // ACTION_REQUEST_PERMISSIONS.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        int[] denied = new int[request.requestedPermissions.length];
        // Denies every permission asked, whatever their number.
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        // After refusal no check window is started and the page gets no answer.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(shadowOf(webview).getLastEvaluatedJavascript());
    }
}
