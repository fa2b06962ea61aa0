// A stand-in of the cloud server for tests and the start. HTTP on loopback at url() (the value for
// Constant.SERVER_IP), with its own RSA key pair (publicKey(), X.509 in Base64, the value for
// Constant.PUBLIC_KEY). It reads requests the way BaseRequest builds them: the session-key header is
// Base64(RSA/PKCS1(aesKey)), and the token header and the body are Base64(AES/ECB(aesKey, text)).
// Users, SMS codes (printed as a text gateway would send them), tokens, binds, groups and control
// commands are kept in memory. Every answer is JSON {result, desc}: 1200 success, 1401 wrong SMS
// code, 1402 unknown account or wrong password, 1403 bad token, 1404 no such device, group, user or
// path, 1409 already registered or bound by another user. A listed device's status is always false; a user
// with no device, own or shared, gets 1404 for the list, as LoginActivity reads it (then it binds them all).
// Devices: once reachDevices(push, appid) is called, the device stand-ins (Devices) are behind this cloud
// as devices online on another network are: POST /control/<did> {cmd} is recorded and passed to the device
// of that did (cmd "xcmd..." is text, anything else the hex of a binary frame), and each answer of the
// device is pushed back as the cloud sends device data: push.notify(appid, 1, null, mac + "\n" + answer),
// text answers as they are and binary ones (robot, oil) as hex, as push content is text.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CloudServer {

	private final KeyPair keys;
	private final SecureRandom random = new SecureRandom();
	private final Gson gson = new Gson();
	private HttpServer server;
	private final Map<String, String> codes = new HashMap<>(); // phone -> last SMS code
	private final Map<String, JsonObject> users = new HashMap<>(); // phone -> registration
	private final Map<String, String> tokens = new HashMap<>(); // token -> phone
	private final List<Map<String, String>> binds = new ArrayList<>(); // did, dkey, remark, tag, owner, groupId
	private final Map<String, Set<String>> groups = new HashMap<>(); // groupId -> phones, owner first
	private final List<String[]> commands = new ArrayList<>(); // {did, cmd}
	private int nextGroup = 1;
	private PushServer push;
	private String appid;

	public CloudServer() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		keys = g.generateKeyPair();
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/v1/apps", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/apps";
	}

	public String publicKey() {
		return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
	}

	public synchronized String lastCode(String phone) {
		return codes.get(phone);
	}

	public synchronized List<Map<String, String>> binds() {
		return new ArrayList<>(binds);
	}

	public synchronized List<String[]> commands() {
		return new ArrayList<>(commands);
	}

	/** From now on commands reach the device stand-ins and their answers are pushed to appid (see the top). */
	public synchronized void reachDevices(PushServer push, String appid) {
		this.push = push;
		this.appid = appid;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		int status = 200;
		Map<String, Object> reply;
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
			byte[] aesKey = rsa.doFinal(Base64.getDecoder().decode(ex.getRequestHeaders().getFirst("session-key")));
			String body = aes(aesKey, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String token = aes(aesKey, ex.getRequestHeaders().getFirst("token"));
			String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath().substring("/v1/apps".length());
			reply = answer(route, ex.getRequestURI().getQuery(), tokens.get(token),
					body.isEmpty() ? new JsonObject() : gson.fromJson(body, JsonObject.class));
		} catch (Exception e) {
			status = 400;
			reply = reply(1400, "bad request: " + e);
		}
		byte[] out = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private Map<String, Object> answer(String route, String query, String user, JsonObject in) throws IOException {
		String phone = str(in, "phone");
		if (route.equals("POST /codes")) {
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(phone, code);
			System.out.println("SMS to " + phone + ": " + code);
			return reply(1200, "验证码已发送");
		} else if (route.equals("POST /users")) {
			String code = codes.get(phone);
			if (code == null || !code.equals(str(in, "validateCode"))) {
				return reply(1401, "验证码错误");
			} else if (users.containsKey(phone)) {
				return reply(1409, "该手机号已注册");
			}
			users.put(phone, in);
			return reply(1200, "注册成功");
		} else if (route.equals("POST /login")) {
			String account = phone != null ? phone : str(in, "email") != null ? str(in, "email") : str(in, "userName");
			for (JsonObject u : users.values()) {
				if ((account.equals(str(u, "phone")) || account.equals(str(u, "email")) || account.equals(str(u, "userName")))
						&& str(u, "password").equals(str(in, "password"))) {
					String token = UUID.randomUUID().toString();
					tokens.put(token, str(u, "phone"));
					Map<String, Object> r = reply(1200, "登录成功");
					r.put("token", token);
					return r;
				}
			}
			return reply(1402, "账号或密码错误");
		} else if (user == null) {
			return reply(1403, "token无效，请重新登录");
		} else if (route.equals("GET /binds")) {
			// the user's own binds and those of the groups it was added to
			List<Map<String, Object>> list = new ArrayList<>();
			for (Map<String, String> b : binds) {
				if (groups.get(b.get("groupId")).contains(user)) {
					Map<String, Object> d = new LinkedHashMap<>();
					d.put("did", b.get("did"));
					d.put("status", false);
					d.put("remark", b.get("remark"));
					d.put("groupId", b.get("groupId"));
					list.add(d);
				}
			}
			if (list.isEmpty()) {
				return reply(1404, "没有绑定的设备");
			}
			int offset = Math.min(param(query, "offset", 0), list.size());
			Map<String, Object> r = reply(1200, "成功");
			r.put("devices", list.subList(offset, Math.min(offset + param(query, "limit", list.size()), list.size())));
			return r;
		} else if (route.equals("POST /binds")) {
			Map<String, String> b = find(str(in, "did"));
			if (b != null && !b.get("owner").equals(user)) {
				return reply(1409, "设备已被其他用户绑定");
			} else if (b == null) {
				b = new HashMap<>();
				b.put("did", str(in, "did"));
				b.put("owner", user);
				b.put("groupId", "" + nextGroup++);
				groups.put(b.get("groupId"), new LinkedHashSet<>(List.of(user)));
				binds.add(b);
			}
			b.put("dkey", str(in, "dkey"));
			b.put("remark", str(in, "remark"));
			b.put("tag", str(in, "tag"));
			Map<String, Object> r = reply(1200, "绑定成功");
			r.put("groupId", b.get("groupId"));
			return r;
		} else if (route.startsWith("DELETE /binds/")) {
			// the owner removes the bind and its group; a member only leaves the group
			Map<String, String> b = find(route.substring("DELETE /binds/".length()));
			if (b == null || !groups.get(b.get("groupId")).contains(user)) {
				return reply(1404, "设备未绑定");
			} else if (b.get("owner").equals(user)) {
				binds.remove(b);
				groups.remove(b.get("groupId"));
			} else {
				groups.get(b.get("groupId")).remove(user);
			}
			return reply(1200, "解绑成功");
		} else if (route.startsWith("POST /control/")) {
			Map<String, String> b = find(route.substring("POST /control/".length()));
			if (b == null || !groups.get(b.get("groupId")).contains(user)) {
				return reply(1404, "设备未绑定");
			}
			String cmd = str(in, "cmd");
			commands.add(new String[] { b.get("did"), cmd });
			for (Devices.Device d : push == null ? new Devices.Device[0] : Devices.ALL) {
				if (d.did.equals(b.get("did"))) {
					byte[] frame = cmd.startsWith("xcmd") ? cmd.getBytes(StandardCharsets.ISO_8859_1) : HexFormat.of().parseHex(cmd);
					for (byte[] a : d.answer(frame)) {
						String text = new String(a, StandardCharsets.ISO_8859_1);
						push.notify(appid, 1, null, d.mac + "\n" + (text.startsWith("xcmd") ? text : HexFormat.of().formatHex(a)));
					}
				}
			}
			return reply(1200, "命令已发送");
		} else if (route.startsWith("PUT /groups/")) {
			Set<String> g = groups.get(route.substring("PUT /groups/".length()));
			if (g == null || !users.containsKey(phone)) {
				return reply(1404, "分组或用户不存在");
			}
			g.add(phone);
			return reply(1200, "共享成功");
		}
		return reply(1404, "no such path: " + route);
	}

	private Map<String, String> find(String did) {
		for (Map<String, String> b : binds) {
			if (b.get("did").equals(did)) {
				return b;
			}
		}
		return null;
	}

	private static String aes(byte[] key, String text) throws Exception {
		if (text == null || text.isEmpty()) {
			return "";
		}
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		return new String(c.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
	}

	private static String str(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static int param(String query, String name, int dflt) {
		for (String p : query == null ? new String[0] : query.split("&")) {
			if (p.startsWith(name + "=")) {
				return Integer.parseInt(p.substring(name.length() + 1));
			}
		}
		return dflt;
	}

	private static Map<String, Object> reply(int result, String desc) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("result", result);
		r.put("desc", desc);
		return r;
	}
}
