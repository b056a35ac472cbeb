package com.obletix.mobile.productsearch;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Product Database Installer. This class is utility for extracting a gzipped
 * product database binary on android devices, to install the product database
 * for use by the product search (item database) search system. The product
 * database source file is expected to be compressed via GZIP, and packaged
 * inside of the application. Note that a large amount of space is required for
 * this process, as the product database file is large, both in compressed and
 * uncompressed form.
 * 
 * This installer will take care of invalidating/re-extracting a newer product
 * database. Typically a caller will create a ProductDatabaseInstaller and call
 * the install or upgrade method on a background thread, to extract the product
 * database only if necessary, or perform a product database upgrade.
 * 
 */
public class ProductDatabaseInstaller {
    public static final String TAG = "ProductDatabaseInstaller";

    /**
     * Space needed before extracting is MIN_DB_EXTRACT_SPACE times these units: 23 * 1,048,576 =
     * 24,117,248 bytes.
     */
    public static final long MIN_DB_EXTRACT_SPACE_UNITS = 1024L * 1024;
    public static final long MIN_DB_EXTRACT_SPACE = 23L;
    // Space required, 23 mb
    public static final int INSTALL_STATUS_SUCCESS = 1;
    public static final int INSTALL_STATUS_PRODUCT_DB_UPGRADED = 2;
    public static final int INSTALL_STATUS_INTERRUPTED = 3;
    public static final int INSTALL_STATUS_ALREADY_INSTALLED = 4;
    public static final int INSTALL_STATUS_INSUFFICIENT_INTERNAL_STORAGE = 6;
    public static final int INSTALL_STATUS_INSUFFICIENT_EXTERNAL_STORAGE = 7;
    public static final int INSTALL_STATUS_INSUFFICIENT_INTERNAL_OR_EXTERNAL_STORAGE = 8;
    public static final int INSTALL_STATUS_COPY_ERROR = 9;
    public static final int INSTALL_STATUS_EXTRACT_ERROR = 10;

    /**
     * Progress values are percentages. The setup steps add up to 5 + 10 + 5 = 20, and extraction
     * adds 80, for 100.
     */
    static final int PROGRESS_PENDING = 0;
    static final int PROGRESS_COMPLETE = 100;

    static final int CHECK_PROGRESS = 5;
    static final int INITIALIZE_PROGRESS = CHECK_PROGRESS;
    static final int COPY_PROGRESS = 10;
    static final int EXTRACT_PROGRESS = 80;

    /**
     * Only the existence of this file in internal storage marks the database as installed. Its
     * contents are never read back.
     */
    private static final String INSTALL_FILE_NAME = "installfile.txt";
    private static final String INSTALL_FILE_CONTENTS = "Installation complete";

    private static final int BUFFER_SZ = 1024 * 1024;

    public static interface InstallStatusListener {
        public void onInstallStarted();

        public void onInstallComplete();

        public void onError(int errorID);

        public void onProgressMade(int percentProgress);
    }
    
    /**
     * The listener is optional. Every callback is null-checked before use.
     */
    private InstallStatusListener mInstallStatusListener;

    private Context mContext;
    private int mDatabaseResource;
    private String mInstallLocation;
    private int mCopyrightResourceId;
    private static final String COPYRIGHT_NAME = "Copyright Notice.txt";

    /**
     * Create a new product database installer for the given resource. Typically
     * this will be used in an async task to install the database, for example,
     * for a splash screen.
     * 
     * @param context Context used to access resources and files
     * @param resource Raw resource id of the gzipped product database
     */
    public ProductDatabaseInstaller(Context context, int resource) {
    	mContext = context;
        this.mDatabaseResource = resource;
        this.mCopyrightResourceId = -1;
    }
    
    public void setInstallStatusListener(InstallStatusListener installStatusListener) {
    	mInstallStatusListener = installStatusListener;
    }
    
    public void setCopyrightResource(int copyrightResource) {
    	mCopyrightResourceId = copyrightResource;
    }

    /**
     * Check if the product database is installed. The install marker file is
     * kept on internal storage.
     * 
     * @return Whether the product database has been fully installed. If a
     *         product database exists, but it has not been created or
     *         installed, this will return false. Therefore, in the event that
     *         product database extraction has been interrupted, it will be
     *         re-extracted on the next run.
     */
    public boolean isInstalled() {
        // getFileStreamPath resolves inside the app's internal files directory, whatever install
        // location is set.
        File installStatus = mContext.getFileStreamPath(INSTALL_FILE_NAME);
        return installStatus.exists();
    }
    
    /**
     * Check if the product database needs to be upgraded to a newer version included in this apk.
     * If so, delete the install marker so that the database will be reinstalled.
     *
     * @param latestVersion the version of the product database from this apk
     * @return whether an upgrade is required
     */
    public boolean isUpgradeRequired(int latestVersion) {
        boolean upgradeRequired = false;
        // A version of -1 from getProductDbVersion() (no cursor, corrupt or unreadable database)
        // counts as older than any non-negative latestVersion. Deleting the marker is what makes
        // the next install() extract again.
        if (isInstalled() && getProductDbVersion() < latestVersion) {
            // remove the file that signifies that product database was successfully installed
            mContext.deleteFile(INSTALL_FILE_NAME);
            upgradeRequired = true;
        }
        return upgradeRequired;
    }
    
    /**
     * Upgrade a product database version to a newer version that is included in this build.
     * 
     * @return INSTALL_STATUS_PRODUCT_DB_UPGRADED on success, otherwise the status of the install
     */
    public int upgrade() {
        // This relies on isUpgradeRequired() having removed the marker. Otherwise install()
        // returns INSTALL_STATUS_ALREADY_INSTALLED and the database is not invalidated.
        int status = install();
        if (status == INSTALL_STATUS_SUCCESS) {
            // This is reached only after a fully successful install, including the marker being
            // written.
            ItemProvider.invalidateDatabase(mContext);
            status = INSTALL_STATUS_PRODUCT_DB_UPGRADED;
        }
        return status;
    }

    /**
     * Perform product database installation
     * 
     * @return One of the INSTALL_STATUS constants
     */
    public int install() {
        // This is the default status, returned unchanged only by the early interrupt exits below.
        int installStatus = INSTALL_STATUS_INTERRUPTED;
        if (isInstalled()) {
            installStatus = INSTALL_STATUS_ALREADY_INSTALLED;
        } else {
            // Leftover gd.db files are removed before extraction starts, so a partial file from an
            // interrupted run is never kept.
            preinstall();
            if (mInstallStatusListener != null) mInstallStatusListener.onInstallStarted();
            if (mInstallStatusListener != null) mInstallStatusListener.onProgressMade(PROGRESS_PENDING);
            // An interrupt here returns before any file is written, and no onError callback is
            // made.
            if (Thread.currentThread().isInterrupted()) return INSTALL_STATUS_INTERRUPTED;
            if (!extractProductDatabase()) {
                installStatus = INSTALL_STATUS_EXTRACT_ERROR;
            } else {
                // Check for interrupt before committing the install.
                if (Thread.currentThread().isInterrupted()) return INSTALL_STATUS_INTERRUPTED;

                if (!writeCopyright()) {
                    installStatus = INSTALL_STATUS_COPY_ERROR;
                } else {
                    // The marker is written last. Any earlier failure or interrupt leaves
                    // isInstalled() false, so the next install() starts over.
                    commitInstall();
                    installStatus = INSTALL_STATUS_SUCCESS;
                    if (mInstallStatusListener != null) mInstallStatusListener.onInstallComplete();
                }
            }
        }

        return installStatus;
    }

    private boolean writeCopyright() {
        if (mCopyrightResourceId == -1) {
            return true;
        }
        boolean error = false;
        BufferedInputStream iStream = null;
        FileOutputStream oStream = null;
        int ret;
        byte[] buffer = new byte[BUFFER_SZ];
        try {
            iStream = new BufferedInputStream(mContext.getResources().openRawResource(
                    mCopyrightResourceId));
            // setInstallLocation() must have been called first. Both files are written into that
            // directory.
            String filePath = mInstallLocation + File.separator + COPYRIGHT_NAME;
            oStream = new FileOutputStream(filePath);

            ret = iStream.read(buffer);
            // read() returns -1 at end of stream, which ends the loop.
            while (ret > 0) {
                oStream.write(buffer, 0, ret);
                ret = iStream.read(buffer);
            }
        } catch (IOException e) {
            Log.e(TAG, "[COPY] Error copying copyright data.", e);
            error = true;
            if (mInstallStatusListener != null) mInstallStatusListener.onError(INSTALL_STATUS_COPY_ERROR);
        } finally {

            closeInputStream(iStream, "[COPY] Error closing copyright input stream.");
            closeOutputStream(oStream, "[COPY] Error closing copyright output stream.");
        }

        return !error;

    }

    /**
     * Actions to take before starting to install the database.
     */
    protected void preinstall() {
        // remove any leftover database from a previous, incomplete install
        File badDb = new File(mInstallLocation + File.separator + "gd.db");
        if (badDb.exists()) {
            badDb.delete();
        }
        // gd.db is also removed from internal files storage, so both possible locations are
        // cleared.
        badDb = mContext.getFileStreamPath("gd.db");
        if (badDb.exists()) {
            badDb.delete();
        }
    }

    /**
     * Set the location for installation of the product database.
     * 
     * @param location Path to directory in which to store the product database
     *            binary
     * @throws IllegalArgumentException when location is not a directory
     */
    public void setInstallLocation(String location) {
        File dir = new File(location);
        if (!dir.exists()) {
            // The result of mkdirs() is not checked. The isDirectory() test below catches a failed
            // creation or an existing plain file.
            dir.mkdirs();
        }
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException("install location must be a directory");
        }

        mInstallLocation = location;
    }

    /**
     * Check whether the designated path exists and has enough available space
     * for the product database.
     * 
     * @param path The path to check
     * @return Whether the path exists and has enough space available
     */
    public boolean isStorageAvailable(String path) {
        boolean storageAvailable = false;
        File test = new File(path);
        // A path that does not exist always reports no space.
        if (test.exists()) {
            StatFs stat = new StatFs(path);
            // The casts to long come before the multiply, avoiding int overflow. For example,
            // 2,000,000 blocks * 4096 bytes = 8,192,000,000.
            long bytesAvailableJellyBean = (long) stat.getAvailableBlocks() * stat.getBlockSize();
            // There must be strictly more than 24,117,248 bytes available.
            if (bytesAvailableJellyBean > getDBSpaceRequired()) {
                storageAvailable = true;
            }
        }
        return storageAvailable;
    }

    /**
     * Do the actual work of extracting the gzipped product database binary to
     * the install location.
     * 
     * @return Whether the extraction succeeded
     */
    protected boolean extractProductDatabase() {
        boolean error = false;
        GZIPInputStream zStream = null;
        FileOutputStream oStream = null;
        int ret;
        byte[] buffer = new byte[BUFFER_SZ];

        final int numIterations = 14123; // counts executions of read/write loop
        double progressInc = ((double) (EXTRACT_PROGRESS) / numIterations);
        int startingProgress = CHECK_PROGRESS + COPY_PROGRESS + INITIALIZE_PROGRESS;
        double progress = 0;
        double percentProgress = 0;
        // After n loop passes the reported value is about n * 100 / 14123. For example, 7062
        // passes gives 50.
        double percentProgInc = ((double) 100 / numIterations);
        try {
            zStream = new GZIPInputStream(mContext.getResources().openRawResource(mDatabaseResource));
            String filePath = mInstallLocation + File.separator + "gd.db";
            oStream = new FileOutputStream(filePath);

            // Each read returns up to BUFFER_SZ decompressed bytes, possibly fewer.
            ret = zStream.read(buffer, 0, BUFFER_SZ);
            progress = startingProgress;
            while (ret > 0) {
                oStream.write(buffer, 0, ret);
                progress += progressInc;
                percentProgress += percentProgInc;
                if (mInstallStatusListener != null) mInstallStatusListener.onProgressMade((int) percentProgress);
                // Stop on interrupt; a partial database file is removed by
                // preinstall() on the next install.
                if (Thread.currentThread().isInterrupted()) return false;
                ret = zStream.read(buffer, 0, BUFFER_SZ);
            }
        } catch (IOException e) {
            Log.e(TAG, "[EXTRACT] Error extracting item database.", e);
            error = true;
            if (mInstallStatusListener != null) mInstallStatusListener.onError(INSTALL_STATUS_EXTRACT_ERROR);
        } finally {
            // The finally block also runs on the interrupt return above, so both streams are
            // always closed. install() then reports INSTALL_STATUS_EXTRACT_ERROR.
            closeInputStream(zStream, "[EXTRACT] Error closing database install zip stream.");
            closeOutputStream(oStream, "[EXTRACT] Error closing database install target file.");
        }

        return !error;
    }

    private void closeInputStream(InputStream iStream, String errorMessage) {
        if (iStream != null) {
            try {
                iStream.close();
            } catch (IOException e) {
                Log.e(TAG, errorMessage, e);
            }
        }
    }

    /**
     * Flush happens before close. Errors here are only logged and do not change the status the
     * caller returns.
     */
    private void closeOutputStream(OutputStream oStream, String errorMessage) {
        if (oStream != null) {
            try {
                oStream.flush();
                oStream.close();
            } catch (IOException e) {
                Log.e(TAG, errorMessage, e);
            }
        }
    }

    private long getDBSpaceRequired() {
        return MIN_DB_EXTRACT_SPACE * MIN_DB_EXTRACT_SPACE_UNITS;
    }

    /**
     * Returns -1 when no cursor is returned or the database cannot be read. The version is taken
     * from the first column of the first row.
     */
    protected int getProductDbVersion() {
        int versionNumber = -1;
        try {
            Cursor c = mContext.getContentResolver().query(
                    ItemProviderOperations.OpVersionNumber.CONTENT_URI, null, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        versionNumber = c.getInt(0);
                    }
                } finally {
                    c.close();
                }
            }
        } catch (SQLiteDatabaseCorruptException dbce) {
            Log.e(TAG,
                    "Product database is corrupt, return version number -1 so that we "
                            + "install the product database again.");
            dbce.printStackTrace();
        } catch (SQLiteException dberr) {
            Log.e(TAG, "Unable to access product database.");
            dberr.printStackTrace();
        }
        return versionNumber;
    }

    /**
     * A write failure is only logged. The marker is then absent, and the next install() extracts
     * again.
     */
    protected void commitInstall() {
        FileOutputStream oStream = null;
        try {
            oStream = mContext.openFileOutput(INSTALL_FILE_NAME, Context.MODE_PRIVATE);
            oStream.write(INSTALL_FILE_CONTENTS.getBytes());
        } catch (FileNotFoundException e) {
            Log.e(TAG, "[INSTALL] Error writing install status.");
        } catch (IOException e) {
            Log.e(TAG, "[INSTALL] Error writing install status.");
        } finally {
            closeOutputStream(oStream, "[INSTALL] Error closing install status file.");
        }
    }
}
