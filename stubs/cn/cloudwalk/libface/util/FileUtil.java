/*
 * Stand-in of the face liveness SDK (cn.cloudwalk, not served): the file helpers the checks use.
 */
package cn.cloudwalk.libface.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
    /** The app's external cache folder, or its internal one when there is no external storage. */
    public static String getDiskCachePath(Context context) {
        File dir = context.getExternalCacheDir();
        return (dir != null ? dir : context.getCacheDir()).getPath();
    }

    public static boolean mkDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean writeByteArrayToFile(byte[] data, String path) {
        if (data == null || path == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean delete(String path) {
        return path != null && new File(path).delete();
    }
}
