/*
 * Runs a camera liveness check: a background thread loads detection models, then each rotated
 * preview frame is tested for a frontal face, and once the front-face prompt has had 4000 ms to
 * play, each action from actionTypes is requested in turn with a voice prompt, looping hint
 * animation and countdown. The preview callback and handleUiMessage share state through boolean
 * flags, and delayed UI messages sequence prompts and countdown. The activity closes with result
 * 200 and the last frame in Base64 on success, 202 on timeout, 203 on back and 204 when models
 * fail to load.
 */
package com.pelronor.hybird.module.mdyaansociety.ui;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrevio.livedetect.LibLiveDetect;
import com.pelronor.hybird.module.mdyaansociety.R;
import com.pelronor.hybird.module.mdyaansociety.base.BaseWorkerActivity;
import com.pelronor.hybird.module.mdyaansociety.camera.CameraSetting;
import com.pelronor.hybird.module.mdyaansociety.camera.SFHCameraCallback;
import com.pelronor.hybird.module.mdyaansociety.camera.SoundAliveUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FaceActivity extends BaseWorkerActivity implements View.OnClickListener, Camera.PreviewCallback {
    /**
     * Message codes dispatched on msg.what in handleUiMessage; all values here are distinct, so
     * both switch statements there can share them.
     */
    private final int PLAY_UI_ALIVE_START = 1;//动作播放开始
    private final int PLAY_ALIVE_TYPE = 2;//播放动作的语音
    private final int UI_ALIVE_START = 3;//动作播放开始
    private final int SUCCESS_MESSAGE = 11;//检测成功
    private static final int AILVE_ISFACE = 13;
    private static final int UI_SHOW_ALIVE_TOAST = 14;
    private static final int UI_DIM_ALIVE_TOAST = 15;
    private static final int UI_ALIVE_TIME = 16;
    private static final int PLAY_ALIVE_FRONT_FACE = 17;
    private static final int RANGE_OVER_SIZE = 19;
    /**
     * One-element out parameter filled by liveDetection; a new array is made for each frame, and
     * the delayed RANGE_OVER_SIZE check reads whichever array the latest frame left here.
     */
    private boolean[] faceDetectResult;
    /**
     * Frame index passed to liveDetection, raised only while an action is being checked.
     */
    private int frameCounter;
    private final int START_ALIVE_FRONTFACE = 18;
    /**
     * Countdown start per action; timeNumber returns to it when a new action begins and in
     * removeHandlerMsg.
     */
    private int default_alive_timeout = 10;
    private int timeNumber = default_alive_timeout;
    /**
     * Per action type: 0 pending, 1 passed, 2 timed out; the LinkedHashMap keeps the order of
     * actionTypes.
     */
    private Map<Integer, Integer> actionStatus;
    /**
     * Actions requested from the library, turned into actionTypes by SoundAliveUtils in initAlive.
     */
    private ArrayList<Integer> typesList;
    private int[] actionTypes;
    /**
     * 动作检测声音
     */
    private SoundPool soundpool;
    /**
     * Stream of the last started sound, stopped in removeHandlerMsg and onDestroy; only the latest
     * stream is tracked.
     */
    private int playSoundStreamId;
    private ImageView aliveImage;
    private TextView aliveTime;
    /**
     * 当前动作类型
     */
    private int actionType;
    /**
     * 动作索引
     */
    private int aliveCount;
    /**
     * 动作是否初始化成功
     */
    private boolean isInit = false;
    /**
     * 为true时不处理预览帧
     */
    private boolean isAlive = true;
    /**
     * 是否播放动作语音
     */
    private boolean isPlaye = true;
    /**
     * 动作结果
     */
    private boolean isAliveSuccess;
    /**
     * Set by START_ALIVE_FRONTFACE after the front-face prompt; the action sequence can start only
     * while it is true.
     */
    private boolean isSoundOver = false;
    /**
     * Reset to true by the over-size path and by onRestart.
     */
    private boolean isFirst = true;
    /**
     * Set by the delayed RANGE_OVER_SIZE check when the face is still missing; the next faceless
     * frame then resets the whole sequence.
     */
    private boolean is_Over_Size = false;
    private int frontface_result = 0;
    //是否过了前置动作
    private boolean isEnterChecked = false;
    private AnimationDrawable animationDrawable;
    /**
     * 声音map
     */
    private Map<Integer, Integer> soundMap = new HashMap<>();
    private SurfaceView mCameraView;
    private SurfaceView mFaceView;
    private ImageView mIvHead;
    private SFHCameraCallback mCameraControlCallback;
    private DrawFaceRectUtil mDrawRectUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature is requested before super.onCreate and setContentView, because
        // Android requires window features before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Order matters: initLayout needs the views from initView, and initAlive needs typesList
        // filled by initView.
        initView();
        initLayout();
        loadSound();
        initAlive();//初始化动作
    }

    private void initView() {
        mCameraView = (SurfaceView) findViewById(R.id.surface_view);
        mFaceView = (SurfaceView) findViewById(R.id.surfaceview_rect_2);
        mIvHead = (ImageView) findViewById(R.id.img_head);
        mIvHead.setDrawingCacheEnabled(true);
        mIvHead.setImageDrawable(getResources().getDrawable(R.drawable.icon_user_no_face));
        aliveTime = (TextView) findViewById(R.id.alive_time);
        aliveImage = (ImageView) findViewById(R.id.alive_image_toast);
        animationDrawable = new AnimationDrawable();
        mDrawRectUtil = new DrawFaceRectUtil();
        findViewById(R.id.ivReturn).setOnClickListener(this);
        findViewById(R.id.ivSwitch).setOnClickListener(this);
        typesList = new ArrayList<>();
        // The list is new, so this branch always runs and yields three actions for
        // SoundAliveUtils.getAliveTypes.
        if (typesList.size() == 0) {
            typesList.add(LibLiveDetect.EYEBLINK);
            typesList.add(LibLiveDetect.OPENMOUTH);
            typesList.add(LibLiveDetect.YAW);
        }
    }

    private void loadSound() {
        // At most three simultaneous streams on the system stream; samples are later addressed
        // through soundMap keys.
        soundpool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 5);
        soundMap.put(1, soundpool.load(this, R.raw.frontface, 3));
        soundMap.put(2, soundpool.load(this, R.raw.eye_blink, 1));
        soundMap.put(3, soundpool.load(this, R.raw.mouth_open, 1));
        soundMap.put(7, soundpool.load(this, R.raw.shake_head, 1));
        soundpool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Only the sample whose load id is 3 queues the first front-face prompt; the load
                // status is not checked.
                if (sampleId == 3) {
                    sendEmptyUiMessage(PLAY_ALIVE_FRONT_FACE);
                }
            }
        });
    }

    private void initLayout() {
        // The activity is passed twice, as it is both the Context and the Camera.PreviewCallback;
        // the same callback object later switches camera and detaches or reattaches frames.
        mCameraControlCallback = new SFHCameraCallback(mCameraView.getHolder(), this, this);
        // The face overlay sits above the camera surface with a transparent format, so only what
        // is drawn on it covers the preview.
        mFaceView.setZOrderOnTop(true);
        mFaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ivReturn) {
            // Result 203 marks a user exit, alongside 200 success, 202 timeout and 204 model load
            // failure.
            setResult(203);
            finish();
        } else if (id == R.id.ivSwitch) {
            // The id returned by switchCamera is stored through CameraSetting.
            CameraSetting.setCameraId(this, mCameraControlCallback.switchCamera());
        }
    }

    /**
     * 初始化动作
     */
    private void initAlive() {
        // Model loading runs off the main thread; isAlive starts true, so onPreviewFrame drops
        // every frame until loading succeeds.
        new Thread() {
            @Override
            public void run() {
                isInit = LibLiveDetect.initAlive(mContext,
                        "model_20160601.bin",
                        "model_frontal.bin",
                        "model2_profile_0418.bin",
                        "frontfacemodel.xml",
                        null);
                if (isInit) {
                    isAlive = false;
                } else {
                    // On failure the activity closes with result 204; setResult and finish are
                    // called here from the worker thread.
                    setResult(204);
                    finish();
                }

            }
        }.start();
        actionTypes = SoundAliveUtils.getAliveTypes(typesList);
        // Every action starts at 0 (pending) in actionTypes order; a repeated type would share one
        // entry.
        actionStatus = new LinkedHashMap<>();
        for (int i = 0; i < actionTypes.length; i++) {
            actionStatus.put(actionTypes[i], 0);
        }

    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // Frames are dropped while models load, between actions and after a timeout.
        if (isAlive) {
            return;
        }
        final int rotation = mCameraControlCallback.getImageRotation();
        // Rotation uses the static preview size from SFHCameraCallback, so each frame must match
        // that size.
        final byte[] rotatedData = ImageHelper.rotateYUV420sp(data, SFHCameraCallback.sPreviewWidth, SFHCameraCallback.sPreViewHeight, rotation);
        // For 0 or 180 the size stays; for 90 or 270 it swaps, e.g. a 640x480 preview rotated 90
        // becomes 480 wide and 640 high.
        int dataWidth, dataHeight;
        //note: dataWidth and dataHeight are also swaped if the image is rotated
        if (rotation % 180 == 0) {
            dataWidth = SFHCameraCallback.sPreviewWidth;
            dataHeight = SFHCameraCallback.sPreViewHeight;
        } else {
            dataHeight = SFHCameraCallback.sPreviewWidth;
            dataWidth = SFHCameraCallback.sPreViewHeight;
        }
        if (isInit && !isAlive) { //未检测动作时,直接对图像进行活体检测
            newAliveCheck(rotatedData, dataWidth, dataHeight);
        }
    }

    /**
     * 活体检测
     *
     * @param data
     * @param dataWidth
     * @param dataHeight
     */
    private void newAliveCheck(byte[] data, int dataWidth, int dataHeight) {
        // livenessResult stays 0 unless an action check runs, so no action can pass before the
        // front-face step.
        int livenessResult = 0;
        int[] faceRectRet = new int[4];
        float[] ptsX = new float[5];
        float[] ptsY = new float[5];
        faceDetectResult = new boolean[1];
        //前置动作检测
        frontface_result = LibLiveDetect.liveDetectionProcessing(data, dataWidth, dataHeight, faceRectRet);
        // Result 1 means a face was found and faceRectRet filled, which is drawn; any other value
        // clears the overlay.
        if (frontface_result == 1) {//检测到人脸
            drawFaceRects(faceRectRet, dataWidth, dataHeight, ptsX, ptsY);
            // isSoundOver turns true 4000 ms after the front-face prompt. isFirst makes the action
            // sequence start only once per front-face pass.
            if (isFirst && isSoundOver) {//前置动作完成并第一次进行检测
                // Start from the first action; PLAY_UI_ALIVE_START then queues its prompt,
                // animation and countdown.
                aliveCount = 0;
                actionType = actionTypes[aliveCount];//每个动作id
                sendEmptyUiMessage(PLAY_UI_ALIVE_START);
                isFirst = false;
                isPlaye = true;
                isEnterChecked = true;
            }
        } else {
            drawFaceRects(null, 0, 0, ptsX, ptsY);
        }

        if (isEnterChecked) {//过了前置动作
            // Checks this frame for actionType; 5 equals the length of ptsX and ptsY, and
            // frameCounter rises once per checked frame.
            livenessResult = LibLiveDetect.liveDetection(data, dataWidth, dataHeight, actionType, faceRectRet, ptsX, ptsY, 5, ++frameCounter, faceDetectResult);
        }

        // A missing face is judged in two steps: this frame queues RANGE_OVER_SIZE, which sets
        // is_Over_Size only if the newest frame 100 ms later still has no face; a later faceless
        // frame then resets.
        if (isEnterChecked && !faceDetectResult[0]) {//没有检测到人脸,判定为幅度过大
            sendEmptyUiMessageDelayed(RANGE_OVER_SIZE, 100);//100ms后检测是否超出幅度
            if (is_Over_Size) {
                // Replaces the action animation with the yt image.
                aliveImage.setImageDrawable(getResources().getDrawable(R.drawable.yt));
                //清空动作handler消息
                removeHandlerMsg();
                // The preview callback is detached, the thread waits 50 ms, and the callback is
                // reattached. isFirst and isSoundOver are set back so the sequence restarts at the first
                // action after the front-face prompt.
                mCameraControlCallback.setmPreviewCallback(null);
                Toast.makeText(this, "动作幅度过大，请保持人脸在屏幕正中央", Toast.LENGTH_SHORT).show();
                //对相机重新设置
                try {
                    isFirst = true;//回到第一次动作检测前置
                    isSoundOver = false;
                    Thread.sleep(50);//等待数据在停止缓冲区流完
                    mCameraControlCallback.setmPreviewCallback(this);
                    // Queues the front-face prompt again; its delayed follow-up sets isSoundOver
                    // so the sequence restarts at action 0.
                    sendEmptyUiMessage(PLAY_ALIVE_FRONT_FACE);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Skips result handling for this frame after the reset.
                return;
            }
        }
        isAliveSuccess = false;
        // A correct action is marked passed (1), then the check either moves on or finishes.
        if (livenessResult == 1) {//表明做的动作是正确的
            isPlaye = false;
            actionStatus.put(actionType, 1);
            // Example with three actions: passing index 0 or 1 advances; passing index 2 gives 2 +
            // 1 = 3, not below 3, so the check ends with success.
            if (aliveCount + 1 < actionTypes.length) {
                // Frames pause until the PLAY_ALIVE_TYPE prompt, queued after Consts.PLAYE_ALIVE,
                // sets isAlive false again.
                isAlive = true;
                isPlaye = true;//活体检测成功后一直播放动作语音
                aliveCount++;
                isAliveSuccess = true;
                actionType = actionTypes[aliveCount];
                timeNumber = default_alive_timeout;
                aliveTime.setText("" + timeNumber);
                // The running countdown is cancelled so only the newly queued tick continues it.
                removeUiMessages(UI_ALIVE_TIME);
                sendEmptyUiMessage(UI_SHOW_ALIVE_TOAST);
                sendEmptyUiMessageDelayed(PLAY_ALIVE_TYPE, Consts.PLAYE_ALIVE);
                sendEmptyUiMessageDelayed(UI_ALIVE_TIME, 1000);
            } else {
                isPlaye = false;
                isAlive = false;
                // The rotated YUV420sp frame that passed the last action is returned
                // Base64-encoded under the extra base64 with result 200.
                String base64=Base64.encodeToString(data,Base64.DEFAULT);
                Intent intent = new Intent();
                intent.putExtra("base64",base64);
                setResult(200,intent);
                Toast.makeText(mContext, "检测成功:filename", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    private void drawFaceRects(int[] faceRectRet, int dataWidth, int dataHeight, float[] ptsX, float[] ptsY) {
        // A null rectangle array means no face: the head icon switches to the no-face image and
        // the overlay is cleared below.
        if (faceRectRet == null) {
            mIvHead.setImageDrawable(getResources().getDrawable(R.drawable.icon_user_no_face));
        } else {
            mIvHead.setImageDrawable(getResources().getDrawable(R.drawable.icon_user_face));
        }

        SurfaceHolder drawHolder = mFaceView.getHolder();
        mDrawRectUtil.setUpPaintColor(Color.TRANSPARENT);
        if (faceRectRet == null) {
            // Each branch locks and posts the overlay canvas once, so lockCanvas and
            // unlockCanvasAndPost stay paired.
            Canvas canvas = drawHolder.lockCanvas();
            mDrawRectUtil.clean(canvas);
            drawHolder.unlockCanvasAndPost(canvas);
        } else {
            Canvas canvas = drawHolder.lockCanvas();
            mDrawRectUtil.setIsReverse(true);
            mDrawRectUtil.drawFaces(canvas, faceRectRet, dataWidth, dataHeight);
            drawHolder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pending prompts and the countdown are dropped so nothing plays or times out while
        // stopped.
        removeHandlerMsg();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop cleared the countdown and every pending prompt, so the check starts again after
        // the front-face prompt, as after an over-size reset, taking frames once the models are in.
        isFirst = true;
        isSoundOver = false;
        isAlive = !isInit;
        sendEmptyUiMessage(PLAY_ALIVE_FRONT_FACE);
    }

    /**
     * Clears the over-size flag, stops repeat prompts, drops every queued UI message, resets the
     * countdown and stops the current sound; used by the over-size reset and onStop.
     */
    private void removeHandlerMsg() {
        is_Over_Size = false;
        isPlaye = false;
        removeUiAllMsg();
        timeNumber = default_alive_timeout;
        soundpool.stop(playSoundStreamId);
    }

    @Override
    protected void onDestroy() {
        // The shared static dialog is dismissed so it does not outlive this activity.
        DialogUtil.dismiss();
        soundpool.stop(playSoundStreamId);
        // Samples are unloaded through the soundMap keys set in loadSound before the pool is
        // released.
        soundpool.unload(soundMap.get(1));
        soundpool.unload(soundMap.get(2));
        soundpool.unload(soundMap.get(3));
        soundpool.unload(soundMap.get(7));
        soundpool.release();
        soundpool = null;
        mCameraControlCallback = null;
        super.onDestroy();
    }

    @Override
    public void handleUiMessage(Message msg) {
        // Two switches run in turn on msg.what: the first handles only PLAY_UI_ALIVE_START, the
        // second the rest, and a return in the second ends the method.
        super.handleUiMessage(msg);
        switch (msg.what) {
            case PLAY_UI_ALIVE_START://接收到开始播放动作准备
                // Starting an action queues its prompt and animation at once, enables frames, and
                // runs the first countdown tick immediately.
                sendEmptyUiMessage(PLAY_ALIVE_TYPE);
                sendEmptyUiMessage(UI_SHOW_ALIVE_TOAST);
                isAlive = false;
                sendEmptyUiMessage(UI_ALIVE_TIME);
                break;
            default:
                break;
        }

        switch (msg.what) {
            case PLAY_ALIVE_FRONT_FACE:
                // Key 1 is the front-face prompt; its stream id is kept so it can be stopped.
                playSoundStreamId = soundpool.play(soundMap.get(1), 1, 1, 1, 0, 1);//播放音效
                // The 4000 ms delay lets the prompt play before isSoundOver allows the action sequence
                // to begin.
                sendEmptyUiMessageDelayed(START_ALIVE_FRONTFACE, 4000);
                break;
            case START_ALIVE_FRONTFACE:
                isSoundOver = true;
                break;
            case RANGE_OVER_SIZE://幅度过大
                // Reads the newest frame's result, not that of the frame which queued this check.
                if (!faceDetectResult[0]) {
                    is_Over_Size = true;
                }
                break;
            case PLAY_ALIVE_TYPE://接收到播放动作语音
                // While isPlaye is false the prompt is skipped and isAlive is left as it was.
                if (!isPlaye) {
                    return;
                }
                // Playing the prompt also resumes frame processing, ending the pause set after a
                // passed action.
                isAlive = false;
                isAliveSuccess = false;
                if (actionType == LibLiveDetect.EYEBLINK) {//眨眼
                    playSoundStreamId = soundpool.play(soundMap.get(2), 1, 1, 1, 0, 1);
                } else if (actionType == LibLiveDetect.OPENMOUTH) {//张嘴
                    playSoundStreamId = soundpool.play(soundMap.get(3), 1, 1, 1, 0, 1);
                } else if (actionType == LibLiveDetect.YAW) {//摇头
                    playSoundStreamId = soundpool.play(soundMap.get(7), 1, 1, 1, 0, 1);
                }
                break;
            case UI_ALIVE_START:
                // Queues the action prompt again after Consts.PLAYE_REPEAT_ALIVE.
                sendEmptyUiMessageDelayed(PLAY_ALIVE_TYPE, Consts.PLAYE_REPEAT_ALIVE);
                break;
            case UI_SHOW_ALIVE_TOAST:
                // The previous animation is stopped and replaced by a looping one built for the
                // current actionType; DOWN_PITCH adds no frames.
                animationDrawable.stop();
                animationDrawable = null;
                isAliveSuccess = false;
                animationDrawable = new AnimationDrawable();
                if (actionType == LibLiveDetect.EYEBLINK) {//眨眼的图
                    // Blink and open mouth alternate two frames of 1500 each; yaw cycles four
                    // frames of 1000 each.
                    animationDrawable.addFrame(getResources().getDrawable(R.drawable.yt), 1500);
                    animationDrawable.addFrame(getResources().getDrawable(R.drawable.yt_eye), 1500);
                } else if (actionType == LibLiveDetect.OPENMOUTH) {//张嘴的图
                    animationDrawable.addFrame(getResources().getDrawable(R.drawable.yt), 1500);
                    animationDrawable.addFrame(getResources().getDrawable(R.drawable.yt_mouth), 1500);
                } else if (actionType == LibLiveDetect.DOWN_PITCH) {//点头的图
                } else if (actionType == LibLiveDetect.YAW) {//摇头图
                    animationDrawable.addFrame(getResources().getDrawable(R.drawable.yt), 1000);
                    animationDrawable.addFrame(getResources().getDrawable(R.drawable.yt_y), 1000);
                    animationDrawable.addFrame(getResources().getDrawable(R.drawable.yt), 1000);
                    animationDrawable.addFrame(getResources().getDrawable(R.drawable.yt_z), 1000);
                }
                animationDrawable.setOneShot(false);
                aliveImage.setImageDrawable(animationDrawable);
                animationDrawable.start();
                break;
            case UI_DIM_ALIVE_TOAST:
                sendEmptyUiMessage(UI_ALIVE_START);
                break;
            case UI_ALIVE_TIME:
                // While isAliveSuccess is true the count restarts at default_alive_timeout and
                // keeps ticking.
                if (isAliveSuccess) {
                    timeNumber = default_alive_timeout;
                    aliveTime.setText("" + timeNumber);
                    sendEmptyUiMessageDelayed(UI_ALIVE_TIME, 1000);
                } else if (timeNumber <= 0) {
                    actionStatus.put(actionType, 2);
                    isAlive = true;
                    aliveTime.setText("0");
                    DialogUtil.show(this, new DialogUtil.BtnListener() {
                        @Override
                        public void onSureClick() {
                            DialogUtil.dismiss();
                            setResult(202);
                            finish();

                        }

                        @Override
                        public void onCancleClick() {
                            DialogUtil.dismiss();
                            setResult(202);
                            finish();
                        }
                    }, "动作检测超时...");
                } else {
                    // Example: from 10, ticks 1000 ms apart show 10, 9, down to 1; the next tick
                    // finds 0 and times out, 10000 ms after the first tick.
                    aliveTime.setText("" + timeNumber);
                    timeNumber--;
                    sendEmptyUiMessageDelayed(UI_ALIVE_TIME, 1000);
                }
                break;
            default:
                break;
        }


    }
}
