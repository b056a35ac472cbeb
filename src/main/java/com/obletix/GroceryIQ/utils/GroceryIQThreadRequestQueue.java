/*
 * Keeps requests in FIFO order in an ArrayList guarded by a fair one-permit Semaphore. The
 * addRequest overloads take and release the lock themselves, but size, peek, pull and pullRequest
 * do not, so callers wrap them in lockQueue and unlockQueue.
 */
package com.obletix.GroceryIQ.utils;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class GroceryIQThreadRequestQueue {
	public static final int kRequestNotFound = -1;
	
	protected ArrayList<GroceryIQThreadRequest>	mQueue;
	protected Semaphore							mQueueLock;
	
	public GroceryIQThreadRequestQueue() {
		mQueue = new ArrayList<GroceryIQThreadRequest>();
		// One permit makes this a mutex, and fairness hands it to waiting threads in arrival
		// order.
		mQueueLock = new Semaphore(1, true);
	}
	
	/**
	 * Returns the new request's ID, or 0 if acquire is interrupted; 0 is never a real ID because
	 * IDs start at 2.
	 */
	public int addRequest(int cmdID, Object cmdArg) {
		int	ret = 0;
		
		try {
			mQueueLock.acquire();
			
			GroceryIQThreadRequest	theRequest = new GroceryIQThreadRequest(cmdID, cmdArg);
			
			mQueue.add(theRequest);
			
			mQueueLock.release();
			
			ret = theRequest.getRequestID();
		}
		catch (Exception e) {}
		
		return ret;
	}
	
	public int addRequest(int cmdID, Object cmdArg, GroceryIQThreadRequest.CompletionListener listener) {
		int	ret = 0;
		
		try {
			mQueueLock.acquire();
			
			GroceryIQThreadRequest	theRequest = new GroceryIQThreadRequest(cmdID, cmdArg, listener);
			
			mQueue.add(theRequest);
			
			mQueueLock.release();
			
			ret = theRequest.getRequestID();
		}
		catch (Exception e) {}
		
		return ret;
	}
	
	public int addRequest(GroceryIQThreadRequest request) {
		int	ret = 0;
		
		try {
			mQueueLock.acquire();
			
			mQueue.add(request);
			
			mQueueLock.release();
			
			ret = request.getRequestID();
		}
		catch (Exception e) {}
		
		return ret;
	}
	
	/**
	 * Rethrows the acquire failure, so the caller knows the lock was not taken.
	 */
	public void	lockQueue() throws Exception {
		try {
			mQueueLock.acquire();
		} catch (Exception e) {
			throw e;
		}
	}
	
	public void	unlockQueue() {
		mQueueLock.release();
	}
	
	public int	size() {
		return mQueue.size();
	}
	
	/**
	 * Returns null instead of throwing when pos is at or past the end, so an empty queue peeks as
	 * null.
	 */
	public GroceryIQThreadRequest	peek(int	pos) {
		GroceryIQThreadRequest	ret;
		
		if (pos >= mQueue.size()) {
			ret = null;
		}
		else {
			ret = mQueue.get(pos);
		}
		
		return ret;
	}
	
	public GroceryIQThreadRequest pull(int pos) {
		GroceryIQThreadRequest	ret;
		
		if (pos >= mQueue.size()) {
			ret = null;
		}
		else {
			ret = mQueue.remove(pos);
		}
		
		return ret;
	}
	
	/**
	 * Removes only the first request with a matching ID, or returns null if none matches.
	 */
	public GroceryIQThreadRequest	pullRequest(int rqID) {
		GroceryIQThreadRequest	ret = null;
		
		for (int i = 0; i < mQueue.size(); ++i) {
			if (mQueue.get(i).getRequestID() == rqID) {
				ret = mQueue.remove(i);
				
				break;
			}
		}
		
		return ret;
	}
}
