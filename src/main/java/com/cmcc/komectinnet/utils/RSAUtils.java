/*
 * Encrypts data with an RSA public key: getPublicKey turns the encoded key into a PublicKey, which
 * encryptData then uses. With PKCS#1 v1.5 padding, one call takes at most the modulus length minus
 * 11 bytes, for example 245 bytes for a 2048-bit key.
 */
package com.cmcc.komectinnet.utils;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA公钥加密
 * 
 */
public class RSAUtils {

    // x509: the DER bytes of an X.509 SubjectPublicKeyInfo
    public static PublicKey getPublicKey(byte[] x509) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509));
    }

    // The padding is named because plain "RSA" means no padding on Android.
    public static byte[] encryptData(byte[] data, PublicKey publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }
}
