package com.obletix.GroceryIQ.utils;

/**
 * Worker that runs queued requests one at a time, head first, then moves each to the completed
 * queue. Subclasses supply the work through handleRequest.
 */
public class GroceryIQBkgdThread extends Thread {
	public static final int kRequestNotFound = -1;
	
	protected GroceryIQThreadRequestQueue	mRequestQueue;
	protected GroceryIQThreadRequestQueue	mCompletedQueue;
	
	public GroceryIQBkgdThread(String name) {
		super(name);
		
		mRequestQueue = new GroceryIQThreadRequestQueue();
		mCompletedQueue = new GroceryIQThreadRequestQueue();
	}
	
	/**
	 * The default marks every request unhandled. run calls this without the request queue lock, so
	 * clients can add or cancel requests meanwhile.
	 */
	public void handleRequest(GroceryIQThreadRequest request) {
		request.setCompletionState(GroceryIQThreadRequest.kStateUnhandled);
	}
	
	public int addRequest(int cmdID, Object cmdArg) {
		return mRequestQueue.addRequest(cmdID, cmdArg);
	}
	
	public int addRequest(int cmdID, Object cmdArg, GroceryIQThreadRequest.CompletionListener listener) {
		return mRequestQueue.addRequest(cmdID, cmdArg, listener);
	}
	
	/**
	 * Returns kStateCancelled if the request was pending and moved straight to the completed
	 * queue, kStateCancel if it is in progress and only flagged, its state otherwise, or
	 * kRequestNotFound; completed requests are not searched.
	 */
	public int cancelRequest(int rqID) throws Exception {
		int	ret = kRequestNotFound;
		
		mRequestQueue.lockQueue();
		
		for (int	i = 0; i < mRequestQueue.size(); ++i) {
			GroceryIQThreadRequest	rq = mRequestQueue.peek(i);
			
			if (rq.getRequestID() == rqID) {
				int		state = rq.getState();
				
				if (state == GroceryIQThreadRequest.kStatePending) {
					rq = mRequestQueue.pull(i);
					
					rq.setCompletionState(GroceryIQThreadRequest.kStateCancelled);
					
					mCompletedQueue.addRequest(rq);
					
					ret = GroceryIQThreadRequest.kStateCancelled;
				}
				else if (state == GroceryIQThreadRequest.kStateInProgress) {
					rq.setState(GroceryIQThreadRequest.kStateCancel);
					
					ret = GroceryIQThreadRequest.kStateCancel;
				}
				else {
					ret = state;
				}
				
				break;
			}
		}
		
		mRequestQueue.unlockQueue();
		
		return ret;
	}
	
	/**
	 * Returns listener calls plus discarded requests. Requests without a listener stay queued
	 * unless discarding is asked for.
	 */
	public int dispatchCompletedRequests(boolean discardNonListenerRequests) throws Exception {
		int	dispatchCount = 0;
		
		mCompletedQueue.lockQueue();
		
		// i advances only when a request stays, since a pull shifts the next entry into slot i.
		for (int i = 0; i < mCompletedQueue.size(); ) {
			GroceryIQThreadRequest	rq = mCompletedQueue.peek(i);
			
			if (rq.hasCompletionListener()) {
				// The queue is unlocked while the listener runs so the callback
				// may call back into this thread's methods without deadlocking.
				//
				rq = mCompletedQueue.pull(i);
				
				mCompletedQueue.unlockQueue();

				rq.callCompletionListener();
		 		
				mCompletedQueue.lockQueue();
				
				dispatchCount++;
			}
			else if (discardNonListenerRequests) {
				rq = mCompletedQueue.pull(0);
				
				dispatchCount++;
			}
			else {
				i += 1;
			}
		}
		
		mCompletedQueue.unlockQueue();
		
		return dispatchCount;
	}
	
	/**
	 * Searches the completed queue first, then the request queue, never holding both locks.
	 * Returns kRequestNotFound when the request is in neither.
	 */
	public int getRequestState(int rqID) throws Exception {
		int	ret = kRequestNotFound;
		
		mCompletedQueue.lockQueue();
		
		for (int i = 0; i < mCompletedQueue.size(); ++i) {
			GroceryIQThreadRequest	rq = mCompletedQueue.peek(i);
			
			if (rq.getRequestID() == rqID) {
				ret = rq.getState();
				
				break;
			}
		}
		
		mCompletedQueue.unlockQueue();
		
		if (ret == kRequestNotFound) {
			// Not found on the completed queue, try the request queue...
			//
			mRequestQueue.lockQueue();
			
			for (int i = 0; i < mRequestQueue.size(); ++i) {
				GroceryIQThreadRequest	rq = mRequestQueue.peek(i);
				
				if (rq.getRequestID() == rqID) {
					ret = rq.getState();
					
					break;
				}
			}
			
			mRequestQueue.unlockQueue();
		}
		
		return ret;
	}
	
	/**
	 * Null when the request is unknown or not yet completed. Otherwise it leaves the completed
	 * queue for good.
	 */
	public GroceryIQThreadRequest pullCompletedRequest(int rqID) throws Exception {
		GroceryIQThreadRequest	ret = null;
		
		mCompletedQueue.lockQueue();
		
		for (int i = 0; i < mCompletedQueue.size(); ++i) {
			GroceryIQThreadRequest	rq = mCompletedQueue.peek(i);
			
			if (rq.getRequestID() == rqID) {
				ret = mCompletedQueue.pull(i);
				
				break;
			}
		}
		
		mCompletedQueue.unlockQueue();
		
		return ret;
	}
	
	/*
	 * Thread Runnable methods
	 */
	
	public final void start() {
		super.start();
	}
	
	/**
	 * Never returns. A failed lock or an empty queue leads to a 10 ms sleep and a retry.
	 */
	public final void run() {
		while (true) {
			// Lock the request queue and get a pending/cancelled request we can act upon...
			//
			try {
				mRequestQueue.lockQueue();
			}
			catch (Exception e) {
				try {
					sleep(10);
				}
				catch (Exception e2) {}
				
				continue;
			}
			
			GroceryIQThreadRequest	request = mRequestQueue.peek(0);
			
			// Is there a request at the head of the queue...
			//
			if (request == null) {
				// Unlock the request queue
				//
				mRequestQueue.unlockQueue();
				
				// Sleep for a short time then back to the top to check again
				//
				try {
					sleep(10);
				}
				catch (Exception e2) {}
				
				continue;
			}
			
			// Process pending requests...
			//
			if (request.getState() == GroceryIQThreadRequest.kStatePending) {
				// Set the request in progress before we unlock the queue
				//
				request.setState(GroceryIQThreadRequest.kStateInProgress);
			
				// unlock the request queue
				//
				mRequestQueue.unlockQueue();
				
				// hand the request off to the subclass to be handled
				//
				handleRequest(request);
				
				// Now lock the request queue again
				//
				try {
					mRequestQueue.lockQueue();
				}
				catch (Exception e) {}
			}
			
			// Remove the active request...
			//
			request = mRequestQueue.pull(0);
		
			// unlock the request queue
			//
			mRequestQueue.unlockQueue();
			
			// based upon the final state of the request, set the completed status
			//
			switch (request.getState()) {
			// A cancel flagged during handling still ends as completed unless handleRequest set a
			// cancel state itself. kStateUnhandled matches no case and is kept.
			case GroceryIQThreadRequest.kStateInProgress :
			case GroceryIQThreadRequest.kStateCancel :
				// Process may have been cancelled by the client
				//
				request.setCompletionState(GroceryIQThreadRequest.kStateCompleted);
				
				break;
				
			case GroceryIQThreadRequest.kStateCancelling :
			case GroceryIQThreadRequest.kStateCancelled :
				// Cancelled during subclass processing
				//
				request.setCompletionState(GroceryIQThreadRequest.kStateCancelled);
				
				break;
			}
			
			// Add the request to the completed queue
			//
			mCompletedQueue.addRequest(request);
		}
	}
}
