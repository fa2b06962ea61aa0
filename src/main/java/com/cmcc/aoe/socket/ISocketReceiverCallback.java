/*
 * Callbacks for each block of bytes read and for a read failure.
 */
package com.cmcc.aoe.socket;

/**
 * What SocketReceiver reads.
 */
public interface ISocketReceiverCallback {
	void onReceiveData(byte[] aData);

	void onReceiveError();
}
