/*
 * Draws a filled, 2-pixel bordered rounded panel behind its children, rounded only on the top
 * corners or only on the bottom corners. onFinishInflate chooses which by the view's id and
 * prepares the two paints, and onDraw then draws the shape.
 */
package com.obletix.GroceryIQ;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class GroceryIQEmailPod extends LinearLayout {
    private boolean mIsTop = true;

    private final Paint mBoundaryPaint = new Paint();
    private final Paint mFillPaint = new Paint();
    private final RectF mBoundaryRect = new RectF(0.0f, 0.0f, 0.0f, 0.0f);

    private static final float ROUNDRECT_RADIUS = 12.0f;

    public GroceryIQEmailPod(Context context) {
        super(context);
    }

    public GroceryIQEmailPod(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Only the view with id emailStorePod becomes the top pod; any other id gets the bottom
        // shape.
        mIsTop = getId() == R.id.emailStorePod;
         
        int boundaryColor = getContext().getResources().getColor(R.color.detail_handler_border);  
        int fillColor = getContext().getResources().getColor(R.color.detail_handler_fill);

        mBoundaryPaint.setStyle(Paint.Style.STROKE);
        mBoundaryPaint.setColor(boundaryColor);
        mBoundaryPaint.setStrokeWidth(2);

        int flags = mBoundaryPaint.getFlags();
        flags |= Paint.ANTI_ALIAS_FLAG;
        mBoundaryPaint.setFlags(flags);

        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(fillColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight();

        // Insetting by 1 pixel keeps the 2-pixel stroke from being clipped at the left and right
        // edges.
        mBoundaryRect.right = getWidth() - 1.0f;
        mBoundaryRect.left = 1.0f;
        if (mIsTop) {
            mBoundaryRect.top = 1.0f;
            // For a 40-pixel-high pod the rect spans 1..52, so its rounded bottom corners fall
            // outside the view and are clipped, leaving a square bottom.
            mBoundaryRect.bottom = height + ROUNDRECT_RADIUS;
            canvas.drawRoundRect(mBoundaryRect, ROUNDRECT_RADIUS, ROUNDRECT_RADIUS, mFillPaint);
            canvas.drawRoundRect(mBoundaryRect, ROUNDRECT_RADIUS, ROUNDRECT_RADIUS, mBoundaryPaint);
        } else {
            mBoundaryRect.bottom = height - 1.0f;
            // The rect starts 12 pixels above the view, so its rounded top corners are clipped off
            // and only the bottom corners show.
            mBoundaryRect.top = -ROUNDRECT_RADIUS;
            canvas.drawRoundRect(mBoundaryRect, ROUNDRECT_RADIUS, ROUNDRECT_RADIUS, mFillPaint);
            canvas.drawRoundRect(mBoundaryRect, ROUNDRECT_RADIUS, ROUNDRECT_RADIUS, mBoundaryPaint);
            //Top border
            canvas.drawLine(mBoundaryRect.left, 1.0f, mBoundaryRect.right, 1.0f, mBoundaryPaint);
        }
      
        // Called after the shape is drawn, so the layout's own drawing lands on top of it.
        super.onDraw(canvas);
    }
}
