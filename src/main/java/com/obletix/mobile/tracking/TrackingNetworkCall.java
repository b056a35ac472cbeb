/*
 * Uploads the backup copy of the tracking database over HTTPS and then prunes the uploaded
 * sessions from the live database. It can run either as its own thread or through a direct call to
 * execute. execute builds a URL from device and app details and posts the backup file as the raw
 * request body. On HTTP 200 it reads the highest session id from the backup and passes it to
 * TrackingDatabase.deleteOldSessionData. TrackingDatabase.backupDatabase must have written the
 * backup first, and the zip code and listener setters must be called before start or execute.
 */
package com.obletix.mobile.tracking;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.obletix.mobile.util.AppInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class TrackingNetworkCall extends Thread
{
	protected static final String TAG = "UAT";

	/**
	 * Public and non-final, so callers can change the target before execute reads it. The
	 * authority is set as already encoded, so it must already be a valid host with an optional
	 * port.
	 */
	public static String UA_AUTHORITY = "tracking.example";
	public static String UA_PATH = "Track.ashx";

	/**
	 * 60 * 60 * 24 = 86400, the number of seconds in a day.
	 */
	public static long UAT_POST_INTERVAL = 60 * 60 * 24;

	public interface TrackCompleteListener
	{
		/**
		 * Called with STATUS_COMPLETE or STATUS_ERROR on whichever thread ran execute, which is
		 * this worker thread when start() was used.
		 */
		void onTrackCallComplete(int status);
	}

	public static final int STATUS_COMPLETE = 1;
	public static final int STATUS_ERROR = 2;

	/**
	 * Constant true, so log always writes debug messages, including the full URL.
	 */
	protected static final boolean DEBUG = true;

	private Context mContext;
	private TrackCompleteListener mListener;
	/**
	 * Stays null unless setZipCode accepts a value, and dzip is added only when it is set.
	 */
	private String mZipCode = null;
	private boolean mCanUseLocation = false;

	public TrackingNetworkCall(Context context)
	{
		super("UAT Post Thread");

		this.mContext = context;
	}

	public void setCanUseLocation(boolean canUseLocation)
	{
		this.mCanUseLocation = canUseLocation;
	}

	public void setTrackingCompleteListener(TrackCompleteListener l)
	{
		mListener = l;
	}

	public void setZipCode(String zip)
	{
		// Keeps only exactly five ASCII digits; values such as "1234" or "12345-6789" leave the
		// previous value in place. zip must not be null, because matches is called on it.
		if (zip.matches("^[0-9]{5}$"))
		{
			this.mZipCode = zip;
		}
	}

	public int execute()
	{
		int status = STATUS_ERROR;

		// On an emulator nothing is posted and nothing is deleted, yet the listener still receives
		// STATUS_COMPLETE.
		if (isEmulator())
		{
			log("Running in emulator. abort UAT Post.");

			status = STATUS_COMPLETE;
			callListener(status);
			return status;
		}

		String deviceType = Build.MANUFACTURER + " " + Build.MODEL;
		String deviceId = getWebServiceDeviceId();
		String deviceOSVersion = Build.VERSION.RELEASE;
		String deviceOSName = getOSName();
		String deviceAppVersion = getAppVersion();

		// Uri.Builder percent-encodes each query value, so spaces in values such as dtyp are
		// encoded in the URL.
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("https");
		builder.encodedAuthority(UA_AUTHORITY);
		builder.path(UA_PATH);
		builder.appendQueryParameter("did", deviceId);
		builder.appendQueryParameter("osn", deviceOSName);
		builder.appendQueryParameter("osv", deviceOSVersion);
		builder.appendQueryParameter("dtyp", deviceType);
		builder.appendQueryParameter("appv", deviceAppVersion);
		builder.appendQueryParameter("appn", getAppDisplayName());

		log("UA Authority = " + UA_AUTHORITY);
		log("UA Path = " + UA_PATH);

		// determine if the zip code should be added to the post
		if (mZipCode != null)
		{
			builder.appendQueryParameter("dzip", mZipCode);
		}

		Uri trackingUri = builder.build();

		String url = trackingUri.toString();

		log("UAT URL: " + url);

		DefaultHttpClient client = new DefaultHttpClient();

		HttpPost post = new HttpPost(url);

		post.setHeader("Content-Type", "application/octet-stream");

		// Posts whatever backup file exists at call time. If backupDatabase has not run, the file
		// may be missing; sending then fails with an IOException and status stays STATUS_ERROR.
		File messages = TrackingDatabase.getBackupTrackingDatabaseFile(mContext);
		FileEntity fEntity = new FileEntity(messages, "application/octet-stream");
		post.setEntity(fEntity);
		HttpResponse response = null;
		try
		{
			response = client.execute(post);

		}
		catch (ClientProtocolException e)
		{
			Log.e(TAG, "UAT post error", e);
		}
		catch (IOException e)
		{
			Log.e(TAG, "UAT post error", e);
		}
		finally
		{
			// only the status line is needed, so the connections can be released now
			client.getConnectionManager().shutdown();
		}

		if (response != null)
		{
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			log("UAT post http status: " + statusCode);
			// Any status other than 200, including other 2xx codes, leaves status at STATUS_ERROR
			// and deletes nothing.
			if (statusCode == HttpStatus.SC_OK)
			{
				// delete records from prod db based on backup db
				// using the max sessionid

				int sessionId = 0;
				Cursor c = null;
				SQLiteDatabase backupDatabase = null;
				try
				{
					// The backup, not the live database, decides what is deleted. Rows written to
					// the live database after the copy survive only if their session id is above
					// the backup's maximum. Example: the backup's maximum is 7 and the live
					// database holds sessions 1 through 9, so 1 through 7 are deleted and 8 and 9
					// are kept. Exceptions from opening or querying the backup are not caught here
					// and leave execute before the listener is called.
					backupDatabase =
						SQLiteDatabase.openDatabase(messages.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);

					c =
						backupDatabase.query(TrackingDatabase.TABLE_APP_SESSION, new String[] { "MAX(sessionid)" },
							null, null, null, null, null);

					c.moveToFirst();

					sessionId = c.getInt(0);

				}
				finally
				{
					if (c != null)
					{
						c.close();
					}
					if (backupDatabase != null)
					{
						backupDatabase.close();
					}
				}

				TrackingDatabase.deleteOldSessionData(sessionId, mContext);

				status = STATUS_COMPLETE;
				log("UAT thread succeeded.");
			}
		}
		else
		{
			log("UAT post thread failed.");

		}

		// Also reached for network failures and non-200 replies, each time with the final status.
		callListener(status);

		return status;
	}

	/**
	 * Runs the whole upload on this thread when started with start(); the status that execute
	 * returns is dropped here.
	 */
	@Override
	public void run()
	{
		// execute() already notifies the listener
		execute();
	}

	private void callListener(int status)
	{
		if (mListener != null)
		{
			mListener.onTrackCallComplete(status);
		}

	}

	private String getAppVersion()
	{
		return AppInfo.getInstance().getAppVersion();
	}

	/**
	 * Returns the last known fix from the first provider, in getAllProviders order, that has one.
	 * It returns null when no provider has a fix or location access is refused.
	 */
	private Location getDeviceLocation(Context context)
	{
		Location location = null;

		try
		{
			LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			List<String> providers = mgr.getAllProviders();
			for (String provider : providers)
			{
				Location loc = mgr.getLastKnownLocation(provider);
				if (loc != null)
				{
					location = loc;
					break;
				}
			}
		}
		catch (SecurityException sError)
		{
			Log.e("getDeviceLocation", "accessing location not permitted");
		}

		return location;
	}

	private String getOSName()
	{
		return AppInfo.getInstance().getOSName();
	}

	private String getWebServiceDeviceId()
	{
		return AppInfo.getInstance().getAppInstallationId();
	}

	private String getAppDisplayName()
	{
		return AppInfo.getInstance().getAppDisplayName();
	}

	private boolean isEmulator()
	{
		// Only a MODEL of exactly "sdk" counts as an emulator.
		if ("sdk".equals(Build.MODEL))
		{
			return true;
		}

		return false;
	}

	private void log(String message)
	{
		if (TrackingNetworkCall.DEBUG)
		{
			Log.d(TAG, message);
		}
	}
}
