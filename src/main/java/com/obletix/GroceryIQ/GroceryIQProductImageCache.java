/*
 * Caches product images as files in a private app directory and downloads missing ones on
 * background threads. Each file is named by the lowercase hex MD5 of the UPC with "00" in front,
 * plus ".jpg". requestImageLoad keeps at most one download thread per UPC in mPendingRequests; the
 * thread writes the file, then posts success or failure to mHandler. mHandler removes the pending
 * entry and calls the requester back. Each read of a file stamps it with the current time as
 * modified time, and trimCache deletes files oldest first until the directory fits the 8 MiB
 * limit. getInstance hands out one shared instance.
 */
package com.obletix.GroceryIQ;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.Hashtable;

import org.apache.http.util.ByteArrayBuffer;

public class GroceryIQProductImageCache
{
    /**
     * Created on the first getInstance call, and it keeps the context from that call.
     */
    private static GroceryIQProductImageCache mInstance = null;
    private Context mContext;
    private static final String TAG = "ProductImageCache";
    private static final String EXTENSION = ".jpg";
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes.
     */
    private static final long CACHE_LIMIT = 8 * 1024 * 1024L;
    public static final String CACHE_DIRECTORY = "product_images";
    /**
     * Keyed by UPC. An entry is added before its thread starts and removed by mHandler, so
     * repeated requests for one UPC share one download.
     */
    private Hashtable<String,ProductImageWebServiceCall> mPendingRequests;
    
    private static final int MSG_LOAD_SUCCEEDED = 1;
    private static final int MSG_LOAD_FAILED = 2;
    
    public static final boolean DEBUG = false;

    
    /**
     * Built with the no-argument Handler constructor, so it uses the looper of the thread that
     * creates the instance. Download threads post here with the UPC in m.obj, so callbacks run on
     * that thread.
     */
    Handler mHandler = new Handler()
    {
        public void handleMessage(Message m)
        {
            switch (m.what)
            {
                case MSG_LOAD_SUCCEEDED:
                    log("Request Succeeded!!");
                    
                    // Null when no entry exists for the UPC, which is logged below.
                    ProductImageWebServiceCall request = mPendingRequests.remove((String) m.obj);
                    
                    if (request != null)
                    {
                        ProductImageLoadRequest imageRequest = request.getImageRequest();

                        log("request count: " + mPendingRequests.size());
                        
                        // Called after the entry is removed, so a new request for this UPC from
                        // inside the callback starts a fresh download.
                        imageRequest.onImageLoadSuccessful();
                    } 
                    else
                    {
                        log("request is NULL for upc: " + m.obj);
                    }

                    break;
                case MSG_LOAD_FAILED:
                    log("Request Failed!!");
                    
                    // Same handling as success, except the requester gets onImageLoadFailed.
                    ProductImageWebServiceCall _request = mPendingRequests.remove((String) m.obj);

                    if (_request != null)
                    {
                        ProductImageLoadRequest _imageRequest = _request.getImageRequest();

                        log("request count: " + mPendingRequests.size());
                        
                        _imageRequest.onImageLoadFailed();
                    } 
                    else
                    {
                        log("request is NULL for upc: " + m.obj);
                    }
                    break;
                default:
                    break;
            }

        }
    };

    private GroceryIQProductImageCache(Context context)
    {
        mContext = context;
        mPendingRequests = new Hashtable<String, ProductImageWebServiceCall>();
    }

    public void log(String msg)
    {
        if (DEBUG)
            Log.d(TAG, msg);
    }

    /**
     * Context arguments after the first call are ignored.
     */
    public static GroceryIQProductImageCache getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new GroceryIQProductImageCache(context);
        }

        return mInstance;
    }
    
    /**
     * Implemented by callers. getRequestedUPC keys both the pending map and the file name.
     * getPriority becomes the download thread's priority, which Thread requires to lie between
     * MIN_PRIORITY and MAX_PRIORITY.
     */
    public interface ProductImageLoadRequest
    {
        void onImageLoadSuccessful();
        
        void onImageLoadFailed();
        
        String getRequestedUPC();
        
        int getPriority();
    }
    
    /**
     * Hashes the string's bytes in the default charset. Each digest byte is formatted as %02x,
     * which for a byte prints its unsigned value, giving 32 lowercase hex characters.
     */
    private String getMD5Hash(String toHash)
    {
        MessageDigest digester = null;

        try
        {
            digester = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e(TAG, "Error creating MD5 digester.", e);
        }

        byte[] stringBytes = toHash.getBytes();
        byte[] digestResult = digester.digest(stringBytes);
        Formatter formatter = new Formatter();

        for (byte b : digestResult)
        {
            formatter.format("%02x", b);
        }

        return formatter.toString();
    }
    
    public boolean isProductImageCached(String upc)
    {
        boolean ret = false;
        
        // Look up the image path
        File cacheDir = mContext.getDir(CACHE_DIRECTORY, Context.MODE_PRIVATE);
        // Same derivation as DownloadImage, so a lookup finds the downloaded file. Example: UPC
        // 12345 hashes the string 0012345.
        String gs1StringToHash = "00" + upc;
        String cacheFileName = getMD5Hash(gs1StringToHash) + EXTENSION;

        String imagePath = cacheDir.getAbsolutePath() + File.separator + cacheFileName;

        File productImageFile = new File(imagePath);
        // Only checks that the file exists; the image is not decoded.
        if(productImageFile.exists())
            ret = true;
        
        return ret;
    }
    
    public Bitmap getProductImageForUPC(String upc)
    {
        Bitmap ret = null;
        
        // Look up the image path
        File cacheDir = mContext.getDir(CACHE_DIRECTORY, Context.MODE_PRIVATE);
        String gs1StringToHash = "00" + upc;
        String cacheFileName = getMD5Hash(gs1StringToHash) + EXTENSION;

        String imagePath = cacheDir.getAbsolutePath() + File.separator + cacheFileName;

        File productImageFile = new File(imagePath);
        if (!productImageFile.exists())
        {
            log("Did not find - " + imagePath);

            ret = null;
        }
        else
        {
            // Set the last modified time to now on each access so that
            // trimCache treats this file as recently used.
            Long curTime = System.currentTimeMillis();
            log("The mod time will be set to this for image access: " + curTime);
            productImageFile.setLastModified(curTime);
            
            // decodeFile returns null when the file cannot be decoded, which callers see the same
            // way as a missing file.
            ret = BitmapFactory.decodeFile(imagePath);
        }
        
        return ret;
    }
    
    /**
     * Orders entries by modified time, oldest first. Equal times compare as 0.
     */
    static class FileEntry implements Comparable<FileEntry>
    {
    	public String mFileName;
    	public long mModifiedTime;
    	public long mFileSize;
    	
    	public int compareTo(FileEntry an)
    	{
    		if(mModifiedTime > an.mModifiedTime)
    			return 1;
    		else
    			if(mModifiedTime < an.mModifiedTime)
    				return -1;
    			
    		return 0;
		}
    }

    /**
     * Static and driven only by the context, so it can run without the shared instance.
     */
    public static void trimCache(Context context)
    {
    	String TAG = "ProductImageCache";
		
		Log.d(TAG, "trimCache called");
		
        File cacheDir = context.getDir(CACHE_DIRECTORY, Context.MODE_PRIVATE);
        
        // Check if it exists and directory first
        if(!cacheDir.exists())
        {
        	// Don't have anything to do here anyway. Return
        	return;
        }
        
        if(!cacheDir.isDirectory())
        {
        	Log.w(TAG, "trimCache called, but cache directory path is not a directory.");
        	return;
        }
        
        // Subdirectories and other files listed here count toward the total too.
        File[] fileArray = cacheDir.listFiles();
        
        Log.d(TAG, "Number of files: " + fileArray.length);
        
    	if(fileArray.length > 0)
    	{   
			ArrayList<FileEntry> cacheFileListArray = new ArrayList<FileEntry>();
			
	    	long totalLen = 0;
	    	// First get the total size
	    	for(int cnt = 0; cnt < fileArray.length; cnt++)
	    	{
	    		File cacheFile = fileArray[cnt];
	    		FileEntry cacheFileSortEntry = new FileEntry();
	    		cacheFileSortEntry.mFileName = cacheFile.getName();
	    		cacheFileSortEntry.mFileSize = cacheFile.length();
	    		cacheFileSortEntry.mModifiedTime = cacheFile.lastModified();
	    		
	    		cacheFileListArray.add(cacheFileSortEntry);
	    		
	    		Log.d(TAG, "cacheFile detail: " + cacheFileSortEntry.mFileName + ", " +
	    				cacheFileSortEntry.mFileSize);
	    		
	    		totalLen += cacheFile.length();
	    	}
	    	
	    	Log.d(TAG, "Total Size of the cache: " + totalLen);
	    	
	    	// Sort it
	    	Object[] fileTimeArray = cacheFileListArray.toArray();    	
	    	// Arrays.sort on the Object array uses FileEntry.compareTo, so index 0 is the oldest
	    	// file.
	    	Arrays.sort(fileTimeArray);
	    	
	    	if(totalLen > CACHE_LIMIT)
	    	{
	    		// We need to reclaim some bytes
	    		// The total bytes - Cache limit should be reclaimed
	    		Long reclaimSize = totalLen - CACHE_LIMIT;
	    		
	    		Log.d(TAG, "Amount of bytes to purge: " + reclaimSize);
	    		
	    		int reclaimed = 0;
	    		int numPurged = 0;
	    		int purgeIndex = 0;
	    		
	    		// This loop only counts. It stops at the first file that brings the sum up to the
	    		// excess.
	    		while (purgeIndex < fileTimeArray.length && reclaimed < reclaimSize)
	    		{
	    			FileEntry cacheFileSortEntry = (FileEntry)fileTimeArray[purgeIndex];

	    			Log.d(TAG, "cacheFileSortEntry name: " + cacheFileSortEntry.mFileName + ", mod time: " +
	    					cacheFileSortEntry.mModifiedTime);
	    			
	    			reclaimed += cacheFileSortEntry.mFileSize;
	    			
		    		purgeIndex++;
	    			numPurged++;	    			
	    		}
	    		
	    		Log.d(TAG, "Number of files to purge: " + numPurged + ", for totalBytes: " + 
	    				reclaimed);
	    		
	    		// Go through the required number of files in the array and delete
	    		for(int i = 0; i < numPurged; i++)
	    		{
	    			FileEntry cacheFileSortEntry = (FileEntry)fileTimeArray[i];
	    			
	    			// The path is rebuilt from the stored name inside the same directory.
	    			File cacheFile = new File(cacheDir.getAbsolutePath() + File.separator + cacheFileSortEntry.mFileName);
	    			
	    			if(cacheFile.exists())
	    			{
	    				cacheFile.delete();
	    			}
	    		}
	    	}
	    	else
	    	{
	    		// No need for cleaning
	    		Log.d(TAG, "Cache size within limits. No need to purge");
	    	}
    	}
    }

    /**
     * Does not check the cache files. A download starts whenever no request for the UPC is
     * pending.
     */
    public void requestImageLoad(ProductImageLoadRequest imageLoadRequest)
    {
        log("requestImageLoad called");
        
        boolean prevRequestAvailable = mPendingRequests.containsKey(imageLoadRequest.getRequestedUPC());
        if (!prevRequestAvailable)
        {
            ProductImageWebServiceCall _request = new ProductImageWebServiceCall(imageLoadRequest);
            // The entry is stored before the thread starts, so it exists when the thread's message
            // arrives.
            mPendingRequests.put(imageLoadRequest.getRequestedUPC(), _request);

            _request.getProductImage();
        }
        else
        {
            String TAG = "ProductImageCache";
            
            Log.d(TAG, "requestImageLoad - pending requests already contains a request for upc: " +
                    imageLoadRequest.getRequestedUPC());
            
            // Apply the new priority to the pending request.
            ProductImageWebServiceCall _request = mPendingRequests.get(imageLoadRequest.getRequestedUPC());
            // Changes the priority of a thread that is already running.
            _request.setPriority(imageLoadRequest.getPriority());
        }
    }

    /**
     * One thread per pending UPC, started once by getProductImage.
     */
    class ProductImageWebServiceCall extends Thread
    {
        private ProductImageLoadRequest mImageRequest;
        private String mUPC;

        private static final String IMAGE_URL = "http://cdn.imagehost.example/_Images/90/";

        public ProductImageWebServiceCall(ProductImageLoadRequest imageRequest)     
        {
            mImageRequest = imageRequest;
        }
        
        public void getProductImage()
        {
            // mUPC is set before start() because run names the thread with it and downloads that
            // UPC.
            mUPC = mImageRequest.getRequestedUPC();
            
            // Set the priority that was passed in. 
            setPriority(mImageRequest.getPriority());
            
            start();
        }
        
        public ProductImageLoadRequest getImageRequest()
        {
            return mImageRequest;
        }

        private static final String TAG = "ProductImageWebServiceCall";
        
        /**
         * Reads the whole response into memory, then writes the file in one go. It posts failure
         * on a non-200 status or any IOException, and success only after the file is written.
         */
        private void DownloadImage() 
        {
            try
            {
                String gs1StringToHash = "00" + mUPC;
                
                String cacheFileName = getMD5Hash(gs1StringToHash);
                
                // The remote file name uses the same hash and extension as the cache file.
                URL url = new URL(IMAGE_URL + cacheFileName + EXTENSION);

                File cacheDir = mContext.getDir(CACHE_DIRECTORY, Context.MODE_PRIVATE);
                String imagePath = cacheDir.getAbsolutePath() + File.separator + cacheFileName + EXTENSION;

                File produceImageFile = new File(imagePath);
                
                long startTime = System.currentTimeMillis();
                log("Download - url = " + url + " to file " + imagePath);
                
                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                try
                {
                int respCode = httpConn.getResponseCode();
                log("HTTP response = " + respCode);
                
                if (respCode == HttpURLConnection.HTTP_OK)
                {
                    InputStream is = httpConn.getInputStream();

                    BufferedInputStream bis = new BufferedInputStream(is);
                    ByteArrayBuffer baf = new ByteArrayBuffer(8192);
                    
                    int current = 0;
                    // Reads one byte at a time through the buffered stream into a buffer that
                    // grows as needed.
                    while ((current = bis.read()) != -1)
                    {
                        baf.append((byte) current);
                    }
                    bis.close();
                    
                    FileOutputStream fos = new FileOutputStream(produceImageFile);
                    // If the write throws, the finally block closes the stream and deletes the
                    // partial file. The IOException then reaches the catch below, which posts
                    // failure.
                    boolean written = false;
                    try
                    {
                    
                    byte[] toWrite = baf.toByteArray();
                    fos.write(toWrite);
                    
                    log("Write to file");
                    written = true;
                    }
                    finally
                    {
                    
                        fos.close();
                        if (!written)
                            produceImageFile.delete();
                    }
                    
                    log("Downladed " + imagePath + " in "
                            + ((System.currentTimeMillis() - startTime) / 1000) + " sec");
                }
                else
                {
                    Message msg = new Message();
                    msg.what = MSG_LOAD_FAILED;
                    msg.obj = mUPC;
                    mHandler.sendMessage(msg);
                    // Returning here still runs the outer finally, which disconnects.
                    return;
                }
                }
                finally
                {
                    // Runs on every path out of the request, including errors.
                    httpConn.disconnect();
                }
            }
            catch (IOException e)
            {
                Log.e(TAG, "Error: " + e);
                Message msg = new Message();
                msg.what = MSG_LOAD_FAILED;
                msg.obj = mUPC;
                mHandler.sendMessage(msg);
                return;
            }

            // Reached only after the file has been written.
            Message msg = new Message();
            msg.what = MSG_LOAD_SUCCEEDED;
            msg.obj = mUPC;
            mHandler.sendMessage(msg);
        }

        public void run() 
        {
            // Names the thread after its UPC, which shows in thread listings.
            setName("Download_" + mUPC);
            DownloadImage();
        }
    }
}
