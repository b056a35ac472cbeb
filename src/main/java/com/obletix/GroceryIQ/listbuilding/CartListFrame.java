/*
 * Lays out list content with two checkout bars that it inflates itself, one pinned to the top and
 * one to the bottom. mCheckoutBarState records which bar, if any, is shown. setCheckoutBarAsHeader
 * and setCheckoutBarAsFooter rebind the chosen bar through the adapter, hide the other one and
 * show the chosen one; setCheckoutBarNormal hides both. onLayout raises both bars after every
 * layout so they are drawn over the other children. The bars exist only after onFinishInflate, so
 * the other methods need the frame to be inflated first.
 */
package com.obletix.GroceryIQ.listbuilding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.app.ActionBarUtils;

public class CartListFrame extends FrameLayout {
	/**
	 * NORMAL means neither floating bar is visible; the starting value NORMAL means nothing needs
	 * hiding at first.
	 */
	private static final int CHECKOUT_BAR_NORMAL = 0;
	private static final int CHECKOUT_BAR_FOOTER = 1;
	private static final int CHECKOUT_BAR_HEADER = -1;

	private CheckoutBar mCheckoutBarHeader;
	private CheckoutBar mCheckoutBarFooter;
	private int mCheckoutBarState = CHECKOUT_BAR_NORMAL;
	private ShoppingListAdapter mAdapter;
	
	public void setAdapter(ShoppingListAdapter adapter) {
		mAdapter = adapter;
	}
	
	public CartListFrame(Context context) {
		super(context);
	}

	public CartListFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CartListFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Passing this frame as root with attach set to false gives the bar FrameLayout params,
		// which the gravity cast below depends on.
		mCheckoutBarHeader = (CheckoutBar)inflater.inflate(R.layout.checkout_bar, this, false);
		if (ActionBarUtils.isActionBarSupported()) {
			// in action bar mode the checkout button is hidden here
			mCheckoutBarHeader.findViewById(R.id.checkoutButton).setVisibility(View.GONE);
		}
		((LayoutParams) mCheckoutBarHeader.getLayoutParams()).gravity = Gravity.TOP;
		addView(mCheckoutBarHeader);

		// The footer layout's root must be a CheckoutBarFooter, but it is kept as a plain
		// CheckoutBar.
		mCheckoutBarFooter = (CheckoutBarFooter)inflater.inflate(R.layout.checkout_bar_footer, this, false);
		if (ActionBarUtils.isActionBarSupported()) {
			// in action bar mode the checkout button is hidden here
			mCheckoutBarFooter.findViewById(R.id.checkoutButton).setVisibility(View.GONE);
		}
		((LayoutParams) mCheckoutBarFooter.getLayoutParams()).gravity = Gravity.BOTTOM;
		addView(mCheckoutBarFooter);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Runs after super.onLayout so the children are already placed; the footer is raised last
		// and so ends on top.
		bringChildToFront(mCheckoutBarHeader);
		bringChildToFront(mCheckoutBarFooter);
	}

	public void setCheckoutBarManager(CheckoutBar.Manager checkoutBarManager) {
		// Only the footer receives the manager here.
		mCheckoutBarFooter.setCheckoutBarManager(checkoutBarManager);
	}

	public void setCheckoutBarAsHeader() {
		// Binding runs on every call, even when already in header state, so fresh data reaches the
		// visible bar; the state check below only skips repeated visibility changes.
		if (mAdapter != null) {
			mAdapter.bindCheckoutBar(mCheckoutBarHeader);
		}
		if (mCheckoutBarState != CHECKOUT_BAR_HEADER) {
			mCheckoutBarState = CHECKOUT_BAR_HEADER;
			mCheckoutBarFooter.setVisibility(View.GONE);
			bringChildToFront(mCheckoutBarHeader);
			mCheckoutBarHeader.setVisibility(View.VISIBLE);
		}
	}
	
	public void setCheckoutBarNormal() {
		// No rebinding here, since neither bar is visible in this state.
		if (mCheckoutBarState != CHECKOUT_BAR_NORMAL) {
			mCheckoutBarState = CHECKOUT_BAR_NORMAL; 
			mCheckoutBarFooter.setVisibility(View.GONE);
			mCheckoutBarHeader.setVisibility(View.GONE);
		}
	}

	public void setCheckoutBarAsFooter() {
		// Same pattern as setCheckoutBarAsHeader with the roles of the two bars swapped.
		if (mAdapter != null) {
			mAdapter.bindCheckoutBar(mCheckoutBarFooter);
		}
		if (mCheckoutBarState != CHECKOUT_BAR_FOOTER) {
			mCheckoutBarState = CHECKOUT_BAR_FOOTER;
			mCheckoutBarHeader.setVisibility(View.GONE);
			bringChildToFront(mCheckoutBarFooter);
			mCheckoutBarFooter.setVisibility(View.VISIBLE);
		}
	}

	public void clearCheckoutBarAnimations() {
		mCheckoutBarFooter.clearBarAnimations();
		mCheckoutBarHeader.clearBarAnimations();
	}
	
	public void invalidateCheckoutBarBinding() {
		// Only sets the flag on both bars; CheckoutBar never reads it itself.
		mCheckoutBarFooter.mNeedsBinding = true;
		mCheckoutBarHeader.mNeedsBinding = true;
	}
	
	public CheckoutBar getCurrentCheckoutBar() {
		// Returns null in the normal state, so callers must check before using the result.
		if (mCheckoutBarState == CHECKOUT_BAR_FOOTER) {
			return mCheckoutBarFooter;
		} else if (mCheckoutBarState == CHECKOUT_BAR_HEADER) {
			return mCheckoutBarHeader;
		} else {
			return null;
		}
	}
	
	CheckoutBar getCheckoutBar(boolean header) {
		// Returns a bar whatever the current state; true selects the header.
		return header ? mCheckoutBarHeader : mCheckoutBarFooter;
	}
	
}
