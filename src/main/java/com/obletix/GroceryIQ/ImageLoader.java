package com.obletix.GroceryIQ;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Observable;
import java.util.UUID;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Class to download/retrieve images from url, cache strategy is as follows:
 * -- once file name of an image is determined, it is searched in the memory cache first.
 *    If it presents, quickly returns to the caller via a callback.
 *
 * -- otherwise, do a URL to image file name convertion by standard UUID algorithm, to determine
 *    whether the image to catch is available on disk. If available, the image file is loaded into
 *    memory cache and its reference passed to the caller via a callback
 *
 * -- if file is not available on the disk above, an object representing the image is inserted on the
 *    priority queue and the image is downloaded by the worker thread.
 *
 * -- client can assign priority to the image to be loaded. However, in the case higher number represents
 *    higher priority.
 *
 * -- image file name is not the URL itself. It is computed by MD5 algorithm and file name is saved on
 *    SD card with name, as the image content.
 *
 * -- ImageLoader uses two policies: memory tier caches recently used file content, marking recent ones
 *    and rap up old entries. the second tier, all files are subjected to purging after 29 days. It is
 *    basic functionality of bitmap caching.
 */
public class ImageLoader extends Observable implements Runnable
{
    public static final int PRIORITY_HIGHEST = 1000;
    public static final int PRIORITY_MEDIUM = 500;
    public static final int PRIORITY_LOWEST = 0;
    /**
     * 1000L forces long arithmetic: 29 days is 2,505,600,000 ms, which would overflow an int (max
     * 2,147,483,647).
     */
    public static final long CACHE_MAX_AGE = 1000L * 60 * 60 * 24 * 29; // 29 days will be killed
    private static final String SHUTDOWN_REQ= "@@SHUTDOWN NOW@@";
    private static final String TAG = "giq_imageLoader";
    private static final int bufsize = 32 * 1024;
    private static final boolean dbg = false;

    private static String FILE_PATH = null;
    /**
     * Static, so every ImageLoader instance and worker thread shares one pending queue.
     */
    private static PriorityBlockingQueue<LoaderObserverParam> UrlsToLoad = new PriorityBlockingQueue<LoaderObserverParam>();
    private static Thread sThread = null;
    private static ImageLoader sImageLoader = null;

    private Context mContext = null;
    private volatile boolean shuttingDown;
    private volatile boolean loaderTerminated;
    private LruCache<String, Bitmap> mMemoryCache;
    private String mCurrentFileLoading;

    /**
     * Class of objects to be observed by client.
     * If a client wants to choose file to be loaded, it calls isImageCached first.
     * If file is not there yet, client then calls load image, and wait for Observable
     * to catch notification for success or failure
     */
    public class LoaderObserverParam implements Comparable
    {
        /**
         * Weak so this parameter never keeps a bitmap alive; observers must hold their own
         * reference, and the memory cache holds the strong one until eviction.
         */
        private WeakReference<Bitmap> mBitmap;
        private String mUrl;
        private String mFile;   // full-path file: dir/filename
        private int mPriority;

        public LoaderObserverParam(String url, int priority) {
            mUrl = url;
            mPriority = priority;
        }

        public String getUrl() {
            return mUrl;
        }

        public Bitmap getImageBitmap() {
            return (mBitmap == null) ? null : mBitmap.get();
        }

        public int getPriority() {
            return mPriority;
        }

        public String getFilePathAndName() {
            return mFile;
        }

        @Override
        public int compareTo(Object t) {
            LoaderObserverParam obj = (LoaderObserverParam)t;

            // PriorityBlockingQueue hands out the smallest element first, so a higher number
            // compares as smaller. With priorities 1000 and 0 queued, the 1000 entry returns -1
            // and take() yields it first. Equal priorities compare 0 and come out in no defined
            // order.
            return (obj.getPriority() == mPriority) ? 0 :
                (obj.getPriority() < mPriority ? -1 : 1);
        }
    }


    /**
     * Constructor, create mem-cache
     */
    public ImageLoader(Context context) {
        mContext = context;
        shuttingDown = false;
        loaderTerminated = false;

        final int memCacheSize = getMemoryCacheSize();
        mMemoryCache = new LruCache<String, Bitmap>(memCacheSize) {
            // The cache size will be measured in bytes rather than number of items.
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counts bytes, matching the byte budget from getMemoryCacheSize. A bitmap 100
                // rows high with 400 row bytes costs 40,000.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    /**
     * Static method to get instance
     */
    public static ImageLoader getImageLoader(Context context) {
        // The first call creates the loader and starts its worker. Later calls return the same
        // instance and ignore their context.
        if (sImageLoader == null) {
            sImageLoader = new ImageLoader(context);
            sImageLoader.createAndStartThread();
        }
        return sImageLoader;
    }

    /**
     * Static method to get the directory path where ImageLoader stores its files
     */
    public static String getImageFilePath(Context context) {
        // Resolved once; later calls return the first path whatever context they pass.
        if (FILE_PATH == null)
            FILE_PATH = context.getExternalCacheDir().getPath();

        return FILE_PATH;
    }

    public static void stopImageLoader() {
        // stop, release resources (i.e. memory cache, worker-threads)
        if (sImageLoader != null) {
            sImageLoader.shutdown();
            sImageLoader = null;
        }
    }

    /**
     * To test whether image file is currently under transaction
     */
    public synchronized boolean isCurrentFileLoading(String filename) {
        // compareTo of 0 means the strings are equal. A null mark matches no file.
        if ((mCurrentFileLoading != null) && (mCurrentFileLoading.compareTo(filename) == 0))
            return true;
        else
            return false;
    }

    /**
     * To let the obj know what file it is currently loading, makes thread safe
     */
    public synchronized void setCurrentFileLoading(String filename) {
        mCurrentFileLoading = filename;
    }

    /**
     * Purges all entries
     */
    public synchronized void purgeImageCache() {
        if (mMemoryCache != null)
            mMemoryCache.evictAll(); // purge everything
    }

    /**
     * Pre-check if image file is cached on disk, main use is for UI thread
     */
    public synchronized boolean isImageCached(String url) {
        // First check the memory cache, if it's not in there, then check the disk
        Bitmap imageBitmap = mMemoryCache.get(url);
        // A file on disk counts as cached even while the worker is still writing it, because the
        // file exists from the moment the download opens it.
        if (imageBitmap != null)
            return true;
        else {
            // check disk
            String file = getCachedFileNameFromUrl(url, mContext);
            File filePathAndName = new File(file);
            if (filePathAndName.exists())
                return true;
            else
                return false;
        }
    }

    /**
     * The work thread
     */
    @Override
    public void run() {
        // Initialize resources
        InputStream is = null;
        FileOutputStream fos = null;

        // clean up (delete) files older than 29 days
        File cachePath = new File(getImageFilePath(mContext));
        try {
            if (cachePath != null) {
                if (!cachePath.exists()) {
                    if (!cachePath.mkdirs())
                        Log.i(TAG, "unable to create image cache file directory !");
                }
                else {
                    // listFiles returns null if the path is not a readable directory.
                    File[] files = cachePath.listFiles();
                    if (files != null) {
                        for (int i = 0; i < files.length; i++) {
                            // Age comes from lastModified, so a file rewritten by a new download
                            // restarts its 29 days. The delete result is ignored.
                            if ((System.currentTimeMillis() - files[i].lastModified()) > CACHE_MAX_AGE) { 
                                files[i].delete();
                            }
                        }
                    }
                }
            }
        }
        catch (SecurityException e) {
            Log.e(TAG, "cache file directory is not accessible, security exception!");
        }

        // One 32 KB buffer is reused for every download on this thread.
        byte[] buf = new byte[bufsize];

LOOP:
        try {
            while (true) {
                // Blocks until a request arrives. An interrupt while waiting throws
                // InterruptedException, which ends the loop through the outer catch.
                LoaderObserverParam obj = UrlsToLoad.take();

                if (obj.getUrl() == SHUTDOWN_REQ)
                    break;        // kill myself

                // check if I should be dead
                if (Thread.currentThread().isInterrupted())
                    break;

                // Now let's do the work !!!
                String file = obj.mFile;
                String urlstr = obj.getUrl();
                obj.getPriority();

                // Leave a mark here: saying that which url is being loaded
                setCurrentFileLoading(file);

                // Double check if the image file is there already
                File filePathAndName = new File(file);
                // Another request for the same URL may have written the file after this one was
                // queued. Observers then get an object with no bitmap and must load it from
                // getFilePathAndName.
                if (filePathAndName.exists()) {
                    setCurrentFileLoading(null);
                    setChanged();
                    notifyObservers(obj);
                    continue;
                }

                // Layer 3: Download the image and save the image to cachePath
                try {
                    HttpURLConnection conn = (HttpURLConnection)(new URL(urlstr)).openConnection();
                    conn.setDoInput(true);
                    try {
                        conn.connect();
                    } catch (IOException e) {
                        Log.e(TAG, "Network Error");

                        // Can't dwnld file, so maybe file corrupted
                        filePathAndName.delete();
                        loadImage(urlstr);
                    }

                    Bitmap img = null;
                    try {
                        // create cache directory again if it is not there in case it was manually deleted.
                        if (!cachePath.exists()) {
                            if (!cachePath.mkdirs())
                                Log.i(TAG, "unable to create image cache file directory !");
                        }

                        // check if thread is to be killed
                        if (Thread.currentThread().isInterrupted())
                            break LOOP;

                        is = conn.getInputStream();

                        // Without a cache directory the image is decoded straight from the network
                        // stream and nothing is saved to disk.
                        if (cachePath.exists()) {
                            // Save bitmap file onto cache
                            fos = new FileOutputStream(file);
                            // The copy stops when read returns 0 or -1 at end of stream.
                            int read = is.read(buf);
                            while (read > 0) {
                                fos.write(buf, 0, read);
                                read = is.read(buf);
                            }

                            // Save the image to a bitmap
                            img = BitmapFactory.decodeFile(file);
                        }
                        else
                            img = BitmapFactory.decodeStream(is);

                        // Observers for downloads are notified on this worker thread, not the UI
                        // thread.
                        if (img != null) {
                            // Update the cache memory
                            mMemoryCache.put(urlstr, img);

                            // Notify Observers of UI the downloaded image
                            obj.mBitmap = new WeakReference<Bitmap>(img);
                            setChanged();
                            notifyObservers(obj);
                        }
                        else {
                            // content is not a decodable image, drop the saved file
                            if (cachePath.exists())
                                filePathAndName.delete();

                            // Observers get the object with no bitmap as a failure notice. The
                            // file was deleted first, so a later loadImage queues a fresh download.
                            setChanged();
                            notifyObservers(obj);
                        }

                        // Clears the mark so loadImage can serve this file from disk again.
                        setCurrentFileLoading(null);    // done, clear flag, thread safe
                    } catch (FileNotFoundException e) {
                        Log.e(TAG, "Error with creating image cache file");
                    } catch (IOException e) {
                        Log.e(TAG, "Error reading/writing");
                        filePathAndName.delete();
                    } finally {
                        if (fos != null)
                            try{fos.close();} catch(IOException ie){}
                        if (is != null)
                            try{is.close();} catch(IOException ie){}
                        setCurrentFileLoading(null);
                    }
                } catch (MalformedURLException e) {
                    Log.e(TAG, "Error url malformed:" + urlstr);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "Error with creating image cache file");
                } catch (IOException ioe) {
                    Log.e(TAG, "Error reading/writing");
                }
            }
        }
        catch (InterruptedException ie) {
            // interrupted, need to get out
            Log.e(TAG, "thread interrupted.");
        }
        finally {
            // Once set, loadImage ignores every later request on this instance.
            loaderTerminated = true;
        }
    }

    /**
     * API 1:
     * Let's start the party now...
     */
    public void loadImage(String url) {
        loadImage(url, PRIORITY_LOWEST);
    }

    /**
     * API 1:
     * Let's start the party now...
     */
    public void loadImage(String url, int priority) {
        // If load cannot procedure, return
        if (!shuttingDown && !loaderTerminated) {
            // The same URL always maps to the same file, so the disk check below finds earlier
            // downloads.
            String file = getCachedFileNameFromUrl(url, mContext);
            File filePathAndName = new File(file);

            LoaderObserverParam obj = new LoaderObserverParam(url, priority);
            obj.mFile = file;

            // Layer 1: check image cache, if there's cached image file names
            // create and return.
            Bitmap imageBitmap = mMemoryCache.get(url);
            // Memory and disk hits notify observers synchronously, on the thread that called
            // loadImage.
            if (imageBitmap != null) {
                obj.mBitmap = new WeakReference<Bitmap>(imageBitmap);
                setChanged();
                notifyObservers(obj);
            }
            // Layer 2: cache local (disk) - check still cached locally, if so, just return
            // the file to caller. caller takes the obj and fetch bitmap
            else if (filePathAndName.exists()) {
                // check if the file is currently being read/loaded by thread (load on lazy
                // mode from scrolling thread).
                // the order matters, if not loaded yet, we just do not notify until thread
                // finish... Observable adapter may continue using old null pointer for
                // the image bitmap variable and returns a null value. :(
                if (!isCurrentFileLoading(file)) {
                    // put file into memory cache
                    insertIntoMemoryCache(url, file);

                    // If decoding fails nothing is cached, so the weak reference holds null and
                    // observers get a null bitmap.
                    Bitmap cachedImageBitmap = mMemoryCache.get(url);
                    obj.mBitmap = new WeakReference<Bitmap>(cachedImageBitmap);
                    setChanged();
                    notifyObservers(obj);
                }
            }
            else {
                // Layer 3: indicate that we have an image to load
                try {
                    // The queue is unbounded, so put never blocks. Repeated calls for one URL each
                    // add an entry; the worker's exists check skips the later ones once the file
                    // is saved.
                    UrlsToLoad.put(obj);
                } catch (ClassCastException ioe) {
                    Log.d(TAG, "Class cast exception in ImageLoader.LoadImage...");
                }
            }
        }
    }

    private void insertIntoMemoryCache(String imageUrl, String imageOnDiskUrl) {
        Bitmap imageBitmap = BitmapFactory.decodeFile(imageOnDiskUrl);
        if (imageBitmap != null)
            mMemoryCache.put(imageUrl, imageBitmap);
    }

    /**
     * Log the cache hit and cache miss rates; used by performance debugging
     */
    protected void logCacheStatistics() {
        if (mMemoryCache == null)
            return;

        Log.d(TAG, "image memory cache hit count: " + mMemoryCache.hitCount());
        Log.d(TAG, "image memory cache miss count: " + mMemoryCache.missCount());
    }

    public static String getCachedFileNameFromUrl(String url, Context context) {
        // nameUUIDFromBytes builds an MD5-based (type 3) UUID, a 36-character name that is stable
        // for a given URL. getBytes uses the platform default charset.
        return getImageFilePath(context) + File.separator +
               UUID.nameUUIDFromBytes(url.getBytes()).toString();
    }

    /**
     * Kill thread and deallocate all resources
     */
    public void shutdown() {
        // From here on loadImage accepts no new requests.
        shuttingDown = true;

        // The interrupt either wakes a blocked take() or is seen by the worker's isInterrupted
        // checks. Clearing drops the requests still pending.
        sThread.interrupt();
        sThread = null;
        UrlsToLoad.clear();
    }

    /**
     * Create the worker thread and start
     *
     */
    public void createAndStartThread() {
        // Either have a fresh thread, or interrupt the old thread and start another one
        if (sThread != null) {
            // The old thread is interrupted and its pending requests are dropped before the new
            // thread starts on the same queue.
            sThread.interrupt();
            UrlsToLoad.clear();
        }

        sThread = new Thread(this, "ImageLoader");
        sThread.start();
    }

    /**
     * allocate certain amount of memory as cache. etc: 1/8 of system's
     */
    protected int getMemoryCacheSize() {
        ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Example: a memory class of 64 gives 67,108,864 bytes, so the cache gets 8,388,608 bytes
        // (8 MB).
        int memoryClassBytes = am.getMemoryClass() * 1024 * 1024; // bytes
        final int memCacheSize = memoryClassBytes / 8;

        return memCacheSize;
    }
}
