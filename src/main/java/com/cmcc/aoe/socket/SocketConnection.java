/*
 * Runs a worker thread that handles socket connect, send and received-data events one at a time
 * from a shared queue. connect, send and the receiver's onReceiveData only add an event under the
 * queue's lock and notify. run peeks at the head, handles it outside the lock, reports the result
 * to the ISocketMessageHandler, and then removes that event. A connect opens a plain or TLS socket
 * and starts a SocketReceiver, whose bytes come back into the queue as events. disconnect and
 * cancel act at once on the caller's thread: disconnect tears down the socket and clears the
 * queue, and cancel ends the loop.
 */
package com.cmcc.aoe.socket;

import android.content.Context;

import com.cmcc.aoe.data.DataConvert;
import com.cmcc.aoe.debugger.AOEDebugger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The thread starts from the constructor, so callers never call start, and the handler's
 * onConnect, onSend and onReceivedData run on this thread in queue order.
 */
public class SocketConnection extends Thread implements
		ISocketReceiverCallback {
	public SocketConnection(ISocketMessageHandler aCallback, Context context) {
		super();
		this.mCallback = aCallback;
		this.mContext = context;
		// Both fields are assigned before start, and the queue and flag initializers have already
		// run, so run sees a fully set-up object.
		this.start();
	}

	private static final String TAG = "AOESOCKET";

	// Socket Connection Type
	public static final int CONNECTION_SOCKET = 0x00000001;
	/**
	 * realConnect compares these by equality, not as bit flags, so a type of 0x00000011 is
	 * reported as SOCKET_ERROR_NOT_SUPPORTED_CONNECTION.
	 */
	public static final int CONNECTION_SSL_SOCKET = 0x00000010;

	// Socket Error Code
	public static final int SOCKET_ERROR_NONE = 0x00001000;
	/**
	 * These codes reach the handler through onConnect and onSend, and SOCKET_ERROR_NONE means
	 * success.
	 */
	public static final int SOCKET_ERROR_UNKNOWN_HOST = 0x00001001;
	public static final int SOCKET_ERROR_IO = 0x00001002;
	public static final int SOCKET_ERROR_NOT_SUPPORTED_CONNECTION = 0x00001003;
	public static final int SOCKET_ERROR_ALREADY_CONNECTED = 0x00001004;
	public static final int SOCKET_ERROR_NOT_CONNECT = 0x00001005;
	public static final int SOCKET_ERROR_ACCESS_DENIED = 0x00001006;
	public static final int SOCKET_ERROR_UNKNOWN = 0x00001007;

	// SSL Socket Error Code
	public static final int SSL_SOCKET_ERROR_KEY_MANAGMENT = 0x00001008;
	public static final int SSL_SOCKET_ERROR_NO_ALGORITHM = 0x00001009;
	public static final int SSL_SOCKET_ERROR_KEYSTORE = 0x0000100a;
	public static final int SSL_SOCKET_ERROR_CERTIFICATE = 0x0000100b;
	public static final int SSL_SOCKET_ERROR_UNRECOVERABLE_KEY = 0x0000100c;
	public static final int SSL_SOCKET_ERROR_IO = 0x0000100d;

	// Socket Thread Event Code
	private static final int SOCKET_REQUEST_CONNECT = 0x10000000;
	private static final int SOCKET_REQUEST_SEND = 0x10000001;
	private static final int SOCKET_REQUEST_RECIEVED_DATA = 0x10000002;

	// Request Paramator Key
	private static final String REQUEST_PARAM_KEY_CONNECT_ADDR = "addr";
	private static final String REQUEST_PARAM_KEY_CONNECT_PORT = "port";
	private static final String REQUEST_PARAM_KEY_CONNECT_TYPE = "type";
	private static final String REQUEST_PARAM_KEY_SEND_DATA = "data";
	private static final String REQUEST_PARAM_KEY_SEND_MSEQ = "mseq";
	/**
	 * This is the same key string as REQUEST_PARAM_KEY_SEND_DATA, which works because each event
	 * carries only one kind of payload.
	 */
	private static final String REQUEST_PARAM_KEY_RECIEVED_DATA_DATA = "data";

	// Socket Variables
	private Socket mSocket = null;
	private OutputStream mSendStream = null;
	private SocketReceiver mReciever = null;
	/**
	 * Guarded by its own monitor rather than by this, and also the wait/notify object that run
	 * sleeps on when it is empty.
	 */
	private ArrayList<SocketConnectionEvent> mEventQueue = 
	    new ArrayList<SocketConnectionEvent>();
	private ISocketMessageHandler mCallback = null;
	/**
	 * Read by run without the queue lock in the loop condition, so volatile makes a cancel on
	 * another thread visible.
	 */
	private volatile Boolean mCancelled = false;
	private Context mContext;

	// Set Socket Connection Time-Out millisecond
	private static final int SOCKET_CONNECT_TIME_OUT = 30000;

	/**
	 * SSLSocket Properties
	 */
	private static final String PROTOCAOL = "TLS";
	// client key store
	private static final String KEYSTORE_NAME = "users_key.keystore";
	private static final String KEYSTORE_ALGORITHM = "X509";
	private static final String KEYSTORE_PASSWORD = "keystore_password";
	private static final String KEYSTORE_TYPE = "BKS";
	// trust store
	private static final String BKS_NAME = "users_trust.bks";
	private static final String BKS_ALGORITHM = "X509";
	private static final String BKS_PASSWORD = "keystore_password";
	private static final String BKS_TYPE = "BKS";

	/**
	 * Socket Connection Event class
	 */
	class SocketConnectionEvent {
		public SocketConnectionEvent() {
			super();
		}

		/**
		 * mType is one of the SOCKET_REQUEST_* codes, and mParam holds boxed values under the
		 * REQUEST_PARAM_KEY_* keys, which run casts back to String, Integer or byte[].
		 */
		public int mType;
		public HashMap<String, Object> mParam = 
		    new HashMap<String, Object>();
	}

	/**
	 * Socket Connection API
	 */
	public synchronized void connect(String aAddress, int aPort, int aType) {
		AOEDebugger.d(TAG, "[connect] Address:" + aAddress + " Port:" + aPort
		        + " Type:" + aType);
		
		SocketConnectionEvent event = new SocketConnectionEvent();
		event.mType = SOCKET_REQUEST_CONNECT;
		event.mParam.put(REQUEST_PARAM_KEY_CONNECT_ADDR, aAddress);
		event.mParam.put(REQUEST_PARAM_KEY_CONNECT_PORT, aPort);
		event.mParam.put(REQUEST_PARAM_KEY_CONNECT_TYPE, aType);
		synchronized (mEventQueue) {
			mEventQueue.add(event);
			mEventQueue.notify();
		}
		
	}

	/**
	 * Acts directly on the caller's thread instead of through the queue, and clears every pending
	 * event, so queued sends get no onSend callback.
	 */
	public synchronized void disconnect(boolean aAbort) {
		AOEDebugger.d(TAG, "[disconnect]");
		if (mSendStream != null) {
			try {
				mSendStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			mSendStream = null;
		}
		if (mReciever != null) {
			// Cancelling the receiver closes its input stream, which ends its blocking read with
			// an IOException, so the receiver then reports onReceiveError through this object.
			mReciever.cancel();
			mReciever = null;
		}
		if (mSocket != null) {
			if (mSocket.isConnected()) {
				try {
					// aAbort=true sets linger to 0, so close drops any unsent bytes and returns at
					// once. aAbort=false lets close block for up to 60 seconds while pending data
					// drains.
					if (aAbort) {
						mSocket.setSoLinger(true, 0);
					} else {
						mSocket.setSoLinger(true, 60)	;
					}
					mSocket.shutdownInput();
					mSocket.shutdownOutput();
					mSocket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Cleared even when the socket was never connected, so the next connectSocket builds a
			// new Socket.
			mSocket = null;
		}
		synchronized (mEventQueue) { mEventQueue.clear(); }
	}

	/**
	 * Queues the array reference itself, and aMSeq is handed back unchanged in onSend so the
	 * caller can match results to requests.
	 */
	public synchronized void send(byte[] aData, int aMSeq) {
		AOEDebugger.d(TAG, "[send]");
		SocketConnectionEvent event = new SocketConnectionEvent();
		event.mType = SOCKET_REQUEST_SEND;
		event.mParam.put(REQUEST_PARAM_KEY_SEND_DATA, aData);
		event.mParam.put(REQUEST_PARAM_KEY_SEND_MSEQ, aMSeq);
		synchronized (mEventQueue) {
			mEventQueue.add(event);
			mEventQueue.notify();
		}
	}

	/**
	 * Wakes run so it leaves its loop after any event in progress, and the socket is left as is.
	 */
	public synchronized void cancel() {
		AOEDebugger.d(TAG, "[cancel]");
		synchronized (mEventQueue) {
			mEventQueue.clear();
			mCancelled = true;
			mEventQueue.notify();
		}
	}

	private int connectSocket(SocketConnectionEvent aEvent) {
		int error = SOCKET_ERROR_NONE;
		// A closed Socket (a failed connect closes it) is replaced. A connected one is rejected.
		if (mSocket == null || mSocket.isClosed()) {
			// Create Socket Object
			mSocket = new Socket();
		} else {
			// A socket that is neither closed nor connected is reused as it is for the connect
			// below.
			if (mSocket.isConnected()) {
				error = SOCKET_ERROR_ALREADY_CONNECTED;
			}
		}

		if (error == SOCKET_ERROR_NONE) {
			InetSocketAddress socketAddress;
			try {
				String addr = (String) aEvent.mParam
						.get(REQUEST_PARAM_KEY_CONNECT_ADDR);
				int port = (Integer) aEvent.mParam
						.get(REQUEST_PARAM_KEY_CONNECT_PORT);
				socketAddress = new InetSocketAddress(addr, port);
				mSocket.connect(socketAddress, SOCKET_CONNECT_TIME_OUT);
				mSendStream = mSocket.getOutputStream();
				// SocketReceiver starts its thread in its constructor, so received data can be
				// queued before onConnect has been delivered.
				mReciever = new SocketReceiver(this, mSocket.getInputStream());
			} catch (UnknownHostException e) {
				error = SOCKET_ERROR_UNKNOWN_HOST;
				AOEDebugger.e(TAG, "[connectSocket] UnknownHostException e: "
						+ e.getMessage());
			} catch (IOException e) {
				error = SOCKET_ERROR_IO;
				AOEDebugger.e(TAG, "[connectSocket] IOException e: "
						+ e.getMessage());
			} catch (SecurityException e) {
				error = SOCKET_ERROR_ACCESS_DENIED;
				AOEDebugger.e(TAG, "[connectSocket] SecurityException e: "
						+ e.getMessage());
			} catch (Exception e) {
				error = SOCKET_ERROR_UNKNOWN;
			}
		}

		return error;
	}

	/**
	 * Unlike connectSocket, this always replaces mSocket with the factory's socket, and it builds
	 * a new SSL factory on each call.
	 */
	private int connectSSL(SocketConnectionEvent aEvent) {
		int error = SOCKET_ERROR_NONE;
		if (mSocket != null) {
			if (mSocket.isConnected()) {
				error = SOCKET_ERROR_ALREADY_CONNECTED;
			}
		}

		if (error == SOCKET_ERROR_NONE) {
			SSLSocketFactory factory = null;
			try {
				factory = this.getSSLSocketFactory(mContext);
			} catch (KeyManagementException ex) {
				AOEDebugger.e(TAG, "connect error:" + ex.toString());
				error = SSL_SOCKET_ERROR_KEY_MANAGMENT;
			} catch (NoSuchAlgorithmException ex) {
				AOEDebugger.e(TAG, "connect error:" + ex.toString());
				error = SSL_SOCKET_ERROR_NO_ALGORITHM;
			} catch (KeyStoreException ex) {
				AOEDebugger.e(TAG, "connect error:" + ex.toString());
				error = SSL_SOCKET_ERROR_KEYSTORE;
			} catch (CertificateException ex) {
				AOEDebugger.e(TAG, "connect error:" + ex.toString());
				error = SSL_SOCKET_ERROR_CERTIFICATE;
			} catch (UnrecoverableKeyException ex) {
				AOEDebugger.e(TAG, "connect error:" + ex.toString());
				error = SSL_SOCKET_ERROR_UNRECOVERABLE_KEY;
			} catch (IOException ex) {
				AOEDebugger.e(TAG, "connect error:" + ex.toString());
				error = SSL_SOCKET_ERROR_IO;
			}

			// Keep the SSL setup error instead of failing on a missing factory
			if (error == SOCKET_ERROR_NONE) {
				try {
					String addr = (String) aEvent.mParam
							.get(REQUEST_PARAM_KEY_CONNECT_ADDR);
					int port = (Integer) aEvent.mParam
							.get(REQUEST_PARAM_KEY_CONNECT_PORT);
					// This overload both resolves and connects the host, and a failure is mapped
					// to the plain SOCKET_ERROR_* codes rather than the SSL_* ones.
					mSocket = factory.createSocket(addr, port);
					mSendStream = mSocket.getOutputStream();
					mReciever = new SocketReceiver(this, mSocket.getInputStream());
				} catch (UnknownHostException ex) {
					AOEDebugger.e(TAG, "connect error:" + ex.toString());
					error = SOCKET_ERROR_UNKNOWN_HOST;
				} catch (IOException ex) {
					AOEDebugger.e(TAG, "connect error:" + ex.toString());
					error = SOCKET_ERROR_IO;
				} catch (SecurityException ex) {
					AOEDebugger.e(TAG, "connect error:" + ex.toString());
					error = SOCKET_ERROR_ACCESS_DENIED;
				} catch (Exception ex) {
					AOEDebugger.e(TAG, "connect error:" + ex.toString());
					error = SOCKET_ERROR_UNKNOWN;
				}
			}
		}

		return error;
	}

	/**
	 * Selects the connector by type, so CONNECTION_SSL_SOCKET (0x10) goes to connectSSL and any
	 * event that is not a connect request is refused as unsupported.
	 */
	private int realConnect(SocketConnectionEvent event) {
		int error = SOCKET_ERROR_NONE;

		if (event.mType == SOCKET_REQUEST_CONNECT) {
			int type = (Integer) event.mParam.get(REQUEST_PARAM_KEY_CONNECT_TYPE);
			if (type == CONNECTION_SOCKET) {
				error = connectSocket(event);
			} else if (type == CONNECTION_SSL_SOCKET) {
				error = connectSSL(event);
			} else {
				error = SOCKET_ERROR_NOT_SUPPORTED_CONNECTION;
			}
		} else {
			error = SOCKET_ERROR_NOT_SUPPORTED_CONNECTION;
		}

		return error;
	}

	@Override
	public void run() {
		AOEDebugger.d(TAG, "[run]");
		while (!mCancelled) {
			int eventCount;
			SocketConnectionEvent event = null;
			synchronized (mEventQueue) {
				eventCount = mEventQueue.size();
				if (eventCount > 0) event = mEventQueue.get(0);
			}
			AOEDebugger.d(TAG, "[run] eventCount:" + eventCount);
			if (eventCount > 0) {
				int error = SOCKET_ERROR_NONE;
				byte[] data = null;
				// No default case, so an event of any other type is just removed.
				switch (event.mType) {
				case SOCKET_REQUEST_CONNECT:
					error = realConnect(event);
					if (mCallback != null) {
						String addr = (String) event.mParam
								.get(REQUEST_PARAM_KEY_CONNECT_ADDR);
						int port = (Integer) event.mParam
								.get(REQUEST_PARAM_KEY_CONNECT_PORT);
						int type = (Integer) event.mParam
								.get(REQUEST_PARAM_KEY_CONNECT_TYPE);
						// Called on failure too, with the error code, so the handler learns every
						// connect outcome.
						mCallback.onConnect(addr, port, type, error);
					}
					AOEDebugger.d(TAG, "[run] event:SOCKET_REQUEST_CONNECT " +
					    "error:" + error);
					break;
				case SOCKET_REQUEST_SEND:
					data = (byte[]) event.mParam.get(REQUEST_PARAM_KEY_SEND_DATA);
					int mseq = (Integer) event.mParam.get(REQUEST_PARAM_KEY_SEND_MSEQ);
					AOEDebugger.v(TAG, "[run] event:SOCKET_REQUEST_SEND " +
                        "data:" + DataConvert.bytesToHexString(data));
					
					// With an open stream and null data nothing is written, but onSend still
					// reports SOCKET_ERROR_NONE.
					if (mSendStream != null && data != null) {
						try {
							mSendStream.write(data);
							mSendStream.flush();
						} catch (IOException e) {
							error = SOCKET_ERROR_IO;
						}
					} else if (mSendStream == null) {
						error = SOCKET_ERROR_NOT_CONNECT;
					}

					if (mCallback != null) {
						mCallback.onSend(data, mseq, error);
					}
					AOEDebugger.d(TAG, "[run] event:SOCKET_REQUEST_SEND " +
                        "error:" + error);
					break;
				case SOCKET_REQUEST_RECIEVED_DATA:
					data = (byte[]) event.mParam
							.get(REQUEST_PARAM_KEY_RECIEVED_DATA_DATA);

					if (mCallback != null && data != null) {
						mCallback.onReceivedData(data);
					}
					AOEDebugger.v(TAG, "[run] event:SOCKET_REQUEST_RECIEVED_DATA " +
                        "data:" + data);
					break;
				}
				
				// SocketConnectionEvent does not override equals, so this removes by identity, and
				// it does nothing if disconnect or cancel already cleared the queue.
				synchronized (mEventQueue) { mEventQueue.remove(event); }
				
			} else {
				synchronized (mEventQueue) {
					try {
						AOEDebugger.d(TAG, "[run] Socket thread wait");
						// Rechecks both conditions under the lock so that a notify sent after the
						// size check cannot be missed and leave the thread sleeping.
						if (mEventQueue.isEmpty() && !mCancelled) mEventQueue.wait();
					} catch (InterruptedException e1) {
						AOEDebugger.d(TAG, "[run] mEventQueue.wait e: " +
								e1.getMessage());
					}
				}
			}
		}

	}

	@Override
	public synchronized void onReceiveData(byte[] data) {
		SocketConnectionEvent event = new SocketConnectionEvent();
		event.mType = SOCKET_REQUEST_RECIEVED_DATA;
		event.mParam.put(REQUEST_PARAM_KEY_RECIEVED_DATA_DATA, data);
		
		synchronized (mEventQueue) {
			mEventQueue.add(event);
			mEventQueue.notify();
			}
	}

	@Override
	public void onReceiveError() {
		if (mCallback != null) {
			mCallback.onReceiveError();
		}
	}

	/**
	 * Loads the client key store and the trust store from the app's assets, and any exception from
	 * a step is thrown to connectSSL, which maps each exception type to an SSL_SOCKET_ERROR_*
	 * code.
	 */
	private SSLSocketFactory getSSLSocketFactory(Context context)
			throws NoSuchAlgorithmException, KeyStoreException,
			CertificateException, IOException, UnrecoverableKeyException,
			KeyManagementException {
		SSLContext ctx = null;
		ctx = SSLContext.getInstance(PROTOCAOL);
		KeyManagerFactory kf = KeyManagerFactory
				.getInstance(KEYSTORE_ALGORITHM);
		TrustManagerFactory tf = TrustManagerFactory
				.getInstance(BKS_ALGORITHM);
		KeyStore kks = KeyStore.getInstance(KEYSTORE_TYPE);
		KeyStore tks = KeyStore.getInstance(BKS_TYPE);
		kks.load(context.getAssets().open(KEYSTORE_NAME),
				KEYSTORE_PASSWORD.toCharArray());
		tks
				.load(context.getAssets().open(BKS_NAME), BKS_PASSWORD
						.toCharArray());
		kf.init(kks, KEYSTORE_PASSWORD.toCharArray());
		tf.init(tks);
		ctx.init(kf.getKeyManagers(), tf.getTrustManagers(), null);
		/**
		 * NOTE: one-way authentication: the context is re-initialised
		 * without key managers, so only the server is verified.
		 */
		ctx.init(null, tf.getTrustManagers(), null);
		return ctx.getSocketFactory();
	}
}
