package com.obletix.GroceryIQ;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences.ePreferenceId;
import com.obletix.mobile.listsharing.GroceryIQListSyncService;
import com.obletix.mobile.networking.GroceryIQNetworkHandler;
import com.obletix.mobile.networking.security.GroceryIQAuthorization;
import com.obletix.mobile.productsearch.GroceryIQItemProvider;
import com.obletix.mobile.productsearch.GroceryIQItemProvider.OpVersionNumber;
import com.obletix.mobile.tracking.TrackingNetworkCall;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.GroceryIQItemCache;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations.OpCurrentListItemSearch;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations.OpFavoritesListItemSearch;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations.OpHistoryListItemSearch;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations.OpVisibleStoresList;
import com.obletix.mobile.userdata.GroceryIQUserDataProvider;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.ListItemsTableDef;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GroceryIQStartupActivity extends Activity implements View.OnClickListener, DialogInterface.OnClickListener, DialogInterface.OnKeyListener{
    /**
     * Used both as the log tag and as the wake lock tag in onCreate.
     */
    private static final String TAG = "giq_startup_install"; 
    /**
     * Marker file in the app's private files directory: commitInstallSucceeded writes it after a
     * full product database install, queryInstallNeeded reads it, and it is deleted when the
     * installed database version is too old.
     */
    private static final String INSTALL_FILE_NAME = "installfile.txt";
    private static final String INSTALL_FILE_CONTENTS = "Installation complete";
    public static final String TEMP_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".giq" + File.separator;
    /**
     * Gzip archive copied out of the package before extraction; the worker deletes it once
     * extraction and the progress update have finished.
     */
    private static final String TEMP_FILE = TEMP_PATH + "temp.obj";
    /**
     * Written next to the product database, in the same location chosen by isLocal.
     */
    private static final String COPYRIGHT_NAME = "Copyright Notice.txt";
    /**
     * Separate marker for the product image install, so images and the database are installed and
     * retried independently of each other.
     */
    private static final String PI_INSTALL_FILE_NAME = "pi_installfile.txt"; 
    private static final String PI_INSTALL_FILE_CONTENTS = "PI Installation complete"; 
    /**
     * External image cache removed by the worker before every fresh database install.
     */
    private static final String IMAGE_CACHE_DIR = "/sdcard/com.obletix.GroceryIQ";
    
    /**
     * Main bar scale runs from PROGRESS_PENDING to PROGRESS_COMPLETE; the phase amounts below are
     * what each install phase adds to the main bar.
     */
    private static final int PROGRESS_PENDING = 0;
    private static final int PROGRESS_COMPLETE = 100;
    /**
     * Main bar budget in the install: +5 for initialize, +5 at copy start plus per-read
     * increments, then a jump to an absolute 20 (COPY_PROGRESS * 2) before extraction, then up to
     * 80 more spread over the extraction reads, for 100 in total.
     */
    private static final int INITIALIZE_PROGRESS = 5;
    private static final int COPY_PROGRESS = 10;
    private static final int EXTRACT_PROGRESS = 80;
    private static final int CHECK_PROGRESS = 5;
    
    /**
     * Bit flags OR-ed together in run() and tested with & in onCreateDialog; ERR_LICENSE is also
     * stored in mInstallStatus so that onResume skips all setup.
     */
    private static final int ERR_INTSTORAGE = 1;
    private static final int ERR_EXTSTORAGE = 2;
    private static final int ERR_LICENSE = 4;
    

    
    /**
     * Carries one UI update from the worker to StartupHandler; any field left at INVALID_VALUE is
     * skipped, so a message can change only the text, only one bar, or any mix.
     */
    private class StatusMessage {
        /**
         * Sentinel meaning "not set"; resource ids and progress values used here are never -1.
         */
        private static final int INVALID_VALUE = -1;
        
        private int mStatusDisplayRes = INVALID_VALUE;
        private int mProgressDisplayRes = INVALID_VALUE;
        private int mMainProgress = INVALID_VALUE;
        private int mSecProgress = INVALID_VALUE;
        /**
         * Increment fields are applied only when the matching absolute field is unset, because the
         * handler tests the absolute value first.
         */
        private int mMainIncProgress = INVALID_VALUE;
        private int mSecIncProgress = INVALID_VALUE;
    };
    
    /**
     * Built on the main looper in onCreate, so every view change the worker asks for runs on the
     * UI thread.
     */
    private class StartupHandler extends Handler {
        StartupHandler(Looper looper) {
            super(looper);
        }
        
        public void handleMessage(Message m) {
            
            // finish() nulls the view fields, so messages still queued after finish would
            // otherwise dereference null views; checking isFinishing drops them.
            if (!isFinishing()) {
            
                switch (m.what) {
                case MSG_UPDATE_STATUS:
                {
                    if (null != m.obj) {
                        StatusMessage status = (StatusMessage)m.obj;
                    
                        // Status and progress texts take string resource ids, not strings.
                        if (StatusMessage.INVALID_VALUE != status.mStatusDisplayRes)
                            mStatusText.setText(status.mStatusDisplayRes);
                        if (StatusMessage.INVALID_VALUE != status.mProgressDisplayRes)
                            mProgressText.setText(status.mProgressDisplayRes);
                        // An absolute main value overrides an increment sent in the same message;
                        // for example mMainProgress 20 with mMainIncProgress 5 sets the bar to 20.
                        if (StatusMessage.INVALID_VALUE != status.mMainProgress) 
                            mProgress.setProgress(status.mMainProgress);
                        else if (StatusMessage.INVALID_VALUE != status.mMainIncProgress)
                            mProgress.incrementProgressBy(status.mMainIncProgress);
                       
                        if (StatusMessage.INVALID_VALUE != status.mSecProgress) 
                            mProgress.setSecondaryProgress(status.mSecProgress);
                        else if (StatusMessage.INVALID_VALUE != status.mSecIncProgress)
                            mProgress.incrementSecondaryProgressBy(status.mSecIncProgress);
                    }
                }
                break;
                
                case MSG_FINISH:
                {
                    finish();
                }
                break;
                
                case MSG_DISPLAY_SPLASH: // Don't split this block as we are depending on end of block to show the progress var.
                    mSplashView.setVisibility(View.VISIBLE);
                // Reached directly only to reveal the progress widgets without the splash image;
                // MSG_DISPLAY_SPLASH falls into this block as well.
                case MSG_DISPLAY_STATUS:
                {
                    mProgress.setVisibility(View.VISIBLE);
                    mProgressText.setVisibility(View.VISIBLE);
                }
                break;
                
                case MSG_SHOW_INSTALL_ERROR:
                {
                    // arg1 holds the OR-ed ERR_ flags; onCreateDialog reads them from
                    // mInstallStatus to build the message text.
                    mInstallStatus = m.arg1;
                    
                    // With managed dialogs, onCreateDialog builds the dialog for an id only the
                    // first time, so the message reflects mInstallStatus as it stood then.
                    showDialog(DIALOG_INSTALL_ERROR);
                }
                break;
                
                case MSG_SHOW_RESTRICTIONS_ERROR:
                {
                    showDialog(DIALOG_RESTRICTIONS_ERROR);
                }
                break;
                
                default:
                break;
                }
            }
        }
    }
    
    /**
     * Background worker that does all file and database work; it checks isInterrupted between
     * steps and inside copy loops and returns at once, which is how finish() stops an unfinished
     * install.
     */
    private class StartupThread extends Thread {
        public StartupThread() {
            super("StartupThread");
        }
        
        /**
         * Depth-first removal: children go first because File.delete does not remove a non-empty
         * directory; a path that does not exist is left alone.
         */
        private final void deleteDirectory(File file) {
            
            if (file.exists()) {
                for (File currentFile : file.listFiles()) {
                    if (currentFile.isDirectory())
                        deleteDirectory(currentFile);
                    else
                        currentFile.delete();
                }
                file.delete();
            }
        }
        
        /**
         * Probes the user database by opening it read-only; only if that fails does it create the
         * databases directory and copy the demodata raw resource over that file.
         */
        public void installUserDatabase() {
            final String userdbPath = "/data/data/com.obletix.GroceryIQ/databases/userdata.db";
            SQLiteDatabase db;
            boolean canOpen = false;
            try {
                // Opening throws SQLiteException when the file is missing or unreadable, which
                // leaves canOpen false and triggers the copy.
                db = SQLiteDatabase.openDatabase(userdbPath, null, SQLiteDatabase.OPEN_READONLY);
                if (db != null) {
                    db.close();
                    canOpen = true;
                }
            } catch(SQLiteException e) {
              canOpen = false;
            }

            // If we can't connect to the user db, then something is wrong so we install the db from the 
            // demo data.
            if (!canOpen) {
                FileOutputStream outputStream = null;       
                InputStream inputStream = null;
                // 1 MiB copy buffer, allocated only when the copy is needed.
                final int buf_sz = 1048576;
                File dbPath = new File("/data/data/com.obletix.GroceryIQ/databases");
                // The directory must exist before FileOutputStream can create the file inside it.
                dbPath.mkdirs();
                byte[] buf = new byte[buf_sz];
                int numBytes;

                try
                {
                    inputStream = GroceryIQStartupActivity.this.getResources().openRawResource(R.raw.demodata);

                    try
                    {
                        outputStream = new FileOutputStream(userdbPath);
                        
                        // Copies until read returns -1 at end of stream; a return of 0 also ends
                        // the loop.
                        numBytes = inputStream.read(buf);
                        while (numBytes > 0)
                        {
                            outputStream.write(buf, 0, numBytes);
                            numBytes = inputStream.read(buf);
                        }
                    }
                    catch (FileNotFoundException e1)
                    {
                        Log.e(TAG, "Error opening output file.");
                        e1.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        Log.e(TAG, "Error reading / writing demo database.");
                        e.printStackTrace();
                    }
                    finally
                    {
                        // Both streams are closed here whatever happened above; close errors are
                        // only logged, so the method never throws.
                        if (null != inputStream)
                        {
                            try 
                            {
                                inputStream.close();
                            }
                            catch (IOException e)
                            {
                                Log.e(TAG, "[COPY] Error closing database archive install source file.");
                                e.printStackTrace();
                            }
                        }
                        if (null != outputStream)
                        {
                            try
                            {
                                outputStream.flush();
                                outputStream.close();
                            }
                            catch (IOException e)
                            {
                                Log.e(TAG, "[COPY] Error closing database archive install target file.");
                                e.printStackTrace();
                            }

                        }
                    }
                }
                finally
                {
                }
            }
        }
        
        @Override
        public void run() {
            GroceryIQPreferences appPreferences = GroceryIQApp.getPreferences();
            
            // Every post checks mMainHandler for null because finish() clears it; after that
            // point, posts from the worker become no-ops.
            if (null != mMainHandler) {
                StatusMessage status = new StatusMessage();
                status.mStatusDisplayRes = R.string.dbinst_looking;
                status.mProgressDisplayRes = R.string.dbinst_check;
                status.mMainProgress = PROGRESS_PENDING;
                status.mSecProgress = PROGRESS_PENDING;
                mMainHandler.obtainMessage(MSG_UPDATE_STATUS, status).sendToTarget();
            }
            
            if (isInterrupted())
            {
                return;
            }

            // Images are unpacked only while their marker is missing; otherwise the existing image
            // cache is trimmed instead.
            if (queryProductImagesInstallNeeded())
            {
                installProductImages();
            } 
            else {
                GroceryIQProductImageCache.trimCache(getApplicationContext());
            }

            boolean installProductDb = false;
            // For checking if we have the right product database installed.
            if (!queryInstallNeeded()) {
                if (null != mMainHandler) {
                    StatusMessage status = new StatusMessage();
                    status.mMainProgress = PROGRESS_COMPLETE;
                    status.mSecProgress = PROGRESS_COMPLETE;
                    mMainHandler.obtainMessage(MSG_UPDATE_STATUS, status).sendToTarget();
                }
            
                // Preference and files are swapped to agree; for example, preference local but
                // gd.db found only under TEMP_PATH sets it to false, and external preference with
                // gd.db in the files directory sets it to true. When both copies exist, an
                // internal preference flips to external and an external one flips to internal.
                boolean isLocal = (Boolean) appPreferences.getPreference(ePreferenceId.DATABASE_LOCAL);
                boolean onPhoneExists = new File(getApplication().getFilesDir() + File.separator + "gd.db").exists();
                boolean onSDExists = new File(TEMP_PATH + "gd.db").exists();
                
                if (isLocal) {
                    if (onSDExists) {
                        appPreferences.setPreference(ePreferenceId.DATABASE_LOCAL, false);
                    }
                }
                else {
                    if (onPhoneExists) {
                        appPreferences.setPreference(ePreferenceId.DATABASE_LOCAL, true);
                    }
                }
                
                // Marker present but no database file in either place still forces a full install.
                if (!onSDExists && !onPhoneExists) 
                    installProductDb = true;
                
                if (isInterrupted())
                {
                    return;
                }

                // Quick path: the item cache lists for the current list and favorites are loaded,
                // status is marked complete, and MSG_FINISH makes finish() launch the tab
                // activity.
                if (!installProductDb)
                {
                    // Must initialize cache  here.
                    GroceryIQItemCache itemCache = GroceryIQItemCache.getInstance(getApplicationContext());
                    
                    itemCache.initializeList(OpCurrentListItemSearch.CONTENT_URI);
                    itemCache.initializeList(OpFavoritesListItemSearch.CONTENT_URI);
                    
                    mInstallStatus = STATUS_COMPLETE;
                    
                    // Notify UI thread that install has completed.
                    if (null != mMainHandler)
                        mMainHandler.sendEmptyMessage(MSG_FINISH);
                    return;
                }
                else if (!(new File(Environment.getExternalStorageDirectory().getAbsolutePath()).canRead()))
                {
                    // Unlike the other paths, this one does not send MSG_FINISH; the restrictions
                    // dialog's Continue button does that.
                    if (null != mMainHandler)
                        mMainHandler.sendEmptyMessage(MSG_SHOW_RESTRICTIONS_ERROR);

                    GroceryIQItemCache itemCache = GroceryIQItemCache.getInstance(getApplicationContext());
                    
                    itemCache.initializeList(OpCurrentListItemSearch.CONTENT_URI);
                    itemCache.initializeList(OpFavoritesListItemSearch.CONTENT_URI);
                    
                    // Marked complete before the user answers, so finish() launches the tab
                    // activity even without a product database.
                    mInstallStatus = STATUS_COMPLETE;
                    GroceryIQApp.setSDCardAvailable(false);

                    return;
                }
            }
            
            // From here on a full install runs: splash and progress widgets are shown.
            if (null != mMainHandler)
                mMainHandler.sendEmptyMessage(MSG_DISPLAY_SPLASH);
            
            // Stale copies are removed from both locations so that after the install exactly one
            // gd.db exists, matching the preference the existence checks reconcile against.
            File oldTempFile = new File(TEMP_PATH + "gd.db");
            if (oldTempFile.exists())
                oldTempFile.delete();
            // Remove any leftover product database from internal storage as well.
            oldTempFile = GroceryIQStartupActivity.this.getApplication().getFileStreamPath("gd.db");
            if (oldTempFile.exists())
                oldTempFile.delete();
                
                
            // Check available internal and external storage
            StatFs stat = new StatFs(GroceryIQApp.getItemLocalDBStoragePath());
            final long MIN_LOCAL_SPACE = (long)1024 * (long)1024;
            long localAvailable = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
            
            stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            // 31 MiB plus 768 KiB, which is 33,292,288 bytes, needed on external storage for the
            // normal layout.
            final long MIN_EXTERNAL_SPACE = ((long)31 * (long)1024 * (long)1024) + ((long)768 * (long)1024);
            long externalAvailable = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
            
            int installErrMsg = 0;
            
            // Fallback when either minimum fails: internal storage errors below 33,292,288 minus 8
            // MiB, which is 24,903,680 bytes; external storage errors below 8 MiB, enough for the
            // temporary archive. If neither error applies, the database goes internal. Example:
            // 100 MiB internal and 10 MiB external gives no error, so DATABASE_LOCAL becomes true
            // while the archive still goes to external storage.
            if (localAvailable < MIN_LOCAL_SPACE || externalAvailable < MIN_EXTERNAL_SPACE)
            {
                if (localAvailable < (MIN_EXTERNAL_SPACE - (long)8 * (long)1024 * (long)1024))
                    installErrMsg |= ERR_INTSTORAGE;
                if (externalAvailable < (long)8 * (long)1024 * (long)1024)
                    installErrMsg |= ERR_EXTSTORAGE;
                
                if (installErrMsg == 0) // we have enough space from local, so set database to that.
                    appPreferences.setPreference(ePreferenceId.DATABASE_LOCAL, true);
            }
            
            boolean isLocal = (Boolean) appPreferences.getPreference(ePreferenceId.DATABASE_LOCAL);
            // On error the thread simply ends; the dialog's close button later sends MSG_FINISH,
            // and because status is still incomplete, no tab activity starts.
            if (installErrMsg != 0) {
                if (null != mMainHandler) 
                    mMainHandler.obtainMessage(MSG_SHOW_INSTALL_ERROR, installErrMsg, 0).sendToTarget();
            }
            else {
                if (null != mMainHandler) {
                    mMainHandler.sendEmptyMessage(MSG_DISPLAY_STATUS);
                    
                    // init progress bars
                    StatusMessage status = new StatusMessage();
                    // Secondary bar is filled and then reset with the first +5 of main progress;
                    // these are display steps only.
                    status.mSecProgress = PROGRESS_COMPLETE;
                    mMainHandler.obtainMessage(MSG_UPDATE_STATUS, status).sendToTarget();
                    
                    status = new StatusMessage();
                    status.mStatusDisplayRes = R.string.dbinst_installing;
                    status.mProgressDisplayRes = R.string.dbinst_initialize;
                    status.mSecProgress = PROGRESS_PENDING;
                    status.mMainIncProgress = INITIALIZE_PROGRESS;
                    mMainHandler.obtainMessage(MSG_UPDATE_STATUS, status).sendToTarget();
                }
                
                if (isInterrupted())
                    return;
                
                // Attempt to remove the external storage image cache
                File imageCache = new File(IMAGE_CACHE_DIR);
                // Cleared before each new database install so that cached images made for the old
                // data are not reused.
                deleteDirectory(imageCache);
                
                // The temporary directory must exist before TEMP_FILE is opened for writing.
                new File(TEMP_PATH).mkdirs();
                
                AssetFileDescriptor assetFD;
                BufferedInputStream inputStream = null;
                FileOutputStream outputStream = null;
                final int buf_sz = 1048576;
                byte[] buf = new byte[buf_sz];
                
                // Descriptor into the package for the gzip archive; createInputStream below reads
                // only that resource's bytes.
                assetFD = GroceryIQStartupActivity.this.getResources().openRawResourceFd(R.raw.dbfile_src);

                if (null != mMainHandler) 
                {
                    StatusMessage status = new StatusMessage();
                    // Secondary bar is set to 25 and then to 100 before the copy starts.
                    status.mSecProgress = PROGRESS_PENDING + 25;
                    mMainHandler.obtainMessage(MSG_UPDATE_STATUS, status).sendToTarget();
                }

                if (null != mMainHandler)
                {
                    StatusMessage status = new StatusMessage();
                    status.mSecProgress = PROGRESS_COMPLETE;
                    mMainHandler.obtainMessage(MSG_UPDATE_STATUS, status).sendToTarget();
                }

                if (null != mMainHandler) {
                    StatusMessage status = new StatusMessage();
                    status.mProgressDisplayRes = R.string.dbinst_copy;
                    // Half of COPY_PROGRESS, which is 5, is added up front; the per-read
                    // increments below add the rest.
                    status.mMainIncProgress = COPY_PROGRESS / 2;
                    status.mSecProgress = PROGRESS_PENDING;
                    mMainHandler.obtainMessage(MSG_UPDATE_STATUS, status).sendToTarget();
                }
                
                // Write input stream contents to temporary file.
                if (isInterrupted())
                    return;
                
                try
                {
                    int numBytes = 0;
                    int numIterations = 0;
                    int increment = 0;
                    int sec_increment = 0;
                
                    try 
                    {
                        inputStream = new BufferedInputStream(assetFD.createInputStream());
                    
                        // Number of reads estimated from available(); example: 3,500,000 bytes
                        // gives 3 + 1 = 4 reads, an increment of 10 / 4 = 2 and a secondary
                        // increment of 100 / 4 = 25. With more than 10 reads, the integer division
                        // makes the main increment 0.
                        numIterations = (inputStream.available() / buf_sz) + 1;
                        // Spread the copy progress across the iterations.
                        increment = COPY_PROGRESS / numIterations;
                        sec_increment = PROGRESS_COMPLETE / numIterations;
                    
                        // The archive copy always goes to external storage, whatever isLocal says.
                        outputStream = new FileOutputStream(TEMP_FILE);
                    
                        numBytes = inputStream.read(buf);
                        while (numBytes > 0)
                        {
                            outputStream.write(buf, 0, numBytes);
                        
                            // The handler field is read once into a local so the null check and
                            // the post use the same reference.
                            StartupHandler handler = mMainHandler;
                            if (null != handler) {
                                StatusMessage status = new StatusMessage();
                                status.mMainIncProgress = increment;
                                status.mSecIncProgress = sec_increment;
                                handler.obtainMessage(MSG_UPDATE_STATUS, status).sendToTarget();
                            }
                        
                            // Returning here still runs the outer finally, so both streams are
                            // closed on interruption.
                            if (isInterrupted())
                                return;

                            numBytes = inputStream.read(buf);
                        }
                    }
                    catch (IOException e)
                    {
                        Log.e(TAG, "[COPY] Error copying item database archive.");
                        e.printStackTrace();
                    
                        if (null != mMainHandler)
                            mMainHandler.sendEmptyMessage(MSG_FINISH);
                        return;
                    }
                }
                finally
                {
                    if (null != inputStream)
                    {
                        try 
                        {
                            inputStream.close();
                        }
                        catch (IOException e)
                        {
                            Log.e(TAG, "[COPY] Error closing database archive install source file.");
                            e.printStackTrace();
                        }
                    }
                    if (null != outputStream)
                    {
                        try
                        {
                            outputStream.flush();
                            outputStream.close();
                        }
                        catch (IOException e)
                        {
                            Log.e(TAG, "[COPY] Error closing database archive install target file.");
                            e.printStackTrace();
                        }

                    }
                }

                
                if (null != mMainHandler) {
                    StatusMessage status = new StatusMessage();
                    status.mProgressDisplayRes = R.string.dbinst_extract;
                    // The main bar is set to an absolute 20, which corrects whatever the rounded
                    // per-read increments added up to.
                    status.mMainProgress = PROGRESS_PENDING + (COPY_PROGRESS * 2);
                    status.mSecProgress = PROGRESS_PENDING;
                    mMainHandler.obtainMessage(MSG_UPDATE_STATUS, status).sendToTarget();
                }

                // Read it back in, extracting as read to installed database file.
                if (isInterrupted())
                    return;
                
                {
                    BufferedInputStream tempStream = null;
                    GZIPInputStream extractStream = null;
                    
                    int numBytes;
                    
                    // Fixed estimate of read iterations used for the progress display.
                    int numIterations = 14123;
                    // Example: 80 / 14123 is about 0.00566 per read and 100 / 14123 about 0.00708;
                    // the running totals stay double and are cast to int per message, so the bars
                    // move only once whole points accumulate.
                    double increment = (double)EXTRACT_PROGRESS / numIterations;
                    double sec_increment = (double)PROGRESS_COMPLETE / numIterations;

                    try 
                    {
                        tempStream = new BufferedInputStream(new FileInputStream(TEMP_FILE));
                        extractStream = new GZIPInputStream(tempStream);
                    
                        // Internal output goes through openFileOutput into the app's files
                        // directory, the same files directory plus gd.db that queryInstallNeeded
                        // and run check; external output uses TEMP_PATH plus gd.db.
                        if (isLocal) 
                        {
                            // outputStream is reused here; the copy phase's finally already closed
                            // the previous stream.
                            outputStream = GroceryIQStartupActivity.this.getApplication().openFileOutput("gd.db", MODE_PRIVATE);
                        }
                        else 
                        {
                            outputStream = new FileOutputStream(TEMP_PATH + "gd.db");
                        }
                    
                        double total = PROGRESS_PENDING + (COPY_PROGRESS * 2);
                        double sec_total = PROGRESS_PENDING;
                        // GZIPInputStream decompresses as it reads and returns -1 at the end of
                        // the data, which ends the loop.
                        numBytes = extractStream.read(buf, 0, buf_sz);
                        while (numBytes > 0)
                        {
                            outputStream.write(buf, 0, numBytes);
                        
                            total += increment;
                            sec_total += sec_increment;
                            
                            if (null != mMainHandler) {
                                StatusMessage status = new StatusMessage();
                                status.mMainProgress = (int)total;
                                status.mSecProgress = (int)sec_total;
                                mMainHandler.obtainMessage(MSG_UPDATE_STATUS, status).sendToTarget();
                            }
                        
                            // As in the copy phase, returning here still runs the finally below,
                            // which closes all three streams.
                            if (isInterrupted())
                                return;

                            numBytes = extractStream.read(buf, 0, buf_sz);
                        }
                    }
                    catch (IOException e)
                    {
                        Log.e(TAG, "[EXTRACT] Error extracting item database.");
                        e.printStackTrace();
                    
                        if (null != mMainHandler)
                            mMainHandler.sendEmptyMessage(MSG_FINISH);
                        return;
                    }
                    finally
                    {
                        // Each stream is closed in its own try block so that one close error does
                        // not skip the others.
                        if (null != extractStream)
                        {
                            try 
                            {
                                extractStream.close();
                            }
                            catch (IOException e)
                            {
                                Log.e(TAG, "[EXTRACT] Error closing database install zip stream.");
                                e.printStackTrace();
                            }
                        }
                        if (null != tempStream)
                        {
                            try
                            {
                                tempStream.close();
                            }
                            catch (IOException e)
                            {
                                Log.e(TAG, "[EXTRACT] Error closing database install source file.");
                                e.printStackTrace();
                            }
                        }
                        if (null != outputStream)
                        {
                            try
                            {
                                outputStream.flush();
                                outputStream.close();
                            }
                            catch (IOException e)
                            {
                                Log.e(TAG, "[EXTRACT] Error closing database install target file.");
                                e.printStackTrace();
                            }
                        }
                    }
                }
                
                // Bars are forced to 100 regardless of how far the estimated extraction increments
                // got.
                if (null != mMainHandler) {
                    StatusMessage status = new StatusMessage();
                    status.mProgressDisplayRes = R.string.dbinst_cleanup;
                    status.mMainProgress = PROGRESS_COMPLETE;
                    status.mSecProgress = PROGRESS_COMPLETE;
                    mMainHandler.obtainMessage(MSG_UPDATE_STATUS, status).sendToTarget();
                }

                // Cleanup temporary files
                if (isInterrupted())
                    return;
                
                // The archive is no longer needed once gd.db has been written.
                new File(TEMP_FILE).delete();
                
                // Must initialize cache  here.
                GroceryIQItemCache itemCache = GroceryIQItemCache.getInstance(getApplicationContext());
                
                itemCache.initializeList(OpCurrentListItemSearch.CONTENT_URI);
                itemCache.initializeList(OpFavoritesListItemSearch.CONTENT_URI);

                // Copy copyright data
                if (isInterrupted())
                    return;
                
                {
                    // Stream variables are reset so the finally below cannot close streams from
                    // the earlier phases a second time.
                    inputStream = null;
                    outputStream = null;
                    int numBytes;

                    try
                    {
                        inputStream = new BufferedInputStream(GroceryIQStartupActivity.this.getResources().openRawResource(R.raw.copyright));
                    
                        try
                        {
                            if (isLocal) 
                            {
                                outputStream = GroceryIQStartupActivity.this.getApplication().openFileOutput(COPYRIGHT_NAME, MODE_PRIVATE);
                            }
                            else 
                            {
                                outputStream = new FileOutputStream(TEMP_PATH + COPYRIGHT_NAME);
                            }
                        
                            numBytes = inputStream.read(buf);
                            while (numBytes > 0)
                            {
                                outputStream.write(buf, 0, numBytes);
                                numBytes = inputStream.read(buf);
                            }
                        }
                        catch (IOException e)
                        {
                            Log.e(TAG, "[COPY] Error copying copyright data.");
                            e.printStackTrace();
                        
                            if (null != mMainHandler)
                                mMainHandler.sendEmptyMessage(MSG_FINISH);
                            return;
                        }
                    }
                    finally
                    {
                        if (null != inputStream)
                        {
                            try 
                            {
                                inputStream.close();
                            }
                            catch (IOException e)
                            {
                                Log.e(TAG, "[COPY] Error closing copyright input stream.");
                                e.printStackTrace();
                            }
                        }
                        if (null != outputStream)
                        {
                            try
                            {
                                outputStream.flush();
                                outputStream.close();
                            }
                            catch (IOException e)
                            {
                                Log.e(TAG, "[COPY] Error closing copyright output stream.");
                                e.printStackTrace();
                            }

                        }
                    }
                }
                
                // The marker is written only after every step succeeds, so an interrupted or
                // failed install is redone from the start on the next launch.
                commitInstallSucceeded();
                
                // Set before MSG_FINISH so finish() neither interrupts the worker nor skips
                // launching the tab activity.
                mInstallStatus = STATUS_COMPLETE;
                // The install has completed.
                if (null != mMainHandler)
                    mMainHandler.sendEmptyMessage(MSG_FINISH);
            }
            
            return;
        }
    }
    
    private static final int BUFFER_SZ = 1024 * 1024;

    
    /**
     * Message codes handled by StartupHandler.handleMessage.
     */
    private static final int MSG_FINISH = 100;
    private static final int MSG_UPDATE_STATUS = 101;
    private static final int MSG_DISPLAY_STATUS = 102;
    private static final int MSG_SHOW_INSTALL_ERROR = 103;
    private static final int MSG_DISPLAY_SPLASH = 104;
    private static final int MSG_SHOW_RESTRICTIONS_ERROR = 105;
    
    /**
     * mInstallStatus values: 0 means complete, 8 means still running; ERR_ codes 1, 2 and 4 are
     * also stored there, and 8 overlaps none of those bits.
     */
    private static final int STATUS_COMPLETE = 0; 
    private static final int STATUS_INCOMPLETE = 8;

    /**
     * Ids passed to showDialog and built in onCreateDialog.
     */
    private static final int DIALOG_INSTALL_ERROR = 100;
    private static final int DIALOG_EXPIRED = 101;
    private static final int DIALOG_RESTRICTIONS_ERROR = 102;
    private static final int DIALOG_SHOW_TERMS = 103;
    private static final int DIALOG_EXIT_WARNING = 104;


    private static final boolean ENABLE_METHOD_TRACING = false;
    private static final boolean COPY_USER_DATABASE = false;
    private static final boolean INSTALL_USER_DATABASE = false;
    private static final boolean WAIT_FOR_DEBUGGER = false;

    private ProgressBar mProgress;
    private TextView mProgressText;
    private TextView mStatusText;
    private ImageView mSplashView;
    
    /**
     * Created once per activity instance in onCreate; a Thread can be started only once, so
     * onResume and the accept button guard their start calls.
     */
    private StartupThread mWorkerThread;
    /**
     * Cleared in finish(); the worker checks it for null before every post.
     */
    private StartupHandler mMainHandler;
    /**
     * Kept so the terms dialog's button handlers can dismiss it.
     */
    private GroceryIQTermsOfUseDialog mTermsDialog;
    /**
     * Kept so onPause can tell whether the exit warning is showing.
     */
    private Dialog mExitWarningDialog;
    
    /**
     * Written by the worker and the UI thread; finish() reads it to decide between interrupting
     * the worker and launching the tab activity.
     */
    private int mInstallStatus = STATUS_INCOMPLETE;
    /**
     * Held from onCreate until finish() or onDestroy releases it, so a long extraction keeps the
     * device awake.
     */
    private PowerManager.WakeLock mWakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.splashscreen);
        
        mProgress = (ProgressBar) findViewById(R.id.install_progress);
        mProgressText = (TextView) findViewById(R.id.progress_text);
        mStatusText = (TextView) findViewById(R.id.status_text);
        mSplashView = (ImageView) findViewById(R.id.splash_view);
        
        // The handler is created before the thread because the thread posts to it from its first
        // step.
        mMainHandler = new StartupHandler(getMainLooper());
        mWorkerThread = new StartupThread();
        
        mProgress.setProgress(PROGRESS_PENDING);
        mProgress.setSecondaryProgress(PROGRESS_PENDING);
        
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen and CPU on, ACQUIRE_CAUSES_WAKEUP turns the screen on
        // when acquired, and ON_AFTER_RELEASE keeps it on briefly after release.
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
        mWakeLock.acquire();
        
        // With no authorization, ERR_LICENSE makes onResume skip all setup, so the worker never
        // starts; the expired dialog's button finishes the activity.
        if (!GroceryIQAuthorization.isAuthorized()) {
            mSplashView.setVisibility(View.VISIBLE);

            mInstallStatus = ERR_LICENSE;
            showDialog(DIALOG_EXPIRED);
        }
    }
    
    /**
     * Makes sure a configured URL or context ends with a slash before it is joined with paths; for
     * example "abc" becomes "abc/", and "abc/" is returned unchanged.
     */
    String addSlashIfNeeded(String s){
        if (!s.endsWith("/")){
            s +="/";
        }
        return s;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Tracks AppEnded on back, then lets default handling run, which finishes the activity
        // through the overridden finish().
        if(keyCode == KeyEvent.KEYCODE_BACK&&event.getAction() == KeyEvent.ACTION_DOWN){
            UserActionTracking.getInstance(getApplicationContext()).trackEvent("AppEnded");
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Skipped entirely after a license failure, so no preferences, tracking or worker start
        // happen then.
        if (mInstallStatus != ERR_LICENSE) {
            GroceryIQApp giqApp = (GroceryIQApp) getApplicationContext();
    
            GroceryIQPreferences preferences = GroceryIQApp.getPreferences();
            // Preferences are initialized before any getPreference call in this method or in the
            // worker.
            preferences.initialize();
            
            boolean isUseDevServer = (Boolean) preferences.getPreference(ePreferenceId.USE_DEV_SERVERS);
            // The dev-server option overwrites the network handler's static endpoint fields and
            // the tracking post interval with values from preferences, with trailing slashes added
            // to the endpoints.
            if (isUseDevServer) {
                Log.d(TAG, "Use DevServer is ON");
                Log.d(TAG, "UAT_POST_INTERVAL = " + TrackingNetworkCall.UAT_POST_INTERVAL);
                GroceryIQNetworkHandler.CLIP_URL = addSlashIfNeeded((String) preferences.getPreference(ePreferenceId.CLIP_URL));
                GroceryIQNetworkHandler.CLIP_CONTEXT = addSlashIfNeeded((String) preferences.getPreference(ePreferenceId.CLIP_CONTEXT));
                GroceryIQNetworkHandler.COUPONWEB_URL = addSlashIfNeeded((String) preferences.getPreference(ePreferenceId.COUPONWEB_URL));
                GroceryIQNetworkHandler.COUPONWEB_CONTEXT = addSlashIfNeeded((String) preferences.getPreference(ePreferenceId.COUPONWEB_CONTEXT));
                TrackingNetworkCall.UAT_POST_INTERVAL = (Long) preferences.getPreference(ePreferenceId.UAT_POST_INTERVAL);
                Log.d(TAG, "UAT_POST_INTERVAL = " + TrackingNetworkCall.UAT_POST_INTERVAL);
            }
            
            // Inject user data and item provider configuration classes
            Context context = GroceryIQStartupActivity.this.getApplicationContext();
            // Provider configurations are injected before the worker starts, since the worker's
            // cache loading queries those providers.
            GroceryIQItemProvider.setItemProviderConfiguration(new GroceryIQItemProviderConfiguration(context));
            GroceryIQUserDataProvider.setUserDataConfiguration(new GroceryIQUserDataConfiguration(context));
            
            // Inject context
            GroceryIQListSyncService.setContext(GroceryIQStartupActivity.this.getBaseContext());
            
            trackStartup();
            
            // While terms are unaccepted, the worker is not started here; the accept button starts
            // it.
            boolean showTerms = (Boolean) preferences.getPreference(ePreferenceId.SHOW_TERMS);
            if (showTerms) {
                mSplashView.setVisibility(View.VISIBLE);
                showDialog(DIALOG_SHOW_TERMS);
            }
            else {
                giqApp.intializeAllHelpStates();
                // onResume runs on every return to the activity. The state check stops a second
                // start once the worker has been started.
                if (null != mWorkerThread && mWorkerThread.getState() == Thread.State.NEW) {
                    mWorkerThread.start();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        
        // A managed dialog is dismissed through dismissDialog so the activity's record of it stays
        // consistent.
        if (null != mExitWarningDialog && mExitWarningDialog.isShowing())
        {
            dismissDialog(DIALOG_EXIT_WARNING);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases only if still held; finish() usually releases it first.
        if (null != mWakeLock && mWakeLock.isHeld())
            mWakeLock.release();
        super.onDestroy();
    }

    @Override
    public void onClick(View vw) {
        switch(vw.getId()) {
        case R.id.view_terms_button:
        {
            // After viewing the terms, onResume runs again on return; SHOW_TERMS is still true, so
            // the terms dialog is shown again.
            mTermsDialog.dismiss();
        
            Intent intent = new Intent(this, GroceryIQTermsAndConditionsActivity.class);
            startActivity(intent);
        }
        break;
        
        case R.id.accept_terms_button:
        {
            mTermsDialog.dismiss();

            GroceryIQApp giqApp = (GroceryIQApp) getApplicationContext();
            GroceryIQPreferences prefs = GroceryIQApp.getPreferences();

            // The preference is cleared first, so later resumes skip the terms dialog and follow
            // the worker-start path instead.
            prefs.setPreference(ePreferenceId.SHOW_TERMS, false);
            giqApp.intializeAllHelpStates();
            // The worker was not started while terms were pending, so this is normally its first
            // start.
            if (!mWorkerThread.isAlive()) {
                mWorkerThread.start();
            }

            // Track terms acceptance
            UserActionTracking tracking = UserActionTracking.getInstance(giqApp);
            tracking.trackEvent("TermsAccepted");
        }
        break;
        
        case R.id.decline_terms_button:
        {   
            // Decline asks for confirmation; that dialog's buttons arrive in
            // onClick(DialogInterface, int).
            showDialog(DIALOG_EXIT_WARNING);
        }
        break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch(which) 
        {
        // Exit finishes while status is incomplete, so finish() interrupts the worker and starts
        // no tab activity.
        case DialogInterface.BUTTON_POSITIVE:
        {
            // Exit button
            dialog.dismiss();
            
            // Track app exit
            UserActionTracking tracking = UserActionTracking.getInstance(getApplicationContext());
            tracking.trackEvent("AppEnded");
            
            finish();
        }
        break;
        
        case DialogInterface.BUTTON_NEGATIVE:
        {
            // Cancel button
            dialog.dismiss();
        }
        break;
        }
        
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean rslt;
        
        switch(keyCode) {
        case KeyEvent.KEYCODE_BACK:
        {
            
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // Track app exit
                UserActionTracking tracking = UserActionTracking.getInstance(getApplicationContext());
                tracking.trackEvent("AppEnded");
                
                finish();
            }
            rslt = true;
        }
        break;
        
        default:
        {
            rslt = false;
        }
        break;
        }
        
        return rslt;
    }

    @Override
    public void finish() {
        // Only an unfinished install is interrupted; the worker checks the flag between steps and
        // inside its copy loops.
        if (STATUS_COMPLETE != mInstallStatus && null != mWorkerThread)
            mWorkerThread.interrupt();
        
        // Clearing the reference makes onResume's null check skip starting a thread again.
        mWorkerThread = null;
        
        if (null != mWakeLock && mWakeLock.isHeld())
            mWakeLock.release();
        
        mWakeLock = null;
        
        super.finish();
        // Only a completed install or setup leads on: counts are tracked and the tab activity
        // starts.
        if (STATUS_COMPLETE == mInstallStatus) {            
            trackInitialUserData();
            
            Intent origIntent = getIntent();
            
            Intent newIntent; 
            if (null == origIntent) {
                newIntent = new Intent(getApplicationContext(), GroceryIQTab.class);
            }
            else {
                // A copy of the launching intent keeps its action, data and extras; only the
                // target class is replaced.
                newIntent = new Intent(origIntent);
                newIntent.setClass(getApplicationContext(), GroceryIQTab.class);
            }
            
            startActivity(newIntent);
        }
        
        // Release handler and view references.
        mMainHandler = null;        
        mProgress = null;
        mProgressText = null;
        mSplashView = null;
        mStatusText = null;
    }
    
    /**
     * Reports four preference values, backs up and starts a tracking session, logs AppStarted,
     * then reports the most accurate last known location.
     */
    private void trackStartup() {
        // Track app entry
        UserActionTracking tracking = UserActionTracking.getInstance(getApplicationContext());
        GroceryIQPreferences prefs = GroceryIQApp.getPreferences();
        
        boolean showHelp = (Boolean) prefs.getPreference(ePreferenceId.SHOW_HELP);
        boolean showPricing = (Boolean) prefs.getPreference(ePreferenceId.SHOW_PRICING);
        String syncPollingInterval = (String) prefs.getPreference(ePreferenceId.SYNC_POLLING_INTERVAL);
        String weightUnit = (String) prefs.getPreference(ePreferenceId.WEIGHT_UNIT);
        
        tracking.trackPreference("Pricing", showPricing);
        tracking.trackPreference("ResetHiddenHelp", showHelp);
        tracking.trackPreference("SyncPollingInterval", syncPollingInterval);
        tracking.trackPreference("WeightUnit", weightUnit);
        
        tracking.backupData();
        tracking.startNewSession();
        
        tracking.trackEvent("AppStarted");
    
        // Get last known location
        try 
        {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            List<String> matchingProviders = lm.getAllProviders();
            
            // Lower accuracy values mean a smaller error radius; for example, a GPS fix of 12 m
            // beats a network fix of 800 m. Providers with no last known location are skipped.
            float bestAccuracy = java.lang.Float.MAX_VALUE;
            Location bestLocation = null;
            
            for (String provider : matchingProviders)
            {
                Location location = lm.getLastKnownLocation(provider);
                
                if (null != location)
                {
                    float accuracy = location.getAccuracy();
                    if (accuracy < bestAccuracy)
                    {
                        bestLocation = location;
                        bestAccuracy = accuracy;
                    }
                }
            }

            if (null != bestLocation)
            {
                String lat = Double.toString(bestLocation.getLatitude());
                String lon = Double.toString(bestLocation.getLongitude());
                String latlong = lat + "," + lon ;
                
                tracking.trackEvent("DeviceLocationChanged", latlong);
            }
        } 
        catch (SecurityException e) {
            tracking.trackEvent("DeviceLocationDenied");
        }
    }
    
    /**
     * Counts rows through the content providers using a COUNT() projection and reads the single
     * result from the first row of each cursor.
     */
    private void trackInitialUserData() {
        UserActionTracking tracking = UserActionTracking.getInstance(getApplicationContext());
        
        Cursor cursor = getContentResolver().query(OpCurrentListItemSearch.CONTENT_URI, new String[] {"COUNT()"}, null, null, null);
        cursor.moveToFirst();
        int listItems = cursor.getInt(0);
        cursor.close();
        
        // The same current-list query restricted to rows whose checked column equals 1.
        cursor = getContentResolver().query(OpCurrentListItemSearch.CONTENT_URI, new String[] {"COUNT()"}, ListItemsTableDef.QUALIFIED_CHECKED + "= ?", new String[] {"1"}, null);
        cursor.moveToFirst();
        int checkedItems = cursor.getInt(0);
        cursor.close();

        cursor = getContentResolver().query(OpFavoritesListItemSearch.CONTENT_URI, new String[] {"COUNT()"}, null, null, null);
        cursor.moveToFirst();
        int favoriteItems = cursor.getInt(0);
        cursor.close();

        cursor = getContentResolver().query(OpHistoryListItemSearch.CONTENT_URI, new String[] {"COUNT()"}, null, null, null);
        cursor.moveToFirst();
        int historyItems = cursor.getInt(0);
        cursor.close();
        
        cursor = getContentResolver().query(OpVisibleStoresList.CONTENT_URI, new String[] {"COUNT()"}, null, null, null);
        cursor.moveToFirst();
        int storeCount = cursor.getInt(0);
        cursor.close();
        
        tracking.trackEvent("NumberOfItemsInList", Integer.toString(listItems));
        tracking.trackEvent("NumberOfCheckedItemsInList", Integer.toString(checkedItems));
        tracking.trackEvent("NumberOfItemsInFavorites", Integer.toString(favoriteItems));
        tracking.trackEvent("NumberOfItemsInHistory", Integer.toString(historyItems));
        tracking.trackEvent("StoresCount", Integer.toString(storeCount));
    }
    
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog rslt = null;
        
        switch (dialogId) {
        case DIALOG_EXPIRED:
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            // Closing this dialog finishes the activity while status holds ERR_LICENSE, so no tab
            // activity starts.
            rslt = builder.setIcon(R.drawable.ind_error)
                          .setTitle(R.string.install_err_title)
                          .setMessage(R.string.license_expired_msg)
                          .setPositiveButton(R.string.install_err_close, new DialogInterface.OnClickListener() {
            
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                 GroceryIQStartupActivity.this.finish();
                              }
                          })
                          .create();
        }
        break;
        
        case DIALOG_INSTALL_ERROR:
        {
        
            StringBuilder sb = new StringBuilder(128);
            
            // The internal storage message takes precedence: when both bits are set, only the
            // internal one is shown.
            if ((mInstallStatus & ERR_INTSTORAGE) != 0) 
                sb.append(GroceryIQStartupActivity.this.getString(R.string.insufficient_space_msg_int));
            else if ((mInstallStatus & ERR_EXTSTORAGE) != 0) {
                sb.append(GroceryIQStartupActivity.this.getString(R.string.insufficient_space_msg)); 
                // 31L fills the format placeholder and matches the whole-MiB part of
                // MIN_EXTERNAL_SPACE.
                sb.append(String.format(GroceryIQStartupActivity.this.getString(R.string.insufficient_space_msg_ext), 31L));
                sb.append(GroceryIQStartupActivity.this.getString(R.string.insufficient_space_msg_again));
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            rslt = builder.setIcon(R.drawable.ind_error)
                   .setTitle(R.string.install_err_title)
                   .setMessage(sb.toString())
                   .setPositiveButton(R.string.install_err_close, new DialogInterface.OnClickListener() {
    
               // Finishes through the handler; status is still incomplete, so the app closes
               // without launching the tab activity.
               public void onClick(DialogInterface dialog, int which) {
                   if (null != mMainHandler)
                       mMainHandler.sendEmptyMessage(MSG_FINISH);
               }
           })
           .create();
        }   
        break;
        
        case DIALOG_RESTRICTIONS_ERROR:
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            rslt = builder.setTitle(R.string.sdcard_not_found)
                    .setMessage(R.string.restricted_features)
                    .setPositiveButton("Continue", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Status was already set complete by the worker, so this finish
                            // launches the tab activity in restricted mode.
                            if (null != mMainHandler)
                                mMainHandler.sendEmptyMessage(MSG_FINISH);
                        }
                    })
                    .create();
        }
        break;
        
        case DIALOG_SHOW_TERMS:
        {
            mTermsDialog = new GroceryIQTermsOfUseDialog(this);
            // Routes the dialog's key events to onKey so that back exits the app.
            mTermsDialog.setOnKeyListener(this);
            
            rslt = mTermsDialog;
        }
        break;
        
        case DIALOG_EXIT_WARNING:
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
         
            builder.setMessage(R.string.exit_warning);
            builder.setPositiveButton(R.string.exit, this);
            builder.setNegativeButton(R.string.cancel, this);
            
            // Stored so onPause can check isShowing before dismissing it.
            mExitWarningDialog = builder.create();
            
            rslt = mExitWarningDialog;
        }
        break;
        
        default:
        break;
        }
        
        return rslt;
    }
     
    /**
     * Reports whether the startup wake lock is still held.
     */
    public boolean isWakeLockAcquired() {
        return mWakeLock.isHeld();
    }

    /**
     * Closes a stream if present and only logs a close failure, so cleanup in finally blocks
     * cannot throw.
     */
    private static void closeStream(Closeable stream) {
        if (null != stream) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing stream.", e);
            }
        }
    }

    /**
     * Returns true when the marker is missing. With the marker present, it returns true only if a
     * database file exists in either location and its version is below the resource's
     * product_db_version. In that case the marker is deleted, so an install interrupted later
     * still reruns on the next launch. A marker with no database file returns false; run() then
     * detects the missing file itself.
     */
    private boolean queryInstallNeeded() {
        boolean rslt = false;
        FileInputStream inputStream = null;
        
        try 
        {
            inputStream = openFileInput(INSTALL_FILE_NAME);
        } 
        catch (FileNotFoundException e) 
        {
            Log.e(TAG, "[INSTALL] Error reading install status.");
            
            return true;
        }
        
        closeStream(inputStream);
        File internalDB = new File(getApplication().getFilesDir() + File.separator + "gd.db");
        File sdcardDB = new File(TEMP_PATH + "gd.db");
        boolean internalPresent = internalDB.exists();
        boolean sdcardPresent = sdcardDB.exists();
        
        // Check to see if the product database needs updating
        int productDbVersionFile = getResources().getInteger(R.integer.product_db_version);
        // getProductDbVersion returns -1 on failure, which compares lower than any non-negative
        // version in the resource and so forces a reinstall.
        if ((internalPresent || sdcardPresent) && getProductDbVersion() < productDbVersionFile) {
            rslt = true;
            deleteFile(INSTALL_FILE_NAME);
        }
        
        return rslt;
    }
    
    /**
     * Reads the version from the first column of the first row returned by the item provider; a
     * corrupt or unreadable database yields -1.
     */
    private int getProductDbVersion() {
        int versionNumber = -1;
        try {
            Cursor c = this.getContentResolver().query(OpVersionNumber.CONTENT_URI, null, null, null, null);
            if (null != c) {
                c.moveToFirst();
                versionNumber = c.getInt(0);
                c.close();
            }
        } catch (SQLiteDatabaseCorruptException dbce) {
            Log.e(TAG, "Product database is corrupt, return version number -1 so that we install the product database again.");
            dbce.printStackTrace();
        } catch (SQLiteException dberr) {
            Log.e(TAG, "Unable to access product database.");
            dberr.printStackTrace();
        }
        
        return versionNumber;
    }
    
    /**
     * Writes the completion marker; a failure is only logged, which leaves the marker absent and
     * makes the next launch reinstall.
     */
    private void commitInstallSucceeded() {
        FileOutputStream outputStream = null;
        
        try 
        {
            outputStream = openFileOutput(INSTALL_FILE_NAME, MODE_PRIVATE);
            outputStream.write(INSTALL_FILE_CONTENTS.getBytes());
        }
        catch(FileNotFoundException e) 
        {
            Log.e(TAG, "[INSTALL] Error writing install status.");
        }
        catch (IOException e)
        {
            Log.e(TAG, "[INSTALL] Error writing install status.");
        }
        finally
        {
            closeStream(outputStream);
        }
    }
    
    /**
     * True only when the image marker file cannot be opened.
     */
    private boolean queryProductImagesInstallNeeded() {
        boolean rslt = false;
        FileInputStream inputStream = null;
        
        try 
        {
            inputStream = openFileInput(PI_INSTALL_FILE_NAME);
        } 
        catch (FileNotFoundException e) 
        {
            rslt = true;
            
            Log.e(TAG, "[INSTALL] Error reading product images install status.");
        }
        closeStream(inputStream);
        
        return rslt;
    }
    
    private void commitProductImagesInstallSucceeded() {
        FileOutputStream outputStream = null;
        
        try 
        {
            outputStream = openFileOutput(PI_INSTALL_FILE_NAME, MODE_PRIVATE);
            outputStream.write(PI_INSTALL_FILE_CONTENTS.getBytes());
        }
        catch(FileNotFoundException e) 
        {
            Log.e(TAG, "[INSTALL] Error writing product images install status.");
        }
        catch (IOException e)
        {
            Log.e(TAG, "[INSTALL] Error writing product images install status.");
        }
        finally
        {
            closeStream(outputStream);
        }
    }
    
    /**
     * Extracts every zip entry into the private product_images directory, reading exactly the
     * entry's declared size in 1 KiB chunks; for example, 2500 bytes are read as 1024, 1024 and
     * 452. The marker is written only after all entries succeed; any IOException is logged, leaves
     * the marker absent so the next launch retries, and does not stop the database install that
     * follows.
     */
    private void installProductImages() {
        AssetFileDescriptor assetFD;
        
        assetFD = getResources().openRawResourceFd(R.raw.productimages);
        
        File imageDir = getDir("product_images", Context.MODE_PRIVATE );
        Log.d(TAG, "Image directory: " + imageDir.getAbsolutePath());
        ZipInputStream zipInput = null;
        FileOutputStream fileOutput = null;
        try
        {
            zipInput = new ZipInputStream(assetFD.createInputStream());
            ZipEntry entry = null;
            
            int byteCount = 0;
            int bufferSize = 0;
            int bytesRead = 0;
            int bytesWritten = 0;   
            long tempByteCount = 0;
            byte[] buffer;
            
            int count = 0;
            
            entry = zipInput.getNextEntry();
            
            while (entry != null)
            {
                count++;
                
                tempByteCount = entry.getSize();
                bufferSize = 1024;
                buffer = new byte[bufferSize];
                bytesWritten = 0;
                
                // Entry names are joined straight onto the image directory.
                String dest_file = imageDir.getAbsolutePath() + File.separator + entry.getName();
                Log.d(TAG, "Extracted file - " + dest_file);

                // A new output stream is opened per entry and closed after its bytes are written;
                // the finally block covers a stream left open by an exception.
                fileOutput = new FileOutputStream(dest_file);
                
                while (tempByteCount > 0)
                {
                    byteCount = tempByteCount >= bufferSize ? bufferSize : (int)tempByteCount;
        
                    bytesRead = zipInput.read(buffer, 0, byteCount);
                    fileOutput.write(buffer, 0, bytesRead);

                    bytesWritten += bytesRead;
                    tempByteCount -= bytesRead;
                }
                fileOutput.close();
                Log.d(TAG, "Bytes read for file: " + entry.getName() + " : " + bytesWritten);
                Log.d(TAG, "Extracted file - " + imageDir.getAbsolutePath() + File.separator + entry.getName());
                
                entry = zipInput.getNextEntry();
            }
            
            Log.d(TAG, "Number of files in collection: " + count);
            
            // The zip is closed before the marker is written, and closeStream in finally covers
            // the error path.
            zipInput.close();

            commitProductImagesInstallSucceeded();
        } 
        catch (IOException e) 
        {
            Log.e(TAG, "Error installing product images", e );
        }
        finally
        {
            closeStream(fileOutput);
            closeStream(zipInput);
        }
        
    }
}
