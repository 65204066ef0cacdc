/*
 * Writes an AliveParam to a Parcel and reads it back through CREATOR, checking that the three
 * motion flags and the per-motion time come through unchanged.
 */
package com.pelronor.hybird.module.mdyaansociety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AliveParamTest {

    @Test
    public void survivesParcel() {
        AliveParam param = new AliveParam();
        param.setShakeHead(true);
        param.setOpenMouth(false);
        param.setBlinkEye(true);
        param.setOneMotionTime(7);
        Parcel parcel = Parcel.obtain();
        param.writeToParcel(parcel, 0);
        // Rewinds to the start; without it createFromParcel would read from where writing ended.
        parcel.setDataPosition(0);
        AliveParam copy = AliveParam.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isShakeHead());
        assertFalse(copy.isOpenMouth());
        assertTrue(copy.isBlinkEye());
        assertEquals(7, copy.getOneMotionTime());
    }
}
