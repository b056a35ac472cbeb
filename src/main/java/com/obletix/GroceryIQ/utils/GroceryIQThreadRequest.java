/*
 * Describes one unit of background work: a command ID and argument, a unique request ID, a numeric
 * state and an optional completion listener. Running states go through setState and end states
 * through setCompletionState, and each rejects states outside its own set.
 */
package com.obletix.GroceryIQ.utils;

public class GroceryIQThreadRequest {
	public static final int kStateUndefined = 0;
	public static final int kStatePending = 1;
	public static final int kStateInProgress = 2;
	public static final int kStateCancel = 3;
	public static final int kStateCancelling = 4;
	public static final int kStateCancelled = 5;
	public static final int kStateCompleted = 6;
	public static final int kStateUnhandled = 7;
	
	/**
	 * Shared by every request; allocRequestID pre-increments it, so the first request gets ID 2
	 * and no request ever gets 0 or 1.
	 */
	private static int	nextRequestID = 1;
	
	public int cmdID = 0;
	public Object cmdArg = null;
	
	private int rqID = 0;
	protected int rqState = kStateUndefined;
	
	public interface CompletionListener {
		public void onRequestCompleted(GroceryIQThreadRequest rq);
	}
	
	private CompletionListener rqCompletionListener = null;
	
	public GroceryIQThreadRequest() {
		rqID = allocRequestID();
	}
	
	/**
	 * Synchronized so requests built on different threads never get the same ID.
	 */
	private static synchronized int allocRequestID() {
		return ++nextRequestID;
	}
	
	public GroceryIQThreadRequest(int cmdID, Object cmdArg) {
		this.cmdID = cmdID;
		this.cmdArg = cmdArg;
		
		rqID = allocRequestID();
		rqState = kStatePending;
	}
	
	public GroceryIQThreadRequest(int cmdID, Object cmdArg, CompletionListener listener) {
		this.cmdID = cmdID;
		this.cmdArg = cmdArg;
		
		rqID = allocRequestID();
		rqState = kStatePending;
		rqCompletionListener = listener;
	}
	
	public int getRequestID() {
		return rqID;
	}
	
	public int getState() {
		return rqState;
	}
	
	/**
	 * Takes only cancelling, cancelled, completed or unhandled; any other value leaves rqState
	 * unchanged and returns false.
	 */
	public boolean setCompletionState(int newState) {
		boolean	ret = false;
		
		switch (newState) {
		case kStateCancelling :
		case kStateCancelled :
		case kStateCompleted :
		case kStateUnhandled :
			rqState = newState;
			
			ret = true;
			
			break;
		}
		
		return ret;
	}
	
	public boolean setState(int newState) {
		boolean	ret = false;
		
		switch (newState) {
		case kStateInProgress :
		case kStateCancel :
			rqState = newState;
			
			ret = true;
			
			break;
		}
		
		return ret;
	}
	
	public boolean hasCompletionListener() {
		return rqCompletionListener != null;
	}
	
	/**
	 * The listener is cleared after it runs, so it fires at most once and a second call returns
	 * false.
	 */
	public boolean callCompletionListener() {
		boolean	ret;
		
		if (rqCompletionListener != null) {
			rqCompletionListener.onRequestCompleted(this);
			
			rqCompletionListener = null;
			
			ret = true;
		}
		else {
			ret = false;
		}
		
		return ret;
	}

}
