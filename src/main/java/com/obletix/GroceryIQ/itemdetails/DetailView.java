/*
 * Base class for the rows of the item detail screen. Each subclass pairs with a DetailHandler that
 * supplies its data, fills itself in bindView and opens an editor in showDetails. After inflation
 * it keeps the hosting ItemDetailActivity as mParent, so it must be inflated with that activity as
 * its context. The shared dismissDialog closes a dialog held in mEditDialog and hides the
 * keyboard.
 */
package com.obletix.GroceryIQ.itemdetails;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.obletix.GroceryIQ.GroceryIQUtils;

public abstract class DetailView extends RelativeLayout implements
		View.OnClickListener {
	
	protected ItemDetailActivity mParent;
	protected Dialog mEditDialog;

	protected boolean mDialogVisible = false;
	private boolean mEditable;

	public DetailView(Context context) {
		super(context);
	}

	public DetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The cast throws ClassCastException if the context is anything other than an
		// ItemDetailActivity.
		mParent = (ItemDetailActivity) getContext();
	}

	public abstract DetailHandler getItemHandler();

	public abstract void setItemHandler(DetailHandler detailHandler);

	public abstract void showDetails();

	public abstract void bindView();

	public boolean isEditable() {
		return mEditable;
	}

	/**
	 * Only records the flag; subclasses override this to change whether their controls respond to
	 * clicks.
	 */
	public void setEditable(boolean editable) {
		mEditable = editable;
	}

	public void onClick(View view) {
	}

	/**
	 * Dismisses the dialog opened when the text field is clicked
	 * 
	 * @return Whether the function dismissed the dialog
	 */
	public boolean dismissDialog() {
		boolean dismissed = false;
		// Returns false when no dialog is held, so callers can tell whether anything was closed.
		if (mEditDialog != null) {
			GroceryIQUtils.hideKeyboard(mEditDialog.getCurrentFocus());
			mEditDialog.dismiss();
			// Clearing the field makes a repeated call do nothing.
			mEditDialog = null;
			dismissed = true;
		}
		return dismissed;
	}

}
