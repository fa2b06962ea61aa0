/*
 * Checks CloudHelper's argument checks against a local CloudServer. Each refused call answers its
 * callback at once with a ResponseJson result code, and no control command reaches the server. One
 * well-formed email login is then let through, to show the checks do not block it. Finally the
 * logs are scanned to confirm the password never appears in them.
 */
package com.cmcc.komectinnet.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cmcc.komectinnet.common.Constant;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** CloudHelper's input checks: refused calls answer with ResponseJson and send nothing. */
@RunWith(RobolectricTestRunner.class)
public class CloudHelperTest {

	@Test
	public void inputChecks() throws Exception {
		standin.CloudServer cloud = new standin.CloudServer();
		cloud.start();
		// Constant's static server address and public key point CloudHelper at the local server.
		Constant.SERVER_IP = cloud.url();
		Constant.PUBLIC_KEY = cloud.publicKey();
		CloudHelper h = new CloudHelper(RuntimeEnvironment.getApplication(), "100000000001");
		List<String> got = new ArrayList<String>();
		// Keeps only the "result" field of each reply, in the order the replies arrive.
		Callback cb = r -> got.add(new Gson().fromJson(r, JsonObject.class).get("result").getAsString());
		h.getValidateCode("", cb);
		h.getValidateCode("1390000000", cb);
		h.registerByUser(null, null, "13900000001", "", "123456", cb);
		h.registerByUser(null, null, "13900000001", "secret", "", cb);
		h.login(null, null, "", "secret", "push-token", "100000000001", cb);
		h.login(null, null, "a@b.cn", "", "push-token", "100000000001", cb);
		h.login(null, null, "a@b.cn", "secret", "push-token", "", cb);
		h.getBindedDeviceList(null, 10, 0, cb);
		h.bind("token", "", "key", "", "", cb);
		h.unbind("", "did", cb);
		// The callback is null, so this refusal adds no code; that is why eleven codes cover
		// twelve calls.
		h.sendCtrlCommand("token", "did", "", null);
		h.updateGroup("token", "1", null, "1", null, null, null, "", cb);
		// One code per refused call, in call order; this is checked without waiting, so refused
		// calls must answer synchronously.
		assertEquals(Arrays.asList("1004", "1007", "1005", "1006", "1003", "1005", "1020", "1021", "1003",
				"1021", "1004"), got);
		// an email account is not held to the phone form: it reaches the server
		h.login(null, null, "a@b.cn", "secret", "push-token", "100000000001", cb);
		// The real request answers asynchronously: the main looper is idled every 25 ms, for up to
		// 200 rounds (about 5 s), until a twelfth result arrives.
		for (int i = 0; i < 200 && got.size() < 12; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("1402", got.get(got.size() - 1));
		for (ShadowLog.LogItem l : ShadowLog.getLogs())
			assertFalse(l.msg, l.msg.contains("secret")); // the password is sent, never logged
		// No control command reached the server, so sendCtrlCommand with an empty command was
		// refused as well.
		assertEquals(0, cloud.commands().size());
		cloud.stop();
	}
}
