/*
 * Carries a push request from the caller to the screen: RequestBuilder collects the settings,
 * startActivity writes each one into an Intent extra keyed by its field name, and onCreate
 * rebuilds an equal builder from those extras. The screen then locks its orientation from portrait
 * and lays two white text lines over a full-size SurfaceView. Once the surface exists, a camera is
 * opened for preview, and surfaceDestroyed releases it.
 */
package www.comradesoftware.emaibao_library.live;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the live push screen: no served package pushes a camera to RTMP here, so this
 * activity only keeps the request it was started with (the RequestBuilder's values, carried in the
 * Intent), shows the push address and the host over a camera preview, and streams nothing.
 */
public class LiveCameraActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * The push request: address, host, camera and video settings, watermark.
     */
    public static class RequestBuilder {
        /**
         * Fields are package-private so that startActivity and onCreate read them directly; every
         * setter returns this for chaining, and a field never set stays 0, false or null.
         */
        int bestBitrate;
        int cameraFacing;
        int dx;
        int dy;
        int site;
        String rtmpUrl;
        String hostID;
        int videoResolution;
        boolean portrait;
        String watermarkUrl;
        int minBitrate;
        int maxBitrate;
        int frameRate;
        int initBitrate;

        public RequestBuilder bestBitrate(int bestBitrate) {
            this.bestBitrate = bestBitrate;
            return this;
        }

        public RequestBuilder cameraFacing(int cameraFacing) {
            this.cameraFacing = cameraFacing;
            return this;
        }

        public RequestBuilder dx(int dx) {
            this.dx = dx;
            return this;
        }

        public RequestBuilder dy(int dy) {
            this.dy = dy;
            return this;
        }

        public RequestBuilder site(int site) {
            this.site = site;
            return this;
        }

        public RequestBuilder rtmpUrl(String rtmpUrl) {
            this.rtmpUrl = rtmpUrl;
            return this;
        }

        public RequestBuilder hostID(String hostID) {
            this.hostID = hostID;
            return this;
        }

        public RequestBuilder videoResolution(int videoResolution) {
            this.videoResolution = videoResolution;
            return this;
        }

        public RequestBuilder portrait(boolean portrait) {
            this.portrait = portrait;
            return this;
        }

        public RequestBuilder watermarkUrl(String watermarkUrl) {
            this.watermarkUrl = watermarkUrl;
            return this;
        }

        public RequestBuilder minBitrate(int minBitrate) {
            this.minBitrate = minBitrate;
            return this;
        }

        public RequestBuilder maxBitrate(int maxBitrate) {
            this.maxBitrate = maxBitrate;
            return this;
        }

        public RequestBuilder frameRate(int frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public RequestBuilder initBitrate(int initBitrate) {
            this.initBitrate = initBitrate;
            return this;
        }
    }

    /**
     * Each key must match the one onCreate reads; a misspelled key is not an error and only yields
     * that extra's default (0, false or null) on the other side.
     */
    public static void startActivity(Context context, RequestBuilder builder) {
        Intent intent = new Intent(context, LiveCameraActivity.class);
        intent.putExtra("bestBitrate", builder.bestBitrate);
        intent.putExtra("cameraFacing", builder.cameraFacing);
        intent.putExtra("dx", builder.dx);
        intent.putExtra("dy", builder.dy);
        intent.putExtra("site", builder.site);
        intent.putExtra("rtmpUrl", builder.rtmpUrl);
        intent.putExtra("hostID", builder.hostID);
        intent.putExtra("videoResolution", builder.videoResolution);
        intent.putExtra("portrait", builder.portrait);
        intent.putExtra("watermarkUrl", builder.watermarkUrl);
        intent.putExtra("minBitrate", builder.minBitrate);
        intent.putExtra("maxBitrate", builder.maxBitrate);
        intent.putExtra("frameRate", builder.frameRate);
        intent.putExtra("initBitrate", builder.initBitrate);
        context.startActivity(intent);
    }

    /**
     * Rebuilt in onCreate and read by surfaceCreated, which the surface callback only calls after
     * the view set up in onCreate exists.
     */
    private RequestBuilder request;
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // These defaults equal a fresh builder's own, so an Intent without extras gives the same
        // request as new RequestBuilder(); absent string extras come back null.
        request = new RequestBuilder()
                .bestBitrate(intent.getIntExtra("bestBitrate", 0))
                .cameraFacing(intent.getIntExtra("cameraFacing", 0))
                .dx(intent.getIntExtra("dx", 0))
                .dy(intent.getIntExtra("dy", 0))
                .site(intent.getIntExtra("site", 0))
                .rtmpUrl(intent.getStringExtra("rtmpUrl"))
                .hostID(intent.getStringExtra("hostID"))
                .videoResolution(intent.getIntExtra("videoResolution", 0))
                .portrait(intent.getBooleanExtra("portrait", false))
                .watermarkUrl(intent.getStringExtra("watermarkUrl"))
                .minBitrate(intent.getIntExtra("minBitrate", 0))
                .maxBitrate(intent.getIntExtra("maxBitrate", 0))
                .frameRate(intent.getIntExtra("frameRate", 0))
                .initBitrate(intent.getIntExtra("initBitrate", 0));
        // Any value other than true, including a missing extra, locks the screen to landscape.
        setRequestedOrientation(request.portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        FrameLayout root = new FrameLayout(this);
        SurfaceView preview = new SurfaceView(this);
        // Registering this activity as the holder callback is what later opens and releases the
        // camera; onCreate cannot open it itself because the surface does not exist yet.
        preview.getHolder().addCallback(this);
        // The preview is added first so that the info column, added afterwards, draws on top of
        // it.
        root.addView(preview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(20, 20, 20, 20);
        TextView txtUrl = new TextView(this);
        txtUrl.setTextColor(Color.WHITE);
        // A null address or host is printed as the word "null" after the label, through string
        // concatenation.
        txtUrl.setText("推流地址：" + request.rtmpUrl);
        info.addView(txtUrl);
        TextView txtHost = new TextView(this);
        txtHost.setTextColor(Color.WHITE);
        txtHost.setText("直播服务器：" + request.hostID);
        info.addView(txtHost);
        root.addView(info);
        setContentView(root);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Keeps the last camera whose facing equals cameraFacing; with back camera id 0 and front
        // id 1, a cameraFacing of 1 (CAMERA_FACING_FRONT) picks 1, and when nothing matches, id 0
        // is used. The default 0 is CAMERA_FACING_BACK.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraId = 0;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == request.cameraFacing) {
                cameraId = i;
            }
        }
        try {
            camera = Camera.open(cameraId);
            // A 90-degree rotation matches the portrait lock from onCreate; landscape keeps the
            // sensor's own orientation.
            camera.setDisplayOrientation(request.portrait ? 90 : 0);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            // No camera or no permission: the screen still shows the request.
            Log.e("LiveCameraActivity", "相机预览失败：" + e.getMessage());
        }
    }

    /**
     * Size changes are ignored; the preview keeps the settings made in surfaceCreated.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Stops and releases the camera so other apps can open it, and clears the field so a later
     * surfaceCreated opens a fresh one; the null check covers an open that never succeeded.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
