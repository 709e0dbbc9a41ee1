/*
 * Turns hex text back into UTF-8 text and leaves anything that is not hex unchanged.
 */
package com.garmeren.android.utils;

import java.io.UnsupportedEncodingException;

/**
 * Hex helpers for the texts kept in hex.
 */
public class AESHelpUtils {

    /**
     * The UTF-8 text of a hex string; text that is not hex comes back unchanged.
     */
    public static String hexStr2Str(String hex) {
        // Null, odd-length text and text with non-hex characters are returned as they are.
        if (hex == null || hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]*")) {
            return hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair of digits becomes one byte: "4869" gives the bytes 0x48 and 0x69.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return hex;
        }
    }
}
