/*
 * Encrypts or decrypts a whole buffer with single DES in ECB mode and PKCS5 padding. Both public
 * methods pass their mode to doDES, which builds a fresh key and cipher on every call, so calls
 * share no state. On decrypt, doFinal strips the padding and throws when the input length or the
 * padding is wrong.
 */
package com.cmcc.aoe.data;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES/ECB/PKCS5Padding with the first 8 bytes of the key (a shorter key throws
 * InvalidKeyException, which every caller catches).
 */
public class DES {

	public static byte[] encryptDES(byte[] aData, byte[] aKey) throws Exception {
		return doDES(Cipher.ENCRYPT_MODE, aData, aKey);
	}

	public static byte[] decryptDES(byte[] aData, byte[] aKey) throws Exception {
		return doDES(Cipher.DECRYPT_MODE, aData, aKey);
	}

	private static byte[] doDES(int aMode, byte[] aData, byte[] aKey) throws Exception {
		SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(aKey));
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(aMode, key);
		return cipher.doFinal(aData);
	}
}
