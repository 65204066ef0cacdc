/*
 * Robolectric tests for LibLiveDetect's face stability counting, its centre check, and the model
 * copy in initAlive.
 */
package com.obrevio.livedetect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class LibLiveDetectTest {

    @Test
    public void threeFramesNearTheFirstAreStableOnce() {
        LibLiveDetect detect = new LibLiveDetect();
        // Each frame is compared with the first one; 120 and 80 are each 20 away and still count,
        // so the third frame makes the run stable. isStable reports true only once.
        detect.faceDetection(new int[]{100, 100});
        detect.faceDetection(new int[]{120, 80});
        assertFalse(detect.isStable());
        detect.faceDetection(new int[]{80, 120});
        assertTrue(detect.isStable());
        assertFalse(detect.isStable());

        // drift is measured from the first frame, and a frame too far starts over
        detect.faceDetection(new int[]{100, 100});
        // Trace: after 100 and 115, 121 is 21 away and clears the run. The next 121 starts a new
        // run, and 135 is 14 away, which makes only two frames. 140 is 19 away from 121 and is the
        // third frame, so the run is stable.
        detect.faceDetection(new int[]{115, 100});
        detect.faceDetection(new int[]{121, 100});
        detect.faceDetection(new int[]{121, 100});
        detect.faceDetection(new int[]{135, 100});
        assertFalse(detect.isStable());
        detect.faceDetection(new int[]{140, 100});
        assertTrue(detect.isStable());
    }

    @Test
    public void centerPointNeedsLeftEdgeAndWidthAndClearsOtherwise() {
        LibLiveDetect detect = new LibLiveDetect();
        // A left edge of 20 with a width of 101 passes, while a left edge of 19 or a width of 100
        // fails, whatever y and height are.
        assertTrue(detect.isCenterPoint(new int[]{20, 0, 101, 1}));
        assertFalse(detect.isCenterPoint(new int[]{19, 300, 200, 200}));
        assertFalse(detect.isCenterPoint(new int[]{20, 300, 100, 200}));

        detect.faceDetection(new int[]{100, 100});
        detect.faceDetection(new int[]{100, 100});
        // A failing centre check clears the two frames counted so far, so a third frame does not
        // make the run stable.
        detect.isCenterPoint(new int[]{0, 0, 0, 0});
        detect.faceDetection(new int[]{100, 100});
        assertFalse(detect.isStable());
    }

    @Test
    public void copyFailingOnAFullDiskLeavesNoModelBehind() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File model = new File(app.getCacheDir(), "models/model_frontal.bin");
        assertTrue(model.getParentFile().mkdirs());
        // the model's file on a disk that is full: each write to it fails
        Files.createSymbolicLink(model.toPath(), Paths.get("/dev/full"));
        assertFalse(LibLiveDetect.initAlive(app, "model_20160601.bin", "model_frontal.bin", "model2_profile_0418.bin", "frontfacemodel.xml", null));
        assertFalse(model.exists());
    }
}
