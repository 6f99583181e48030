/*
 * Shows a camera's preview on a surface and passes frames to a scanner while scanning is on and
 * the scanner reports ready. Preview starts only when both the camera is open (onResume) and the
 * surface exists (surfaceCreated), whichever comes second. onPause releases the camera, and
 * setCameraId reopens it under the new id. getCameraRotation turns the preview upright for the
 * display, and setFormBox draws closed green outlines over it.
 */
package com.obdera.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

public class GCCameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = GCCameraView.class.getSimpleName();

    private Camera mCamera = null;
    private int mCameraId = 0;
    private Size mPreviewSize = null;
    private boolean mSurfaceReady = false;
    private boolean mScanning = false;
    private Camera.PreviewCallback mPreviewCallback = null;
    private ScanReadyCallbackListener mScanReadyCallback = null;
    /**
     * Each inner array is one outline, joined point to point and back to the first in onDraw; null
     * draws nothing.
     */
    private Point[][] mFormBox = null;
    private final Paint mBoxPaint = new Paint();

    public GCCameraView(Context context) {
        super(context);
        getHolder().addCallback(this);
        // SurfaceView skips onDraw unless this is cleared, so without it the form box would never
        // show.
        setWillNotDraw(false);

        mBoxPaint.setColor(Color.GREEN);
        mBoxPaint.setStyle(Paint.Style.STROKE);
        mBoxPaint.setStrokeWidth(6);
    }

    public static String[] getCameraList() {
        String[] cameras = new String[Camera.getNumberOfCameras()];
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < cameras.length; ++i) {
            Camera.getCameraInfo(i, info);
            String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "Front" : "Back";
            cameras[i] = facing + " Camera " + i;
        }
        return cameras;
    }

    public void onResume() {
        // A second call while the camera is open does nothing, so the camera is never opened
        // twice.
        if (mCamera != null) return;
        try {
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot open camera " + mCameraId, e);
            return;
        }
        // The size is read once per open, so getPreviewSize is null until a camera has opened and
        // keeps the last size after onPause.
        mPreviewSize = mCamera.getParameters().getPreviewSize();
        mCamera.setPreviewCallback(this);
        if (mSurfaceReady) startPreview();
    }

    public void onPause() {
        if (mCamera == null) return;
        // The callback is cleared before the preview stops and the camera is released, so frame
        // delivery ends first.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    public void setCameraId(int cameraId) {
        mCameraId = cameraId;
        if (mCamera != null) {
            // Reopening is what makes the new id take effect; while closed, the id is simply kept
            // for the next onResume.
            onPause();
            onResume();
        }
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(getHolder());
            mCamera.setDisplayOrientation(getCameraRotation());
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Cannot start the preview", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mCamera != null) startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        // The camera stays open here, and surfaceCreated starts the preview again once a new
        // surface exists.
        if (mCamera != null) mCamera.stopPreview();
    }

    public void startScanning() {
        mScanning = true;
    }

    public void stopScanning() {
        mScanning = false;
    }

    public void setScanReadyCallback(ScanReadyCallbackListener callback) {
        mScanReadyCallback = callback;
    }

    public void setPreviewCallback(Camera.PreviewCallback callback) {
        mPreviewCallback = callback;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // All four conditions must hold: scanning on, both listeners set and the scanner ready.
        // Otherwise the frame is dropped.
        if (mScanning && mPreviewCallback != null
                && mScanReadyCallback != null && mScanReadyCallback.isReadyToScan()) {
            mPreviewCallback.onPreviewFrame(data, camera);
        }
    }

    public Size getPreviewSize() {
        return mPreviewSize;
    }

    private Camera.CameraInfo getCameraInfo() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        return info;
    }

    public boolean getIsBackCamera() {
        return getCameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    // How far the frame turns clockwise to stand upright on the screen; a front camera's preview
    // is mirrored, so its turn is counted the other way
    public int getCameraRotation() {
        Camera.CameraInfo info = getCameraInfo();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // getRotation gives 0 to 3, so degrees is 0, 90, 180 or 270. For example, a back camera at
        // orientation 90 on an unrotated display gives (90 - 0 + 360) % 360 = 90.
        int degrees = 90 * windowManager.getDefaultDisplay().getRotation();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front camera at 270 on an unrotated display gives (360 - 270) % 360 = 90. The
            // outer modulo turns 360 into 0 when the sum is a multiple of 360.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    // Called from the engine's callback, which may not run on the UI thread
    public void setFormBox(Point[][] box) {
        mFormBox = box;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mFormBox == null) return;
        for (Point[] outline : mFormBox) {
            for (int i = 0; i < outline.length; ++i) {
                Point from = outline[i];
                // The modulo closes the outline: with four points the last line runs from point 3
                // back to point 0. A one-point outline draws a single zero-length line.
                Point to = outline[(i + 1) % outline.length];
                canvas.drawLine(from.x, from.y, to.x, to.y, mBoxPaint);
            }
        }
    }
}
