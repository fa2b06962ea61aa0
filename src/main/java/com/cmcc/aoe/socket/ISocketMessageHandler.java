/*
 * Callbacks through which the socket layer reports connects, sends, received bytes and receive
 * failures to its owner.
 */
package com.cmcc.aoe.socket;

/**
 * Results of SocketConnection; aError is SocketConnection.SOCKET_ERROR_NONE (0x1000) on success.
 */
public interface ISocketMessageHandler {
	void onConnect(String aDestAddr, int aPort, int aType, int aError);

	void onSend(byte[] aData, int aMseq, int aError);

	void onReceivedData(byte[] aData);

	void onReceiveError();
}
