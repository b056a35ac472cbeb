/*
 * Base for detail rows built around a Spinner with id spinner and a TextView with id label.
 * onFinishInflate finds both and registers this class as the spinner's selection and touch
 * listener, leaving onItemSelected to subclasses. showDetails opens the dropdown as if it had been
 * tapped, and setEditable controls whether the spinner accepts clicks.
 */
package com.obletix.GroceryIQ.itemdetails;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obletix.GroceryIQ.R;
import com.obletix.mobile.tracking.UserActionTracking;

public abstract class SpinnerItemView extends DetailView implements AdapterView.OnItemSelectedListener, View.OnTouchListener {

    protected Spinner mSpinner;
    protected TextView mLabel;
    private String mViewName;  
    
    public SpinnerItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Name sent with the ShowedView event; it stays null until a subclass sets it.
     */
    protected void setTrackingViewName(String aViewName)
    {
        mViewName = aViewName;
    }
     
    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        mSpinner.setClickable(editable);
    }

    // Inherited from DetailView
    public void showDetails() {
        // Does nothing when the layout has no spinner.
        if (mSpinner != null)
            mSpinner.performClick();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mSpinner = (Spinner) findViewById(R.id.spinner);

        if (mSpinner != null) {
            mSpinner.setOnItemSelectedListener(this);
            mSpinner.setOnTouchListener(this);
        }

        mLabel = (TextView) findViewById(R.id.label);
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

    /**
     * Called for every touch event; logs one ShowedView event when a tap ends while editable.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (isEditable() && event.getActionMasked() == MotionEvent.ACTION_UP) {
        UserActionTracking tracker = UserActionTracking.getInstance(getContext());
        tracker.trackEvent("ShowedView", tracker.getSessionId(),
                            "ItemAttribute", mViewName, 0L, Long.valueOf(0L));
        }
        
        // Returning false leaves the touch unconsumed, so the spinner still handles it and opens
        // its dropdown.
        return false;
    }

}
