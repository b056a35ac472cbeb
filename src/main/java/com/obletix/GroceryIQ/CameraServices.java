package com.obletix.GroceryIQ;

import android.app.Application;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * The camera for the barcode scanner: opens and releases it, runs the preview in portrait, and
 * hands single preview frames and auto-focus results to a Handler. One instance per process,
 * set up by init and reached through get.
 */
public final class CameraServices {

    /**
     * Delay before an auto-focus result is delivered, so the focus loop runs about this often.
     */
    private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

    private static CameraServices sCameraServices;

    private Camera mCamera;
    private boolean mPreviewing;

    private Handler mPreviewHandler;
    private int mPreviewMessage;
    private Handler mAutoFocusHandler;
    private int mAutoFocusMessage;

    /**
     * Sends the next preview frame to the waiting handler as what/arg1=width/arg2=height/obj=NV21
     * bytes. The request is used up by that one frame.
     */
    private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            Handler handler = mPreviewHandler;
            mPreviewHandler = null;
            if (handler != null) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                handler.obtainMessage(mPreviewMessage, size.width, size.height, data).sendToTarget();
            }
        }
    };

    private final Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            Handler handler = mAutoFocusHandler;
            mAutoFocusHandler = null;
            if (handler != null) {
                handler.sendMessageDelayed(handler.obtainMessage(mAutoFocusMessage, success), AUTO_FOCUS_INTERVAL_MS);
            }
        }
    };

    private CameraServices() {
    }

    public static void init(Application application) {
        if (sCameraServices == null) {
            sCameraServices = new CameraServices();
        }
    }

    public static CameraServices get() {
        return sCameraServices;
    }

    /**
     * Opens the back camera and shows its preview on the holder's surface, turned for a portrait
     * screen. Does nothing when the camera is already open.
     *
     * @throws IOException when there is no camera, it cannot be opened or the surface is refused
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        if (mCamera == null) {
            Camera camera;
            try {
                camera = Camera.open();
            }
            catch (RuntimeException e) {
                throw new IOException("Camera cannot be opened: " + e.getMessage());
            }
            if (camera == null) {
                throw new IOException("No camera");
            }
            try {
                camera.setPreviewDisplay(holder);
            }
            catch (IOException e) {
                camera.release();
                throw e;
            }
            camera.setDisplayOrientation(90);
            mCamera = camera;
        }
    }

    public void closeDriver() {
        if (mCamera != null) {
            stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void startPreview() {
        if (mCamera != null && !mPreviewing) {
            mCamera.startPreview();
            mPreviewing = true;
        }
    }

    /**
     * Stops the preview and drops any frame or focus request still waiting.
     */
    public void stopPreview() {
        if (mCamera != null && mPreviewing) {
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mPreviewing = false;
        }
        mPreviewHandler = null;
        mAutoFocusHandler = null;
    }

    /**
     * Asks for one preview frame, delivered to handler as message what (see mPreviewCallback).
     */
    public void requestPreviewFrame(Handler handler, int what) {
        if (mCamera != null && mPreviewing) {
            mPreviewHandler = handler;
            mPreviewMessage = what;
            mCamera.setOneShotPreviewCallback(mPreviewCallback);
        }
    }

    /**
     * Focuses once; AUTO_FOCUS_INTERVAL_MS after focusing, handler gets message what with the
     * Boolean result in obj.
     */
    public void requestAutoFocus(Handler handler, int what) {
        if (mCamera != null && mPreviewing) {
            mAutoFocusHandler = handler;
            mAutoFocusMessage = what;
            mCamera.autoFocus(mAutoFocusCallback);
        }
    }

    /**
     * Luminance of a whole frame whose first width*height bytes are the Y (grey) plane, as in
     * the NV21 preview format.
     */
    public GroceryIQLuminanceSource createLuminanceSource(byte[] data, int width, int height) {
        return new GroceryIQLuminanceSource(data, width, height);
    }

    /**
     * zxing luminance source over the Y plane of a YUV frame.
     */
    public static final class GroceryIQLuminanceSource extends LuminanceSource {
        private final PlanarYUVLuminanceSource mSource;

        GroceryIQLuminanceSource(byte[] data, int width, int height) {
            super(width, height);
            mSource = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        }

        @Override
        public byte[] getRow(int y, byte[] row) {
            return mSource.getRow(y, row);
        }

        @Override
        public byte[] getMatrix() {
            return mSource.getMatrix();
        }
    }
}
