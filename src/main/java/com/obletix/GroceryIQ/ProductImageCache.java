/*
 * Stores product images on disk in a private app directory, with one JPEG per UPC and size, and
 * downloads missing ones on background threads. Each UPC is zero-padded, MD5-hashed and joined
 * with a size qualifier to build both the cache file name and the download URL. requestImageLoad
 * starts one download thread per UPC and tracks it in mPendingRequests. Each thread writes the
 * file and then posts a success or failure message to ProductImageCacheHandler, which removes the
 * pending entry and calls back the LoadRequest. Callers read files through getProductImageForUPC,
 * and trimCache deletes files from the front of a sorted listing once the directory grows past
 * CACHE_LIMIT bytes.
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
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.Hashtable;

import com.obletix.mobile.networking.NetworkHandler;

import org.apache.http.util.ByteArrayBuffer;

public class ProductImageCache
{
	public static final String CACHE_DIRECTORY = "product_images";

	private static final String TAG = "ProductImageCache";
	/**
	 * Byte ceiling used by trimCache, which trims the directory only when the summed file lengths
	 * exceed it.
	 */
	private static final long CACHE_LIMIT = 8388608;
	private static final int MSG_LOAD_SUCCEEDED = 1;
	private static final int MSG_LOAD_FAILED = 2;
	private static final String EXTENSION = ".jpg";

	/**
	 * Size codes are indexes into IMAGE_SIZE_QUALIFIER, so IMAGE_SIZE_LAST must stay equal to its
	 * last index, because the range checks below rely on it.
	 */
	public static final int IMAGE_SIZE_90 = 0;
	private static final String IMAGE_SIZE_90_QUALIFIER = "90";
	public static final int IMAGE_SIZE_200 = 1;
	private static final String IMAGE_SIZE_200_QUALIFIER = "200";
	private static final String[] IMAGE_SIZE_QUALIFIER = { IMAGE_SIZE_90_QUALIFIER, IMAGE_SIZE_200_QUALIFIER };

	public static final int IMAGE_SIZE_LAST = 1;

	/**
	 * Creates one shared instance on first use. The Context from the first call is kept and later
	 * arguments are ignored. The first call's thread also becomes the thread the handler is bound
	 * to.
	 */
	public static ProductImageCache getInstance(Context context)
	{
		if (mInstance == null)
		{
			mInstance = new ProductImageCache(context);
		}

		return mInstance;
	}

	/**
	 * Left-pads the UPC with zeros to 14 characters before hashing, so "12345" and
	 * "00000000012345" give the same hash, while a UPC of 14 or more characters is used as is.
	 * Bytes come from the platform default charset, and the 16-byte digest is rendered as 32
	 * lowercase hex characters.
	 */
	private String getMD5Hash(String upc)
	{
		StringBuffer upcBuffer = new StringBuffer(14);
		upcBuffer.append(upc);

		// pad the upc with 0's
		int padAmount = 14 - upcBuffer.length();
		while (padAmount-- > 0)
		{
			upcBuffer.insert(0, '0');
		}

		MessageDigest digester = null;
		try
		{
			digester = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException nsae)
		{
			Log.e(TAG, "Error creating MD5 digester.", nsae);
		}

		byte[] digest = digester.digest(upcBuffer.toString().getBytes());
		Formatter formatter = new Formatter();
		for (byte b : digest)
		{
			formatter.format("%02x", b);
		}

		return formatter.toString();
	}
	
	/**
	 * With imageSize 1 and hash abc this yields "200_abc.jpg". An index outside the qualifier
	 * array throws ArrayIndexOutOfBoundsException.
	 */
	private static String getImageFileName(int imageSize, String fileNameHash, String fileExtension)
	{
		return String.format("%s_%s%s", IMAGE_SIZE_QUALIFIER[imageSize], fileNameHash, fileExtension);
	}

	/**
	 * Mirrors getImageFileName as a path: base, size 1 and hash abc give "base/200/abc.jpg", so
	 * one hash names both the remote and the local copy.
	 */
	private static String getImageURL(String baseUrl, int imageSize, String fileNameHash, String fileExtension)
	{
		return String.format("%s/%s/%s%s", baseUrl, IMAGE_SIZE_QUALIFIER[imageSize], fileNameHash, fileExtension);
	}

	/**
	 * Only checks that the file exists, without decoding it or touching its timestamp.
	 * Out-of-range sizes are logged and reported as not cached.
	 */
	public boolean isProductImageCached(String upc, int imageSize)
	{
		boolean isImageCached = false;

		if (imageSize >= IMAGE_SIZE_90 && imageSize <= IMAGE_SIZE_LAST)
		{
			File directory = mContext.getDir(CACHE_DIRECTORY, Context.MODE_PRIVATE);
			String upcFileName = getImageFileName(imageSize, getMD5Hash(upc), EXTENSION);
			String upcFilePath = directory.getAbsolutePath() + File.separator + upcFileName;
			File f = new File(upcFilePath);
			if (f.exists())
			{
				isImageCached = true;
			}
		}
		else
		{
			Log.d(TAG, "Unsupported image size requested: " + Integer.toString(imageSize));
		}

		return isImageCached;
	}

	/**
	 * Returns null for an unsupported size, a missing file, or a file BitmapFactory cannot decode.
	 */
	public Bitmap getProductImageForUPC(String upc, int imageSize)
	{
		Bitmap returnBitmap = null;

		if (imageSize >= IMAGE_SIZE_90 && imageSize <= IMAGE_SIZE_LAST)
		{
			File directory = mContext.getDir(CACHE_DIRECTORY, Context.MODE_PRIVATE);
			String upcFileName = getImageFileName(imageSize, getMD5Hash(upc), EXTENSION);
			String upcFilePath = directory.getAbsolutePath() + File.separator + upcFileName;

			File imageFile = new File(upcFilePath);
			if (!imageFile.exists())
			{
				Log.d(TAG, "Did not find - " + upcFilePath);
			}
			else
			{
				// Refreshing the modified time on each read means the next trimCache records this
				// read as the file's mModifiedTime.
				Long fileTime = System.currentTimeMillis();
				imageFile.setLastModified(fileTime);
				returnBitmap = BitmapFactory.decodeFile(upcFilePath);
			}
		}
		else
		{
			Log.d(TAG, "Unsupported image size requested: " + Integer.toString(imageSize));
		}

		return returnBitmap;
	}

	/**
	 * Pending downloads are keyed by UPC alone. A second request for the same UPC, even at another
	 * size, starts no new thread and only changes the running thread's priority, and the first
	 * LoadRequest is the one called back.
	 */
	public void requestImageLoad(LoadRequest loadRequest, int imageSize)
	{
		if (!mPendingRequests.containsKey(loadRequest.getRequestedUPC()))
		{
			// this is not already in the pending queue, so kick off the web call and put it in the pending queue
			ProductImageWebServiceCall pwsCall = new ProductImageWebServiceCall(loadRequest, imageSize);
			// The entry is stored before the thread starts, so the completion message cannot be
			// handled before the key exists.
			mPendingRequests.put(loadRequest.getRequestedUPC(), pwsCall);

			pwsCall.getProductImage();
		}
		else
		{
			Log.d(TAG, "requestImageLoad - pending requests already contains a request for upc: " + loadRequest.getRequestedUPC());
			ProductImageWebServiceCall pwsCall = (ProductImageWebServiceCall) mPendingRequests.get(loadRequest.getRequestedUPC());
			pwsCall.setPriority(loadRequest.getPriority());
		}
	}

	/**
	 * Deletes every file in the cache directory. It is static and leaves pending downloads
	 * running, and those may write new files afterwards.
	 */
	public static void purge(Context context)
	{
		// delete all the cached images
		File directory = context.getDir(CACHE_DIRECTORY, Context.MODE_PRIVATE);
		if (directory.exists())
		{
			File files[] = directory.listFiles();
			for (File f : files)
			{
				f.delete();
			}
		}
	}

	/**
	 * Static, so it runs without the singleton. It totals all file lengths and sorts FileEntry
	 * records by their own ordering. If the total exceeds CACHE_LIMIT, it deletes the shortest run
	 * from the front of that order whose sizes cover the excess.
	 */
	public static void trimCache(Context context)
	{
		// do some dir error checking
		File directory = context.getDir(CACHE_DIRECTORY, Context.MODE_PRIVATE);
		if (directory.exists())
		{
			if (!directory.isDirectory())
			{
				Log.d(TAG, "trimCache called, but cache directory path is not a directory.");
			}
			else
			{
				// get list of files in directory
				File files[] = directory.listFiles();
				Log.d(TAG, "Number of files: " + files.length);

				// verify that there is something to trim
				if (files.length > 0)
				{
					ArrayList<FileEntry> arList = new ArrayList<FileEntry>();

					// get information about each file
					long totalBytes = 0;
					for (int index = 0; index < files.length; index++)
					{
						File file = files[index];
						FileEntry fe = new FileEntry();
						fe.mFileName = file.getName();
						fe.mFileSize = file.length();
						fe.mModifiedTime = file.lastModified();
						arList.add(fe);

						totalBytes += file.length();
					}

					Log.d(TAG, "Total Size of the cache: " + totalBytes);

					// sort the array
					Object objArray[] = arList.toArray();
					// Arrays.sort on an Object array uses FileEntry's compareTo, so FileEntry must
					// implement Comparable, and which files get deleted depends entirely on that
					// order.
					Arrays.sort(objArray);

					// can the directory handle all this?
					if (totalBytes > CACHE_LIMIT)
					{
						// need to delete some files
						// determine which files need to be deleted and how many
						long totalBytesToDelete = totalBytes - CACHE_LIMIT;
						Log.d(TAG, "Amount of bytes to purge: " + totalBytesToDelete);
						// totalBytes is reused from here on as the running sum of the files chosen
						// for deletion.
						totalBytes = 0;
						int numberFiles = 0;
						// Example: an excess of 300 and sorted sizes 100, 250, 400 give sums of
						// 100 and then 350, which is at least 300, so numberFiles is 2 and the
						// first two files are deleted.
						for (int index = 0; index < objArray.length; index++)
						{
							FileEntry fe = (FileEntry) objArray[index];
							totalBytes += fe.mFileSize;
							numberFiles++;
							if (totalBytes >= totalBytesToDelete)
							{
								break;
							}
						}

						Log.d(TAG, "Number of files to purge: " + numberFiles + ", for totalBytes: " + totalBytes);

						// delete the files at the front of the sorted list
						for (int index = 0; index < numberFiles; index++)
						{
							FileEntry fe = (FileEntry) objArray[index];
							File fileToDelete = new File(directory.getAbsolutePath() + File.separator
									+ fe.mFileName);
							if (fileToDelete.exists())
							{
								fileToDelete.delete();
							}
						}
					}
				}
			}
		}
	}

	// /////////////////////////////////////////////////////////////
	// PRIVATE
	// /////////////////////////////////////////////////////////////
	private ProductImageCache(Context context)
	{
		mContext = context;
		// A no-argument Handler binds to the Looper of the constructing thread, so completion
		// callbacks run on that thread.
		mProductImageCacheHandler = new ProductImageCacheHandler(this);
		mPendingRequests = new Hashtable<String, ProductImageWebServiceCall>();
	}

	private static ProductImageCache mInstance;
	private Context mContext;
	private ProductImageCacheHandler mProductImageCacheHandler;
	/**
	 * Hashtable methods are synchronized. Entries are put in requestImageLoad on the caller's
	 * thread and removed in handleMessage.
	 */
	private Hashtable<String, ProductImageWebServiceCall> mPendingRequests;

	/**
	 * Holds the cache weakly so queued messages do not keep it reachable. If the cache has been
	 * collected, the message is dropped and no callback runs. msg.obj carries the UPC, which is
	 * the pending-map key.
	 */
	static class ProductImageCacheHandler extends Handler
	{
		private WeakReference<ProductImageCache> mProductImageCacheWeakRef;

		public ProductImageCacheHandler(ProductImageCache productImageCache)
		{
			mProductImageCacheWeakRef = new WeakReference<ProductImageCache>(productImageCache);
		}

		@Override
		public void handleMessage(Message msg)
		{
			ProductImageCache productImageCache = mProductImageCacheWeakRef.get();

			if (productImageCache != null)
			{
				ProductImageWebServiceCall pwsCall;
				LoadRequest imageRequest;

				switch (msg.what)
				{
					case MSG_LOAD_SUCCEEDED:
						// Removing the entry before the callback lets the listener request the
						// same UPC again from inside its callback and start a fresh download.
						pwsCall = productImageCache.mPendingRequests.remove(msg.obj);
						if (pwsCall != null)
						{
							imageRequest = pwsCall.getImageRequest();
							if (imageRequest != null)
							{
								imageRequest.onImageLoadSuccessful();
							}
						}
						else
						{
							Log.d(TAG, "Request succeeded: request is NULL for upc = " + msg.obj);
						}
						break;

					case MSG_LOAD_FAILED:
						pwsCall = (ProductImageWebServiceCall) productImageCache.mPendingRequests.remove(msg.obj);
						if (pwsCall != null)
						{
							Log.d(TAG, "Request failed: request count = " + productImageCache.mPendingRequests.size());
							imageRequest = pwsCall.getImageRequest();
							imageRequest.onImageLoadFailed();
						}
						else
						{
							Log.d(TAG, "Request failed: request is NULL for upc = " + msg.obj);
						}
						break;
				}
			}
		}
	}

	/**
	 * Each download gets its own thread. getProductImage must be used instead of calling start
	 * directly, because it sets mUPC, which run needs for the thread name, file path and URL.
	 */
	class ProductImageWebServiceCall extends Thread
	{
		private static final String TAG = "ProductImageWebServiceCall";
		// Served under the app's server (NetworkHandler.CLIP_URL, the dev-server setting), path _Images.
		private static final String IMAGE_URL = "_Images";

		private String mUPC;
		private LoadRequest mImageRequest;
		private int mImageSize;

		public ProductImageWebServiceCall(LoadRequest imageRequest, int imageSize)
		{
			mImageRequest = imageRequest;
			mImageSize = imageSize;
		}

		public void getProductImage()
		{
			mUPC = mImageRequest.getRequestedUPC();
			// The LoadRequest priority becomes a Java thread priority, so it must lie between
			// Thread.MIN_PRIORITY and Thread.MAX_PRIORITY, or setPriority throws
			// IllegalArgumentException.
			this.setPriority(mImageRequest.getPriority());

			start();
		}

		public LoadRequest getImageRequest()
		{
			return mImageRequest;
		}

		/**
		 * Fetches the image for mUPC at mImageSize. It posts a failure message for a non-200
		 * response or any IOException, and a success message only after the bytes are written to
		 * the cache file.
		 */
		private void DownloadImage()
		{
			try
			{
				String fileNameHash = getMD5Hash(mUPC);
				URL url = new URL(getImageURL(NetworkHandler.CLIP_URL + IMAGE_URL, mImageSize, fileNameHash, EXTENSION));
				File directory = mContext.getDir(CACHE_DIRECTORY, Context.MODE_PRIVATE);
				String upcFilePath = directory.getAbsolutePath() + File.separator + getImageFileName(mImageSize, fileNameHash, EXTENSION);

				File file = new File(upcFilePath);

				long startTime = System.currentTimeMillis();
				Log.d(TAG, "Download - url = " + url + " to file " + upcFilePath);

				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				int returnCode = urlConnection.getResponseCode();
				if (returnCode == HttpURLConnection.HTTP_OK)
				{
					InputStream in = urlConnection.getInputStream();

					BufferedInputStream bis = new BufferedInputStream(in);
					// The whole response is buffered in memory, starting at 8192 bytes and growing
					// as needed, before the file is opened, so a failed read creates no new file.
					ByteArrayBuffer baf = new ByteArrayBuffer(8192);

					int current = 0;
					while ((current = bis.read()) != -1)
					{
						baf.append((byte) current);
					}

					/* Write the downloaded bytes to the cache file. */
					FileOutputStream fos = new FileOutputStream(file);
					fos.write(baf.toByteArray());

					Log.d(TAG, "Write to file");
					fos.close();
					// Elapsed time uses integer division, so 1999 ms logs as 1 sec.
					Log.d(TAG, "Downladed " + upcFilePath + " in " + ((System.currentTimeMillis() - startTime) / 1000) + " sec");
				}
				else
				{
					Message msg = new Message();
					msg.what = MSG_LOAD_FAILED;
					msg.obj = mUPC;
					mProductImageCacheHandler.sendMessage(msg);
					return;
				}
			}
			catch (IOException e)
			{
				Log.e(TAG, "Error: " + e);
				Message msg = new Message();
				msg.what = MSG_LOAD_FAILED;
				msg.obj = mUPC;
				mProductImageCacheHandler.sendMessage(msg);
				return;
			}

			Message msg = new Message();
			msg.what = MSG_LOAD_SUCCEEDED;
			msg.obj = mUPC;
			mProductImageCacheHandler.sendMessage(msg);
		}

		@Override
		public void run()
		{
			// set the name of this thread
			this.setName("Download_" + mUPC);
			DownloadImage();
		}
	}

	/**
	 * Implemented by callers of requestImageLoad. The UPC is the pending-request key and
	 * getPriority feeds Thread.setPriority. The callbacks run on the handler's thread after the
	 * pending entry is removed.
	 */
	public interface LoadRequest
	{
		public String getRequestedUPC();

		public void onImageLoadSuccessful();

		public void onImageLoadFailed();

		public int getPriority();
	}
}
