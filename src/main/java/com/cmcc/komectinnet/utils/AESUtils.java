/*
 * Encrypts bytes with AES under a raw key. Each call builds its own Cipher, so calls share no
 * state.
 */
package com.cmcc.komectinnet.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密 (ECB mode, no IV; the key must be 16, 24 or 32 bytes)
 * 
 */
public class AESUtils {

    /**
     * The key length alone picks AES-128, AES-192 or AES-256.
     */
    public static byte[] encrypt(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }
}
