/*
 * Copies a list of action codes into an int array in the same order.
 */
package com.pelronor.hybird.module.mdyaansociety.camera;

import java.util.List;

/**
 * 活体动作工具
 */
public class SoundAliveUtils {

    /**
     * 要检测的动作序列，顺序与列表相同(0 眨眼, 1 张嘴, 2 摇头)
     */
    public static int[] getAliveTypes(List<Integer> typesList) {
        int[] types = new int[typesList.size()];
        for (int i = 0; i < types.length; i++) {
            // A null element fails on unboxing with a NullPointerException.
            types[i] = typesList.get(i);
        }
        return types;
    }
}
