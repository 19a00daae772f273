/*
 * Runs a QR scan: the back camera previews onto a SurfaceView and hands one frame at a time to a
 * HandlerThread. The same handleMessage serves both the decode thread's handler and the
 * main-thread handler mHandler. A failed decode asks the camera for one more frame. A success
 * beeps and finishes with the text. The camera and the decode thread are opened in onResume or
 * surfaceCreated and closed in onPause.
 */
package com.norbero.iuvstab.decode;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.norbero.iuvstab.R;

/**
 * QR scanner started by the add/edit device page with request code 100. Preview frames go one at
 * a time to a decode thread; the first code read beeps and is returned as the extra
 * "decode_content" with RESULT_OK. Leaving without a code returns RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback,
		Handler.Callback {
	private Camera mCamera;
	private BeepManager mBeepManager;
	private TextView mStatusView;
	private boolean hasSurface = false;
	private HandlerThread mDecodeThread;
	private Handler mDecodeHandler;
	private final Handler mHandler = new Handler(this);
	private final QRCodeReader mReader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.capture);
		mStatusView = (TextView) findViewById(R.id.status_view);
		mBeepManager = new BeepManager(this, false);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
		// Set as the default result, so leaving without a scan reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mStatusView.setText(R.string.msg_default_status);
		mBeepManager.updatePrefs();
		// A new decode thread on each resume, because onPause quits the old one.
		mDecodeThread = new HandlerThread("decode");
		mDecodeThread.start();
		mDecodeHandler = new Handler(mDecodeThread.getLooper(), this);
		// After a pause that kept the surface, surfaceCreated does not come again.
		if (hasSurface)
			openCamera(((SurfaceView) findViewById(R.id.preview_view)).getHolder());
	}

	@Override
	protected void onPause() {
		// The camera is closed first so no further frame is sent to the decode thread after it
		// quits.
		closeCamera();
		mDecodeThread.quit();
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		openCamera(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	private void openCamera(SurfaceHolder holder) {
		if (mCamera != null)
			return;
		try {
			// null when the device has no back camera
			mCamera = Camera.open();
			if (mCamera != null) {
				Camera.Parameters parameters = mCamera.getParameters();
				if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					mCamera.setParameters(parameters);
				}
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
				// A one-shot callback keeps at most one frame in decoding; the next frame is
				// requested only on decode_failed.
				mCamera.setOneShotPreviewCallback(this);
				return;
			}
		} catch (Exception e) {
			closeCamera();
		}
		// Reached when there is no back camera or when any step of opening it threw an exception.
		mStatusView.setText(R.string.msg_camera_framework_bug);
	}

	private void closeCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The frame size travels as arg1/arg2 because decode needs it to read the luminance plane.
		Camera.Size size = camera.getParameters().getPreviewSize();
		mDecodeHandler.obtainMessage(R.id.decode, size.width, size.height, data).sendToTarget();
	}

	/**
	 * R.id.decode runs on the decode thread, the results on the main thread.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case R.id.decode:
			String text = decode((byte[]) msg.obj, msg.arg1, msg.arg2);
			// Posts the result to the main thread, where the camera and the activity may be used.
			mHandler.obtainMessage(text != null ? R.id.decode_succeeded : R.id.decode_failed, text).sendToTarget();
			break;
		case R.id.decode_succeeded:
			mBeepManager.playBeepSoundAndVibrate();
			Intent intent = new Intent();
			intent.putExtra("decode_content", (String) msg.obj);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.decode_failed:
			// Next frame, unless the camera was closed meanwhile.
			if (mCamera != null)
				mCamera.setOneShotPreviewCallback(this);
			break;
		}
		return true;
	}

	/**
	 * Reads a QR code from a preview frame (NV21, whose first width * height bytes are the
	 * luminance). Returns null when the frame holds none.
	 */
	String decode(byte[] data, int width, int height) {
		// Uses the whole frame as the crop area, not mirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height,
				false);
		try {
			return mReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			// The reader is reused for every frame, so it is reset whether or not a code was
			// found.
			mReader.reset();
		}
	}
}
