/*
 * Stacks two checkout bars over the cart list: onFinishInflate adds one pinned to the top and one
 * to the bottom, onLayout keeps both above the other children, and the three setCheckoutBar
 * methods switch between header, footer and neither. mCheckoutBarState records which bar is
 * showing, so repeated calls only rebind it through the adapter without toggling visibility again.
 * Binding is skipped until setAdapter has supplied an adapter.
 */
package com.obletix.GroceryIQ;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * this class is the cart list display container. it holds a checkout bar header and a checkout bar footer in addition to the
 * list that defines the grocery cart itself, and manages which of the checkout bars is shown.
 */
public class GroceryIQCartListFrame extends GroceryIQHelpFrame
{
	private GroceryIQCartList.GroceryIQCartAdapter mAdapter;
	private GroceryIQCheckoutBar mCheckoutBarHeader;
	private GroceryIQCheckoutBar mCheckoutBarFooter;
	/**
	 * Holds one of the three constants below and starts at CHECKOUT_BAR_NORMAL in every
	 * constructor.
	 */
	private int mCheckoutBarState;
	private static final int CHECKOUT_BAR_HEADER = -1;
	private static final int CHECKOUT_BAR_NORMAL = 0;
	private static final int CHECKOUT_BAR_FOOTER = 1;

	public void setAdapter(GroceryIQCartList.GroceryIQCartAdapter adapter)
	{
		mAdapter = adapter;
	}

	public GroceryIQCartListFrame(Context context)
	{
		super(context);
		mCheckoutBarState = CHECKOUT_BAR_NORMAL;
	}

	public GroceryIQCartListFrame(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mCheckoutBarState = CHECKOUT_BAR_NORMAL;
	}

	public GroceryIQCartListFrame(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mCheckoutBarState = CHECKOUT_BAR_NORMAL;
	}

	protected void onFinishInflate()
	{
		super.onFinishInflate();

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Passing the frame as parent with attachToRoot false gives the bar
		// FrameLayout.LayoutParams, which the cast on the next line relies on; the bar is then
		// added explicitly.
		mCheckoutBarHeader = (GroceryIQCheckoutBar) inflater.inflate(R.layout.checkout_bar, this, false);

		((FrameLayout.LayoutParams) mCheckoutBarHeader.getLayoutParams()).gravity = Gravity.TOP;
		addView(mCheckoutBarHeader);

		// The footer layout's root is a GroceryIQCheckoutBarFooter, stored in a
		// GroceryIQCheckoutBar field, so it is a subclass of the bar type.
		mCheckoutBarFooter = (GroceryIQCheckoutBarFooter) inflater.inflate(R.layout.checkout_bar_footer, this, false);

		((FrameLayout.LayoutParams) mCheckoutBarFooter.getLayoutParams()).gravity = Gravity.BOTTOM;
		addView(mCheckoutBarFooter);
	}

	/**
	 * keeps the checkout bars in front of the other children and maintains the help display.
	 */
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);

		// The header is brought forward first and the footer second, so where they overlap the
		// footer draws on top.
		bringChildToFront(mCheckoutBarHeader);
		bringChildToFront(mCheckoutBarFooter);

		maintainHelpDisplay();
	}

	public void setCheckoutBarAsHeader()
	{
		// Binding runs on every call even when the state is unchanged, so the bar's content is
		// refreshed while it stays visible.
		if ( mAdapter != null )
		{
			mAdapter.bindCheckoutBar( mCheckoutBarHeader );
		}

		if ( mCheckoutBarState != CHECKOUT_BAR_HEADER )
		{
			mCheckoutBarState = CHECKOUT_BAR_HEADER;
			mCheckoutBarFooter.setVisibility( View.GONE );
			// Bringing the bar to front before making it visible puts it above the list as soon as
			// it appears.
			bringChildToFront(mCheckoutBarHeader);
			mCheckoutBarHeader.setVisibility( View.VISIBLE );
		}
	}
	
	public void setCheckoutBarNormal()
	{
		if ( mCheckoutBarState != CHECKOUT_BAR_NORMAL )
		{
			mCheckoutBarState = CHECKOUT_BAR_NORMAL;
			mCheckoutBarFooter.setVisibility( View.GONE );
			mCheckoutBarHeader.setVisibility( View.GONE );
		}
	}

	public void setCheckoutBarAsFooter()
	{
		if ( mAdapter != null )
		{
			mAdapter.bindCheckoutBar( mCheckoutBarFooter );
		}

		if ( mCheckoutBarState != CHECKOUT_BAR_FOOTER )
		{
			mCheckoutBarState = CHECKOUT_BAR_FOOTER;
			mCheckoutBarHeader.setVisibility( View.GONE );
			bringChildToFront(mCheckoutBarFooter);
			mCheckoutBarFooter.setVisibility( View.VISIBLE );
			maintainHelpDisplay();
		}
	}
	
	public void clearCheckoutBarAnimations()
	{
		mCheckoutBarFooter.clearBarAnimations();
		mCheckoutBarHeader.clearBarAnimations();
	}

	public void invalidateCheckoutBarBinding()
	{
		// Only sets a flag on each bar; no binding is done here.
		mCheckoutBarFooter.mNeedsBinding = true;
		mCheckoutBarHeader.mNeedsBinding = true;
	}

	public GroceryIQCheckoutBar getCurrentCheckoutBar()
	{
		// Stays null in the normal state, when neither bar is shown.
		GroceryIQCheckoutBar bar = null;
		if ( mCheckoutBarState == CHECKOUT_BAR_FOOTER )
		{
			bar = mCheckoutBarFooter;
		}
		else if ( mCheckoutBarState == CHECKOUT_BAR_HEADER )
		{
			bar = mCheckoutBarHeader;
		}

		return bar;
	}

	GroceryIQCheckoutBar getCheckoutBar(boolean header)
	{
		return header ? mCheckoutBarHeader : mCheckoutBarFooter;
	}
}
