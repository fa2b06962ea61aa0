/*
 * Sends UDP datagrams and, running as a thread, polls for incoming ones and hands each to a
 * registered listener. getInstance lazily creates one shared object. SocketSend opens the socket
 * on demand, on an ephemeral port while m_localPort is 0, so run receives nothing until the first
 * send has opened it. SocketOpen, SocketClose and SocketSend are synchronized on the instance and
 * share the volatile socket field with run. SetRunning(false) ends the loop, which then closes the
 * socket.
 */
package example.diqi;

import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class XlwUdp extends Thread {

	private static XlwUdp m_inst = null;
	private XlwUdpListener m_listener = null;
	private volatile DatagramSocket m_socketUdp = null;
	private volatile Boolean m_bRunning = true;
	private int m_localPort = 0;
	private String m_tempStr = "";

	public interface XlwUdpListener {
		public void onReceive(String peerHost, int peerPort, byte[] data,
				int len);
	}

	public XlwUdp() {
	}

	public void SetXlwUdpListener(XlwUdpListener value) {
		m_listener = value;
	}

	public void SetRunning(Boolean value) {
		m_bRunning = value;
	}

	private void BindPort(int port) {
		m_localPort = port;
		SocketClose();
	}

	public static XlwUdp getInstance() {
		if (m_inst == null) {
			m_inst = new XlwUdp();
		}
		return m_inst;
	}

	private synchronized boolean SocketOpen() {
		try {
			if (m_socketUdp != null) {
				m_socketUdp.close();
			}
			if (m_localPort == 0) {
				m_socketUdp = new DatagramSocket();
			} else {
				m_socketUdp = new DatagramSocket(m_localPort);
			}
			// receive in run then gives up after 1 ms, letting the loop recheck m_bRunning.
			m_socketUdp.setSoTimeout(1);
		} catch (IOException e) {
			SocketClose();
			return (false);
		}
		return (true);
	}

	private synchronized void SocketClose() {
		try {
			if (m_socketUdp != null) {
				m_socketUdp.close();
			}
			m_socketUdp = null;
		} catch (Exception e) {
		}
	}

	public synchronized boolean SocketSend(String peerHost, int peerPort, byte[] data,
			int length) {
		boolean bRet = false;
		try {

			if (m_socketUdp == null) {
				SocketOpen();
			}
			if (m_socketUdp != null) {
				InetAddress peerAddr = InetAddress.getByName(peerHost);
				DatagramPacket aPacket = new DatagramPacket(data, length,
						peerAddr, peerPort);
				m_socketUdp.send(aPacket);
				bRet = true;
			}
		} catch (IOException e) {
		}
		return (bRet);
	}

	public boolean SocketSend(String peerHost, int peerPort, String cmd) {
		// getBytes encodes with the platform default charset.
		byte[] data = cmd.getBytes();
		return SocketSend(peerHost, peerPort, data, data.length);
	}

	public void run() {
		// The same buffer is handed to every onReceive call and overwritten by the next datagram,
		// so listeners must copy any bytes they keep. Longer datagrams are cut to 2048 bytes.
		byte[] bufferRecv = new byte[2048];
		DatagramPacket packet = new DatagramPacket(bufferRecv, bufferRecv.length);
		while (m_bRunning) {
			String peerHost;
			int peerPort;

			if ((m_socketUdp != null) && (m_listener != null)) {
				try {
					// A timeout only ends this 1 ms wait; other errors close and reopen the
					// socket below.
					m_socketUdp.receive(packet);
					peerHost = packet.getAddress().getHostAddress();
					peerPort = packet.getPort();
					if (m_listener != null) {
						m_listener.onReceive(peerHost, peerPort, bufferRecv,
								packet.getLength());
					}

				} catch (SocketTimeoutException e) {
				} catch (IOException e) {
					SocketClose();
					SocketOpen();
				}
			} else {
				// Waits 10 ms between checks while there is no socket or no listener.
				SystemClock.sleep(10);
			}
			
		}	
		SocketClose();
	}

}
