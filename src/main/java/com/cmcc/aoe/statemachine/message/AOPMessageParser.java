/*
 * Turns raw push-protocol messages from the server into typed message objects. DNS registration
 * responses arrive as CRLF-separated text and go through parserDNSRspMessage. Every other message
 * shares a 12-byte binary header whose byte 3 selects the type, and parserAOIMessage routes those
 * to the matching per-type parser. Each parser fills a fresh message object field by field and
 * usually returns it even when parts are missing, recording failures in mErrorCode or, for some
 * inputs, returning null. Register and notify bodies are DES-decrypted with Common's key whenever
 * ServiceUtils reports a key saved, while parseNotiMsgProperty and parseMsgLength work on a
 * property string and a bare header.
 */
package com.cmcc.aoe.statemachine.message;

import android.util.Base64;

import com.cmcc.aoe.data.AOEMessageType;
import com.cmcc.aoe.data.AOIRspCode;
import com.cmcc.aoe.data.Common;
import com.cmcc.aoe.data.DES;
import com.cmcc.aoe.data.DataConvert;
import com.cmcc.aoe.debugger.AOEDebugger;
import com.cmcc.aoe.service.ServiceUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so the only state the parsers share is the saved DES
 * key read through ServiceUtils and Common.
 */
public class AOPMessageParser {

    // Binary header: version (bytes 0-2), type (byte 3), MSEQ (bytes 4-7), body length (bytes 8-11)
    public static int getMessagType(byte[] aMsgContent) {
        // The signed byte is returned with no 0xFF mask, unlike parserAOIMessage, so a type byte
        // of 0x80 or above comes back negative; there is no length check, so an array under 4
        // bytes throws ArrayIndexOutOfBoundsException.
        return aMsgContent[3];
    }

    /**
     * Parses the text DNS response, whose start line is split on spaces into verb, tag and code,
     * followed by "Name: value" lines. For example "REGRSP <tag> 200" then "MSEQ: 7" and "AOI:
     * PORT=8080;SSLPORT=8443" yield mRspCode 200, mMSEQ 7, mAOIPort 8080 and mSSLPort 8443. It
     * returns null unless the first line's second word equals Common.AOP_TAG and its verb is
     * REGRSP.
     */
    public static AOEMessage parserDNSRspMessage(byte[] aMsgContent) throws UnsupportedEncodingException {
        AOEDebugger.v("AOEMSGPARSE", "parserDNSRspMessage start");
        String content = new String(aMsgContent, "UTF-8");
        AOEDebugger.d("AOEMSGPARSE", "content = " + content);
        // A message with no CRLF gives a single element, which fails the length check below and
        // leads to the null return.
        String[] contents = content.split("\r\n");
        AOEDebugger.d("AOEMSGPARSE", "contents size = " + contents.length);
        if (contents != null && contents.length > 1) {
            String[] startLines = contents[0].split(" ");
            if (startLines != null && startLines.length > 1 && startLines[1].equals(Common.AOP_TAG)) {
                if (startLines[0].equals("REGRSP")) {
                    AOERegDNSRspMsg msg = new AOERegDNSRspMsg();
                    msg.mMsgType = AOEMessageType.AOE_MESSAGE_REG_DNS_RSP;
                    // The third word of the start line must be a decimal number; otherwise
                    // Integer.valueOf throws NumberFormatException to the caller.
                    msg.mRspCode = Integer.valueOf(startLines[2]);
                    AOEDebugger.d("AOEMSGPARSE", "msg.mRspCode = " + msg.mRspCode);
                    for (int i = 1; i < contents.length; i++) {
                        AOEDebugger.d("AOEMSGPARSE", "contents[i] = " + contents[i]);
                        if (contents[i] != null && contents[i].length() > 0) {
                            // Splitting with limit 2 keeps any further colons inside the value, so
                            // the value part stays whole.
                            String[] msgLine = contents[i].split(":", 2);
                            if (msgLine[0].equals("MSEQ")) {
                                msg.mMSEQ = Integer.valueOf(msgLine[1].trim());
                            }
                            if (msgLine[0].equals("AOI")) {
                                // The AOI value is a semicolon list of KEY=VALUE pairs. Unknown
                                // keys are ignored, and a later duplicate key overwrites an
                                // earlier one.
                                String[] aoi = msgLine[1].trim().split(";");
                                for (int j = 0; j < aoi.length; j++) {
                                    String[] addr = aoi[j].split("=");
                                    if (addr[0].equals("IP")) {
                                        msg.mAOIAddr = addr[1];
                                    }
                                    if (addr[0].equals("PORT")) {
                                        msg.mAOIPort = Integer.valueOf(addr[1]);
                                    }
                                    if (addr[0].equals("SSLPORT")) {
                                        msg.mSSLPort = Integer.valueOf(addr[1]);
                                    }
                                    if (addr[0].equals("LOGURL")) {
                                        msg.mLogAddr = addr[1];
                                    }
                                }
                            }
                        }
                    }
                    AOEDebugger.v("AOEMSGPARSE", "parserDNSRspMessage end");
                    return msg;
                }
            }
        }
        AOEDebugger.v("AOEMSGPARSE", "parserDNSRspMessage=null end");
        return null;
    }

    /**
     * Parses the binary PASS response body at fixed offsets after the 12-byte header. Bytes 12-43
     * form a 32-byte result area whose first 3 ASCII digits are the response code, bytes 44-51
     * hold the DES key up to its first zero byte, and from byte 52 any zero padding is skipped
     * before a zero-terminated address of at most 16 bytes. Fields are filled only as far as the
     * declared length reaches, and the partly filled message is always returned.
     */
    public static AOEMessage parserPASSRspMessage(byte[] aMsgContent) throws UnsupportedEncodingException {
        AOEDebugger.v("AOEMSGPARSE", "parserPASSRspMessage start");
        int msgLength = aMsgContent.length;
        int index = 0;
        AOEPassRspMsg msg = new AOEPassRspMsg();
        msg.mMsgType = AOEMessageType.AOE_MESSAGE_SSL_PASS_RSP;
        // index tracks the read position only as a running offset; most copies below use absolute
        // offsets such as 8, 12 and 44 instead.
        index = 4;
        // The sequence number is read only when the array is longer than 8 bytes, so it always
        // fits in bytes 4-7.
        if (msgLength > 8) {
            byte[] mseqBytes = new byte[4];
            for (int i = 0; i < 4; i++) {
                mseqBytes[i] = aMsgContent[(index + i)];
            }
            msg.mMSEQ = DataConvert.bytes2Int(mseqBytes, 4, false);
            AOEDebugger.d("AOEMSGPARSE", "msg.mMSEQ = " + String.valueOf(msg.mMSEQ));
        }
        index += 4;
        if (msgLength > 12) {
            byte[] len = new byte[4];
            for (int i = 0; i < 4; i++) {
                len[i] = aMsgContent[(i + 8)];
            }
            int length = DataConvert.bytes2Int(len, 4, false);
            // The declared body length is capped at what the array really holds. For example, a
            // declared 100 in a 50-byte array becomes 38, so later reads bounded by length cannot
            // pass the array end.
            if (length > msgLength - 12) {
                length = msgLength - 12;
            }
            AOEDebugger.d("AOEMSGPARSE", "length = " + String.valueOf(length));
            index += 4;
            // The response code is read only when the whole 32-byte result area is present, even
            // though just its first 3 bytes are used.
            if (length >= 32) {
                byte[] resultBytes = new byte[3];
                for (int i = 0; i < 3; i++) {
                    resultBytes[i] = aMsgContent[(i + 12)];
                }
                String result = new String(resultBytes, "UTF-8");
                // The three bytes must be ASCII digits such as "200"; anything else throws
                // NumberFormatException out of this method.
                msg.mRspCode = Integer.valueOf(result);
            }
            AOEDebugger.d("AOEMSGPARSE", "msg.mRspCode = " + msg.mRspCode);
            index += 32;
            // After this step length counts the bytes from offset 44 onward, and it may go
            // negative for a short body, which the later checks then fail.
            length -= 32;
            if (length >= 8) {
                int keyLength = 0;
                // The key runs until the first zero byte. If no zero appears within the remaining
                // body, keyLength stays 0 and mDESKey becomes an empty array.
                for (int i = 0; i < length; i++) {
                    if (aMsgContent[(i + 44)] == 0) {
                        keyLength = i;
                        break;
                    }
                }
                msg.mDESKey = new byte[keyLength];
                for (int i = 0; i < keyLength; i++) {
                    msg.mDESKey[i] = aMsgContent[(i + 44)];
                }
                AOEDebugger.d("AOEMSGPARSE", "msg.mDESKey = " + DataConvert.bytesToHexString(msg.mDESKey));
            }
            // The key field always advances by a fixed 8 bytes, whatever keyLength turned out to
            // be.
            index += 8;
            length -= 8;
            if (length >= 16) {
                // skip leading zero padding before the address
                int emptyLength = 0;
                // Counts consecutive zero bytes from offset 52, bounded by the remaining length so
                // the scan stays inside the capped body.
                for (int i = 0; (i < length) &&
                        (0 == aMsgContent[(i + 52)]); i++) {
                    emptyLength++;
                }
                AOEDebugger.d("AOEMSGPARSE", "emptyLength:" + emptyLength);
                length -= emptyLength;
                index += emptyLength;
                // The check is repeated because removing padding may leave fewer than 16 bytes, in
                // which case mCsAddr is left untouched.
                if (length >= 16) {
                    // The default of 16 caps the address when no zero terminator is found. For
                    // example, 18 bytes left with an 8-byte address and then a zero gives
                    // csAddrLength 8.
                    int csAddrLength = 16;
                    for (int i = 0; i < length; i++) {
                        if (aMsgContent[(index + i)] == 0) {
                            csAddrLength = i;
                            break;
                        }
                    }
                    byte[] csAddrBytes = new byte[csAddrLength];
                    for (int i = 0; i < csAddrLength; i++) {
                        csAddrBytes[i] = aMsgContent[(index + i)];
                    }
                    msg.mCsAddr = new String(csAddrBytes, "UTF-8");
                    AOEDebugger.d("AOEMSGPARSE", "msg.mCsAddr = " + msg.mCsAddr);
                }
            } else {
                // A null address here means fewer than 16 bytes followed the key field.
                msg.mCsAddr = null;
            }
        }
        AOEDebugger.v("AOEMSGPARSE", "parserPASSRspMessage end");
        return msg;
    }

    /**
     * Parses the register response, which has the same 12-byte header and 32-byte result area as
     * the PASS response. Everything from offset 44 to the end of the capped body is a possibly
     * encrypted block of CRLF-separated "NAME: value" lines, from which TOKEN, VERURL and HB are
     * taken.
     */
    public static AOEMessage parserRegRspMessage(byte[] aMsgContent) throws UnsupportedEncodingException {
        AOEDebugger.v("AOEMSGPARSE", "parserRegRspMessage start:aMsgContent=" + DataConvert.bytesToHexString(aMsgContent));
        int msgLength = aMsgContent.length;
        int index = 0;
        AOERegRspMsg msg = new AOERegRspMsg();
        msg.mMsgType = AOEMessageType.AOE_MESSAGE_REG_RSP;
        index = 4;
        if (msgLength > 8) {
            byte[] mseqBytes = new byte[4];
            for (int i = 0; i < 4; i++) {
                mseqBytes[i] = aMsgContent[(index + i)];
            }
            msg.mMSEQ = DataConvert.bytes2Int(mseqBytes, 4, false);
            AOEDebugger.d("AOEMSGPARSE", "msg.mMSEQ = " + String.valueOf(msg.mMSEQ));
        }
        index += 4;
        if (msgLength > 12) {
            byte[] len = new byte[4];
            for (int i = 0; i < 4; i++) {
                len[i] = aMsgContent[(i + 8)];
            }
            int length = DataConvert.bytes2Int(len, 4, false);
            if (length > msgLength - 12) {
                length = msgLength - 12;
            }
            AOEDebugger.d("AOEMSGPARSE", "length = " + String.valueOf(length));
            index += 4;
            if (length >= 32) {
                byte[] resultBytes = new byte[3];
                for (int i = 0; i < 3; i++) {
                    resultBytes[i] = aMsgContent[(i + 12)];
                }
                String result = new String(resultBytes, "UTF-8");
                msg.mRspCode = Integer.valueOf(result);
            }
            AOEDebugger.d("AOEMSGPARSE", "msg.mRspCode = " + msg.mRspCode);
            index += 32;
            length -= 32;
            // With exactly 32 body bytes there is no payload, and only the sequence number and
            // code are set.
            if (length > 0) {
                byte[] encryptedData = new byte[length];
                for (int i = 0; i < length; i++) {
                    encryptedData[i] = aMsgContent[(i + 44)];
                }
                byte[] decryptData = null;
                // When a key is saved the payload is DES-decrypted; without one it is read as
                // plain text. A failed decryption leaves decryptData null, so TOKEN, VERURL and HB
                // stay unset while the code is still returned.
                if (ServiceUtils.isDESKeySaved()) {
                    try {
                        decryptData = DES.decryptDES(encryptedData, Common.getDesKey());
                    } catch (Exception e) {
                        AOEDebugger.d("AOEMSGCONSTRUCT", "postMsgContent: Exception");
                    }
                } else {
                    decryptData = encryptedData;
                }
                if (decryptData != null) {
                    String msgData = new String(decryptData, "UTF-8");
                    AOEDebugger.d("AOEMSGPARSE", "decryptData msgData= " + msgData);
                    String[] msgLines = msgData.split("\r\n");
                    if ((msgLines != null) && (msgLines.length > 0)) {
                        for (int i = 0; i < msgLines.length; i++) {
                            String msgLine = msgLines[i];
                            if (msgLine.length() > 0) {
                                // Lines without a colon give one element and are skipped by the
                                // length check. Names and values are trimmed, so "TOKEN : abc"
                                // yields "abc".
                                String[] lineContents = msgLine.split(":", 2);
                                if ((lineContents != null) && (lineContents.length > 1)) {
                                    if (lineContents[0].trim().equals("TOKEN")) {
                                        msg.mToken = lineContents[1].trim();
                                        AOEDebugger.d("AOEMSGPARSE", "msg.mToken = " + msg.mToken);
                                    }
                                    if (lineContents[0].trim().equals("VERURL")) {
                                        msg.mVerUrl = lineContents[1].trim();
                                        AOEDebugger.d("AOEMSGPARSE", "msg.mVerUrl = " + msg.mVerUrl);
                                    }
                                    if (lineContents[0].trim().equals("HB")) {
                                        msg.mHB = lineContents[1].trim();
                                        AOEDebugger.d("AOEMSGPARSE", "msg.mHB = " + msg.mHB);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        AOEDebugger.v("AOEMSGPARSE", "parserRegRspMessage end");
        return msg;
    }

    /**
     * Parses a notify message and always returns an AOENotifyMsg, with mErrorCode telling the
     * caller whether the other fields can be used. It checks the size, the 1.0.0 version bytes and
     * the declared length, then decrypts the payload. The text before the first blank line is
     * searched for known header names, and the text after it becomes mContent.
     */
    public static AOENotifyMsg parserNotifyMessage(byte[] aMsgContent) throws UnsupportedEncodingException {
        String msgData;
        AOEDebugger.v("AOEMSGPARSE", "parserNotifyMessage start:aMsgContent=" + DataConvert.bytesToHexString(aMsgContent));
        AOENotifyMsg msg = new AOENotifyMsg();
        msg.mMsgType = AOEMessageType.AOE_MESSAGE_NOTIFY;

        int totalLen = aMsgContent.length;

        // 13 bytes is the smallest array that holds the 12-byte header plus at least one payload
        // byte.
        if (totalLen < 13) {
            msg.mErrorCode = AOIRspCode.AOI_RSP_STRUCTURE_INVALIDE;
            AOEDebugger.e("AOEMSGPARSE", "parserNotifyMessage error: STRUCTURE INVALIDE");
            return msg;
        }

        // Only version bytes 1,0,0 are accepted; any other value gets AOI_RSP_VERSION_WRONG before
        // the header fields are read.
        if ((aMsgContent[0] != 1) || (aMsgContent[1] != 0) || (aMsgContent[2] != 0)) {
            msg.mErrorCode = AOIRspCode.AOI_RSP_VERSION_WRONG;
            AOEDebugger.e("AOEMSGPARSE", "parserNotifyMessage error: VERSION WRONG");
            return msg;
        }
        byte[] mseqBytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            mseqBytes[i] = aMsgContent[(i + 4)];
        }
        msg.mMSEQ = DataConvert.bytes2Int(mseqBytes, 4, false);
        AOEDebugger.d("AOEMSGPARSE", "msg.mMSEQ=" + String.valueOf(msg.mMSEQ));

        byte[] encryptedDataLenBytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            encryptedDataLenBytes[i] = aMsgContent[(i + 8)];
        }
        int encryptedDataLen = DataConvert.bytes2Int(encryptedDataLenBytes, 4, false);

        AOEDebugger.d("AOEMSGPARSE", "parserNotifyMessage totalLen: " + totalLen);
        AOEDebugger.d("AOEMSGPARSE", "parserNotifyMessage encryptedDataLen: " + encryptedDataLen);
        // Unlike the response parsers, an oversized or negative declared length is rejected here
        // rather than capped. For example, a declared 40 in a 30-byte array fails because 40 > 18.
        if ((encryptedDataLen < 0) || (encryptedDataLen > totalLen - 12)) {
            msg.mErrorCode = AOIRspCode.NOTIFY_RSP_CONTENT_LENGTH_OVERFLOW;
            AOEDebugger.e("AOEMSGPARSE", "parserNotifyMessage error: CONTENT LENGTH OVERFLOW");
            return msg;
        }

        byte[] encryptedData = new byte[encryptedDataLen];
        for (int i = 0; i < encryptedDataLen; i++) {
            encryptedData[i] = aMsgContent[(i + 12)];
        }

        byte[] decryptData = null;
        if (ServiceUtils.isDESKeySaved()) {
            try {
                decryptData = DES.decryptDES(encryptedData, Common.getDesKey());
            } catch (Exception e) {
                AOEDebugger.d("AOEMSGCONSTRUCT", "NotifyMsgContent: Exception");
            }
        } else {
            decryptData = encryptedData;
        }
        // A null result here only comes from a decryption exception, which is reported as a
        // structure error.
        if (decryptData == null) {
            msg.mErrorCode = AOIRspCode.AOI_RSP_STRUCTURE_INVALIDE;
            return msg;
        }
        msgData = new String(decryptData, "UTF-8");
        AOEDebugger.d("AOEMSGPARSE", "msgData =" + msgData);
        String msgHeader = null;
        // A blank line (CRLF CRLF) separates headers from content; with none, the whole text is
        // treated as headers and mContent is left unset.
        int msgContentIndex = msgData.indexOf("\r\n\r\n");
        if (msgContentIndex < 0) {
            msgHeader = msgData;
        } else {
            msgHeader = msgData.substring(0, msgContentIndex + 1);
        }
        String headerLine = null;

        // each header value starts two characters after its field name
        int start = msgHeader.indexOf("SRC");
        // Header names are found by plain indexOf over the whole header block, so the first match
        // anywhere wins; the search is case-sensitive, so "SRC" and "SrcSP" do not match each
        // other.
        if (start != -1) {
            int end = msgHeader.indexOf("\r\n", start);
            // When the field is on the last line with no trailing CRLF, end falls back to one
            // before the end of the header string.
            if (end == -1) {
                end = msgHeader.length() - 1;
            }
            headerLine = msgHeader.substring(start, end);
            int appidIndex = headerLine.indexOf("APPID=");
            if (appidIndex != -1) {
                AOEDebugger.d("AOEMSGPARSE", "msgData contain appid=");
                // When the line carries "APPID=", that prefix is skipped as well. For example,
                // "SRC: APPID=abc" gives mSRC "abc", while "SRC: abc" gives "abc" through the else
                // branch.
                msg.mSRC = msgHeader.substring(start + "SRC".length() + 2 + "APPID=".length(), end);
            } else {
                msg.mSRC = msgHeader.substring(start + "SRC".length() + 2, end);
            }
            AOEDebugger.d("AOEMSGPARSE", "msg.mSRC=" + msg.mSRC);
        }

        start = msgHeader.indexOf("SrcSP");
        if (start != -1) {
            int end = msgHeader.indexOf("\r\n", start);
            if (end == -1) {
                end = msgHeader.length() - 1;
            }
            headerLine = msgHeader.substring(start, end);
            int spidIndex = headerLine.indexOf("SPID=");
            if (spidIndex != -1) {
                AOEDebugger.d("AOEMSGPARSE", "msgData contain SPID=");
                // Same scheme as SRC: "SrcSP: SPID=12" gives "12", because the value offset skips
                // 5 + 2 + 5 characters.
                msg.mSrcSP = msgHeader.substring(start + "SrcSP".length() + 2 + "SPID=".length(), end);
            } else {
                msg.mSrcSP = msgHeader.substring(start + "SrcSP".length() + 2, end);
            }
            AOEDebugger.d("AOEMSGPARSE", "msg.mSrcSP=" + msg.mSrcSP);
        }

        start = msgHeader.indexOf("SPName");
        if (start != -1) {
            int end = msgHeader.indexOf("\r\n", start);
            if (end == -1) {
                end = msgHeader.length() - 1;
            }
            headerLine = msgHeader.substring(start, end);
            int spnameIndex = headerLine.indexOf("SPName=");
            if (spnameIndex != -1) {
                AOEDebugger.d("AOEMSGPARSE", "msgData contain SPName=");
                // Here the inner prefix repeats the field name, so "SPName: SPName=x" gives "x"
                // and "SPName: x" also gives "x".
                msg.mSPName = msgHeader.substring(start + "SPName".length() + 2 + "SPName=".length(), end);
            } else {
                msg.mSPName = msgHeader.substring(start + "SPName".length() + 2, end);
            }
            AOEDebugger.d("AOEMSGPARSE", "msg.mSPName=" + msg.mSPName);
        }

        start = msgHeader.indexOf("DstAPPID");
        if (start != -1) {
            int end = msgHeader.indexOf("\r\n", start);
            if (end == -1) {
                end = msgHeader.length() - 1;
            }
            // Like the fields below, this value is taken from two characters after the name up to
            // the CRLF, with no prefix stripping. For example, "DstAPPID: 99" gives "99".
            msg.mDstAPPID = msgHeader.substring(start + "DstAPPID".length() + 2, end);
            AOEDebugger.d("AOEMSGPARSE", "msg.mDstAPPID=" + msg.mDstAPPID);
        }

        start = msgHeader.indexOf("MSGID");
        if (start != -1) {
            int end = msgHeader.indexOf("\r\n", start);
            if (end == -1) {
                end = msgHeader.length() - 1;
            }
            msg.mMsgId = msgHeader.substring(start + "MSGID".length() + 2, end);
            AOEDebugger.d("AOEMSGPARSE", "msg.mMsgId=" + msg.mMsgId);
        }

        start = msgHeader.indexOf("TaskId");
        if (start != -1) {
            int end = msgHeader.indexOf("\r\n", start);
            if (end == -1) {
                end = msgHeader.length() - 1;
            }
            msg.mTaskId = msgHeader.substring(start + "TaskId".length() + 2, end);
            AOEDebugger.d("AOEMSGPARSE", "msg.mTaskId=" + msg.mTaskId);
        }

        start = msgHeader.indexOf("Content-Encoding");
        if (start != -1) {
            int end = msgHeader.indexOf("\r\n", start);
            if (end == -1) {
                end = msgHeader.length() - 1;
            }
            msg.mContentEncoding = msgHeader.substring(start + "Content-Encoding".length() + 2, end);
            AOEDebugger.d("AOEMSGPARSE", "msg.mContentEncoding=" + msg.mContentEncoding);
        }

        start = msgHeader.indexOf("Deliver-Type");
        if (start != -1) {
            int end = msgHeader.indexOf("\r\n", start);
            if (end == -1) {
                end = msgHeader.length() - 1;
            }
            String type = msgHeader.substring(start + "Deliver-Type".length() + 2, end);
            try {
                // A non-numeric Deliver-Type falls back to NOTI_DELIVER_TYPE_NONE, which the check
                // below turns into a rejected message.
                msg.mDeliverType = Integer.valueOf(type);
            } catch (NumberFormatException e) {
                msg.mDeliverType = Common.NOTI_DELIVER_TYPE_NONE;
                AOEDebugger.e("AOEMSGPARSE", "msg.mDeliverType is not correct, e:" + e);
            }
            AOEDebugger.d("AOEMSGPARSE", "msg.mDeliverType=" + msg.mDeliverType);
        }

        // Returns with error code 408 before Deliver-Property and content are read. Without a
        // Deliver-Type header, mDeliverType keeps whatever default AOENotifyMsg gives it.
        if (msg.mDeliverType == Common.NOTI_DELIVER_TYPE_NONE) {
            msg.mErrorCode = 408;
            AOEDebugger.d("AOEMSGPARSE", "Noti deliver type is not correct");
            return msg;
        }

        // Deliver-Property is read for every delivery type except NOTI_DELIVER_TRAN.
        if (msg.mDeliverType != Common.NOTI_DELIVER_TRAN) {
            start = msgHeader.indexOf("Deliver-Property");
            if (start != -1) {
                int end = msgHeader.indexOf("\r\n", start);
                if (end == -1) {
                    end = msgHeader.length() - 1;
                }
                msg.mDeliverProperty = msgHeader.substring(start + "Deliver-Property".length() + 2, end);
                AOEDebugger.d("AOEMSGPARSE", "msg.mDeliverProperty" + " length" + "=" + msg.mDeliverProperty.length());
            }
        }
        if (msgContentIndex != -1) {
            // Content starts right after the four-character separator, and one trailing CRLF is
            // stripped. For example, "...\r\n\r\nhello\r\n" gives "hello".
            msg.mContent = msgData.substring(msgContentIndex + "\r\n\r\n".length());
            if (msg.mContent.endsWith("\r\n")) {
                msg.mContent = msg.mContent.substring(0, msg.mContent.length() - 2);
            }
            AOEDebugger.d("AOEMSGPARSE", "msg.mContent= " + msg.mContent);
        }
        // The OK code is set only here, after every early return, so callers can use it to tell a
        // fully parsed notify.
        msg.mErrorCode = AOIRspCode.AOI_RSP_OK;
        AOEDebugger.v("AOEMSGPARSE", "parserNotifyMessage end");
        return msg;
    }

    /**
     * Routes a binary message by the unsigned type byte to its parser. It returns null for arrays
     * shorter than 4 bytes and for types not listed; the DNS and PASS parsers are not reached from
     * here.
     */
    public static AOEMessage parserAOIMessage(byte[] aMsgContent) throws UnsupportedEncodingException {
        if (aMsgContent.length < 4) {
            return null;
        }
        // The 0xFF mask makes type bytes of 0x80 and above compare as 128-255 instead of negative
        // values.
        int msgType = aMsgContent[3] & 0xFF;
        if (msgType == AOEMessageType.AOE_MESSAGE_REG_RSP) {
            return parserRegRspMessage(aMsgContent);
        }
        if (msgType == AOEMessageType.AOE_MESSAGE_NOTIFY) {
            return parserNotifyMessage(aMsgContent);
        }
        if (msgType == AOEMessageType.AOE_MESSAGE_ACTIVATE_RSP) {
            return parserActivateRspMessage(aMsgContent);
        }
        if (msgType == AOEMessageType.AOE_MESSAGE_BYE) {
            return parserByeMessage(aMsgContent);
        }
        if (msgType == AOEMessageType.AOE_MESSAGE_POST_RSP) {
            return parserPostRspMessage(aMsgContent);
        }
        if (msgType == AOEMessageType.AOE_MESSAGE_PUSHSTATE_RSP) {
            return parserPushStateRspMessage(aMsgContent);
        }
        return null;
    }

    /**
     * Parses the activate response, which carries no result area: any array longer than 8 bytes
     * counts as success.
     */
    public static AOERspMessage parserActivateRspMessage(byte[] aMsgContent) throws UnsupportedEncodingException {
        AOEDebugger.v("AOEMSGPARSE", "parserActivateRspMessage start:aMsgContent=" + DataConvert.bytesToHexString(aMsgContent));
        AOERspMessage msg = new AOERspMessage();
        msg.mMsgType = AOEMessageType.AOE_MESSAGE_ACTIVATE_RSP;
        int msgLength = aMsgContent.length;
        int index = 4;
        if (msgLength > 8) {
            byte[] mseqBytes = new byte[4];
            for (int i = 0; i < 4; i++) {
                mseqBytes[i] = aMsgContent[(index + i)];
            }
            msg.mMSEQ = DataConvert.bytes2Int(mseqBytes, 4, false);
            AOEDebugger.d("AOEMSGPARSE", "msg.mMSEQ = " + String.valueOf(msg.mMSEQ));
            // The code is set to OK only with the sequence number; an array of 8 bytes or fewer
            // returns with mRspCode left at its default.
            msg.mRspCode = AOIRspCode.AOI_RSP_OK;
        }
        index += 4;
        if (msgLength > 12) {
            byte[] len = new byte[4];
            for (int i = 0; i < 4; i++) {
                len[i] = aMsgContent[(i + 8)];
            }
            // The declared length is only logged; no body bytes are read.
            int length = DataConvert.bytes2Int(len, 4, false);
            AOEDebugger.d("AOEMSGPARSE", "length = " + String.valueOf(length));
            index += 4;
        }
        AOEDebugger.v("AOEMSGPARSE", "parserActivateRspMessage end");
        return msg;
    }

    /**
     * Parses a bye message, which must be exactly the 12-byte header with no body. A wrong size or
     * version returns early with mErrorCode set and mMSEQ unread.
     */
    public static AOEMessage parserByeMessage(byte[] aMsgContent) {
        AOEDebugger.v("AOEMSGPARSE", "parserByeMessage start:aMsgContent=" + DataConvert.bytesToHexString(aMsgContent));
        AOEMessage msg = new AOEMessage();
        msg.mMsgType = AOEMessageType.AOE_MESSAGE_BYE;

        if (aMsgContent.length != 12) {
            msg.mErrorCode = AOIRspCode.AOI_RSP_STRUCTURE_INVALIDE;
            AOEDebugger.e("AOEMSGPARSE", "parserByeMessage error: STRUCTURE INVALIDE");
            return msg;
        }

        if ((aMsgContent[0] != 1) || (aMsgContent[1] != 0) || (aMsgContent[2] != 0)) {
            msg.mErrorCode = AOIRspCode.AOI_RSP_VERSION_WRONG;
            AOEDebugger.e("AOEMSGPARSE", "parserByeMessage error: VERSION WRONG");
            return msg;
        }
        byte[] mseqBytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            mseqBytes[i] = aMsgContent[(i + 4)];
        }
        msg.mMSEQ = DataConvert.bytes2Int(mseqBytes, 4, false);
        AOEDebugger.d("AOEMSGPARSE", "msg.mMSEQ=" + String.valueOf(msg.mMSEQ));
        AOEDebugger.v("AOEMSGPARSE", "parserByeMessage end");
        return msg;
    }

    /**
     * Parses a post response with the same header, length capping and 3-digit code rules as the
     * register response, but reads no payload after the result area.
     */
    public static AOERspMessage parserPostRspMessage(byte[] aMsgContent) throws UnsupportedEncodingException {
        AOEDebugger.v("AOEMSGPARSE", "parserPostRspMessage start:aMsgContent=" + DataConvert.bytesToHexString(aMsgContent));
        int msgLength = aMsgContent.length;
        int index = 0;
        AOERspMessage msg = new AOERspMessage();
        msg.mMsgType = AOEMessageType.AOE_MESSAGE_POST_RSP;
        index = 4;
        if (msgLength > 8) {
            byte[] mseqBytes = new byte[4];
            for (int i = 0; i < 4; i++) {
                mseqBytes[i] = aMsgContent[(index + i)];
            }
            msg.mMSEQ = DataConvert.bytes2Int(mseqBytes, 4, false);
            AOEDebugger.d("AOEMSGPARSE", "msg.mMSEQ = " + String.valueOf(msg.mMSEQ));
        }
        index += 4;
        if (msgLength > 12) {
            byte[] len = new byte[4];
            for (int i = 0; i < 4; i++) {
                len[i] = aMsgContent[(i + 8)];
            }
            int length = DataConvert.bytes2Int(len, 4, false);
            if (length > msgLength - 12) {
                length = msgLength - 12;
            }
            AOEDebugger.d("AOEMSGPARSE", "length = " + String.valueOf(length));
            index += 4;
            if (length >= 32) {
                byte[] resultBytes = new byte[3];
                for (int i = 0; i < 3; i++) {
                    resultBytes[i] = aMsgContent[(i + 12)];
                }
                String result = new String(resultBytes, "UTF-8");
                msg.mRspCode = Integer.valueOf(result);
            }
            AOEDebugger.d("AOEMSGPARSE", "msg.mRspCode = " + msg.mRspCode);
        }
        AOEDebugger.v("AOEMSGPARSE", "parserPostRspMessage end");
        return msg;
    }

    /**
     * Parses a push-state response in the same way as parserPostRspMessage: sequence number,
     * capped length and the 3-digit code from bytes 12-14 when a 32-byte result area is present.
     */
    public static AOERspMessage parserPushStateRspMessage(byte[] aMsgContent) throws UnsupportedEncodingException {
        AOEDebugger.v("AOEMSGPARSE", "parserPushStateRspMessage start:aMsgContent=" + DataConvert.bytesToHexString(aMsgContent));
        int msgLength = aMsgContent.length;
        int index = 0;
        AOERspMessage msg = new AOERspMessage();
        msg.mMsgType = AOEMessageType.AOE_MESSAGE_PUSHSTATE_RSP;
        index = 4;
        if (msgLength > 8) {
            byte[] mseqBytes = new byte[4];
            for (int i = 0; i < 4; i++) {
                mseqBytes[i] = aMsgContent[(index + i)];
            }
            msg.mMSEQ = DataConvert.bytes2Int(mseqBytes, 4, false);
            AOEDebugger.d("AOEMSGPARSE", "msg.mMSEQ = " + String.valueOf(msg.mMSEQ));
        }
        index += 4;
        if (msgLength > 12) {
            byte[] len = new byte[4];
            for (int i = 0; i < 4; i++) {
                len[i] = aMsgContent[(i + 8)];
            }
            int length = DataConvert.bytes2Int(len, 4, false);
            if (length > msgLength - 12) {
                length = msgLength - 12;
            }
            AOEDebugger.d("AOEMSGPARSE", "length = " + String.valueOf(length));
            index += 4;
            if (length >= 32) {
                byte[] resultBytes = new byte[3];
                for (int i = 0; i < 3; i++) {
                    resultBytes[i] = aMsgContent[(i + 12)];
                }
                String result = new String(resultBytes, "UTF-8");
                msg.mRspCode = Integer.valueOf(result);
            }
            AOEDebugger.d("AOEMSGPARSE", "msg.mRspCode = " + msg.mRspCode);
        }
        AOEDebugger.v("AOEMSGPARSE", "parserPushStateRspMessage end");
        return msg;
    }

    /**
     * Decodes a JSON property object for the given delivery type. Most string fields are Base64,
     * and which keys are read depends on aType. Missing required keys make getString or getBoolean
     * throw JSONException, which turns the whole result into null, while malformed Base64 raises
     * an unchecked exception to the caller.
     */
    public static AOENotiMsgProperty parseNotiMsgProperty(int aType, String aMsgData) throws UnsupportedEncodingException {
        AOEDebugger.v("AOEMSGPARSE", "parseNotiMsgProperty start");
        AOENotiMsgProperty property = new AOENotiMsgProperty();
        try {
            JSONObject jsonObject = new JSONObject(aMsgData);
            // Upload-log properties carry only a URL; none of the notification fields below are
            // read for them.
            if (aType == Common.NOTI_DELIVER_UPLOAD_LOG) {
                byte[] decoded = Base64.decode(jsonObject.getString("URL"), Base64.DEFAULT);
                property.mUrl = new String(decoded, "UTF-8");
                AOEDebugger.d("AOEMSGPARSE", "property.mUrl = " + property.mUrl);
            } else {
                // optInt gives 0 when "msgtype" is absent, so a missing type follows the text
                // branch and requires a "Text" key.
                property.mNotificationType = jsonObject.optInt("msgtype");
                byte[] decoded;
                if (property.mNotificationType == 1) {
                    decoded = Base64.decode(jsonObject.getString("image"), Base64.DEFAULT);
                    // An empty decoded image leaves mImage unset instead of setting an empty
                    // string.
                    if ((decoded != null) && (decoded.length > 0)) {
                        property.mImage = new String(decoded, "UTF-8");
                        AOEDebugger.d("AOEMSGPARSE", "property.mImage = " + property.mImage);
                    }
                } else {
                    decoded = Base64.decode(jsonObject.getString("Text"), Base64.DEFAULT);
                    property.mText = new String(decoded, "UTF-8");
                    AOEDebugger.d("AOEMSGPARSE", "property.mText = " + property.mText);
                }
                // isRing and isVibrate are required for every type except upload-log; missing
                // either nulls the whole property.
                property.mIsRing = jsonObject.getBoolean("isRing");
                AOEDebugger.d("AOEMSGPARSE", "property.mIsRing = " + property.mIsRing);
                property.mIsVibrate = jsonObject.getBoolean("isVibrate");
                AOEDebugger.d("AOEMSGPARSE", "property.mIsVibrate = " + property.mIsVibrate);
                if (aType == Common.NOTI_DELIVER_URL) {
                    decoded = Base64.decode(jsonObject.getString("URL"), Base64.DEFAULT);
                    property.mUrl = new String(decoded, "UTF-8");
                    AOEDebugger.d("AOEMSGPARSE", "property.mUrl = " + property.mUrl);
                }
                // Rich-push properties need title, type and URL, and missing any of them fails the
                // whole parse.
                if (aType == Common.NOTI_DELIVER_RICHPUSH) {
                    decoded = Base64.decode(jsonObject.getString("title"), Base64.DEFAULT);
                    property.mTitle = new String(decoded, "UTF-8");
                    property.mType = jsonObject.getInt("type");
                    decoded = Base64.decode(jsonObject.getString("URL"), Base64.DEFAULT);
                    property.mUrl = new String(decoded, "UTF-8");
                }
                if (aType == Common.NOTI_DELIVER_CUSTOM) {
                    decoded = Base64.decode(jsonObject.getString("content"), Base64.DEFAULT);
                    property.mContent = new String(decoded, "UTF-8");
                    AOEDebugger.d("AOEMSGPARSE", "property.mContent = " + property.mContent);
                }
                if (aType == Common.NOTI_DELIVER_OPEN_APP) {
                    // optString returns an empty string, not null, when "openPage" is absent, so
                    // mOpenPage is then empty.
                    property.mOpenPage = jsonObject.optString("openPage");
                    if (property.mOpenPage != null) {
                        AOEDebugger.d("AOEMSGPARSE", "property.mOpenPage = " + property.mOpenPage);
                    }
                }
                // The app name is optional: it is decoded only when present and non-empty, and
                // otherwise mAppName is left unset.
                String tmpAppName = jsonObject.optString("appname");
                if ((tmpAppName != null) && (tmpAppName.length() > 0)) {
                    decoded = Base64.decode(tmpAppName, Base64.DEFAULT);
                    property.mAppName = new String(decoded, "UTF-8");
                    AOEDebugger.d("AOEMSGPARSE", "property.mAppName = " + property.mAppName);
                }
            }
        } catch (JSONException e) {
            property = null;
            e.printStackTrace();
            AOEDebugger.e("AOEMSGPARSE", "Parse noti msg property error, e: " + e);
        }
        AOEDebugger.v("AOEMSGPARSE", "parseNotiMsgProperty end");
        return property;
    }

    /**
     * Reads the declared body length from bytes 8-11 of a header without touching any body bytes.
     * It returns 0 for a null array or one shorter than 12 bytes, and the result is not checked
     * against the array size.
     */
    public static int parseMsgLength(byte[] aMsgContent) {
        int length = 0;
        if ((aMsgContent == null) || (aMsgContent.length < 12)) {
            return length;
        }
        int index = 4;
        byte[] len = new byte[4];
        for (int i = 0; i < 4; i++) {
            len[i] = aMsgContent[(i + 8)];
        }
        length = DataConvert.bytes2Int(len, 4, false);
        AOEDebugger.d("AOEMSGPARSE", "length = " + String.valueOf(length));
        return length;
    }
}
