/*
 * Serves the four fixed devices over UDP. start() opens the SDK socket and the raw robot socket
 * once, and gives each a daemon thread that reads packets until the socket fails. Packets on the
 * SDK socket go through onPacket: SEARCH is answered by every device that is not off, SMART only
 * by the device in configuring, and PING and DATA only by the device whose mac matches. Every
 * reply leaves through the SDK socket as head text followed by the raw payload. Device.answer
 * keeps each device's state under that device's lock, and CloudServer also calls it directly,
 * where off is never checked. Raw-port packets are only recorded for the robot and never answered.
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the devices, for tests and the start: a smart socket, a sweeping robot, an oil press and
 * an infrared gateway on loopback. They share one UDP socket at the port of the replacement Wi-Fi SDK
 * (com.xlwtech.util.XlwDevice; system property xlwdevice.port, default 48899) and speak its wire format:
 *   in:  SEARCH|   SMART|ssid|pass   DATA|mac|bytes   PING|mac
 *   out: FOUND|mac|ip|version|capability|ext   DATA|mac|bytes   PONG|mac
 * The robot also takes raw 14-byte frames on UDP port 5001. Each device answers from its own state
 * and records what it received; a device that is off the network answers nothing. Commands sent through the
 * cloud stand-in reach the devices whether off the network or not (CloudServer.reachDevices, the form is there).
 */
public class Devices {

	public static final Device SOCKET = new Device("ACCF23A00001", "socket@svworld", "10001", "k10001");
	public static final Device ROBOT = new Device("ACCF23A00002", "robot@svworld", "10002", "k10002");
	public static final Device OIL = new Device("ACCF23A00003", "oil@svworld", "10003", "k10003");
	public static final Device GATEWAY = new Device("ACCF23A00004", "gw2irda@svworld", "10004", "k10004");
	public static final Device[] ALL = {SOCKET, ROBOT, OIL, GATEWAY};

	/** The device in smart-config mode: it answers SMART; none when null. */
	public static volatile Device configuring;

	private static DatagramSocket sSdk;

	public static class Device {
		public final String mac, capability, did, dkey;
		/** Every payload received (ISO-8859-1 text; SMART as "SMART|ssid|pass"). */
		public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
		/** Gateway: the irdatx data it was asked to send. */
		public final List<String> ir = Collections.synchronizedList(new ArrayList<String>());
		/** Socket timers, as "tid=..,tday=..,tsec=..,tact=..". */
		public final List<String> timers = Collections.synchronizedList(new ArrayList<String>());
		public volatile boolean off, on, lock;
		/**
		 * Socket: the ret of its answers; anything but 1 refuses the command: "ret=<ret>,desc=<desc>", and a
		 * refused timerset adds ",tid=0,", since XlwLibrary hands Addtiming only a 102 reply that holds "tid=".
		 */
		public volatile int ret = 1;
		public volatile String desc = "";
		/** Robot: a fault code (0x14..0x1e) it reports after each frame it answers; 0 for none. */
		public volatile int fault;
		/** Socket clock, weekday + yyMMddHHmmss, set by setvar. */
		public volatile String time = "0000000000000";
		private int nextTid = 1;

		Device(String mac, String capability, String did, String dkey) {
			this.mac = mac;
			this.capability = capability;
			this.did = did;
			this.dkey = dkey;
		}

		String found() {
			return "FOUND|" + mac + "|" + sSdk.getLocalAddress().getHostAddress() + "|1.0|" + capability
					+ "|did=" + did + ",dkey=" + dkey + ",lock=" + (lock ? 1 : 0);
		}

		/** Answers a DATA payload: socket text lines, gateway irdatx lines, robot and oil frames. */
		synchronized List<byte[]> answer(byte[] data) {
			received.add(new String(data, StandardCharsets.ISO_8859_1));
			List<byte[]> out = new ArrayList<byte[]>();
			if (this == SOCKET || this == GATEWAY) {
				for (String line : new String(data, StandardCharsets.ISO_8859_1).split("\r\n")) {
					String[] h = line.split(":", 3);
					if (h.length < 3)
						continue;
					Map<String, String> kv = new HashMap<String, String>();
					for (String f : h[2].split(","))
						kv.put(f.substring(0, Math.max(0, f.indexOf('='))), f.substring(f.indexOf('=') + 1));
					if (this == GATEWAY) {
						if ("irdatx".equals(kv.get("cmd")))
							ir.add(kv.get("data"));
					} else {
						for (String r : socket(kv))
							out.add(("xcmd_" + (r.startsWith("event") ? "notify:0:" : "rsp:" + h[1] + ":") + r + "\r\n")
									.getBytes(StandardCharsets.ISO_8859_1));
					}
				}
			} else {
				for (int i = 0; i + 14 <= data.length; i += 14) {
					int code = data[i + 1] == (byte) 0xfe ? (on ? 1 : 2) : data[i + 4];
					if (code == 1 || code == 2)
						on = code == 1;
					byte[] f = {(byte) 0xaa, (byte) 0xfc, (byte) 0xde, (byte) 0xdf, 0, (byte) code, 0, 0, 0, 0, 0, 0, 0, (byte) 0xfa};
					if (this == OIL) {
						f[2] = (byte) 0xdd;
						f[7] = (byte) code;
					}
					out.add(f);
					if (fault != 0)
						out.add(new byte[] {(byte) 0xaa, (byte) 0xfc, (byte) 0xde, (byte) 0xdf, 0, (byte) fault, 0, 0, 0, 0, 0, 0, 0, (byte) 0xfa});
				}
			}
			return out;
		}

		/** The socket's replies to one command, each without its "xcmd_rsp:id:" head. */
		private List<String> socket(Map<String, String> kv) {
			String cmd = kv.get("cmd");
			List<String> r = new ArrayList<String>();
			if (ret != 1) {
				r.add("ret=" + ret + ",desc=" + desc + ("timerset".equals(cmd) ? ",tid=0," : ""));
			} else if ("query".equals(cmd)) {
				r.add("ret=1,event=plug" + (on ? "on" : "off") + ",lock=" + (lock ? 1 : 0) + ",time=" + time + ",");
			} else if ("plugon".equals(cmd) || "plugoff".equals(cmd)) {
				on = cmd.equals("plugon");
				r.add("ret=1,");
				r.add("event=" + cmd + ",");
			} else if ("setvar".equals(cmd)) {
				time = kv.get("time");
				r.add("ret=1,");
			} else if ("timerquery".equals(cmd)) {
				for (String t : timers)
					r.add("ret=1," + t + ",");
				if (r.isEmpty())
					r.add("ret=1,");
			} else if ("timerset".equals(cmd)) {
				int tid = nextTid++;
				timers.add("tid=" + tid + ",tday=" + kv.get("tday") + ",tsec=" + kv.get("tsec") + ",tact=" + kv.get("tact"));
				r.add("ret=1,tid=" + tid + ",");
			} else if ("timerdel".equals(cmd)) {
				synchronized (timers) {
					for (int i = 0; i < timers.size(); i++)
						if (timers.get(i).startsWith("tid=" + kv.get("tid") + ","))
							timers.remove(i--);
				}
				r.add("ret=1,");
			}
			return r;
		}
	}

	/** Starts the devices once per process, on 127.0.0.1. */
	public static synchronized void start() throws IOException {
		if (sSdk != null)
			return;
		sSdk = new DatagramSocket(new InetSocketAddress("127.0.0.1", Integer.getInteger("xlwdevice.port", 48899)));
		final DatagramSocket raw = new DatagramSocket(new InetSocketAddress("127.0.0.1", 5001));
		serve(sSdk, true);
		serve(raw, false);
	}

	private static void serve(final DatagramSocket s, final boolean sdk) {
		Thread t = new Thread("standin-devices-" + s.getLocalPort()) {
			public void run() {
				byte[] buf = new byte[2048];
				while (true) {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					try {
						s.receive(p);
						if (sdk)
							onPacket(new String(buf, 0, p.getLength(), StandardCharsets.ISO_8859_1), p.getSocketAddress());
						else if (!ROBOT.off)
							ROBOT.received.add(new String(buf, 0, p.getLength(), StandardCharsets.ISO_8859_1));
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private static void onPacket(String packet, SocketAddress from) throws IOException {
		String[] h = packet.split("\\|", 3);
		if (h[0].equals("SEARCH")) {
			for (Device d : ALL)
				if (!d.off)
					send(d.found(), null, from);
			return;
		}
		Device c = configuring;
		if (h[0].equals("SMART") && c != null && !c.off) {
			c.received.add(packet);
			send(c.found(), null, from);
			return;
		}
		for (Device d : ALL) {
			if (d.off || h.length < 2 || !d.mac.equals(h[1]))
				continue;
			if (h[0].equals("PING"))
				send("PONG|" + d.mac, null, from);
			else if (h[0].equals("DATA") && h.length == 3)
				for (byte[] b : d.answer(h[2].getBytes(StandardCharsets.ISO_8859_1)))
					send("DATA|" + d.mac + "|", b, from);
		}
	}

	private static void send(String head, byte[] payload, SocketAddress to) throws IOException {
		byte[] h = head.getBytes(StandardCharsets.ISO_8859_1);
		byte[] b = Arrays.copyOf(h, h.length + (payload == null ? 0 : payload.length));
		if (payload != null)
			System.arraycopy(payload, 0, b, h.length, payload.length);
		sSdk.send(new DatagramPacket(b, b.length, to));
	}
}
