/*
 * Runs the push client's connection state machine on a single consumer thread. Timer, socket and
 * pool threads only append to mEventQueue, and handleEvent sends each event either to a request
 * sender or to reply handling. Every request is put in mPendingMap under its MSEQ before it is
 * sent, and finishRequest removes it exactly once, whether the reply or the timeout comes first.
 * App requests that arrive before the AOI REG succeeds wait in mHeldEvents and are queued again,
 * in order, once it does. Two CallbackTimers drive the rest: a repeating heartbeat and a one-shot
 * timer that all delayed reconnects share.
 */
package com.cmcc.aoe.statemachine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.SmsManager;

import com.cmcc.aoe.data.AOEEventType;
import com.cmcc.aoe.data.AOEMessageType;
import com.cmcc.aoe.data.AOEPushState;
import com.cmcc.aoe.data.AOEState;
import com.cmcc.aoe.data.AOIRspCode;
import com.cmcc.aoe.data.Common;
import com.cmcc.aoe.debugger.AOEDebugger;
import com.cmcc.aoe.event.AOEAPPEvent;
import com.cmcc.aoe.event.AOEEvent;
import com.cmcc.aoe.event.AOEMsgEvent;
import com.cmcc.aoe.event.AOEPostEvent;
import com.cmcc.aoe.event.AOEPushStateEvent;
import com.cmcc.aoe.event.AOESYSEvent;
import com.cmcc.aoe.event.AOEUnRegEvent;
import com.cmcc.aoe.service.ServiceUtils;
import com.cmcc.aoe.socket.SocketConnection;
import com.cmcc.aoe.statemachine.message.AOEActMsg;
import com.cmcc.aoe.statemachine.message.AOEMessage;
import com.cmcc.aoe.statemachine.message.AOENotiMsgProperty;
import com.cmcc.aoe.statemachine.message.AOENotifyMsg;
import com.cmcc.aoe.statemachine.message.AOEPassMsg;
import com.cmcc.aoe.statemachine.message.AOEPassRspMsg;
import com.cmcc.aoe.statemachine.message.AOEPostMsg;
import com.cmcc.aoe.statemachine.message.AOEPushStateMsg;
import com.cmcc.aoe.statemachine.message.AOERegDNSMsg;
import com.cmcc.aoe.statemachine.message.AOERegDNSRspMsg;
import com.cmcc.aoe.statemachine.message.AOERegMsg;
import com.cmcc.aoe.statemachine.message.AOERegRspMsg;
import com.cmcc.aoe.statemachine.message.AOERspMessage;
import com.cmcc.aoe.statemachine.message.AOPMessageConstructer;
import com.cmcc.aoe.statemachine.message.AOPMessageParser;
import com.cmcc.aoe.timer.CallbackTimer;
import com.cmcc.aoe.timer.ITimerCallback;
import com.cmcc.aoe.utils.AOEHttpUtil;
import com.cmcc.aoe.utils.AOESettingsUtil;
import com.cmcc.aoe.utils.ThreadUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * The protocol core. AOEStateMachineManager's thread waits on getEventQueue() and calls
 * handleEvent() for each event, so everything below except addEventQueue, the connect and timer
 * starters and timedOut runs on that one thread.
 *
 * Flow: name server (REG, text) on Common.DNS_IP → AOI address → AOI connection, REG for all
 * apps (event 14), then heartbeat (ACTIVATE every Common.mHBPeriod s). App requests (3 register,
 * 9 unregister, 12 install/uninstall, 6 push state, 11 post) wait until that REG is answered.
 * Every request waits for the reply with its MSEQ for Common.AOE_REQRESP_TIMEOUT; a timeout or a
 * failed send fails it (code -1). Results go to the service Handler as (what, obj):
 * 2/40 AOERegRspMsg, 34 AOEUnRegEvent, 8 AOEPostEvent, 12 AOEPushStateEvent, 5 AOENotifyMsg,
 * 21 AOERegDNSRspMsg.
 */
public class AOEEventHandleCenter implements ITimerCallback {
	private static final String TAG = "AOESTATEMACHINE";
	/**
	 * Result code a request reports when it ends without a reply, whether it timed out or its send
	 * failed.
	 */
	private static final int ERROR_NO_RESPONSE = -1;

	private AOEState mAOEState;
	private SocketConnection mSocketConn;
	private Context mContext;
	/**
	 * Results leave this class only as Messages on this Handler; sendToService is also called from
	 * pool threads, which Handler.sendMessage permits.
	 */
	private Handler mServiceHandler;

	/**
	 * Guarded by its own monitor, which is also the object the consumer thread waits on and
	 * addEventQueue notifies.
	 */
	private ArrayList<AOEEvent> mEventQueue = new ArrayList<AOEEvent>();
	/** Sent requests by MSEQ, until answered or failed. */
	private HashMap<Integer, AOEMessage> mPendingMap = new HashMap<Integer, AOEMessage>();
	/** App events that wait for the AOI registration. */
	private ArrayList<AOEEvent> mHeldEvents = new ArrayList<AOEEvent>();
	/**
	 * Starts at the maximum and is reset by every connect(); other classes read and change it
	 * through the accessors below.
	 */
	private int mConnectRetryCount = Common.AOE_CONNECT_RETRY_MAX;

	/**
	 * Repeating timer; timedOut turns each of its ticks into an ACT_SEND event.
	 */
	private CallbackTimer mHBTimer;
	/** One timer for every later connect attempt (reconnect, name server again, data SMS wait). */
	private CallbackTimer mReconnectTimer;

	/**
	 * The heartbeat period is read from Common.mHBPeriod here; a later server value takes effect
	 * through startTimer's setDelay in handleRegRsp.
	 */
	public AOEEventHandleCenter(AOEState aState, SocketConnection aSocketConn, Context aContext,
			Handler aServiceHandler) {
		mAOEState = aState;
		mSocketConn = aSocketConn;
		mContext = aContext;
		mServiceHandler = aServiceHandler;
		mHBTimer = new CallbackTimer(this, Common.mHBPeriod, TimeUnit.SECONDS, true, aContext);
		mReconnectTimer = new CallbackTimer(this, Common.AOE_RECONNECT_DELAY,
				TimeUnit.MILLISECONDS, false, aContext);
	}

	/**
	 * Returns the live list, so the consumer must synchronize on it before waiting for the notify
	 * from addEventQueue.
	 */
	public ArrayList<AOEEvent> getEventQueue() {
		return mEventQueue;
	}

	/**
	 * Called from timer, pool and socket threads; notify wakes the single consumer.
	 */
	public void addEventQueue(AOEEvent aEvent) {
		synchronized (mEventQueue) {
			mEventQueue.add(aEvent);
			mEventQueue.notify();
		}
	}

	/**
	 * Takes the head event off the queue and handles it.
	 */
	public void handleEvent() {
		// An empty queue returns at once, which absorbs wake-ups that find no event; only the
		// removal is done under the lock, so producers are not blocked while an event is handled.
		AOEEvent event;
		synchronized (mEventQueue) {
			if (mEventQueue.isEmpty()) {
				return;
			}
			event = mEventQueue.remove(0);
		}
		AOEDebugger.d(TAG, "handleEvent type = " + event.mEventType);
		try {
			switch (event.mEventType) {
			case AOEEventType.AOE_EVENT_BOOT_COMPLETED:
			case AOEEventType.AOE_EVENT_DATA_SMS_REC:
			case AOEEventType.AOE_EVENT_STARTED:
				// Skips the connect while a connection is being set up, is registering or is up,
				// so a second start event does not tear down a working socket.
				int state = mAOEState.getState();
				if (state != AOEState.AOE_STATE_REG && state != AOEState.AOE_STATE_CONNECTING
						&& state != AOEState.AOE_STATE_CONNECTED) {
					connect();
				}
				break;
			case AOEEventType.AOE_EVENT_NETWORK_CHANGED:
				// also raised by mReconnectTimer
				connect();
				break;
			case AOEEventType.AOE_EVENT_REG_DNS:
				sendDNSReg();
				break;
			case AOEEventType.AOE_EVENT_REQUEST_DES_KEY:
				sendPass();
				break;
			case AOEEventType.AOE_EVENT_REG_AOI:
				// The state is set to REG before sending, so app events arriving now fail the
				// CONNECTED check below and are held.
				mAOEState.setState(AOEState.AOE_STATE_REG);
				sendReg(event);
				break;
			case AOEEventType.AOE_EVENT_APP_REG:
			case AOEEventType.AOE_EVENT_UNREG:
			case AOEEventType.AOE_EVENT_APP_INSTALL_AND_UNINSTALL:
			case AOEEventType.AOE_EVENT_PUSH_STATE:
			case AOEEventType.AOE_EVENT_POST:
				// Held events are queued again by handleRegRsp after the AOI REG succeeds.
				if (mAOEState.getState() != AOEState.AOE_STATE_CONNECTED) {
					mHeldEvents.add(event);
				} else if (event.mEventType == AOEEventType.AOE_EVENT_PUSH_STATE) {
					sendPushState((AOEAPPEvent) event);
				} else if (event.mEventType == AOEEventType.AOE_EVENT_POST) {
					sendPost((AOEAPPEvent) event);
				} else {
					// Events 3, 9 and 12 all go out as REG, each carrying its mSMSBody as the
					// accepted list.
					sendReg(event);
				}
				break;
			case AOEEventType.AOE_EVENT_ACT_SEND:
				// Heartbeat ticks that arrive while not connected are dropped.
				if (mAOEState.getState() == AOEState.AOE_STATE_CONNECTED) {
					sendActivate();
				}
				break;
			case AOEEventType.AOE_EVENT_MSG_RECEIVED:
				handleReceivedData(((AOEMsgEvent) event).mMsgContent);
				break;
			case AOEEventType.AOE_EVENT_MSG_SEND_ERROR:
				// a failed send, or no reply in time (sendRequest)
				finishRequest(((AOEMsgEvent) event).mMsgMseq, null);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			// One failing event, for example an event of the wrong class for its type or an
			// encoding error, is logged and the loop keeps running.
			AOEDebugger.e(TAG, "handleEvent error: " + e);
		}
	}

	public void resetRetryCount() {
		mConnectRetryCount = Common.AOE_CONNECT_RETRY_MAX;
	}

	public int getConnectRetryCount() {
		return mConnectRetryCount;
	}

	public void setConnectRetryCount(int aCount) {
		mConnectRetryCount = aCount;
	}

	/**
	 * Uses the address that the name server reply stored in Common.
	 */
	public void connectAOISocket() {
		connectSocket(AOEState.AOE_AOI_CONNECT_STATE, Common.mAOIAddr, Common.mAOIPort,
				SocketConnection.CONNECTION_SOCKET);
	}

	public void connectSSLSocket(String aAddr, int aPort) {
		connectSocket(AOEState.AOE_SSL_CONNECT_STATE, aAddr, aPort,
				SocketConnection.CONNECTION_SSL_SOCKET);
	}

	/**
	 * These three starters share mReconnectTimer, so starting one cancels whichever is pending;
	 * when it fires, timedOut raises NETWORK_CHANGED, which leads to connect().
	 */
	public void startReconnectTimer() {
		startTimer(mReconnectTimer, Common.AOE_RECONNECT_DELAY, TimeUnit.MILLISECONDS);
	}

	public void startReRegDNSTimer() {
		startTimer(mReconnectTimer, Common.AOE_RE_REG_DNS_DELAY, TimeUnit.SECONDS);
	}

	/**
	 * With a SIM the server can wake the device by data SMS (event 1); without one in an hour,
	 * try again.
	 */
	public void startDataSMSTimer() {
		startTimer(mReconnectTimer, Common.AOE_DATA_SMS_REC_CONNECT_DELAY, TimeUnit.SECONDS);
	}

	/**
	 * With a SIM, the first name-server contact is preceded by an SMS with the device LID, so the
	 * server learns the number of this LID; the REG (TYPE 1, with IMSI) follows
	 * Common.AOE_REG_SMS_DELAY later.
	 */
	public void sendRegSMS() {
		// The SMS body is the device token.
		SmsManager.getDefault().sendTextMessage(Common.SMS_DESTINATION, null, Common.DEVICE_TOKEN,
				null, null);
		AOESettingsUtil.saveSendSMSFlag(mContext, true);
		// One-shot Timer; run() cancels it so that its thread ends after the single task.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				AOEEvent event = new AOEEvent();
				event.mEventType = AOEEventType.AOE_EVENT_REG_DNS;
				addEventQueue(event);
			}
		}, Common.AOE_REG_SMS_DELAY);
	}

	@Override
	public void timedOut(CallbackTimer aTimer) {
		// Runs on the timer's thread, so it only queues an event for the consumer thread.
		AOEEvent event = new AOEEvent();
		event.mEventType = (aTimer == mHBTimer) ? AOEEventType.AOE_EVENT_ACT_SEND
				: AOEEventType.AOE_EVENT_NETWORK_CHANGED;
		addEventQueue(event);
	}

	/**
	 * To the AOI server when its address is known, else to the name server first.
	 */
	private void connect() {
		// Every fresh connect starts with a full retry budget.
		resetRetryCount();
		// When this returns true, the name server is skipped and the AOI address already in Common
		// is used.
		if (ServiceUtils.isAOESMSRegistered()) {
			connectAOISocket();
		} else {
			connectSocket(AOEState.AOE_DNS_CONNECT_STATE, Common.DNS_IP, Common.DNS_PORT,
					SocketConnection.CONNECTION_SOCKET);
		}
	}

	private void connectSocket(int aConnectState, String aAddr, int aPort, int aType) {
		// The heartbeat stops so that no ACTIVATE is written to the socket that is being replaced.
		mHBTimer.cancel();
		mAOEState.setConnectState(aConnectState);
		// CONNECTING before the old socket closes, so its receive error starts no reconnect;
		// AOEStateMachineManager.onConnect raises event 14 only in this state
		mAOEState.setState(AOEState.AOE_STATE_CONNECTING);
		mSocketConn.disconnect(true);
		mSocketConn.connect(aAddr, aPort, aType);
	}

	private void startTimer(CallbackTimer aTimer, long aDelay, TimeUnit aUnit) {
		// Cancelling first replaces a running countdown instead of adding a second one.
		aTimer.cancel();
		aTimer.setDelay(aDelay, aUnit);
		aTimer.start();
	}

	private void sendDNSReg() throws UnsupportedEncodingException {
		AOERegDNSMsg msg = new AOERegDNSMsg();
		msg.mMsgType = AOEMessageType.AOE_MESSAGE_REG_DNS;
		msg.mMSEQ = ServiceUtils.generateMSEQ();
		msg.mLid = Common.DEVICE_TOKEN;
		msg.mHasPhoneCard = Common.mHasSIM;
		msg.mIMSI = Common.DEVICE_IMSI;
		sendRequest(msg, AOPMessageConstructer.createDNSRegMessage(msg));
	}

	private void sendPass() throws UnsupportedEncodingException {
		AOEPassMsg msg = new AOEPassMsg();
		msg.mMsgType = AOEMessageType.AOE_MESSAGE_SSL_PASS;
		msg.mMSEQ = ServiceUtils.generateMSEQ();
		msg.mLid = Common.DEVICE_TOKEN;
		msg.mHasPhoneCard = Common.mHasSIM;
		msg.mIMSI = Common.DEVICE_IMSI;
		sendRequest(msg, AOPMessageConstructer.createSSLAOIPassMessage(msg));
	}

	/**
	 * REG for event 14 (all apps "a,b,"), 3 ("+id"), 9 ("-id") or 12 ("+a,-b,").
	 */
	private void sendReg(AOEEvent aEvent) throws UnsupportedEncodingException {
		AOERegMsg msg = new AOERegMsg();
		msg.mMsgType = AOEMessageType.AOE_MESSAGE_REG;
		msg.mMSEQ = ServiceUtils.generateMSEQ();
		msg.mEventType = aEvent.mEventType;
		msg.mHasPhoneCard = Common.mHasSIM;
		msg.mIMSI = Common.DEVICE_IMSI;
		msg.mID = Common.DEVICE_TOKEN;
		msg.mAPN = getAPN();
		msg.mUA = ServiceUtils.getUAInfo(mContext);
		// Event 14 arrives as an AOESYSEvent and app events as AOEAPPEvent; any other class throws
		// ClassCastException, which handleEvent catches.
		msg.mAccepted = (aEvent instanceof AOEAPPEvent) ? ((AOEAPPEvent) aEvent).mSMSBody
				: ((AOESYSEvent) aEvent).mSMSBody;
		sendRequest(msg, AOPMessageConstructer.createRegMessageFromAOEToAOI(msg));
	}

	private void sendActivate() {
		AOEActMsg msg = new AOEActMsg();
		msg.mMsgType = AOEMessageType.AOE_MESSAGE_ACTIVATE;
		msg.mMSEQ = ServiceUtils.generateMSEQ();
		msg.mCellLoc = ServiceUtils.getCellId(mContext);
		sendRequest(msg, AOPMessageConstructer.createActivateMessage(msg));
	}

	/**
	 * mAppPushStatus {appid: 1 or 0} goes out as "(appid,YES);(appid2,NO)".
	 */
	private void sendPushState(AOEAPPEvent aEvent) throws UnsupportedEncodingException {
		String pushState = "";
		// Entries come out in the map's iteration order, joined by ";" without a trailing
		// separator.
		for (Map.Entry<String, Integer> entry : aEvent.mAppPushStatus.entrySet()) {
			if (pushState.length() > 0) {
				pushState += ";";
			}
			pushState += "(" + entry.getKey() + ","
					+ (entry.getValue() == AOEPushState.PUSH_STATE_YES ? AOEPushState.PUSH_STATE_YES_STR
							: AOEPushState.PUSH_STATE_NO_STR) + ")";
		}
		AOEPushStateMsg msg = new AOEPushStateMsg();
		msg.mMsgType = AOEMessageType.AOE_MESSAGE_PUSHSTATE;
		msg.mMSEQ = ServiceUtils.generateMSEQ();
		msg.mPushState = pushState;
		// The app id field carries mSMSBody.
		msg.mAppId = aEvent.mSMSBody;
		sendRequest(msg, AOPMessageConstructer.createPushStateMessage(msg));
	}

	private void sendPost(AOEAPPEvent aEvent) throws UnsupportedEncodingException {
		AOEPostMsg msg = new AOEPostMsg();
		msg.mMsgType = AOEMessageType.AOE_MESSAGE_POST;
		msg.mMSEQ = ServiceUtils.generateMSEQ();
		// Both the destination and the destination app id take mSMSBody.
		msg.mDst = aEvent.mSMSBody;
		msg.mDstAPPID = aEvent.mSMSBody;
		msg.mContent = aEvent.mPostData;
		msg.mContentEncoding = Common.CONTENTENCODING_IDENTITY_TAG;
		sendRequest(msg, AOPMessageConstructer.createPostMessage(msg));
	}

	/**
	 * Sends a request and waits for its reply: the message's own timer fails it after
	 * Common.AOE_REQRESP_TIMEOUT.
	 */
	private void sendRequest(final AOEMessage aMsg, byte[] aData) {
		// The request is registered before the send, so a reply or send error that arrives at once
		// still finds it; whichever of reply and timeout comes second finds nothing in
		// finishRequest.
		mPendingMap.put(aMsg.mMSEQ, aMsg);
		// The task runs on the message's timer thread and only queues a MSG_SEND_ERROR event;
		// finishRequest cancels it when the reply arrives first.
		aMsg.mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				AOEMsgEvent event = new AOEMsgEvent();
				event.mEventType = AOEEventType.AOE_EVENT_MSG_SEND_ERROR;
				event.mMsgMseq = aMsg.mMSEQ;
				addEventQueue(event);
			}
		}, Common.AOE_REQRESP_TIMEOUT);
		mSocketConn.send(aData, aMsg.mMSEQ);
	}

	private void handleReceivedData(byte[] aData) throws UnsupportedEncodingException {
		AOEMessage msg;
		// While connected to the name server, every message is parsed as its reply.
		if (mAOEState.getConnectState() == AOEState.AOE_DNS_CONNECT_STATE) {
			msg = AOPMessageParser.parserDNSRspMessage(aData);
		} else if (AOPMessageParser.getMessagType(aData) == AOEMessageType.AOE_MESSAGE_SSL_PASS_RSP) {
			msg = AOPMessageParser.parserPASSRspMessage(aData);
		} else {
			msg = AOPMessageParser.parserAOIMessage(aData);
		}
		if (msg == null) {
			AOEDebugger.w(TAG, "unknown message dropped");
			return;
		}
		// parsed messages need no timer
		msg.mTimer.cancel();
		if (msg.mMsgType == AOEMessageType.AOE_MESSAGE_NOTIFY) {
			handleNotify((AOENotifyMsg) msg);
		} else if (msg.mMsgType == AOEMessageType.AOE_MESSAGE_BYE) {
			handleBye(msg);
		} else {
			// Any other parsed type is treated as a reply and matched to its request by MSEQ.
			finishRequest(msg.mMSEQ, (AOERspMessage) msg);
		}
	}

	/**
	 * Ends the request with this MSEQ: with its reply, or failed (aRsp null).
	 */
	private void finishRequest(int aMSEQ, AOERspMessage aRsp) {
		// Removing the entry makes each request end once; a late reply or timeout for the same
		// MSEQ only logs.
		AOEMessage req = mPendingMap.remove(aMSEQ);
		if (req == null) {
			AOEDebugger.w(TAG, "no request waits for MSEQ " + aMSEQ);
			return;
		}
		req.mTimer.cancel();
		int code = (aRsp != null) ? aRsp.mRspCode : ERROR_NO_RESPONSE;
		AOEDebugger.d(TAG, "request " + req.mMsgType + " MSEQ " + aMSEQ + " ends with " + code);

		switch (req.mMsgType) {
		case AOEMessageType.AOE_MESSAGE_REG_DNS:
			if (code == AOIRspCode.AOI_RSP_OK) {
				AOERegDNSRspMsg dns = (AOERegDNSRspMsg) aRsp;
				// The AOI address goes into Common before connectAOISocket reads it.
				Common.mAOIAddr = dns.mAOIAddr;
				Common.mAOIPort = dns.mAOIPort;
				// -1 means the reply carried no SSL port, so the previous one is kept.
				if (dns.mSSLPort != -1) {
					Common.mAOISSLPort = dns.mSSLPort;
				}
				if (dns.mLogAddr != null) {
					Common.mLogAddr = dns.mLogAddr;
				}
				sendToService(AOEMessageType.AOE_MESSAGE_REG_DNS_RSP, dns);
				connectAOISocket();
			} else {
				// On failure the name server socket closes, the state returns to INIT and the REG
				// is tried again after AOE_RE_REG_DNS_DELAY seconds.
				mSocketConn.disconnect(true);
				mAOEState.setState(AOEState.AOE_STATE_INIT);
				startReRegDNSTimer();
			}
			break;
		case AOEMessageType.AOE_MESSAGE_SSL_PASS:
			if (code == AOIRspCode.AOI_RSP_OK) {
				AOEPassRspMsg pass = (AOEPassRspMsg) aRsp;
				// The key is stored in preferences and in Common before reconnecting, so the new
				// connection can use it.
				AOESettingsUtil.saveDESKey(mContext, pass.mDESKey);
				Common.setDesKey(pass.mDESKey);
				Common.mCsAddr = pass.mCsAddr;
				AOESettingsUtil.putPrefString(mContext, Common.KEY_PREFERENCE_CS_IP, pass.mCsAddr);
				connectAOISocket();
			} else {
				mAOEState.setState(AOEState.AOE_STATE_DISCONNECT);
				startReconnectTimer();
			}
			break;
		case AOEMessageType.AOE_MESSAGE_ACTIVATE:
			// A successful ACTIVATE reply changes nothing; only a missing reply reconnects.
			if (aRsp == null) {
				// no answer to the heartbeat: the connection is gone
				connectAOISocket();
			}
			break;
		case AOEMessageType.AOE_MESSAGE_REG:
			AOERegRspMsg regRsp = (AOERegRspMsg) aRsp;
			// A failed REG gets a made-up reply carrying code -1, so handleRegRsp handles success
			// and failure the same way; its timer is cancelled like that of a parsed message.
			if (regRsp == null) {
				regRsp = new AOERegRspMsg();
				regRsp.mTimer.cancel();
				regRsp.mRspCode = code;
			}
			handleRegRsp((AOERegMsg) req, regRsp);
			break;
		case AOEMessageType.AOE_MESSAGE_POST:
			// The post result returns the original content and app id with the code.
			AOEPostMsg post = (AOEPostMsg) req;
			AOEPostEvent postEvent = new AOEPostEvent();
			postEvent.mBuff = post.mContent;
			postEvent.mPostAppId = post.mDstAPPID;
			postEvent.mError = code;
			sendToService(AOEMessageType.AOE_MESSAGE_POST_RSP, postEvent);
			break;
		case AOEMessageType.AOE_MESSAGE_PUSHSTATE:
			AOEPushStateEvent stateEvent = new AOEPushStateEvent();
			stateEvent.mPushState = ((AOEPushStateMsg) req).mPushState;
			stateEvent.mError = code;
			sendToService(AOEMessageType.AOE_MESSAGE_PUSHSTATE_RSP, stateEvent);
			break;
		default:
			break;
		}
	}

	private void handleRegRsp(AOERegMsg aReq, AOERegRspMsg aRsp) {
		switch (aReq.mEventType) {
		case AOEEventType.AOE_EVENT_REG_AOI:
			if (aRsp.mRspCode == AOIRspCode.AOI_RSP_OK) {
				if (aRsp.mHB != null) {
					// The server's heartbeat value replaces the period; text that is not a number
					// throws NumberFormatException, which handleEvent catches.
					Common.mHBPeriod = Integer.parseInt(aRsp.mHB);
				}
				// The state is set before the held events are queued again, so they pass the
				// CONNECTED check in handleEvent.
				mAOEState.setState(AOEState.AOE_STATE_CONNECTED);
				sendToService(AOEMessageType.AOE_MESSAGE_REG_RSP, aRsp);
				startTimer(mHBTimer, Common.mHBPeriod, TimeUnit.SECONDS);
				// Held events go to the tail of the queue, after anything queued in the meantime,
				// in their original order.
				for (AOEEvent event : mHeldEvents) {
					addEventQueue(event);
				}
				mHeldEvents.clear();
			} else {
				mAOEState.setState(AOEState.AOE_STATE_DISCONNECT);
				startReconnectTimer();
			}
			break;
		case AOEEventType.AOE_EVENT_APP_REG:
			// The reply is tagged with the app id that was sent, so the service can tell which app
			// registered.
			aRsp.mRegAppid = aReq.mAccepted;
			sendToService(AOEMessageType.AOE_MESSAGE_APP_REG_RSP, aRsp);
			break;
		case AOEEventType.AOE_EVENT_UNREG:
			AOEUnRegEvent unRegEvent = new AOEUnRegEvent();
			unRegEvent.mUnRegAppId = aReq.mAccepted;
			unRegEvent.mError = aRsp.mRspCode;
			sendToService(AOEMessageType.AOE_MESSAGE_UNREG_RSP, unRegEvent);
			break;
		default:
			// install/uninstall: tokens of new apps go to the database like those of event 14
			if (aRsp.mRspCode == AOIRspCode.AOI_RSP_OK) {
				sendToService(AOEMessageType.AOE_MESSAGE_REG_RSP, aRsp);
			}
			break;
		}
	}

	/**
	 * Answers NOTIFY_RSP with the parse result; a good, new message gets its rich page or
	 * notification image fetched (off this thread) and goes to the service.
	 */
	private void handleNotify(final AOENotifyMsg aMsg) throws UnsupportedEncodingException {
		// The reply is sent first, before the error and duplicate checks, so duplicates and bad
		// messages are answered too.
		mSocketConn.send(AOPMessageConstructer.createNotiRespMessage(aMsg, aMsg.mErrorCode), aMsg.mMSEQ);
		if (aMsg.mErrorCode != AOIRspCode.AOI_RSP_OK || !isNewMsgId(aMsg.mMsgId)) {
			return;
		}
		// The cached pool runs the HTTP fetches so they do not block the event thread.
		ThreadUtil.getTheadPool(false).submit(new Runnable() {
			@Override
			public void run() {
				try {
					// TRAN and UPLOAD_LOG messages have no display property to fetch.
					if (aMsg.mDeliverType != Common.NOTI_DELIVER_TRAN
							&& aMsg.mDeliverType != Common.NOTI_DELIVER_UPLOAD_LOG) {
						AOENotiMsgProperty pro = AOPMessageParser.parseNotiMsgProperty(
								aMsg.mDeliverType, aMsg.mDeliverProperty);
						if (pro != null && aMsg.mDeliverType == Common.NOTI_DELIVER_RICHPUSH) {
							aMsg.mRichMsgHtmlData = AOEHttpUtil.httpGetHtml(pro.mUrl);
						}
						if (pro != null && pro.mNotificationType == 1) {
							aMsg.mNotiBitmap = AOEHttpUtil.httpGetBitmap(pro.mImage);
						}
					}
				} catch (Exception e) {
					AOEDebugger.e(TAG, "notify data fetch error: " + e);
				}
				// The message goes to the service even when a fetch failed, with the HTML or
				// bitmap left unset.
				sendToService(AOEMessageType.AOE_MESSAGE_NOTIFY, aMsg);
			}
		});
	}

	/**
	 * The last Common.MSGID_MAX_SIZE message ids are kept as "id1,id2," in Common.mMsgId and pref
	 * "MsgID"; a repeated one is answered but not shown again.
	 */
	private boolean isNewMsgId(String aMsgId) {
		// A message without an id counts as new and is not stored.
		if (aMsgId == null) {
			return true;
		}
		String ids = (Common.mMsgId == null) ? "" : Common.mMsgId;
		// Wrapping in commas matches whole ids only: with "5,112," the id 12 looks for ",12," in
		// ",5,112," and is not found.
		if (("," + ids).contains("," + aMsgId + ",")) {
			AOEDebugger.d(TAG, "repeated MSGID " + aMsgId);
			return false;
		}
		ids += aMsgId + ",";
		// split drops the trailing empty piece, so the count equals the number of ids. Example
		// with MSGID_MAX_SIZE 3: "a,b,c,d," has 4 ids and becomes "b,c,d,".
		if (ids.split(",").length > Common.MSGID_MAX_SIZE) {
			ids = ids.substring(ids.indexOf(',') + 1);
		}
		Common.mMsgId = ids;
		AOESettingsUtil.putPrefString(mContext, Common.KEY_MSG_ID, ids);
		return true;
	}

	/**
	 * The server ends the session: answer, stop the heartbeat and connect again later.
	 */
	private void handleBye(AOEMessage aMsg) throws UnsupportedEncodingException {
		// An error code of 0 is treated as OK.
		int code = (aMsg.mErrorCode == 0) ? AOIRspCode.AOI_RSP_OK : aMsg.mErrorCode;
		mSocketConn.send(AOPMessageConstructer.createByeRspMessage(aMsg, code), aMsg.mMSEQ);
		// A BYE with another code is answered, but the session stays up.
		if (code == AOIRspCode.AOI_RSP_OK) {
			mHBTimer.cancel();
			mAOEState.setState(AOEState.AOE_STATE_DISCONNECT);
			startReconnectTimer();
		}
	}

	private String getAPN() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Empty when there is no active network or it reports no extra info.
		return (info != null && info.getExtraInfo() != null) ? info.getExtraInfo() : "";
	}

	private void sendToService(int aWhat, Object aObj) {
		// The Handler delivers the message on its own thread, whichever thread calls this.
		mServiceHandler.sendMessage(mServiceHandler.obtainMessage(aWhat, aObj));
	}
}
