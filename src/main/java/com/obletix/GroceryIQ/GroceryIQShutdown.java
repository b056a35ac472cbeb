package com.obletix.GroceryIQ;

import android.util.Log;

/**
 * Coordinates a controlled exit. Background sources report when they become active or inactive,
 * and once a shutdown is requested, every later report blocks its caller until the process is
 * stopped.
 */
public class GroceryIQShutdown
{
	/** Used for logging and debugging */
	private static String TAG = "giq_shutdown";
	private static final boolean DBG = false;
	
	/** used during shutdown to make sure threads are finished before the process is terminated */
	private static boolean sShutdownRequested = false;
	/**
	 * One status slot per eRequestSource, indexed by ordinal. Adding an enum value grows the array
	 * automatically.
	 */
	private static ThreadShutdownStatus [] sShutdownReady = new ThreadShutdownStatus[eRequestSource.values().length];
	
	/**
	 * Thread sources used while requesting exit
	 */
	public enum eRequestSource
	{
		SYNC_WRITE,
		IMAGELOADER,
		ADD_OFFER_TO_LIST,
		INVTIATION_ACCEPTANCE,
		SEND_INVITATION,
		DISABLE_SYNC,
		RESET_SYNC,
		UPSERT_STORES,
		USER_RESTRICTIONS,
		FEATURED_PROGRAMS,
		OFFERS
	}
	
	/**
	 * Interface for interaction when shutdown complete
	 *
	 */
	public interface Callback
	{
		abstract void onShutdownRequirementsComplete();
	}
	
	/**
	 * Structure used to store status of each request source.
	 *
	 */
	private static class ThreadShutdownStatus
	{
		private boolean isRunning = false;
		private boolean isReady = false;
	};
	
	static
	{
		for( int i = 0; i < sShutdownReady.length; ++i)
		{
			sShutdownReady[i] = new ThreadShutdownStatus();
		}
	}
	
	/** used during shutdown to trigger caller knowledge */
	private static Callback mCallback = null;
	
	private static boolean sOverrideShutdownRequest = false;
	/**
	 * Initiate a controlled exit from the app.  This does not
	 * actually quit the app.
	 */
	public static synchronized void prepareExitApp(final Callback cb)
	{
		Log.e(TAG,"prepareExitApp - SHUTDOWN preparing to exit");

		if( cb == null )
			throw new IllegalArgumentException("Callback cannot be NULL.");

		// Notify all requesting threads that we need to shutdown
		sShutdownRequested = true;
		mCallback = cb;

		for( int i = 0; i < sShutdownReady.length; ++i )
		{
			// If any source is running and not yet ready, the callback fires after one second on a
			// new thread, whether or not that source ever reports. Otherwise it fires at once on
			// the calling thread.
			if( sShutdownReady[i].isRunning && !sShutdownReady[i].isReady)
			{
				new Thread("prepareExitAppThread")
				{
					public void run()
					{
						// Do a forced timeout in case some thread is not supporting proper notifications.
						try
						{
							sleep(1000);
						}
						catch( Exception e ){}
												
						Log.e(TAG,"Timeout reached, forcing shutdown.");
						Callback pending;
						synchronized( GroceryIQShutdown.class )
						{
							pending = mCallback;
							mCallback = null;
						}
						if( pending != null )
							pending.onShutdownRequirementsComplete();
					}
				}.start();

				// Only one timeout thread is started, at the first pending source found.
				return;
			}
		}
			
		// If no pending processes, execute the callback
		mCallback.onShutdownRequirementsComplete();
	}
	
	/**
	 * Indicate that the given source is now running, unless a shutdown is in progress.
	 * 
	 * @param source 	Request source enumeration (source of this call)
	 * @param forceShutdown - when true, marks the source as running without checking for a shutdown
	 */
	public static final synchronized void notifyActive(eRequestSource source, boolean forceShutdown)
	{
		// With forceShutdown true, notify is skipped, so the source is marked running even while a
		// shutdown is in progress.
		if(forceShutdown ? forceShutdown : !notify(source))
		{
			// We are not in a shutdown cycle, mark as running
			sShutdownReady[source.ordinal()].isRunning = true;
			sShutdownReady[source.ordinal()].isReady = false;
		}

	}
	
	/**
	 * Indicate that the given source is now running, unless a shutdown is in progress.
	 * 
	 * @param source 	Request source enumeration (source of this call)
	 */
	public static final synchronized void notifyActive(eRequestSource source)
	{
		notifyActive(source, false);
	}
		
	/**
	 * Called by a shutdown thread to notify all listeners this thread 
	 * shutdown process is complete.
	 */
	public static final synchronized void notifyInactive(eRequestSource source)
	{
		if( !notify(source) )
		{
			// We are not in a shutdown cycle, mark as not running
			sShutdownReady[source.ordinal()].isRunning = false;
			sShutdownReady[source.ordinal()].isReady = true;
		}

	}
	
	/**
	 * Callers all hold the class lock, and wait() releases it so that other reports and
	 * executeShutdown can proceed. Once a shutdown has been requested, this method never returns:
	 * both loops wait forever, even after notifyAll.
	 */
	private static final boolean notify(eRequestSource source)
	{
		if( sShutdownRequested )
		{
			Log.e(TAG,"SHUTDOWN thread indicating ready: " + source.name());
			
			// Mark this thread as being notified as ready.
			sShutdownReady[source.ordinal()].isReady = true;
			
			for( int i = 0; i < sShutdownReady.length; ++i )
			{
				if( sShutdownReady[i].isRunning && !sShutdownReady[i].isReady)
				{
					Log.e(TAG,"SHUTDOWN still waiting on: " + 
							eRequestSource.values()[i]);
					
					// We are not done yet, block until the process is stopped.
					while ( true )
					{
						try{
							GroceryIQShutdown.class.wait();
						}
						catch( InterruptedException e)
						{
							Log.e(TAG,"SHUTDOWN thread interrupted, waiting again: " + 
									source.name());
						}
					}
				}
			}
			
			// If here, then all notifications are in, all threads are ready for shutdown;
			// let the caller know.
			Callback pending = mCallback;
			mCallback = null;
			if( pending != null )
				pending.onShutdownRequirementsComplete();
			
			// Block until executeShutdown stops the process.
			while ( true )
			{
				try{
					GroceryIQShutdown.class.wait();
				}
				catch( InterruptedException e)
				{
					Log.e(TAG,"SHUTDOWN thread interrupted, waiting again: " + 
							source.name());
				}
			}
			
		}
		
		// Only reached when no shutdown is requested, so this always returns false.
		return sShutdownRequested;
	}
	
	/**
	 * Executes a shutdown only if in shutdown mode.
	 * Used as the final call for shutting down this thread when preparing to quit.
	 */
	public static synchronized void executeShutdown()
	{
		if( sShutdownRequested )
		{
			// Used for debug only
			if( sOverrideShutdownRequest )
			{
				// notifyAll wakes the blocked reporters, but each one loops straight back into
				// wait.
				Log.e(TAG,"Ignoring forced shutdown for debugging purposes");
				
				// Wake up all waiting threads.
				GroceryIQShutdown.class.notifyAll();
			}
			else
			{
				// The flag is cleared before the process is killed, so a repeated call does
				// nothing.
				sShutdownRequested = false;
				
				// All threads are in proper shutdown mode, close process.
				Log.e(TAG,"SHUTDOWN stopping process.");
				
				// Kill the app process.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	}
	
}
