/*
 * Draws the background of a coupon pod in three layers: a filled rounded rectangle, a
 * state-specific base image pinned to the bottom and clipped to that rectangle, and a stroked
 * border over both. setPodState records the state, which onDraw later uses to pick the base image,
 * and at once pushes the matching badge image into the parent pod's badge ImageView. Both image
 * sets load lazily into static arrays shared by every instance. The boundary path, clip rectangle
 * and paint are also shared, and the path is rebuilt only when the drawn size differs from the
 * size last cached. onMeasure forces the height to a fixed dimension minus the view's vertical
 * margins.
 */
package com.obletix.GroceryIQ.couponing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obletix.GroceryIQ.R;

public class GroceryIQPodBackgroundView extends View {
    
    /**
     * Lazily filled cache of base drawables, indexed in parallel with mStateIdArrayBase. The six
     * slots must stay in step with the six resource ids.
     */
    private static final Drawable[] mStateDrawableArrayBase = { 
        null, null, null, null, null, null };
    /**
     * Resource ids for the base revealed under the pod, indexed by pod state. Index 3 is the
     * fallback for out-of-range states.
     */
    private static final int mStateIdArrayBase[] = { 
        R.drawable.pod_add_to_card_base_patch,
        R.drawable.pod_added_to_card_base_patch,
        R.drawable.pod_added_base_patch,
        R.drawable.pod_clip_base_patch,
        R.drawable.pod_clipped_base_patch,
        R.drawable.pod_emailed_base_patch };
    
    /**
     * Lazily filled cache of badge drawables, parallel to mStateIdArrayBadge in the same way as
     * the base arrays.
     */
    private static final Drawable[] mStateDrawableArrayBadge = { 
        null, null, null, null, null, null };
    private static final int mStateIdArrayBadge[] = { 
        R.drawable.pod_add_to_card_badge,
        R.drawable.pod_added_to_card_badge,
        R.drawable.pod_added_badge,
        R.drawable.pod_clip_badge,
        R.drawable.pod_clipped_badge,
        R.drawable.pod_emailed_badge };
    
    /**
     * Rounded-rect outline shared by all instances and rebuilt by validateClipPathAndRgn only on a
     * size change. It is used for the fill, the clip and the border stroke.
     */
    private static final Path sBoundaryPathCache = new Path();
    private static final RectF sClipRect         = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
    /**
     * Shared by every instance, so onDraw sets style and color before each path it draws.
     */
    private static final Paint sSharedPaint      = new Paint();
    /**
     * Size the cached path was built for. Starting at 0 means the first draw at any nonzero size
     * builds the path.
     */
    private static int         sPathCacheWidth   = 0;
    private static int         sPathCacheHeight  = 0;
    
    /**
     * Radius and stroke width in pixels, read once from dimension resources in each constructor.
     */
    private final float mRoundRectRadius;
    private final float mStrokeWidth;
    
    /**
     * Current pod state index, 0 until setPodState is called. Values outside 0..5 draw the index-3
     * images.
     */
    private int mPodState  = 0;
    /**
     * Fixed pixel height of the offer row; onMeasure subtracts this view's margins from it.
     */
    private final int mParentHeight;
    protected int mFillColor;
    protected int mBoundaryColor;
    
    /**
     * Returns the cached base drawable for a state, loading it from resources on first request.
     * For example, state 7 is out of range and maps to slot 3.
     */
    private Drawable getStateDrawableBase(int index) {
        // Out-of-range states fall back to the "clip" state
        if ((index < 0) || (index >= mStateIdArrayBase.length)) {
            index = 3;
        }
        
        // Because the array is static, each slot is loaded once for all pods, not once per view.
        if (mStateDrawableArrayBase[index] == null) {
            mStateDrawableArrayBase[index] = getContext().getResources().getDrawable(mStateIdArrayBase[index]);
        }
        return mStateDrawableArrayBase[index];
    }

    /**
     * Same lookup and fallback as getStateDrawableBase, but for the badge set.
     */
    private Drawable getStateDrawableBadge(int index) {
        // Out-of-range states fall back to the "clip" state
        if ((index < 0) || (index >= mStateIdArrayBadge.length)) {
            index = 3;
        }
        
        if (mStateDrawableArrayBadge[index] == null) {
            mStateDrawableArrayBadge[index] = getContext().getResources().getDrawable(mStateIdArrayBadge[index]);
        }
        return mStateDrawableArrayBadge[index];
    }
    
    /**
     * All three constructors read the same resources, so a new resource value must be added to
     * each of them.
     */
    public GroceryIQPodBackgroundView(Context context) {
        super(context);
        mRoundRectRadius = getContext().getResources().getDimension(R.dimen.offer_roundrect_radius);
        mStrokeWidth = getContext().getResources().getDimension(R.dimen.offer_boundary_stroke_width);
        mParentHeight = getContext().getResources().getDimensionPixelSize(R.dimen.basic_offer_height);
        
        mFillColor     = getContext().getResources().getColor(R.color.coupon_pod_interior);
        mBoundaryColor = getContext().getResources().getColor(R.color.coupon_pod_boundary);
    }

    public GroceryIQPodBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRoundRectRadius = getContext().getResources().getDimension(R.dimen.offer_roundrect_radius);
        mStrokeWidth = getContext().getResources().getDimension(R.dimen.offer_boundary_stroke_width);
        mParentHeight = getContext().getResources().getDimensionPixelSize(R.dimen.basic_offer_height);

        mFillColor     = getContext().getResources().getColor(R.color.coupon_pod_interior);
        mBoundaryColor = getContext().getResources().getColor(R.color.coupon_pod_boundary);        
    }

    
    public GroceryIQPodBackgroundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mRoundRectRadius = getContext().getResources().getDimension(R.dimen.offer_roundrect_radius);
        mStrokeWidth = getContext().getResources().getDimension(R.dimen.offer_boundary_stroke_width);
        mParentHeight = getContext().getResources().getDimensionPixelSize(R.dimen.basic_offer_height);

        mFillColor     = getContext().getResources().getColor(R.color.coupon_pod_interior);
        mBoundaryColor = getContext().getResources().getColor(R.color.coupon_pod_boundary);
    }
    
    /**
     * Set the state of the coupon.  Updates the base revealed when the pod is peeled away, as well
     * as the status badge.
     * @param newState  The new status for the coupon as represented by the GroceryIQOfferPodView
     *                  pod states.
     */
    public void setPodState(int newState) {
        mPodState = newState;
        // The parent must be a GroceryIQOfferPodView or the cast throws. The badge updates here,
        // while the base image is read from mPodState in onDraw and appears on the next redraw.
        GroceryIQOfferPodView parent = (GroceryIQOfferPodView) getParent();
        ImageView statusBadge = parent.getBadge();
        statusBadge.setImageDrawable(getStateDrawableBadge(mPodState));
    }

    
    /**
     * Rebuilds the shared outline only when width or height differs from the cached size. For
     * example, two 300x120 pods reuse one path, while a 320x120 pod rebuilds it.
     */
    private static void validateClipPathAndRgn( int width, int height, float roundRectRadius ) {
        if ((sPathCacheWidth != width) || (sPathCacheHeight != height)) {
            // Out of date, rebuild
            sPathCacheWidth  = width;
            sPathCacheHeight = height;
            // Clears the old outline so the new rounded rect is not appended to it.
            sBoundaryPathCache.reset();
            sClipRect.set(0, 0, width, height);
            sBoundaryPathCache.addRoundRect(sClipRect, roundRectRadius, roundRectRadius, Path.Direction.CCW);
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Must run first so the fill, clip and stroke below all use an outline that matches this
        // view's current size.
        validateClipPathAndRgn(getWidth(), getHeight(), mRoundRectRadius);
        
        sSharedPaint.setStyle(Paint.Style.FILL);
        sSharedPaint.setColor(mFillColor);
        canvas.drawPath(sBoundaryPathCache, sSharedPaint);
        
        Drawable sd = getStateDrawableBase(mPodState);
        // The base is drawn at its intrinsic height, pinned to the bottom edge and stretched to
        // full width. For example, a 40px base in a 120px view gets bounds from top 80 to bottom
        // 120.
        int nativeHeight = sd.getIntrinsicHeight();
        int height = getHeight();
        sd.setBounds(0, height - nativeHeight, getWidth(), height);
        
        //  Clip to the rounded rect
        canvas.save();
        // save/restore limit the clip to the base image, so the border stroked afterwards is not
        // cut to the path's inside half.
        canvas.clipPath(sBoundaryPathCache);
        sd.draw(canvas);
        canvas.restore();
        
        //  Stroke the border
        sSharedPaint.setStyle(Paint.Style.STROKE);
        sSharedPaint.setStrokeWidth(mStrokeWidth);
        sSharedPaint.setColor(mBoundaryColor);
        sSharedPaint.setAntiAlias(true);
        canvas.drawPath(sBoundaryPathCache, sSharedPaint);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The layout params must be RelativeLayout params; the incoming height spec is ignored.
        // For example, a row height of 100 with top and bottom margins of 5 gives an exact height
        // of 90.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.getLayoutParams();

        heightMeasureSpec = MeasureSpec.makeMeasureSpec(mParentHeight - lp.topMargin - lp.bottomMargin, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
