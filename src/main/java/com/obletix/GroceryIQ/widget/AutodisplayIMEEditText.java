/*
 * Edit field that forces the soft keyboard up when it gains focus or its window regains focus,
 * unless suppressIME was called, and keeps the keyboard out of full-screen extract mode. An
 * underline span stands in for a selection highlight: setUnderlinedSpan and readState add it, and
 * the next selection change removes it. writeState and readState carry the text and underlined
 * range through a Bundle, and the back key can be routed to the host activity.
 */
package com.obletix.GroceryIQ.widget;

import com.obletix.GroceryIQ.R;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * AutodisplayIMEEditText adjusts EditText processing to cause the soft keyboard
 * to appear when the text edit view gains focus.
 */
public class AutodisplayIMEEditText extends
		EditText
{
	private static final String TEXT_IDENTIFIER = "AutodisplayIMEEditText.TEXT";
	private static final String TEXT_START_IDENTIFIER = "AutodisplayIMEEditText.START";
	private static final String TEXT_END_IDENTIFIER = "AutodisplayIMEEditText.END";
	/**
	 * When true, focus changes never show the keyboard; suppressIME sets it and resetIME clears
	 * it.
	 */
	private boolean mSuppressIME;
	private boolean mPassActionButtonToActivity;
	/**
	 * The one span standing in for a highlight; null when none is applied.
	 */
	private UnderlineSpan mFakeHighlight;
	
	public AutodisplayIMEEditText( Context context )
	{
		super( context );
		mSuppressIME = false;
		mPassActionButtonToActivity = true;
		mFakeHighlight = null;
		// With automatic state saving off, restoring the text depends on the host calling
		// writeState and readState.
		setSaveEnabled(false);
		// Every constructor ends here, so back key forwarding starts disabled even though the
		// field was set true just above; resetActionButtonHandling turns it on.
		handleActionButtonInternally();
	}
	
	public AutodisplayIMEEditText( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		mSuppressIME = false;
		mPassActionButtonToActivity = true;
		mFakeHighlight = null;
		setSaveEnabled(false);
		handleActionButtonInternally();
	}
	
	public AutodisplayIMEEditText( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
		mSuppressIME = false;
		mPassActionButtonToActivity = true;
		mFakeHighlight = null;
		setSaveEnabled(false);
		handleActionButtonInternally();
	}
	
	public InputConnection onCreateInputConnection( EditorInfo outAttrs )
	{
		InputConnection ic = super.onCreateInputConnection( outAttrs );
		
		// NOTE: the EditorInfo.IME_FLAG_NO_EXTRACT_UI flag keeps the keyboard from
		// moving text from the edit control to an extraction area at the top of
		// the screen.
		
		outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		
		return ic;
	}
	
	public void suppressIME( )
	{
		mSuppressIME = true;
	}
	
	public void resetIME( )
	{
		mSuppressIME = false;
	}
	
	public void handleActionButtonInternally( )
	{
		mPassActionButtonToActivity = false;
	}
	
	public void resetActionButtonHandling( )
	{
		mPassActionButtonToActivity = true;
	}
	
	public void showKeyboard( )
	{
		InputMethodManager imm = ( InputMethodManager ) getContext( ).getSystemService( Context.INPUT_METHOD_SERVICE );
		imm.showSoftInput( this, InputMethodManager.SHOW_FORCED );
	}

	public void onWindowFocusChanged( boolean hasWindowFocus )
	{
		super.onWindowFocusChanged( hasWindowFocus );

		if ( hasWindowFocus && !mSuppressIME )
		{
			showKeyboard( );
		}
	}

	protected void onSelectionChanged( int selStart, int selEnd )
	{
		if( mFakeHighlight != null )
		{
			Editable text = getText();
			
			// The span is always added after setSelection or selectAll, so those calls do not
			// remove it; only a later selection change does.
			text.removeSpan( mFakeHighlight );
			mFakeHighlight = null;
			
			setHighlightColor( getResources().getColor( R.color.original_highlight ) );
		}
	}
	
	public void writeState( Bundle outState )
	{
		if ( outState != null )
		{
			Editable text = getText( );
			// When the span is not on the text, both calls return -1, and readState skips a range
			// holding -1.
			int start = text.getSpanStart( mFakeHighlight );
			int end = text.getSpanEnd( mFakeHighlight );
			
			outState.putString( TEXT_IDENTIFIER, text.toString( ) );
			outState.putInt( TEXT_START_IDENTIFIER, start );
			outState.putInt( TEXT_END_IDENTIFIER, end );
		}
	}
	
	public void readState( Bundle inState, boolean overwriteIfNull )
	{
		if ( inState != null )
		{
			String text = inState.getString( TEXT_IDENTIFIER );
			int start = inState.getInt( TEXT_START_IDENTIFIER );
			int end = inState.getInt( TEXT_END_IDENTIFIER );
			
			// Both ends must be non-negative with end not before start: saved values -1 and -1
			// change nothing, while 2 and 5 restore the text, select characters 2 to 4 and
			// underline them.
			if( end >= start && end >= 0 && start >= 0 )
			{
				// With overwriteIfNull false, an empty or missing saved text leaves the current
				// contents alone.
				if( overwriteIfNull || !TextUtils.isEmpty( text ) )
				{
					setText( text );
					setSelection( start, end );
					
					mFakeHighlight = new UnderlineSpan( );
					
					Spannable spanRange = getText();
					
					spanRange.setSpan( mFakeHighlight, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
				}
			}
		}
	}
	
	public void setUnderlinedSpan( String value )
	{
		setText(value);
		selectAll();
		
		mFakeHighlight = new UnderlineSpan();
		
		Spannable spanRange = getText();
		
		// EXCLUSIVE_EXCLUSIVE keeps text typed at either edge from extending the underline.
		spanRange.setSpan( mFakeHighlight, 0, spanRange.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
	}

	@Override
	protected void onFocusChanged( boolean gainFocus, int direction, Rect previouslyFocusedRect )
	{
		super.onFocusChanged( gainFocus, direction, previouslyFocusedRect );

		if ( gainFocus && !mSuppressIME )
		{
			showKeyboard( );
		}
	}

	@Override
	public boolean onKeyPreIme( int keyCode, KeyEvent event )
	{
		boolean retval = false;

		// when enabled, the first back key press is passed on to the activity before the keyboard sees it.
		if ( mPassActionButtonToActivity && ( keyCode == KeyEvent.KEYCODE_BACK ) && ( event.getAction( ) == KeyEvent.ACTION_DOWN ) )
		{
			int repeat_count = event.getRepeatCount( );

			// Only the initial press with repeat count 0 goes to the host activity, which must be
			// the context, and returning true keeps it from the keyboard; held-key repeats and the
			// key-up fall through to the superclass.
			if ( repeat_count == 0 )
			{
				( ( Activity ) getContext( ) ).onKeyDown( keyCode, event );
				retval = true;
			}
		}

		retval = retval ? retval : super.onKeyPreIme( keyCode, event );

		return retval;
	}
}
