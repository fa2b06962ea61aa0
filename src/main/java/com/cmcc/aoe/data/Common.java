/*
 * Collects the constants shared across the push client: protocol field tags, intent action names,
 * preference and JSON keys, URL paths, timing and retry limits, and notification delivery codes.
 * It also holds process-wide mutable static state (device token, IMSI, server addresses and ports,
 * sequence counter, heartbeat period, DES key) that any class can read or overwrite directly.
 * Nothing here is per-instance, so every caller sees the same values. The helpers `trimAppId`,
 * `setDesKey` and `getDesKey` are the only logic; the rest are plain fields.
 */
package com.cmcc.aoe.data;

import android.os.Environment;

/**
 * 在AOE客户端的整个需求设计实现中，公共的常量，枚举定义在这里。
 * 
 */
public class Common {
    /**
     * Every member is static, so an instance carries no state of its own.
     */
    public Common() {
    }

    public final static int AOP_LOW_VERSON = 0;

    public final static int AOP_MID_VERSON = 0;

    public final static int AOP_HIGH_VERSON = 1;

    public final static int AOP_VER_LEN = 3;

    /**
     * Built only from the high and low version fields; the mid value does not appear in the text.
     * With high 1 and low 0 the tag is "AOP/1.0".
     */
    public final static String AOP_TAG = "AOP/" + AOP_HIGH_VERSON + "." + AOP_LOW_VERSON;

    public final static int SDCARD_SIZE = 1;

    public final static String ID_TAG = "ID";

    public final static String SMS_DESTINATION = "1065000000";

    public final static String DATA_MSG_ADDR = "1065000000";

    public static final int INITFLAG = 0;

    public static final int HANDLEDFLAG = 1;

    public static final int NOTFOUND = -1;

    public final static String UA_TAG = "UA";

    /**
     * Plain mutable static defaulting to false; whichever class writes it changes what every other
     * reader in the process sees.
     */
    public static boolean mSendSmsFlag = false;

    /**
     * Null until some caller assigns a message id, so readers must handle null.
     */
    public static String mMsgId = null;

    public static final String KEY_SETTING_UID = "AOE_PUSH_UID";
    /**
     * Path fragment starting with "/", so it is meant to be appended to a base directory rather
     * than used on its own.
     */
    public static final String APPID_TOKEN_FILE_NAME = "/aoe/push/appid_token.txt";
    /**
     * Relative request paths with no host; the server address is prefixed elsewhere, and this one
     * already carries its own query string.
     */
    public static final String AOE_UPLOAD_LOG_URL = "/self_help/aoe/log?os=android";
    public static final String AOE_UPLOAD_APP_INFO = "/self_help/aoe/applist";
    // APP上传设备信息
    public static final String AOE_UPLOAD_UA_INFO = "/self_help/aoe/device.do";
    public static final String AOE_TAGS_URL = "/self_help/tag/report";
    public static final String AOE_SERVICE = "com.cmcc.aoe.push.AOEService";
    public static final String AOE_ACTION_REGISTER = "com.cmcc.aoe.push.Register";
    public static final String AOE_ACTION_HB = "com.aoe.action.HB_SEND";
    public static final String AOE_ACTION_SERVICE_RESTART = "com.cmcc.aoe.push.ServiceRestartDone";
    public static final String AOE_ACTION_MESSAGE_RECEIVED = "com.aoe.action.MESSAGE_RECEIVED";
    public static final String AOE_ACTION_WAKEUP_APP_ACTION = "com.aoe.action.WAKEUP_APP_REBIND";

    public final static int RESULT_LEN = 32;
    public final static int MSGID_MAX_SIZE = 5;

    public static final int MSG_TYPE_LEN = 1;
    public static final int MSG_LEN_LEN = 4;
    public static final int MSG_HEADER_LEN = 12;

    /**
     * These intervals use mixed units and scales. For example, 1 * 60 * 60 * 24 below evaluates to
     * 86400 and the SMS reconnect delay to 3600, while the boot and network delays are written as
     * seconds times 1000. Callers must apply the unit that matches each value.
     */
    public static final int AOE_RECONNECT_DELAY = 36000;
    public static final int AOE_DISCONNECT_DELAY = 432000;
    /**
     * 1 * 60 * 60 * 24 = 86400, one day if read as seconds.
     */
    public static final int AOE_RE_REG_DNS_DELAY = 1 * 60 * 60 * 24;
    public static final int AOE_CONNECT_RETRY_MAX = 3;

    public static final int AOE_REQRESP_TIMEOUT = 10000;

    public static final int AOE_MSG_MAX_LENGTH = 2048;

    /**
     * 60 * 60 = 3600, one hour if read as seconds.
     */
    public static final int AOE_DATA_SMS_REC_CONNECT_DELAY = 60 * 60;
    public static final int AOE_REG_SMS_DELAY = 5000;
    public static final int AOE_REG_SMS_RETRY_MAX = 3;
    public static final int AOE_REG_RETRY_MAX = 3;
    public static final int AOE_REG_DNS_TIMES = 2;

    /**
     * 30 * 1000 = 30000, i.e. 30 seconds when read as milliseconds; the value below is 10 * 1000 =
     * 10000.
     */
    public static final int AOE_BOOT_COM_ACTION_DELAY = 30 * 1000;
    public static final int AOE_NET_CHANGED_ACTION_DELAY = 10 * 1000;

    public static final String ACTION_APP_INSTALLED = "android.intent.action.PACKAGE_ADDED";
    public static final String ACTION_APP_UNINSTALLED = "android.intent.action.PACKAGE_REMOVED";

    public static final String PUSH_CHANNEL_DEFAULT = "DEFAULT";

    public static final String KEY_SEND_SMS_FLAG = "SendSmsFlag";
    public static final String KEY_STA_TYPE = "StaType";
    public static final String KEY_STA_LOG_DATA = "StaLogData";
    public static final String KEY_PREFERENCE_CS_IP = "CsIp";
    public static final String KEY_SERVICE_VERSION = "service_version";

    public static final int STALOG_UPLOAT_START_TIME = 22;

    /**
     * Start as empty strings rather than null, so string operations on them do not fail before
     * they are filled in at runtime.
     */
    public static String DEVICE_TOKEN = "";
    public static String DEVICE_IMSI = "";
    public final static String DEVICE_TYEP_ANDROID = "Android";
    public static boolean mHasSIM = false;

    public static String mPushChannel = "";

    public static final String AOE_LOG_APPID = "999999999999";

    /**
     * Each constant carries an explicit code from 1 to 4, which differs from its ordinal (0 to 3).
     * Encode with getValue(), not ordinal().
     */
    public enum TypeInMSGBetweenAOEAndAOI {
        UID(1), NUMBER(2), RESULT(3), CONTENT(4);

        private final int value;

        public int getValue() {
            return value;
        }

        private TypeInMSGBetweenAOEAndAOI(int value) {
            this.value = value;
        }
    }

    /**
     * APPID_JSON_TAG and KEY_APP_ID hold the same text, as do TOKEN_JSON_TAG and KEY_APP_TOKEN.
     * Changing one without the other makes the JSON field and the bundle key disagree.
     */
    public final static String APPID_JSON_TAG = "appid";
    public final static String TOKEN_JSON_TAG = "token";

    public final static String KEY_APP_ID = "appid";
    public final static String KEY_APP_TOKEN = "token";
    public final static String KEY_APP_PROVIDER = "provider";
    public final static String KEY_MSG_ID = "MsgID";
    public final static String KEY_ERROR_CODE = "errorCode";
    /**
     * Same string as KEY_ERROR_CODE above, so both names address one field.
     */
    public final static String ERR_CODE_TAG = "errorCode";
    public final static String ERR_DESC_TAG = "errorDesc";
    public final static String KEY_TAGS = "tags";
    public final static String LIST_TAG = "list";
    public final static String SET_TAGS_TAG = "setTags";
    public final static String TAG_NAMES_TAG = "tagnames";
    public final static String KEY_CLOSE_OLD_SERVICE = "CloseOldService";
    public final static String KEY_START_SERVICE_ONLY = "StartServiceOnly";
    public final static String KEY_PUSH_STATE_SYNC = "PushStateSync";
    public final static String KEY_POST_DATA = "postData";
    public static final String KEY_ORIGINAL_INTENT = "OriginalIntent";
    public static final String KEY_APP_PACKAGENAME = "packagename";
    public static final String KEY_APP_VERSION = "version";
    public final static String KEY_SERVICE_RESTARTED = "ServiceRestarted";
    public final static String KEY_PUSH_STATE = "PushState";
    public static final String KEY_PREFERENCE_DES = "DESKey";
    public final static String KEY_AOE_CALLBACK = "aoicallback";
    public final static String KEY_APP_WITH_AOE = "appid_with_aoe_push";
    public final static String KEY_UPLOAD_UA_FLAG = "UploadUAFlag";
    public final static String KEY_AOE_PUSH_CHANNEL = "aoe_push_channel";
    public static final String KEY_APP_PUSH_STATE_MAP = "pushStateMap";
    public static final String KEY_APP_NOTIFY_DATA = "notifyData";
    public final static String KEY_RICH_PUSH_DATA = "RichPushData";
    public final static String KEY_BUNDLE = "bundle";
    /**
     * These setting keys are not final, so code can reassign them at runtime; all readers then use
     * the new key.
     */
    public static String KEY_SYSSETTING_DEVICETOKEN = "AOE_PUSH_Device_Lid";
    public static String KEY_SYSSETTING_DEVICEIMSI = "AOE_PUSH_Device_Imsi";
    public static String KEY_SYSSETTING_AOIADDR = "AOE_PUSH_AoiAddress";
    public static String KEY_SYSSETTING_AOIPORT = "AOE_PUSH_AoiPort";
    public static String KEY_SYSSETTING_SSLPORT = "AOE_PUSH_SslPort";
    public static String KEY_SYSSETTING_LOGURL = "AOE_PUSH_LogUrl";
    public static String KEY_SYSSETTING_AOPVERSION = "AOE_PUSH_AOPVersion";

    /** rich push */
    public final static String KEY_NOTI_DELIVER_TYPE = "PushType";
    public final static String KEY_NOTI_DELIVER_PRO = "PushProperty";
    public final static String KEY_NOTI_TASKID = "TaskId";
    public final static String KEY_NOTI_MSGID = "MsgId";

    public final static String NOTI_PRO_TEXT = "Text";
    public final static String NOTI_PRO_URL = "URL";
    public final static String NOTI_PRO_IMAGE = "image";

    public final static String NOTI_PRO_APP_NAME = "appname";

    public final static String NOTI_PRO_ISVIBRATE = "isVibrate";
    public final static String NOTI_PRO_ISRING = "isRing";
    public final static String NOTI_PRO_MSG_TYPE = "msgtype";

    public final static String NOTI_PRO_OPEN_PAGE = "openPage";

    /**
     * Delivery type codes run from 0 to 6, with 0 meaning no delivery type. They are compared as
     * plain ints, so a new code needs a distinct number.
     */
    public final static int NOTI_DELIVER_TYPE_NONE = 0;
    public final static int NOTI_DELIVER_TRAN = 1;
    public final static int NOTI_DELIVER_OPEN_APP = 2;
    public final static int NOTI_DELIVER_URL = 3;
    public final static int NOTI_DELIVER_CUSTOM = 4;
    public final static int NOTI_DELIVER_RICHPUSH = 5;
    public final static int NOTI_DELIVER_UPLOAD_LOG = 6;

    public final static String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
    public final static String ACTION_DATA_SMS_REC = "android.intent.action.DATA_SMS_RECEIVED";
    public final static String RICH_MESSAGE_FILE_PATH = "files/html/";

    public static final String ACTION_NETWORK_CHANGED = "android.net.conn.CONNECTIVITY_CHANGE";

    public final static String KEY_NOTI_DATA = "PushPropertyData";
    public final static String NOTI_PRO_TYPE = "type";
    public final static String NOTI_PRO_TITLE = "title";
    public final static String NOTI_PRO_CONTENT = "content";

    /**
     * 截取appid+,从+到字符串结尾
     * 
     * @param aId
     * @return
     */
    public static String trimAppId(String aId) {
        // Null or empty input returns "" instead of null. Otherwise the result is everything after
        // the first "+", or the whole string when there is no "+".
        String tmpAppid = "";

        if (aId != null && aId.length() > 0) {
            if (aId.contains("+")) {
                // indexOf finds the first "+". So "a+b+c" gives "b+c", "abc+123" gives "123", and
                // "abc+" gives "".
                tmpAppid = aId.substring(aId.indexOf("+") + 1);
            } else {
                tmpAppid = aId;
            }
        }

        return tmpAppid;
    }

    public final static String SUPPORTED_TAG = "SUPPORTED";
    public final static String ACCEPTED_TAG = "ACCEPTED";

    public final static int POST_MSG_MAX_COUNT = 20;

    /**
     * Evaluated once, when the class is initialised: the external storage directory with "/aoe/"
     * appended. The result ends in a separator, so callers append a bare file name.
     */
    public final static String SDCARD_FILE_PATH = Environment.getExternalStorageDirectory() + "/aoe/";

    public final static String UTF_8_CHARSET = "UTF-8";

    // stat
    public final static String STAT_TYPE_TAG = "type";
    public final static String STAT_UID_TAG = "uid";
    public final static String STAT_APPID_TAG = "appid";
    public final static String STAG_DATA_TAG = "data";

    /**
     * Fixed field lengths used when building or reading protocol values; changing them alters how
     * many characters or bytes those fields take.
     */
    public final static int IMSI_LEN = 16;
    public final static String UA_DEV_TAG = "DEV=";
    public final static String UA_IMSI_TAG = "IMSI=";
    public final static String UA_OS_TAG = "OS=";
    public final static String UA_SCREEN_TAG = "SCREEN=";
    public final static String UA_AOIP_TAG = "AOIP=";

    public final static String DEVICE_TYPE_TAG = "device";

    public final static String CONTENTENCODING_TAG = "Content-Encoding";

    public final static String CONTENTENCODING_GZIP = "gzip";
    public final static String CHAR_BRACKET_RIGHT = "]";

    /**
     * Mutable shared string, empty until assigned at runtime.
     */
    public static String mAppidString = "";

    public final static String APPID_TAG = "APPID=";
    public final static String SPID_TAG = "SPID=";
    public final static String SPNAME_TAG = "SPName";
    public final static String HTTP_TAG = "http://";

    /**
     * Server address and port start empty or 0 and are filled in at runtime. Until then the log
     * host and SSL port below act as defaults.
     */
    public static String mAOIAddr = "";
    public static String mLogAddr = "log.push.example";
    public static int mAOIPort = 0;
    public static int mAOISSLPort = 6943;

    public static String mCsAddr = "";

    public final static String REG_TAG = "REG";
    public final static String REGRSP_TAG = "REGRSP";
    public final static String PASS_TAG = "PASS";
    public final static String PASSRSP_TAG = "PASSRSP";
    public final static String SSL_PORT_TAG = "SSLPORT";
    public final static String LOG_URL_TAG = "LOGURL";
    public final static String VERURL_TAG = "VERURL";
    public final static String TOKEN_TAG = "TOKEN";
    public final static String IMSI_TAG = "IMSI";
    public final static String MSEQ_TAG = "MSEQ";
    public final static String DELIVER_TYPE_TAG = "Deliver-Type";
    public final static String DELIVER_PRO_TAG = "Deliver-Property";

    public final static String SRC_TAG = "SRC";
    public final static String DST_TAG = "DST";
    public final static String TYPE_TAG = "TYPE";
    public final static String LID_TAG = "LID";
    public final static String AOI_TAG = "AOI";
    public final static String IP_TAG = "IP";
    public final static String PORT_TAG = "PORT";

    public final static String DSTAPPID_TAG = "DstAPPID";
    public final static String TASKID_TAG = "TaskId";
    public final static String MSGID_TAG = "MSGID";
    public final static String HB_TAG = "HB";

    public final static int PASS_KEY_LEN = 8;
    public final static int MSEQ_LEN = 4;
    public final static int LID_LEN = 65;
    public final static int CS_IP_LEN = 16;

    public final static String SRCSP_TAG = "SrcSP";
    public final static String SPNAME_SUB_TAG = "SPName=";

    public final static String OPR_TAG = "opr";
    public final static String URL_HTTP = "http://";
    public final static String URL_HTTPS = "https://";

    public static final int DNS_PORT = 6503;
    /**
     * Despite the name, this holds a host name, not a numeric address, so it must be resolved
     * before connecting on DNS_PORT.
     */
    public final static String DNS_IP = "dns.push.example";
    public final static String CHAR_POUND = "#";
    public final static String MSGID_SEP = ",";
    public final static String CHAR_QUESTION = "?";
    public final static String CHAR_BRACKET_LEFT = "[";

    /**
     * Shared sequence counter starting at 0. It is a plain int with no wrapping logic here, so
     * callers decide how it advances.
     */
    public static int mAOPMSEQ = 0;

    /**
     * Mutable default heartbeat period; other code may overwrite it, and every later reader gets
     * the new value.
     */
    public static int mHBPeriod = 270;

    public static final String JSON_KEY_LID = "lid";
    public static final String JSON_KEY_IMSI = "imsi";

    public static final String JSON_KEY_DEVICE = "device";
    public static final String JSON_KEY_SCREEN = "screen";
    public static final String JSON_KEY_AOEV = "aoev";
    /** applist 相关 */
    public static final String JSON_KEY_APPS = "apps";
    public static final String JSON_KEY_PKG = "pkg";
    public static final String JSON_KEY_OS = "os";
    public static final String JSON_KEY_OSV = "osv";
    public static final String JSON_KEY_IMEI = "imei";
    public static final String JSON_KEY_APPV = "appv";
    public static final String JSON_KEY_APPNAME = "appname";
    public static final String JSON_KEY_FLAG = "flag";

    /**
     * Null until setDesKey receives a non-null array, so getDesKey can return null.
     */
    private static byte[] mDESKey = null;

    public static final String CRLF = "\r\n";

    public static final String CONTENTENCODING_IDENTITY_TAG = "identity";

    public static final String CONTENT_LENGTH = "Content-Length";

    public static final String MD5_KEY = "MD5_KEY_PLACEHOLDER";

    public static void setDesKey(byte[] mykey) {

        // A non-null key is copied byte by byte into a fresh array, so later edits to the caller's
        // array do not change the stored key. A null argument clears the stored key.
        if (null != mykey) {
            int keyLen = mykey.length;
            mDESKey = new byte[keyLen];
            for (int i = 0; i < keyLen; i++) {
                mDESKey[i] = mykey[i];
            }
        } else {
            mDESKey = null;
        }
    }

    public static byte[] getDesKey() {
        // Returns the stored array itself, not a copy, so a caller that modifies the result
        // changes the key every other caller sees.
        return mDESKey;

    }

    /**
     * PUSH消息内容中的参数
     */
    public static final String KEY_NOTI_IMAGE = "PushPropertyImage";

    /**
     * Key names for the push payload and network checks; they are matched as exact strings, so
     * casing matters.
     */
    public static final String APN_TAG = "APN";

    public static final String NETWORK_COUNTRY_ISO_CN = "cn";

    public static final String NETWORK_COUNTRY_OPR_CN = "46000";
}
