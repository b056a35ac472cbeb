package com.obletix.GroceryIQ.couponing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.obletix.GroceryIQ.R;

/**
 * CouponDetail item. Custom RelativeLayout which draws a background below the
 * content as follows: 1. Top item: rounded rect using fill and border colors,
 * extended below the view so only the top corners are rounded. 2. Center
 * items: plain rect using fill and border colors. 3. Bottom item: rounded rect
 * extended above the view so only the bottom corners are rounded, plus a
 * border line along the top edge.
 * 
 * Usage: use {@link #setPlace(boolean, boolean)} to set place of item - true is
 * top or last.
 * 
 */

public class CouponDetailItem extends RelativeLayout {
	/**
	 * Corner radius in pixels, also used to push the unrounded edge outside the view.
	 */
	private final static float ROUNDRECT_RADIUS = 12;
	private final Paint mBoundaryPaint = new Paint();
	private final Paint mFillPaint = new Paint();
	private final RectF mBoundaryRect = new RectF(0, 0, 0, 0);
	protected boolean mBottom = false;
	protected boolean mTop = false;

	public CouponDetailItem(Context context) {
		super(context);
	}

	public CouponDetailItem(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public CouponDetailItem(Context context, AttributeSet attr, int style) {
		super(context, attr, style);
	}

	/**
	 * Sets the item's place in the layout.
	 * 
	 * @param top
	 *            true if this is the first item
	 * @param bottom
	 *            true if this is the last item
	 */
	public void setPlace(boolean top, boolean bottom) {
		mBottom = bottom;
		mTop = top;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// A layout without a background leaves a ViewGroup's will-not-draw flag set, so onDraw
		// would never paint the rounded background.
		setWillNotDraw(false);
		/*
		 * Prepare border paint
		 */
		final int boundary = getContext().getResources().getColor(
				R.color.detail_handler_border);
		final int fill = getContext().getResources().getColor(
				R.color.detail_handler_fill);
		// The stroke is 2 pixels wide and centred on the rect edge, so the 1-pixel inset below
		// keeps all of it inside the view.
		mBoundaryPaint.setStyle(Paint.Style.STROKE);
		mBoundaryPaint.setColor(boundary);
		mBoundaryPaint.setStrokeWidth(2);
		int flags = mBoundaryPaint.getFlags();
		flags |= Paint.ANTI_ALIAS_FLAG;
		mBoundaryPaint.setFlags(flags);

		/*
		 * Fill paint
		 */
		mFillPaint.setStyle(Paint.Style.FILL);
		mFillPaint.setColor(fill);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		/*
		 * Setup paint and draw boundary
		 */
		final float h = getHeight();
		// A 1-pixel inset on each side, so with width 100 the rect spans 1 to 99.
		mBoundaryRect.right = getWidth() - 1;
		mBoundaryRect.left = 1;
		if (mTop) {
			mBoundaryRect.top = 1;
			if (mBottom) { // one item only
				mBoundaryRect.bottom = h - 1;
			} else {
				// Extends the rect one radius below the view, so the bottom corners fall outside
				// and only the top corners show rounded.
				mBoundaryRect.bottom = h + ROUNDRECT_RADIUS;
			}
			canvas.drawRoundRect(mBoundaryRect, ROUNDRECT_RADIUS,
					ROUNDRECT_RADIUS, mFillPaint);
			canvas.drawRoundRect(mBoundaryRect, ROUNDRECT_RADIUS,
					ROUNDRECT_RADIUS, mBoundaryPaint);
		} else if (mBottom) {
			mBoundaryRect.bottom = h - 1;
			// Extends the rect one radius above the view, so only the bottom corners show rounded
			// and the top edge is off view.
			mBoundaryRect.top = -ROUNDRECT_RADIUS;
			canvas.drawRoundRect(mBoundaryRect, ROUNDRECT_RADIUS,
					ROUNDRECT_RADIUS, mFillPaint);
			canvas.drawRoundRect(mBoundaryRect, ROUNDRECT_RADIUS,
					ROUNDRECT_RADIUS, mBoundaryPaint);
			// The rect's top edge is off view here, so this line draws the separator from the item
			// above.
			canvas.drawLine(mBoundaryRect.left, 1, mBoundaryRect.right, 1,
					mBoundaryPaint);
		} else {
			// The bottom edge sits past the view, so a centre item shows only its top border; the
			// item below supplies the line between them.
			mBoundaryRect.bottom = h + 1;
			mBoundaryRect.top = 1;
			canvas.drawRect(mBoundaryRect, mFillPaint);
			canvas.drawRect(mBoundaryRect, mBoundaryPaint);
		}
		/*
		 * call parent to draw content
		 */
		super.onDraw(canvas);
	}

}
