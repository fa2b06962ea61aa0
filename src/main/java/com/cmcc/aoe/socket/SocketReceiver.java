/*
 * Reads a socket's input stream on its own thread and passes each chunk read to the callback as a
 * new array. End of stream or a read error is reported once as onReceiveError, and the loop then
 * ends. The thread starts in the constructor.
 */
package com.cmcc.aoe.socket;

import com.cmcc.aoe.data.DataConvert;
import com.cmcc.aoe.debugger.AOEDebugger;

import java.io.IOException;
import java.io.InputStream;

class SocketReceiver extends Thread {
	private static final String TAG = "AOESOCKET";
	
	private InputStream mReceiveStream;
	private ISocketReceiverCallback mCallback;
	private Boolean mCancelled = false;
	private byte[] mReceivedData = null;

	public SocketReceiver(ISocketReceiverCallback aCallback,
			InputStream aReceiveStream) {
		mCallback = aCallback;
		mReceiveStream = aReceiveStream;
		this.start();
	}

	public void setInputStream(InputStream aReceiveStream) {
		mReceiveStream = aReceiveStream;
	}

	public void setInterface(ISocketReceiverCallback aCallback) {
		mCallback = aCallback;
	}

	/**
	 * Closing the stream makes a blocked read throw, which ends run through its catch block.
	 */
	public void cancel() {
		AOEDebugger.d(TAG, "[SocketReceiver.cancel]");
		try {
			mReceiveStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mCancelled = true;
	}

	@Override
	public void start() {
		mCancelled = false;
		super.start();
	}

	@Override
	public void run() {
		AOEDebugger.d(TAG, "[SocketReceiver.run] mCancelled:" + mCancelled);
		byte[] buffer = new byte[1024];
		int length;
		try {
			// read returns -1 at end of stream: the server has closed the connection, which is
			// reported as onReceiveError after the loop.
			while ((length = mReceiveStream.read(buffer)) > 0) {
				// Bytes stay pending only while mCallback is null; for example, 3 pending bytes
				// plus a 5-byte read give an 8-byte array.
				if (mReceivedData != null) {
					byte[] receivedData = new byte[mReceivedData.length +
						length];
					System.arraycopy(mReceivedData, 0, receivedData, 0,
							mReceivedData.length);
					System.arraycopy(buffer, 0, receivedData,
							mReceivedData.length, length);
					mReceivedData = receivedData;
				} else {
					byte[] receivedData = new byte[length];
					System.arraycopy(buffer, 0, receivedData, 0, length);
					mReceivedData = receivedData;
				}

				if (mReceivedData != null) {
					if (mCallback != null) {
						AOEDebugger.v(TAG, "[SocketReceiver.run] " +
						"mReceivedData:" + 
						DataConvert.bytesToHexString(mReceivedData));
						// A new array is handed over each time, so reusing buffer for the next
						// read cannot change data already delivered.
						mCallback.onReceiveData(mReceivedData);
						mReceivedData = null;
					}
				}
			}

			if (mCallback != null) {
				mCallback.onReceiveError();
			}
		} catch (IOException e) {
			AOEDebugger.e(TAG, "[SocketReceiver.run] e:" + e.getMessage());
			mReceivedData = null;

			if (mCallback != null) {
				mCallback.onReceiveError();
			}

			mCancelled = true;
		}
	}

}
