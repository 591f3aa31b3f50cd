/*
 * Ties the camera's life to onResume and onPause, and the preview display to the surface
 * callbacks. hasSurface and the camera field let whichever of onResume and surfaceCreated comes
 * second set the display. Frames arrive one at a time through a one-shot callback, and the next
 * one is requested only after a decode fails, so decodes never overlap. A success returns through
 * setResult and finish.
 */
package www.comradesoftware.emaibao_library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import www.comradesoftware.emaibao_library.zxing.qrcode.camera.PreviewFrameShotListener;
import www.comradesoftware.emaibao_library.zxing.qrcode.camera.Size;
import www.comradesoftware.emaibao_library.zxing.qrcode.decode.DecodeListener;
import www.comradesoftware.emaibao_library.zxing.qrcode.decode.LuminanceSource;

/**
 * Scans a QR code with the camera. The camera hands one preview frame at a time to onPreviewFrame,
 * which decodes it on the spot (preview callbacks arrive on the main thread, which opened the
 * camera). A decoded frame ends the screen with RESULT_OK, the text as "result" and the frame,
 * shrunk, as the Bitmap "bitmap"; a failed frame asks the camera for the next one.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, PreviewFrameShotListener, DecodeListener {
	private Camera camera;
	private Size previewSize;
	private SurfaceHolder surfaceHolder;
	private boolean hasSurface = false;
	/**
	 * One reader is reused for every frame rather than made per frame.
	 */
	private final QRCodeReader reader = new QRCodeReader();
	/**
	 * Holds this activity as the result point callback, so the reader reports the points it finds
	 * while decoding.
	 */
	private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// Adds the preview size stored in onResume, which the camera callback does not
			// provide.
			CaptureActivity.this.onPreviewFrame(data, previewSize);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Portrait is fixed to match the 90 degree display rotation set in onResume.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		FrameLayout root = new FrameLayout(this);
		SurfaceView surfaceView = new SurfaceView(this);
		root.addView(surfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		TextView hint = new TextView(this);
		hint.setText("将二维码对准摄像头，即可自动扫描");
		hint.setTextColor(Color.WHITE);
		hint.setPadding(0, 0, 0, 80);
		root.addView(hint, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		setContentView(root);

		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Camera.open opens the first back-facing camera; it is reopened on every resume because
		// onPause releases it.
		camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		// Only a supported focus mode is applied, since setParameters rejects unsupported ones.
		if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(parameters);
		}
		// The camera's current preview size is kept so each frame's bytes can be read as width x
		// height.
		Camera.Size size = parameters.getPreviewSize();
		previewSize = new Size(size.width, size.height);
		// This rotates only what is drawn; frame bytes keep the sensor's orientation, which QR
		// decoding does not mind.
		camera.setDisplayOrientation(90);
		// When the surface already exists, surfaceCreated will not run again, so the display is
		// set here.
		if (hasSurface) {
			setPreviewDisplay();
		}
		camera.setOneShotPreviewCallback(previewCallback);
		// Frames start once the surface is set (surfaceCreated).
		camera.startPreview();
	}

	@Override
	protected void onPause() {
		// The callback is cleared and the field is nulled so that no frame and no surfaceCreated
		// call reaches a released camera.
		camera.setOneShotPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
		super.onPause();
	}

	private void setPreviewDisplay() {
		try {
			camera.setPreviewDisplay(surfaceHolder);
		} catch (IOException e) {
			Log.e("CaptureActivity", "相机预览失败：" + e.getMessage());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		// camera is null while paused, and onResume sets the display then.
		if (camera != null) {
			setPreviewDisplay();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void onPreviewFrame(byte[] previewFrame, Size previewSize) {
		LuminanceSource source = new LuminanceSource(previewFrame, previewSize.width, previewSize.height);
		Result result = null;
		try {
			result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
		} catch (ReaderException e) {
			// no QR code in this frame
		} finally {
			// reset runs in finally so the next frame starts fresh after a failure as well.
			reader.reset();
		}
		if (result != null) {
			onDecodeSuccess(result, source, source.renderThumbnail());
		} else {
			onDecodeFailed(source);
		}
	}

	@Override
	public void onDecodeSuccess(Result result, LuminanceSource source, Bitmap scaledBitmap) {
		Intent intent = new Intent();
		intent.putExtra("result", result.getText());
		// The Bitmap travels in the Intent as a Parcelable.
		intent.putExtra("bitmap", scaledBitmap);
		setResult(RESULT_OK, intent);
		// finish hands the result to the caller; onPause then releases the camera.
		finish();
	}

	@Override
	public void onDecodeFailed(LuminanceSource source) {
		camera.setOneShotPreviewCallback(previewCallback);
	}

	@Override
	public void foundPossibleResultPoint(ResultPoint point) {
		// No viewfinder draws the points here.
	}
}
