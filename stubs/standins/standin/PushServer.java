/*
 * Runs three loopback listeners that start() opens together, and each accepted DNS or AOI socket
 * gets its own daemon thread. A DNS exchange reads up to the blank line, answers with the AOI port
 * and log host, then waits for the client to close. An AOI connection stays in mConns while its
 * frame loop runs; REG frames add or remove appids on that Conn and issue tokens from a per-LID
 * uid, and notify and bye later pick connections from a copy of mConns. Server-initiated frames
 * take their MSEQ from one counter shared by notify and bye, and Conn.write is synchronized so
 * frames on one connection never interleave. What clients send is kept under the server's lock,
 * and the getters return copies.
 */
package standin;

import com.cmcc.aoe.data.Common;
import com.cmcc.aoe.data.DataConvert;
import com.cmcc.aoe.utils.AOETokenUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A stand-in push server for the tests and the start, not the real server. It speaks, on
 * loopback, what the push SDK (com.cmcc.aoe) sends and parses:
 * <ul>
 * <li>the name step on Common.DNS_PORT (the test JVM's hosts file maps Common.DNS_IP to
 * 127.0.0.1): "REG AOP/1.0" is answered with REGRSP 200 and
 * "AOI: IP=127.0.0.1;PORT=&lt;AOI port&gt;;SSLPORT=6943;LOGURL=127.0.0.1", with ":&lt;HTTP port&gt;"
 * after the log host when HTTP is not on port 80;</li>
 * <li>the framed AOI protocol on the AOI port (12-byte header: version 01 00 00, type, MSEQ,
 * body length, big-endian): REG → REG_RSP with "TOKEN: (appid,token)" made by
 * AOETokenUtil.createToken for a uid per device LID, ACTIVATE → ACTIVATE_RSP, POST → POST_RSP,
 * PUSHSTATE → PUSHSTATE_RSP, all "200 OK"; NOTIFY and BYE when a caller asks; NOTIFY_RSP codes
 * and everything else the client sends are recorded;</li>
 * <li>HTTP for the report paths (/self_help/tag/report, /self_help/aoe/log, /self_help/aoe/applist,
 * /self_help/aoe/device.do): every POST is recorded and answered {"errorCode":200,...}; GET serves
 * pages given by putPage (rich messages), else 404.</li>
 * </ul>
 * The HTTP part is on port 80 by default. Nothing listens on SSLPORT: the SSL path needs a CS
 * address that a fresh install never has.
 */
public class PushServer {
	private static final int SSL_PORT = 6943;
	private static final int HB_SECONDS = 270;
	private static final byte[] OK_JSON = "{\"errorCode\":200,\"errorDesc\":\"ok\"}".getBytes(StandardCharsets.UTF_8);

	private final int mAoiPortWanted;
	private final int mHttpPortWanted;
	private ServerSocket mDnsServer;
	private ServerSocket mAoiServer;
	private HttpServer mHttpServer;

	private final List<Conn> mConns = Collections.synchronizedList(new ArrayList<Conn>());
	private final Map<String, String> mUids = new HashMap<String, String>();
	private final Map<String, String> mTokens = new LinkedHashMap<String, String>();
	private final Map<Integer, Integer> mNotifyRsp = new LinkedHashMap<Integer, Integer>();
	private final List<String> mReceived = new ArrayList<String>();
	private final Map<String, List<byte[]>> mHttpBodies = new HashMap<String, List<byte[]>>();
	private final Map<String, byte[]> mPages = Collections.synchronizedMap(new HashMap<String, byte[]>());
	private int mMseq = 0;
	private long mMsgId = System.currentTimeMillis();

	/** Framing checks: NOTIFY frames go out in two writes this many ms apart (0: one write). */
	public volatile int splitPause = 0;
	/** Framing checks: each REG_RSP is written together with, and after, one of another MSEQ. */
	public volatile boolean strayRegRsp = false;

	/** AOI on a free port, HTTP on port 80. */
	public PushServer() {
		this(0, 80);
	}

	/** @param aAoiPort, aHttpPort 0 for a free port */
	public PushServer(int aAoiPort, int aHttpPort) {
		mAoiPortWanted = aAoiPort;
		mHttpPortWanted = aHttpPort;
	}

	public synchronized void start() throws IOException {
		InetAddress lo = InetAddress.getLoopbackAddress();
		mHttpServer = HttpServer.create(new InetSocketAddress(lo, mHttpPortWanted), 0);
		mHttpServer.createContext("/", this::serveHttp);
		mHttpServer.start();
		mAoiServer = new ServerSocket(mAoiPortWanted, 50, lo);
		mDnsServer = new ServerSocket(Common.DNS_PORT, 50, lo);
		acceptLoop(mAoiServer, false);
		acceptLoop(mDnsServer, true);
	}

	public synchronized void stop() {
		for (ServerSocket server : new ServerSocket[] { mDnsServer, mAoiServer }) {
			try {
				if (server != null) server.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
		drop();
		if (mHttpServer != null) mHttpServer.stop(0);
	}

	public int getAoiPort() {
		return mAoiServer.getLocalPort();
	}

	public int getHttpPort() {
		return mHttpServer.getAddress().getPort();
	}

	/**
	 * Pushes a NOTIFY to the last connection that registered aAppid.
	 *
	 * @param aDeliverType 1 content to the app, 2 open app, 3 url, 4 custom, 5 rich, 6 log upload
	 * @param aPropertyJson Deliver-Property (values Base64 as the client expects), null for none
	 * @return the NOTIFY's MSEQ (key of getNotifyResponses), or -1 when no client has aAppid
	 */
	public int notify(String aAppid, int aDeliverType, String aPropertyJson, String aContent) throws IOException {
		Conn conn = null;
		for (Conn c : conns()) {
			if (c.mAppids.contains(aAppid)) conn = c;
		}
		if (conn == null) return -1;
		int mseq;
		long msgId;
		synchronized (this) {
			mseq = ++mMseq;
			msgId = ++mMsgId;
		}
		// the client finds header fields by their first occurrence: the property goes last
		String text = "DstAPPID: " + aAppid + "\r\nMSGID: " + msgId + "\r\nTaskId: T" + msgId
				+ "\r\nDeliver-Type: " + aDeliverType + "\r\n"
				+ (aPropertyJson != null ? "Deliver-Property: " + aPropertyJson + "\r\n" : "")
				+ "\r\n" + (aContent != null ? aContent : "") + "\r\n";
		conn.write(Conn.frame(5, mseq, text.getBytes(StandardCharsets.UTF_8)), splitPause);
		return mseq;
	}

	/** Sends BYE on every AOI connection; the connection is closed when BYE_RSP comes. */
	public void bye() throws IOException {
		for (Conn conn : conns()) {
			int mseq;
			synchronized (this) {
				mseq = ++mMseq;
			}
			conn.send(9, mseq, new byte[0]);
		}
	}

	/** Closes every AOI connection without BYE, as a server that goes away does. */
	public void drop() {
		for (Conn conn : conns()) conn.close();
	}

	/** Page served for GET aPath, e.g. the URL of a rich message. */
	public void putPage(String aPath, byte[] aBody) {
		mPages.put(aPath, aBody);
	}

	/** Tokens issued, by appid (the last one for each). */
	public synchronized Map<String, String> getTokens() {
		return new LinkedHashMap<String, String>(mTokens);
	}

	/** NOTIFY_RSP result codes, by NOTIFY MSEQ. */
	public synchronized Map<Integer, Integer> getNotifyResponses() {
		return new LinkedHashMap<Integer, Integer>(mNotifyRsp);
	}

	/**
	 * What the clients sent, in order: "DNS &lt;lid&gt;", "REG &lt;ACCEPTED&gt;", "ACTIVATE",
	 * "POST &lt;body&gt;", "PUSHSTATE &lt;DST&gt;", "NOTIFY_RSP &lt;mseq&gt; &lt;code&gt;", "BYE_RSP",
	 * "TYPE &lt;n&gt;" for others.
	 */
	public synchronized List<String> getReceived() {
		return new ArrayList<String>(mReceived);
	}

	/** Bodies POSTed to an HTTP path (without the query), in order. */
	public synchronized List<byte[]> getHttpBodies(String aPath) {
		List<byte[]> bodies = mHttpBodies.get(aPath);
		return bodies == null ? new ArrayList<byte[]>() : new ArrayList<byte[]>(bodies);
	}

	private synchronized void record(String aLine) {
		mReceived.add(aLine);
	}

	private List<Conn> conns() {
		synchronized (mConns) {
			return new ArrayList<Conn>(mConns);
		}
	}

	private interface Job {
		void run() throws IOException;
	}

	private static void spawn(String aName, final Job aJob) {
		Thread thread = new Thread(() -> {
			try {
				aJob.run();
			} catch (IOException e) {
				// peer gone or server stopped
			}
		}, aName);
		thread.setDaemon(true);
		thread.start();
	}

	private void acceptLoop(final ServerSocket aServer, final boolean aDns) {
		spawn("PushServer-accept-" + aServer.getLocalPort(), () -> {
			while (true) {
				final Socket socket = aServer.accept();
				spawn("PushServer-" + (aDns ? "dns" : "aoi"), () -> {
					if (aDns) serveDns(socket);
					else serveAoi(new Conn(socket));
				});
			}
		});
	}

	private void serveDns(Socket aSocket) throws IOException {
		try {
			InputStream in = aSocket.getInputStream();
			String request = "";
			byte[] buf = new byte[1024];
			int n;
			while (!request.contains("\r\n\r\n") && (n = in.read(buf)) > 0) {
				request += new String(buf, 0, n, StandardCharsets.UTF_8);
			}
			record("DNS " + field(request, "LID"));
			String answer = "REGRSP " + Common.AOP_TAG + " 200\r\nMSEQ: " + field(request, "MSEQ")
					+ "\r\nAOI: IP=127.0.0.1;PORT=" + getAoiPort() + ";SSLPORT=" + SSL_PORT
					+ ";LOGURL=127.0.0.1" + (getHttpPort() == 80 ? "" : ":" + getHttpPort()) + "\r\n\r\n";
			// one write: the client parses the answer as it arrives
			OutputStream out = aSocket.getOutputStream();
			out.write(answer.getBytes(StandardCharsets.UTF_8));
			out.flush();
			while (in.read(buf) > 0) {
				// the client closes
			}
		} finally {
			aSocket.close();
		}
	}

	private void serveAoi(Conn aConn) throws IOException {
		mConns.add(aConn);
		try {
			DataInputStream in = new DataInputStream(aConn.mSocket.getInputStream());
			byte[] head = new byte[12];
			while (true) {
				in.readFully(head);
				int mseq = DataConvert.bytes2Int(Arrays.copyOfRange(head, 4, 8), 4, false);
				byte[] body = new byte[DataConvert.bytes2Int(Arrays.copyOfRange(head, 8, 12), 4, false)];
				in.readFully(body);
				handleFrame(aConn, head[3] & 0xFF, mseq, body);
			}
		} finally {
			mConns.remove(aConn);
			aConn.close();
		}
	}

	private void handleFrame(Conn aConn, int aType, int aMseq, byte[] aBody) throws IOException {
		String text = new String(aBody, StandardCharsets.UTF_8);
		switch (aType) {
		case 1: // REG: [01][LID][00] then text with "ACCEPTED: a,b," / "+id" / "-id" / "+a,-b,"
			int end = 1;
			while (end < aBody.length && aBody[end] != 0) end++;
			String lid = new String(aBody, 1, end - 1, StandardCharsets.UTF_8);
			String accepted = field(new String(aBody, end + 1, aBody.length - end - 1, StandardCharsets.UTF_8), "ACCEPTED");
			record("REG " + accepted);
			String tokens = "";
			for (String id : accepted.split(",")) {
				id = id.trim();
				if (id.startsWith("-")) {
					aConn.mAppids.remove(id.substring(1));
				} else if (id.length() > 0) {
					id = id.startsWith("+") ? id.substring(1) : id;
					aConn.mAppids.add(id);
					tokens += (tokens.length() > 0 ? ";" : "") + "(" + id + "," + token(lid, id) + ")";
				}
			}
			String rsp = (tokens.length() > 0 ? "TOKEN: " + tokens + "\r\n" : "") + "HB: " + HB_SECONDS + "\r\n";
			byte[] frames = Conn.frame(2, aMseq, result(rsp));
			if (strayRegRsp) { // in the same write, first the answer with other tokens under an MSEQ the client did not send
				byte[] stray = Conn.frame(2, aMseq + 1000, result(rsp.replace(",", ",ff")));
				byte[] both = Arrays.copyOf(stray, stray.length + frames.length);
				System.arraycopy(frames, 0, both, stray.length, frames.length);
				frames = both;
			}
			aConn.write(frames, 0);
			break;
		case 3: // ACTIVATE
			record("ACTIVATE");
			aConn.send(4, aMseq, new byte[0]);
			break;
		case 6: // NOTIFY_RSP: "200 OK" in a 32-byte block
			int code = Integer.parseInt(new String(aBody, 0, 3, StandardCharsets.US_ASCII));
			synchronized (this) {
				mNotifyRsp.put(aMseq, code);
			}
			record("NOTIFY_RSP " + aMseq + " " + code);
			break;
		case 7: // POST
			record("POST " + text);
			aConn.send(8, aMseq, result(""));
			break;
		case 10: // BYE_RSP
			record("BYE_RSP");
			aConn.close();
			break;
		case 11: // PUSHSTATE: "DST: (appid,YES);..."
			record("PUSHSTATE " + field(text, "DST"));
			aConn.send(12, aMseq, result(""));
			break;
		default:
			record("TYPE " + aType);
			break;
		}
	}

	/** A token for aAppid on the device aLid; the uid is 8 hex characters, as the client reads it. */
	private synchronized String token(String aLid, String aAppid) {
		String uid = mUids.get(aLid);
		if (uid == null) {
			uid = String.format("%08x", mUids.size() + 1);
			mUids.put(aLid, uid);
		}
		String token = AOETokenUtil.createToken(uid.getBytes(StandardCharsets.US_ASCII), aAppid);
		mTokens.put(aAppid, token);
		return token;
	}

	/** "200 OK" padded to 32 bytes, then aText. */
	private static byte[] result(String aText) {
		byte[] text = aText.getBytes(StandardCharsets.UTF_8);
		byte[] body = new byte[32 + text.length];
		byte[] ok = "200 OK".getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(ok, 0, body, 0, ok.length);
		System.arraycopy(text, 0, body, 32, text.length);
		return body;
	}

	/** Value of a "Name: value" line, or null. */
	private static String field(String aText, String aName) {
		for (String line : aText.split("\r\n")) {
			if (line.startsWith(aName + ": ")) return line.substring(aName.length() + 2);
		}
		return null;
	}

	private void serveHttp(HttpExchange aExchange) throws IOException {
		String path = aExchange.getRequestURI().getPath();
		byte[] body = aExchange.getRequestBody().readAllBytes();
		byte[] answer = OK_JSON;
		int status = 200;
		if ("POST".equals(aExchange.getRequestMethod())) {
			synchronized (this) {
				List<byte[]> bodies = mHttpBodies.get(path);
				if (bodies == null) mHttpBodies.put(path, bodies = new ArrayList<byte[]>());
				bodies.add(body);
			}
		} else {
			answer = mPages.get(path);
			if (answer == null) {
				status = 404;
				answer = new byte[0];
			}
		}
		aExchange.sendResponseHeaders(status, answer.length > 0 ? answer.length : -1);
		aExchange.getResponseBody().write(answer);
		aExchange.close();
	}

	/** One AOI connection and the appids registered on it. */
	private static class Conn {
		final Socket mSocket;
		final Set<String> mAppids = Collections.synchronizedSet(new HashSet<String>());

		Conn(Socket aSocket) {
			mSocket = aSocket;
		}

		void send(int aType, int aMseq, byte[] aBody) throws IOException {
			write(frame(aType, aMseq, aBody), 0);
		}

		static byte[] frame(int aType, int aMseq, byte[] aBody) {
			byte[] frame = new byte[12 + aBody.length];
			frame[0] = 1;
			frame[3] = (byte) aType;
			System.arraycopy(DataConvert.int2bytes(aMseq, 4, true), 0, frame, 4, 4);
			System.arraycopy(DataConvert.int2bytes(aBody.length, 4, true), 0, frame, 8, 4);
			System.arraycopy(aBody, 0, frame, 12, aBody.length);
			return frame;
		}

		/** @param aPause ms between the two halves of aBytes, 0 for one write */
		synchronized void write(byte[] aBytes, int aPause) throws IOException {
			OutputStream out = mSocket.getOutputStream();
			int half = aPause > 0 ? aBytes.length / 2 : aBytes.length;
			out.write(aBytes, 0, half);
			out.flush();
			if (half < aBytes.length) {
				try {
					Thread.sleep(aPause);
				} catch (InterruptedException e) {
					// write the rest now
				}
				out.write(aBytes, half, aBytes.length - half);
				out.flush();
			}
		}

		void close() {
			try {
				mSocket.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
	}
}
