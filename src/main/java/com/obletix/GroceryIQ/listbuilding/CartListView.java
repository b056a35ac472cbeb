/*
 * Extends the fading-edge list so that an optional checkout-bar manager hears about layout passes
 * and scroll-drag moves. It also forwards D-pad centre and Enter presses to the checkbox of the
 * selected row. With no manager set, both hooks do nothing.
 */
package com.obletix.GroceryIQ.listbuilding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.widget.DarkFadingEdgeListView;

public class CartListView extends DarkFadingEdgeListView {
    private CheckoutBar.Manager mCheckoutBarManager;
	
	public void setCheckoutBarManager(CheckoutBar.Manager checkoutBarManager) {
		mCheckoutBarManager = checkoutBarManager;
	}

	public CartListView(Context context) {
		super(context);
	}

	public CartListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CartListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void clearCheckoutBarManager() {
		mCheckoutBarManager = null;
	}
	
    @Override
	protected void layoutChildren() {
        // The manager is called after the children are laid out, so it sees their final positions.
        super.layoutChildren();
		if (mCheckoutBarManager != null) {
			mCheckoutBarManager.manageCheckoutBar();
		}
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Super handles the event first, so the scroll has already moved when the manager is asked
        // to adjust the bars.
        boolean returnValue = super.onTouchEvent(ev);

        // Update Headers and Footers when we have scrolling
        if (ev.getAction() == MotionEvent.ACTION_MOVE && mCheckoutBarManager != null) {
            // Only moves trigger this; down and up events just pass through.
            mCheckoutBarManager.manageCheckoutBarInTransition();
        }
        return returnValue;
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_ENTER) {
			View v = getSelectedView();
			if (v != null) {
				View check = v.findViewById(R.id.itemCheckBox);
				if (check != null) {
					// The checkbox is clicked before super handles the key, so the default key
					// handling still runs afterwards.
					check.performClick();
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
