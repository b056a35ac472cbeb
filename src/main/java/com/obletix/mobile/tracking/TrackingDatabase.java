/*
 * Keeps the SQLite store for usage tracking. A helper class creates three tables in "ua.db" on
 * first open, and static helpers open it, copy its file to a separate backup file and prune old
 * session rows. The upload path is backupDatabase first, then a network call that posts the backup
 * file, then deleteOldSessionData on the live database. Because the live database is copied, new
 * rows can keep going into it while the copy is sent. Only rows up to the backup's highest session
 * id are then removed.
 */
package com.obletix.mobile.tracking;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TrackingDatabase extends SQLiteOpenHelper
{

	/**
	 * This name is resolved under the app's databases directory, which is the file
	 * getTrackingDatabaseFile returns and backupDatabase copies byte for byte.
	 */
	protected static final String NAME = "ua.db";
	protected static final int VERSION = 1;
	protected static final String TAG = "TrackingDatabase";
	protected static final String TABLE_APP_SESSION = "appsession";
	protected static final String TABLE_PREFS = "prefs";
	protected static final String TABLE_USERACTION = "useraction";

	protected static final String COLUMN_SESSION_ID = "sessionid";
	protected static final String COLUMN_ACTION = "action";
	protected static final String COLUMN_INFO1 = "info1";
	protected static final String COLUMN_INFO2 = "info2";
	protected static final String COLUMN_START_TIME = "starttime";
	protected static final String COLUMN_END_TIME = "endtime";
	protected static final String COLUMN_NAME = "name";
	protected static final String COLUMN_VALUE = "value";
	protected static final String COLUMN_APP_VERSION = "appversion";
	protected static final String COLUMN_APP_SESSION = "appsessionid";

	/**
	 * Lives in the app's private files directory rather than the databases directory, so both
	 * backupDatabase and getBackupTrackingDatabaseFile resolve it through the file-stream helpers.
	 */
	private static final String BACKUP_DB_NAME = "ua_backup.db";

	public TrackingDatabase(Context context)
	{
		super(context, NAME, null, VERSION);
	}

	/**
	 * Each call builds a new helper, and the first call on a device runs onCreate. The caller owns
	 * the returned handle and must close it, as deleteOldSessionData does.
	 */
	protected static SQLiteDatabase getDatabase(Context context)
	{
		return new TrackingDatabase(context).getWritableDatabase();
	}

	protected static void backupDatabase(Context context)
	{
		// create a copy of the current Tracking database for
		// the TrackingNetworkCall to use
		// the copy of the DB will be sent to the server, must
		// delete the old session data from the original DB once
		// the call has successfully completed

		File trackingDB = getTrackingDatabaseFile(context);

		// With no live database file yet, no copy is made and any older backup file is left as it
		// was.
		if (trackingDB.exists())
		{
			File backupDB = context.getFileStreamPath(BACKUP_DB_NAME);
			if (backupDB.exists())
			{
				backupDB.delete();
			}
			try
			{
				BufferedInputStream input =
					new BufferedInputStream(new FileInputStream(
						trackingDB));

				// Mode 0 is private mode, which replaces the file's contents rather than appending
				// to them.
				BufferedOutputStream output =
					new BufferedOutputStream(
						context.openFileOutput(BACKUP_DB_NAME, 0));

				byte[] data = new byte[1024];
				int length = 0;

				// Copies raw bytes in 1024-byte chunks until read returns -1 at end of file; a
				// 2500-byte file takes reads of 1024, 1024 and 452 bytes.
				while ((length = input.read(data, 0, 1024)) > 0)
				{
					output.write(data, 0, length);
				}

				input.close();
				output.close();

			}
			catch (FileNotFoundException e)
			{
				// Failures are only logged, so the caller gets no signal and the backup file may
				// hold a partial copy.
				Log.e(TAG,
					"Could not open backup db file for writing",
					e);
			}
			catch (IOException e)
			{
				Log.e(TAG, "Could not read or write bytes from file", e);
			}
		}
	}

	// Remove all session information that are belong to a session
	// smaller than or equal to the given session Id.
	public static void deleteOldSessionData(int sessionId, Context context)
	{
		try
		{
			SQLiteDatabase database = getDatabase(context);
			try
			{
				// Only the appsession table is pruned; useraction and prefs are untouched. The id
				// is bound as a string, but SQLite applies the INTEGER column's numeric affinity,
				// so the comparison is numeric. Example: sessionId 7 removes rows of sessions 0
				// through 7 and keeps session 8.
				String clauses = COLUMN_SESSION_ID + " <= ?";
				String[] args = { Integer.toString(sessionId) };

				database.delete(TABLE_APP_SESSION, clauses, args);

			}
			finally
			{
				// Closed even when the delete throws. Any SQLiteException from opening or deleting
				// is then logged and swallowed, so callers cannot tell whether rows were removed.
				database.close();
			}

		}
		catch (SQLiteException e)
		{
			Log.e(TAG, "deleteOldSessionData/database error: ", e);
		}
	}

	/**
	 * The file SQLiteOpenHelper places NAME in, which backupDatabase copies.
	 */
	protected static File getTrackingDatabaseFile(Context context)
	{
		return context.getDatabasePath(NAME);
	}

	/**
	 * The same path backupDatabase writes to, and the file TrackingNetworkCall posts and later
	 * opens as a database.
	 */
	public static File getBackupTrackingDatabaseFile(Context context)
	{
		return context.getFileStreamPath(BACKUP_DB_NAME);
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		Log.d(TAG, "onCreate called for Tracking database");
		// Sets the same version number that VERSION passes to the helper constructor.
		database.execSQL("PRAGMA user_version = 1;");

		database.execSQL("CREATE TABLE " + TABLE_USERACTION + " ('"
			+ COLUMN_APP_SESSION + "' INTEGER NOT NULL," + "'"
			+ COLUMN_APP_VERSION + "' TEXT);");

		// Seeds useraction with exactly one row whose appsessionid is 0 and whose appversion is
		// NULL. The column list and the VALUES clause are split between this string and the INSERT
		// below.
		String values = COLUMN_APP_SESSION + ") VALUES (0"; // default
															// session
															// id is 0
		database.execSQL("INSERT INTO " + TABLE_USERACTION + " ("
			+ values + ");");

		// Declaring 'id' as INTEGER PRIMARY KEY makes it the rowid, so SQLite assigns it when an
		// insert leaves it out. The times are stored as REAL, and endtime may stay NULL.
		database.execSQL("CREATE TABLE "
			+ TABLE_APP_SESSION
			+ " ('id' INTEGER PRIMARY KEY NOT NULL,"
			+ "'sessionid' INTEGER NOT NULL,"
			+ "'action' TEXT NOT NULL,"
			+ "'info1' TEXT DEFAULT NULL,"
			+ "'info2' TEXT DEFAULT NULL,"
			+ "'starttime' REAL NOT NULL,"
			+ "'endtime' REAL DEFAULT NULL);");

		database.execSQL("CREATE TABLE " + TABLE_PREFS
			+ " ('name' TEXT NOT NULL," + "'value' TEXT DEFAULT NULL);");

	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		// Only one version thus far. Nothing to do.
	}

}
