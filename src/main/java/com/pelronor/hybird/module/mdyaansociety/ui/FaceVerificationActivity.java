/*
 * Runs a camera liveness check. Each preview frame is rotated and scanned for a frontal face.
 * After the front-face voice prompt has finished, frames are tested against one required action at
 * a time until every action passes or one times out. Frames arrive in onPreviewFrame, pass through
 * alive and onLiveResult, and update the face-box overlay. A main-thread handler sequences the
 * voice prompts, hint animations, the per-action countdown and the over-size check. Each finishing
 * path reports a ResultData through the SocietyUtil listener's onSuccess before the activity
 * finishes: status true with a Base64 JPEG of the face on success, or status false with a message
 * otherwise.
 */
package com.pelronor.hybird.module.mdyaansociety.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrevio.livedetect.LibLiveDetect;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.module.mdyaansociety.AliveParam;
import com.pelronor.hybird.module.mdyaansociety.ResultData;
import com.pelronor.hybird.module.mdyaansociety.SocietyUtil;
import com.pelronor.hybird.module.mdyaansociety.camera.CameraSetting;
import com.pelronor.hybird.module.mdyaansociety.camera.SFHCameraCallback;
import com.pelronor.hybird.module.mdyaansociety.camera.SoundAliveUtils;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves both as the click listener for the back and switch buttons and as the preview callback
 * handed to SFHCameraCallback. Most fields are shared state written by the frame path and read by
 * handleUIMessage.
 */
public class FaceVerificationActivity extends Activity
        implements View.OnClickListener, Camera.PreviewCallback {

    private SurfaceView mCameraView, mFaceView;//用来显示图片/视频的视图

    private MessageHandler mHandler;

    private SFHCameraCallback mCameraControlCallback;
    private DrawFaceRectUtil mDrawRectUtil;//绘制人脸

    private ImageView mIvHead;

    private List<Integer> typesList;//认证动作
    private TextView aliveTime;
    private ImageView aliveImage;
    private AnimationDrawable animationDrawable;

    private int actionType;
    /**
     * Index into actionTypes of the action now being checked; actionType holds
     * actionTypes[aliveCount].
     */
    private int aliveCount;
    private int[] actionTypes;
    /**
     * Written by the model-loading thread; frames are ignored until it is true.
     */
    private boolean isInit;
    private boolean isAliveSuccess;
    /**
     * Pre-incremented and passed to liveDetection on every checked frame; nothing here resets it.
     */
    private int frameCounter;

    /**
     * Result of liveDetectionProcessing; 1 is the value treated as a frontal face.
     */
    private int isFaceFront;
    /**
     * True until a sequence starts; setting it true again lets the next frontal face restart at
     * the first action.
     */
    private boolean isFirst = true;
    private boolean isPlaySound = true;
    private boolean isOverSize;
    /**
     * Once set by the first started sequence, action checks run on every later frame.
     */
    private boolean isEnterCheckFace = false;

    private SoundPool soundpool;
    private int playSoundStreamId;
    private Map<Integer, Integer> soundMap; //存放声音

    /**
     * Message codes dispatched in handleUIMessage; the values only need to be distinct.
     */
    private final int PLAY_UI_ALIVE_START = 1;
    private final int PLAY_ALIVE_TYPE = 2;
    private final int UI_ALIVE_START = 3;
    private static final int UI_SHOW_ALIVE_TOAST = 14;
    private static final int UI_DIM_ALIVE_TOAST = 15;
    private static final int UI_ALIVE_TIME = 16;
    private static final int PLAY_ALIVE_FRONT_FACE = 17;
    private final int START_ALIVE_FRONTFACE = 18;
    private static final int RANGE_OVER_SIZE = 19;

    private boolean[] faceDetectResult;//活检返回结果
    /**
     * Seconds allowed per action; replaced by the caller's one-motion time when that is non-zero.
     */
    private int default_alive_timeout = 10;//(单个动作超时,默认为10)
    private int timeNumber = default_alive_timeout;

    /**
     * Set by START_ALIVE_FRONTFACE four seconds after the front-face prompt starts; no sequence
     * begins before that.
     */
    private boolean isSoundOver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(MDResourcesUtil.getResLayoutID("activity_face"));
        initView();
        // Starts model loading on its own thread early, so it overlaps the rest of setup.
        initAlive();
        initLayout();
        // initParams must run before loadSound, because the load-complete listener posts to
        // mHandler, which initParams creates.
        initParams();
        loadSound();
    }

    private void initParams() {
        // With no aliveParam, typesList stays empty and the one-motion time keeps its default of
        // 10.
        AliveParam aliveParam = getIntent().getParcelableExtra("aliveParam");

        typesList = new ArrayList<>();
        if (aliveParam != null) {
            // If the caller asked for any action, only those are used, in the order open mouth,
            // shake head, blink. If it asked for none, all three are used in the order blink, open
            // mouth, shake.
            if (aliveParam.isBlinkEye() || aliveParam.isShakeHead() || aliveParam.isOpenMouth()) {
                typesList.clear();
                if (aliveParam.isOpenMouth())
                    typesList.add(LibLiveDetect.OPENMOUTH);
                if (aliveParam.isShakeHead())
                    typesList.add(LibLiveDetect.YAW);
                if (aliveParam.isBlinkEye())
                    typesList.add(LibLiveDetect.EYEBLINK);

            } else {
                typesList.clear();
                typesList.add(LibLiveDetect.EYEBLINK); //眨眼睛
                typesList.add(LibLiveDetect.OPENMOUTH); //张嘴
                typesList.add(LibLiveDetect.YAW); //摇头
            }
        }
        // actionTypes, not typesList, is the sequence that alive and onLiveResult step through.
        actionTypes = SoundAliveUtils.getAliveTypes(typesList);

        if (aliveParam != null && aliveParam.getOneMotionTime() != 0) {
            default_alive_timeout = aliveParam.getOneMotionTime();
            timeNumber = default_alive_timeout;
        }
        mHandler = new MessageHandler(this);
    }

    private void initView() {
        mCameraView = (SurfaceView) findViewById(MDResourcesUtil.getResIdID("surface_view"));
        mFaceView = (SurfaceView) findViewById(MDResourcesUtil.getResIdID("surfaceview_rect_2"));
        mIvHead = (ImageView) findViewById(MDResourcesUtil.getResIdID("img_head"));
        mIvHead.setDrawingCacheEnabled(true);
        mIvHead.setImageDrawable(getResources().getDrawable(MDResourcesUtil.getResDrawableID("icon_user_no_face")));
        aliveTime = (TextView) findViewById(MDResourcesUtil.getResIdID("alive_time"));
        aliveImage = (ImageView) findViewById(MDResourcesUtil.getResIdID("alive_image_toast"));

        // Placeholder so that UI_SHOW_ALIVE_TOAST can call stop on it before the first real
        // animation replaces it.
        animationDrawable = new AnimationDrawable();
        mDrawRectUtil = new DrawFaceRectUtil();

        // Both buttons route to onClick, which tells them apart by resource id.
        findViewById(MDResourcesUtil.getResIdID("ivReturn")).setOnClickListener(this);
        findViewById(MDResourcesUtil.getResIdID("ivSwitch")).setOnClickListener(this);
    }

    private void loadSound() {
        soundMap = new HashMap<Integer, Integer>();
        // Up to three streams at once on the system stream. Keys 1 to 4 of soundMap hold the
        // front-face, blink, open-mouth and shake-head prompts.
        soundpool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 5);
        soundMap.put(1, soundpool.load(this, MDResourcesUtil.getResRawID("frontface"), 1));
        soundMap.put(2, soundpool.load(this, MDResourcesUtil.getResRawID("eye_blink"), 1));
        soundMap.put(3, soundpool.load(this, MDResourcesUtil.getResRawID("mouth_open"), 1));
        soundMap.put(4, soundpool.load(this, MDResourcesUtil.getResRawID("shake_head"), 1));

        soundpool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Only a load whose sample id is 3 queues the front-face prompt; other samples
                // finishing do nothing.
                if (sampleId == 3) {
                    mHandler.sendEmptyMessage(PLAY_ALIVE_FRONT_FACE);
                }
            }
        });
    }

    private void initLayout() {
        mCameraControlCallback = new SFHCameraCallback(mCameraView.getHolder(), this, this);
        // Keeps the face-box surface above the camera surface with a transparent background, so
        // only the drawn box shows over the preview.
        mFaceView.setZOrderOnTop(true);
        mFaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
    }

    private void initAlive() {
        new Thread() {
            @Override
            public void run() {
                // The four model files load off the main thread; until this returns true,
                // onPreviewFrame skips analysis.
                isInit = LibLiveDetect.initAlive(FaceVerificationActivity.this, "model_20160601.bin", "model_frontal.bin", "model2_profile_0418.bin", "frontfacemodel.xml", null);
                if (!isInit) {
                    // On failure, a status-false result is reported and the activity finishes from
                    // this background thread.
                    SocietyUtil.getInstance().getListener().onSuccess(FaceVerificationActivity.this.getData(false, "初始化失败", null));
                    FaceVerificationActivity.this.finish();
                }
            }
        }.start();
    }

    private ResultData getData(boolean status, String msg, String image) {
        ResultData data = new ResultData();
        data.setStatus(status);
        data.setMsg(msg);
        data.setFaceImage(image);
        return data;
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {

        int rotation = mCameraControlCallback.getImageRotation();
        // The detector sees the rotated frame, whose width and height swap at 90 or 270 degrees: a
        // 640x480 preview at rotation 90 gives w=480, h=640.
        byte[] rotatedYuv = ImageHelper.rotateYUV420sp(bytes, SFHCameraCallback.sPreviewWidth, SFHCameraCallback.sPreViewHeight, rotation);

        int w, h;
        if (rotation % 180 == 0) {
            w = SFHCameraCallback.sPreviewWidth;
            h = SFHCameraCallback.sPreViewHeight;
        } else {
            w = SFHCameraCallback.sPreViewHeight;
            h = SFHCameraCallback.sPreviewWidth;
        }

        // The unrotated frame is passed along as well, as the source of the success photo.
        if (isInit) {
            alive(rotatedYuv, w, h, bytes, camera);
        }
    }

    private void alive(byte[] rotatedYuv, int w, int h, byte[] bytes, Camera camera) {
        // Output buffers filled by the detector: the face box as four ints and five landmark
        // points.
        int[] faceRect = new int[4];
        float[] facePointsX = new float[5];
        float[] facePointsY = new float[5];

        // A fresh one-element array each frame; RANGE_OVER_SIZE reads whichever array the latest
        // frame left here.
        faceDetectResult = new boolean[1];

        isFaceFront = LibLiveDetect.liveDetectionProcessing(rotatedYuv, w, h, faceRect);

        if (isFaceFront == 1) {
            drawFaceRects(faceRect, w, h, facePointsX, facePointsY);

            // A frontal face starts the sequence at action 0 only once and only after the
            // front-face prompt has had its four seconds.
            if (isFirst && isSoundOver) {
                aliveCount = 0;
                actionType = actionTypes[aliveCount];

                isFirst = false;
                isPlaySound = true;
                isEnterCheckFace = true;
                mHandler.sendEmptyMessage(PLAY_UI_ALIVE_START);
            }
        } else {
            // Without a frontal face, the overlay is cleared and the head icon shows the no-face
            // image.
            drawFaceRects(null, 0, 0, facePointsX, facePointsY);
        }

        int liveResult = 0;
        if (isEnterCheckFace) {
            // Checks the current actionType only after a sequence has started; a liveResult of 1
            // means that action passed.
            liveResult = LibLiveDetect.liveDetection(rotatedYuv, w, h, actionType, faceRect, facePointsX, facePointsY, 5, ++frameCounter, faceDetectResult);
        }

        // The first failing frame schedules the check one second later; later failing frames do not
        // push it back. isOverSize is set if the latest result then still reads false.
        if (isEnterCheckFace && !faceDetectResult[0]) {
            if (!mHandler.hasMessages(RANGE_OVER_SIZE)) {
                mHandler.sendEmptyMessageDelayed(RANGE_OVER_SIZE, 1000);
            }
            if (isOverSize) {

                aliveImage.setImageDrawable(null);
                // removeMsg cancels the countdown and every pending prompt, and resets timeNumber.
                // isFirst and isSoundOver then make the next frontal face after the prompt restart
                // the sequence at the first action.
                removeMsg();
                mCameraControlCallback.setmPreviewCallback(null);

                Toast.makeText(FaceVerificationActivity.this, "动作幅度过大，请保持人脸在屏幕正中央", Toast.LENGTH_SHORT).show();
                isFirst = true;
                isSoundOver = false;
                mCameraControlCallback.setmPreviewCallback(this);
                mHandler.sendEmptyMessage(PLAY_ALIVE_FRONT_FACE);
                return;
            }
        }
        // With no check running, liveResult stays 0 and onLiveResult changes nothing but
        // isAliveSuccess.
        onLiveResult(liveResult, faceRect, bytes, camera);
    }

    private void onLiveResult(int liveResult, int[] faceRect, byte[] bytes, Camera camera) {
        // Cleared on every frame, so a true set below lasts only until the next frame or a prompt
        // message clears it.
        isAliveSuccess = false;

        if (liveResult == 1) {

            isPlaySound = false;
            // Example with three actions: passes at aliveCount 0 and 1 advance it to 1 and 2; a
            // pass at 2 fails 3 < 3 and ends the check.
            if (aliveCount + 1 < actionTypes.length) {

                isPlaySound = true;
                aliveCount += 1;
                isAliveSuccess = true;
                actionType = actionTypes[aliveCount];

                // Restarts the countdown for the next action. The pending tick is dropped, the new
                // hint animation shows at once, its voice prompt plays after Consts.PLAYE_ALIVE
                // milliseconds, and ticking resumes after one second.
                timeNumber = default_alive_timeout;
                aliveTime.setText("" + timeNumber);
                mHandler.removeMessages(UI_ALIVE_TIME);
                mHandler.sendEmptyMessage(UI_SHOW_ALIVE_TOAST);
                mHandler.sendEmptyMessageDelayed(PLAY_ALIVE_TYPE, Consts.PLAYE_ALIVE);
                mHandler.sendEmptyMessageDelayed(UI_ALIVE_TIME, 1000);
            } else {

                isPlaySound = false;
                // The photo comes from the original unrotated frame, not the rotated copy given to
                // the detector.
                Bitmap bitmap = FaceVerificationActivity.this.rawByteArray2Bitmap(bytes, camera, faceRect);
                String image = bitmapToBase64(bitmap);
                SocietyUtil.getInstance().getListener().onSuccess(FaceVerificationActivity.this.getData(true, "成功", image));
                FaceVerificationActivity.this.finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == MDResourcesUtil.getResIdID("ivReturn")) {
            // Back reports a status-false cancel result before finishing.
            SocietyUtil.getInstance().getListener().onSuccess(getData(false, "用户取消", null));
            finish();
        } else if (id == MDResourcesUtil.getResIdID("ivSwitch")) {
            // Passes the id returned by switchCamera to CameraSetting.
            CameraSetting.setCameraId(FaceVerificationActivity.this, mCameraControlCallback.switchCamera());
        }
    }

    /**
     * 绘制人脸框。
     *
     * @param faceRect  人脸框。
     * @param widthPrev 视频帧图片尺寸。
     * @param heightPre 视频帧图片尺寸。
     */
    private void drawFaceRects(int[] faceRect, final int widthPrev, final int heightPre,
                               float[] facePointsX, float[] facePointsY) {
        if (null == faceRect) {
            mIvHead.setImageDrawable(getResources().getDrawable(MDResourcesUtil.getResDrawableID("icon_user_no_face")));
        } else {
            mIvHead.setImageDrawable(getResources().getDrawable(MDResourcesUtil.getResDrawableID("icon_user_face")));
        }

        final SurfaceHolder surfaceHolder = mFaceView.getHolder();
        // The paint colour is set to transparent before either branch draws.
        mDrawRectUtil.setUpPaintColor(Color.TRANSPARENT);
        if (null == faceRect) {
            // With no face box, the overlay surface is only locked, cleaned and posted.
            Canvas canvas = surfaceHolder.lockCanvas();
            mDrawRectUtil.clean(canvas);
            surfaceHolder.unlockCanvasAndPost(canvas);
            return;
        }

        Canvas canvas = surfaceHolder.lockCanvas();
        mDrawRectUtil.setIsReverse(true);
        mDrawRectUtil.drawFaces(canvas, faceRect, widthPrev, heightPre);
        surfaceHolder.unlockCanvasAndPost(canvas);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops every pending message so no countdown tick or prompt fires while the activity is
        // stopped.
        removeMsg();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop cleared the countdown and every pending prompt, so the check starts again after
        // the front-face prompt, as after an over-size reset.
        isFirst = true;
        isSoundOver = false;
        mHandler.sendEmptyMessage(PLAY_ALIVE_FRONT_FACE);
    }

    private void removeMsg() {
        // Clears the over-size flag, silences the current prompt and cancels every queued message
        // on mHandler. It leaves isFirst, aliveCount and actionType unchanged.
        isOverSize = false;
        isPlaySound = false;
        timeNumber = default_alive_timeout;
        soundpool.stop(playSoundStreamId);
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops playback, frees all four samples and releases the pool, so no prompt can be played
        // after this.
        soundpool.stop(playSoundStreamId);
        soundpool.unload(soundMap.get(1));
        soundpool.unload(soundMap.get(2));
        soundpool.unload(soundMap.get(3));
        soundpool.unload(soundMap.get(4));
        soundpool.release();
        soundpool = null;

        mCameraControlCallback = null;
    }

    /**
     * Forwards messages through a weak reference, so delayed messages still queued after the
     * activity is collected are dropped instead of keeping it alive.
     */
    private static class MessageHandler extends Handler {
        private WeakReference<FaceVerificationActivity> activityWeakReference;

        private MessageHandler(FaceVerificationActivity activity) {
            // The no-argument Handler binds to the creating thread's looper. Since initParams runs
            // in onCreate, that is the main thread, and every handleUIMessage call runs there.
            super();
            activityWeakReference = new WeakReference<FaceVerificationActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (activityWeakReference.get() != null) {
                activityWeakReference.get().handleUIMessage(msg);
            }
        }
    }

    public void handleUIMessage(Message msg) {

        switch (msg.what) {
            case PLAY_UI_ALIVE_START:
                // The three follow-up messages run in this order on the main thread: voice prompt,
                // hint animation, then the first countdown tick.
                mHandler.sendEmptyMessage(PLAY_ALIVE_TYPE);
                mHandler.sendEmptyMessage(UI_SHOW_ALIVE_TOAST);
                mHandler.sendEmptyMessage(UI_ALIVE_TIME);
                break;

            case PLAY_ALIVE_TYPE:
                // isPlaySound is false after the last action passes or after removeMsg, so no
                // prompt plays then.
                if (!isPlaySound) return;

                isAliveSuccess = false;

                if (actionType == LibLiveDetect.EYEBLINK) {
                    playSoundStreamId = soundpool.play(soundMap.get(2), 1, 1, 1, 0, 1f);
                } else if (actionType == LibLiveDetect.OPENMOUTH) {
                    playSoundStreamId = soundpool.play(soundMap.get(3), 1, 1, 1, 0, 1f);
                } else if (actionType == LibLiveDetect.YAW) {
                    playSoundStreamId = soundpool.play(soundMap.get(4), 1, 1, 1, 0, 1f);
                }
                break;

            case PLAY_ALIVE_FRONT_FACE:
                // Four seconds after the front-face prompt starts, START_ALIVE_FRONTFACE lets the
                // next frontal face begin the sequence.
                playSoundStreamId = soundpool.play(soundMap.get(1), 1, 1, 1, 0, 1f);
                mHandler.sendEmptyMessageDelayed(START_ALIVE_FRONTFACE, 4000);
                break;

            case START_ALIVE_FRONTFACE:
                isSoundOver = true;
                break;

            case UI_ALIVE_START:
                // Replays the current action's prompt after Consts.PLAYE_REPEAT_ALIVE
                // milliseconds.
                mHandler.sendEmptyMessageDelayed(PLAY_ALIVE_TYPE, Consts.PLAYE_REPEAT_ALIVE);
                break;

            case UI_SHOW_ALIVE_TOAST:
                // The old animation is stopped before a new one is built for the current
                // actionType.
                animationDrawable.stop();
                animationDrawable = null;

                isAliveSuccess = false;
                animationDrawable = new AnimationDrawable();
                // Blink and open mouth loop two frames of 1.5 s each, a 3 s cycle; head shaking
                // loops four frames of 1 s each, a 4 s cycle.
                if (actionType == LibLiveDetect.EYEBLINK) {
                    animationDrawable.addFrame(getResources().getDrawable(MDResourcesUtil.getResDrawableID("yt")), 1500);
                    animationDrawable.addFrame(getResources().getDrawable(MDResourcesUtil.getResDrawableID("yt_eye")), 1500);

                } else if (actionType == LibLiveDetect.OPENMOUTH) {
                    animationDrawable.addFrame(getResources().getDrawable(MDResourcesUtil.getResDrawableID("yt")), 1500);
                    animationDrawable.addFrame(getResources().getDrawable(MDResourcesUtil.getResDrawableID("yt_mouth")), 1500);

                } else if (actionType == LibLiveDetect.YAW) {
                    animationDrawable.addFrame(getResources().getDrawable(MDResourcesUtil.getResDrawableID("yt")), 1000);
                    animationDrawable.addFrame(getResources().getDrawable(MDResourcesUtil.getResDrawableID("yt_y")), 1000);
                    animationDrawable.addFrame(getResources().getDrawable(MDResourcesUtil.getResDrawableID("yt")), 1000);
                    animationDrawable.addFrame(getResources().getDrawable(MDResourcesUtil.getResDrawableID("yt_z")), 1000);
                }
                animationDrawable.setOneShot(false);
                aliveImage.setImageDrawable(animationDrawable);
                animationDrawable.start();
                break;

            case UI_DIM_ALIVE_TOAST:
                // Leads to UI_ALIVE_START, which queues a repeat of the voice prompt.
                mHandler.sendEmptyMessage(UI_ALIVE_START);
                break;

            case UI_ALIVE_TIME:

                // A tick that sees a just-passed action restarts from the full timeout and keeps
                // ticking.
                if (isAliveSuccess) {
                    timeNumber = default_alive_timeout;
                    aliveTime.setText("" + timeNumber);
                    mHandler.sendEmptyMessageDelayed(UI_ALIVE_TIME, 1000);
                    return;
                }

                // Trace with the default of 10: ticks show 10 down to 1 over nine seconds, leaving
                // timeNumber at 0. The tick at ten seconds shows 0 and reports the single-action
                // timeout.
                if (timeNumber <= 0) {
                    aliveTime.setText("0");
                    SocietyUtil.getInstance().getListener().onSuccess(getData(false, "单个动作超时", null));
                    finish();
                    return;
                }
                aliveTime.setText("" + timeNumber);
                timeNumber--;
                mHandler.sendEmptyMessageDelayed(UI_ALIVE_TIME, 1000);
                break;

            case RANGE_OVER_SIZE:
                // Only sets the flag; alive acts on it at the next frame whose detection result is
                // still false.
                if (!faceDetectResult[0]) {
                    isOverSize = true;
                }
                break;
        }
    }

    /**
     * 原始照片帧转bitmap
     *
     * @param rawByteArray 原始照片帧
     * @return bitmap
     */
    public Bitmap rawByteArray2Bitmap(byte[] rawByteArray, Camera camera, int[] faceRect) {

        // Only this log line uses faceRect; the whole frame is encoded, not a crop around the
        // face.
        Log.i("huakuang", "left =" + faceRect[0] + "   top = " + faceRect[1] + "  button=" + (faceRect[1] + faceRect[3]));
        // The raw frame is read as NV21 at the camera's preview size and compressed to a
        // quality-100 JPEG before being decoded to a Bitmap.
        YuvImage image = new YuvImage(rawByteArray,
                ImageFormat.NV21,
                camera.getParameters().getPreviewSize().width,
                camera.getParameters().getPreviewSize().height,
                null);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compressToJpeg(new Rect(0,
                        0,
                        camera.getParameters().getPreviewSize().width,
                        camera.getParameters().getPreviewSize().height),
                100, stream);

        byte[] jpegData = stream.toByteArray();
        Matrix matrix = new Matrix();

        // Camera id 1 is rotated by 270 degrees and any other id by 90.
        if (Consts.mOpenCameraId == 1) {
            matrix.postRotate(270);
        } else {
            matrix.postRotate(90);
        }

        // The mirror is applied after the rotation, because postScale composes on top of the
        // earlier postRotate.
        matrix.postScale(-1, 1);

        Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
        // filter true smooths the rotated, mirrored copy built from the decoded frame.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }


    /**
     * bitmap转base64
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        // Returns an empty string when bitmap is null or compression throws.
        String result = "";
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                // Base64.DEFAULT inserts line breaks into the encoded text.
                result = result + Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Logs the length of the Base64 text only, never the face photo itself.
        Log.d("it520", "result length=" + result.length());
        // Size in whole kilobytes, for example 150000 bytes gives 146; 0 when no stream was
        // created.
        Log.d("it520", "size=" + (baos == null ? 0 : baos.toByteArray().length / 1024));
        return result;
    }


}
