package com.obletix.GroceryIQ.debug;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Debugging aide to dump databases to external storage. This Activity should be invoked via shell commands in adb,
 * similar to:<br>
 *
 * <pre>
 * adb shell am start -n com.obletix.GroceryIQ/com.obletix.GroceryIQ.debug.DumpDatabasesActivity
 * </pre>
 *
 * This will save the databases in external storage directory, within a subdir corresponding to the package name. The
 * dumped files will be named with a leading period, eg. offers.db will be dumped as "./com.obletix.GroceryIQ/.offers.db
 */
public class DumpDatabasesActivity extends Activity {

    /**
     * Log tag for this module.
     */
    public static final String TAG = "GIQDebug";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dumping runs synchronously inside onCreate and finish() follows at once, so this
        // activity shows no UI and exists only to be started from adb.
        dumpDatabases();
        finish();
    }

    /**
     * Dumps databases to external storage.
     */
    private void dumpDatabases() {

        Log.d(TAG, "Start dumping databases");

        // Each database is dumped on its own. An IOException on one is logged inside dumpDatabase,
        // and the next one is still attempted.
        dumpDatabase("userdata.db");
        dumpDatabase("ua.db");
        dumpDatabase("offers.db");

        Log.d(TAG, "End dumping databases");
    }

    /**
     * Do the work to dump the target database. Will save to external storage, with the same name (with leading period)
     * in a directory defined by the package name.
     *
     * @param fileName
     *            Base name (eg. "userdata.db") of the database to dump
     */
    private void dumpDatabase(final String fileName) {
        BufferedInputStream bufferedInStream = null;
        FileOutputStream dumpFileStream = null;
        try {
            String packageName = getPackageName();
            // Our database files all reside in the app's "databases" directory
            bufferedInStream = new BufferedInputStream(new FileInputStream(getDatabasePath(fileName)));

            // Store the database file directly in the package-named directory in the root of the external storage
            new File(Environment.getExternalStorageDirectory(), packageName).mkdirs();
            dumpFileStream = new FileOutputStream(Environment.getExternalStorageDirectory() + "/"
                    + packageName + "/." + fileName);

            // The copy works in 1 MB chunks. Only the first numBytes of each read are written, so
            // a short final read never writes leftover bytes from the previous chunk.
            byte[] buffer = new byte[1024 * 1024];
            int numBytes = bufferedInStream.read(buffer);
            // The copy stops when a read returns 0 or -1.
            while (numBytes > 0) {
                dumpFileStream.write(buffer, 0, numBytes);
                numBytes = bufferedInStream.read(buffer);
            }
        } catch (IOException e) {
            Log.w(TAG, "IO Error while dumping databases.", e);
        } finally {
            closeStream(dumpFileStream);
            closeStream(bufferedInStream);
        }
    }

    private static void closeStream(final Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            Log.w(TAG, "IO Error while closing stream.", e);
        }
    }
}
