/*
 * Row view for one cart item: it finds its checkbox and note icon after inflation, keeps a row id
 * and checked flag, and reports check changes to the GroceryIQCartList activity that must be its
 * context.
 */
package com.obletix.GroceryIQ;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

public class GroceryIQCartCategoryItemLayout extends GroceryIQItemTextLayout
{
	private CheckBox mItemCheckBox;
	private ImageView mNoteIndicator;
	/**
	 * Starts at -1 in every constructor and is passed as is to doCheckAction.
	 */
	public long mRowId;
	public boolean mChecked;
	
	public GroceryIQCartCategoryItemLayout( Context context )
	{
		super( context );
		mRowId = -1L;
		mChecked = false;
	}
	
	public GroceryIQCartCategoryItemLayout( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		mRowId = -1L;
		mChecked = false;
	}
	
	public GroceryIQCartCategoryItemLayout( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
		mRowId = -1L;
		mChecked = false;
	}

	protected void initialize( )
	{
		super.initialize( );
		mItemCheckBox = ( CheckBox ) findViewById( R.id.itemCheckBox );
		mNoteIndicator = ( ImageView ) findViewById( R.id.note_indicator );
	}
	
	public void setItemChecked( boolean checked )
	{
		mChecked = checked;
		// The listener is detached first so that setting the box from code does not fire the cart
		// activity's change callback, then reattached; the cast fails if the context is not a
		// GroceryIQCartList.
		mItemCheckBox.setOnCheckedChangeListener( null );
		mItemCheckBox.setChecked( checked );
		mItemCheckBox.setOnCheckedChangeListener( ( GroceryIQCartList ) getContext( ) );
	}
	
	public void setNoteIndicator( boolean noteExists )
	{
		if ( mNoteIndicator != null )
		{
			mNoteIndicator.setVisibility( noteExists ? View.VISIBLE : View.GONE );
		}
	}
	
	public void startCheckAnimation( boolean goingUp, GroceryIQCartList initiator )
	{
		initiator.doCheckAction(mRowId, mChecked);
	}
}
