/*
 * Checks ColorUtils: colors chosen by view state, darkening, lightness, and random colors kept
 * within bounds.
 */
package com.pelronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.res.ColorStateList;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorUtilsTest {

    @Test
    public void colorRules() {
        ColorStateList states = ColorUtils.createColorStateList(Color.RED, Color.BLUE);
        int enabled = android.R.attr.state_enabled;
        // Pressed and enabled picks the first color; enabled alone picks the second; an empty
        // state set falls through to white.
        assertEquals(Color.RED, states.getColorForState(new int[] {enabled, android.R.attr.state_pressed}, 0));
        assertEquals(Color.BLUE, states.getColorForState(new int[] {enabled}, 0));
        assertEquals(Color.WHITE, states.getColorForState(new int[] {}, 0));

        // Each RGB channel is scaled by 0.8 and alpha kept: 200 to 160, 255 to 204, 10 to 8, alpha
        // stays 0x80.
        assertEquals(Color.argb(0x80, 160, 204, 8), ColorUtils.darken(Color.argb(0x80, 200, 255, 10)));
        assertTrue(ColorUtils.isLight(Color.WHITE));
        assertFalse(ColorUtils.isLight(Color.GREEN));

        // 200 rounds, because a single random draw could pass by chance.
        for (int i = 0; i < 200; i++) {
            // Out-of-range arguments must still give alpha 255 and channels within 0 to 90, so 300
            // and -5 are expected to be clamped.
            int color = ColorUtils.randomColor(300, -5, 90);
            assertEquals(255, Color.alpha(color));
            for (int channel : new int[] {Color.red(color), Color.green(color), Color.blue(color)}) {
                assertTrue(channel >= 0 && channel <= 90);
            }
            color = ColorUtils.randomColor();
            assertTrue(Color.red(color) >= 0x50 && Color.red(color) <= 0xc8);
        }
        // Equal lower and upper bounds are expected to be rejected.
        assertThrows(IllegalArgumentException.class, () -> ColorUtils.randomColor(255, 100, 100));
    }
}
