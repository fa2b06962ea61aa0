/*
 * Helpers for a phone-number format check and for URL encoding.
 */
package com.cmcc.komectinnet.utils;

import android.text.TextUtils;

import java.net.URLEncoder;

public class StringUtils {
    
    /**
     * 判断手机号码是否正确
     * @param phoneNum
     * @return
     */
    public static boolean isRightPhone(String phoneNum) {
        if (TextUtils.isEmpty(phoneNum)) {
            return false;
        }
        // matches requires the whole string to fit: a 1 followed by exactly ten digits. So
        // 10000000000 passes, and a leading + or space fails.
        String phoneReg = "1\\d{10}";
        return  phoneNum.matches(phoneReg);
    }
    
    /**
     * URL编码
     * @param text
     * @return
     */
    public static String toURLEncoded(String text) {
        if (text == null || text.equals("")) {
            return "";
        }
         
        try
        {
            // Applies form encoding to UTF-8, so a space becomes +. Null input, empty input and
            // any exception all give an empty string.
            String str = new String(text.getBytes(), "UTF-8");
            return URLEncoder.encode(str, "UTF-8");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return "";
    }
}
