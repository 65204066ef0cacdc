/*
 * Runs a camera-based face liveness check as an activity base class. It reads launch extras,
 * requests camera and storage permissions, initialises the detection SDK and passes it preview
 * frames. The user then goes through an alignment step followed by a randomly ordered list of
 * motions. SDK callbacks (detectReady, detectLivess) raise currentStep and post MainHandler
 * messages that act on it: each motion plays a prompt sound, starts a per-second countdown and
 * starts SDK liveness for that motion. When currentStep reaches totalStep the best face is fetched
 * and verified, and the outcome is returned through a result Intent plus finishCheck or finish.
 * Subclasses supply the layout and finishCheck, and override the on* hooks to draw prompts.
 */
package com.icbc.bas.face.acitivity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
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
import com.icbc.bas.face.defines.ILiveCheckCallback;
import com.icbc.bas.face.defines.LiveCheckError;
import com.icbc.bas.face.utils.BASFaceHelper;
import com.icbc.bas.face.utils.I18NUtils;
import com.icbc.bas.face.utils.LOG;
import com.icbc.bas.face.utils.TransferUtils;
import com.libface.icbc.library.FaceInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 活体检测基类
 */
public abstract class AliveBaseActivity extends TemplatedActivity implements LivessCallBack,
		FaceInfoCallback, CwDetectPreview.CWPreviewCallback, Delegate {
	private final String TAG = LogUtils.makeLogTag("AliveBaseActivity");
	private ScreenListener mScreenListener;
	/**
	 * While true, detectLivess ignores SDK results; onResume and resetLive clear it.
	 */
	boolean isSetResult = false;
	protected boolean mIsRecoding;
	public static final int DEFAULT_MOTION_COUNT = 4;
	/**
	 * Index i of DEFAULT_MOTION_SEQUENCES is the motion code that setActions hands to
	 * TransferUtils.transferActionCode, and MOTION_NAME[i] is its log name. DEFAULT_MOTION_WEIGHT
	 * gives each of the four motions an equal chance.
	 */
	protected static final int[] DEFAULT_MOTION_SEQUENCES = { 0, 1, 2, 3 };
	protected static final int[] DEFAULT_MOTION_WEIGHT = { 1, 1, 1, 1 };
	public static final int DEFAULT_MOTION_TIMEOUT = 10;
	public static final int DEFAULT_ALIGN_TIMEOUT = 30;
	protected final boolean mDebugMode = false;
	protected final boolean mSaveManyImage = false;
	protected static final boolean DEFAULT_RECORDING_SWITCH = true;
	protected static final int DEFAULT_RECORDING_DURATION = 10;
	static final int SOUND_AGAIN = 200;
	static final int FRAME_INFO = 201;
	/**
	 * What codes for MainHandler; each case reads msg.obj as the type its sender puts there.
	 */
	static final int NEXT_STEP = 101;
	static final int UPDATE_STEP_PROCRESS = 106;
	static final int SET_RESULT = 122;
	static final int UPDATESTEPLAYOUT = 124;
	static final int PLAYMAIN_END = 125;
	static final int DETECT_READY = 126;
	static final int READYINFO = 127;
	protected static final String[] MOTION_NAME = { "眨眼", "张嘴", "左转", "右转" };
	protected static final String VERSION = "5.1.0.0-bas20190827.01"; // 服务版本号
	private static final String OPT_TAG = "bas_trace";
	private Intent mStartupIntent;
	private final String[] PERMISSIONS = {
			Manifest.permission.CAMERA,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.VIBRATE};
	private final int PERMISSION_REQUEST_CODE = 136;
	/**
	 * Held only while a runtime permission request is pending, so onRequestPermissionsResult can
	 * hand the answer back to checkPermissions.
	 */
	protected PermissionCallback mPermissionCallback;
	/** 当前交易步骤 */
	protected int currentStep;
	/**
	 * totalStep is the motion count plus one for alignment. currentStep is 0 before alignment, 1
	 * after detectReady, then rises by one per passed motion, so the motion being run is
	 * execLiveList.get(currentStep - 1). Increments and resets of currentStep take the
	 * AliveBaseActivity.class lock.
	 */
	protected int totalStep;
	public SoundPool mSndPool;
	protected String mTranCode;
	/** 动作序列个数 */
	protected int mMotionCount;
	/** 动作权重 */
	protected int[] mMotionWeight;
	/** 动作序列 */
	private int[] mMotionSequences;
	/** 动作执行超时 */
	protected int mMotionTimeOut;
	/** 录制文件目录 */
	protected String mRecordingDirectorPath;
	/** 录制文件的保存路径 */
	protected String mRecordingFilePath;
	/** 录制视频时长 */
	protected int mRecordingDuration;
	/** 是否开启声音功能 */
	protected boolean mIsSoundEnable;
	/** 判断是否执行倒计时 */
	protected boolean mAlignCountDownEnable = true;
	/** 保存图片的路径 */
	protected String mImagePath;
	/** 保存对齐图片的路径 */
	protected String mAlignImagePath;
	/** 保存对齐图片数据 */
	private byte[] mAlignImageData;
	/** 动作执行结果意图 */
	protected Intent mResultIntent;
	/** 界面语言 */
	protected int mLiveLanguage;
	// *********************************** 动作 ***************************************//
	/** 当前动作 */
	protected int mCurrentMotion = -1;
	/** 屏幕宽度 */
	protected int mScreenWidth = 0;
	/** 屏幕高度 */
	protected int mScreenHeight = 0;
	/** 预览宽度 */
	protected int mPreviewWidth = 0;
	/** 预览高度 */
	protected int mPreviewHeight = 0;
	/** 屏幕方向，由启动参数指定 */
	protected int mOrientation = 0;
	protected int mCameraFacing = -1;
	int mCaremaId;
	// *********************************** 流程 *****************************************//
	/** 人脸检测成功 */
	protected int mSuccess = 0;
	/** 资源是否已被释放 */
	protected boolean mIsRelease = false;
	protected Vibrator mVibrator;
	protected String mRootPath;
	protected String mLibFilesDirPath;
	/**
	 * Holds transferred action codes in draw order. setActions replaces it on each call, and
	 * MainHandler reads it by step index.
	 */
	public List<Integer> execLiveList;// 执行动作列表
	/**
	 * Set true only by the PLAYMAIN_END message; detectReady and the DETECT_READY poll wait for it
	 * before the first step runs.
	 */
	volatile boolean isStartDetectFace;
	/** 是否为小米Mix或小米Mix 2 */
	protected boolean mIsMiMix1or2 = false;
	protected boolean mIsStopDetect = false;
	/** 是否获取到权限 **/
	protected boolean mIsHasPermission = false;
	protected ILiveCheckCallback mLiveCheckCallback;
	/** 当前屏幕旋转角度，用于判断屏幕方向是否变化 */
	protected int mCurrentRotation;
	/** 用于监听方向变化的工具类 */
	private OrientationEventListener mOrientationListener;

	protected static final int LOG_LEVEL = 3;

	private int currentLivessType;

	/**
	 * 0 means the SDK initialised; any other value is turned into an error code by
	 * TransferUtils.transferSDKInitErrorCode.
	 */
	public int initRet;

	public CloudwalkSDK cloudwalkSDK;

	/**
	 * mCurrentPlaySoundId is the stream id returned by SoundPool.play, which onStop uses to stop
	 * the prompt. mCurrentStreamID actually holds the sample id taken from poolMap.
	 */
	int mCurrentPlaySoundId;
	int mCurrentStreamID;

	/**
	 * Maps a motion key to the sample id that SoundPool.load returned for its prompt clip.
	 */
	public Map<String, Integer> poolMap;

	boolean isPlayMain =true;
	/**
	 * Becomes true at the last step or when best-face verification passes; once true,
	 * onActionNotStandard no longer reports failures.
	 */
	boolean isLivePass; //活体检测标准是否满足
	protected int orientation;

	protected CwDetectPreview mCwDetectPreview;
	/**
	 * Time of the last READYINFO message posted by detectInfo; used to send at most one hint per
	 * second.
	 */
	long mLastPrepareInfoTime = 0L;


	/**
	 * Holds the activity through a WeakReference so that queued delayed messages do not keep a
	 * finished activity alive. It is created in onCreate, so every case runs on the main thread.
	 */
	private static class MainHandler extends Handler {
		private final WeakReference<AliveBaseActivity> mActivity;

		public MainHandler(AliveBaseActivity activity) {
			mActivity = new WeakReference<AliveBaseActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final AliveBaseActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {

			case UPDATESTEPLAYOUT:
				// Reports the motion for step currentStep, using list index currentStep - 1; the
				// size check skips the update when no motions were drawn.
				if (activity.execLiveList != null && activity.execLiveList.size() > 0) {
					activity.updateStepLayout(activity.execLiveList.get(activity.currentStep - 1));
				}
				break;
			case PLAYMAIN_END:
				activity.isStartDetectFace = true;
				break;
			case DETECT_READY:
				// Re-posts itself every 400 ms until playMain has set isStartDetectFace and at
				// least one motion exists, then starts the step flow.
				removeMessages(DETECT_READY);
				if (activity.isStartDetectFace && activity.mMotionCount > 0) {
					activity.doNextStep();
				} else {
					sendEmptyMessageDelayed(DETECT_READY, 400);
				}
				break;
			case SET_RESULT:
				// msg.obj is a raw SDK or internal code; TransferUtils maps it to a LiveCheckError
				// code before the check is ended.
				Integer errorCode = (Integer) msg.obj;
				LogUtils.LOGI(OPT_TAG, "errorCode = " + errorCode);
				activity.onMotionError(TransferUtils.transferErrorCode(errorCode));
				break;
				
			case UPDATE_STEP_PROCRESS:
				activity.updateCount((Integer) msg.obj);
				break;

			case READYINFO:
				activity.showReadyInfo((Integer) msg.obj);
				break;

			case NEXT_STEP:
				// On the final step, frame pushing stops and the best face is copied out;
				// verification runs only when Bulider.antiHackMethod is 1. Any earlier step starts
				// the motion at index currentStep - 1.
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
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	MainHandler mMainHandler;
	DetectSoundRunnable mDetectSoundRunnable;
	TimerRunnable mFaceTimerRunnable;

	/**
	 * Startup order matters: the handler and sound runnable must exist before privateInit, because
	 * its error path and later callbacks post to them. preSet runs only if the intent is present
	 * and the CPU is supported.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMainHandler = new MainHandler(this);
		mDetectSoundRunnable = new DetectSoundRunnable(this);
		initStartupIntent();
		if (privateInit()) {
			preSet();
		}
	}

	/** 初始化参数，并不是所有参数都在这里初始化，当前函数只初始化非常必要的参数 */
	private boolean privateInit() {
		// 1. 初始化错误工具类
		LiveCheckError.init(this);
		// 2. 若启动参数为空，则返回错误
		if (mStartupIntent == null) {
			// Returning false makes onCreate and retry skip preSet. Because the intent is null
			// here, onMotionError ends this case with finish() rather than finishCheck.
			LOG.w("启动Intent为null，可能为系统异常.");
			onMotionError(LiveCheckError.BAS_ERROR_UNKNOWN);
			return false;
		}
		// 3. 获取屏幕方向
		setupScreenRotation();
		// 4. 检测是否为小米Mix
		checkIfMiMix();
		// 5. 检测CPU支持情况
		if (!DeviceUtils.isCPULibSupport()) {
			// An unsupported device also ends through finish() in onMotionError, without calling
			// finishCheck.
			onMotionError(LiveCheckError.BAS_ERROR_UNSUPPORTED_DEVICE);
			return false;
		}
		// 6. 获取使用何种摄像头
		setupCameraFacing();
		// The facing must be known before preSet calls initializeView, which hands it to the
		// preview.
		return true;
	}

	/** 进行预设工作，例如重置变量，获取本次启动的动作序列等 */
	private void preSet() {
		// 1. 重置变量
		privateResetVariables();
		// 2. 设置日志级别
		setLogLevel(AliveBaseActivity.LOG_LEVEL);
		// 3.设置屏幕最大亮度
		setMaxBrightness();
		// 4.全屏
		setFullScreen();
		// 5. 获取工作区路径
		initWorkspacePath();
		// 6. 设置主界面布局
		setRootLayout();
		// 7. 初始化参数
		initParameters();
		// 8. 初始化声音
		initSoundPool(this);
		// 9. 初始化界面控件
		initializeView();
		// 10. 检测权限
		checkPermissions();
	}

	/** 设置当前界面为最大亮度，以提高图像质量 */
	protected void setMaxBrightness() {
		// A screenBrightness of 1.0 overrides the system brightness for this window only, while it
		// is shown.
		Window window = getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.screenBrightness = 1.0f;
		window.setAttributes(layoutParams);
	}
	/** 设置屏幕常亮 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected void setFullScreen() {
		// Only adds FLAG_KEEP_SCREEN_ON so the display does not time out during a check; no system
		// bars are hidden.
		Window window = getWindow();
		if (window != null) {
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * preSet calls this on first start and again on retry, so a retry after rotation starts with
	 * no leftover motions, paths, step count or callbacks. Clearing mLiveCheckCallback makes
	 * setupCallback look it up again.
	 */
	private void privateResetVariables() {
		// 动作
		mMotionWeight = null;
		mMotionCount = 0;
		mMotionSequences = null;
		mMotionTimeOut = 0;
		// 录制
		mIsRecoding = false;
		mRecordingDuration = 0;
		mRecordingDirectorPath = null;
		// 图片
		mImagePath = null;
		// 对齐
		mAlignImagePath = null;
		mAlignImageData = null;
		// 其他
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
	 * Models whose name contains "mix" without a "3" follow the sensor in portrait and get an
	 * orientation listener, but only when portrait (0) was requested. Every other case maps 0..3
	 * to portrait, landscape, reverse portrait and reverse landscape; unknown values stay
	 * portrait.
	 */
	protected void checkIfMiMix() {
		String deviceModel = android.os.Build.MODEL;
		if (deviceModel != null && deviceModel.toLowerCase().contains("mix")
				&& !deviceModel.contains("3") && mOrientation == 0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			setUpOrientationListener();
			// 小米Mix或Mix 2在竖屏时跟随传感器竖屏方向并监听方向变化，小米Mix3无需进行此处理。
			mIsMiMix1or2 = true;
			LOG.d("Device: MI Mix or MI Mix 2.");
		} else {
			int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			switch (mOrientation) {
			case 0:
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case 1:
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case 2:
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case 3:
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			}
			setRequestedOrientation(screenOrientation);
			LOG.d("屏幕方向: %d.", screenOrientation * 90);
		}
		// Stores the starting rotation so the orientation listener can tell when it actually
		// changes.
		mCurrentRotation = getScreenRotation();
	}

	/**
	 * Must run before checkIfMiMix, which reads mOrientation; a missing extra means 0, portrait.
	 */
	protected void setupScreenRotation() {
		if (mStartupIntent != null) {
			mOrientation = mStartupIntent.getIntExtra("orientation", 0);
		}
	}

	/**
	 * When permission is granted, the SDK is initialised and configured. When it is refused, the
	 * check ends with BAS_ERROR_NO_PERMISSION. mIsHasPermission also controls whether onResume
	 * restarts detection.
	 */
	protected void checkPermissions() {
		privateCheckPermissions(new PermissionCallback() {

			@Override
			public void onCall(boolean result) {
				mIsHasPermission = result;
				if (!result) {
					LogUtils.LOGI(TAG, "没有权限");
					onMotionError(LiveCheckError.BAS_ERROR_NO_PERMISSION);
				} else {
					LogUtils.LOGI(TAG, getString(R.string.bas_msg_has_permission));
					initialize();
					// initRet is checked again because initialize may already have ended the check
					// through onMotionError.
					if (initRet == 0) {
						startDetectThread();
					}
				}
			}
		});
	}

	/**
	 * Below Android 6.0, or when all four permissions are held, the callback runs at once inside
	 * onCreate. Otherwise the callback is stored and the system dialog's answer arrives later in
	 * onRequestPermissionsResult.
	 */
	protected void privateCheckPermissions(PermissionCallback callback) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !privateIsGranted(PERMISSIONS)) {
			privateShouldShowRequestPermissionRationale(PERMISSIONS);
			LOG.d(getString(R.string.bas_msg_request_permission));
			LogUtils.LOGI(TAG, "permission = " + getString(R.string.bas_msg_request_permission));
			mPermissionCallback = callback;
			ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_REQUEST_CODE);
			mSuccess = 0;
		} else {
			callback.onCall(true);
		}
	}

	/**
	 * Returns false as soon as any permission should show a rationale, and true for a null or
	 * empty list.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean privateShouldShowRequestPermissionRationale(String[] permissions) {
		if (permissions == null || permissions.length == 0) {
			return true;
		}
		for (String permission : permissions) {
			if (shouldShowRequestPermissionRationale(permission)) {
				return false;
			}
		}
		return true;
	}

	/** 动态权限检测，Android 6.0以上需要进行动态权限检测 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean privateIsGranted(String[] permissions) {
		// Every listed permission must be granted; one missing permission makes the result false.
		if (permissions == null || permissions.length == 0) {
			return true;
		}
		for (String permission : permissions) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	protected void setLogLevel(int logLevel) {
		LOG.setLogLevel(logLevel);
	}

	/**
	 * Creates the parent directory when it is missing and returns the mkdirs result. If the
	 * directory already exists, each entry in it is deleted non-recursively and true is returned.
	 * For example, with ".../bas-face/result/face_123.jpg" the directory ".../bas-face/result" is
	 * emptied.
	 */
	private boolean createParentFile(String filePath) {
		File file = new File(filePath);
		File parentFile = file.getParentFile();
		if (!parentFile.exists()) {
			return parentFile.mkdirs();
		} else {
			File[] files = parentFile.listFiles();
			if (files == null || files.length == 0) {
				return true;
			}
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
		}
		return true;
	}

	/**
	 * 权限检测回调
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		LogUtils.LOGI(TAG, "onRequestPermissionsResul...");
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PERMISSION_REQUEST_CODE) {
			// Only the first two results count, which by PERMISSIONS order are camera and write
			// storage; fewer than two results count as refused.
			boolean permissionOK = grantResults.length > 1
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					&& (grantResults[1] == PackageManager.PERMISSION_GRANTED);
			for (int i = 0; i < permissions.length; i++) {
				LogUtils.LOGI(TAG,
						"result = " + grantResults[i] + " permission = " + permissions[i]);
				LOG.d("%s获得<%s>权限.",
						grantResults[i] == PackageManager.PERMISSION_GRANTED ? "已" : "未",
						permissions[i]);
			}
			if (mPermissionCallback != null) {
				mPermissionCallback.onCall(permissionOK);
			}
		}
	}

	/**
	 * Needs mLibFilesDirPath, so preSet must run initWorkspacePath first; without it the paths
	 * would start with "null". motionCount defaults to 3 here, and setActions may lower it.
	 */
	protected void initParameters() {
		if (mStartupIntent != null) {
			// 动作个数
			mMotionCount = mStartupIntent.getIntExtra("motionCount", 3);
			LogUtils.LOGI(OPT_TAG, "mMotionCount = " + mMotionCount);
			mMotionWeight = mStartupIntent.getIntArrayExtra("motionWeight");
			LogUtils.LOGI(OPT_TAG, "mMotionWeight = " + mMotionWeight);
			setActions();
			// 动作超时时间
			mMotionTimeOut = mStartupIntent.getIntExtra("motionTimeout",
					DEFAULT_MOTION_TIMEOUT);
			LogUtils.LOGI(OPT_TAG, "timeOut = " + mMotionTimeOut);
			// Each run writes into "<lib dir>/result/face_<epoch ms>.jpg"; createParentFile
			// empties that result directory first.
			mImagePath = String.format("%s/result/face_%s.jpg", mLibFilesDirPath,
					System.currentTimeMillis());
			createParentFile(mImagePath);
			LogUtils.LOGI(OPT_TAG, "mImagePath = " + mImagePath);
			// replace changes every "face_" in the full path; the fixed "bas-face/result/" part
			// contains none, so only the file name becomes align_<ms>.jpg.
			mAlignImagePath = mImagePath.replace("face_", "align_");
			createParentFile(mAlignImagePath);
			LogUtils.LOGI(OPT_TAG, "mAlignImagePath = " + mAlignImagePath);
			mIsRecoding = mStartupIntent.getBooleanExtra("isRecording", DEFAULT_RECORDING_SWITCH);
			LogUtils.LOGI(OPT_TAG, "mIsRecoding = " + mIsRecoding);
			mLiveLanguage = mStartupIntent.getIntExtra("language", 0);
			LogUtils.LOGI(OPT_TAG, " lang = " + mLiveLanguage);
			// The language switches before initializeView builds the views in preSet, so the views
			// pick up the chosen locale.
			I18NUtils.changeLanguage(mLiveLanguage, this);
			if (mIsRecoding) {
				mRecordingDirectorPath = String.format("%s/result/", mLibFilesDirPath);
				mRecordingFilePath = String.format("%salive.mp4", mRecordingDirectorPath);
				LogUtils.LOGI(OPT_TAG, "mRecordingFilePath = " + mRecordingFilePath);
				// The stored duration is the requested value plus 30, so the default of 10 gives
				// 40.
				mRecordingDuration = mStartupIntent.getIntExtra("recordDuration", DEFAULT_RECORDING_DURATION) + 30;
				LogUtils.LOGI(OPT_TAG, "mRecordingDuration = " + mRecordingDuration );
			}
			// 是否开启声音
			mIsSoundEnable = mStartupIntent.getBooleanExtra("soundEnable", true);
			LogUtils.LOGI(OPT_TAG, "mIsSoundEnable = " + mIsSoundEnable);
			// 是否执行倒计时
			mAlignCountDownEnable = mStartupIntent.getBooleanExtra("alignCountDownEnable",
					true);
			LogUtils.LOGI(OPT_TAG, "mAlignCountDownEnable= " + mAlignCountDownEnable);
			mTranCode = mStartupIntent.getStringExtra("tranCode");
			LogUtils.LOGI(OPT_TAG, "mTranCode= " + mTranCode);
		}
	}

	/** 根据动作权重随机生成动作序列 */
	protected void setActions() {
		// Called from initParameters and again from every onResume, so each resume draws a fresh
		// sequence into a new list.
		execLiveList = new CopyOnWriteArrayList<>();
		if (mMotionCount == 0) { // 如果 motionCount 为 0，则直接返回
			return;
		}
		// 若动作权重为空，则直接分配默认的，若动作权重中的某一个权重为0，则不会将其相应的动作添加到执行列表中
		int defaultWeightActionCount = DEFAULT_MOTION_COUNT; // 权重大于0的动作数量，默认4个
		if (mMotionWeight == null) { // 如果动作权重为空，直接将默认权重赋值给它
			mMotionWeight = DEFAULT_MOTION_WEIGHT;
		} else { // 否则按传入的权重初始化新的动作权重，并统计权重大于0的动作数量
			// Copies at most four weights and pads the rest with 0. For example, {2, 0, 1} becomes
			// {2, 0, 1, 0} with two usable motions.
			int weightLength = mMotionWeight.length;
			int[] weights = new int[] { 0, 0, 0, 0 };
			defaultWeightActionCount = 0;
			for (int i = 0; i < DEFAULT_MOTION_COUNT; i++) {
				if (i < weightLength) {
					weights[i] = mMotionWeight[i];
					if (weights[i] > 0) {
						defaultWeightActionCount++;
					}
				}
			}
			mMotionWeight = weights;
			// Weights with no positive entry leave no motion to draw, so they count as none given.
			if (defaultWeightActionCount == 0) {
				mMotionWeight = DEFAULT_MOTION_WEIGHT;
				defaultWeightActionCount = DEFAULT_MOTION_COUNT;
			}
		}

		// 如果动作数量小于1或大于权重大于0的动作数量，则直接将动作数量置为该数量
		if (mMotionCount < 1 || mMotionCount > defaultWeightActionCount) {
			mMotionCount = defaultWeightActionCount;
		}

		ArrayList<Integer> remainWeight = new ArrayList<>();
		ArrayList<Integer> remainCodes = new ArrayList<>();

		for (int i = 0; i < mMotionWeight.length; i++) { // 遍历动作权重
			if (mMotionWeight[i] > 0) { // 如果权重大于0
				remainCodes.add(DEFAULT_MOTION_SEQUENCES[i]); // 将动作添加到候选动作列表
				remainWeight.add(mMotionWeight[i]); // 将其权重添加到候选权重列表
			}
		}
		mMotionSequences = new int[mMotionCount]; // 根据动作数量初始化一个新的动作序列

		// Each pass draws without replacement, so later draws only see the remaining weights. With
		// codes [0, 2] and weights [2, 1], weightSum is 3 and random falls in 0..3.
		for (int i = 0; i < mMotionCount; i++) { // 依次选取每个动作
			int weightSum = 0, range = 0, random;
			for (Integer item : remainWeight) { // 遍历候选权重列表
				weightSum += item; // 将所有动作权重相加
			}
			random = (int) (Math.random() * (weightSum + 1)); // 生成随机数

			random = random > weightSum ? weightSum : random;
			for (int j = 0; j < remainWeight.size(); j++) { // 遍历剩余的候选动作
				range += remainWeight.get(j);
				// Intervals include both ends, and a shared boundary goes to the earlier entry. In
				// the example, 0..2 picks code 0 and only 3 picks code 2, then the chosen entry
				// leaves both lists.
				if (random >= range - remainWeight.get(j) && random <= range) { // 如果随机数落在该动作的权重区间内
					mMotionSequences[i] = remainCodes.get(j); // 选中该动作，并从候选列表中移除
					remainCodes.remove(j);
					remainWeight.remove(j);
					break;
				}
			}
		}
		// One step for alignment plus one per motion; two motions give totalStep 3.
		totalStep = mMotionCount + 1; // 动作个数加对齐步骤

		StringBuffer buffer = new StringBuffer();
		buffer.append("[");

		for (int item: mMotionSequences) {
			execLiveList.add(TransferUtils.transferActionCode(item));
			buffer.append(String.format("%s, ", MOTION_NAME[item]));
		}

		// Removes the trailing ", ". At least one name is always present here, because a count of
		// 0 returned earlier and the clamp forces at least 1.
		buffer.delete(buffer.length() - 2, buffer.length());

		LogUtils.LOGI(OPT_TAG, "动作序列=" + buffer.append("]").toString());
	}

	/**
	 * Names the per-run workspace to the second, so two runs in the same second share one
	 * directory.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
	private String setPublicFilePath() {
		String imgPath = FileUtil.getDiskCachePath(AliveBaseActivity.this)
				+ File.separator + "cloudwalk"
				+ File.separator + sdf.format(new Date())
				+ "_live";
		FileUtil.mkDir(imgPath);
		return imgPath;
	}

	/**
	 * Sets mRootPath to the timestamped cache directory and creates its "bas-face" subdirectory,
	 * which initParameters uses for results.
	 */
	protected boolean initWorkspacePath() {
		mRootPath = setPublicFilePath();
		if (mRootPath != null) {
			mLibFilesDirPath = String.format("%s/%s", mRootPath, "bas-face");
			File libDir = new File(mLibFilesDirPath);
			if (!libDir.exists()) {
				libDir.mkdirs();
			}
		}
		return true;
	}

	private void initStartupIntent() {
		mStartupIntent = getIntent();
	}

	/**
	 * 初始化
	 */
	private void initialize() {
		// The SDK is created first so that initCallBack registers this activity on the same shared
		// instance.
		initCloudwalkSDK();
		initCallBack();
	}

	/**
	 * 启动检测线程
	 */
	private void startDetectThread() {
		// Starts no thread. It resets the shared SDK instance for a new liveness run and turns
		// frame pushing on; a failed init ends the check instead.
		if (initRet == 0 && cloudwalkSDK != null) {
			cloudwalkSDK.cwClearBestFace();
			cloudwalkSDK.setWorkType(CloudwalkSDK.DetectType.LIVE_DETECT);
			cloudwalkSDK.cwResetLivenessTarget();
			cloudwalkSDK.setStageflag(1);
			cloudwalkSDK.setPushFrame(true);
		} else {
			onMotionError(TransferUtils.transferSDKInitErrorCode(initRet));
		}
	}

	/**
	 * A nonzero return ends the check at once. initRet stays set, so later startDetectThread calls
	 * also fail.
	 */
	private void initCloudwalkSDK() {
		cloudwalkSDK = CloudwalkSDK.getInstance();
		initRet = cloudwalkSDK.cwInit(this);
		LogUtils.LOGI(TAG, "initRet = " + initRet);
		if(initRet != 0){
			onMotionError(TransferUtils.transferSDKInitErrorCode(initRet));
		}
		LogUtils.LOGI("sdk init","initRet = " + initRet);
	}

	/**
	 * Posting PLAYMAIN_END with no delay lets isStartDetectFace become true on the next loop turn,
	 * after resetLive has finished setting it false.
	 */
	private void playMain(){
		mCurrentStreamID = 1;
		if (mSndPool != null) {
			if(mIsSoundEnable && foreground){
			}
		}
		if (mMainHandler != null){
			mMainHandler.sendEmptyMessageDelayed(PLAYMAIN_END, 0);
		}

	}

	/**
	 * The pool plays one stream at a time. The four clip sample ids are stored under the keys that
	 * startLivessDetect looks up.
	 */
	public void initSoundPool(Context context) {
		poolMap = new HashMap<>();
		mSndPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
		mSndPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
			}
		});
		poolMap.put("mouth_open", mSndPool.load(context, R.raw.cloudwalk_live_mouth, 1));
		poolMap.put("head_left", mSndPool.load(context, R.raw.cloudwalk_live_left, 1));
		poolMap.put("head_right", mSndPool.load(context, R.raw.cloudwalk_live_right, 1));
		poolMap.put("eye_blink", mSndPool.load(context, R.raw.cloudwalk_live_eye, 1));
	}

	/**
	 * Nulls the field so later play and stop calls skip the released pool.
	 */
	public void releaseSoundPool(){
		if (mSndPool != null) {
			mSndPool.setOnLoadCompleteListener(null);
			mSndPool.release();
			mSndPool = null;
		}
	}

	/**
	 * A callback already set through setLiveCheckCallback is kept; otherwise one is looked up by
	 * mTranCode.
	 */
	private void setupCallback() {
		if (mLiveCheckCallback == null) {
			setLiveCheckCallback(BASFaceHelper.getInstance().getCallback(mTranCode));
		}
	}

	public void setLiveCheckCallback(ILiveCheckCallback liveCheckCallback) {
		mLiveCheckCallback = liveCheckCallback;
	}

	/**
	 * Registers this activity for SDK face and liveness events and for preview frames and camera
	 * errors. It depends on initializeView having found mCwDetectPreview.
	 */
	private void initCallBack() {
		setupCallback();
		if (cloudwalkSDK != null) {
			cloudwalkSDK.cwFaceInfoCallback(this);
			cloudwalkSDK.cwLivessInfoCallback(this);
		}
		if (mCwDetectPreview != null){
			mCwDetectPreview.setCWPreviewCallback(this);
			mCwDetectPreview.setDelegate(this);
		}
	}

	/**
	 * 获取最佳人脸
	 */
	private void getBestFace() {
		// Copies the SDK's cropped best face, original best face, next face and their info into
		// static Bulider fields, where they outlive this activity.
		Bulider.clipedBestFaceData =cloudwalkSDK.cwGetClipedBestFace();
		LogUtils.LOGI(TAG, "getBestFace clipedBestFaceData = " + Bulider.clipedBestFaceData.length);
		Bulider.bestFaceData =cloudwalkSDK.cwGetOriBestFace();
		LogUtils.LOGI(TAG, "getBestFace bestFaceData = " + Bulider.bestFaceData.length);
		Bulider.nextFaceData =cloudwalkSDK.cwGetNextFace();
		LogUtils.LOGI(TAG, "getBestFace nextFaceData = " + Bulider.nextFaceData.length);
		Bulider.bestInfo= cloudwalkSDK.cwGetBestInfo();
		Bulider.nextInfo=cloudwalkSDK.cwGetNextInfo();
	}

	private void clearBestFace() {
		cloudwalkSDK.cwClearBestFace();
	}

	/**
	 * A cwVerifyBestImg result of 0 counts as a pass. On a pass, the result intent is built and
	 * bestFaceData is written to mAlignImagePath before finishCheck(true, null).
	 */
	private void doFrontFaceLivess() {
		int isFaceConform = cloudwalkSDK.cwVerifyBestImg();
		if(isFaceConform == 0){
			isLivePass = true;
		}else {
			isLivePass = false;
		}

		if(Bulider.antiHackMethod == 1){
			if(isLivePass){
				LogUtils.LOGI(TAG, "Call LiveCheckCallback.");
				createSuccessIntent(Bulider.bestFaceData, mRecordingFilePath, mAlignImagePath);
				FileUtil.writeByteArrayToFile(Bulider.bestFaceData,mAlignImagePath);
				finishCheck(true,null);
			}else {
				onMotionError(TransferUtils.transferErrorCode(75003902));
			}
		}else {
			mMainHandler.obtainMessage(SET_RESULT, 618).sendToTarget();
		}

	}

	/**
	 * 进行下一交易步骤
	 */
	private void doNextStep() {
		// Timing by step: after alignment (step 1) the layout updates at 250 ms and the motion
		// starts at 500 ms. Between motions these delays are 500 ms and 1000 ms. On the last step,
		// isLivePass is set and NEXT_STEP fires at 500 ms to finish.
		int delay = 500;
		if (currentStep == 1){
			mMainHandler.sendEmptyMessageDelayed(UPDATESTEPLAYOUT, 250);
		} else {
			if (totalStep == currentStep) {
				isLivePass = true;
			} else {
				mMainHandler.sendEmptyMessageDelayed(UPDATESTEPLAYOUT, 500);
				delay = 1000;
			}
		}
		mMainHandler.sendEmptyMessageDelayed(NEXT_STEP, delay);
	}

	/**
	 * Drops all queued messages first, so stale countdowns or steps from the previous run cannot
	 * fire. The step count is then reset and the SDK reconfigured. If the camera is already
	 * previewing, its preview is restarted.
	 */
	void resetLive(){
		if (mMainHandler != null) {
			mMainHandler.removeCallbacksAndMessages(null);
		}
		isPlayMain = true;
		Bulider.bestFaceData = null;
		Bulider.clipedBestFaceData = null;
		isLivePass = false;
		playMain();
		isSetResult = false;
		synchronized (AliveBaseActivity.class) {
			currentStep = 0;
		}
		isStartDetectFace = false;
		startDetectThread();

		if (mCwDetectPreview != null){
			mCwDetectPreview.cwStartCamera();
			if (mCwDetectPreview.getPreviewing()) {
				mCwDetectPreview.stopCameraPreview();
				mCwDetectPreview.showCameraPreview();
			}
		}
	}

	/**
	 * Returning to a check that passed alignment after a face was seen (mSuccess 1) ends it as a
	 * user cancel. Otherwise a new motion sequence is drawn, and detection restarts once
	 * permission is held.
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
	 * isStop is set in onStop and cleared in onResume; while it is set, detectLivess ignores
	 * results.
	 */
	boolean isStop;
	/**
	 * Cleared by onStop when the app process is no longer foreground; checkLockOrBack reads it.
	 */
	private boolean foreground = true;

	private boolean lockScreen = false;

	/**
	 * If the app had left the foreground and lockScreen is false, the flag is reset, and a check
	 * past step 0 ends with the transferred error.
	 */
	public void checkLockOrBack(){
		if (!foreground) {
			foreground = true;
			if (!lockScreen){
				LogUtils.LOGI(TAG, "checkLockOrBack2... currentStep " + currentStep);
				if (currentStep != 0) {
					onMotionError(TransferUtils.transferErrorCode(75003901));
				}
			}
		}
	}

	/**
	 * Passes each preview frame with its geometry unchanged to the SDK; releaseResource detaches
	 * this callback before it destroys the SDK.
	 */
	@Override
	public void onCWPreviewFrame(byte[] data, int width, int height, int rotation, int format, int mirror) {

		cloudwalkSDK.cwPushFrame(data, width, height, rotation, format, mirror);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Releases only if no earlier path through doRealease has already done so, then drops the
	 * screen and orientation listeners.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!mIsRelease) {
			doRealease();
		}
		if (mScreenListener != null) {
			mScreenListener.unregisterListener();
		}
		if (mOrientationListener != null) {
			mOrientationListener.disable();
		}
	}

	/**
	 * Stops the camera, stops the countdown and sound runnables, clears queued messages and stops
	 * the current prompt. It records whether the whole app went to the background for
	 * checkLockOrBack.
	 */
	@Override
	protected void onStop() {
		LogUtils.LOGI(TAG, "onStop...");
		super.onStop();
		if (mCwDetectPreview != null) {
			mCwDetectPreview.cwStopCamera();
		}

		if (currentStep > 0) {
			stopTimerRunnable();
			stopDetectSoundRunable();
		}
		isStop = true;
		if (mMainHandler != null) {
			mMainHandler.removeCallbacksAndMessages(null);
		}
		LogUtils.LOGI(TAG, "currentStreamId = " + mCurrentStreamID
				+ " currentPlaySoundId = " + mCurrentPlaySoundId);
		if (mSndPool != null) {
			mSndPool.stop(mCurrentPlaySoundId);
		}
		if (!isAppOnForeground()) {
			LogUtils.LOGI(TAG, "onStop foreground...");
			foreground = false;
		}

	}

	/**
	 * The SDK motion and its countdown start 100 ms after the prompt starts, through
	 * DetectSoundRunnable; with sound disabled the delay still applies.
	 */
	private void playDetectSound(int id) {
		if (mSndPool != null) {
			if(mIsSoundEnable){
				mCurrentPlaySoundId = mSndPool.play(id, 1.0f, 1.0f, 0, 0, 1.0f) ;
			}
		}
		if (mMainHandler != null) {
			mMainHandler.postDelayed(mDetectSoundRunnable, 100);
		}
	}

	/**
	 * Remembers the motion type for DetectSoundRunnable and plays its clip. A code outside the
	 * four cases plays nothing and starts no detection.
	 */
	private void startLivessDetect(int livesStyle) {
		currentLivessType = livesStyle;
		switch (livesStyle) {
		case 1000://左摇头
			mCurrentStreamID = poolMap.get("head_left");
			playDetectSound(mCurrentStreamID);
			break;
		case 1001://右摇
			mCurrentStreamID = poolMap.get("head_right");
			playDetectSound(mCurrentStreamID);
			break;
		case 1004://眨眼
			mCurrentStreamID = poolMap.get("eye_blink");
			playDetectSound(mCurrentStreamID);
			break;
		case 1005://张嘴
			mCurrentStreamID = poolMap.get("mouth_open");
			playDetectSound(mCurrentStreamID);
			break;
		}
	}

	/**
	 * 更新步骤布局
	 */
	private void updateStepLayout(int livesStyle) {
		LogUtils.LOGI(TAG, "currentStep = " + currentStep);
		onMotionUpdate(currentStep,livesStyle);
	}

	/**
	 * 更新布局
	 */
	private void updateCount(int djsCount) {
		onMotionCountDownTick(djsCount);
	}

	/**
	 * Any detected face sets mSuccess to 1, which onResume uses to treat leaving mid-check as a
	 * cancel.
	 */
	@Override
	public void detectFaceInfo(FaceInfo[] faceInfos, int faceCount) {
		if (faceCount > 0) {
			LogUtils.LOGI(OPT_TAG, "faceInfo = " + faceInfos[0].toString());
			mSuccess = 1;
		}

	}

	/**
	 * Liveness and the countdown always stop first. Codes 600 to 605 advance one step; any other
	 * code only stops, and failures arrive through onActionNotStandard or the countdown.
	 */
	@Override
	public void detectLivess(int code,byte[] livenessInfo) {
		cloudwalkSDK.cwStopLivess();
		stopTimerRunnable();
		if (isSetResult || isStop) {
			return;
		}
		switch (code){
		case 600:
		case 601:
		case 602:
		case 603:
		case 604:
		case 605: {
			synchronized (AliveBaseActivity.class) {
				currentStep++;
			}
			doNextStep();
		}
		break;
		}
	}

	/**
	 * Alignment finished: moves to step 1. If the start sound phase has not ended, DETECT_READY
	 * polls until it does.
	 */
	@Override
	public void detectReady() {
		synchronized (AliveBaseActivity.class) {
			currentStep++;
		}
		cloudwalkSDK.cwStopLivess();
		if (isStartDetectFace) {
			doNextStep();
		} else {
			mMainHandler.sendEmptyMessageDelayed(DETECT_READY, 400);
		}
	}

	/**
	 * Throttles hints to at most one per second: a call 800 ms after the last posted one is
	 * dropped, and one at 1200 ms is posted.
	 */
	@Override
	public void detectInfo(int messageId) {
		long currentTime = System.currentTimeMillis();
		if (currentTime - mLastPrepareInfoTime > 1000L) {
			mLastPrepareInfoTime = currentTime;
			mMainHandler.obtainMessage(READYINFO, messageId).sendToTarget();
		}
	}

	@Override
	public void detectFinished() {

	}

	/**
	 * Failures are reported only after alignment and before the final pass; the raw code goes
	 * through SET_RESULT.
	 */
	@Override
	public void onActionNotStandard(int code) {
		if (currentStep != 0) {
			if (!isLivePass) {
				if (cloudwalkSDK != null) {
					cloudwalkSDK.cwStopLivess();
				}
				mMainHandler.obtainMessage(SET_RESULT, code).sendToTarget();
			}
		}
	}

	/**
	 * A new runnable replaces the field each time, so stopTimerRunnable only flags the latest one.
	 */
	private void startTimerRunnable(int timeOut) {
		mFaceTimerRunnable = new TimerRunnable(timeOut, this, mSndPool, poolMap, mCurrentStreamID);
		mMainHandler.postDelayed(mFaceTimerRunnable, 0);
	}

	/**
	 * Clearing the flag makes the next run return without re-posting, which ends the countdown.
	 */
	void stopTimerRunnable() {
		if (mFaceTimerRunnable != null) {
			mFaceTimerRunnable.setFlag(false);
		}
	}

	void stopDetectSoundRunable() {
		if (mDetectSoundRunnable != null) {
			mDetectSoundRunnable.setFlag(false);
		}
	}

	/**
	 * Counts down whole seconds on the main handler and reports each tick through
	 * UPDATE_STEP_PROCRESS.
	 */
	static class TimerRunnable implements Runnable {

		/** 倒计时秒数 */
		int djsCount;
		/** 倒计时秒数的原始值 */
		private final int oriCount;
		private final WeakReference<AliveBaseActivity> mActivity;
		boolean flag = true;
		private final SoundPool sndPool;
		private final Map<String, Integer> poolMap;
		private final int currentStreamID;

		public TimerRunnable(int timeOut, AliveBaseActivity activity, SoundPool sndPool,
				Map<String, Integer> poolMap, int currentStreamID) {
			this.djsCount = timeOut;
			oriCount = timeOut;
			mActivity = new WeakReference<AliveBaseActivity>(activity);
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

		/**
		 * With a timeout of 10 it posts ticks 10, 9, down to 0, which is eleven ticks about one
		 * second apart. After tick 0 it stops liveness, calls onMotionCountDownEnd and ends with
		 * code 703. The re-post uses the activity's current mFaceTimerRunnable.
		 */
		@Override
		public void run() {
			AliveBaseActivity activity = mActivity.get();
			if (!flag || activity == null) {
				return;
			}
			activity.mMainHandler.obtainMessage(UPDATE_STEP_PROCRESS, djsCount).sendToTarget();
			djsCount--;
			if (djsCount >= 0) {
				activity.mMainHandler.postDelayed(activity.mFaceTimerRunnable, 1000);
			} else {
				if (activity.cloudwalkSDK != null) {
					activity.cloudwalkSDK.cwStopLivess();
				}
				activity.onMotionCountDownEnd();
				activity.mMainHandler.obtainMessage(SET_RESULT, 703).sendToTarget();
			}
		}
	}

	/**
	 * Posted by playDetectSound; its flag lets onStop cancel the pending motion start.
	 */
	public static class DetectSoundRunnable implements Runnable {

		private boolean flag = true;

		private final WeakReference<AliveBaseActivity> mActivity;

		public DetectSoundRunnable(AliveBaseActivity activity) {
			mActivity = new WeakReference<AliveBaseActivity>(activity);
		}

		public void setFlag(boolean flag) {
			this.flag = flag;
		}

		@Override
		public void run() {
			if (!flag) {
				return;
			}
			AliveBaseActivity activity = mActivity.get();
			activity.startTimerRunnable(activity.mMotionTimeOut);
			activity.cloudwalkSDK.cwStartLivess(activity.currentLivessType);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {

	}

	/**
	 * Only logs the new orientation; rotation handling for the listener devices is in
	 * setUpOrientationListener.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 现在是竖屏
			LogUtils.LOGI(TAG, "现在是竖屏");
		}
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 现在是横屏
			LogUtils.LOGI(TAG, "现在是横屏");
		}
	}

	/**
	 * Must call setContentView with a layout containing R.id.preview, because initializeView runs
	 * right after it in preSet.
	 */
	protected abstract void setRootLayout();

	/**
	 * Hands the preview the current configuration orientation and the chosen camera facing.
	 */
	protected void initializeView(){
		mCwDetectPreview = (CwDetectPreview) findViewById(R.id.preview);
		mCwDetectPreview.setVisibility(View.VISIBLE);
		orientation = this.getResources().getConfiguration().orientation;
		mCwDetectPreview.setScreenOrientation(orientation);
		mCwDetectPreview.setCaremaId(mCameraFacing);
	}

	/**
	 * True only if a process named after this package is running with foreground importance; a
	 * null process list counts as not foreground.
	 */
	public boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the
		// device
		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) {
			return false;
		}
		for (RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	/** 显示准备阶段的提示信息 */
	private void showReadyInfo(int messageId) {
		// A zero message is skipped only when no hint time has been recorded.
		if (messageId == 0 && mLastPrepareInfoTime == 0L) {
			return;
		}
		onMotionAlignError(messageId);
	}

	/***
	 * 校验失败处理
	 * 
	 * @param errorCode
	 */
	protected void onMotionAlignError(int errorCode) {
		// The default only logs; subclasses show the alignment hint for the given message id.
		LogUtils.LOGI(OPT_TAG, " bas onMotionAlignError ..." + errorCode);
	}

	/***
	 * 人脸对齐时回调结果
	 * 
	 * @param faceState
	 *            人脸状态
	 * @param faceDistance
	 *            人脸距离
	 */
	protected void onMotionAlign(FaceInfo.FaceState faceState, FaceInfo.FaceDistance faceDistance) {}

	/***
	 * 对齐倒计时回调结果
	 * 
	 * @param djsCount
	 *            倒计时秒数
	 */
	protected  void onAlignCountDownTick(float djsCount) {

	}
	/***
	 * 对齐成功后， 交易步骤回调结果
	 * 
	 * @param currentStep
	 *            当前交易步骤索引
	 * @param livesStyle
	 *            当前动作类型
	 */
	protected void onMotionUpdate(int currentStep, int livesStyle) {
		// The default only logs; subclasses show the given step and its transferred motion code.
		LogUtils.LOGI(OPT_TAG, " index111 = " + currentStep + " motion222 = " + livesStyle);

	}

	/***
	 * 动作检测人脸校验时回调结果
	 * 
	 * @param faceState
	 *            人脸状态
	 * @param faceDistance
	 *            人脸距离
	 * @param faceRect
	 *            人脸位置
	 */
	protected void onMotionState(FaceInfo.FaceState faceState, FaceInfo.FaceDistance faceDistance, Rect faceRect) {}

	/***
	 * 交易步骤完成时回调结果
	 * 
	 * @param bestImageData
	 *            最优图数据
	 * @param recordFile
	 *            录制视频文件路径
	 */
	protected  void onMotionCompleted(byte[] bestImageData, String recordFile) {}

	/***
	 * 动作校验是回调倒计时时间
	 * 
	 * @param djsCount
	 *            倒计时秒数
	 */
	protected void onMotionCountDownTick(float djsCount) {
		// Receives each countdown value, from the timeout down to 0; the default only logs.
		LogUtils.LOGI(OPT_TAG, " onMotionCount111 = " + djsCount);
	}

	/***
	 * 动作结束校验时回调
	 * 
	 */
	protected void onMotionCountDownEnd(){
		// Called once when the countdown runs out, before the timeout error is sent.
		LogUtils.LOGI(OPT_TAG, " bas base onMotionCountDownEnd ...");
	}

	/***
	 * 交易返回时回调结果
	 * 
	 * @param isSuccess
	 *            是否成功
	 * @param resultInfo
	 *            结果信息
	 */
	public abstract void finishCheck(boolean isSuccess, Bundle resultInfo);

	/**
	 * Convenience form used by onMotionError, passing no result bundle.
	 */
	protected void finishCheck(boolean isSuccess) {
		finishCheck(isSuccess, null);
	}

	/**
	 * 根据错误码创建错误意图
	 *
	 * @param errorCode
	 */
	private Intent createErrorIntent(int errorCode) {
		// Uses RESULT_OK even for failure; the caller reads bas_result_success and the error code
		// and message to learn the outcome.
		mResultIntent = new Intent();
		mResultIntent.putExtra("bas_result_success", false);
		mResultIntent.putExtra("bas_result_error_code", errorCode);
		mResultIntent.putExtra("bas_result_error_message", LiveCheckError.getErrorMessage(errorCode));
		setResult(RESULT_OK, mResultIntent);
		return mResultIntent;
	}

	/**
	 * Only the recording path and the aligned image path go into the result.
	 */
	private Intent createSuccessIntent(byte[] bestImageData, String recordFile,
			String alignImagePath) {
		mResultIntent = new Intent();
		mResultIntent.putExtra("result_video_data", recordFile);
		mResultIntent.putExtra("result_image_path", alignImagePath);
		setResult(RESULT_OK, mResultIntent);
		return mResultIntent;
	}

	/**
	 * 根据错误码进行资源的释放，并销毁当前页面
	 *
	 * @param errorCode
	 */
	protected void onMotionError(int errorCode) {
		// Resources are released and the error intent set before closing. The unsupported-device
		// case and the unknown-error-with-null-intent case end with finish(); all other errors go
		// to the subclass through finishCheck(false).
		LogUtils.LOGI(TAG, "onMotionError: %s." + LiveCheckError.getErrorDesc(errorCode));
		doReleaseWithError(errorCode);
		LogUtils.LOGI(TAG, "onMotionError => finishCheck.");

		if (LiveCheckError.BAS_ERROR_UNSUPPORTED_DEVICE == errorCode ||
				(LiveCheckError.BAS_ERROR_UNKNOWN == errorCode
				&& mStartupIntent == null)) {
			finish();
			return;
		}
		finishCheck(false);
	}

	/**
	 * The release comes first, so no SDK callback or queued message runs after the error result is
	 * set.
	 */
	private void doReleaseWithError(int errorCode) {
		releaseResource();
		createErrorIntent(errorCode);
	}

	private void checkCPU() {}

	/**
	 * 将所有需要释放的资源都在此处释放
	 */
	protected void releaseResource() {
		// Detaching the preview callback first stops frames from reaching onCWPreviewFrame after
		// cwDestory. Clearing messages stops pending steps and countdowns.
		LOG.d("Release resources.");
		if (mCwDetectPreview != null){
			mCwDetectPreview.setCWPreviewCallback(null);
		}
		if (mMainHandler != null) {
			mMainHandler.removeCallbacksAndMessages(null);
		}
		if(cloudwalkSDK != null){
			cloudwalkSDK.cwDestory();
		}
		releaseSoundPool();
	}

	/***
	 * 删除结果文件
	 */
	protected void deleteResultFiles() {
		// Removes the aligned image and recording of this run by their stored paths.
		String[] deletedFiles = new String[] { mAlignImagePath,
				mRecordingFilePath };

		for (String path : deletedFiles) {
			FileUtil.delete(path);
		}
	}

	/** 获取屏幕方向 */
	protected int getScreenRotation() {
		// Returns a Surface rotation constant, compared only against the last stored value.
		return getWindowManager().getDefaultDisplay().getRotation();
	}

	/**
	 * On a rotation change it hides the preview and releases everything, then reruns the whole
	 * start sequence unless stopDetect was called. Any earlier listener is disabled first, so
	 * retries do not stack listeners.
	 */
	private void setUpOrientationListener() {
		if (mOrientationListener != null) {
			mOrientationListener.disable();
		}
		mOrientationListener = new OrientationEventListener(this,
				SensorManager.SENSOR_DELAY_NORMAL) {

			@Override
			public void onOrientationChanged(int orientation) {
				// 屏幕旋转发生变化时，释放资源并重新初始化检测
				if (mCurrentRotation != getScreenRotation()) {
					mCurrentRotation = getScreenRotation();
					LOG.d("Orientation changed.");
					hidePreview();
					doRealease();
					if (!mIsStopDetect) {
						retry();
					}
				}
			}
		};
		if (mOrientationListener.canDetectOrientation()) {
			mOrientationListener.enable();
		} else {
			mOrientationListener.disable();
		}
	}

	/**
	 * Stops only the preview; the camera itself is stopped in onStop.
	 */
	private void hidePreview() {
		if (mCwDetectPreview != null) {
			mCwDetectPreview.stopCameraPreview();
		}
	}

	/**
	 * Sets mIsRelease so onDestroy does not release again after this path.
	 */
	private void doRealease() {
		releaseResource();
		mIsRelease = true;
	}

	/**
	 * Reruns privateInit and preSet on the main thread, posting to it when called from another
	 * thread, since both touch views and the window.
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
	 * Front camera by default. Two specific model strings always use the back camera, whatever was
	 * requested.
	 */
	protected void setupCameraFacing() {
		if (mStartupIntent != null) {
			mCameraFacing = mStartupIntent.getIntExtra("cameraFacing",
					Camera.CameraInfo.CAMERA_FACING_FRONT);
		} else {
			mCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		}

		String phone = SystemUtil.getSystemModel();
		LogUtils.LOGE(TAG, "phone = " + phone);
		if ("ATH-AL00".equals(phone) || "ATH-TL00H".equals(phone)){
			mCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
		}
		LOG.d("本次检测, 使用<%s>摄像头.",
				mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "前置" : "后置");
	}
	
	 /**
	  * Null-safe visibility helper for subclass views.
	  */
	 public void setVisibility(View view, int visibility) {
 	    if (view != null) {
 	        view.setVisibility(visibility);
 	    }
 	}
	
	/**
	 * mIsStopDetect stops the orientation listener from restarting detection after this release.
	 */
	protected void stopDetect() {
		LOG.d("stopDetect.");
		mIsStopDetect = true;
		hidePreview();
		doRealease();
	}

	/**
	 * 返回时以取消错误结束检测
	 */
	@Override
	public void onBackPressed() {
		// Ends as a user cancel with finish() directly; finishCheck is not called on this path.
		doReleaseWithError(LiveCheckError.BAS_ERROR_USER_CANCEL);
		finish();
	}

	@Override
	protected void onPause() {
		LogUtils.LOGI(TAG,"base onPause.");
		super.onPause();
	}
	
	/**
	 * A camera that fails to open ends the check with the preview error code.
	 */
	@Override
	public void onOpenCameraError() {
		onMotionError(LiveCheckError.BAS_ERROR_PREVIEW_ERROR);
	}

	protected void calculatePreviewSize() {
	}

	/**
	 * True for a fixed set of SDK result codes only; every other code is false.
	 */
	public boolean isDetectAttack(int errorCode) {
		return errorCode == 700 || errorCode == 701 || errorCode == 702 || errorCode == 703
				|| errorCode == 704 || errorCode == 75003901;
	}


}
