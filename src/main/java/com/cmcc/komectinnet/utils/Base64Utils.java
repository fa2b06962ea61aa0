/*
 * Turns bytes into single-line Base64 text with the Android codec and back again. decode reads the
 * standard alphabet, so it takes back what encode writes.
 */
package com.cmcc.komectinnet.utils;

import android.util.Base64;

/**
 * Base64编码
 * 
 */
public class Base64Utils {

    // No line breaks, since the text also goes into HTTP headers; null gives "".
    public static String encode(byte[] data) {
        if (data == null) {
            return "";
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
