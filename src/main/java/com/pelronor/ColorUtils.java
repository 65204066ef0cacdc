/*
 * Builds colors for Android views: a pressed/normal state list, a darkened shade, a lightness
 * test, and random colors. Random colors come from RandomColorGenerator, which clamps alpha and
 * the channel range and then draws red, green and blue from that range.
 */
package com.pelronor;

import android.content.res.ColorStateList;
import android.graphics.Color;

import java.util.Random;

public class ColorUtils {

    /**
     * @param pressed The color for the enabled and pressed state
     * @param normal  The color for the enabled state
     * @return ColorStateList with white for all other states
     */
    public static ColorStateList createColorStateList(int pressed, int normal) {
        // Opaque white is used as the fallback color.
        final int[] colors = new int[] {pressed, normal, Color.WHITE};
        // ColorStateList uses the first state set a view matches, so the pressed entry must
        // precede the plain enabled one, and the empty set, which matches every state, must come
        // last.
        final int[][] states = new int[3][];
        int i = 0;
        states[i] = new int[] {android.R.attr.state_enabled, android.R.attr.state_pressed};
        i++;
        states[i] = new int[] {android.R.attr.state_enabled};
        i++;
        states[i] = new int[] {};
        return new ColorStateList(states, colors);
    }

    public static int darken(final int color) {

        // Scales each channel by 0.8 and truncates, keeping alpha; for example, red 200 becomes
        // 160.
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * 0.8f), (int) (Color.green(color) * 0.8f),
                (int) (Color.blue(color) * 0.8f));

    }

    public static boolean isLight(final int color) {
        // Weighted luma: white gives 255 and counts as light, while pure green gives about 149.7
        // and does not.
        float l = Color.red(color) * 0.299f + Color.green(color) * 0.587f + Color.blue(color) * 0.114f;
        if (l > 180)
            return true;
        return false;
    }

    public static int randomColor(int alpha, int lower, int upper) {
        return new RandomColorGenerator(alpha, lower, upper).generate();
    }

    public static int randomColor() {
        // Defaults: opaque, with each channel from 80 to 200 inclusive.
        return new RandomColorGenerator(0xff, 0x50, 0xc8).generate();
    }

    public static class RandomColorGenerator {

        int alpha;
        int min;
        int max;

        public RandomColorGenerator(int alpha, int lower, int upper) {
            // The check runs on the raw arguments, before any clamping.
            if (upper <= lower)
                throw new IllegalArgumentException("must be lower < upper");

            setAlpha(alpha);
            setMin(lower);
            setMax(upper);
        }

        public int generate() {
            // nextInt's bound is exclusive, so adding 1 includes max; with 80 and 200 there are
            // 121 possible values per channel.
            int r = getMin() + new Random().nextInt(getMax() - getMin() + 1);
            int g = getMin() + new Random().nextInt(getMax() - getMin() + 1);
            int b = getMin() + new Random().nextInt(getMax() - getMin() + 1);
            return Color.argb(getAlpha(), r, g, b);
        }

        public int getAlpha() {
            return alpha;
        }

        public void setAlpha(int a) {
            if (a > 255) a = 255;
            if (a < 0) a = 0;
            this.alpha = a;
        }

        public int getMin() {
            return min;
        }

        public void setMin(int min) {
            // Only the lower side is clamped here; setMax clamps only above 255.
            if (min < 0) min = 0;
            this.min = min;
        }

        public int getMax() {
            return max;
        }

        public void setMax(int max) {
            if (max > 255) max = 255;
            this.max = max;
        }
    }

}
