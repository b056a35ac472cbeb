package com.obletix.GroceryIQ;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;

/**
 * This class is the frame that displays a help screen of information to the user.
 * Whether each help screen is shown is initialized from the "show help" preference
 * by resetAllHelpStates.
 */
public class GroceryIQHelpFrame extends FrameLayout implements View.OnClickListener, Animation.AnimationListener
{
    
    private static final int ANIMATION_DURATION = 500;
    
    public static final int CART_HELP            = 0;
    public static final int FAVORITES_HELP       = 1;
    public static final int STORES_HELP          = 2;
    public static final int HISTORY_HELP         = 3;
    public static final int ARRANGE_AISLES_HELP  = 4;
    public static final int HIDE_AISLES_HELP     = 5;
    private static final int HELP_SCREEN_COUNT   = 6; // boolean array count
    
    /**
     * Static, so every help frame in the process shares these flags. All are false until
     * resetAllHelpStates runs.
     */
    private static final boolean[] mShowHelp   = new boolean[HELP_SCREEN_COUNT];
    
    // Views the Help Frame uses
    protected LinearLayout mMasterHelpFrame = null;
    
    // Animations for moving the dialog back and forth
    private TranslateAnimation mDismissAnimation = null;
    private TranslateAnimation mAppearAnimation = null;
    
    /**
     * -1 is not a valid index: setHelpId must be called before initializeHelp, resetHelp or the
     * close buttons, or the array access throws.
     */
    protected int mWhichHelpState = -1;
    
    public GroceryIQHelpFrame(Context context)
    {
        super(context);
        initialize();
    }

    public GroceryIQHelpFrame(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    public GroceryIQHelpFrame(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize();
    }
    
    public static void resetAllHelpStates(Context context)
    {
        GroceryIQPreferences prefs = GroceryIQApp.getPreferences();
        // One stored preference sets every help screen on or off at once.
        boolean onStatus = (Boolean)prefs.getPreference(GroceryIQPreferences.ePreferenceId.SHOW_HELP);
        for (int i = 0; i < HELP_SCREEN_COUNT; i++)
        {
            mShowHelp[i] = onStatus;
        }
    }
    
    private void initialize()
    {
    	
        mDismissAnimation = new TranslateAnimation(
        		 		Animation.RELATIVE_TO_SELF, 0,
        		 		Animation.RELATIVE_TO_SELF, 0,
        		 		Animation.RELATIVE_TO_SELF, 0,
        		 		Animation.RELATIVE_TO_SELF, 1);
        
        mDismissAnimation.setDuration(ANIMATION_DURATION);
        // -1 is Animation.START_ON_FIRST_FRAME, so each animation starts on the first frame drawn
        // after it is attached.
        mDismissAnimation.setStartTime(-1);
        mDismissAnimation.setAnimationListener(this);
        // The frame stays slid out of view after the dismiss animation until onAnimationEnd hides
        // it and clears the animation.
        mDismissAnimation.setFillAfter(true);

        
        mAppearAnimation = new TranslateAnimation(
		 		Animation.RELATIVE_TO_SELF, 0,
		 		Animation.RELATIVE_TO_SELF, 0,
		 		Animation.RELATIVE_TO_SELF, 1,
		 		Animation.RELATIVE_TO_SELF, 0);
        mAppearAnimation.setDuration(ANIMATION_DURATION);
        mAppearAnimation.setStartTime(-1);
    }
    
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        
        // Initialize the views
        mMasterHelpFrame = (LinearLayout) findViewById(R.id.master_help_frame);
    }
    
    protected int getHelpContentStubId()
    {
    	return R.id.help_content_stub;
    }
    
    /**
     * Initializes the main Help Frame's data content and displays it to the user
     */
    public void initializeHelp()
    {
        if (mShowHelp[mWhichHelpState] == true)
        {
        		ViewStub controlStub = (ViewStub) findViewById(R.id.help_control_stub);
        		// A ViewStub is gone from the hierarchy once inflated, so the lookup returns null
        		// and repeat calls skip inflation.
        		if (controlStub != null)
        			controlStub.inflate();
    			
        		// These buttons come from the inflated control stub, so the stub must contain
        		// close_help and no_more_help.
        		View control_close = findViewById(R.id.close_help);
        		control_close.setOnClickListener(this);
        		findViewById(R.id.no_more_help).setOnClickListener(this);

        		ViewStub contentStub = (ViewStub) findViewById(getHelpContentStubId());
        		if (contentStub != null)
        			contentStub.inflate();

            mMasterHelpFrame.requestLayout();

            // Set the help frame visible
            mMasterHelpFrame.setVisibility(View.VISIBLE);
            // Attached rather than started, so the slide-up begins on the next draw after the
            // frame becomes visible.
            mMasterHelpFrame.setAnimation(mAppearAnimation);
        }
        else
        {
            mMasterHelpFrame.setVisibility(View.GONE);
        }
    }
    
    protected void maintainHelpDisplay()
    {
        if (mMasterHelpFrame.getVisibility() == View.VISIBLE)
            mMasterHelpFrame.bringToFront();
    }
    
    /**
     * Removes the "help" view from the screen with an animation
     */
    private void dismissHelp()
    {
        if (mMasterHelpFrame.getVisibility() == View.VISIBLE)
        {
            mMasterHelpFrame.startAnimation(mDismissAnimation);            
        }
    }
    
    /**
     * Turns off the help frame and sets the internal value indicating whether the view should be displayed
     */
    private void turnOffHelp()
    {
        dismissHelp();
        // Only this screen's in-memory flag is cleared. The stored preference is global, so every
        // screen starts hidden after the next resetAllHelpStates.
        mShowHelp[mWhichHelpState] = false;
        
        // Persist the setting
        GroceryIQPreferences prefs = GroceryIQApp.getPreferences();
        prefs.setPreference(GroceryIQPreferences.ePreferenceId.SHOW_HELP, false);
    }
    
    
    /**
     * Hides the Help Frame for the current help screen and stops it from being shown again
     */
    public void resetHelp()
    {
        if (mShowHelp[mWhichHelpState] == true)
        {   
            // Hides immediately without the dismiss animation and does not change the stored
            // preference.
            mShowHelp[mWhichHelpState] = false;
            
            // Force it to be invisible without animation
            mMasterHelpFrame.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View which)
    {
        int id = which.getId();
        switch (id)
        {
            case R.id.no_more_help:
                turnOffHelp();
                break;
            case R.id.close_help:
                dismissHelp(); 
                break;
        }
    }

    /**
     * Event fired when the animation of the dialog appearing or disappearing ends 
     */
    @Override
    public void onAnimationEnd(Animation animation)
    {
        // Only the dismiss animation has this listener, so the frame is hidden only after sliding
        // out.
        if (animation == mDismissAnimation)
        {
            mMasterHelpFrame.setVisibility(View.GONE);
        }
        
        mMasterHelpFrame.clearAnimation();      
    }

    @Override
    public void onAnimationRepeat(Animation animation){}

    @Override
    public void onAnimationStart(Animation animation){}
    
    /**
     * Sets the ID of which screen of help to display
     * @param id One of the predefined help id constants
     */
    public void setHelpId(int id)
    {
    	mWhichHelpState = id;
    }

}
