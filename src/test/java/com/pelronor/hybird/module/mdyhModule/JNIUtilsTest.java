/*
 * Checks that JNIUtils.encryptString equals the uppercase hex of JNIUtils.encrypt,
 * DES/CBC/PKCS5Padding with KEY and IV over the UTF-8 text, and that decoding the hex and
 * decrypting gives the text back.
 */
package com.pelronor.hybird.module.mdyhModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class JNIUtilsTest {
    /** The key and IV that stubs/native/yhModule.c names as its own. */
    private static final byte[] KEY = "stand-in".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = "own-iv-8".getBytes(StandardCharsets.US_ASCII);
    private static final String DES_CBC = "DES/CBC/PKCS5Padding";

    @Test
    public void encryptStringIsUppercaseHexOfDesAndDecrypts() throws Exception {
        byte[] plain = "社保卡 510105".getBytes(StandardCharsets.UTF_8);
        String hex = JNIUtils.encryptString("社保卡 510105");
        assertEquals(JNIUtils.bytesToHexFun3(JNIUtils.encrypt(plain, KEY, IV, "DES", DES_CBC)), hex);
        assertEquals(hex.toUpperCase(), hex);
        // UTF-8 gives 9 bytes for the three Chinese characters, 1 for the space and 6 for the
        // digits, 16 in all; PKCS5 adds a full 8-byte block, so 24 bytes, 48 hex digits.
        assertEquals(48, hex.length());
        byte[] cipher = new byte[hex.length() / 2];
        for (int i = 0; i < cipher.length; i++) {
            // Each hex pair parses to 0..255 and the cast keeps its low eight bits as one byte.
            cipher[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        assertEquals("社保卡 510105", new String(JNIUtils.decrypt(cipher, KEY, IV, "DES", DES_CBC), StandardCharsets.UTF_8));
        // One changed digit must change the output.
        assertNotEquals(hex, JNIUtils.encryptString("社保卡 510106"));
    }
}
