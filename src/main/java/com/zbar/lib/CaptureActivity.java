/*
 * Scans a QR code from the camera preview. onResume opens the camera, sets this activity as the
 * frame callback and waits for the preview surface, and surfaceCreated then starts the preview.
 * Each frame is decoded, and the first one that reads opens PileInfoActivity with its text as
 * PileId. onPause releases the camera, and both exits reset the shared tab index to 0.
 */
package com.zbar.lib;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jalbedor.blc.config.Config;
import com.jalbedor.blc.publicview.PublicView;
import com.jalbedor.blc.util.Constant;
import com.solbebex.blc.PileInfoActivity;
import com.solbebex.blc.R;

/**
 * 扫描充电桩二维码，识别后打开该桩的充电页
 */
public class CaptureActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
	private Camera camera;
	private SurfaceView preview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_qr_scan);
		preview = (SurfaceView) findViewById(R.id.capture_preview);
		findViewById(R.id.capture_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets the shared tab index so the tab screen comes back on its first tab.
				Constant.currentTab = 0;
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Without a login the camera is never opened and stays null, so onPause skips its release.
		if (!Config.isLogin) {
			new PublicView().LoginTipDialog(this, null);
			return;
		}
		// Opens the first back-facing camera. The preview only starts once the surface exists.
		camera = Camera.open();
		camera.setPreviewCallback(this);
		preview.getHolder().addCallback(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// The holder callback and frame callback are detached before the camera is stopped and
			// released, so no call reaches a released camera. Nulling it lets the next onResume
			// open a fresh one.
			preview.getHolder().removeCallback(this);
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Same reset as the on-screen back button, for the system back key.
		Constant.currentTab = 0;
		super.onBackPressed();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Decodes the whole frame: the first width times height bytes of the preview data are read
		// as luminance, with no crop.
		Camera.Size size = camera.getParameters().getPreviewSize();
		try {
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
			// The decoded text is passed unchanged as the pile id.
			Intent intent = new Intent(this, PileInfoActivity.class);
			intent.putExtra("PileId", result.getText());
			startActivity(intent);
			finish();
		} catch (Exception e) {
			// 本帧未识别到二维码，等待下一帧
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The camera was opened in onResume before this callback was added, and that is the
			// only place it is added.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
