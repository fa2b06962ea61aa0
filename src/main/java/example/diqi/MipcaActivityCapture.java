/*
 * Shows the camera preview on a SurfaceView and asks for one preview frame at a time, trying to
 * read a QR code from each. The camera is opened when the surface appears or on resume, and
 * released on pause or when the surface goes away; mHasSurface links the two paths. A code with a
 * non-empty part before a colon is split into phone and token, and the bound device list is
 * fetched. On success ShareActivty is started with that list, and either way the screen then
 * finishes.
 */
package example.diqi;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.cmcc.komectinnet.sdk.Callback;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Scans the "phone:token" QR code that SBFX shows on another phone, then opens ShareActivty with
 * this user's bound devices, to pick the ones to share with that phone's user.
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	public RelativeLayout mRelativeLayoutFanHui;
	private SurfaceView mSurfaceView;
	private Camera mCamera;
	/**
	 * Set and cleared by the surface callbacks; onResume reads it to know whether there is a
	 * display to attach the camera to.
	 */
	private boolean mHasSurface = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smsb);
		mRelativeLayoutFanHui = this.findViewById(R.id.smsb_fanhui);
		mSurfaceView = this.findViewById(R.id.preview_view);
		mSurfaceView.getHolder().addCallback(this);

		mRelativeLayoutFanHui.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MipcaActivityCapture.this.finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// after a pause the surface may still be there, so surfaceCreated does not come again
		if (mHasSurface) {
			startCamera(mSurfaceView.getHolder());
		}
	}

	@Override
	protected void onPause() {
		// Released before super.onPause, so another activity can open the camera while this one is
		// paused.
		releaseCamera();
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHasSurface = true;
		startCamera(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// the preview keeps the camera's own size
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHasSurface = false;
		releaseCamera();
	}

	private void startCamera(SurfaceHolder holder) {
		// surfaceCreated and onResume can both reach this; the check keeps the camera from being
		// opened twice.
		if (mCamera != null) {
			return;
		}
		try {
			mCamera = Camera.open();
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
			// Only the next frame is delivered; onPreviewFrame re-arms this after every frame that
			// held no usable code.
			mCamera.setOneShotPreviewCallback(this);
		} catch (Exception e) {
			e.printStackTrace();
			// Clears a half-opened camera, so a later start can try again.
			releaseCamera();
			ToastUtils.showShort(this, "无法打开摄像头");
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	// one frame in NV21: its first width*height bytes are the luminance
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		String text = null;
		try {
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
			text = result.getText();
		} catch (ReaderException e) {
			// no QR code in this frame
		}
		int colon = text == null ? -1 : text.indexOf(':');
		// Rejects frames with no code, codes with no colon, and codes with an empty part before
		// it. For example "abc:xyz" gives phone "abc" and token "xyz"; only the first colon
		// splits, so the token may hold more colons.
		if (colon <= 0) {
			camera.setOneShotPreviewCallback(this);
			return;
		}
		final String phone = text.substring(0, colon);
		final String token = text.substring(colon + 1);
		// Reached only after a usable code and without re-arming the frame callback, so no further
		// frame is decoded while this request is out.
		DiqiApp.mHelper.getBindedDeviceList(Session.getAccessToken(), 10, 0, new Callback() {
			@Override
			public void callback(String response) {
				JsonObject object = new Gson().fromJson(response, JsonObject.class);
				if (object.get("result").getAsInt() == Contants.HTTP_SUCESS) {
					// ShareActivty puts the phone it is given into the groups of these devices,
					// so it gets the phone shown in the code: that phone's user receives them.
					Intent intent = new Intent(MipcaActivityCapture.this, ShareActivty.class);
					intent.putExtra("phone", phone);
					intent.putExtra("token", token);
					// The devices array is passed on as JSON text in an extra.
					intent.putExtra("devices", object.get("devices").getAsJsonArray().toString());
					startActivity(intent);
				} else {
					ToastUtils.showShort(MipcaActivityCapture.this, object.get("desc").getAsString());
				}
				// Runs on both outcomes, so a scan the server refuses also ends the screen, and
				// the user must open it again to retry.
				finish();
			}
		});
	}
}
