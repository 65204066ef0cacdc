/*
 * Robolectric tests of FaceActivity's face check: cameras are registered, the activity is built,
 * FaceCheckSupport.ready waits out models, sounds and prompt, then NV21 frames are fed while the
 * main looper clock is advanced. Results are read from the result code (200 passed, 202 timed out,
 * 203 backed out), the result intent, toasts and the latest dialog. CloudwalkSDK treats a bright
 * box as a face and a mean luma change inside it as an action.
 */
package com.pelronor.hybird.module.mdyaansociety.ui;

import static com.pelronor.hybird.module.mdyaansociety.ui.FaceCheckSupport.addCameras;
import static com.pelronor.hybird.module.mdyaansociety.ui.FaceCheckSupport.deliver;
import static com.pelronor.hybird.module.mdyaansociety.ui.FaceCheckSupport.frame;
import static com.pelronor.hybird.module.mdyaansociety.ui.FaceCheckSupport.idle;
import static com.pelronor.hybird.module.mdyaansociety.ui.FaceCheckSupport.leaveAndReturn;
import static com.pelronor.hybird.module.mdyaansociety.ui.FaceCheckSupport.ready;
import static com.pelronor.hybird.module.mdyaansociety.ui.FaceCheckSupport.shoot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.util.Base64;
import android.widget.TextView;

import com.pelronor.hybird.module.mdyaansociety.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FaceActivityTest {
    private FaceActivity activity;

    @Before
    public void setUp() {
        // Cameras are registered before setup() runs the activity's start-up, so the camera it
        // opens has a back and a front to choose from.
        addCameras();
        activity = Robolectric.buildActivity(FaceActivity.class).setup().get();
    }

    @Test
    public void blinkMouthAndHeadTurnPassWith200() throws Exception {
        ready(activity);
        // Alternating a box at (200,140) with luma 220 and one at (260,200) with luma 250 changes
        // mean luma inside the previous face far beyond CloudwalkSDK's ACTION_CHANGE of 24, so
        // each asked action passes; the loop stops once the activity finishes, after at most 16
        // frames.
        for (int i = 0; i < 16 && !activity.isFinishing(); i++) {
            deliver(activity, i % 2 == 0 ? frame(200, 140, 220) : frame(260, 200, 250));
        }
        assertTrue(activity.isFinishing());
        assertEquals(200, shadowOf(activity).getResultCode());
        // the upright (rotated) 480x640 NV21 frame
        byte[] frame = Base64.decode(shadowOf(activity).getResultIntent().getStringExtra("base64"), Base64.DEFAULT);
        // 480 * 640 * 3 / 2 = 460800 bytes, the same size as the 640x480 input.
        assertEquals(480 * 640 * 3 / 2, frame.length);
    }

    @Test
    public void timeoutShowsDialogThen202() throws Exception {
        ready(activity);
        // Eight identical frames give no luma change, so no action passes; 8.8 s of idling brings
        // no dialog, and 3 s more must bring it.
        for (int i = 0; i < 8; i++) {
            deliver(activity, frame(220, 140, 220));
        }
        assertNull(ShadowDialog.getLatestDialog());
        idle(3000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("动作检测超时...", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // The activity stays open while the dialog shows; 202 and finishing are expected once its
        // positive button is pressed.
        assertFalse(activity.isFinishing());
        dialog.findViewById(R.id.positiveButton).performClick();
        assertEquals(202, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leftAndBackStartsTheCheckAgain() throws Exception {
        ready(activity);
        deliver(activity, frame(220, 140, 220));
        // After leaving and returning, the 4.1 s prompt, eight unchanged frames and 3 s more must
        // end in the same timeout dialog as a first run.
        leaveAndReturn(activity);
        idle(4100);
        for (int i = 0; i < 8; i++) {
            deliver(activity, frame(220, 140, 220));
        }
        idle(3000);
        assertEquals("动作检测超时...", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void faceLostRestartsOncePerConfirmedLoss() throws Exception {
        ready(activity);
        deliver(activity, frame(220, 140, 220));
        // Luma 40 equals the background, so the frame has no lit pixel and no face.
        byte[] noFace = frame(0, 0, 40);
        deliver(activity, noFace);
        assertEquals(0, ShadowToast.shownToastCount());
        // One face-less frame gives no toast; the second in a row confirms the loss and restarts
        // with a toast.
        shoot(activity, noFace);
        assertEquals("动作幅度过大，请保持人脸在屏幕正中央", ShadowToast.getTextOfLatestToast());
        // after the restart a new loss has to be confirmed again before the next restart
        shoot(activity, noFace);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void finishAllLeavesAWindowClosedByRotation() {
        ActivityController<FaceActivity> rotated = Robolectric.buildActivity(FaceActivity.class).setup();
        FaceActivity before = rotated.get();
        // recreate() destroys before and builds a new instance, as a rotation does; finishAll must
        // finish the new one and leave the destroyed one unmarked.
        rotated.recreate();
        rotated.get().finishAll();
        assertTrue(rotated.get().isFinishing());
        assertFalse(before.isFinishing());
    }

    @Test
    public void timeoutAfterAWindowClosedOnItsDialogShowsTheDialogInTheNewWindow() throws Exception {
        ActivityController<FaceActivity> closed = Robolectric.buildActivity(FaceActivity.class).setup();
        ready(closed.get());
        shoot(closed.get(), frame(220, 140, 220));
        idle(12000);
        closed.pause().stop().destroy(); // its timeout dialog was never pressed
        ready(activity);
        shoot(activity, frame(220, 140, 220));
        idle(12000);
        // The timeout dialog must be built on activity, the live window; Dialog.getContext wraps
        // it, so the base context is compared.
        assertSame(activity, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    @Test
    public void backGives203() {
        activity.findViewById(R.id.ivReturn).performClick();
        assertEquals(203, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
