package com.obletix.GroceryIQ;

import android.app.Instrumentation;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This is a focus timer that allows us to programmatically simulate a touch of the screen allowing
 * a view to receive focus, e.g. so that a previously selected grid item is selected again when
 * returning to a list.
 */
public class GroceryIQFocusViewTimer
{
    /**
     * Delay before the simulated touch is fired.
     */
    public static final int DEFAULT_DELAY = 75;
    /**
     * The amount of time to hold the virtual touch down.
     */
    public static final int DEFAULT_TOUCHTIME = 150;
    /**
     * The view to focus on.
     */
    private View mView = null;
    /**
     * This is used in conjunction with {@link #mActivationTime}.  mActivationTime is entered into the constructor and defines
     * some number of screens of pages in which one would like to fire the {@link #activate()} method.
     */
    private int mTimesThough = 0;
    /**
     * Number of screen views before trying to force focus on a view.
     * <p>This should be entered into the constructor when initializing.</p>
     * <p>Default value is set to 1.</p>
     */
    private int mActivationTime = 1;
    
    /**
     * This class should be initialized with a mActivationTime which is the number of screen views 
     * before trying to force focus on the grid item selected.
     * @param nActivate The mActivationTime given to the constructor to define when the {@link #activate()} method should  
     * fire its internal GroceryIQFocusTimer class.
     */
    public GroceryIQFocusViewTimer(int nActivate)
    {
        // This value is a modulo divisor in activate(), so 0 would throw ArithmeticException
        // there.
        mActivationTime = nActivate;
    }
    
    /**
     * Sets the view that should be focused on.
     * <p>If this is not set, the scheduled task does nothing.</p>
     * @param nView The view that should be focused on.
     */
    public void setView (View nView)
    {
        mView = nView;
    }
    
    
    /**
     * This should be called on any event in which you would like to pop the TimerTask to focus on the
     * view.  Since this class keeps an internal counter to check when it is time to focus on the 
     * view, it is up to the programmer to decide when the list should be finished loading and 
     * then focusing on the desired view.
     * @return True if the TimerTask was scheduled with the Timer.
     */
    public boolean activate()
    {
        boolean bRet = false;
        
        mTimesThough++;
        // The task fires on every nActivate-th call. For example, 3 fires on calls 3, 6 and 9.
        int remainder = mTimesThough % mActivationTime;
        if (remainder == 0)
        {            
            bRet = true;
        }
        
        if (bRet)
        {
            // The task captures mView as it is now, so a later setView does not affect a task
            // already scheduled.
            final GroceryIQFocusTimer nFocus = new GroceryIQFocusTimer(mView);
            final Timer t = new Timer();
            // A new Timer is used for each activation and cancelled once the task has run. The
            // touch is sent from the timer thread, because Instrumentation.sendPointerSync cannot
            // be called from the main thread.
            t.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    try
                    {
                        nFocus.run();
                    }
                    finally
                    {
                        t.cancel();
                    }
                }
            }, DEFAULT_DELAY);       
        }
        return bRet;
    }
    

    /**
     * Simple class that fires off a touch down and up event asynchronously.
     */
    protected class GroceryIQFocusTimer extends TimerTask 
    {
        /**
         * The view to focus on.
         */
        View mView;
        
        /**
         * Constructor that takes in a view that you would like to focus on.
         * @param v The view that you would like to focus on.
         */
        GroceryIQFocusTimer(View v)
        {
            mView = v;
        }
        
        /**
         * Sends touch down and up events at the center of the view.
         */
        @Override
        public void run() 
        {
            
            // Focusing on the item by running a click event sequence on the mView's view.
            if (mView != null)
            {
                Instrumentation inst = new Instrumentation();
                long nDown = SystemClock.uptimeMillis();
                // Both events share the same down time. The up event is stamped DEFAULT_TOUCHTIME
                // ms after the down event, so it reads as a press held for that long.
                long nTime = SystemClock.uptimeMillis();
                Rect rect = new Rect();
                mView.getGlobalVisibleRect(rect);
                // Screen coordinates of the center of the view's visible area, which is where the
                // touch lands.
                float x = rect.exactCenterX();
                float y = rect.exactCenterY();
                MotionEvent eDown = MotionEvent.obtain(nDown, nTime, MotionEvent.ACTION_DOWN, x, y, 0);
                inst.sendPointerSync(eDown);
                MotionEvent eUp =  MotionEvent.obtain(nDown, nTime + DEFAULT_TOUCHTIME, MotionEvent.ACTION_UP, x, y, 0);
                inst.sendPointerSync(eUp);
                // Blocks the timer thread until the main thread has handled the events.
                inst.waitForIdleSync();
            }
            
        }
    }
}
