/*
 * Draws a pod's rounded background: a fill, a base image for the state anchored to the bottom and
 * clipped to the rounded shape, and an outline. It also sets the parent OfferPodView's badge image
 * when the state changes. Drawables for each state are loaded lazily into static arrays shared by
 * all instances, and the rounded path is shared and rebuilt only when the drawn size changes.
 * onMeasure forces the height to the fixed offer height minus the vertical margins, so the view
 * must sit in a RelativeLayout inside an OfferPodView.
 */
package com.obletix.GroceryIQ.couponing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obletix.GroceryIQ.R;

public class PodBackgroundView extends View {

	/**
	 * Lazy caches that run parallel to the id arrays, with indices matching the OfferPodView state
	 * constants; a slot stays null until that state is first drawn.
	 */
	private static final Drawable[] mStateDrawableArrayBase = new Drawable[] {
		null, //ADD_TO_CARD
		null, // ADDED_TO_CARD
		null, // ADDED
		null, // CLIP
		null, // CLIPPED
		null, // EMAILED
	};
	private static final int[] mStateIdArrayBase = new int[] {
		R.drawable.pod_add_to_card_base_patch, //ADD_TO_CARD
		R.drawable.pod_added_to_card_base_patch, // ADDED_TO_CARD
		R.drawable.pod_added_base_patch, // ADDED
		R.drawable.pod_clip_base_patch, //CLIP
		R.drawable.pod_clipped_base_patch, //CLIPPED
		R.drawable.pod_emailed_base_patch, //EMAILED
	};

	private static final Drawable[] mStateDrawableArrayBadge = new Drawable[] {
		null, //ADD_TO_CARD
		null, // ADDED_TO_CARD
		null, // ADDED
		null, // CLIP
		null, // CLIPPED
		null, // EMAILED
	};
	private static final int[] mStateIdArrayBadge = new int[] {
		R.drawable.pod_add_to_card_badge, //ADD_TO_CARD
		R.drawable.pod_added_to_card_badge, // ADDED_TO_CARD
		R.drawable.pod_added_badge, // ADDED
		R.drawable.pod_clip_badge, //CLIP
		R.drawable.pod_clipped_badge, //CLIPPED
		R.drawable.pod_emailed_badge, //EMAILED
	};

	/**
	 * Shared by all instances and tracked by the cached width and height; views of different sizes
	 * that draw in turn rebuild the path each time.
	 */
	private final static Path sBoundaryPathCache = new Path();
	private final static RectF sClipRect = new RectF(0, 0, 0, 0);
	private final static Paint sSharedPaint = new Paint();
	private static int sPathCacheWidth = 0;
	private static int sPathCacheHeight = 0;

	private final float mRoundRectRadius;
	private final float mStrokeWidth;
	private int mPodState = OfferPodView.ADD_TO_CARD;
	/**
	 * Fixed pod height in pixels, from which onMeasure subtracts the margins.
	 */
	private final int mParentHeight;

	protected int mFillColor;
	protected int mBoundaryColor;

	private Drawable getStateDrawableBase(int podState) {
		// An out-of-range state such as 7 or -1 falls back to CLIP's drawable.
		if (podState < 0 || podState > OfferPodView.EMAILED) {
			podState = OfferPodView.CLIP;
		}
		
		if (mStateDrawableArrayBase[podState] == null) {
			mStateDrawableArrayBase[podState] = getContext().getResources().getDrawable(
					mStateIdArrayBase[podState]);
		}
		return mStateDrawableArrayBase[podState];
	}
	private Drawable getStateDrawableBadge(int podState) {
		if (podState < 0 || podState > OfferPodView.EMAILED) {
			podState = OfferPodView.CLIP;
		}
		
		if (mStateDrawableArrayBadge[podState] == null) {
			mStateDrawableArrayBadge[podState] = getContext().getResources().getDrawable(
					mStateIdArrayBadge[podState]);
		}
		return mStateDrawableArrayBadge[podState];
	}
	
	public PodBackgroundView(Context context) {
		super(context);

		mRoundRectRadius = 
				getContext().getResources().getDimension(
						R.dimen.offer_roundrect_radius);
		mStrokeWidth = 
				getContext().getResources().getDimension(
						R.dimen.offer_boundary_stroke_width);
		mParentHeight = getContext().getResources().
			getDimensionPixelSize(R.dimen.basic_offer_height);

		mFillColor = getContext().getResources().
				getColor(R.color.coupon_pod_interior);
		
		mBoundaryColor = getContext().getResources().
				getColor(R.color.coupon_pod_boundary);
		
		// On API levels above 10 the view renders to a software layer, so the clipPath in onDraw
		// runs through software drawing.
		if (android.os.Build.VERSION.SDK_INT > 10) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	public PodBackgroundView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mRoundRectRadius = 
				getContext().getResources().getDimension(
						R.dimen.offer_roundrect_radius);
		mStrokeWidth = 
				getContext().getResources().getDimension(
						R.dimen.offer_boundary_stroke_width);
		mParentHeight = getContext().getResources().
				getDimensionPixelSize(R.dimen.basic_offer_height);

		mFillColor = getContext().getResources().
				getColor(R.color.coupon_pod_interior);

		mBoundaryColor = getContext().getResources().
				getColor(R.color.coupon_pod_boundary);

		if (android.os.Build.VERSION.SDK_INT > 10) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	public PodBackgroundView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mRoundRectRadius = 
				getContext().getResources().getDimension(
						R.dimen.offer_roundrect_radius);
		mStrokeWidth = 
				getContext().getResources().getDimension(
						R.dimen.offer_boundary_stroke_width);
		mParentHeight = getContext().getResources().
				getDimensionPixelSize(R.dimen.basic_offer_height);

		mFillColor = getContext().getResources().
				getColor(R.color.coupon_pod_interior);

		mBoundaryColor = getContext().getResources().
				getColor(R.color.coupon_pod_boundary);

		if (android.os.Build.VERSION.SDK_INT > 10) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	/**
	 * The parent must be an OfferPodView; the badge gets a new drawable made from the cached one's
	 * constant state, not the shared cached object itself.
	 */
	public void setPodState(int podState) {
		mPodState = podState;
		OfferPodView parent = (OfferPodView) this.getParent();
		ImageView badge = parent.getBadge();
		badge.setImageDrawable(getStateDrawableBadge(mPodState).getConstantState()
				.newDrawable(getContext().getResources()));
		invalidate();
	}

	/**
	 * The path is rebuilt only when the size differs from the cached one, as a rounded rectangle
	 * covering the whole view with the given corner radius.
	 */
	private static void validateClipPathAndRgn(int newWidth, int newHeight, float roundRectRadius) {
		if (sPathCacheWidth != newWidth || sPathCacheHeight != newHeight) {
			sPathCacheWidth = newWidth;
			sPathCacheHeight = newHeight;
			sBoundaryPathCache.reset();
			sClipRect.set(0, 0, newWidth, newHeight);
			sBoundaryPathCache.addRoundRect(sClipRect, 
					roundRectRadius, roundRectRadius, Path.Direction.CCW);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {		
		validateClipPathAndRgn(this.getWidth(), this.getHeight(), mRoundRectRadius);
		
		// Fill the pod
		sSharedPaint.setStyle(Paint.Style.FILL);
		sSharedPaint.setColor(mFillColor);
		canvas.drawPath(sBoundaryPathCache, sSharedPaint);
		
		// Draw the base
		Drawable sd = getStateDrawableBase(mPodState);
		// The base keeps its natural height at the bottom and stretches across the width; for a
		// height of 120 and an intrinsic height of 30, the bounds run from 90 to 120.
		int naturalHeight = sd.getIntrinsicHeight();

		int totalHeight = this.getHeight();
		sd.setBounds(0, 
				totalHeight - naturalHeight, 
				this.getWidth(), 
				totalHeight);
		
		// Save and restore limit the rounded clip to the base drawable, so the border stroke
		// afterwards is not clipped.
		canvas.save();
		canvas.clipPath(sBoundaryPathCache);
		sd.draw(canvas);
		canvas.restore();
		
		// Draw the border
		sSharedPaint.setStyle(Paint.Style.STROKE);
		sSharedPaint.setStrokeWidth(mStrokeWidth);		
		sSharedPaint.setColor(mBoundaryColor);	
		// Anti-aliasing set here stays on the shared paint, so later fills also draw anti-aliased.
		sSharedPaint.setAntiAlias(true);
		canvas.drawPath(sBoundaryPathCache, sSharedPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Always measure to the fixed offer height minus the vertical margins.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this
				.getLayoutParams();
		// For an offer height of 100 with 5-pixel top and bottom margins, the view is measured at
		// exactly 90.
		int adjustedHeight = mParentHeight - params.topMargin - params.bottomMargin;
		int newHeightSpec = MeasureSpec.makeMeasureSpec(adjustedHeight, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, newHeightSpec);
	}
}
