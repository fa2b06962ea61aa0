/*
 * Builds the byte messages the client sends: one text registration for DNS and binary frames for
 * pass, register, push state, notify and bye replies, activate and post. Every binary frame is
 * laid out the same way: three version bytes, one command byte, a four-byte MSEQ from
 * msgNumberBytes, a four-byte length from DataConvert.int2bytes, then a body. Each public create
 * method builds its body with one private helper, sizes one array from the part lengths and copies
 * the parts in with a running index. The register, push state and post bodies are DES-encrypted
 * with Common.getDesKey() whenever ServiceUtils.isDESKeySaved() is true, so what those bodies
 * contain depends on that saved-key state when the message is built.
 */
package com.cmcc.aoe.statemachine.message;

import com.cmcc.aoe.data.AOECellidLocation;
import com.cmcc.aoe.data.AOEMessageType;
import com.cmcc.aoe.data.Common;
import com.cmcc.aoe.data.DES;
import com.cmcc.aoe.data.DataConvert;
import com.cmcc.aoe.debugger.AOEDebugger;
import com.cmcc.aoe.service.ServiceUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Set;

/**
 * Holds only static methods and no state, so the methods can be called in any order from any
 * caller.
 */
public class AOPMessageConstructer {
	/**
	 * Returns the UTF-8 bytes of a CRLF-separated text message: a "REG <AOP_TAG>" request line,
	 * the header lines from createAOPMessage, and an empty line that closes the header block.
	 */
	public static byte[] createDNSRegMessage(AOERegDNSMsg aMsg) throws UnsupportedEncodingException {
		AOEDebugger.v("AOEMSGCONSTRUCT", "createDNSRegMessage start");
		
		String msg;
		HashMap<String, String> map = new HashMap<String, String>();
		msg = "REG"+" "+Common.AOP_TAG+"\r\n";
		map.put("LID", aMsg.mLid);
		// TYPE is 1 and IMSI is sent only when a phone card is present. Otherwise TYPE is 0 and no
		// IMSI line is added.
		if (aMsg.mHasPhoneCard) {
			map.put("TYPE", "1");
			map.put("IMSI", aMsg.mIMSI);
		} else {
			map.put("TYPE", "0");
	    }
		map.put("MSEQ", String.valueOf(aMsg.mMSEQ));
		// The header lines come out in HashMap key order, which the map does not define, so LID,
		// TYPE, IMSI and MSEQ may appear in any order.
		msg += createAOPMessage(map);
		msg += "\r\n";
		
		AOEDebugger.d("AOEMSGCONSTRUCT", "msg = " + msg);
		AOEDebugger.v("AOEMSGCONSTRUCT", "createDNSRegMessage end");
		return msg.getBytes("UTF-8");
	}
	
	/**
	 * Frame body is the uidBytes id, followed by the IMSI when a phone card is present. For
	 * example, LID "abc" with no card gives id = 5 bytes, a length field of 5 and a total of
	 * 3+1+5+4+4 = 17 bytes.
	 */
	public static byte[] createSSLAOIPassMessage(AOEPassMsg aMsg) throws UnsupportedEncodingException {
		AOEDebugger.v("AOEMSGCONSTRUCT", "createSSLAOIPassMessage start");
		
		int len;
		byte[] version = aopVersionBytes();
		byte command = (byte)aMsg.mMsgType;
		byte[] id = uidBytes(aMsg.mLid, aMsg.mHasPhoneCard);
		byte[] msgNum = msgNumberBytes(aMsg.mMSEQ);
		byte[] msgLen;
		byte[] imsi = null;
		
		if (aMsg.mHasPhoneCard) {
			imsi = aMsg.mIMSI.getBytes("UTF-8");
			// With a phone card the length field holds id.length + 16, a fixed amount that does
			// not depend on the IMSI's byte count. The buffer gets room for the IMSI plus one
			// trailing byte that is never written and stays zero.
			msgLen = DataConvert.int2bytes(id.length + 16, 4, true);
			len = version.length + 1 + id.length + msgNum.length + msgLen.length + imsi.length + 1;//1--null
		} else {
			msgLen = DataConvert.int2bytes(id.length, 4, true);
			len = version.length + 1 + id.length + msgNum.length + msgLen.length;
		}

		byte[] msgBytes = new byte[len];
		int index = 0;
		for (int i=0; i<version.length; i++) {
			msgBytes[index] = version[i];
			index++;
		}
		msgBytes[index] = command;
		index++;
		// The copy order is version, command, MSEQ, length, id, IMSI. This order, not the order of
		// the terms in the length sum, sets the wire layout.
		for (int i=0; i<msgNum.length; i++) {
			msgBytes[index] = msgNum[i];
			index++;
		}
		for (int i=0; i<msgLen.length; i++) {
			msgBytes[index] = msgLen[i];
			index++;
		}
		for (int i=0; i<id.length; i++) {
			msgBytes[index] = id[i];
			index++;
		}
		if (aMsg.mHasPhoneCard && imsi!=null) {
			for (int i=0; i<imsi.length; i++) {
				msgBytes[index] = imsi[i];
				index++;
			}
		}
		
		AOEDebugger.d("AOEMSGCONSTRUCT", "msg = " + DataConvert.bytesToHexString(msgBytes));
		AOEDebugger.v("AOEMSGCONSTRUCT", "createSSLAOIPassMessage end");
		 return msgBytes;
	}
	
	/**
	 * Turns each map entry into a "key: value" line ending in CRLF. A null map gives an empty
	 * string, and the line order follows the HashMap iteration order.
	 */
	public static String createAOPMessage(HashMap<String, String> aMsgInfo) {
		String msg = "";
		if (aMsgInfo != null) {
			Set<String> keys = aMsgInfo.keySet();
			for (String key : keys) {
				msg += key + ": " + aMsgInfo.get(key) + "\r\n";
			}
		}
	
		return msg;	
	}
	
	/**
	 * A new three-byte array is created on each call, so callers can copy from it without
	 * affecting one another.
	 */
	private static byte[] aopVersionBytes() {
		byte[] version = new byte[]{0x01, 0x00, 0X00};
		AOEDebugger.d("AOEMSGCONSTRUCT", "aopVersionBytes: " + DataConvert.bytesToHexString(version));
		return version;
	}
	
	/**
	 * Returns the UTF-8 id with one flag byte in front: 0 when a phone card is present, 1 when
	 * not. The array is two bytes longer than the id, so its last byte is never written and stays
	 * zero. For example, "ab" with a card gives 00 61 62 00.
	 */
	private static byte[] uidBytes(String aPhoneId, boolean aHasPhoneCard) throws UnsupportedEncodingException {
		byte[] id = aPhoneId.getBytes("UTF-8");
		byte[] idBytes = new byte[id.length+2];
		
		if (aHasPhoneCard) {
			idBytes[0] = 0;
		} else {
		    idBytes[0] = 1;
		}
		
		for (int i=0; i<id.length; i++) {
			idBytes[i+1] = id[i];
		}
		
		AOEDebugger.d("AOEMSGCONSTRUCT", "uidBytes: " + DataConvert.bytesToHexString(idBytes));
		return idBytes;
	}
	
	/**
	 * Every frame encodes MSEQ through this helper, so all frames use the same four-byte
	 * DataConvert form.
	 */
	private static byte[] msgNumberBytes(int aMseq) {
		byte[] msgNumber= DataConvert.int2bytes(aMseq, 4, true);
		AOEDebugger.d("AOEMSGCONSTRUCT", "msgNumberBytes: "+ DataConvert.bytesToHexString(msgNumber));
		return msgNumber;
	}
    
	/**
	 * Returns null unless a cell location is set and its type is LOC_TYPE_LAC. In that case it
	 * returns 9 bytes: the type byte, the 4-byte LAC and then the 4-byte cell id.
	 */
	private static byte[] msgActContentBytes(AOEActMsg aMsg) {
		AOEDebugger.v("AOEMSGCONSTRUCT", "msgActContentBytes start");
		byte[] actContent = null;
		
		if (aMsg.mCellLoc != null) {
			AOEDebugger.d("AOEMSGCONSTRUCT", "aMsg.mCellLoc.mLocType:" + aMsg.mCellLoc.mLocType);
			if (aMsg.mCellLoc.mLocType == AOECellidLocation.LOC_TYPE_LAC) {
				AOEDebugger.d("AOEMSGCONSTRUCT", "aMsg.mCellLoc.mLocCellid:" + aMsg.mCellLoc.mLocCellid);
				byte[] cellId = DataConvert.int2bytes(aMsg.mCellLoc.mLocCellid, 4, true);
				AOEDebugger.d("AOEMSGCONSTRUCT", "aMsg.mCellLoc.mLocLac:" + aMsg.mCellLoc.mLocLac);
				byte[] lac = DataConvert.int2bytes(aMsg.mCellLoc.mLocLac, 4, true);

				actContent = new byte[1 + cellId.length + lac.length];

				int index = 0;
				actContent[index] = (byte) (aMsg.mCellLoc.mLocType);
				index++;
				// LAC is written before the cell id, even though the cell id is converted first.
				for (int i=0; i<lac.length; i++) {
					actContent[index] = lac[i];
					index++;
				}
				for (int i=0; i<cellId.length; i++) {
					actContent[index] = cellId[i];
					index++;
				}
			}
		}
		
		AOEDebugger.v("AOEMSGCONSTRUCT", "msgActContentBytes end");
		return actContent;
	}
	
	/**
	 * Body text is an optional IMSI line, then APN, ACCEPTED and the mUA text, ending with a blank
	 * line. It is encrypted only when a DES key is saved.
	 */
	private static byte[] msgRegContentBytes(AOERegMsg aMsg) throws UnsupportedEncodingException {
		String msgStr = "";
		
		AOEDebugger.d("AOEMSGCONSTRUCT", "aMsg.mHasPhoneCard:" +aMsg.mHasPhoneCard);
		if(aMsg.mHasPhoneCard) {
			msgStr += "IMSI: "+ aMsg.mIMSI + "\r\n";
			AOEDebugger.d("AOEMSGCONSTRUCT", "aMsg.mIMSI:" + aMsg.mIMSI);
		}
		msgStr += "APN: "+ aMsg.mAPN + "\r\n";
		AOEDebugger.d("AOEMSGCONSTRUCT", "aMsg.mAccepted:" + aMsg.mAccepted);
		msgStr += "ACCEPTED: "+ aMsg.mAccepted + "\r\n";
		msgStr += aMsg.mUA + "\r\n" + "\r\n";
		AOEDebugger.d("AOEMSGCONSTRUCT", "msgStr:" + msgStr);
		
		byte[] msgData = msgStr.getBytes("UTF-8");
		AOEDebugger.v("AOEMSGCONSTRUCT", "msgData=" +DataConvert.bytesToHexString(msgData));
		byte[] msgBytes = null;
		
		// If encryptDES throws, the exception is only logged and null is returned in place of the
		// body.
		if (ServiceUtils.isDESKeySaved()==true) {
		    try {
				msgBytes = DES.encryptDES(msgData, Common.getDesKey());
			} catch (Exception e) {
				AOEDebugger.e("AOEMSGCONSTRUCT", "msgRegContentBytes: Exception:" +e.toString());
			}
		} else {
			msgBytes = msgData;
		}
		
		AOEDebugger.d("AOEMSGCONSTRUCT", "msgRegContentBytes: " + DataConvert.bytesToHexString(msgBytes));
		
		return msgBytes;
	}
    
	/**
	 * Body is a single "DST: <push state>" line followed by a blank line. It is encrypted under
	 * the same saved-key rule as the register body, and null is returned if encryption throws.
	 */
	private static byte[] msgPushStateContentBytes(AOEPushStateMsg aMsg) throws UnsupportedEncodingException{
		String msgStr = "";
		byte[] msgBytes = null;
		
		msgStr += "DST: "+ aMsg.mPushState + "\r\n";
		msgStr += "\r\n";
		
		byte[] msgData = msgStr.getBytes("UTF-8");

		if (ServiceUtils.isDESKeySaved()==true) {
		    try {
		    	msgBytes = DES.encryptDES(msgData, Common.getDesKey());
			} catch (Exception e) {
				AOEDebugger.d("AOEMSGCONSTRUCT", "msgPushStateContentBytes: Exception");
			}
		} else {
			msgBytes = msgData;
		}
		
		AOEDebugger.d("AOEMSGCONSTRUCT", "msgPushStateContentBytes: " + DataConvert.bytesToHexString(msgBytes));
		
		return msgBytes;
	}

	/**
	 * Makes a fixed-size result field of Common.RESULT_LEN bytes. The code and its text are copied
	 * to the start and the rest of the array stays zero. For example, 404 gives "404
	 * MseqDuplicate" followed by zero padding.
	 */
	private static byte[] msgDigestResultBytes(int aRespCode) throws UnsupportedEncodingException {
		String respState = null;
		byte[] data = null;
		byte[] msgBytes = null;
		
		switch(aRespCode) {
		    case 200: respState = " OK"; break;
		    case 401: respState = " InvalidStructure";  break;
		    case 402: respState = " WrongLength";  break;
		    case 403: respState = " WrongVersion";  break;
		    case 404: respState = " MseqDuplicate";  break;
		    case 405: respState = " WrongParameterWords";  break;
		    case 406: respState = " WrongParameterFormate";  break;
		    case 407: respState = " LengthOverflow";  break;
		    case 408: respState = " WrongImsi"; break;
		    default: break;
		}

		// Each case's text starts with a space, so the digits and the text join as "200 OK". Text
		// longer than Common.RESULT_LEN would not fit in msgBytes.
		data = (Integer.toString(aRespCode) + respState).getBytes("UTF-8");
		msgBytes = new byte[Common.RESULT_LEN];
		for (int i=0; i<data.length; i++) {
			msgBytes[i] = data[i];
		}
		
		AOEDebugger.d("AOEMSGCONSTRUCT", "msgDigestResultBytes: " + DataConvert.bytesToHexString(msgBytes));
		return msgBytes;
	}
	
	/**
	 * Frame body is the uidBytes id followed by the register content from msgRegContentBytes. The
	 * length field counts both parts but not the 12 header bytes.
	 */
	public static byte[] createRegMessageFromAOEToAOI(AOERegMsg aMsg) throws UnsupportedEncodingException {
		AOEDebugger.v("AOEMSGCONSTRUCT", "createRegMessageFromAOEToAOI start");
		AOEDebugger.d("AOEMSGCONSTRUCT", "MSEQ: " + Integer.toString(aMsg.mMSEQ));
		
		byte[] version = aopVersionBytes();
		byte command = (byte)aMsg.mMsgType;
		byte[] id = uidBytes(aMsg.mID, aMsg.mHasPhoneCard);
		byte[] msgNum = msgNumberBytes(aMsg.mMSEQ);
		byte[] message = msgRegContentBytes(aMsg);
		// message.length is the length after any DES encryption, so the length field matches the
		// bytes that are actually sent.
		byte[] msgLen = DataConvert.int2bytes(id.length + message.length, 4, true);
		int len = version.length + 1 + id.length + msgNum.length + message.length + msgLen.length;
		byte[] msgByte = new byte[len];

		int index = 0;
		for (int i=0; i<version.length; i++) {
			msgByte[index] = version[i];
			index++;
		}
		msgByte[index] = command;
		index++;
		for (int i=0; i<msgNum.length; i++) {
			msgByte[index] = msgNum[i];
			index++;
		}
		for (int i=0; i<msgLen.length; i++) {
			msgByte[index] = msgLen[i];
			index++;
		}
		for (int i=0; i<id.length; i++) {
			msgByte[index] = id[i];
			index++;
		}
		for (int i=0; i<message.length; i++) {
			msgByte[index] = message[i];
			index++;
		}

		AOEDebugger.d("AOEMSGCONSTRUCT", "msgByte: " + DataConvert.bytesToHexString(msgByte));
		AOEDebugger.d("AOEMSGCONSTRUCT", "len: " + len);
		AOEDebugger.v("AOEMSGCONSTRUCT", "createRegMessageFromAOEToAOI end");
		
		return msgByte;
	}
    
	/**
	 * Frame has no id part. The length field counts only the push state body, which may be
	 * encrypted.
	 */
	public static byte[] createPushStateMessage(AOEPushStateMsg aMsg) throws UnsupportedEncodingException {
		AOEDebugger.v("AOEMSGCONSTRUCT", "createPushStateMessage start");
		AOEDebugger.d("AOEMSGCONSTRUCT", "MSEQ: " + Integer.toString(aMsg.mMSEQ));
		
		byte[] version = aopVersionBytes();
		byte command = (byte)aMsg.mMsgType;
		byte[] msgNum = msgNumberBytes(aMsg.mMSEQ);
		byte[] message = msgPushStateContentBytes(aMsg);
		byte[] msgLen = DataConvert.int2bytes(message.length, 4, true);
		int len = version.length + 1 + msgNum.length + message.length + msgLen.length;

		byte[] msgByte = new byte[len];
		int index = 0;
		for (int i=0; i<version.length; i++) {
			msgByte[index] = version[i];
			index++;
		}
		msgByte[index] = command;
		index++;
		for (int i=0; i<msgNum.length; i++) {
			msgByte[index] = msgNum[i];
			index++;
		}
		for (int i=0; i<msgLen.length; i++) {
			msgByte[index] = msgLen[i];
			index++;
		}
		for (int i=0; i<message.length; i++) {
			msgByte[index] = message[i];
			index++;
		}
		
		AOEDebugger.d("AOEMSGCONSTRUCT", "msgByte: " + DataConvert.bytesToHexString(msgByte));
		AOEDebugger.v("AOEMSGCONSTRUCT", "createPushStateMessage end");
		
		return msgByte;
	}
    
	/**
	 * Replies to a notify with the NOTIFY_RSP command, the MSEQ taken from the received message,
	 * and the RESULT_LEN-byte result field as the body.
	 */
	public static byte[] createNotiRespMessage(AOENotifyMsg aMsg, int aRespCode)  throws UnsupportedEncodingException {
		AOEDebugger.v("AOEMSGCONSTRUCT", "createNotiRespMessage start");
		AOEDebugger.d("AOEMSGCONSTRUCT", "the RespCode: " + Integer.toString(aRespCode));
		AOEDebugger.d("AOEMSGCONSTRUCT", "MSEQ: " + Integer.toString(aMsg.mMSEQ));
		
		byte[] version = aopVersionBytes();
		byte command = AOEMessageType.AOE_MESSAGE_NOTIFY_RSP;
		byte[] digestResult = msgDigestResultBytes(aRespCode);
		byte[] msgNum = msgNumberBytes(aMsg.mMSEQ);
		byte[] msgLen = DataConvert.int2bytes(digestResult.length, 4, true);
		int len = version.length + 1 + digestResult.length + msgNum.length + msgLen.length;

		byte[] msgByte = new byte[len];
		int index = 0;

		for (int i=0; i<version.length; i++) {
			msgByte[index] = version[i];
			index++;
		}
		msgByte[index] = command;
		index++;
		for (int i=0; i<msgNum.length; i++) {
			msgByte[index] = msgNum[i];
			index++;
		}
		for (int i=0; i<msgLen.length; i++) {
			msgByte[index] = msgLen[i];
			index++;
		}
		for (int i=0; i<digestResult.length; i++) {
			msgByte[index] = digestResult[i];
			index++;
		}

		AOEDebugger.d("AOEMSGCONSTRUCT", "msgByte: " + DataConvert.bytesToHexString(msgByte));
		AOEDebugger.v("AOEMSGCONSTRUCT", "createNotiRespMessage end");
		
		return msgByte;
	}
    
	/**
	 * Sends only the 12-byte header with a zero length field and no body.
	 */
	public static byte[] createActivateMessage(AOEMessage aMsg) {
		AOEDebugger.v("AOEMSGCONSTRUCT", "createActivateMessage start");
		AOEDebugger.d("AOEMSGCONSTRUCT", "MSEQ: " + Integer.toString(aMsg.mMSEQ));
		
		byte[] version = aopVersionBytes();
		byte command = AOEMessageType.AOE_MESSAGE_ACTIVATE;
		byte[] msgNum = msgNumberBytes(aMsg.mMSEQ);
		byte[] msgLen = DataConvert.int2bytes(0, 4, true);
		int len = version.length + 1 + msgNum.length + msgLen.length;

		byte[] msgByte = new byte[len];
		int index = 0;
		for (int i=0; i<version.length; i++) {
			msgByte[index] = version[i];
			index++;
		}
		msgByte[index] = command;
		index++;
		for (int i=0; i<msgNum.length; i++) {
			msgByte[index] = msgNum[i];
			index++;
		}
		for (int i=0; i<msgLen.length; i++) {
			msgByte[index] = msgLen[i];
			index++;
		}
		AOEDebugger.d("AOEMSGCONSTRUCT", "msgByte: " + DataConvert.bytesToHexString(msgByte));
		AOEDebugger.v("AOEMSGCONSTRUCT", "createActivateMessage end");
		
		return msgByte;
	}
	
	/**
	 * Adds the cell location content when msgActContentBytes returns it. For a LAC location the
	 * length field is 9 and the frame is 21 bytes. Otherwise it matches the header-only activate
	 * frame.
	 */
	public static byte[] createActivateMessage(AOEActMsg aMsg) {
		AOEDebugger.v("AOEMSGCONSTRUCT", "createActivateMessage start");
		AOEDebugger.d("AOEMSGCONSTRUCT", "MSEQ: " + Integer.toString(aMsg.mMSEQ));
		
		byte[] version = aopVersionBytes();
		byte command = AOEMessageType.AOE_MESSAGE_ACTIVATE;
		byte[] msgNum = msgNumberBytes(aMsg.mMSEQ);
		byte[] actContent = msgActContentBytes(aMsg);
		byte[] msgLen = null;
		
		// A null content means no location was available. The length field is then zero and
		// nothing is appended after the header.
		if (actContent == null) {
			msgLen = DataConvert.int2bytes(0, 4, true);
		} else {
			msgLen = DataConvert.int2bytes(actContent.length, 4, true);
		}

		int len = version.length + 1 + msgNum.length + msgLen.length + (actContent == null ? 0 : actContent.length);

		byte[] msgByte = new byte[len];
		int index = 0;
		for (int i=0; i<version.length; i++) {
			msgByte[index] = version[i];
			index++;
		}
		msgByte[index] = command;
		index++;
		for (int i=0; i<msgNum.length; i++) {
			msgByte[index] = msgNum[i];
			index++;
		}
		for (int i=0; i<msgLen.length; i++) {
			msgByte[index] = msgLen[i];
			index++;
		}
		
		if (actContent != null) {
			for (int i=0; i<actContent.length; i++) {
				msgByte[index] = actContent[i];
				index++;
			}
		}
		
		AOEDebugger.d("AOEMSGCONSTRUCT", "msgByte: " + DataConvert.bytesToHexString(msgByte));
		AOEDebugger.v("AOEMSGCONSTRUCT", "createActivateMessage end");
		
		return msgByte;
	}
    
	/**
	 * Builds the post body as DST, DstAPPID, Content-Length and Content-Encoding lines. The
	 * encoding line ends with a blank line, and the raw mContent bytes follow it. The whole body
	 * is then DES-encrypted when a key is saved.
	 */
	private static byte[] postMsgContent(AOEPostMsg aMsg) throws UnsupportedEncodingException {
		byte[] dstData = new String ("DST: "+ aMsg.mDst + "\r\n").getBytes("UTF-8");
		byte[] dstAppIdData = new String ("DstAPPID: "+ aMsg.mDstAPPID + "\r\n").getBytes("UTF-8");
		byte[] contentEncodingData = new String("Content-Encoding: "+ aMsg.mContentEncoding + "\r\n\r\n").getBytes("UTF-8");
		byte[] contentData = aMsg.mContent;
		// Content-Length gives the byte count of the raw content before any encryption. It is
		// prepared last but copied in third, before Content-Encoding, so the blank line still ends
		// the header lines.
		byte[] contentLengthData = new String ("Content-Length: "+ contentData.length + "\r\n").getBytes("UTF-8");

		int msgLen = dstData.length + dstAppIdData.length 
		           + contentEncodingData.length + contentData.length 
		           + contentLengthData.length;

		byte[] msgData = new byte[msgLen];

		int index = 0;
		for (int i=0; i<dstData.length; i++) {
			msgData[index] = dstData[i];
			index++;
		}
		for (int i=0; i<dstAppIdData.length; i++) {
			msgData[index] = dstAppIdData[i];
			index++;
		}
		for (int i=0; i<contentLengthData.length; i++) {
			msgData[index] = contentLengthData[i];
			index++;
		}
		for (int i=0; i<contentEncodingData.length; i++) {
			msgData[index] = contentEncodingData[i];
			index++;
		}
		for (int i=0; i<contentData.length; i++) {
			msgData[index] = contentData[i];
			index++;
		}
		
		byte[] msgBytes = null;
		
		// If encryption throws, null is returned, and the frame built around this body gets no
		// content.
		if (ServiceUtils.isDESKeySaved()==true) {
		    try {
		        msgBytes = DES.encryptDES(msgData, Common.getDesKey());
			} catch (Exception e) {
				AOEDebugger.d("AOEMSGCONSTRUCT", "postMsgContent: Exception");
			}
		} else {
			msgBytes = msgData;
		}
		
		AOEDebugger.d("AOEMSGCONSTRUCT", "postMsgContent: " + DataConvert.bytesToHexString(msgBytes));
		return msgBytes;
	}
	
	/**
	 * Wraps the post body in the common header. The length field holds the body length after any
	 * encryption.
	 */
	public static byte[] createPostMessage(AOEPostMsg aMsg) throws UnsupportedEncodingException {
		AOEDebugger.v("AOEMSGCONSTRUCT", "createPostMessage start");
		AOEDebugger.d("AOEMSGCONSTRUCT", "MSEQ: " + Integer.toString(aMsg.mMSEQ));
		
		byte[] version = aopVersionBytes();
		byte command = AOEMessageType.AOE_MESSAGE_POST;
		byte[] msgNum = msgNumberBytes(aMsg.mMSEQ);
		byte[] message = postMsgContent(aMsg);

		byte[] msgLen = DataConvert.int2bytes(message.length, 4, true);
		int len = version.length + 1 + msgNum.length + msgLen.length + message.length;

		byte[] msgByte = new byte[len];
		int index = 0;
		for (int i=0; i<version.length; i++) {
			msgByte[index] = version[i];
			index++;
		}
		msgByte[index] = command;
		index++;
		for (int i=0; i<msgNum.length; i++) {
			msgByte[index] = msgNum[i];
			index++;
		}
		for (int i=0; i<msgLen.length; i++) {
			msgByte[index] = msgLen[i];
			index++;
		}
		for (int i=0; i<message.length; i++) {
			msgByte[index] = message[i];
			index++;
		}
		
		AOEDebugger.d("AOEMSGCONSTRUCT", "msgByte: " + DataConvert.bytesToHexString(msgByte));
		AOEDebugger.v("AOEMSGCONSTRUCT", "createPostMessage end");
		
		return msgByte;
	}
    
	/**
	 * Built like the notify reply but with the BYE_RSP command: the MSEQ is taken from aMsg, and
	 * the body is the result field for aRspCode.
	 */
	public static byte[] createByeRspMessage(AOEMessage aMsg, int aRspCode) throws UnsupportedEncodingException{
		AOEDebugger.v("AOEMSGCONSTRUCT", "createByeMessage begin");
		AOEDebugger.d("AOEMSGCONSTRUCT", "MSEQ: " + Integer.toString(aMsg.mMSEQ));
		
		byte[] version = aopVersionBytes();
		byte command = AOEMessageType.AOE_MESSAGE_BYE_RSP;
		byte[] digestResult = msgDigestResultBytes(aRspCode);
		byte[] msgNum = msgNumberBytes(aMsg.mMSEQ);
		byte[] msgLen = DataConvert.int2bytes(digestResult.length, 4, true);
		int len = version.length + 1 + digestResult.length + msgNum.length + msgLen.length;

		byte[] msgByte = new byte[len];
		int index = 0;
		for (int i=0; i<version.length; i++) {
			msgByte[index] = version[i];
			index++;
		}
		msgByte[index] = command;
		index++;
		for (int i=0; i<msgNum.length; i++) {
			msgByte[index] = msgNum[i];
			index++;
		}
		for (int i=0; i<msgLen.length; i++) {
			msgByte[index] = msgLen[i];
			index++;
		}
		for (int i=0; i<digestResult.length; i++) {
			msgByte[index] = digestResult[i];
			index++;
		}
		
		AOEDebugger.d("AOEMSGCONSTRUCT", "msgByte: " + DataConvert.bytesToHexString(msgByte));
		AOEDebugger.v("AOEMSGCONSTRUCT", "createByeMessage end");
		
		return msgByte;
	}
}
