/*
 * Defines the numeric failure codes 1000 to 1017 for a live check and turns a code into a
 * localized message from a string array resource. The array is indexed by code minus 1000, so
 * entry 0 is the fallback for any code outside it. Until init runs with a non-null Context,
 * message lookups yield null.
 */
package com.icbc.bas.face.defines;

import android.content.Context;

import com.icbc.bas.face.R;

/**
 * Bas live check error definition.
 */

public class LiveCheckError {


    /**
     * Loaded by init from R.array.bas_error_message and replaced by each later init call that has
     * a non-null context.
     */
    protected static String[] ERROR_MESSAGE_ARRAY;

    /**
     * Unknown error.
     */
    public static final int BAS_ERROR_UNKNOWN = 1000;
    /**
     * User canceled.
     */
    public static final int BAS_ERROR_USER_CANCEL = 1001;
    /**
     * No permission.
     */
    public static final int BAS_ERROR_NO_PERMISSION = 1002;
    /**
     * No license.
     */
    public static final int BAS_ERROR_NO_LICENSE = 1003;
    /**
     * No model.
     */
    public static final int BAS_ERROR_NO_MODEL = 1004;
    /**
     * Sdk init failed.
     */
    public static final int BAS_ERROR_INIT_FAIL = 1005;
    /**
     * License error.
     */
    public static final int BAS_ERROR_LICENSE_ERROR = 1006;
    /**
     * Model error.
     */
    public static final int BAS_ERROR_MODEL_ERROR = 1007;
    /**
     * License expired.
     */
    public static final int BAS_ERROR_LICENSE_EXPIRED = 1008;
    /**
     * License not match.
     */
    public static final int BAS_ERROR_LICENSE_NOT_MATCH = 1009;
    /**
     * Its message sits at index 10, as the code minus 1000.
     */
    public static final int BAS_ERROR_ERROR_FUNCTION = 1010;
    /**
     * Over motion.
     */
    public static final int BAS_ERROR_OVER_MOTION = 1011;
    /**
     * Live not detected in specified time.
     */
    public static final int BAS_ERROR_DETECT_TIMEOUT = 1012;
    /**
     * Camera can not open.
     */
    public static final int BAS_ERROR_PREVIEW_ERROR = 1013;
    /**
     * Device is not supported.
     */
    public static final int BAS_ERROR_UNSUPPORTED_DEVICE = 1014;
    /**
     * Manual terminate.
     */
    public static final int BAS_ERROR_MANUAL_TERMINATE = 1015;
    /**
     * Live align timeout.
     */
    public static final int BAS_ERROR_ALIGN_TIMEOUT = 1016;
    /**
     * Attack exception.
     */
    public static final int BAS_ERROR_ATTACK = 1017;


    /**
     * A null context leaves any array loaded earlier in place.
     */
    public static void init(Context context) {
        if (context != null) {
            ERROR_MESSAGE_ARRAY = context.getResources().getStringArray(R.array.bas_error_message);
        }
    }

    public static String getErrorMessage(int errorCode) {
        if (ERROR_MESSAGE_ARRAY != null) {
            // Codes below 1000, or whose remainder mod 1000 lies past the array end, fall back to
            // 1000 and so to index 0. For example, 1013 reads index 13 when the array holds at
            // least 14 entries, and 999 reads index 0.
            int index = (errorCode < BAS_ERROR_UNKNOWN || errorCode % BAS_ERROR_UNKNOWN >= ERROR_MESSAGE_ARRAY.length ? BAS_ERROR_UNKNOWN
                    : errorCode) % BAS_ERROR_UNKNOWN;
            return ERROR_MESSAGE_ARRAY[index];
        }
        return null;
    }

    public static boolean isInit() {
        return ERROR_MESSAGE_ARRAY != null;
    }


    /**
     * Gives text such as "[BAS-ERROR-1001] [message]"; before init the second bracket reads
     * "null", since String.format prints a null argument that way.
     */
    public static String getErrorDesc(int errorCode) {
        return String.format("[BAS-ERROR-%d] [%s]", errorCode, getErrorMessage(errorCode));
    }
}
