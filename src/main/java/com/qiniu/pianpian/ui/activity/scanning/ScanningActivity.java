/*
 * Holds the camera only between onResume and onPause. The preview starts once both the camera is
 * open and the surface exists, whichever comes last: mHasSurface records one half and a non-null
 * mCamera the other. Each preview frame goes to ZbarManager, and the first non-empty result ends
 * the activity with that result.
 */
package com.qiniu.pianpian.ui.activity.scanning;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.qiniu.pianpian.R;
import com.qiniu.pianpian.util.UPLog;

import java.io.IOException;

/**
 * 扫描二维码: camera preview, each frame decoded by zbar; the first text found is returned as the
 * "result" extra with RESULT_OK.
 */
public class ScanningActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	/**
	 * The request code that callers of startForResult receive in onActivityResult.
	 */
	private static final int REQUEST_CODE_SCAN = 1;

	private final ZbarManager mZbarManager = new ZbarManager();
	private SurfaceHolder mSurfaceHolder;
	private boolean mHasSurface = false;
	private Camera mCamera;
	private Camera.Size mPreviewSize;

	public static void startForResult(Activity activity) {
		activity.startActivityForResult(new Intent(activity, ScanningActivity.class), REQUEST_CODE_SCAN);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_scan_layout);
		mSurfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		mSurfaceHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open returns null when there is no back-facing camera and throws when the
			// camera cannot be opened. The null check below handles both cases.
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			UPLog.e(e.getMessage());
		}
		if (mCamera == null) {
			// No camera, or another app holds it.
			finish();
			return;
		}
		// Read once for each opening; these are the dimensions used to decode every frame.
		mPreviewSize = mCamera.getParameters().getPreviewSize();
		mCamera.setPreviewCallback(this);
		if (mHasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCamera != null) {
			// The callback is cleared before stopPreview and release, so no frame is delivered to
			// a camera that has been released.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void startPreview() {
		try {
			mCamera.setPreviewDisplay(mSurfaceHolder);
			mCamera.startPreview();
		} catch (IOException e) {
			UPLog.e(e.getMessage());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The surface can arrive before or after onResume. If the camera is not open yet, onResume
		// starts the preview instead.
		mHasSurface = true;
		if (mCamera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHasSurface = false;
	}

	/** The frame is NV21: its first width * height bytes are the grey (Y) plane that zbar reads. */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames can keep arriving after an earlier frame called finish; they are skipped so the
		// result is not set a second time.
		if (isFinishing()) {
			return;
		}
		// The crop rectangle is the whole frame, from 0,0 to width by height.
		String result = mZbarManager.decode(data, mPreviewSize.width, mPreviewSize.height, false,
				0, 0, mPreviewSize.width, mPreviewSize.height);
		if (!TextUtils.isEmpty(result)) {
			setResult(RESULT_OK, new Intent().putExtra("result", result));
			finish();
		}
	}
}
