/*
 * Runs a worker thread that drains the event queue owned by AOEEventHandleCenter, and also
 * receives the socket callbacks. It turns connect results, send failures, received bytes and
 * receive errors into queued events or into reconnect and timer actions. The AOEState object is
 * shared with the handle center and holds both the overall state and the current connect phase
 * (DNS, SSL or AOI), which decides what each callback does. Other threads feed events in through
 * StateMachineHandler. mReceivedData carries the bytes of an incomplete frame from one read to the
 * next.
 */
package com.cmcc.aoe.statemachine;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cmcc.aoe.data.AOEEventType;
import com.cmcc.aoe.data.AOEState;
import com.cmcc.aoe.data.Common;
import com.cmcc.aoe.debugger.AOEDebugger;
import com.cmcc.aoe.event.AOEAPPEvent;
import com.cmcc.aoe.event.AOEEvent;
import com.cmcc.aoe.event.AOEMsgEvent;
import com.cmcc.aoe.service.ServiceUtils;
import com.cmcc.aoe.socket.ISocketMessageHandler;
import com.cmcc.aoe.socket.SocketConnection;
import com.cmcc.aoe.statemachine.message.AOPMessageParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AOEStateMachineManager extends Thread implements ISocketMessageHandler
{
	/**
	 * 核心类，接受，处理队列事件
	 */
	private AOEEventHandleCenter mHandleCenter;
	/**
	 * Built with this object as its handler, so its connect, send and receive results come back to
	 * the callbacks below.
	 */
	private SocketConnection mSocketConn;
	private AOEState mAOEState;
	/**
	 * Only stored and passed on to the handle center; nothing in this class sends to it.
	 */
	private Handler mHandler = null;
	/**
	 * 接收到的存储的数据包对象
	 */
	private byte[] mReceivedData;
	/**
	 * Used only for the SIM card and network availability checks.
	 */
	private Context mContext;
	/**
	 * 其他应用线程回送过来的消息队列
	 */
	private StateMachineHandler mSMHandler = null;
	
	/**
	 * Holds the manager through a WeakReference so that pending messages do not keep it alive. Its
	 * no-argument Handler constructor binds it to the Looper of the thread that builds the
	 * manager.
	 */
	public static class StateMachineHandler extends Handler
	{
		WeakReference<AOEStateMachineManager> mWRStateMachine;
		StateMachineHandler(AOEStateMachineManager aStateMachine)
		{
			mWRStateMachine = new WeakReference<AOEStateMachineManager>(aStateMachine);
		}
		public void handleMessage(Message msg)
		{
			AOEStateMachineManager stateMachine = mWRStateMachine.get();
			// A message with a null obj is dropped. Any non-null obj must be an AOEEvent, or the
			// cast throws ClassCastException.
			if( msg.obj != null )
			{
				stateMachine.mHandleCenter.addEventQueue((AOEEvent) msg.obj);
			}
		}
		
	}
	
	public AOEStateMachineManager(Handler aHandler,Context aContext)
	{
		// The state is created before the socket and the handle center, and both receive that same
		// instance, so a state change on either side is seen by this class.
		mSMHandler = new StateMachineHandler(this);
		mHandler = aHandler;
		mContext = aContext;
		mAOEState = new AOEState();
		mSocketConn = new SocketConnection(this,aContext);
		mHandleCenter = new AOEEventHandleCenter(mAOEState,mSocketConn,aContext,mHandler);
		mHandleCenter.resetRetryCount();
	}
	/**
	 * Loops forever with no exit. When the queue has items, it hands them to the handle center.
	 * When the queue is empty, it sleeps on the list's monitor until something notifies it.
	 */
	@Override
	public void run()
	{
		while(true)
		{
			ArrayList<AOEEvent> eventQueue = mHandleCenter.getEventQueue();
			if( eventQueue.size() > 0 )
			{
				AOEDebugger.v("AOESTATEMACHINE", "handle event start");
				mHandleCenter.handleEvent();
			}
			else
			{
				/**
				 * 队列事件没有事件的时候，引起线程等待
				 */
				synchronized (eventQueue) {
					try {
						AOEDebugger.v("AOESTATEMACHINE", "thread wait");
						// Emptiness is checked again under the lock, so the thread does not wait
						// on a list that was filled after the unlocked size test.
						if (eventQueue.isEmpty()) eventQueue.wait();
					} catch (InterruptedException e) {
						// An interrupt is only logged and the loop keeps going, so interrupting
						// the thread does not stop it.
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onConnect(String aDestAddr, int aPort, int aType,
			int aError) {
		AOEDebugger.v("AOESTATEMACHINE", "onConnect start");
		AOEDebugger.d("AOESTATEMACHINE", "aError = " + String.valueOf(aError));
		AOEDebugger.d("AOESTATEMACHINE", "aDestAddr = " + aDestAddr);
		AOEDebugger.d("AOESTATEMACHINE", "aDestAddr = " + aPort);
		AOEDebugger.d("AOESTATEMACHINE", "aType = " + aType);
		if( aError == SocketConnection.SOCKET_ERROR_NONE )
		{
			AOEDebugger.d("AOE", "CONNECT SUCCESS");
			// Any successful connect restores the full retry budget before the next step is chosen
			// by connect phase.
			mHandleCenter.setConnectRetryCount(Common.AOE_CONNECT_RETRY_MAX);
			int mConnectState = mAOEState.getConnectState();
			/**
			 * 连接DNS服务器成功
			 */
			if( mConnectState == AOEState.AOE_DNS_CONNECT_STATE )
			{
				/**
				 * 1、终端拥有SIM卡	2、代表之前没有发送过数据短信
				 */
				if( ServiceUtils.hasSIMCard(mContext) && !Common.mSendSmsFlag )
				{
					/**
					 * 如果有SIM卡的情况下,发送注册短信
					 */
					mHandleCenter.sendRegSMS();
				}
				else
				{
					AOEEvent event = new AOEEvent();
					event.mEventType = AOEEventType.AOE_EVENT_REG_DNS;
					mHandleCenter.addEventQueue(event);
				}
			}
			else if( mConnectState == AOEState.AOE_SSL_CONNECT_STATE )
			{
				/**
				 * 连接SSL通道成功
				 */
				AOEEvent event = new AOEEvent();
				event.mEventType = AOEEventType.AOE_EVENT_REQUEST_DES_KEY;
				mHandleCenter.addEventQueue(event);
			}
			else if( mConnectState == AOEState.AOE_AOI_CONNECT_STATE )
			{
				/**
				 * 连接AOI服务器成功
				 */
				mAOEState.setConnectFlag(false);
				if( mAOEState.getState() == AOEState.AOE_STATE_CONNECTING )
				{
					AOEAPPEvent aoeEvent = new AOEAPPEvent();
					aoeEvent.mEventType = AOEEventType.AOE_EVENT_REG_AOI;
					aoeEvent.mSMSBody = Common.mAppidString;
					mHandleCenter.addEventQueue(aoeEvent);
				}
			}
		}
		else
		{
			AOEDebugger.d("AOE","CONNECT FAILED");
			if( ServiceUtils.isNetworkAvailable(mContext) )
			{
				mAOEState.setState(AOEState.AOE_STATE_CONNECT_TIMEOUT);
				// Worked example with a maximum of 3: the first failure leaves 2 and reconnects,
				// the second leaves 1 and reconnects, and the third leaves 0 and falls back.
				int retryCount = mHandleCenter.getConnectRetryCount();
				retryCount--;
				mHandleCenter.setConnectRetryCount(retryCount);
				if( mHandleCenter.getConnectRetryCount() > 0 )
				{
					// The state becomes CONNECTING and the old socket is closed before the same
					// address, port and type are tried again.
					mAOEState.setState(AOEState.AOE_STATE_CONNECTING);
					mSocketConn.disconnect(true);
					mSocketConn.connect(aDestAddr, aPort, aType);
				}
				else
				{
					// When AOI retries run out, a device with a SIM waits on the data SMS timer.
					// Without a SIM, it falls back to SSL if a CS address is known, or to the
					// reconnect timer otherwise.
					if( mAOEState.getConnectState() == AOEState.AOE_AOI_CONNECT_STATE )
					{
						AOEDebugger.e("AOE", "CONNECT AOI FAILED");
						mAOEState.setState(AOEState.AOE_STATE_DISCONNECT);
						if( ServiceUtils.hasSIMCard(mContext) )
						{
							mHandleCenter.startDataSMSTimer();
						}
						else
						{
							/**
							 * 判断从服务器端是否已经发送了CS地址
							 */
							if( ServiceUtils.isCsAddrExist() )
							{
								// The phase is set to SSL first, so a successful connect lands in
								// the SSL branch above and requests the DES key.
								mAOEState.setConnectState(AOEState.AOE_SSL_CONNECT_STATE);
								mHandleCenter.connectSSLSocket(Common.mAOIAddr, Common.mAOISSLPort);
							}
							else
								mHandleCenter.startReconnectTimer();
						}
					}
					else
					{
						// When DNS or SSL retries run out, the state returns to INIT. Only the DNS
						// case also starts a re-registration timer.
						if( mAOEState.getConnectState() == AOEState.AOE_DNS_CONNECT_STATE )
						{
							AOEDebugger.e("AOE", "CONNECT DNS FAILED");
							mHandleCenter.startReRegDNSTimer();
						}
						else if( mAOEState.getConnectState() == AOEState.AOE_SSL_CONNECT_STATE )
						{
							AOEDebugger.e("AOE","CONNECT SSL FAILED");
						}
						mHandleCenter.resetRetryCount();
						mAOEState.setState(AOEState.AOE_STATE_INIT);
					}
					// Every exhausted path leaves the counter at the maximum for the next connect.
					mHandleCenter.setConnectRetryCount(Common.AOE_CONNECT_RETRY_MAX);
				}
			}
			else
			{
				// With no network there are no retries. The connect flag is set, the state becomes
				// NO_NETWORK and the reconnect timer takes over.
				mHandleCenter.resetRetryCount();
				mAOEState.setConnectFlag(true);
				mAOEState.setState(AOEState.AOE_STATE_NO_NETWORK);
				mHandleCenter.startReconnectTimer();
			}
		}
		AOEDebugger.v("AOESTATEMACHINE", "onConnect end");
	}

	@Override
	public void onSend(byte[] aData, int aMseq, int aError) {
		AOEDebugger.d("AOESTATEMACHINE","onSend aError = " + String.valueOf(aError));
		// Successful sends are ignored. A failure is queued with its payload and sequence number.
		if( aError != SocketConnection.SOCKET_ERROR_NONE )
		{
			AOEMsgEvent aoeEvent = new AOEMsgEvent();
			aoeEvent.mEventType = AOEEventType.AOE_EVENT_MSG_SEND_ERROR;
			aoeEvent.mMsgContent = aData;
			aoeEvent.mMsgMseq = aMseq;
			mHandleCenter.addEventQueue(aoeEvent);
		}
	}

	/**
	 * Synchronized because it reads and writes mReceivedData and calls itself. In the DNS phase
	 * each read is queued as-is. In other phases, the buffered remainder and the new bytes are
	 * joined and cut into frames using the length from the header.
	 */
	@Override
	public synchronized void onReceivedData(byte[] aData) {
		AOEDebugger.d("AOESTATEMACHINE","onReceivedData start");
		if( aData != null )
		{
			
			byte[] mPackContent = null;
			if( mAOEState.getConnectState() == AOEState.AOE_DNS_CONNECT_STATE )
			{
				AOEMsgEvent aoeEvent = new AOEMsgEvent();
				aoeEvent.mEventType = AOEEventType.AOE_EVENT_MSG_RECEIVED;
				aoeEvent.mMsgContent = aData;
				mHandleCenter.addEventQueue(aoeEvent);
				// The DNS path leaves mReceivedData untouched.
				return;
			}
			else
			{
				if( mReceivedData != null && mReceivedData.length > 0 )
				{
					// Example: with 5 bytes buffered and 7 new bytes, the combined buffer is 12
					// bytes long.
					mPackContent = new byte[mReceivedData.length + aData.length];
					System.arraycopy(mReceivedData, 0, mPackContent, 0, mReceivedData.length);
					System.arraycopy(aData, 0, mPackContent, mReceivedData.length, aData.length);
				}
				else
				{
					mPackContent = new byte[aData.length];
					System.arraycopy(aData, 0, mPackContent, 0, aData.length);
				}			
				/**
				 * 检查接收到的数据包长度与数据包定义的长度是否一致
				 */
				int mMsgLength = AOPMessageParser.parseMsgLength(mPackContent);
				AOEDebugger.d("AOESTATEMACHINE","MESSAGE LEN:" + mMsgLength);
				AOEDebugger.d("AOESTATEMACHINE","RECEIVERD TOTAL DATA LENGTH:" + mPackContent.length);
				/**
				 * 数据包包头中定义的长度无效时，丢弃缓存的数据
				 */
				if( mMsgLength < 0 || mMsgLength > Integer.MAX_VALUE - Common.MSG_HEADER_LEN )
				{
					mReceivedData = null;
					return;
				}
				/**
				 * 接收到的数据长度等于数据包包头中定义的数据包长度
				 */
				if( mPackContent.length ==  (mMsgLength + Common.MSG_HEADER_LEN) )
				{
					/**
					 * 构造消息事件，并加入到消息队列
					 */
					AOEMsgEvent aoeEvent = new AOEMsgEvent();
					aoeEvent.mEventType = AOEEventType.AOE_EVENT_MSG_RECEIVED;
					aoeEvent.mMsgContent = mPackContent;
					mHandleCenter.addEventQueue(aoeEvent);
					/**
					 * 完成后，清空存储缓存数据包对象
					 */
					mReceivedData = null;
				}
				/**
				 * 接收到的数据包长度大于数据包中定义的数据包长度
				 */
				else if( mPackContent.length > (mMsgLength + Common.MSG_HEADER_LEN) )
				{
					// Splits off one frame: declared 20 with 40 buffered queues 32 bytes and keeps
					// 8. The first frame is queued, then the rest is handled like a new read.
					byte[] mFirstPackContent = new byte[mMsgLength+Common.MSG_HEADER_LEN];
					byte[] mSecPackContent = new byte[mPackContent.length-mFirstPackContent.length];
					System.arraycopy(mPackContent, 0, mFirstPackContent, 0, mMsgLength+Common.MSG_HEADER_LEN);
					System.arraycopy(mPackContent, mFirstPackContent.length, mSecPackContent, 0,
							mPackContent.length-mFirstPackContent.length);
					mReceivedData = null;
					AOEMsgEvent aoeEvent = new AOEMsgEvent();
					aoeEvent.mEventType = AOEEventType.AOE_EVENT_MSG_RECEIVED;
					aoeEvent.mMsgContent = mFirstPackContent;
					mHandleCenter.addEventQueue(aoeEvent);
					// The remainder is handled with mReceivedData already null, so it starts a
					// fresh frame. Each extra frame in one read adds one call level.
					onReceivedData(mSecPackContent);
				}
				/**
				 * 接收到的数据包长度小于数据包中定义的数据包长度，需要等待后面的数据来补全
				 */
				else
				{
					// A short frame is kept until later reads fill it.
					mReceivedData = mPackContent;
				}
			}
		}
		AOEDebugger.d("AOESTATEMACHINE", "onReceivedData end");
	}

	@Override
	public void onReceiveError() {
		AOEDebugger.d("AOESTATEMACHINE","onReceiveError start");
		// With a network, it reconnects only when the phase is AOI and the state is CONNECTED.
		// Without a network, it always goes to NO_NETWORK, but starts the reconnect timer only in
		// the AOI phase.
		if( ServiceUtils.isNetworkAvailable(mContext) )
		{
			if( mAOEState.getConnectState() == AOEState.AOE_AOI_CONNECT_STATE )
			{
				if( mAOEState.getState() == AOEState.AOE_STATE_CONNECTED )
					mHandleCenter.connectAOISocket();
			}
		}
		else
		{
			mHandleCenter.resetRetryCount();
			mAOEState.setState(AOEState.AOE_STATE_NO_NETWORK);
			if( mAOEState.getConnectState() == AOEState.AOE_AOI_CONNECT_STATE )
				mHandleCenter.startReconnectTimer();
		}
	}
	/**
	 * 获取状态机线程队列Handler
	 * @return 队列Handler
	 */
	public StateMachineHandler getmSMHandler() {
		// An AOEEvent sent as msg.obj through this handler ends up in the queue that run drains.
		return mSMHandler;
	}
	/**
	 * 判断状态机是否处在初始化状态
	 * @return 处在初始化状态返回true，否则返回false
	 */
	public boolean isInitState()
	{
		boolean ret = false;
		if( mAOEState.getState() == AOEState.AOE_STATE_INIT )
			ret = true;
		return ret;
	}
	
}
