package com.xlwtech.util;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small working replacement for the Wi-Fi module SDK, written from its callers (com.valsavia.XlwLibrary
 * and the device screens). It is not the vendor's SDK, and it holds only the members those callers use.
 * It talks UDP to one device host and port, set by the system properties xlwdevice.host (default
 * 127.0.0.1) and xlwdevice.port (default 48899). Several devices may answer on that one port.
 * Wire format: an ASCII header split by '|'. After the header, the payload is binary-safe.
 *   to a device:   SEARCH|   SMART|ssid|pass   DATA|mac|bytes   PING|mac
 *   from a device: FOUND|mac|ip|version|capability|ext   DATA|mac|bytes   PONG|mac
 * The client learns each mac's address from the source of its FOUND and sends DATA and PING there.
 * I/O runs on worker threads, and every callback is posted to the main Looper.
 */
public class XlwDevice {

	public interface XlwDeviceListener {
		boolean onSmartFound(String mac, String ip, String version, String capability, String ext);
		boolean onSearchFound(String mac, String ip, String version, String capability, String ext);
		void onStatusChange(String mac, int status);
		void onReceive(String mac, byte[] receivedData, int length);
		void onSendError(String mac, int sn, int err);
	}

	/** onStatusChange values as XlwLibrary reads them: 10 = not reachable here (isNet), 11 = answers locally. */
	private static final int STATUS_REMOTE = 10, STATUS_LOCAL = 11;
	/** onSendError codes that XlwLibrary understands. */
	private static final int ERR_NOT_LOCAL = -3, ERR_MAC_INVALID = -2, ERR_OFFLINE = -11;

	private static XlwDevice sInstance;

	private final Handler mMain = new Handler(Looper.getMainLooper());
	private final ScheduledExecutorService mWorker = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "XlwDevice-send");
		t.setDaemon(true);
		return t;
	});
	private final InetSocketAddress mHost;
	private final DatagramSocket mSocket;
	private final Map<String, SocketAddress> mAddress = new ConcurrentHashMap<>();
	private final Map<String, Long> mLastSeen = new ConcurrentHashMap<>();
	private final Map<String, Boolean> mLocal = new ConcurrentHashMap<>();
	private final AtomicInteger mSn = new AtomicInteger();
	private final AtomicInteger mSmartRun = new AtomicInteger();
	private volatile XlwDeviceListener mListener;
	private ScheduledFuture<?> mStatusCheck;
	private long mLastPing;

	public static synchronized XlwDevice getInstance() {
		if (sInstance == null)
			sInstance = new XlwDevice();
		return sInstance;
	}

	private XlwDevice() {
		mHost = new InetSocketAddress(System.getProperty("xlwdevice.host", "127.0.0.1"),
				Integer.getInteger("xlwdevice.port", 48899));
		try {
			mSocket = new DatagramSocket();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		Thread t = new Thread("XlwDevice-receive") {
			public void run() {
				byte[] buf = new byte[2048];
				while (true) {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					try {
						mSocket.receive(p);
					} catch (IOException e) {
						return;
					}
					onPacket(p, false);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public void SetXlwDeviceListener(XlwDeviceListener listener) {
		mListener = listener;
	}

	public void DeviceSearch() {
		mWorker.execute(() -> sendNow(mSocket, "SEARCH|", null, mHost));
	}

	/** Sends data to the device that search or smart config reported under mac. Returns the sn that onSendError reports. */
	public int DoSend(final String mac, byte[] data, int len) {
		final int sn = mSn.incrementAndGet();
		final byte[] payload = Arrays.copyOf(data, len);
		mWorker.execute(() -> {
			SocketAddress to = mAddress.get(mac);
			if (to == null)
				post(() -> mListener.onSendError(mac, sn, ERR_MAC_INVALID));
			else if (Boolean.FALSE.equals(mLocal.get(mac)))
				post(() -> mListener.onSendError(mac, sn, ERR_OFFLINE));
			else if (!sendNow(mSocket, "DATA|" + mac + "|", payload, to))
				post(() -> mListener.onSendError(mac, sn, ERR_NOT_LOCAL));
		});
		return sn;
	}

	/** Pings every known device each intervalMs and reports 11 (answers) or 10 (silent) when that changes. */
	public synchronized void SetStatusCheck(int intervalMs) {
		if (mStatusCheck != null)
			mStatusCheck.cancel(false);
		mStatusCheck = mWorker.scheduleAtFixedRate(() -> {
			long now = System.currentTimeMillis();
			for (final String mac : mAddress.keySet()) {
				final boolean local = mLastSeen.get(mac) >= mLastPing;
				if (!Boolean.valueOf(local).equals(mLocal.put(mac, local)))
					post(() -> mListener.onStatusChange(mac, local ? STATUS_LOCAL : STATUS_REMOTE));
				sendNow(mSocket, "PING|" + mac, null, mAddress.get(mac));
			}
			mLastPing = now;
		}, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
	}

	/**
	 * Sends SMART|ssid|pass about once a second from a socket of its own until a device answers with
	 * FOUND, timeOut milliseconds pass, or SmartConfigStop is called. The first answer becomes the only
	 * onSmartFound of this start.
	 */
	public void SmartConfigStart(final String ssid, final String pass, final int timeOut) {
		final int run = mSmartRun.incrementAndGet();
		new Thread("XlwDevice-smartconfig") {
			public void run() {
				long end = System.currentTimeMillis() + timeOut;
				byte[] buf = new byte[2048];
				try (DatagramSocket s = new DatagramSocket()) {
					s.setSoTimeout(1000);
					while (mSmartRun.get() == run && System.currentTimeMillis() < end) {
						sendNow(s, "SMART|" + ssid + "|" + pass, null, mHost);
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						try {
							s.receive(p);
						} catch (SocketTimeoutException e) {
							continue;
						}
						if (p.getLength() > 6 && new String(buf, 0, 6, StandardCharsets.US_ASCII).equals("FOUND|")
								&& mSmartRun.compareAndSet(run, run + 1)) {
							onPacket(p, true);
							return;
						}
					}
				} catch (IOException e) {
					// the run ends; XlwLibrary's dialog times out on its own
				}
			}
		}.start();
	}

	public void SmartConfigStop() {
		mSmartRun.incrementAndGet();
	}

	private void onPacket(DatagramPacket p, boolean smart) {
		byte[] b = p.getData();
		int n = p.getLength();
		String head = new String(b, 0, n, StandardCharsets.ISO_8859_1);
		int a = head.indexOf('|');
		if (a < 0)
			return;
		int c = head.indexOf('|', a + 1);
		final String cmd = head.substring(0, a);
		final String mac = head.substring(a + 1, c < 0 ? n : c);
		if (cmd.equals("FOUND")) {
			final String[] f = new String(b, 0, n, StandardCharsets.UTF_8).split("\\|", 6);
			if (f.length < 6)
				return;
			mLastSeen.put(mac, System.currentTimeMillis());
			mLocal.remove(mac);
			mAddress.put(mac, p.getSocketAddress());
			if (smart)
				post(() -> mListener.onSmartFound(mac, f[2], f[3], f[4], f[5]));
			else
				post(() -> mListener.onSearchFound(mac, f[2], f[3], f[4], f[5]));
		} else if (cmd.equals("DATA") && c >= 0) {
			mLastSeen.put(mac, System.currentTimeMillis());
			final byte[] data = Arrays.copyOfRange(b, c + 1, n);
			post(() -> mListener.onReceive(mac, data, data.length));
		} else if (cmd.equals("PONG")) {
			mLastSeen.put(mac, System.currentTimeMillis());
		}
	}

	private static boolean sendNow(DatagramSocket s, String head, byte[] payload, SocketAddress to) {
		byte[] h = head.getBytes(StandardCharsets.UTF_8);
		byte[] packet = Arrays.copyOf(h, h.length + (payload == null ? 0 : payload.length));
		if (payload != null)
			System.arraycopy(payload, 0, packet, h.length, payload.length);
		try {
			s.send(new DatagramPacket(packet, packet.length, to));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void post(Runnable callback) {
		if (mListener != null)
			mMain.post(callback);
	}
}
