/*
 * Translates raw codes from the underlying face SDK into this module's values. Action indices
 * become the SDK's motion codes, and detection and init failures become LiveCheckError codes. Each
 * method is a single switch whose catch-all yields 1000, which for the two error mappers is
 * BAS_ERROR_UNKNOWN.
 */
package com.icbc.bas.face.utils;

import com.icbc.bas.face.defines.LiveCheckError;

import static com.icbc.bas.face.defines.LiveCheckError.BAS_ERROR_ATTACK;
import static com.icbc.bas.face.defines.LiveCheckError.BAS_ERROR_DETECT_TIMEOUT;
import static com.icbc.bas.face.defines.LiveCheckError.BAS_ERROR_LICENSE_ERROR;
import static com.icbc.bas.face.defines.LiveCheckError.BAS_ERROR_NO_LICENSE;
import static com.icbc.bas.face.defines.LiveCheckError.BAS_ERROR_NO_MODEL;
import static com.icbc.bas.face.defines.LiveCheckError.BAS_ERROR_OVER_MOTION;
import static com.icbc.bas.face.defines.LiveCheckError.BAS_ERROR_UNKNOWN;
import static com.icbc.bas.face.defines.LiveCheckError.BAS_ERROR_USER_CANCEL;

/**
 * Error transfer.
 */

public class TransferUtils {
    /**
     * Transfer.
     *
     * @param code code
     * @return int
     */
    public static int transferActionCode(int code) {

        // Action codes 0 to 3 (blink, mouth, left, right) map to the SDK's motion codes 1004,
        // 1005, 1000 and 1001, taken by startLivessDetect and cwStartLivess. Any other value
        // becomes 1000.
        switch (code) {
            case 1: {
                code = 1005;
                break;
            }
            case 2: {
                code = 1000;
                break;
            }
            case 3: {
                code = 1001;
                break;
            }
            case 0: {
                code = 1004;
                break;
            }
            default: {
                code = 1000;
                break;
            }
        }
        return code;
    }

    /**
     * Transfer error code.
     *
     * @param code code
     * @return int
     */
    public static int transferErrorCode(int code) {

        // Detection results map as follows: 703 to detect timeout (1012); 702, 704 and 75003902 to
        // attack (1017); 75003901 to user cancel (1001); and 700 to over motion (1011).
        switch (code) {
            case 703: {
                code = BAS_ERROR_DETECT_TIMEOUT;
                break;
            }
            case 702: {
                code = BAS_ERROR_ATTACK;
                break;
            }
            case 704: {
                code = BAS_ERROR_ATTACK;
                break;
            }
            case 75003902: {
                code = BAS_ERROR_ATTACK;
                break;
            }
            case 75003901: {
                code = BAS_ERROR_USER_CANCEL;
                break;
            }
            case 700: {
                code = BAS_ERROR_OVER_MOTION;
                break;
            }
            // Any unlisted code becomes 1000, even one already in the 1000 to 1017 range, so this
            // must not be applied twice to the same code.
            default:
                code = BAS_ERROR_UNKNOWN;
                break;
        }

        return code;
    }

    /**
     * SDK init failures map as follows: 20018 to no license (1003), 20007 to license error (1006),
     * and 20009 through 20012 to no model (1004).
     */
    public static int transferSDKInitErrorCode(int code) {

        switch (code) {
            case 20018: {
                code = BAS_ERROR_NO_LICENSE;
                break;
            }
            case 20007: {
                code = BAS_ERROR_LICENSE_ERROR;
                break;
            }
            case 20009: {
                code = LiveCheckError.BAS_ERROR_NO_MODEL;
                break;
            }
            case 20010: {
                code = LiveCheckError.BAS_ERROR_NO_MODEL;
                break;
            }
            case 20011: {
                code = LiveCheckError.BAS_ERROR_NO_MODEL;
                break;
            }
            case 20012: {
                code = BAS_ERROR_NO_MODEL;
                break;
            }
            // 1009 equals BAS_ERROR_LICENSE_NOT_MATCH, so a license mismatch keeps its code,
            // unlike other values in the 1000 range.
            case 1009: {
                // passed through unchanged
                break;
            }
            // For example, both 20008 and 1005 return 1000.
            default:
                code = BAS_ERROR_UNKNOWN;
                break;
        }
        return code;

    }

}
