/*
 * Gives plain activities a shared network helper that creates and prepares their managed dialogs.
 * The helper reads its log tag and progress message back from the concrete subclass through the
 * two abstract methods, and subclasses hand it their Handler via setActivityHandler.
 */
package com.obletix.GroceryIQ;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;

import com.obletix.mobile.networking.GroceryIQNetworkActivityHelper;

public abstract class GroceryIQBaseActivity extends Activity
{
	public static final String LOG_TAG = "GroceryIQBaseActivity.NetworkThread";
	public static final int NETWORK_TIMEOUT_DELAY = 15000; // this value represents the number of milliseconds - 15000 equals 15 seconds
	
	/**
	 * The anonymous subclass forwards to the outer activity's abstract methods, so the helper
	 * always sees whatever the concrete subclass returns.
	 */
	protected GroceryIQNetworkActivityHelper mNetworkHelper = new GroceryIQNetworkActivityHelper( this )
	{
		public String getLogTag( )
		{
			return GroceryIQBaseActivity.this.getLogTag( );
		}

		public int getProgressDialogMessage( )
		{
			return GroceryIQBaseActivity.this.getProgressDialogMessage( );
		}
	};
	
	protected void setActivityHandler( Handler handler )
	{
		mNetworkHelper.setActivityHandler(handler);
	}

	protected Dialog onCreateDialog( int id )
	{
		return mNetworkHelper.onCreateDialog(id);
	}

	protected void onPrepareDialog( int id, Dialog dialog )
	{
		mNetworkHelper.onPrepareDialog( id, dialog );
	}

	public abstract String getLogTag( );
	public abstract int getProgressDialogMessage( );
}
