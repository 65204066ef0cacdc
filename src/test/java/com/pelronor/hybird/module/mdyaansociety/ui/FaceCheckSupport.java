/*
 * Test helpers that play the host side of FaceActivity's face check: shadow cameras, model and
 * sound readiness, synthetic NV21 frames, lifecycle moves and main looper time. A test calls
 * addCameras before building the activity and ready before sending frames, then shoot or deliver
 * with frame(...) and idle to let posted delays run. The helpers read the activity's private
 * fields by name, so renaming isInit, soundpool, mCameraControlCallback or mCamera breaks them.
 */
package com.pelronor.hybird.module.mdyaansociety.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelronor.hybird.module.mdyaansociety.R;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

/** The host's part in a face check: a phone's two cameras, finished sound loads and preview frames. */
public final class FaceCheckSupport {

    /** A phone with a back camera (id 0) and a front camera (id 1) mounted at 270 degrees. */
    public static void addCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
    }

    /** Waits for the activity's model loading thread, then finishes the sound loads and the 4 s prompt. */
    public static void ready(Activity activity) throws InterruptedException {
        // Models load on their own thread, which idling the looper does not drive, so isInit is
        // polled every 10 ms for at most 500 tries, about 5 s.
        for (int i = 0; i < 500 && !(Boolean) ReflectionHelpers.getField(activity, "isInit"); i++) {
            Thread.sleep(10);
        }
        assertTrue("models not loaded", (Boolean) ReflectionHelpers.getField(activity, "isInit"));
        SoundPool soundPool = ReflectionHelpers.getField(activity, "soundpool");
        for (int raw : new int[]{R.raw.frontface, R.raw.eye_blink, R.raw.mouth_open, R.raw.shake_head}) {
            // Fires the pool's load-complete listener as a success for each of the four raw
            // sounds.
            shadowOf(soundPool).notifyResourceLoaded(raw, true);
        }
        // 4100 ms covers the 4 s prompt with 100 ms to spare.
        idle(4100);
    }

    /** A 640x480 NV21 preview frame: dark, with a bright 200x200 face at (left, top) of the given luma. */
    public static byte[] frame(int left, int top, int luma) {
        // 640 * 480 = 307200 luma bytes followed by 153600 bytes of V,U pairs, 460800 in all.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // Luma 40 stays below CloudwalkSDK's BRIGHT of 160; chroma 128 keeps the frame grey.
        Arrays.fill(nv21, 0, 640 * 480, (byte) 40);
        Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
        // No bounds check: left + 200 must be at most 640 and top + 200 at most 480, or the fill
        // spills into the next row or the chroma; frame(260, 200, 250) fills x 260..459 and y
        // 200..399.
        for (int y = top; y < top + 200; y++) {
            Arrays.fill(nv21, y * 640 + left, y * 640 + left + 200, (byte) luma);
        }
        return nv21;
    }

    /** Delivers a frame from the camera the activity opened. */
    public static void shoot(Activity activity, byte[] frame) {
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mCameraControlCallback"), "mCamera");
        // Runs the preview callback at once on the test thread, without running the main looper;
        // deliver adds the idle.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** Delivers a frame, then lets a second of UI time pass. */
    public static void deliver(Activity activity, byte[] frame) {
        shoot(activity, frame);
        idle(1100);
    }

    /** The user leaves the check for another app and comes back to it. */
    public static void leaveAndReturn(Activity activity) {
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // Pause, stop, restart, start and resume in Android's order, on the same instance that
        // setUp built.
        host.callActivityOnPause(activity);
        host.callActivityOnStop(activity);
        host.callActivityOnRestart(activity);
        host.callActivityOnStart(activity);
        host.callActivityOnResume(activity);
    }

    public static void idle(long millis) {
        // Moves the paused main looper's clock forward and runs what falls due, so delays take no
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
