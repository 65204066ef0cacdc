/*
 * Robolectric tests that pin down the face-check rules. They cover how BASFaceConfig parses its
 * text and fills an Intent, how TransferUtils maps SDK codes, how LiveCheckError looks up
 * messages, how BASFaceHelper keeps callbacks under each transaction code, and that a Result
 * reaches its activity only once.
 */
package com.icbc.bas.face;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.icbc.bas.face.acitivity.BASFaceActivity;
import com.icbc.bas.face.base.BASFaceConfig;
import com.icbc.bas.face.base.Result;
import com.icbc.bas.face.defines.ILiveCheckCallback;
import com.icbc.bas.face.defines.LiveCheckError;
import com.icbc.bas.face.utils.BASFaceHelper;
import com.icbc.bas.face.utils.TransferUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class BASFaceRulesTest {

    @Test
    public void configParsingAndDefaults() {
        // Blank text yields the defaults: three motions, a 10-second timeout, a 30-second
        // recording that is off, sound and tips on, camera facing 1, language 0, and no
        // motionWeight extra.
        BASFaceConfig blank = new BASFaceConfig(" ");
        assertEquals(3, blank.getMotionCount());
        assertEquals(10, blank.getMotionTimeOut());
        assertEquals(30, blank.getRecordDuration());
        assertFalse(blank.isRecoding());
        assertTrue(blank.isSoundEnable());
        assertTrue(blank.isTipsEnable());
        assertEquals(1, blank.getCameraFacing());
        assertEquals(0, blank.getLiveLangeuage());
        assertFalse(blank.setupConfig(new Intent()).hasExtra("motionWeight"));
        // Text that is not JSON also gives the defaults, and the invoker parameters are forwarded
        // as an empty object.
        BASFaceConfig malformed = new BASFaceConfig("motionCount=2");
        assertEquals(3, malformed.getMotionCount());
        assertTrue(malformed.isSoundEnable());
        assertEquals("{}", malformed.setupConfig(new Intent()).getStringExtra("paramsFromInvoker"));

        BASFaceConfig given = new BASFaceConfig("{\"motionCount\":5,\"motionTimeout\":4,\"isRecording\":\"2\","
                + "\"soundEnable\":0,\"motionWeight\":[1,\"x\",2],\"language\":1,\"orientation\":3}");
        // A motionCount of 5 is not taken and 3 remains, while 2 is taken, as the last assertion
        // shows. The record duration equals timeout times count here: 4×3=12, just as 10×3=30 for
        // the defaults.
        assertEquals(3, given.getMotionCount());
        assertEquals(12, given.getRecordDuration());
        // Typing is loose: the string "2" turns recording on, 0 turns sound off, and the
        // non-numeric weight entry becomes 0.
        assertTrue(given.isRecoding());
        assertArrayEquals(new int[]{1, 0, 2}, given.getMotionWeight());
        Intent intent = given.setupConfig(new Intent());
        assertEquals(4, intent.getIntExtra("motionTimeout", 0));
        assertFalse(intent.getBooleanExtra("soundEnable", true));
        assertEquals(1, intent.getIntExtra("language", 0));
        assertEquals(3, intent.getIntExtra("orientation", 0));
        assertArrayEquals(new int[]{1, 0, 2}, intent.getIntArrayExtra("motionWeight"));
        assertEquals(2, new BASFaceConfig("{\"motionCount\":2}").getMotionCount());
    }

    @Test
    public void sdkCodesTransferToBasCodes() {
        // Action codes 0 to 3 each map to their own code, and an unmapped code such as 7 falls
        // back to 1000.
        assertEquals(1004, TransferUtils.transferActionCode(0));
        assertEquals(1005, TransferUtils.transferActionCode(1));
        assertEquals(1000, TransferUtils.transferActionCode(2));
        assertEquals(1001, TransferUtils.transferActionCode(3));
        assertEquals(1000, TransferUtils.transferActionCode(7));
        assertEquals(1012, TransferUtils.transferErrorCode(703));
        // Error codes 702 and 75003902 share a mapping, and 1012 is not passed through but falls
        // back to 1000.
        assertEquals(1017, TransferUtils.transferErrorCode(702));
        assertEquals(1017, TransferUtils.transferErrorCode(75003902));
        assertEquals(1001, TransferUtils.transferErrorCode(75003901));
        assertEquals(1011, TransferUtils.transferErrorCode(700));
        assertEquals(1000, TransferUtils.transferErrorCode(1012));
        // Among init codes, 1009 passes through unchanged, while an unmapped 20001 falls back to
        // 1000.
        assertEquals(1003, TransferUtils.transferSDKInitErrorCode(20018));
        assertEquals(1006, TransferUtils.transferSDKInitErrorCode(20007));
        assertEquals(1004, TransferUtils.transferSDKInitErrorCode(20010));
        assertEquals(1009, TransferUtils.transferSDKInitErrorCode(1009));
        assertEquals(1000, TransferUtils.transferSDKInitErrorCode(20001));
    }

    @Test
    public void errorMessagesFollowTheCodeOrder() {
        // After init with the application, messages are looked up by code. Codes below 1000 or
        // above 1017 give the message for 1000.
        LiveCheckError.init(RuntimeEnvironment.getApplication());
        assertEquals("未知错误", LiveCheckError.getErrorMessage(1000));
        assertEquals("相机打开失败", LiveCheckError.getErrorMessage(1013));
        assertEquals("检测到攻击", LiveCheckError.getErrorMessage(1017));
        assertEquals("未知错误", LiveCheckError.getErrorMessage(500));
        assertEquals("未知错误", LiveCheckError.getErrorMessage(1018));
        // getErrorDesc wraps the code and the message in separate brackets.
        assertEquals("[BAS-ERROR-1016] [人脸对齐超时]", LiveCheckError.getErrorDesc(1016));
    }

    @Test
    public void helperKeepsCallbacksByTranCode() {
        BASFaceHelper helper = BASFaceHelper.getInstance();
        ILiveCheckCallback callback = (context, result) -> true;
        // A null intent gets a new one that carries a generated BAS- numbered transaction code and
        // the default motion count.
        Intent intent = helper.setupStartIntent(null, null, callback);
        String tranCode = intent.getStringExtra(BASFaceHelper.BAS_LIVE_TRAN_CODE);
        assertTrue(tranCode, tranCode.matches("BAS-\\d+"));
        assertEquals(3, intent.getIntExtra("motionCount", 0));
        assertSame(callback, helper.getCallback(tranCode));
        helper.removeCallback(tranCode);
        assertNull(helper.getCallback(tranCode));
        // Without a callback, nothing is stored under the new code.
        Intent withoutCallback = helper.setupStartIntent(new Intent(), null, null);
        assertNull(helper.getCallback(withoutCallback.getStringExtra(BASFaceHelper.BAS_LIVE_TRAN_CODE)));
    }

    @Test
    public void resultReachesTheCheckOnce() {
        BASFaceActivity activity = Robolectric.buildActivity(BASFaceActivity.class).create().get();
        Result result = new Result(new WeakReference<>(activity), "face.jpg", null);
        // fail finishes the activity, and the later success sets no result, so only the first
        // outcome counts.
        result.fail();
        assertTrue(activity.isFinishing());
        result.success();
        assertNull(shadowOf(activity).getResultIntent());
        // Even with the static message array cleared, Result still resolves the message for 1013.
        ReflectionHelpers.setStaticField(LiveCheckError.class, "ERROR_MESSAGE_ARRAY", null);
        assertEquals("相机打开失败", new Result(new WeakReference<>(activity), 1013).getErrorMessage());
    }
}
