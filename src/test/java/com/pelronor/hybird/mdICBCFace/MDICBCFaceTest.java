/*
 * Drives the page's startDetect call from start to finish under Robolectric. The page prompt makes
 * the host start BASFaceActivity for a result, and the test builds that activity from the captured
 * intent. It feeds synthetic NV21 frames through the shadow camera's preview callback and moves
 * the main looper's clock forward. It then hands the finished activity's result back to the host
 * and reads the JSON the page's callback received. startCheck must run before frame, idle and
 * answer, because it fills the shared fields started, check, face, camera, width and height that
 * they read.
 */
package com.pelronor.hybird.mdICBCFace;

import static com.pelronor.PageTestSupport.lastCallback;
import static com.pelronor.PageTestSupport.prompt;
import static com.pelronor.PageTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.Looper;
import android.util.Base64;

import com.icbc.bas.face.R;
import com.icbc.bas.face.acitivity.BASFaceActivity;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

/** The page's mdICBCFace.startDetect: the check runs on camera frames and its answer comes back to the page. */
@RunWith(RobolectricTestRunner.class)
public class MDICBCFaceTest {
    /**
     * Granted to the application before a check so the activity can open its camera; tests that
     * want a refusal start the check without granting them.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.VIBRATE};
    private MDWebview webview;
    private Intent started;
    private ActivityController<BASFaceActivity> check;
    private BASFaceActivity face;
    private Camera camera;
    /**
     * Preview size copied from the camera in startCheck and used by frame to size its buffer; they
     * keep their last values (0 in a fresh test) when no camera was found.
     */
    private int width;
    private int height;

    @Before
    public void setUp() {
        webview = startApp();
    }

    /** The page asks for a check; the host starts the window it asked for. */
    private void startCheck(String config) throws Exception {
        // Callback id "7" is the one answer later checks the page got back.
        prompt(webview, "mdICBCFace", "startDetect", new JSONObject(config), "7");
        // The prompt makes the host call startActivityForResult; the shadow returns that intent,
        // so the same intent can build the activity and later go to receiveResult.
        started = shadowOf((Activity) webview.getContext()).getNextStartedActivityForResult().intent;
        // setup() runs create, start and resume, so the preview and its camera are up before any
        // frame is sent.
        check = Robolectric.buildActivity(BASFaceActivity.class, started).setup();
        face = check.get();
        // Reads the preview view's private mCamera field by reflection; it may be null, so the
        // preview size is read only when a camera is present.
        camera = ReflectionHelpers.getField(face.findViewById(R.id.preview), "mCamera");
        if (camera != null) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            width = size.width;
            height = size.height;
        }
    }

    /** A camera frame (NV21): dark, with a lit face a quarter of the frame wide from faceLeft. */
    private void frame(int faceLeft) {
        // NV21 holds a full-size luma plane followed by a half-size interleaved chroma plane, so a
        // 640x480 frame needs 640*480*3/2 = 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // 128 is neutral chroma, which keeps the chroma half grey; the loop below overwrites only
        // the luma plane.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The face is width/4 wide and covers the middle half of the height; with width
                // 640, height 480 and faceLeft 160 it spans x 160..319 and y 120..359.
                boolean lit = x >= faceLeft && x < faceLeft + width / 4 && y >= height / 4 && y < height * 3 / 4;
                nv21[y * width + x] = (byte) (lit ? 220 : 40);
            }
        }
        // Delivers the buffer to the registered preview callback as if the camera had produced it.
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward, which runs delayed tasks such as the check's
        // timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The host hands the finished window's result back; returns what the page received. */
    private JSONObject answer() throws Exception {
        // Only a finished activity carries a result to hand back.
        assertTrue(face.isFinishing());
        // Passes the original intent so the host can match the result to its request.
        shadowOf((Activity) webview.getContext()).receiveResult(started, shadowOf(face).getResultCode(),
                shadowOf(face).getResultIntent());
        // The callback array holds the call id at index 0 and the answer's JSON string at index 1.
        assertEquals("7", lastCallback(webview).getString(0));
        return new JSONObject(lastCallback(webview).getString(1));
    }

    /**
     * Counts how many of the given sounds the pool played, so a test can check a language's prompt
     * set without knowing which motions were picked.
     */
    private static int played(SoundPool sounds, int... resources) {
        int count = 0;
        for (int resource : resources) {
            count += shadowOf(sounds).wasResourcePlayed(resource) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void passedCheckAnswersWithTheFaceAsBase64Jpeg() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        startCheck("{\"motionCount\":1}");
        // With one motion, a face at width/4 is found; a second later the same frame and then the
        // face shifted to width/2 count as that motion.
        frame(width / 4);
        idle(1000);
        frame(width / 4);
        frame(width / 2);
        idle(1000);
        JSONObject answer = answer();
        assertEquals(0, answer.getInt("code"));
        byte[] jpeg = Base64.decode(answer.getString("msg"), Base64.DEFAULT);
        // 0xFFD8 is the JPEG start-of-image marker.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The picture keeps the full frame size, not just the face area.
        assertEquals(width + "x" + height, picture.getWidth() + "x" + picture.getHeight());
        // The last frame: the face moved right of the middle, where it was first is dark again.
        assertTrue(Color.red(picture.getPixel(width * 5 / 8, height / 2)) > 200);
        assertTrue(Color.red(picture.getPixel(width * 3 / 8, height / 2)) < 60);
    }

    @Test
    public void failedChecksAnswerWithCodeAndMessage() throws Exception {
        startCheck("{}");
        ShadowActivity.PermissionsRequest request = shadowOf(face).getLastRequestedPermission();
        // All four permissions refused ends the check with code 1002 and the permission message.
        face.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1, -1, -1});
        JSONObject answer = answer();
        assertEquals(1002, answer.getInt("code"));
        assertEquals("未获得相机或存储权限", answer.getString("msg"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        startCheck("{}");
        frame(width / 4);
        // Twelve one-second steps with a still face run until the check ends with the timeout code
        // 1012.
        for (int second = 0; second <= 11; second++) {
            idle(1000);
            frame(width / 4);
        }
        answer = answer();
        assertEquals(1012, answer.getInt("code"));
        assertEquals("活体检测超时", answer.getString("msg"));

        // Left and come back to once a face was seen: cancelled, and nothing starts again behind it.
        startCheck("{\"alignCountDownEnable\":1}");
        frame(width / 4);
        check.pause().stop().restart().resume();
        // 31 seconds is well past the 12 that ended the still-face check above, so a restarted
        // timer would have had time to fire and change the answer.
        idle(31000);
        answer = answer();
        assertEquals(1001, answer.getInt("code"));

        startCheck("{}");
        // Back press ends the check with code 1001 and the user-cancel message.
        face.onBackPressed();
        answer = answer();
        assertEquals(1001, answer.getInt("code"));
        assertEquals("用户取消", answer.getString("msg"));
    }

    @Test
    public void pageConfigReachesTheCheck() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // language 2 is checked below through the English prompt sounds being played and the
        // others not.
        startCheck("{\"motionCount\":2,\"language\":2}");
        // Kept now because the next startCheck replaces face.
        SoundPool sounds = face.mSndPool;
        frame(width / 4);
        idle(1000);
        frame(width / 4);
        frame(width / 2);
        idle(1500);
        // After the first of two motions the check is still running.
        assertFalse(face.isFinishing());
        frame(width / 2);
        frame(width / 4);
        idle(1000);
        assertEquals(0, answer().getInt("code"));
        // One English prompt per motion gives exactly two played.
        assertEquals(2, played(sounds, R.raw.cloudwalk_live_eye_eng, R.raw.cloudwalk_live_mouth_eng,
                R.raw.cloudwalk_live_left_eng, R.raw.cloudwalk_live_right_eng));
        assertEquals(0, played(sounds, R.raw.cloudwalk_live_eye, R.raw.cloudwalk_live_mouth,
                R.raw.cloudwalk_live_left, R.raw.cloudwalk_live_right));

        // With motionTimeout 1 the check still runs after one second but has timed out by two;
        // soundEnable 0 means no prompt is played.
        startCheck("{\"motionTimeout\":1,\"soundEnable\":0}");
        sounds = face.mSndPool;
        frame(width / 4);
        idle(1000);
        assertFalse(face.isFinishing());
        idle(1000);
        assertEquals(1012, answer().getInt("code"));
        assertEquals(0, played(sounds, R.raw.cloudwalk_live_eye, R.raw.cloudwalk_live_mouth,
                R.raw.cloudwalk_live_left, R.raw.cloudwalk_live_right));

        startCheck("{\"motionWeight\":[0,0,0,0]}");
        // Weights that are all zero still leave three entries in execLiveList.
        assertEquals(3, face.execLiveList.size());
    }
}
