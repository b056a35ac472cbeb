package com.obletix.GroceryIQ;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * <code>GroceryIQScanActivity</code>.
 *         This activity assumes control of the phone's camera and listens for
 *         UPC/EAN bar codes and returns the bar code result to the invoking
 *         activity.
 */
public class GroceryIQScanActivity 
	extends Activity 
	implements SurfaceHolder.Callback {
        
        // SCAN_RESULT INTENT
        public static final String RESULT = "SCAN_RESULT";

        // SCAN_RESULT_FORMAT INTENT
        public static final String RESULT_FORMAT = "SCAN_RESULT_FORMAT";
        
        // Delay in mSecs before the scan result is returned:
    	private static final long INTENT_RESULT_DURATION = 1500L;
        
        // MEMBER VARIABLES:
        private GroceryIQScanActivityHandler mHandler;
    	/**
    	 * True while the preview surface exists; it decides whether onResume can start the camera
    	 * directly.
    	 */
    	private boolean mHasSurface;
    	private Result mLastResult;
    	private GroceryIQScanTargetView mTargetView;
    	
        @Override
        protected void onCreate(Bundle icicle) {
                super.onCreate(icicle);
                
                // Keep the screen on. We need this on in case the user isn't
                // interacting with the app, but is physically aiming the
                // device's camera at the bar code they wish to scan.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                
                // Add our view.
                setContentView(R.layout.scan_view);
                
                // Initialize the module that knows about the camera on this device.
                GroceryIQCameraServices.init(getApplication());

    	        // Get the target view. This is what we'll be using to display
    	        // the instructions and a red line that will lead the end user
    	        // to maximize the target. It also provides the limiting area
    	        // of the scan during the actual image processing.
    	        mTargetView = (GroceryIQScanTargetView) findViewById(R.id.scan_target_view);
    	        
    	        // Start with no surface, no result and no handler.
    	        mHasSurface = false;
    	        mLastResult = null;

    	        mHandler = null;
        }

        @Override
        public void onConfigurationChanged(Configuration conf) {
                super.onConfigurationChanged(conf);
        }

        /**
         * Init the camera.
         *
         * @param surfaceHolder Holder of the preview surface.
         */
        private void initCamera(SurfaceHolder surfaceHolder) {
                try {
                        // If the camera cannot be opened, no scan handler is created, so neither
                        // preview nor decoding starts.
                        GroceryIQCameraServices.get().openDriver(surfaceHolder);
                } catch (IOException ioe) {
                        return;
                }
                // An existing handler is kept, so a repeated call does not start a second decode
                // thread.
                if (mHandler == null) {
                        boolean initialFocused = (mLastResult == null);
                        mHandler = new GroceryIQScanActivityHandler(initialFocused);
                }
        }

        @Override
        protected void onResume() {
                super.onResume();

                SurfaceView surfaceView = (SurfaceView)findViewById(R.id.preview_view);
                SurfaceHolder surfaceHolder = surfaceView.getHolder();
                // If the surface survived the pause, the camera starts at once; otherwise
                // surfaceCreated starts it.
                if (mHasSurface) {
                        initCamera(surfaceHolder);
                } else {
                        surfaceHolder.addCallback(this);
                        // Push buffers are required for camera preview surfaces on older platform
                        // versions; newer ones set the type themselves.
                        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                }
        }

        @Override
        protected void onPause() {
                super.onPause();

                if (mHandler != null) {
                        // The decode thread is quit and joined before the camera driver closes.
                        mHandler.quitSynchronously();
                        mHandler = null;
                }
                GroceryIQCameraServices.get().closeDriver();
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            	boolean handled = false;
            	
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                	if (mHandler != null) {
                		Message message = Message.obtain(mHandler, R.id.decode_cancelled, null);
	                	message.sendToTarget();
                	}
                	
                	// Back is consumed while a scan handler exists; the activity then closes through
                	// the delayed result from the cancel path. Otherwise the default handling applies.
                	handled = (mHandler != null);
                	
                } else if (keyCode == KeyEvent.KEYCODE_FOCUS ||
                		   keyCode == KeyEvent.KEYCODE_CAMERA) {
                	// Handle these events so they don't launch the Camera app
                	handled = true;
                }
                
                return handled ? handled : super.onKeyDown(keyCode, event);
        }

        /**
         * We want to return a result by way of an intent. This may need
         * further study on sending the actual object with the result since
         * we know we're sending our own intents.
         *
         * @param rawResult
         */
        private void handleDecodeExternally(Result rawResult) {
                // The reply reuses the action of the intent that started this activity.
                Intent intent = new Intent(getIntent().getAction());

                // RESULT holds Result.toString(), the decoded text; RESULT_FORMAT holds the
                // format's enum name, e.g. "EAN_13".
                intent.putExtra(RESULT, rawResult.toString());
                intent.putExtra(RESULT_FORMAT, rawResult.getBarcodeFormat().toString());

        		// The result is posted after a 1.5 s delay. The activity finishes only when
        		// return_scan_result is handled, so the scan view stays on screen in the meantime.
        		Message message = Message.obtain(mHandler, R.id.return_scan_result);
        		message.obj = intent;
        		mHandler.sendMessageDelayed(message, INTENT_RESULT_DURATION);
        }

        private void playBeepSoundAndVibrate() {
        }

        /**
         * Handler for when bar code was found.
         *
         * @param rawResult Raw bytes from bar code
         */
        public void handleDecode(Result rawResult) {
        		// Kept so that a handler rebuilt after a pause knows a result exists and does not
        		// restart decoding on its own.
        		mLastResult = rawResult;
                playBeepSoundAndVibrate();
                handleDecodeExternally(rawResult);
        }

        /**
         * Handle the user cancelling the scan by returning an empty result.
         */
        public void handleCancelOp() {
                Intent intent = new Intent(getIntent().getAction());

                // Empty strings in both extras mark a cancelled scan. The result code is still
                // RESULT_OK, so callers must test RESULT for an empty value.
                intent.putExtra(RESULT, "");
                intent.putExtra(RESULT_FORMAT, "");

        		Message message = Message.obtain(mHandler, R.id.return_scan_result);
        		message.obj = intent;
        		mHandler.sendMessageDelayed(message, INTENT_RESULT_DURATION);
        }

        public void surfaceChanged(    SurfaceHolder holder, int format, int width, int height) {}

        public void surfaceCreated(SurfaceHolder holder) {
                // The flag keeps the camera from being started twice for the same surface.
                if (!mHasSurface) {
                        mHasSurface = true;
                        initCamera(holder);
                }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
                // Cleared so the next onResume waits for surfaceCreated instead of starting the
                // camera without a surface.
                mHasSurface = false;
        }

        public class GroceryIQScanActivityHandler extends Handler {
    		private static final int PREVIEW = 0;
    		private static final int SUCCESS = 1;
    		private static final int DONE = 2;
        	
            private int mState;
    		private final GroceryIQDecodeScanThread mDecodeThread;
    		
    		GroceryIQScanActivityHandler(boolean initialFocused) {
    			mDecodeThread = new GroceryIQDecodeScanThread();
    			mDecodeThread.start();
    			mDecodeThread.waitForHandler();
    			// Starting in SUCCESS lets restartPreviewAndDecode pass its guard. initialFocused
    			// is false once a result was decoded, so a handler rebuilt on resume starts the
    			// preview but requests no frame until restart_preview arrives.
    			mState = SUCCESS;

                // Start ourselves capturing previews and decoding.
    	        GroceryIQCameraServices.get().startPreview();
    	        
    	        if (initialFocused)
    	        	restartPreviewAndDecode();
    		}

    	    @Override
    		public void handleMessage(Message message) {
    			switch (message.what) {
    			// Auto focus is requested again only in PREVIEW, so the loop ends once a scan
    			// succeeds, is cancelled or the handler quits.
    			case R.id.auto_focus:
    				// When one auto focus pass finishes, start another. This is the
    				// closest thing to continuous AF.
    				if (mState == PREVIEW)
    					GroceryIQCameraServices.get().requestAutoFocus(this, R.id.auto_focus);
    				
    				break;
    				
    			// A failed decode moves to PREVIEW and asks for the next frame at once, with no
    			// new auto focus request.
    			case R.id.decode_failed:
    				// We're decoding as fast as possible, so when one decode fails,
    				// start another.
    				mState = PREVIEW;
    				GroceryIQCameraServices.get().requestPreviewFrame(mDecodeThread.mDecodeHandler, R.id.decode);
    				
    				break;
    				
    			case R.id.decode_succeeded:
    				mState = SUCCESS;
    				handleDecode((Result)message.obj);
    				break;
    				
    			case R.id.decode_cancelled:
    				mState = SUCCESS;
    				handleCancelOp();
    				break;
    				
    			case R.id.restart_preview:
    				restartPreviewAndDecode();
    				break;
    				
    			case R.id.return_scan_result:
    				setResult(RESULT_OK, (Intent)message.obj);
    				finish();
    				
    				break;
    			}
    	    }

    		public void quitSynchronously() {
    			// DONE ends the auto focus loop. Stopping the preview first keeps new frames from
    			// reaching the decode thread while it quits.
    			mState = DONE;
    			GroceryIQCameraServices.get().stopPreview();
    			
    			try {
    				Message quit = Message.obtain(mDecodeThread.mDecodeHandler, R.id.quit);
    				quit.sendToTarget();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			
    			try {
    				// Blocks the calling thread until the decode thread's looper has quit.
    				mDecodeThread.join();
    			} catch (InterruptedException e) {
    				// continue
    			}

    			// Be absolutely sure we don't send any queued up messages
    			removeMessages(R.id.decode_succeeded);
    			removeMessages(R.id.decode_cancelled);
    			removeMessages(R.id.decode_failed);
    		}

    		/**
    		 * Request a preview frame to decode and an auto focus pass, unless already previewing.
    		 */
    		private void restartPreviewAndDecode() {
    			// Acts only from SUCCESS, so a call while already in PREVIEW queues no duplicate
    			// frame or focus requests.
    			if (mState == SUCCESS) {
    				mState = PREVIEW;
    				GroceryIQCameraServices.get().requestPreviewFrame(mDecodeThread.mDecodeHandler, R.id.decode);
    				GroceryIQCameraServices.get().requestAutoFocus(this, R.id.auto_focus);
    				// Redraws the target overlay for the new scan pass.
    				mTargetView.invalidate();
    			}
    		}
        }
        
        public class GroceryIQDecodeScanThread extends Thread {
        	public Handler mDecodeHandler;
        	private final CountDownLatch mHandlerReady = new CountDownLatch(1);
        	
    	    private final MultiFormatReader mMultiFormatReader;

    	    private void setDecode1DMode() {
	            Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>(3);

	            Vector<BarcodeFormat> decodeFormats = new Vector<BarcodeFormat>(4);
	            decodeFormats.addElement(BarcodeFormat.EAN_13);
	            decodeFormats.addElement(BarcodeFormat.UPC_A);
	            decodeFormats.addElement(BarcodeFormat.UPC_E);
	            decodeFormats.addElement(BarcodeFormat.EAN_8);
	            decodeFormats.addElement(BarcodeFormat.QR_CODE);
	            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);

                // Only the five listed formats are attempted on each frame.
                mMultiFormatReader.setHints(hints);
    	    }

    	    GroceryIQDecodeScanThread() {
				super("DecodeScanThread");
				mMultiFormatReader = new MultiFormatReader();
				setDecode1DMode();
    	    }

    	    private void waitForHandler() {
    	    	while (true) {
    	    		try {
    	    			mHandlerReady.await();
    	    			return;
    	    		} catch (InterruptedException e) {
    	    			// keep waiting
    	    		}
    	    	}
    	    }
    	    
    	    private class GroceryIQDecodeScanThreadHandler extends Handler {
    	    	@Override
    	    	public void handleMessage(Message msg) {
    	    		switch (msg.what) {
    	    		
    	    		case R.id.decode:
    	    			// arg1 is passed as the frame width and arg2 as its height.
    	    			decode((byte[])msg.obj, msg.arg1, msg.arg2);
    	    			break;
    	    			
    	    		case R.id.quit:
                        // Ends loop() in run() and lets the thread finish, so the join in
                        // quitSynchronously returns.
                        Looper.myLooper().quit();
                        break;
    	    		}
    	    	}
    	    }

    	    @Override
    	    public void run() {
                // The looper must exist before the handler is created, so the handler binds to
                // this thread. loop() blocks until R.id.quit calls quit().
                Looper.prepare();
                mDecodeHandler = new GroceryIQDecodeScanThreadHandler();
                mHandlerReady.countDown();
                Looper.loop();
    	    }

    	    private void decode(byte[] data, int width, int height) {
        		Result rawResult = null;

            	GroceryIQCameraServices.GroceryIQLuminanceSource source = GroceryIQCameraServices.get().createLuminanceSource(data, width, height);
            	BinaryBitmap bitmap = new BinaryBitmap(new GlobalHistogramBinarizer(source));
            	boolean success = false;
            	
 		       	try {
					// decodeWithState keeps the hints set once in the constructor instead of
					// resetting them for every frame.
					rawResult = mMultiFormatReader.decodeWithState(bitmap);
					success = true;
					
 		       	} catch (ReaderException re) {
					// continue
 		       	}
			
 		       	// A ReaderException means no code was found in this frame. decode_failed then
 		       	// makes the scan handler request the next frame.
 		       	if (success) {
 		       		Message message = Message.obtain(mHandler, R.id.decode_succeeded, rawResult);
 		       		message.sendToTarget();
 		       		
 		       	} else {
 		    	   Message message = Message.obtain(mHandler, R.id.decode_failed);
 		    	   message.sendToTarget();
 		       	}
    	    }
        }
}
