/*
 * List view for the cart that must be created with a GroceryIQCartList activity as its context. It
 * calls back into that activity on each layout pass and on each drag movement so the activity can
 * update the checkout bars, and turns center or enter keys into a click on the selected row's
 * checkbox.
 */
package com.obletix.GroceryIQ;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class GroceryIQCartListView extends GroceryIQDarkFadingEdgeView
{
	private GroceryIQCartList mActivity;

	private void Initialize(Context context)
	{
		// The cast throws ClassCastException if the view is created under any other context.
		mActivity = (GroceryIQCartList) context;
	}

	public GroceryIQCartListView(Context context)
	{
		super(context);
		Initialize(context);
	}

	public GroceryIQCartListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Initialize(context);
	}

	public GroceryIQCartListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		Initialize(context);
	}

	public void clearActivity()
	{
		mActivity = null;
	}

	protected void layoutChildren()
	{
		super.layoutChildren();

		// adjust the visibility state of the checkout bars every time children are laid out in the list.
		mActivity.manageCheckoutBar();
	}

	public boolean onTouchEvent(MotionEvent evt)
	{
		boolean retval = super.onTouchEvent(evt);

		// drag behavior.
		if (evt.getAction() == MotionEvent.ACTION_MOVE)
		{
			mActivity.manageCheckoutBarInTransition();
		}

		return retval;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
		{
			View target = getSelectedView();

			if (target != null)
			{
				View checkbox = target.findViewById(R.id.itemCheckBox);
				if (checkbox != null)
				{
					checkbox.performClick();
				}
			}
		}
		// The key still reaches the superclass after the checkbox click, so the list's default key
		// handling also runs.
		return super.onKeyDown(keyCode, event);
	}
}
