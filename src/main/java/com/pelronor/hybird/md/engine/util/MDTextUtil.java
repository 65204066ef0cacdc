/*
 * Treats null and the zero-length string as empty; whitespace-only text is not empty.
 */
package com.pelronor.hybird.md.engine.util;

public class MDTextUtil {
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
