/*
 * A RelativeLayout that paints its own bordered background so that stacked items read as one
 * rounded panel. setPlace marks the item as top, bottom, both or middle, and onDraw picks the
 * shape from those flags. The paints are set up in onFinishInflate, so a view built in code
 * without inflation draws with default paints. The background is drawn before super.onDraw, so it
 * sits beneath whatever the layout draws.
 */
package com.obletix.GroceryIQ.couponing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.obletix.GroceryIQ.R;

public class GroceryIQCouponDetailItem extends RelativeLayout {

	
	private static final float ROUNDRECT_RADIUS = 12.0f;
	private final Paint mBoundaryPaint = new Paint();
	private final Paint mFillPaint = new Paint();
	private final RectF mBoundaryRect = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
	protected  boolean mBottom = false;
	protected  boolean mTop = false;
	
	public GroceryIQCouponDetailItem(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public GroceryIQCouponDetailItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public GroceryIQCouponDetailItem(Context context) {
		super(context);
	}
	
	public void setPlace(boolean top, boolean bottom){
		
		mBottom = bottom;
		mTop = top;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		final int boundaryColor = getContext().getResources().getColor(R.color.detail_handler_border);
		final int fillColor = getContext().getResources().getColor(R.color.detail_handler_fill);
		mBoundaryPaint.setStyle(Paint.Style.STROKE);
		mBoundaryPaint.setColor(boundaryColor);
		mBoundaryPaint.setStrokeWidth(2.0f);
		int flags = mBoundaryPaint.getFlags();
		flags |= Paint.ANTI_ALIAS_FLAG;
		mBoundaryPaint.setFlags(flags);
		mFillPaint.setStyle(Paint.Style.FILL);
		mFillPaint.setColor(fillColor);
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
        final float height = getHeight();
        // The 1px inset with a 2px stroke centred on the edge keeps the border on pixels 0 to 2,
        // fully inside the view.
        mBoundaryRect.right = getWidth() - 1;
        mBoundaryRect.left = 1.0f;
        if (mTop) {
            mBoundaryRect.top = 1.0f;
            if (mBottom) {
            	mBoundaryRect.bottom = height - 1.0f;
            } else {
            	// Top-only items push the rectangle's bottom one radius past the view, so the
            	// lower rounded corners are clipped away. For a height of 100, the bottom is at
            	// 112.
            	mBoundaryRect.bottom = height + ROUNDRECT_RADIUS;
            }
            canvas.drawRoundRect(mBoundaryRect, ROUNDRECT_RADIUS, ROUNDRECT_RADIUS, mFillPaint);
            canvas.drawRoundRect(mBoundaryRect, ROUNDRECT_RADIUS, ROUNDRECT_RADIUS, mBoundaryPaint);   	
        } else if (mBottom) {
        	mBoundaryRect.bottom = height - 1.0f;
        	// Bottom-only items start one radius above the view to hide the upper corners. The
        	// line at y=1 then draws the top border that separates this item from the one above.
        	mBoundaryRect.top = -ROUNDRECT_RADIUS;
        	canvas.drawRoundRect(mBoundaryRect, ROUNDRECT_RADIUS, ROUNDRECT_RADIUS, mFillPaint);
            canvas.drawRoundRect(mBoundaryRect, ROUNDRECT_RADIUS, ROUNDRECT_RADIUS, mBoundaryPaint);
            canvas.drawLine(mBoundaryRect.left, 1.0f, mBoundaryRect.right, 1.0f, mBoundaryPaint);
        } else {
        	// Middle items use a plain rectangle whose bottom edge sits at height+1, so the bottom
        	// stroke falls mostly outside the view and stacked items don't show a doubled border.
        	mBoundaryRect.bottom = height + 1.0f;
            mBoundaryRect.top = 1.0f;
            canvas.drawRect(mBoundaryRect, mFillPaint);
            canvas.drawRect(mBoundaryRect, mBoundaryPaint);
        }
        super.onDraw(canvas);
    }
	
}
