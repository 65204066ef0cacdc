/*
 * Wraps a native face liveness-detection library and prepares the model files it needs. Before the
 * native Initialized call, each named model is copied from the app's assets into a models folder
 * under the cache directory, unless a file of that name is already there, and the native side
 * receives absolute paths. The instance methods keep separate Java-side state that tracks whether
 * the face rectangle stays still across frames. faceDetection anchors a position and counts frames
 * near it, isCenterPoint and clear reset that count, and isStable reports once enough steady
 * frames have built up.
 */
package com.obrevio.livedetect;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LibLiveDetect {
    private static final String TAG = "LibLiveDetect";

    public static final int EYEBLINK = 0;
    public static final int OPENMOUTH = 1;
    public static final int YAW = 2;
    public static final int DOWN_PITCH = 3;

    /**
     * Public and not final, so changing it before the first model copy moves where models are
     * stored and looked up.
     */
    public static String MODELDIR = "models";

    static {
        // Both libraries load when the class is first used, before any native method can run; if a
        // library is missing, class initialisation fails.
        System.loadLibrary("detectFaceYSQ");
        System.loadLibrary("faceLiveDetect");
    }

    public static native  boolean microInitialized(
            String PROdetection_modelfile_path,
            String fdt_modelfile_path,
            String detect_modelfile_path,
            String detect_small_modelfile_path
    );

    public static native int microliveDetection(byte[] imaagedata, int WIDTH, int HEIGHT, int method,
                                                int[] faceRect,float[] pitch,float[] yaw,int a);

    public static native int liveDetection(byte[] livedetectData, int WIDTH, int HEIGHT,
                                         int method, int[] faceRect, float[] pitch, float[] yaw, int numInitialFrames
                                          ,int frameIndex,boolean[] initSuccessFlag);

    public static native int lightProDetection(byte[] livedetectData, int WIDTH, int HEIGHT,float iqa_threshold,float  pro_threshold);

    public static native int liveDetectionProcessing(byte[] livedetectData, int WIDTH, int HEIGHT,
                                       int[] faceRect);

    /**
     * 初始化静默活体
     *
     * @param proModelFile
     * @param fdtModelfile
     * @return
     */
    public static boolean initAlive(Context context, String proModelFile, String fdtModelfile, String detectModelfile, String moves,String majorityFile) {
        boolean ret;
        // Every model is copied into place first, so native initialisation is only attempted once
        // all the files exist.
        ret = initModelFile(context, proModelFile, fdtModelfile, detectModelfile, moves,majorityFile);
        if (!ret) {
            return false;
        }
        String modelPath = initModelDir(context);
        // With no majority file the last path is passed as an empty string, not as the bare folder
        // path; for a cache at /cache and a file pro.bin, the first argument becomes
        // /cache/models/pro.bin.
        if(majorityFile==null || majorityFile.equals("")){
            ret = Initialized(modelPath + "/" + proModelFile,
                    modelPath + "/" + fdtModelfile,
                    modelPath + "/" + detectModelfile,
                    modelPath + "/" + moves,
                    "",
                    context);
        }else {
            ret = Initialized(modelPath + "/" + proModelFile,
                    modelPath + "/" + fdtModelfile,
                    modelPath + "/" + detectModelfile,
                    modelPath + "/" + moves,
                    modelPath + "/" + majorityFile,
                    context);

        }

        if (!ret) {
            return false;
        }

        return true;
    }

    /**
     * 初始化人脸模型文件
     *
     * @param context
     * @param proModelFile
     * @param fdtModelFile
     * @param moves
     * @param majorityFile 可为空，为空时不检查
     * @return
     */
    public static boolean initModelFile(Context context, String proModelFile, String fdtModelFile, String detectModelFile, String moves,String majorityFile) {
        String modelPath = initModelDir(context);
        if (TextUtils.isEmpty(modelPath)) {
            Log.e(TAG, "");
            return false;
        }


        // Files are checked in a fixed order and the first failure stops the rest; models copied
        // before that point stay on disk for the next attempt.
        if (!isModelExistence(context, modelPath, proModelFile)) {
            return false;
        }

        if (!isModelExistence(context, modelPath, fdtModelFile)) {
            return false;
        }

        if (!isModelExistence(context, modelPath, detectModelFile)) {
            return false;
        }

        if (!isModelExistence(context, modelPath, moves)) {
            return false;
        }

        if(majorityFile==null || majorityFile.equals("")){
            return true;
        }
        if(!isModelExistence(context, modelPath, majorityFile)) {
            return false;
        }
        return true;
    }

    /**
     * 检测模型是否存在，不存在则从assets复制进缓存目录
     *
     * @param context
     * @param modelPath
     * @param modelName
     * @return
     */
    private static boolean isModelExistence(Context context, String modelPath, String modelName) {
        File model = new File(modelPath + "/" + modelName);
        // An existing file is reused without comparing it to the asset, so a changed asset is only
        // picked up once the cached file is removed.
        if (!model.isFile()) {
            if (!copyModelFile(context, modelName, model)) {
                Log.e(TAG, "s模型文件：" + modelName + "拷贝失败");
                return false;
            }
        }
        return true;
    }

    /**
     * <p>复制人脸检测模型</p>
     *
     * @return
     */
    private static boolean copyModelFile(Context context, String modelName, File model) {

        AssetManager assetManager = context.getAssets();
        // The asset is looked up under the same name at the root of assets, and both streams close
        // on every exit path.
        try (InputStream ins = assetManager.open(modelName);
             FileOutputStream outs = new FileOutputStream(model)) {
            byte[] buffer = new byte[1024];
            int byteCount = 0;
            while ((byteCount = ins.read(buffer)) > 0) {
                outs.write(buffer, 0, byteCount);
            }
            outs.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // A part-written model would be reused as it is by the next run.
            model.delete();
        }
        return false;
    }



    /**
     * 获取模型文件目录
     *
     * @param context
     * @return
     */
    private static String initModelDir(Context context) {
        String fileDir = context.getCacheDir().getAbsolutePath() + File.separator + MODELDIR;
        File file = new File(fileDir);
        // An empty string signals failure, which initModelFile checks with isEmpty.
        if (!file.exists()) {
            //创建文件夹
            boolean isCreated = file.mkdirs();
            if (!isCreated) {
                Log.e(TAG, "创建文件目录失败。。。");
                return "";
            }
        }
        return fileDir;
    }



    /**
     * 使用模型文件路径初始化检测库
     */
    public native static boolean Initialized(
            String PROdetection_modelfile_path,
            String fdt_modelfile_path,
            String deyeblink_modelfile_path,
            String detect_modelfile_path,
            String detect_small_modelfile_path,
            Context context
    );


    private float facePointViewX;
    private float facePointViewY;
    /**
     * A face counts as steady while its x and y each stay within STABLE_RATIO of the anchor;
     * STABLE_X, STABLE_Y and COUNT all use -1 to mean not started.
     */
    private int STABLE_RATIO = 20;
    private int STABLECOUNT = 2;
    private int STABLE_X = -1;
    private int STABLE_Y = -1;
    private int COUNT = -1;
    /**
     * The minimum x of the face rectangle, and the width it must exceed, in isCenterPoint.
     */
    private int rectX = 20;
    private int FACERECT_W = 100;

    /**
     * 检测人脸位置是否稳定，位置偏移在阈值内则累加稳定计数，否则清空
     *
     * @return 始终返回true
     */
    public boolean faceDetection(int[] detectionInfo) {
        // The first call after a reset anchors on this frame, and COUNT then moves from -1 to 0
        // below.
        if (STABLE_X == -1 && STABLE_Y == -1) {
            STABLE_X = detectionInfo[0];
            STABLE_Y = detectionInfo[1];
        }
        if (Math.abs(STABLE_X - detectionInfo[0]) <= STABLE_RATIO && Math.abs(STABLE_Y - detectionInfo[1]) <= STABLE_RATIO) {
            COUNT++;
            Log.e(TAG, "count:" + COUNT);
        } else {
            Log.e(TAG, "人脸不稳定-------clear-------");
            // The frame that moved is not kept as the new anchor; the next call anchors instead.
            clear();
        }
        return true;

    }

    /**
     * 人脸框位置和宽度是否符合要求
     *
     * @param curPoint 当前人脸框 [x, y, 宽, 高]
     * @return true：人脸框x坐标不小于rectX且宽度大于FACERECT_W
     */
    @SuppressWarnings("unused")
    public boolean isCenterPoint(int[] curPoint) {
        // Integer division runs before widening to float, so a width of 101 gives a half-width of
        // 50; these centres only feed the log.
        float facePointCenterX = curPoint[0] + curPoint[2] / 2;
        float facePointCenterY = curPoint[1] + curPoint[3] / 2;
        // Passes when x is at least 20 and the width is above 100, for example x 30 and width 120;
        // otherwise stability is reset.
        if (curPoint[0] >= rectX && curPoint[2] > FACERECT_W) {

        } else {
            clear();
            Log.e(TAG, "isCenterPoint-------clear-------");
            return false;
        }
        Log.e(TAG, "     faceRect:" + curPoint[0] + "    1:" + curPoint[1] + "   2:" + curPoint[2] + "   3:" + curPoint[3]);
        Log.e(TAG, "centerX:" + facePointCenterX + "    centerY:" + facePointCenterY);

        return true;
    }

    /**
     * 判断人脸检测是否一直稳定在检测区域内
     *
     * @return
     */
    public boolean isStable() {
        // With STABLECOUNT 2 this needs three steady faceDetection calls since the anchor (COUNT
        // 0, 1, 2); a true result also resets, so the next check starts over.
        if (COUNT >= STABLECOUNT) {
            clear();
            Log.e(TAG, "isStable-------clear-------");
            return true;
        }
        return false;
    }

    /**
     * 清空人脸检测信息
     */
    public void clear() {
        COUNT = -1;
        STABLE_X = -1;
        STABLE_Y = -1;
    }
}
