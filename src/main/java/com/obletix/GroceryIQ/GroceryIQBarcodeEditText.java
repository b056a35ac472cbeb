/*
 * Narrows the parent edit field's automatic keyboard display to portrait orientation by overriding
 * showKeyboard, which the parent calls when the field or its window gains focus; in any other
 * orientation the call does nothing.
 */
package com.obletix.GroceryIQ;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;

import com.obletix.GroceryIQ.widget.AutodisplayIMEEditText;

/**
 * GroceryIQBarcodeEditText only shows the soft keyboard automatically in portrait orientation.
 */
public class GroceryIQBarcodeEditText extends
		AutodisplayIMEEditText
{
	
	public GroceryIQBarcodeEditText( Context context )
	{
		super( context );
	}
	
	public GroceryIQBarcodeEditText( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}
	
	public GroceryIQBarcodeEditText( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
	}

	public void showKeyboard( )
	{
		// Only an exact portrait match forces the keyboard, so landscape or an undefined
		// orientation leaves it hidden.
		if ( getResources( ).getConfiguration( ).orientation == Configuration.ORIENTATION_PORTRAIT )
		{
			InputMethodManager imm = ( InputMethodManager ) getContext( ).getSystemService( Context.INPUT_METHOD_SERVICE );
			imm.showSoftInput( this, InputMethodManager.SHOW_FORCED );
		}
	}
}
