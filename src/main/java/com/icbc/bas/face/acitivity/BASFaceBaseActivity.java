/*
 * Runs a camera-based liveness check as an abstract base activity. It reads the check settings
 * from the launching Intent, asks for camera and storage permissions, starts the face SDK and
 * feeds it preview frames. It then walks the user through an alignment step followed by a randomly
 * drawn sequence of motions. The SDK reports back through the callback methods, which advance the
 * shared currentStep counter and post messages to MainHandler, so step UI, prompts, countdowns and
 * results are handled on the main thread. A passed run ends in doFrontFaceLivess handing the saved
 * face and video paths to the registered ILiveCheckCallback; errors and timeouts go through
 * onMotionError, which releases the SDK, preview callback and sound pool, sets an error result
 * Intent and hands off to the subclass's finishCheck.
 */
package com.icbc.bas.face.acitivity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.cloudwalk.CloudwalkSDK;
import cn.cloudwalk.callback.FaceInfoCallback;
import cn.cloudwalk.callback.LivessCallBack;
import cn.cloudwalk.callback.PermissionCallback;
import cn.cloudwalk.libface.camera.CwDetectPreview;
import cn.cloudwalk.libface.camera.Delegate;
import cn.cloudwalk.libface.define.Bulider;
import cn.cloudwalk.libface.util.DeviceUtils;
import cn.cloudwalk.libface.util.FileUtil;
import cn.cloudwalk.libface.util.ScreenListener;
import cn.cloudwalk.libface.util.SystemUtil;
import cn.cloudwalk.util.LogUtils;

import com.icbc.bas.face.R;
import com.icbc.bas.face.base.Result;
import com.icbc.bas.face.defines.ILiveCheckCallback;
import com.icbc.bas.face.defines.LiveCheckError;
import com.icbc.bas.face.utils.BASFaceHelper;
import com.icbc.bas.face.utils.LOG;
import com.icbc.bas.face.utils.TransferUtils;
import com.libface.icbc.library.FaceInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements the SDK's liveness, face-info, preview-frame and camera-delegate callbacks itself;
 * initCallBack registers this instance with the SDK and the preview, and releaseResource detaches
 * the preview callback again.
 */
public abstract class BASFaceBaseActivity extends Activity
        implements LivessCallBack, FaceInfoCallback,
        CwDetectPreview.CWPreviewCallback, Delegate {
    /**
     * Message what-values for MainHandler; NEXT_STEP, UPDATESTEPLAYOUT, PLAYMAIN_END,
     * DETECT_READY, READYINFO, UPDATE_STEP_PROCRESS and SET_RESULT each have a case in
     * handleMessage.
     */
    static final int SOUND_AGAIN = 200;
    static final int NEXT_STEP = 101;
    static final int UPDATESTEPLAYOUT = 124;
    static final int PLAYMAIN_END = 125;
    static final int DETECT_READY = 126;
    static final int READYINFO = 127;
    static final int UPDATE_STEP_PROCRESS = 106;
    static final int SET_RESULT = 122;
    static final int FRAME_INFO = 201;
    protected final static String VERSION = "5.1.0.0-bas20190827.01";

    /**
     * <p>
     * 默认活体动作序列: 眨眼\张嘴\左转\右转(注意索引是否正确).
     * </p>
     */
    protected final static int[] DEFAULT_MOTION_SEQUENCES = new int[]{0, 1, 2, 3};

    /**
     * <p>
     * 默认活体动作权重: 1\1\1\1(注意权重对应的索引是否正确).同时决定默认动作是否参与校验.
     * </p>
     */
    protected final static int[] DEFAULT_MOTION_WEIGHT = new int[]{1, 1, 1, 1};

    /**
     * <p>
     * 动作名称:<br>
     * 眨眼\张嘴\左转\右转, 注意索引是否正确.
     * </p>
     */
    protected final static String[] MOTION_NAME = new String[]{"眨眼", "张嘴", "左转", "右转"};

    /**
     * <p>
     * 动作次数.
     * </p>
     */
    public static final int DEFAULT_MOTION_COUNT = 4;

    /**
     * <p>
     * 动作超时时间.
     * </p>
     */
    public static final int DEFAULT_MOTION_TIMEOUT = 10;

    /**
     * <p>
     * 是否保存录像.
     * </p>
     */
    protected static final boolean DEFAULT_RECORDING_SWITCH = true;

    /**
     * <p>
     * 录制时长(秒).
     * </p>
     */
    protected final static int DEFAULT_RECORDING_DURATION = 10;

    /**
     * <p>
     * 对齐超时时间.
     * </p>
     */
    public static final int DEFAULT_ALIGN_TIMEOUT = 30;
    /**
     * Passed to LOG.setLogLevel by preSet on each setup.
     */
    protected final static int LOG_LEVEL = 3;
    /**
     * SDK action codes for this run in draw order, converted by TransferUtils from
     * mMotionSequences and rebuilt by each setActions call; entry currentStep - 1 is the motion in
     * progress.
     */
    public List<Integer> execLiveList;
    public CloudwalkSDK cloudwalkSDK;
    protected String mAlignImagePath;
    /**
     * 0 while aligning, 1 after detectReady, then one more per passed motion; it equals totalStep
     * once every motion is done. The SDK callbacks and resetLive change it under the class lock.
     */
    protected int currentStep;
    /**
     * Motion count plus one for the alignment step, so 3 motions give 4.
     */
    protected int totalStep;
    protected boolean mIsSoundEnable;//语音提示
    protected String mLibFilesDirPath;
    /**
     * Current alignment countdown, replaced on each startDetectThread and stopped by clearing its
     * flag.
     */
    AlignCountRunnable mAlignCountRunnable;
    protected ILiveCheckCallback mLiveCheckCallback;
    protected int mCurrentRotation;
    protected String mImagePath;
    protected String mRecordingFilePath;
    protected String mRecordingDirectorPath;
    protected String mTranCode;
    /**
     * Last Intent passed to setResult, built by createErrorIntent or createSuccessIntent.
     */
    protected Intent mResultIntent;
    protected Vibrator mVibrator;
    private ScreenListener mScreenListener;
    protected int mOrientation;
    protected CwDetectPreview mCwDetectPreview;
    /**
     * Maps the four prompt keys to sample ids from SoundPool.load; left empty when mLiveLanguage
     * is not 0, 1 or 2.
     */
    public Map<String, Integer> poolMap;
    protected int mCameraFacing;
    protected boolean mIsRecoding;
    protected int mRecordingDuration;
    //超时时间
    protected int mMotionTimeOut;
    protected PermissionCallback mPermissionCallback;
    protected String mRootPath;
    protected int mPreviewWidth;
    protected int mPreviewHeight;
    protected int orientation;
    public SoundPool mSndPool;
    /**
     * Per-motion countdown started by DetectSoundRunnable; the running chain reposts whatever
     * instance this field holds.
     */
    TimerRunnable mFaceTimerRunnable;
    /**
     * Created in onCreate before any setup, so step UI, prompts and results can be posted through
     * it to the main thread.
     */
    MainHandler mMainHandler;
    /**
     * Single instance made in onCreate and posted 100 ms after each prompt sound.
     */
    DetectSoundRunnable mDetectSoundRunnable;
    int mCaremaId;
    /**
     * Set by doRealease so onDestroy does not release a second time; cleared by
     * privateResetVariables on each setup.
     */
    protected boolean mIsRelease;
    protected boolean mAlignCountDownEnable;//对齐倒计时是否开启
    /**
     * Checked by detectLivess to drop late SDK results; cleared on resume and on reset.
     */
    boolean isSetResult = false;
    /**
     * Return value of cwInit; detection is configured only when it is 0.
     */
    public int initRet;
    boolean isPlayMain = true;
    private final String TAG = LogUtils.makeLogTag("BASBaseActivity");
    protected int mCurrentMotion = -1;
    protected int mScreenWidth = 0;
    protected int mScreenHeight = 0;
    protected final boolean mDebugMode = false;
    /**
     * 0 before a face has been seen and while permissions are being requested, 1 once
     * detectFaceInfo reports a face, 2 after onResume has reported the interrupted check as a
     * cancel.
     */
    protected int mSuccess = 0;
    protected final boolean mSaveManyImage = false;
    /**
     * Set by the PLAYMAIN_END message; until then detectReady and the DETECT_READY handler defer
     * the first step.
     */
    volatile boolean isStartDetectFace;
    /**
     * Set in onStop and cleared in onResume; detectLivess ignores results while it is set.
     */
    boolean isStop;
    protected int mMotionCount;
    protected int[] mMotionWeight;
    /**
     * Set when the last step is reached or cwVerifyBestImg returns 0; onActionNotStandard ignores
     * reports once it is set.
     */
    boolean isLivePass;
    /**
     * Order matters: onRequestPermissionsResult checks only the first two results, which follow
     * this array's order, so camera and external write storage decide the outcome.
     */
    private final String[] PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.VIBRATE,
    };
    /**
     * <p>
     * 本次检测的动作序列.
     * </p>
     */
    private int[] mMotionSequences;
    /**
     * Matched against requestCode in onRequestPermissionsResult.
     */
    private final int PERMISSION_REQUEST_CODE = 136;
    /**
     * Launching Intent, read once in onCreate; the settings come from its extras, and a null value
     * stops setup in privateInit.
     */
    private Intent mStartupIntent;
    private boolean mReadyFlag;
    /**
     * Created only on the sensor-portrait path of checkIfMiMix; disabled in onDestroy.
     */
    private OrientationEventListener mOrientationListener;
    /**
     * Set by the permission callback; onResume resets and restarts detection only when it is true.
     */
    protected boolean mIsHasPermission = false;
    //忽略准备错误提示的间隔，时间过短的准备提示会被忽略.
    long mLastPrepareInfoTime = 0;
    SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
    private int currentLivessType;
    /**
     * Holds a sample id taken from poolMap, passed to play and to TimerRunnable.
     */
    int mCurrentStreamID;
    /**
     * Stream id returned by SoundPool.play, which onStop passes to stop.
     */
    int mCurrentPlaySoundId;
    //语音提示语言
    protected int mLiveLanguage;
    /**
     * True when checkIfMiMix takes the sensor-portrait path.
     */
    protected boolean mIsMiMix1or2 = false;
    private byte[] mAlignImageData;
    //对齐倒计时.
    protected int mAlignCountDuration = DEFAULT_ALIGN_TIMEOUT;//默认对齐超时时间30秒.
    //停止检测
    protected boolean mIsStopDetect = false;
    /**
     * Time of SDK init; doNextStep logs the time elapsed until the first step.
     */
    long initTime = 0;

    /**
     * The handler and sound runnable are created once here and survive retries, which rerun only
     * privateInit and preSet.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMainHandler = new MainHandler(BASFaceBaseActivity.this);
        mDetectSoundRunnable = new DetectSoundRunnable(this);
        initStartupIntent();
        // preSet runs only if privateInit found an Intent and a supported CPU.
        if (privateInit()) {
            preSet();
        }
    }

    /**
     * Returns false after the error has already been reported through onMotionError, so callers
     * just skip preSet. The orientation must be read from the Intent before checkIfMiMix uses it.
     */
    private boolean privateInit() {
        LiveCheckError.init(this);
        if (null == mStartupIntent) {
            LOG.w("启动Intent为null，可能为系统异常.");
            onMotionError(LiveCheckError.BAS_ERROR_UNKNOWN);
            return false;
        }
        setupScreenRotation();
        checkIfMiMix();
        if (!DeviceUtils.isCPULibSupport()) {
            onMotionError(LiveCheckError.BAS_ERROR_UNSUPPORTED_DEVICE);
            return false;
        }
        setupCameraFacing();
        return true;
    }

    /**
     * Order matters: the workspace must exist before initParameters builds file names under
     * mLibFilesDirPath, the sound pool needs the language read by initParameters, and
     * initializeView looks up the preview inside the layout set by setRootLayout. checkPermissions
     * runs last because its grant path starts the SDK and registers the preview callback.
     */
    private void preSet() {
        privateResetVariables();
        setLogLevel(LOG_LEVEL);
        setMaxBrightness();
        setFullScreen();
        initWorkspacePath();//初始化文件目录
        setRootLayout();//设置根布局.
        initParameters();
        initSoundPool(BASFaceBaseActivity.this);
        initializeView();//初始化控件.
        checkPermissions();
    }

    /**
     * Must set a content view containing R.id.preview, which initializeView requires.
     */
    protected abstract void setRootLayout();

    /**
     * Brightness 1.0 is the window maximum and overrides the system setting while this window
     * shows.
     */
    protected void setMaxBrightness() {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.screenBrightness = 1.0f;
        window.setAttributes(layoutParams);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void setFullScreen() {
        Window window = getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Clears per-run state so retry can rerun setup from scratch; the handler, sound runnable,
     * orientation and camera facing are left as they are.
     */
    private void privateResetVariables() {
        mMotionWeight = null;
        mMotionCount = 0;
        mMotionSequences = null;
        mMotionTimeOut = 0;
        mIsRecoding = false;
        mRecordingDuration = 0;
        mRecordingDirectorPath = null;
        mImagePath = null;
        mAlignImagePath = null;
        mAlignImageData = null;
        mRecordingFilePath = null;
        mTranCode = null;
        mResultIntent = null;
        mCurrentMotion = -1;
        mScreenWidth = 0;
        mScreenHeight = 0;
        mPreviewWidth = 0;
        mPreviewHeight = 0;
        mLibFilesDirPath = null;
        mRootPath = null;
        mPermissionCallback = null;
        mLiveCheckCallback = null;
        mSuccess = 0;
        mIsRelease = false;
        mIsStopDetect = false;
        currentStep = 0;
        isLivePass = false;
    }

    /**
     * For models whose name contains "mix" but not "3", with orientation 0 requested, it locks to
     * sensor portrait and watches rotation instead of fixing one direction. Otherwise mOrientation
     * 0 to 3 maps to portrait, landscape, reverse portrait and reverse landscape, and any other
     * value falls back to portrait. The resulting display rotation is stored as the listener's
     * baseline.
     */
    protected void checkIfMiMix() {
        String model = Build.MODEL;
        int requestedOrientation = 0;
        if ((null != model) && model.toLowerCase().contains("mix") && !model.contains("3") && 0 == mOrientation) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            setUpOrientationListener();
            mIsMiMix1or2 = true;
            LOG.d("Device: MI Mix or MI Mix 2.");
        } else {
            switch (mOrientation) {
                case 0:
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case 1:
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case 2:
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case 3:
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
            setRequestedOrientation(requestedOrientation);
            LOG.d("屏幕方向: %d.", requestedOrientation * 90);
        }
        mCurrentRotation = getScreenRotation();
    }

    /**
     * Reads the "orientation" extra, default 0; must run before checkIfMiMix.
     */
    protected void setupScreenRotation() {
        if (null != mStartupIntent) {
            mOrientation = mStartupIntent.getIntExtra("orientation", 0);
        }
    }

    /**
     * On grant this starts the SDK and configures detection when cwInit returned 0; on denial it
     * reports the no-permission error, which ends the activity.
     */
    protected void checkPermissions() {
        privateCheckPermissions(new PermissionCallback() {
            @Override
            public void onCall(boolean hasPermission) {
                mIsHasPermission = hasPermission;
                if (!hasPermission) {
                    LogUtils.LOGI(TAG, "没有权限");
                    onMotionError(LiveCheckError.BAS_ERROR_NO_PERMISSION);
                    return;
                } else {
                    LogUtils.LOGI(TAG, getString(R.string.bas_msg_has_permission));
                    initialize();
                    if (0 == initRet) {
                        startDetectThread();
                    }
                }
            }
        });
    }

    /**
     * Below Android M, or with every permission already granted, the callback runs at once with
     * true. Otherwise the callback is kept in mPermissionCallback and answered later by
     * onRequestPermissionsResult.
     */
    protected void privateCheckPermissions(PermissionCallback permissionCallback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !privateIsGranted(PERMISSIONS)) {
            privateShouldShowRequestPermissionRationale(PERMISSIONS);
            LOG.d(getString(R.string.bas_msg_request_permission));
            LogUtils.LOGI(TAG, "permission = " + getString(R.string.bas_msg_request_permission));
            mPermissionCallback = permissionCallback;
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_REQUEST_CODE);
            mSuccess = 0;
        } else {
            permissionCallback.onCall(true);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean privateShouldShowRequestPermissionRationale(String[] permissionList) {
        boolean allow = true;
        if (null != permissionList && permissionList.length != 0) {
            for (String permission : permissionList) {
                if (shouldShowRequestPermissionRationale(permission)) {
                    allow = false;
                    break;
                }
            }
        }
        return allow;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean privateIsGranted(String[] permissionList) {
        boolean granted = true;
        if (null != permissionList && permissionList.length != 0) {
            for (String permission : permissionList) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        return granted;
    }

    protected void setLogLevel(int logLevel) {
        LOG.setLogLevel(logLevel);
    }

    protected void calculatePreviewSize() {
    }

    private void checkCPU() {
    }

    //创建父目录, 已存在则清空其中的文件.
    private boolean createParentFile(String path) {
        File file = new File(path).getParentFile();
        if (!file.exists()) {
            return file.mkdirs();
        } else {
            File[] files = file.listFiles();
            if (files != null && files.length != 0) {
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LogUtils.LOGI(TAG, "onRequestPermissionsResul...");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // Needs at least two results with both the camera and write-storage entries
                // granted; the read and vibrate results do not affect the outcome.
                boolean isAllowed = grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED;
                //允许.
                for (int i = 0; i < permissions.length; i++) {
                    LogUtils.LOGI(TAG, "result = " + grantResults[i] + " permission = " + permissions[i]);
                    LOG.d("%s获得<%s>权限.", grantResults[i] == PackageManager.PERMISSION_GRANTED ? "已" : "未", permissions[i]);
                }
                // Null when the dialog was not raised by privateCheckPermissions during this
                // setup.
                if (null != mPermissionCallback) {
                    mPermissionCallback.onCall(isAllowed);
                }
                break;
        }
    }

    /**
     * Reads the run settings from the Intent extras; a missing "motionCount" gives 3 and a missing
     * "motionTimeout" gives 10 seconds. The image file name carries a millisecond timestamp, e.g.
     * face_<millis>.jpg under <lib dir>/result, and the align image takes the same name with
     * "align_" in place of "face_".
     */
    protected void initParameters() {
        if (null != mStartupIntent) {
            mMotionCount = mStartupIntent.getIntExtra("motionCount", 3);
            LogUtils.LOGI("livedebug", "mMotionCount = " + mMotionCount);
            mMotionWeight = mStartupIntent.getIntArrayExtra("motionWeight");
            LogUtils.LOGI("livedebug", "mMotionWeight = " + mMotionWeight);
            setActions();//设置动作
            mMotionTimeOut = mStartupIntent.getIntExtra("motionTimeout", DEFAULT_MOTION_TIMEOUT);
            LogUtils.LOGI("livedebug", "timeOut = " + mMotionTimeOut);
            mImagePath = String.format("%s/result/face_%s.jpg", mLibFilesDirPath, System.currentTimeMillis());
            createParentFile(mImagePath);
            LogUtils.LOGI("livedebug", "mImagePath = " + mImagePath);
            mAlignImagePath = mImagePath.replace("face_", "align_");
            createParentFile(mAlignImagePath);
            LogUtils.LOGI("livedebug", "mAlignImagePath = " + mAlignImagePath);
            mIsRecoding = mStartupIntent.getBooleanExtra("isRecording", DEFAULT_RECORDING_SWITCH);
            LogUtils.LOGI("livedebug", "mIsRecoding = " + mIsRecoding);
            if (mIsRecoding) {
                mRecordingDirectorPath = String.format("%s/result/", mLibFilesDirPath);
                mRecordingFilePath = String.format("%salive.mp4", mRecordingDirectorPath);
                LogUtils.LOGI("livedebug", "mRecordingFilePath = " + mRecordingFilePath);
                // Adds 30 seconds to the requested length, so the default 10 becomes 40.
                mRecordingDuration = mStartupIntent.getIntExtra("recordDuration", DEFAULT_RECORDING_DURATION) + 30;
                LogUtils.LOGI("livedebug", "mRecordingDuration = " + mRecordingDuration);
            }
            mIsSoundEnable = mStartupIntent.getBooleanExtra("soundEnable", true);
            LogUtils.LOGI("livedebug", "mIsSoundEnable = " + mIsSoundEnable);
            mLiveLanguage = mStartupIntent.getIntExtra("language", 0);
            mAlignCountDownEnable = mStartupIntent.getBooleanExtra("alignCountDownEnable", true);
            LogUtils.LOGI("livedebug", "mAlignCountDownEnable= " + mAlignCountDownEnable);
            // Key used by setupCallback to find the registered ILiveCheckCallback.
            mTranCode = mStartupIntent.getStringExtra("tranCode");
            LogUtils.LOGI("livedebug", "mTranCode= " + mTranCode);
        }
    }


    /**
     * <p>
     * 对本次所需动作进行配置, 按权重从默认动作中随机选取动作序列.
     * </p>
     */
    protected void setActions() {
        // A fresh list on every call, so onResume's call draws a new sequence; a motion count of 0
        // returns with the list empty and leaves the earlier sequence and totalStep as they were.
        execLiveList = new CopyOnWriteArrayList<Integer>();
        if (0 == mMotionCount) {
            return;
        }

        // Without custom weights, all four default motions are eligible.
        int validMotionCount = DEFAULT_MOTION_COUNT;
        int configuredMotionCount = 0;
        if (null == mMotionWeight) {
            mMotionWeight = DEFAULT_MOTION_WEIGHT;                  //未传权重时使用默认权重
        } else { //对传进来的动作权重进行个数判断
            // Custom weights are copied into a four-slot array: entries past four are dropped,
            // missing ones stay 0, and only positive weights count as eligible. For example {2, 0}
            // becomes {2, 0, 0, 0} with one eligible motion.
            configuredMotionCount = mMotionWeight.length;
            validMotionCount = 0;
            //默认为4个动作
            int[] weights = {0, 0, 0, 0};
            for (int i = 0; i < DEFAULT_MOTION_WEIGHT.length; i++) {//一共4长度
                if (i < configuredMotionCount) {
                    weights[i] = mMotionWeight[i];
                    if (weights[i] > 0) {
                        validMotionCount += 1;
                    }
                }
            }
            mMotionWeight = weights;
            // Weights with no positive entry leave no action to draw, so they count as none given.
            if (0 == validMotionCount) {
                mMotionWeight = DEFAULT_MOTION_WEIGHT;
                validMotionCount = DEFAULT_MOTION_COUNT;
            }

        }
        // An out-of-range count becomes the number of eligible motions; with weights {2, 0} and a
        // count of 3, only one motion is drawn.
        if (mMotionCount < 1 || mMotionCount > validMotionCount) {
            mMotionCount = validMotionCount;//不在校验范围内,就全部取出进行检测.
        }
        ArrayList<Integer> actions = new ArrayList<>();
        ArrayList<Integer> weights = new ArrayList<>();
        // actions and weights are parallel lists of the eligible motions; each draw removes its
        // pick, so no motion repeats.
        for (int i = 0; i < mMotionWeight.length; i++) {
            if (mMotionWeight[i] > 0) {
                actions.add(DEFAULT_MOTION_SEQUENCES[i]);
                weights.add(mMotionWeight[i]);
            }
        }
        mMotionSequences = new int[mMotionCount];
        for (int i = 0; i < mMotionCount; i++) {
            int sum_weight = 0;
            for (Integer weight : weights) {
                sum_weight += weight;
            }
            // rn is a whole number from 0 to sum_weight inclusive.
            int rn = (int) (Math.random() * (sum_weight + 1));
            if (rn > sum_weight) {
                rn = sum_weight;
            }
            //随机选择动作
            int range = 0;
            // Each remaining motion owns the closed interval from its start to its end, so
            // neighbouring intervals share a boundary and the earlier one takes it. With weights
            // 1, 1, 1, 1 the sum is 4: rn 0 or 1 picks the first motion, 2 the second, 3 the third
            // and 4 the fourth. Because rn never exceeds the sum, some interval matches on every
            // draw.
            for (int j = 0; j < weights.size(); j++) {
                range = range + weights.get(j);
                int rangeStart = range - weights.get(j);
                int rangeEnd = rangeStart + weights.get(j);
                if (rn >= rangeStart && rn <= rangeEnd) {
                    mMotionSequences[i] = actions.get(j);
                    actions.remove(j);
                    weights.remove(j);
                    break;
                }
            }
        }
        totalStep = mMotionCount + 1;//动作个数加对齐步骤


        StringBuffer sb = new StringBuffer();
        sb.append("[");
        //存储活体数据到列表
        for (int value : mMotionSequences) {
            // execLiveList receives the SDK action code from TransferUtils, while the log line
            // uses the motion index into MOTION_NAME.
            execLiveList.add(TransferUtils.transferActionCode(value));
            sb.append(String.format("%s, ", MOTION_NAME[value]));
        }

        // Removes the trailing ", "; the sequence has at least one entry here because the count
        // was raised to at least one above.
        sb.delete(sb.length() - 2, sb.length());
        sb.append("]");
        LogUtils.LOGI("livedebug", "动作序列=" + sb.toString());
    }

    /**
     * Creates a "cloudwalk" folder under FileUtil's disk cache path and returns its path.
     */
    private String setPublicFilePath() {
        StringBuilder sb = new StringBuilder();
        sb.append(FileUtil.getDiskCachePath(this));
        sb.append(File.separator).append("cloudwalk");//文件夹
        FileUtil.mkDir(sb.toString());
        return sb.toString();
    }

    /**
     * Creates <root>/bas-face, the base for the result files named in initParameters.
     */
    protected boolean initWorkspacePath() {
        mRootPath = setPublicFilePath();
        if (null != mRootPath) {
            mLibFilesDirPath = String.format("%s/%s", mRootPath, "bas-face");
            File file = new File(mLibFilesDirPath);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        return true;
    }

    private void initStartupIntent() {
        mStartupIntent = getIntent();
    }

    /**
     * The SDK is initialised before its callbacks are registered; initCallBack also looks up the
     * ILiveCheckCallback.
     */
    private void initialize() {
        initCloudwalkSDK();//sdk初始化
        initCallBack();//回调初始化.
    }

    /**
     * With a started SDK, it clears the stored best face, switches to liveness detection, resets
     * the target, sets stage flag 1 and lets pushed frames through; otherwise it reports the
     * mapped init error. The alignment countdown starts in both cases when enabled.
     */
    private void startDetectThread() {
        if (0 == initRet && null != cloudwalkSDK) {
            //开启活体在此.
            cloudwalkSDK.cwClearBestFace();
            cloudwalkSDK.setWorkType(CloudwalkSDK.DetectType.LIVE_DETECT);
            cloudwalkSDK.cwResetLivenessTarget();
            cloudwalkSDK.setStageflag(1);
            cloudwalkSDK.setPushFrame(true);
        } else {
            onMotionError(TransferUtils.transferSDKInitErrorCode(initRet));
        }
        if (mAlignCountDownEnable) {//对齐倒计时
            startAlignCountTimerRunnable(mAlignCountDuration);
        }
    }

    /**
     * A non-zero cwInit result is reported through onMotionError at once, which releases resources
     * and ends the check.
     */
    private void initCloudwalkSDK() {
        cloudwalkSDK = CloudwalkSDK.getInstance();
        initRet = cloudwalkSDK.cwInit(this);
        LogUtils.LOGI(TAG, "initRet = " + initRet);
        if (initRet != 0) {
            onMotionError(TransferUtils.transferSDKInitErrorCode(initRet));
        }
        LogUtils.LOGI("sdk init", "initRet = " + initRet);
        if (initRet == 0) {
            LogUtils.LOGI("sdk init", "version = " + cloudwalkSDK.cwGetVersionInfo());
        }

        initTime = System.currentTimeMillis();
    }

    /**
     * mCwDetectPreview is already set by initializeView in preSet, so frames start reaching
     * onCWPreviewFrame from here on.
     */
    private void initCallBack() {
        //错误回调
        setupCallback();
        if (cloudwalkSDK != null) {
            cloudwalkSDK.cwFaceInfoCallback(this);
            cloudwalkSDK.cwLivessInfoCallback(this);
        }
        if (mCwDetectPreview != null) {
            mCwDetectPreview.setCWPreviewCallback(this);
            mCwDetectPreview.setDelegate(this);

        }
    }

    /**
     * Copies the SDK's best, clipped best and next face images and their info into static Bulider
     * fields, which outlive this activity; resetLive clears the two best-face arrays.
     */
    private void getBestFace() {
        Bulider.clipedBestFaceData = cloudwalkSDK.cwGetClipedBestFace();
        LogUtils.LOGI(TAG, "getBestFace clipedBestFaceData = " + Bulider.clipedBestFaceData.length);
        Bulider.bestFaceData = cloudwalkSDK.cwGetOriBestFace();
        LogUtils.LOGI(TAG, "getBestFace bestFaceData = " + Bulider.bestFaceData.length);
        Bulider.nextFaceData = cloudwalkSDK.cwGetNextFace();
        LogUtils.LOGI(TAG, "getBestFace nextFaceData = " + Bulider.nextFaceData.length);
        Bulider.bestInfo = cloudwalkSDK.cwGetBestInfo();//最佳人脸数据
        Bulider.nextInfo = cloudwalkSDK.cwGetNextInfo();
    }

    private void clearBestFace() {
        //清除最佳和底图数据.
        cloudwalkSDK.cwClearBestFace();
    }

    //前端业务介入情形.
    private void doFrontFaceLivess() {
        // A return of 0 from cwVerifyBestImg counts as a pass, any other value as a failure.
        int verifyBestImg = cloudwalkSDK.cwVerifyBestImg();
        if (verifyBestImg == 0) {
            isLivePass = true;
        } else {
            isLivePass = false;
        }
        // With method 1, a pass writes the best face to the align image path and hands both file
        // paths to the callback; a failure ends through onMotionError with the mapped code.
        if (Bulider.antiHackMethod == 1) {
            if (isLivePass) {
                LogUtils.LOGI(TAG, "Call LiveCheckCallback.");
                createSuccessIntent(Bulider.bestFaceData, mRecordingFilePath, mAlignImagePath);
                FileUtil.writeByteArrayToFile(Bulider.bestFaceData, mAlignImagePath);
                if (null != mLiveCheckCallback) {
                    // Result keeps only a weak reference to this activity.
                    mLiveCheckCallback.onCaptureSuccess(BASFaceBaseActivity.this, new Result(new WeakReference<BASFaceBaseActivity>(BASFaceBaseActivity.this), mAlignImagePath, mRecordingFilePath));
                }
            } else {
                onMotionError(TransferUtils.transferErrorCode(75003902));
                //前端给出错误
            }
        } else {
            mMainHandler.obtainMessage(SET_RESULT, 618).sendToTarget();
        }
    }

    /**
     * Schedules the UI and the next action after the step counter changes. Step 1 (alignment done)
     * stops the alignment countdown, shows the layout after 250 ms and runs NEXT_STEP after 500
     * ms; a middle step waits 500 ms and 1000 ms; the last step, where currentStep equals
     * totalStep, marks the pass and runs NEXT_STEP after 500 ms. With 3 motions, totalStep is 4,
     * so steps 2 and 3 are middle steps.
     */
    private void doNextStep() {
        LogUtils.LOGI("livedebug", "next step = " + currentStep);
        int time = 500;
        if (currentStep == 1) {//如果是第一个动作就停止
            if (mAlignCountDownEnable) {//对齐完成就停止掉时间触发器
                stopAlignCountTimerRunnable();
            }
            LogUtils.LOGI("livedebug", "时间 = " + (System.currentTimeMillis() - initTime) + "ms");
        }
        if (currentStep == 1) {//更新按钮
            mMainHandler.sendEmptyMessageDelayed(UPDATESTEPLAYOUT, 250);
            //UI更新时间.
        } else if (totalStep == currentStep) {
            isLivePass = true;
        } else {
            mMainHandler.sendEmptyMessageDelayed(UPDATESTEPLAYOUT, 500);
            //延时更新UI.
            time = 1000;//如果不是最后一个就把时间延时增加
        }
        mMainHandler.sendEmptyMessageDelayed(NEXT_STEP, time);
    }

    /**
     * Restarts the check from alignment: clears pending messages and the stored best faces, resets
     * the step under the class lock and reconfigures the SDK.
     */
    void resetLive() {
        if (null != mMainHandler) {
            mMainHandler.removeCallbacksAndMessages(null);
        }
        isPlayMain = true;
        Bulider.bestFaceData = null;
        Bulider.clipedBestFaceData = null;
        isLivePass = false;
        // playMain posts PLAYMAIN_END, which runs after this method returns, so the
        // isStartDetectFace = false set below is later switched back to true.
        playMain();
        isSetResult = false;
        synchronized (BASFaceBaseActivity.class) {
            currentStep = 0;
        }
        isStartDetectFace = false;
        startDetectThread();
        // Starts the camera; if it is already previewing, the preview is stopped and shown again.
        if (mCwDetectPreview != null) {
            mCwDetectPreview.cwStartCamera();
            if (mCwDetectPreview.getPreviewing()) {
                mCwDetectPreview.stopCameraPreview();
                mCwDetectPreview.showCameraPreview();
            }
        }
    }

    /**
     * Returning mid-check (step above 0) after a face was seen ends the check as a user cancel,
     * and mSuccess becomes 2 so this is reported once. Otherwise a new motion sequence is drawn
     * and, once permission is held, detection restarts.
     */
    @Override
    protected void onResume() {
        LogUtils.LOGI(TAG, "onResume...");
        super.onResume();
        if (currentStep > 0) {
            switch (mSuccess) {
                case 1:
                    mSuccess = 2;
                    LOG.d("onResume => finishCheck.");
                    onMotionError(LiveCheckError.BAS_ERROR_USER_CANCEL);
                    return;
                case 0:
                default:
                    break;
            }
        }
        isStop = false;
        isSetResult = false;
        setActions();
        if (mIsHasPermission) {
            LogUtils.LOGI(TAG, "mIsHasPermission...");
            resetLive();
        }
    }

    /**
     * Forwards each preview frame unchanged to the SDK; releaseResource detaches this callback
     * before destroying the SDK.
     */
    @Override
    public void onCWPreviewFrame(
            byte[] data,
            int width,
            int height,
            int rotation,
            int format,
            int mirror
    ) {
        cloudwalkSDK.cwPushFrame(data, width, height, rotation, format, mirror);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Releases only if no earlier path set mIsRelease, then removes the screen and orientation
     * listeners.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!mIsRelease) {
            doRealease();
        }
        if (null != mScreenListener) {
            mScreenListener.unregisterListener();
        }
        if (null != mOrientationListener) {
            mOrientationListener.disable();
        }
    }

    /**
     * Stops the camera, both countdowns, the pending sound-triggered start, queued messages and
     * the current prompt stream; isStop makes detectLivess ignore results until onResume.
     */
    @Override
    protected void onStop() {
        LogUtils.LOGI(TAG, "onStop...");
        super.onStop();
        if (mCwDetectPreview != null) {
            mCwDetectPreview.cwStopCamera();
        }
        if (mAlignCountDownEnable) {
            //如果对齐倒计时开启, 停止计时器
            stopAlignCountTimerRunnable();
        }
        if (currentStep > 0) {
            //如果已检测, 停止计时器
            stopTimerRunnable();
            stopDetectSoundRunable();
        }
        isStop = true;
        if (null != mMainHandler) {
            mMainHandler.removeCallbacksAndMessages(null);
        }
        LogUtils.LOGI(TAG, "currentStreamId = " + mCurrentStreamID + " currentPlaySoundId = " + mCurrentPlaySoundId);
        if (null != mSndPool) {
            mSndPool.stop(mCurrentPlaySoundId);
        }
    }

    @Override
    protected void onPause() {
        LogUtils.LOGI(TAG, "base onPause.");
        super.onPause();
    }

    /**
     * Sets the user-cancel error result and finishes directly, without going through finishCheck.
     */
    @Override
    public void onBackPressed() {
        doReleaseWithError(LiveCheckError.BAS_ERROR_USER_CANCEL);
        finish();
    }

    /**
     * Plays nothing itself; it posts PLAYMAIN_END with no delay, which lets the first step start.
     */
    private void playMain() {
        if (null != mSndPool && mIsSoundEnable) {
            LogUtils.LOGI("livedebug", " play main...");
        }
        if (mMainHandler != null) {
            mMainHandler.sendEmptyMessageDelayed(PLAYMAIN_END, 0);
        }
    }

    /**
     * At most one stream plays at once. Languages 0, 1 and 2 each load the same four keys from
     * their own raw resources; any other value loads none.
     */
    public void initSoundPool(Context context) {
        poolMap = new HashMap<>();
        mSndPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
        mSndPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            }
        });

        if (mLiveLanguage == 0) {
            poolMap.put("mouth_open", mSndPool.load(context, R.raw.cloudwalk_live_mouth, 1));//张嘴
            poolMap.put("head_left", mSndPool.load(context, R.raw.cloudwalk_live_left, 1));
            poolMap.put("head_right", mSndPool.load(context, R.raw.cloudwalk_live_right, 1));
            poolMap.put("eye_blink", mSndPool.load(context, R.raw.cloudwalk_live_eye, 1));
        } else if (mLiveLanguage == 1) {
            poolMap.put("mouth_open", mSndPool.load(context, R.raw.cloudwalk_live_mouth_canton, 1));//粤语张嘴
            poolMap.put("head_left", mSndPool.load(context, R.raw.cloudwalk_live_left_canton, 1));
            poolMap.put("head_right", mSndPool.load(context, R.raw.cloudwalk_live_right_canton, 1));
            poolMap.put("eye_blink", mSndPool.load(context, R.raw.cloudwalk_live_eye_canton, 1));
        } else if (mLiveLanguage == 2) {
            poolMap.put("mouth_open", mSndPool.load(context, R.raw.cloudwalk_live_mouth_eng, 1));//英语张嘴
            poolMap.put("head_left", mSndPool.load(context, R.raw.cloudwalk_live_left_eng, 1));
            poolMap.put("head_right", mSndPool.load(context, R.raw.cloudwalk_live_right_eng, 1));
            poolMap.put("eye_blink", mSndPool.load(context, R.raw.cloudwalk_live_eye_eng, 1));
        }
    }

    /**
     * Nulls the pool after release, so playDetectSound and onStop skip it.
     */
    public void releaseSoundPool() {
        if (null != mSndPool) {
            mSndPool.setOnLoadCompleteListener(null);
            mSndPool.release();
            mSndPool = null;
        }
    }

    /**
     * Keeps a callback already set through setLiveCheckCallback; otherwise looks one up by
     * mTranCode, which is null if the extra was absent.
     */
    private void setupCallback() {
        if (null == mLiveCheckCallback) {
            setLiveCheckCallback(BASFaceHelper.getInstance().getCallback(mTranCode));
        }
    }

    public void setLiveCheckCallback(ILiveCheckCallback callback) {
        mLiveCheckCallback = callback;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void detectFinished() {
        //检测结束
    }

    /**
     * Camera failures end the check as a preview error.
     */
    @Override
    public void onOpenCameraError() {
        onMotionError(LiveCheckError.BAS_ERROR_PREVIEW_ERROR);
    }

    /**
     * mIsStopDetect keeps the orientation listener from restarting detection after this release.
     */
    protected void stopDetect() {//暂时停止检测
        LOG.d("stopDetect.");
        mIsStopDetect = true;
        hidePreview();
        doRealease();
    }

    /**
     * Hook for alignment prompts, reached through detectInfo and showReadyInfo; the base only
     * logs.
     */
    protected void onMotionAlignError(int errorCode) {
        LogUtils.LOGI("livedebug", " bas onMotionAlignError ..." + errorCode);
    }

    protected void onMotionAlign(FaceInfo.FaceState state, FaceInfo.FaceDistance faceDistance) {
    }

    /**
     * Called from detectFaceInfo with NORMAL or MISSED and with null distance and rect.
     */
    protected void onMotionState(FaceInfo.FaceState state, FaceInfo.FaceDistance faceDistance, Rect faceRect) {
    }

    /**
     * Called on each UPDATESTEPLAYOUT with the current step and action code; the 50 ms vibration
     * happens here, so overrides must call super to keep it.
     */
    protected void onMotionUpdate(int index, int motion) {
        vibrate(50);
        LogUtils.LOGI("livedebug", " index111 = " + index + " motion222 = " + motion);
    }

    //动作倒计时
    protected void onMotionCountDownTick(float seconds) {
        // Receives each per-motion countdown value from updateCount, never a negative one.
        LogUtils.LOGI("livedebug", " onMotionCount111 = " + seconds);
    }

    /**
     * With the default duration this receives 30 down to 0, once per second.
     */
    protected void onAlignCountDownTick(float seconds) {
        LogUtils.LOGI("livedebug", " onAlignCountDownTick = " + seconds);
    }

    //活体成功调用
    protected void onMotionCompleted(byte[] content, String imageFilePath) {
    }

    /**
     * Releases resources and sets the error result, then ends the activity. The unsupported-device
     * code and the unknown code with no Intent both come from privateInit before preSet has built
     * the screen, so they end with a plain finish(); other codes go through the subclass's
     * finishCheck(false).
     */
    protected void onMotionError(int code) {
        LogUtils.LOGI(TAG, "onMotionError: %s." + LiveCheckError.getErrorDesc(code));
        doReleaseWithError(code);
        LogUtils.LOGI(TAG, "onMotionError => finishCheck.");
        if (LiveCheckError.BAS_ERROR_UNSUPPORTED_DEVICE != code
                && !(LiveCheckError.BAS_ERROR_UNKNOWN == code && null == mStartupIntent)) {
            finishCheck(false);
        } else {
            finish();
        }
    }

    private void doReleaseWithError(int code) {
        releaseResource();
        createErrorIntent(code);
    }

    /**
     * The result code is RESULT_OK; bas_result_success false marks the failure, alongside the code
     * and LiveCheckError's message for it.
     */
    private Intent createErrorIntent(int code) {
        mResultIntent = new Intent();
        mResultIntent.putExtra("bas_result_success", false);
        mResultIntent.putExtra("bas_result_error_code", code);
        mResultIntent.putExtra("bas_result_error_message", LiveCheckError.getErrorMessage(code));
        setResult(RESULT_OK, mResultIntent);
        return mResultIntent;
    }

    /**
     * Carries only the two file paths as extras.
     */
    private Intent createSuccessIntent(byte[] content, String videoFilePath, String imageFilePath) {
        mResultIntent = new Intent();
        mResultIntent.putExtra("result_video_data", videoFilePath);
        mResultIntent.putExtra("result_image_path", imageFilePath);
        setResult(RESULT_OK, mResultIntent);
        return mResultIntent;
    }

    // 动作倒计时结束.
    protected void onMotionCountDownEnd() {
        LogUtils.LOGI("livedebug", " bas base onMotionCountDownEnd ...");
    }

    protected void finishCheck(boolean isSuccess) {
        finishCheck(isSuccess, null);
    }

    public abstract void finishCheck(boolean isSuccess, Bundle bundle);

    /**
     * Removes this run's align image and recording file.
     */
    protected void deleteResultFiles() {
        String[] files = new String[]{
                mAlignImagePath,
                mRecordingFilePath,
        };
        for (String filePath : files) {
            FileUtil.delete(filePath);
        }
    }
    protected int getScreenRotation() {
        return getWindowManager().getDefaultDisplay().getRotation();
    }

    /**
     * Disables any earlier listener first, since retry can rerun checkIfMiMix. On a display
     * rotation change, it hides the preview, releases the SDK and, unless stopDetect ran, reruns
     * the full setup.
     */
    private void setUpOrientationListener() {
        if (null != mOrientationListener) {
            mOrientationListener.disable();
        }
        mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (mCurrentRotation != getScreenRotation()) {
                    mCurrentRotation = getScreenRotation();
                    LOG.d("Orientation changed.");
                    hidePreview();
                    //必须先Release再开启算法库.
                    doRealease();
                    if (!mIsStopDetect) {
                        retry();
                    }
                }
            }
        };
        // Devices without an orientation sensor keep the listener disabled.
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        } else {
            mOrientationListener.disable();
        }
    }

    private void hidePreview() {
        if (mCwDetectPreview != null) {
            mCwDetectPreview.stopCameraPreview();
        }
    }

    /**
     * Marks the release so onDestroy skips a second cwDestory.
     */
    private void doRealease() {
        releaseResource();
        mIsRelease = true;
    }

    /**
     * The preview callback goes first so frames stop before cwDestory; then pending messages, the
     * SDK and the sound pool are released.
     */
    protected void releaseResource() {
        LOG.d("Release resources.");
        if (null != mCwDetectPreview) {
            mCwDetectPreview.setCWPreviewCallback(null);
        }
        if (null != mMainHandler) {
            mMainHandler.removeCallbacksAndMessages(null);
        }
        if (cloudwalkSDK != null) {
            cloudwalkSDK.cwDestory();
        }
        releaseSoundPool();
    }

    /**
     * Reruns setup on the main thread, posting to it when called from another thread, since setup
     * touches the window and views.
     */
    protected void retry() {
        LOG.d("Retry liveness detect.");
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            if (privateInit()) {
                preSet();
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (privateInit()) {
                        preSet();
                    }
                }
            });
        }
    }

    /**
     * Reads "cameraFacing", front by default; the two listed model strings are forced to the back
     * camera whatever the extra says.
     */
    protected void setupCameraFacing() {
        if (null != mStartupIntent) {
            mCameraFacing = mStartupIntent.getIntExtra("cameraFacing", Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            mCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        String phone = SystemUtil.getSystemModel();
        LogUtils.LOGE(TAG, "phone = " + phone);
        //这些机型强制使用后置摄像头
        if ("ATH-AL00".equals(phone) || "ATH-TL00H".equals(phone)) {
            mCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        LogUtils.LOGE(TAG, "livedebug phone = " + phone + " mCameraFacing = " + mCameraFacing);
        LOG.d("本次检测, 使用<%s>摄像头.", mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "前置" : "后置");
    }

    public void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);       //横竖屏切换时会调用此方法

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {        //竖屏状态
            LogUtils.LOGI(TAG, "现在是竖屏");
        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {        //横屏状态
            LogUtils.LOGI(TAG, "现在是横屏");
        }
    }

    /**
     * Requires R.id.preview in the root layout; passes the current configuration orientation and
     * the camera facing, which setCaremaId takes as its id.
     */
    protected void initializeView() {
        mCwDetectPreview = (CwDetectPreview) findViewById(R.id.preview);
        mCwDetectPreview.setVisibility(View.VISIBLE);
        orientation = getResources().getConfiguration().orientation;
        mCwDetectPreview.setScreenOrientation(orientation);
        mCwDetectPreview.setCaremaId(mCameraFacing);
    }

    /**
     * True only if a running process named after this package reports foreground importance; a
     * null process list gives false.
     */
    public boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the
        // device

        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance
                    == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Code 0 is dropped only while mLastPrepareInfoTime is still 0; other codes go to
     * onMotionAlignError.
     */
    private void showReadyInfo(int errorCode) {
        if (errorCode == 0 && mLastPrepareInfoTime == 0) {
            return;
        }
        onMotionAlignError(errorCode);
    }

    /**
     * A report with at least one face sets mSuccess to 1, which onResume reads as a check in
     * progress.
     */
    @Override
    public void detectFaceInfo(FaceInfo[] faceInfos, int num) {
        if (num > 0) {
            LogUtils.LOGI("livedebug", "faceInfo = " + faceInfos[0].toString());
            mSuccess = 1;
            onMotionState(FaceInfo.FaceState.NORMAL, null, null);
        } else {
            onMotionState(FaceInfo.FaceState.MISSED, null, null);
        }
    }

    /**
     * Stops SDK liveness and the motion countdown for every code before checking state; results
     * that arrive after a result was set or while stopped are dropped. Codes 600 to 605 advance
     * the step; other codes do nothing more here.
     */
    @Override
    public void detectLivess(int code, byte[] livenessInfo) {//具体的活体验证码
        cloudwalkSDK.cwStopLivess();
        stopTimerRunnable();
        if (isSetResult || isStop) {
            return;
        }
        switch (code) {
            case 600:
            case 601:
            case 602:
            case 603:
            case 604:
            case 605:
                synchronized (BASFaceBaseActivity.class) {
                    currentStep += 1;
                }
                doNextStep();
                break;
        }
    }

    /**
     * Reports during alignment (step 0) or after the pass are ignored; otherwise liveness stops
     * and the code goes to SET_RESULT, which ends the check through onMotionError.
     */
    @Override
    public void onActionNotStandard(int code) {
        if (currentStep == 0 || isLivePass) {
            return;
        }
        if (null != cloudwalkSDK) {
            cloudwalkSDK.cwStopLivess();
        }
        mMainHandler.obtainMessage(SET_RESULT, code).sendToTarget();
    }

    /**
     * Passes at most one alignment info per second to the main thread; reports within a second of
     * the last passed one are dropped.
     */
    @Override
    public void detectInfo(int errorCode) {
        long now = System.currentTimeMillis();
        //为了达到此次与下次的失败信息返回要有间隔时长
        if ((now - mLastPrepareInfoTime) > 1000) {
            mLastPrepareInfoTime = now;
            mMainHandler.obtainMessage(READYINFO, errorCode).sendToTarget();
        }
    }

    /**
     * Alignment is done, so the step goes from 0 to 1. If PLAYMAIN_END has not yet set
     * isStartDetectFace, DETECT_READY retries every 400 ms without changing the step again.
     */
    @Override
    public void detectReady() {
        synchronized (BASFaceBaseActivity.class) {
            currentStep += 1;
        }
        cloudwalkSDK.cwStopLivess();
        if (isStartDetectFace) {
            doNextStep();
        } else {
            //尚未开始检测人脸, 延迟400ms后重试
            mMainHandler.sendEmptyMessageDelayed(DETECT_READY, 400);
        }
    }

    /**
     * The countdown is posted immediately. With a timeOut of 10 it reports 10 down to 0 at
     * one-second intervals and times out 10 s after it starts.
     */
    private void startTimerRunnable(int timeOut) {
        // The new runnable replaces the field that the chain reposts each second;
        // stopTimerRunnable clears its flag.
        mFaceTimerRunnable = new TimerRunnable(timeOut, this, mSndPool, poolMap, mCurrentStreamID);
        mMainHandler.postDelayed(mFaceTimerRunnable, 0);
    }

    /**
     * Posts the alignment countdown at once; with 30, it ticks 30 down to 0 and reports the
     * alignment timeout 30 s after it starts.
     */
    private void startAlignCountTimerRunnable(int duration) {
        mAlignCountRunnable = new AlignCountRunnable(duration, this);
        mMainHandler.postDelayed(mAlignCountRunnable, 0);
    }

    /**
     * Clearing the flag makes the next scheduled run return without reposting, which ends the
     * chain.
     */
    void stopAlignCountTimerRunnable() {
        if (null != mAlignCountRunnable) {
            LogUtils.LOGI("livedebug", " stopAlignCountTime ...");
            mAlignCountRunnable.setFlag(false);
        }
    }

    void stopTimerRunnable() {
        if (null != mFaceTimerRunnable) {
            mFaceTimerRunnable.setFlag(false);
        }
    }

    /**
     * Stops the pending motion start from launching the countdown and SDK liveness.
     */
    void stopDetectSoundRunable() {
        if (null != mDetectSoundRunnable) {
            mDetectSoundRunnable.setFlag(false);
        }
    }

    /**
     * Plays the sample once at full volume when sound is enabled, then 100 ms later starts the
     * countdown and SDK liveness through mDetectSoundRunnable, whether or not a sound played.
     */
    private void playDetectSound(int id) {
        if (null != mSndPool && mIsSoundEnable) {
            mCurrentPlaySoundId = mSndPool.play(id,
                    1, 1, 0, 0, 1);//只播放一次.
        }
        if (mMainHandler != null) {
            mMainHandler.postDelayed(mDetectSoundRunnable, 100);
        }
    }

    /**
     * Picks the prompt sample for the action code taken from execLiveList; a code outside the four
     * cases plays nothing and schedules nothing, so no countdown or liveness starts for it.
     */
    private void startLivessDetect(int livesStyle) {//根据code值切换语音.
        currentLivessType = livesStyle;

        switch (livesStyle) {
            case 1000://向左转
                mCurrentStreamID = poolMap.get("head_left");
                playDetectSound(mCurrentStreamID);
                break;
            case 1001://向右转
                mCurrentStreamID = poolMap.get("head_right");
                playDetectSound(mCurrentStreamID);
                break;
            case 1004://眨眨眼
                mCurrentStreamID = poolMap.get("eye_blink");
                playDetectSound(mCurrentStreamID);
                break;
            case 1005://张张嘴
                mCurrentStreamID = poolMap.get("mouth_open");
                playDetectSound(mCurrentStreamID);
                break;
            default:
                break;
        }
    }

    /**
     * Forwards the current step and the action code to onMotionUpdate.
     */
    private void updateStepLayout(int livesStyle) {
        LogUtils.LOGI(TAG, "currentStep = " + currentStep);
        onMotionUpdate(currentStep, livesStyle);
    }


    /**
     * Negative values are not forwarded.
     */
    private void updateCount(int count) {
        if (count >= 0) {
            onMotionCountDownTick(count);
        }
    }

    protected void showPreview(boolean isShow) {
        setVisibility(mCwDetectPreview, View.INVISIBLE);
    }

    private void vibrate(long milliseconds) {
        if (mVibrator == null) {
            mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }
        mVibrator.vibrate(milliseconds);
    }

    /**
     * True only for the six listed codes; any other code, including 0, gives false.
     */
    public boolean isDetectAttack(int code) {
        boolean result = false;
        switch (code) {
            case 700:
            case 701:
            case 702:
            case 703:
            case 704:
            case 75003901:
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Holds the activity weakly so a pending post does not keep it alive. When run, it starts the
     * per-motion countdown with mMotionTimeOut and then SDK liveness for the current action type.
     */
    public static class DetectSoundRunnable implements Runnable {
        private final WeakReference<BASFaceBaseActivity> mActivity;
        private boolean flag = true;

        public DetectSoundRunnable(BASFaceBaseActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }

        @Override
        public void run() {
            if (!flag) {
                return;
            }
            BASFaceBaseActivity activity = mActivity.get();
            activity.startTimerRunnable(activity.mMotionTimeOut);
            activity.cloudwalkSDK.cwStartLivess(activity.currentLivessType);
        }
    }

    /**
     * Counts down once per second on the main handler. Each run reports the current value,
     * decrements it, and either reports the alignment timeout or reposts the instance held in
     * mAlignCountRunnable.
     */
    static class AlignCountRunnable implements Runnable {
        int djsCount;
        boolean flag = true;
        private final int oriCount;
        private final WeakReference<BASFaceBaseActivity> mActivity;

        public AlignCountRunnable(int count, BASFaceBaseActivity activity) {
            djsCount = count;
            oriCount = count;
            mActivity = new WeakReference<>(activity);
        }

        public boolean isFlag() {
            return flag;
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }

        @Override
        public void run() {
            BASFaceBaseActivity activity = mActivity.get();
            if (!flag || null == activity) {
                return;
            }
            if (djsCount >= 0) {
                activity.onAlignCountDownTick(djsCount);
            }
            --djsCount;
            LogUtils.LOGI("livedebug", " djsCount = " + djsCount);
            if (djsCount < 0) {
                activity.onMotionError(LiveCheckError.BAS_ERROR_ALIGN_TIMEOUT);
            } else {
                activity.mMainHandler.postDelayed(activity.mAlignCountRunnable, 1000);
            }
        }
    }

    /**
     * Works like the alignment countdown but reports values as UPDATE_STEP_PROCRESS messages; on
     * expiry it stops SDK liveness, calls onMotionCountDownEnd and posts SET_RESULT with code 703.
     */
    static class TimerRunnable implements Runnable {
        int djsCount;
        boolean flag = true;
        private final WeakReference<BASFaceBaseActivity> mActivity;
        private final SoundPool sndPool;
        private final Map<String, Integer> poolMap;
        private final int currentStreamID;
        private final int oriCount;

        public TimerRunnable(
                int count,
                BASFaceBaseActivity activity,
                SoundPool sndPool,
                Map<String, Integer> poolMap,
                int currentStreamID
        ) {
            djsCount = count;
            oriCount = count;
            mActivity = new WeakReference<>(activity);
            this.sndPool = sndPool;
            this.poolMap = poolMap;
            this.currentStreamID = currentStreamID;
        }

        public boolean isFlag() {
            return flag;
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }

        @Override
        public void run() {
            BASFaceBaseActivity activity = mActivity.get();
            if (!flag || null == activity) {
                return;
            }

            activity.mMainHandler.obtainMessage(UPDATE_STEP_PROCRESS, djsCount).sendToTarget();
            --djsCount;

            if (djsCount < 0) {
                if (null != activity.cloudwalkSDK) {
                    activity.cloudwalkSDK.cwStopLivess();
                    //检测超时结束--进行活体过程超过规定时间
                }
                activity.onMotionCountDownEnd();
                activity.mMainHandler.obtainMessage(SET_RESULT, 703).sendToTarget();
            } else {
                activity.mMainHandler.postDelayed(activity.mFaceTimerRunnable, 1000);
            }
        }
    }

    /**
     * Bound to the looper of the thread that created it in onCreate; the weak reference lets
     * messages be dropped once the activity is gone.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<BASFaceBaseActivity> mActivity;

        public MainHandler(BASFaceBaseActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BASFaceBaseActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case PLAYMAIN_END:  //进入活动首先对齐
                    activity.isStartDetectFace = true;
                    break;
                case DETECT_READY: {
                    // Clears duplicate DETECT_READY retries first, then waits until the start flag
                    // is set and at least one motion is configured.
                    removeMessages(DETECT_READY);
                    if (activity.isStartDetectFace && activity.mMotionCount > 0) {
                        activity.doNextStep();
                    } else {
                        sendEmptyMessageDelayed(DETECT_READY, 400);
                    }
                    break;
                }
                case NEXT_STEP:     //下一个检测点.
                    // At the last step, frames stop, the best faces are fetched and, for method 1,
                    // verified; otherwise the action for this step, index currentStep - 1, is
                    // prompted.
                    if (activity.totalStep == activity.currentStep) {
                        activity.cloudwalkSDK.setPushFrame(false);
                        activity.getBestFace();
                        if (Bulider.antiHackMethod == 1) {
                            activity.doFrontFaceLivess();
                        }
                    } else {
                        activity.startLivessDetect(activity.execLiveList.get(activity.currentStep - 1));
                    }
                    break;
                case UPDATESTEPLAYOUT:
                    if (null != activity.execLiveList && activity.execLiveList.size() > 0)
                        activity.updateStepLayout(activity.execLiveList.get(activity.currentStep - 1));
                    break;

                case SET_RESULT:
                    // The code is mapped by TransferUtils before it reaches onMotionError.
                    Integer code = (Integer) msg.obj;
                    LogUtils.LOGI("livedebug", "errorCode = " + code);

                    activity.onMotionError(TransferUtils.transferErrorCode(code));
                    break;
                case UPDATE_STEP_PROCRESS:
                    activity.updateCount((int) msg.obj);
                    break;
                case READYINFO:
                    activity.showReadyInfo((Integer) msg.obj);
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
