/*
 * Drives the sharing screens end to end against a CloudServer that is started again for each test,
 * with its address and public key written into Constant before any activity is built.
 * showsAccountCodeAndPhoto opens SBFX from SheZhi and decodes its image with zxing's QRCodeReader.
 * scanOpensShareList feeds synthetic NV21 frames to the preview callback that MipcaActivityCapture
 * registered on its camera. sharesCheckedDevices builds ShareActivty directly with the extras a
 * scan passes on. The helpers list and dids read the device list the cloud returns for a token,
 * and frame hands one frame to the callback, so every frame after the first needs the activity to
 * have asked again.
 */
package example.diqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.cmcc.komectinnet.common.Constant;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.CloudServer;
import zxing.encoding.EncodingHandler;

/** Sharing by QR code: show my account's code, scan another's, share my devices with that user. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	private CloudServer cloud;

	@Before
	public void startCloud() throws Exception {
		cloud = new CloudServer();
		cloud.start();
		// Constant's fields are static and shared by every activity, so they are set again for
		// each test so that the screens built afterwards talk to this test's server.
		Constant.SERVER_IP = cloud.url();
		Constant.PUBLIC_KEY = cloud.publicKey();
	}

	@After
	public void stopCloud() {
		// @After runs even when the test failed, so the server is stopped before the next test
		// starts its own.
		cloud.stop();
	}

	/** SBFX: logged in, the code of "account:token"; logged out, the hint; the camera button shows the photo taken. */
	@Test
	public void showsAccountCodeAndPhoto() throws Exception {
		DiqiApp.setLogin(true);
		DiqiApp.mSaveUsername = "13900000001";
		Session.setAccessToken("token-1");
		SBFX s = openSbfx();
		assertEquals(View.GONE, s.mTextView.getVisibility());
		assertEquals("13900000001:token-1", decode(bitmap(s.mImageView)));

		s.button.performClick();
		ShadowActivity.IntentForResult camera = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The storage state is set to mounted before the result is delivered; the check below then
		// expects exactly one entry in the myImage folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		// The photo goes in the "data" extra, the key under which an ACTION_IMAGE_CAPTURE result
		// carries its thumbnail bitmap.
		shadowOf(s).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// assertSame requires the image view to show this very Bitmap object, not a scaled or
		// converted one.
		assertSame(photo, bitmap(s.mImageView));
		assertEquals(1, new File(Environment.getExternalStorageDirectory(), "myImage").list().length);

		DiqiApp.setLogin(false);
		s = openSbfx();
		assertEquals(View.VISIBLE, s.mTextView.getVisibility());
		// bitmap() dereferences the drawable, so this passes only if the view still holds a
		// BitmapDrawable whose bitmap is null; with no drawable at all it would throw instead.
		assertNull(bitmap(s.mImageView));
	}

	/** SheZhi's scan: the preview's frames are decoded; no code asks for the next frame; a code opens the share list. */
	@Test
	public void scanOpensShareList() throws Exception {
		Host.signUp(cloud, "13900000011");
		Host.local("0A0B0C000011", "socket@svworld", "插座");
		Host.appLogin("13900000011");
		// The user's one local device must be bound in the cloud before the scan, because the
		// devices extra checked at the end is expected to list exactly that device.
		Host.until(() -> cloud.binds().size() == 1);
		SheZhi set = Robolectric.buildActivity(SheZhi.class).setup().get();
		set.findViewById(R.id.setupthe_button_smsb).performClick();
		MipcaActivityCapture scan = Host.follow(set, MipcaActivityCapture.class);
		SurfaceView preview = (SurfaceView) scan.findViewById(R.id.preview_view);
		// Robolectric's fake holder creates no surface, so surfaceCreated is called by hand on
		// each registered callback; afterwards the activity's mCamera field must hold a camera
		// that is previewing.
		for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(preview.getHolder());
		Camera camera = ReflectionHelpers.getField(scan, "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());

		// An all-white frame holds no code, so after the looper idles no activity may have been
		// started. The next frame() only finds a callback if the activity asked for another
		// one-shot frame.
		frame(camera, nv21(null));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(scan).getNextStartedActivity());
		frame(camera, nv21(EncodingHandler.createQRCode("13900000012:token-12", 300)));
		Host.until(scan::isFinishing);
		Intent share = shadowOf(scan).getNextStartedActivity();
		assertEquals(ShareActivty.class.getName(), share.getComponent().getClassName());
		assertEquals("13900000012", share.getStringExtra("phone"));
		assertEquals("token-12", share.getStringExtra("token"));
		// The did checked here is the one CloudServer reported for the socket bound above, read
		// back from the JSON array in the devices extra.
		assertEquals(Arrays.asList("did-0A0B0C000011"), dids(share.getStringExtra("devices")));
	}

	/** ShareActivty: a checked row stays checked when built again; the checked devices' groups take in the scanned phone, whose next login lists them; cancel shares nothing. */
	@Test
	public void sharesCheckedDevices() throws Exception {
		Host.signUp(cloud, "13900000021");
		Host.signUp(cloud, "13900000022");
		Host.local("0A0B0C000021", "socket@svworld", "插座");
		Host.local("0A0B0C000022", "socket@svworld", "插座");
		Host.appLogin("13900000021");
		Host.until(() -> cloud.binds().size() == 2);
		// The user's own device list as JSON array text, passed unchanged as the devices extra, so
		// ShareActivty's row order follows the order of this array.
		String owned = list(Session.getAccessToken());
		Intent i = new Intent(Intent.ACTION_MAIN).putExtra("phone", "13900000022").putExtra("token", "token-22")
				.putExtra("devices", owned);
		ShareActivty cancel = Robolectric.buildActivity(ShareActivty.class, i).setup().get();
		check(cancel, 0);
		// share_save only has to close this first screen. The final assertion, which expects only
		// did-0A0B0C000022 in the friend's list, is what would catch a share from here when row 0
		// holds the other device.
		cancel.findViewById(R.id.share_save).performClick();
		assertTrue(cancel.isFinishing());
		ShareActivty share = Robolectric.buildActivity(ShareActivty.class, i).setup().get();
		// The row is looked up by did rather than fixed, because the order of owned comes from the
		// server.
		int row = dids(owned).indexOf("did-0A0B0C000022");
		check(share, row);
		ListView rows = (ListView) share.findViewById(R.id.share_list);
		((BaseAdapter) rows.getAdapter()).notifyDataSetChanged(); // the rows are built again
		// The rows are laid out again here, so the CheckBox read below belongs to a rebuilt row
		// and its checked state has to come from the adapter's data.
		shadowOf(rows).populateItems();
		assertTrue(((CheckBox) rows.getChildAt(row).findViewById(R.id.item_cb)).isChecked());
		share.findViewById(R.id.share_queren).performClick();
		assertTrue(share.isFinishing());
		String friend = Host.login("13900000022");
		List<String> shared = dids(list(friend));
		// Polls up to 20 times, 100 ms apart (about 2 s), for as long as the friend's list is
		// still empty.
		for (int n = 0; n < 20 && shared.isEmpty(); n++, Thread.sleep(100))
			shared = dids(list(friend)); // the shares have no answer to wait for
		assertEquals(Arrays.asList("did-0A0B0C000022"), shared);
	}

	/**
	 * A new SheZhi on every call, so the SBFX it opens reads the login state as it is at that
	 * moment.
	 */
	private static SBFX openSbfx() {
		SheZhi set = Robolectric.buildActivity(SheZhi.class).setup().get();
		set.findViewById(R.id.setupthe_button_sbfx).performClick();
		return Host.follow(set, SBFX.class);
	}

	/**
	 * Throws a NullPointerException when the view has no drawable and a ClassCastException when
	 * the drawable is not a BitmapDrawable.
	 */
	private static Bitmap bitmap(ImageView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	/**
	 * Copies the ARGB pixels row by row (stride = width) into zxing's RGBLuminanceSource. If no
	 * code is found, QRCodeReader throws NotFoundException, which fails the test.
	 */
	private static String decode(Bitmap b) throws Exception {
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
	}

	// a 640x480 NV21 preview frame (ShadowCamera's preview size): white, with the code, if any, at (100, 50)
	private static byte[] nv21(Bitmap code) {
		// NV21 is a full Y plane followed by interleaved chroma at a quarter of the resolution:
		// 640*480 + 640*480/2 = 460800 bytes.
		byte[] f = new byte[640 * 480 * 3 / 2];
		Arrays.fill(f, (byte) 0xff);
		for (int y = 0; code != null && y < code.getHeight(); y++)
			for (int x = 0; x < code.getWidth(); x++)
				f[(y + 50) * 640 + x + 100] = (byte) code.getPixel(x, y);
		return f;
	}

	// a one-shot preview callback gets one frame, so the next frame needs a new request
	private static void frame(Camera camera, byte[] data) {
		// Reads the callback that the activity passed to setOneShotPreviewCallback from
		// ShadowCamera's private previewCallback field; null means no frame was requested.
		Camera.PreviewCallback cb = ReflectionHelpers.getField(shadowOf(camera), "previewCallback");
		assertNotNull("no frame requested", cb);
		// Cleared before delivery, as a one-shot callback is, so that a callback the activity sets
		// while handling this frame is the one the next frame() finds.
		camera.setOneShotPreviewCallback(null);
		cb.onPreviewFrame(data, camera);
	}

	/**
	 * populateItems gives the ListView child views. The index is a child position, which matches
	 * the adapter position here because the list is not scrolled.
	 */
	private static void check(ShareActivty a, int row) {
		ListView l = (ListView) a.findViewById(R.id.share_list);
		shadowOf(l).populateItems();
		l.getChildAt(row).findViewById(R.id.item_cb).performClick();
	}

	/**
	 * A lambda cannot assign a local, so the answer goes through a one-element array that
	 * Host.until polls. The method returns the devices array as JSON text, or "[]" when the reply
	 * has no devices field.
	 */
	private static String list(String token) throws Exception {
		String[] r = new String[1];
		DiqiApp.mHelper.getBindedDeviceList(token, 10, 0, a -> r[0] = a);
		Host.until(() -> r[0] != null);
		JsonElement devices = new Gson().fromJson(r[0], JsonObject.class).get("devices");
		return devices == null ? "[]" : devices.toString(); // 1404 with none
	}

	/**
	 * Collects each element's did in order. The input must be a JSON array of objects that each
	 * have a did; otherwise get returns null and the call throws.
	 */
	private static List<String> dids(String devices) {
		List<String> l = new ArrayList<String>();
		for (JsonElement e : new Gson().fromJson(devices, JsonArray.class))
			l.add(e.getAsJsonObject().get("did").getAsString());
		return l;
	}
}
