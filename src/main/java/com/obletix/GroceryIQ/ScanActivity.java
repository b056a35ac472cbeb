/*
 * Runs a camera barcode scanner that keeps decoding preview frames until the user leaves. The done
 * button returns every distinct decoded string as an ArrayList under RESULT, and back returns an
 * empty list. Once the preview surface exists, initCamera opens the camera and builds
 * GroceryIQScanActivityHandler, which starts GroceryIQDecodeScanThread, waits for its handler and
 * asks CameraServices to deliver a preview frame to it. The decode thread rotates and decodes the
 * frame, then posts success or failure to mHandler on the UI thread. Failure requests another
 * frame, while success goes through handleDecode, which records the code and posts restart_preview
 * for the next cycle. onPause stops the thread and closes the camera, and onResume rebuilds both.
 */
package com.obletix.GroceryIQ;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obletix.GroceryIQ.analytics.AnalyticsManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

public class ScanActivity extends Activity implements SurfaceHolder.Callback {

    // Intent data that comes back to this class
    public static final String RESULT = "SCAN_RESULT";
    public static final String RESULT_FORMAT = "SCAN_RESULT_FORMAT";

    // Views...
    private Button mScanningDoneButton;
    private TextView mOverlayTextView;
    private TextView mFoundTextView;

    // Maintains set of unique barcodes found
    private Set<String> mScannedBarcodes;

    /**
     * Scan target overlay, invalidated at the start of each decode cycle so it redraws.
     */
    private View mTargetView;

    // A flag to indicate whether a surface view has been created
    private boolean mHasSurface;

    /**
     * Created in initCamera and set to null in onPause. While it is null no decode loop runs, and
     * handleDecodeExternally finishes at once.
     */
    private GroceryIQScanActivityHandler mHandler;

    // Last decoded result
    private Result mLastResult;

    /**
     * Delay in milliseconds between pressing done and finishing with the result, applied only
     * while a decode loop is running.
     */
    private final static long INTENT_RESULT_DURATION = 1500L;

    /**
     * Left and right channel volume for the beep player, on MediaPlayer's 0 to 1 scale.
     */
    private static final float BEEP_VOLUME = 0.10f;

    // Called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display awake for the whole scan session.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.scan_view);

        // resolve views
        mOverlayTextView = (TextView)findViewById(R.id.overlay_text);

        mFoundTextView = (TextView)findViewById(R.id.num_found_text);

        mScanningDoneButton = (Button)findViewById(R.id.button_done);
        mScanningDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no scan yet or an empty set, an empty list is still returned, so the caller
                // always gets a RESULT extra. The list follows HashSet iteration order, not scan
                // order.
                if (mScannedBarcodes != null && mScannedBarcodes.size() > 0) {
                    ArrayList<String> resultArray = new ArrayList<String>(mScannedBarcodes);
                    handleDecodeExternally(resultArray);
                }
                else {
                    handleDecodeExternally(new ArrayList<String>());
                }
            }
        });

        // CameraServices
        CameraServices.init(getApplication());

        mTargetView = findViewById(R.id.scan_target_view);

        // CameraServices was initialised above, before any CameraServices.get call in initCamera
        // or onPause. These fields start empty so that the first surfaceCreated opens the camera.
        mHasSurface = false;
        mLastResult = null;
        mHandler = null;
    }

	@Override
    protected void onStart () {
        super.onStart();
        // The analytics session spans onStart to onStop, so it covers the time the scanner is
        // visible.
        AnalyticsManager.getInstance().sessionStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.getInstance().sessionStop();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    /**
     * Opens the camera on the given surface and builds the handler that starts the decode loop,
     * but only if no handler exists yet. If opening fails, the method returns with mHandler still
     * null, so no frames are decoded and the done button finishes immediately.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        CameraServices cameraMgr = CameraServices.get();

        try {
            cameraMgr.openDriver(surfaceHolder);
        }
        catch (IOException ioe) {
            return;
        }

        if (mHandler == null) {
            // A recreated handler starts the preview and requests frames again, so scanning
            // continues after a resume.
            mHandler = new GroceryIQScanActivityHandler(this, new GroceryIQDecodeScanThread(), true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // CameraServices
        SurfaceView ScanPreviewSurface = (SurfaceView)findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = ScanPreviewSurface.getHolder();

        if (mHasSurface) {
            // the activity was paused but not stopped, so the surface still
            // exists.
            initCamera(surfaceHolder);
        }
        else {
            // Camera setup waits for surfaceCreated. The push-buffer type is what camera preview
            // needed on older platform versions and is ignored on newer ones.
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The handler is stopped first. quitSynchronously stops the preview and joins the decode
        // thread before closeDriver runs.
        if (mHandler != null) {
            mHandler.quitSynchronously();
            // Null here makes the next initCamera build a fresh handler and decode thread, since a
            // Thread cannot be started twice.
            mHandler = null;
        }

        CameraServices.get().closeDriver();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean isHandled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back does not finish directly. It goes through the handler as decode_cancelled,
            // which returns an empty list. With no handler the key is still reported handled, so
            // nothing happens.
            if (mHandler != null) {
                Message message = Message.obtain(mHandler, R.id.decode_cancelled, null);
                message.sendToTarget();
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_FOCUS || keyCode == KeyEvent.KEYCODE_CAMERA) {
        	// Handle these events so they don't launch the Camera App
        }
        else {
        	isHandled = super.onKeyDown(keyCode, event);
        }
        
        return isHandled;
    }

    /**
     * Wraps the list in an intent carrying the caller's action. Without a handler it finishes now.
     * Otherwise return_scan_result is delayed by INTENT_RESULT_DURATION (1500 ms), and the handler
     * then sets the result and finishes.
     */
    private void handleDecodeExternally(ArrayList<String> result) {
        // Send back the decoded data
    	Intent intent = new Intent(getIntent().getAction());
        intent.putExtra(RESULT, result);

        if (mHandler == null) {
            setResult(RESULT_OK, intent);
            finish();
        }
        else {
            Message message = Message.obtain(mHandler, R.id.return_scan_result);
            message.obj = intent;

            mHandler.sendMessageDelayed(message, INTENT_RESULT_DURATION);
        }
    }

    /**
     * Silent mode gives no feedback, vibrate mode a 100 ms vibration, and normal mode both
     * vibration and beep. A fresh player is built for each beep.
     */
    private void playBeepSoundAndVibrate() {
        Vibrator vibrator  = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);

        if (am != null){
            switch (am.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    if (vibrator != null){
                        vibrator.vibrate(100);
                    }
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    if (vibrator != null){
                        vibrator.vibrate(100);
                    }
                    // The player is built from the application context and releases itself when
                    // playback completes.
                    MediaPlayer mp = buildMediaPlayer(getApplicationContext());
                    if (mp != null) {
                        mp.start();
                    }
                    break;
            }
        }
    }

    /**
     * Returns a prepared player for the raw beep resource. If loading or preparing throws
     * IOException it returns null, and the player has already been released.
     */
    private MediaPlayer buildMediaPlayer(Context activity) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Each player frees itself after one playback, so callers never keep or reuse it.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.reset();
                mp.release();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
             public boolean onError(MediaPlayer mp, int what, int extra) {
                 if (what != MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                     mp.release();
                 }
                 return false;
             }
        });

        try {
            AssetFileDescriptor file = activity.getResources().openRawResourceFd(R.raw.beep);
            // MediaPlayer lets the caller close the descriptor once setDataSource returns, so it
            // is closed in finally even if that call throws.
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            }
            finally {
                file.close();
            }
            mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
            mediaPlayer.prepare();
        }
        catch (IOException ioe) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        return mediaPlayer;
    }

    /**
     * Runs on the UI thread and drives the scan loop as a small state machine over PREVIEW,
     * SUCCESS and DONE. It holds the activity only weakly, so a message that arrives after the
     * activity is gone is dropped.
     */
    public static class GroceryIQScanActivityHandler extends Handler {

        /**
         * PREVIEW means a frame request and autofocus cycle are outstanding, SUCCESS means idle
         * and ready for restartPreviewAndDecode, and DONE is set by quitSynchronously.
         */
        private static final int PREVIEW = 0;
        private static final int SUCCESS = 1;
        private static final int DONE = 2;

        private WeakReference<ScanActivity> mScanActivityWeakRef;
        private final GroceryIQDecodeScanThread mDecodeThread;

        private int mState;

        /**
         * The decode thread passed in must not be started yet, since start() is called here.
         */
        GroceryIQScanActivityHandler(ScanActivity scanActivity, GroceryIQDecodeScanThread decodeScanThread, boolean beginScanning) {
            mScanActivityWeakRef = new WeakReference<ScanActivity>(scanActivity);
            mDecodeThread = decodeScanThread;
            mDecodeThread.start();
            // Frames go to the decode thread's handler, so wait until run() has made it.
            try {
                mDecodeThread.mDecodeHandlerReady.await();
            }
            catch (InterruptedException e) {
            }
            // Starting in SUCCESS lets restartPreviewAndDecode issue the first frame and focus
            // requests when beginScanning is true.
            mState = SUCCESS;

            // Start ourselves capturing previews and decoding.
            CameraServices.get().startPreview();

            if (beginScanning) {
                restartPreviewAndDecode();
            }
        }

        @Override
        public void handleMessage(Message message) {
        	ScanActivity scanActivity = mScanActivityWeakRef.get();
        	
            if (scanActivity != null) {
                switch (message.what) {
                    // Autofocus is requested again after each focus callback only while a frame is
                    // being decoded, so focusing stops once the state leaves PREVIEW.
                    case R.id.auto_focus: {
                        if (mState == PREVIEW) {
                            CameraServices.get().requestAutoFocus(this, R.id.auto_focus);
                        }
                        break;
                    }
                    case R.id.restart_preview: {
                        restartPreviewAndDecode();
                        break;
                    }
                    // The state is set to SUCCESS before handleDecode, which posts
                    // restart_preview, because restartPreviewAndDecode acts only from SUCCESS.
                    case R.id.decode_succeeded: {
                        mState = SUCCESS;
                        scanActivity.handleDecode((Result)message.obj);
                        break;
                    }
                    case R.id.decode_failed: {
                        // We're decoding as fast as possible, so when one decode fails, start another.
                        mState = PREVIEW;
                        CameraServices.get().requestPreviewFrame(mDecodeThread.mDecodeHandler, R.id.decode);
                        break;
                    }
                    case R.id.decode_cancelled: {
                        // The user canceled this operation
                        mState = SUCCESS;
                        scanActivity.handleCancelOp();
                        break;
                	}
                    case R.id.return_scan_result: {
                        // Reached from the done button after its delay, or at once after a cancel.
                        scanActivity.setResult(RESULT_OK, (Intent)message.obj);
                        scanActivity.finish();
                        break;
                    }
                }
            }
        }

        /**
         * Blocks the UI thread until the decode thread's looper ends. It then drops decode replies
         * still queued, so none reach handleDecode after the pause. A pending return_scan_result
         * is left in the queue and still finishes the activity.
         */
        public void quitSynchronously() {
            mState = DONE;
            CameraServices.get().stopPreview();
            try {
                Message quit = Message.obtain(mDecodeThread.mDecodeHandler, R.id.quit);
                quit.sendToTarget();
            }
            catch (Exception e) {
	            e.printStackTrace();
        	}

            try {
                mDecodeThread.join();
            }
            catch (InterruptedException e) {
            }

            removeMessages(R.id.decode_succeeded);
            removeMessages(R.id.decode_cancelled);
            removeMessages(R.id.decode_failed);
        }

        /**
         * Issues one preview frame request to the decode thread and one autofocus request, then
         * redraws the target. The SUCCESS guard keeps a second restart_preview from queueing
         * another frame while one is in flight.
         */
        private void restartPreviewAndDecode() {
            if (mState == SUCCESS) {
                mState = PREVIEW;
                CameraServices.get().requestPreviewFrame(mDecodeThread.mDecodeHandler, R.id.decode);
                CameraServices.get().requestAutoFocus(this, R.id.auto_focus);
                
                ScanActivity scanActivity = mScanActivityWeakRef.get();
                if (scanActivity != null) {
                    scanActivity.mTargetView.invalidate();
                }
            }
        }
    }

    /**
     * Called on the UI thread for each successful decode. Duplicates, judged by the result's
     * string form, are counted once and give no beep, yet every call posts restart_preview so
     * scanning continues.
     */
    public void handleDecode(final Result rawResult) {
    	mLastResult = rawResult;

    	if (mScannedBarcodes == null) {
    		mScannedBarcodes = new HashSet<String>();
    	}

    	boolean isNewBarcode = mScannedBarcodes.add(rawResult.toString());

    	if (isNewBarcode) {
	    	playBeepSoundAndVibrate();
			mOverlayTextView.setText(R.string.rl_continue_scanning);
    	}

    	String strNoUPCs = getResources().getString(R.string.rl_no_barcodes);
    	int numBarcodesScanned = mScannedBarcodes.size();
    	// Example: one code shows the single-barcode string, and three codes show "3 " followed by
    	// the plural string.
    	String numFoundStr = numBarcodesScanned == 0 ? getResources().getString(R.string.rl_no_barcodes) :
    												   numBarcodesScanned == 1 ? getResources().getString(R.string.rl_1_barcode_found) :
    													                         numBarcodesScanned + " " + getResources().getString(R.string.rl_barcodes_found);
		mFoundTextView.setText(numFoundStr);

    	// Continue
	    Message message = Message.obtain(mHandler, R.id.restart_preview);
	    mHandler.sendMessage(message);
    }

    /**
     * Sends the empty result without the done button's delay, so back closes the scanner at once
     * with no barcodes even if some were scanned.
     */
    public void handleCancelOp() {
    	// Send back an empty result
        Intent intent = new Intent(getIntent().getAction());
        intent.putExtra(RESULT, new ArrayList<String>());
        Message message = Message.obtain(mHandler, R.id.return_scan_result);
        message.obj = intent;
        mHandler.sendMessage(message);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * The flag makes camera setup run once per surface. surfaceDestroyed clears it, so the next
     * onResume waits for a new surface.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!mHasSurface) {
            mHasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
    }

    /**
     * As an inner class, it posts decode replies to the enclosing activity's mHandler field as
     * that field stands when each frame finishes.
     */
    public class GroceryIQDecodeScanThread extends Thread {

        /**
         * Assigned in run(), and read from other threads only after mDecodeHandlerReady is
         * released.
         */
        public Handler mDecodeHandler;
        final CountDownLatch mDecodeHandlerReady = new CountDownLatch(1);
        /**
         * Configured once by the constructor, after which decodeWithState reuses those hints for
         * every frame.
         */
        private final MultiFormatReader mMultiFormatReader = new MultiFormatReader();

        private void setDecode1DMode() {
            Hashtable<DecodeHintType, Object> hints3 = new Hashtable<DecodeHintType, Object>(3);
            Vector<BarcodeFormat> decodeFormats3 = new Vector<BarcodeFormat>(4);

            // Restrict decoding to the retail product codes and QR codes.
            decodeFormats3.addElement(BarcodeFormat.EAN_13);
            decodeFormats3.addElement(BarcodeFormat.UPC_A);
            decodeFormats3.addElement(BarcodeFormat.UPC_E);
            decodeFormats3.addElement(BarcodeFormat.EAN_8);
            decodeFormats3.addElement(BarcodeFormat.QR_CODE);
            
            hints3.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats3);
	        mMultiFormatReader.setHints(hints3);
        }
        
        GroceryIQDecodeScanThread() {
            super("DecodeScanThread");
            setDecode1DMode();
        }

        @Override
        public void run() {
            // mDecodeHandler is assigned here, some time after start(); mDecodeHandlerReady tells
            // when. Decode messages are handled on this thread, off the UI thread.
            Looper.prepare();
            mDecodeHandler = new GroceryIQDecodeScanThreadHandler(this);
            mDecodeHandlerReady.countDown();
            Looper.loop();
        }

        /**
         * Turns one preview frame into a success or failure message for mHandler. Every call posts
         * exactly one of them, which keeps the frame-request loop going.
         */
        private void decode(byte[] data, int width, int height) {
            Result rawResult = null;

            // Rotate the frame by 90 degrees
            byte[] rotatedData = new byte[data.length];
            // Only the first width*height bytes are read. Pixel (x, y) moves to row x, column
            // height-1-y of an image height pixels wide, which is a clockwise turn. Example with
            // width 4 and height 2: (0,0) lands at index 1 and (0,1) at index 0.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    rotatedData[x * height + height - y - 1] = data[x + y * width];
                }
            }
            int tmp = width; // Swap dimensions of the rotated frame
            width = height;
            height = tmp;

            CameraServices cameraManager = CameraServices.get();
            CameraServices.GroceryIQLuminanceSource srcData = cameraManager.createLuminanceSource(rotatedData, width, height);
            BinaryBitmap bitmap = new BinaryBitmap(new GlobalHistogramBinarizer(srcData));
            boolean isDecoded = true;
            try {
                // A frame with no readable code throws ReaderException, which becomes
                // decode_failed rather than an error.
                rawResult = mMultiFormatReader.decodeWithState(bitmap);
            }
            catch (ReaderException re) {
                isDecoded = false;
            }

            if (isDecoded) {
                Message message = Message.obtain(mHandler, R.id.decode_succeeded, rawResult);
                message.sendToTarget();
            } else {
                Message message = Message.obtain(mHandler, R.id.decode_failed);
                message.sendToTarget();
            }
        }
    }

    /**
     * Runs on the decode thread's looper. message.obj carries the frame bytes, arg1 the width and
     * arg2 the height.
     */
    private static class GroceryIQDecodeScanThreadHandler extends Handler {

    	private GroceryIQDecodeScanThread mGroceryIQDecodeScanThread;

        GroceryIQDecodeScanThreadHandler(GroceryIQDecodeScanThread groceryIQDecodeScanThread) {
            mGroceryIQDecodeScanThread = groceryIQDecodeScanThread;
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case R.id.decode : {
                    mGroceryIQDecodeScanThread.decode((byte[]) message.obj, message.arg1, message.arg2);
                    break;
                }
                case R.id.quit : {
                    // Ending the looper lets run() return, which is what the join in
                    // quitSynchronously waits for.
                    Looper.myLooper().quit();
                    break;
                }
            }
        }
    }
}
