package com.cmcc.aoe.utils;

import com.cmcc.aoe.data.DataConvert;

/**
 * this class is used to get aoetoken information
 * 
 */
public class AOETokenUtil {
	private static byte NODE_ID = 2;

	public static void setNodeId(byte nodeId) {
		NODE_ID = nodeId;
	}

	/**
	 * create aoetoken with userid and appstr
	 *
	 * @param userid userid
	 * @param appidStr appid string
	 * @return aoe token
	 */
	public static String createToken(byte[] userid, String appidStr) {

		// userid needs at least 8 bytes and appidStr at least 12 characters, else the indexing
		// below throws ArrayIndexOutOfBoundsException.
		byte[] uid = userid;
		// Token byte layout: byte 0 is the node id. For i from 0 to 5, byte 1+3i holds uid[7-i],
		// and bytes 2+3i and 3+3i hold appid[2i] and appid[2i+1]. Bytes 19 and 20 hold uid[1] and
		// uid[0], and appid bytes from index 12 follow from byte 21. A 12-character appid gives 21
		// bytes.
		byte[] tokenBytes = new byte[9 + appidStr.length()];
		tokenBytes[0] = NODE_ID;
		byte[] appid = appidStr.getBytes();

		for (int i = 0; i < 6; i++) {
			tokenBytes[1 + i * 3] = uid[8 - i - 1];
		}

		tokenBytes[19] = uid[1];
		tokenBytes[20] = uid[0];

		for (int i = 0; i < 6; i++) {
			tokenBytes[2 + i * 3] = appid[i * 2];
			tokenBytes[2 + i * 3 + 1] = appid[i * 2 + 1];
		}

		if (appid.length > 12) {
			for (int i = 21; i < tokenBytes.length; i++) {
				tokenBytes[i] = appid[i - 9];
			}
		}

		return DataConvert.bytesToHexString(tokenBytes);
	}

    /**
     * get the integer userid from token
     *
     * @param token aoe token
     * @return userid
     */
    public static int tokenToUserid(String token) {
        byte[] uid = tokenToUseridAsBytes(token);

        // The 8 uid bytes are parsed as hexadecimal text, so a value above 7fffffff throws
        // NumberFormatException.
        return Integer.parseInt(new String(uid), 16);
    }

    /**
     * get the hex userid from token
     *
     * @param token aoe token
     * @return userid
     */
	public static String tokenToHexUserid(String token) {
        byte[] uid = tokenToUseridAsBytes(token);
        String str = "";
        if(uid != null) {
            str = new String(uid);
        }

		return str;
	}

    /**
     * get userid as byte array from token
     *
     * @param token aoe token
     * @return userid
     */
    public static byte[] tokenToUseridAsBytes(String token) {
        byte[] tokenBytes = DataConvert.hexStringTobytes(token);
        // A non-empty token shorter than 21 bytes throws on the reads below.
        if(tokenBytes == null || tokenBytes.length <= 0) {
            return null;
        }

        byte[] uid = new byte[8];

        for (int i = 0; i < 6; i++) {
            uid[8 - i - 1] = tokenBytes[1 + i * 3];
        }

        uid[1] = tokenBytes[19];
        uid[0] = tokenBytes[20];

        return uid;
    }

	/**
	 * get the aogid from token
	 *
	 * @param token aoetoken
	 * @return aogid
	 */
	public static byte tokenToAogid(String token) {
        byte[] nodeIdBytes = DataConvert.hexStringTobytes(token.substring(0, 2));

        // The first byte is the node id written by createToken.
        return nodeIdBytes[0];
    }

    /**
     * get appid from token
     *
     * @param token aoetoken
     * @return appid string
     */
    public static String tokenToAppid(String token) {
        // Appid length is the byte count minus the 9 node and uid bytes. For example, a
        // 46-character hex token holds 23 bytes and a 14-byte appid.
        byte[] appid = new byte[token.length() / 2 - 9];

        byte[] tokenBytes =  DataConvert.hexStringTobytes(token);

        for (int i = 0; i < 6; i++) {
            appid[2 * i] = tokenBytes[2 + i * 3];
            appid[2 * i + 1] = tokenBytes[2 + i * 3 + 1];
        }

        if (tokenBytes.length > 21) {
            for (int i = 21; i < tokenBytes.length; i++) {
                appid[i - 9] = tokenBytes[i];
            }
        }

        return new String(appid);
    }

	/**
	 * reverse the byte array in place
	 *
	 * @param bytes origin bytes
	 */
	public static void reverseArray(byte[] bytes) {
		// An odd-length array keeps its middle byte in place.
		for (int i = 0; i < bytes.length / 2; i++) {
			byte swapped = bytes[i];
			bytes[i] = bytes[bytes.length - i - 1];
			bytes[bytes.length - i - 1] = swapped;
		}
	}

    /**
     * Check aoetoken valid
     *
     * @param token aoe token string
     * @return result valid or invalid
     */
    public static boolean isValidToken(String token) {
        // The length must be even since two hex characters form one byte. A null token throws.
        return token.length() > 4 && token.length()%2 == 0;
    }
}
