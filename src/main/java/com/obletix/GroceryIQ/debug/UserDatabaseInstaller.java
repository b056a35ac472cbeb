/*
 * Copies a userdata database bundled as a raw resource into the app's databases directory, but
 * only when the file already there cannot be opened. The constructor stores the resource id and
 * context, and install() probes the fixed path with SQLiteDatabase.openDatabase. If that fails, it
 * creates the directory and streams the resource to that path in 1 MiB chunks. Errors are logged
 * and swallowed, so the caller gets no exception when a copy fails.
 */
package com.obletix.GroceryIQ.debug;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Installs an existing userdata db from application resources to the application's databases directory.
 *
 */

public class UserDatabaseInstaller {

    /**
     * Tag for debug messages.
     */
    private static final String TAG = "DEBUG";

    /**
     * Context.
     */
    private Context mContext;

    /**
     * Demo user database id.
     */
    private int mUserDatabaseResourceId;

    /**
     * Buffer size for IO.
     */
    private static final int BUFFER_SZ = 1024 * 1024;

    /**
     * The resource id is not checked here; it is first used when install() opens the raw resource.
     */
    public UserDatabaseInstaller(int userDatabaseId, Context ctx) {
        this.mUserDatabaseResourceId = userDatabaseId;
        this.mContext = ctx;
    }

    public void install() {

        // check if database already exists
        boolean dbExists = true;
        try {
            // Flags of 0 open read-write without the create flag, so a missing file throws
            // SQLiteException instead of creating an empty database, and that sends control into
            // the copy branch.
            SQLiteDatabase checkDB = SQLiteDatabase.openDatabase("/data/data/com.obletix.GroceryIQ/databases/userdata.db",
                    null, 0);
            if (checkDB != null) {
                checkDB.close();
            } else {
                dbExists = false;
            }
        } catch (SQLiteException sqlEx) {
            dbExists = false;
        }

        // If database doesn't exist, create directory, copy file resource
        if (!dbExists) {
            File userDBTargetPath = new File("/data/data/com.obletix.GroceryIQ/databases");
            // The result of mkdirs is not checked; if the directory cannot be made, the failure
            // shows up as FileNotFoundException when the output file is opened.
            userDBTargetPath.mkdirs();

            FileOutputStream copyTarget = null;
            InputStream resourceDataSource = null;
            byte[] buffer = new byte[BUFFER_SZ];
            try {
                resourceDataSource = mContext.getResources().openRawResource(mUserDatabaseResourceId);
                // FileOutputStream truncates any existing file at this path, so a file that failed
                // to open is replaced entirely.
                copyTarget = new FileOutputStream("/data/data/com.obletix.GroceryIQ/databases/userdata.db");
                // read returns -1 at the end of the resource, which ends the loop; each chunk is
                // written with its exact length, so stale buffer bytes from a longer earlier read
                // never reach the file.
                int numBytes = resourceDataSource.read(buffer);
                while (numBytes > 0) {
                    copyTarget.write(buffer, 0, numBytes);
                    numBytes = resourceDataSource.read(buffer);
                }
            } catch (FileNotFoundException fnf) {
                Log.e(TAG, "Error opening output file.");
                fnf.printStackTrace();
            } catch (IOException ioe) {
                Log.e(TAG, "Error reading / writing demo database.");
                ioe.printStackTrace();
            } finally {
                // clean up resources
                if (null != resourceDataSource) {
                    try {
                        resourceDataSource.close();
                    } catch (IOException ioe2) {
                        Log.e(TAG, "[COPY] Error closing database archive install source file.");
                        ioe2.printStackTrace();
                    }
                }
                if (null != copyTarget) {
                    try {
                        copyTarget.flush();
                        copyTarget.close();
                    } catch (IOException ioe3) {
                        Log.e(TAG, "[COPY] Error closing database archive install target file.");
                        ioe3.printStackTrace();
                    }
                }
            }
        }
    }
}
