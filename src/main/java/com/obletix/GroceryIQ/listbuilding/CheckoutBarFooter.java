package com.obletix.GroceryIQ.listbuilding;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The checkout bar pinned to the bottom of CartListFrame (root of R.layout.checkout_bar_footer).
 */
public class CheckoutBarFooter extends CheckoutBar {

	public CheckoutBarFooter(Context context) {
		super(context);
	}

	public CheckoutBarFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
