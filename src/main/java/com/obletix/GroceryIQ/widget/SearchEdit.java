/*
 * A search field built as a ViewGroup holding two children: an EditText that spans the full width
 * and an ImageView button laid over its right end. Construction reads styled attributes into both
 * children and then adds them. onMeasure sizes the group from the edit text and fits the button's
 * height between margins. onLayout widens the edit text's right padding so text does not run under
 * the button. Text changes, editor actions and button clicks come back to this class, which
 * forwards them to three optional listeners.
 */
package com.obletix.GroceryIQ.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obletix.GroceryIQ.R;

/**
 * The class is its own text watcher, editor action listener and click listener; initEditText and
 * initImageView register it on the two children.
 */
public class SearchEdit extends ViewGroup implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener {
	/**
	 * Fallback values used when the matching styled attribute is absent.
	 */
	private static final boolean DEFAULT_SINGLELINE = true;
	private static final boolean DEFAULT_AUTOSHOWKEYBOARD = false;
	private static final boolean DEFAULT_DISABLEBUTTONWHENEMPTY = false;
	private static final boolean DEFAULT_FOCUSABLEINTOUCHMODE = true;

	/**
	 * Together with the manufacturer and model strings below, marks the single device case in
	 * which initEditText replaces IME_ACTION_DONE with IME_ACTION_NONE.
	 */
	private static final int KINDLE_FIRE_API_10 = 10;
	private static final String DEVICE_MANUFACTURER_AMAZON = "Amazon";
	private static final String DEVICE_MODEL_KINDLE_FIRE = "Kindle Fire";

	/**
	 * Raw pixel counts, chosen by initializePlatformConditionals and passed to setMinimumWidth and
	 * layout without any density scaling.
	 */
	private static final int MINIMUM_BUTTON_WIDTH_ICS = 96;
	private static final int BUTTON_BACKGROUND_COLOR_ICS = 0xFF7CCAE6;
	private static final int BUTTON_MARGIN_TOP_ICS = 4;
	private static final int BUTTON_MARGIN_RIGHT_ICS = 12;

	private static final int MINIMUM_BUTTON_WIDTH = 72;
	private static final int BUTTON_BACKGROUND_COLOR = 0xFFFEAA0C;
	private static final int BUTTON_MARGIN_TOP = 6;
	private static final int BUTTON_MARGIN_RIGHT = 8;

	/**
	 * Used on every platform: the left margin goes into the edit text's right padding, and the
	 * bottom margin is taken off the button's height and bottom edge.
	 */
	private static final int BUTTON_MARGIN_LEFT = 16;
	private static final int BUTTON_MARGIN_BOTTOM = 12;

	private boolean mDisableButtonWhenEmpty;
	private boolean mAutoShowKeyboard;

	/**
	 * Filled before anything else during construction, because initImageView reads the minimum
	 * width and background color, and measuring and layout read the margins.
	 */
	private int mMinimumButtonWidth;
	private int mButtonBackgroundColor;
	private int mButtonMarginTop;
	private int mButtonMarginRight;

	/**
	 * Both children are created once during construction and never replaced, so every delegating
	 * method below expects them to be set.
	 */
	private EditText mEditText;
	private ImageView mImageView;

	private OnTextChangeListener mOnTextChangedListener;
	private OnSubmitActionListener mOnSubmitActionListener;
	private OnCloseListener mOnCloseListener;

	public interface OnCloseListener {
		/**
		 * Called only when the button is clicked while the text is empty.
		 */
		public void onSearchEditClose(SearchEdit searchEdit);
	} // end interface: OnCloseListener

	public interface OnSubmitActionListener {
		/**
		 * Receives a String copy of the text, taken when any editor action arrives, whatever its
		 * action id.
		 */
		public void OnSearchEditSubmitAction(SearchEdit searchEdit, String text);
	} // end interface: OnSubmitActionListener

	public interface OnTextChangeListener {
		/**
		 * Receives the edit text's own Editable after each change.
		 */
		public void OnSearchEditTextChanged(SearchEdit searchEdit, Editable text);
	} // end interface: OnTextChangeListener

	public SearchEdit(Context context) {
		super(context);

		// With no attribute set, the default style is taken from the theme attribute
		// searchEditStyle; the three-argument constructor passes its defStyle through unchanged.
		initialize(null, R.attr.searchEditStyle);
	} // end constructor

	public SearchEdit(Context context, AttributeSet attrs) {
		super(context, attrs);

		initialize(attrs, R.attr.searchEditStyle);
	} // end constructor

	public SearchEdit(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initialize(attrs, defStyle);
	} // end constructor

	// Attribute values are read by their index within R.styleable.SearchEdit.
	private void initialize(AttributeSet attrs, int defStyle) {
		// Must run first: initImageView uses the minimum width and the default button color set
		// here.
		initializePlatformConditionals();

		final TypedArray searchEdit =
			getContext().obtainStyledAttributes(attrs, R.styleable.SearchEdit, defStyle, 0);

		// The group itself is not focusable; focus is meant for the edit text and the button.
		setFocusable(false);

		mDisableButtonWhenEmpty =
			searchEdit.getBoolean(12, DEFAULT_DISABLEBUTTONWHENEMPTY);
		mAutoShowKeyboard =
			searchEdit.getBoolean(9, DEFAULT_AUTOSHOWKEYBOARD);

		// Both helpers read from the TypedArray, so they have to run before recycle() releases it.
		initEditText(searchEdit);
		initImageView(searchEdit);

		searchEdit.recycle();

		// The edit text is added first, so the button, added second, is drawn on top of it.
		addView(mEditText);
		addView(mImageView);

		// Applies the disable-when-empty rule to any initial text taken from index 4, since no
		// text callback fires during construction.
		updateEnabledState();
	} // end initialize

	private void initializePlatformConditionals() {
		/* Button size, color and margins differ between ICS and later
		 * and older platforms.
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mMinimumButtonWidth = MINIMUM_BUTTON_WIDTH_ICS;

			mButtonBackgroundColor = BUTTON_BACKGROUND_COLOR_ICS;
			mButtonMarginTop = BUTTON_MARGIN_TOP_ICS;
			mButtonMarginRight = BUTTON_MARGIN_RIGHT_ICS;
		} else {
			mMinimumButtonWidth = MINIMUM_BUTTON_WIDTH;

			mButtonBackgroundColor = BUTTON_BACKGROUND_COLOR;
			mButtonMarginTop = BUTTON_MARGIN_TOP;
			mButtonMarginRight = BUTTON_MARGIN_RIGHT;
		} // end else
	} // end initializePlatformConditionals

	private void initEditText(TypedArray searchEdit) {
		mEditText = new EditText(getContext());

		final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				 ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		mEditText.setLayoutParams(layoutParams);

		// -1 marks a missing attribute. For example, end=3 gives values()[2], which is END.
		int ordinal = searchEdit.getInt(2, -1);

		if (ordinal > 0) {
			// The attribute's enum runs none=0, start=1, middle=2, end=3, marquee=4, one ahead of
			// TruncateAt.values() (START first); none leaves the EditText as it is.
			final TextUtils.TruncateAt ellipsize = TextUtils.TruncateAt.values()[ordinal - 1];

			mEditText.setEllipsize(ellipsize);
		} // end if

		final boolean focusableInTouchMode =
			searchEdit.getBoolean(3, DEFAULT_FOCUSABLEINTOUCHMODE);

		mEditText.setFocusableInTouchMode(focusableInTouchMode);

		// The stored value is passed to setImeOptions as-is; -1 means the attribute was not given.
		ordinal = searchEdit.getInt(8, -1);

		if (ordinal != -1) {
			mEditText.setImeOptions(ordinal);

			boolean workaround = false;

			// The swap applies only when the value is exactly IME_ACTION_DONE, with no flags
			// added, and the device reports API 10 along with the matching manufacturer and model.
			// It overwrites the option set just above.
			if (ordinal == EditorInfo.IME_ACTION_DONE) {
				workaround =
					(Build.VERSION.SDK_INT == KINDLE_FIRE_API_10) &&
					(TextUtils.equals(Build.MANUFACTURER, DEVICE_MANUFACTURER_AMAZON)) &&
					(TextUtils.equals(Build.MODEL, DEVICE_MODEL_KINDLE_FIRE));
			} // end if

			if (workaround) {
				mEditText.setImeOptions(EditorInfo.IME_ACTION_NONE);
			} // end if
		} // end if

		ordinal = searchEdit.getInt(7, -1);

		if (ordinal != -1) {
			mEditText.setInputType(ordinal);
		} // end if

		int resourceId = -1;
		CharSequence text;

		// Hint and text are set only when present. No text callback fires here because the watcher
		// is added at the end of this method.
		text = searchEdit.getString(5);

		if (text != null) {
			mEditText.setHint(text);
		} // end if

		text = searchEdit.getString(4);

		if (text != null) {
			mEditText.setText(text);
		} // end if

		resourceId = searchEdit.getResourceId(0, -1);

		if (resourceId != -1) {
			// The text appearance is applied before the explicit color, so a color at index 1
			// overrides the appearance's color.
			mEditText.setTextAppearance(getContext(), resourceId);
		} // end if

		// -1 is itself a valid color (opaque white), so hasValue, not the returned value, decides
		// whether a color was given.
		final int textColor = searchEdit.getColor(1, -1);

		if (searchEdit.hasValue(1)) {
			mEditText.setTextColor(textColor);
		} // end if

		// Each side defaults to the EditText's current padding, so only the sides that are
		// supplied change. The right side is replaced in onLayout whenever the bounds change.
		final int paddingLeft = searchEdit.getDimensionPixelOffset(14, mEditText.getPaddingLeft());
		final int paddingTop = searchEdit.getDimensionPixelOffset(13, mEditText.getPaddingTop());
		final int paddingRight = searchEdit.getDimensionPixelOffset(15, mEditText.getPaddingRight());
		final int paddingBottom = searchEdit.getDimensionPixelOffset(16, mEditText.getPaddingBottom());

		mEditText.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

		final boolean singleLine =
			searchEdit.getBoolean(6, DEFAULT_SINGLELINE);

		mEditText.setSingleLine(singleLine);

		// Registered last so the setText call above is not reported to the watcher or the
		// listener.
		mEditText.addTextChangedListener(this);
		mEditText.setOnEditorActionListener(this);
	} // end initEditText

	private void initImageView(TypedArray searchEdit) {
		mImageView = new ImageView(getContext());

		final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

		mImageView.setLayoutParams(layoutParams);

		// Measured with an unspecified width, so the button takes its natural width but never less
		// than this platform-dependent minimum.
		mImageView.setMinimumWidth(mMinimumButtonWidth);
		mImageView.setScaleType(ImageView.ScaleType.CENTER);
		mImageView.setClickable(true);
		mImageView.setFocusable(true);
		// With zero padding, the CENTER scale type places the image in the middle of the whole
		// button area.
		mImageView.setPadding(0, 0, 0, 0);

		mImageView.setOnClickListener(this);

		// The default background has only a pressed-and-enabled entry. In every other state no
		// entry matches, so the button shows no background until pressed.
		Drawable drawable = searchEdit.getDrawable(10);

		if (drawable != null) {
			mImageView.setBackgroundDrawable(drawable);
		} else {
			final StateListDrawable stateListDrawable = new StateListDrawable();

			stateListDrawable.addState(
				PRESSED_ENABLED_STATE_SET,
				new ColorDrawable(mButtonBackgroundColor));

			mImageView.setBackgroundDrawable(stateListDrawable);
		} // end else

		// Optional icon; without it the button has no image until setButtonImage is called.
		drawable = searchEdit.getDrawable(11);

		if (drawable != null) {
			mImageView.setImageDrawable(drawable);
		} // end if
	} // end initImageView

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);

		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		// The edit text is measured with the group's own specs. Its result is then limited by the
		// group's constraints: AT_MOST 400 with a measured width of 300 gives 300, and UNSPECIFIED
		// keeps the measured value because getDefaultSize returns it unchanged in that mode.
		mEditText.measure(widthMeasureSpec, heightMeasureSpec);

		int heightResult = mEditText.getMeasuredHeight();
		int widthResult = mEditText.getMeasuredWidth();

		switch (widthMode) {
			default:
				widthResult = widthSize;

				break;

			case MeasureSpec.EXACTLY:
				/* keep the measured width of the edit text */
				break;

			case MeasureSpec.AT_MOST:
				widthResult = Math.min(widthSize, widthResult);

				break;

			case MeasureSpec.UNSPECIFIED:
				widthResult = getDefaultSize(widthResult, widthMeasureSpec);

				break;
		} // end switch

		switch (heightMode) {
			default:
				heightResult = heightSize;

				break;

			case MeasureSpec.EXACTLY:
				/* keep the measured height of the edit text */
				break;

			case MeasureSpec.AT_MOST:
				heightResult = Math.min(heightSize, heightResult);

				break;

			case MeasureSpec.UNSPECIFIED:
				heightResult = getDefaultSize(heightResult, heightMeasureSpec);

				break;
		} // end switch

		// The button gets an exact height equal to the group height minus the top and bottom
		// margins. For example, height 60 with ICS margins 4 and 12 gives 44.
		final int heightSpecMax = MeasureSpec.makeMeasureSpec(heightResult - mButtonMarginTop - BUTTON_MARGIN_BOTTOM, MeasureSpec.EXACTLY);

		// A spec of 0 decodes as UNSPECIFIED with size 0, leaving the button free to choose its
		// width above its minimum.
		mImageView.measure(0, heightSpecMax);

		final int widthSpec = MeasureSpec.makeMeasureSpec(widthResult, MeasureSpec.EXACTLY);
		final int heightSpec = MeasureSpec.makeMeasureSpec(heightResult, MeasureSpec.EXACTLY);

		// Both results are passed as EXACTLY specs, so View's default measurement records them
		// unchanged.
		super.onMeasure(widthSpec, heightSpec);
	} // end onMeasure

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

		if (gainFocus && mAutoShowKeyboard) {
			showKeyboard();
		} // end if
	} // end onFocusChanged

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Runs only when the bounds change; otherwise the children keep their previous positions
		// and padding.
		if (changed) {
			final int buttonWidth = mImageView.getMeasuredWidth();

			// Reserves space for the button. With the ICS values and a 96 px button the right
			// padding becomes 12 + 96 + 16 = 124. Any right padding set through attributes or
			// setEditPadding is replaced here.
			mEditText.setPadding(
				mEditText.getPaddingLeft(),
				mEditText.getPaddingTop(),
				mButtonMarginRight + buttonWidth + BUTTON_MARGIN_LEFT,
				mEditText.getPaddingBottom());

			mEditText.layout(0, 0, r - l, b - t);
			// The button's right edge stops the right margin short of the group's edge, so it
			// draws narrower than its measured width: 96 − 12 = 84 px on ICS. It also sits between
			// the top and bottom margins.
			mImageView.layout(r - l - buttonWidth, mButtonMarginTop, r - l - mButtonMarginRight, b - t - BUTTON_MARGIN_BOTTOM);
		} // end if
	} // end onLayout

	private void updateEnabledState() {
		// The null checks allow calls before both children exist. With the flag off nothing is
		// changed, so the button keeps whatever enabled state it had.
		if (mDisableButtonWhenEmpty && (mImageView != null) && (mEditText != null)) {
			mImageView.setEnabled(mEditText.getText().length() > 0);
		} // end if
	} // end updateEnabledState

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		/* do nothing */
	} // end beforeTextChanged

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		/* do nothing */
	} // end onTextChanged

	@Override
	public void afterTextChanged(Editable s) {
		// The button state is updated before the listener runs, so the listener sees the button
		// already matching the new text.
		updateEnabledState();

		if (mOnTextChangedListener != null) {
			mOnTextChangedListener.OnSearchEditTextChanged(this, s);
		} // end if
	} // end afterTextChanged

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Every editor action counts as a submit, whatever its id or key event.
		if (mOnSubmitActionListener != null) {
			mOnSubmitActionListener.OnSearchEditSubmitAction(this, mEditText.getText().toString());
		} // end if

		// Returning true marks the action as handled, so the EditText's default handling of the
		// action does not run.
		return true;
	} // end onEditorAction

	@Override
	public void onClick(View view) {
		if (view == mImageView) {
			// Empty text with a close listener reports a close. Otherwise the text is cleared,
			// which also happens on an empty field when no close listener is set.
			if (TextUtils.isEmpty(mEditText.getText()) && (mOnCloseListener != null)) {
				mOnCloseListener.onSearchEditClose(this);
			} else {
				// Clearing the text fires afterTextChanged, which already updates the button and
				// notifies the text listener; the call below repeats the update.
				mEditText.setText("");

				updateEnabledState();
			} // end else
		} // end if
	} // end onClick

	public CharSequence getHint() {
		return mEditText.getHint();
	} // end getHint

	public void setHint(CharSequence hint) {
		mEditText.setHint(hint);
	} // end setHint
	
	public void setHint(int resId) {
		mEditText.setHint(resId);
	} // end setHint

	public int getSelectionEnd() {
		return mEditText.getSelectionEnd();
	} // end getSelectionEnd

	public int getSelectionStart() {
		return mEditText.getSelectionStart();
	} // end getSelectionStart

	public Editable getText() {
		return mEditText.getText();
	} // end getText

	public void setText(CharSequence text) {
	    mEditText.setText(text);
	} // end setText

	public boolean isSingleLine() {
		// Infers single-line mode from a maximum of one line, the value setSingleLine(true)
		// produces.
		return (mEditText.getMaxLines() == 1);
	} // end isSingleLine

	public void setSelection(int index) {
		mEditText.setSelection(index);
	} // end setSelection

	public void setSelection(int start, int stop) {
		mEditText.setSelection(start, stop);
	} // end setSelection

	public void setSingleLine(boolean singleLine) {
		mEditText.setSingleLine(singleLine);
	} // end setSingleLine

	public int getImeOptions() {
		return mEditText.getImeOptions();
	} // end getImeOptions

	public void setImeOptions(int imeOptions) {
		mEditText.setImeOptions(imeOptions);
	} // end setImeOptions

	public int getInputType() {
		return mEditText.getInputType() ;
	} // end getInputType

	public void setInputType(int inputType) {
		mEditText.setInputType(inputType);
	} // end setInputType

	public Drawable getButtonBackground() {
		return mImageView.getBackground();
	} // end getButtonBackground

	public void setButtonBackground(Drawable drawable) {
		mImageView.setBackgroundDrawable(drawable);
	} // end setButtonBackground
	
	public void setButtonBackgroundColor(int color) {
		mImageView.setBackgroundColor(color);
	} // end setButtonBackgroundColor

	public void setButtonBackgroundResource(int resource) {
		mImageView.setBackgroundResource(resource);
	} // end setButtonBackgroundResource
	
	public void setButtonImage(int image) {
		mImageView.setImageResource(image);
	} // end setButtonImage

	public void setButtonImage(Drawable image) {
		mImageView.setImageDrawable(image);
	} // end setButtonImage

	public void setOnCloseListener(OnCloseListener onCloseListener) {
		mOnCloseListener = onCloseListener;
	} // end setOnCloseListener

	public void setOnSubmitActionListener(OnSubmitActionListener onSubmitActionListener) {
		mOnSubmitActionListener = onSubmitActionListener;
	} // end setOnSubmitActionListener

	public void setOnTextChangedListener(OnTextChangeListener onTextChangedListener) {
		mOnTextChangedListener = onTextChangedListener;
	} // end setOnTextChangedListener

	public void setDisableButtonWhenEmpty(boolean disableButtonWhenEmpty) {
		// Acts only on an actual change, and re-applies the rule to the current text at once.
		if (disableButtonWhenEmpty != mDisableButtonWhenEmpty) {
			mDisableButtonWhenEmpty = disableButtonWhenEmpty;

			updateEnabledState();
		} // end if
	} // end setDisableButtonWhenEmpty
	
	// The following methods wrap EditText methods so they are exposed.
	public void setEditPadding(int left, int top, int right, int bottom) {
		mEditText.setPadding(left, top, right, bottom);
	} // end setEditPadding
	
	public void setEllipsize(TextUtils.TruncateAt whereTo) {
		mEditText.setEllipsize(whereTo);
	} // end setEllipsize
	
	@Override
	public void setFocusableInTouchMode(boolean focusableInTouchMode) {
		mEditText.setFocusableInTouchMode(focusableInTouchMode);
	} // end setFocusableInTouchMode

	public void setRawInputType(int type) {
		mEditText.setRawInputType(type);
	} // end setRawInputType

	public void setTextAppearance(Context context, int resid) {
		mEditText.setTextAppearance(context, resid);
	} // end setTextAppearance

	public void setTextColor(int color) {
		mEditText.setTextColor(color);
	} // end setTextColor

	public void setTextColor(ColorStateList colors) {
		mEditText.setTextColor(colors);
	} // end setTextColor

	public void setAutoShowKeyboard(boolean autoShowKeyboard) {
		mAutoShowKeyboard = autoShowKeyboard;
	} // end setAutoShowKeyboard

	public boolean getAutoShowKeyboard() {
		return mAutoShowKeyboard;
	} // end getAutoShowKeyboard

	public void showKeyboard() {
		// Focus is requested first so the soft keyboard is shown for the edit text; SHOW_FORCED
		// asks for it even without an explicit user request.
		mEditText.requestFocus();

		final InputMethodManager inputMethodManager =
			(InputMethodManager)mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		inputMethodManager.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
	} // end showKeyboard

	public void hideKeyboard() {
		// Hiding uses the edit text's window token, so it works whether or not the edit text
		// currently has focus.
		final InputMethodManager inputMethodManager =
			(InputMethodManager)mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		inputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
	} // end hideKeyboard
} // end class: SearchEdit
