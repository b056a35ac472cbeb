/*
 * Optionally puts one header row ahead of a coupon cursor's rows and otherwise defers to
 * CouponGalleryAdapter. When showRecommendedCoupons is true, the section listeners are removed and
 * sections are switched off. List position 0 then becomes the header, titled from the
 * recommended_coupons_title string, and every later position p maps to row p - 1. In that mode the
 * count grows by one and there are two view types. When the flag is false, every override here
 * simply calls the superclass. Subclasses supply the item layout and row binding.
 */
package com.obletix.GroceryIQ.couponing;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.obletix.GroceryIQ.R;

public  abstract class RecommendedCouponsAdapter extends CouponGalleryAdapter {

    /**
     * The header always occupies list position 0 and accounts for exactly one extra row in
     * getCount.
     */
    private static final int HEADER_POSITION = 0;
    private static final int HEADER_COUNT = 1;

    private boolean mShowRecommendedCoupons = false;
    private String mHeaderTitle = null;

    public RecommendedCouponsAdapter(Context context,  Cursor cursor, CouponGalleryHandlerServices handlerServices, boolean showRecommendedCoupons) {
        super(context, cursor);

        initialize(context, cursor, handlerServices, showRecommendedCoupons);
    }

    @Override
    protected void initialize(Context context, Cursor cursor, CouponGalleryHandlerServices handlerServices) {
        // The three-argument form always turns header mode off.
        initialize(context, cursor, handlerServices, false);
    }

    protected void initialize(Context context, Cursor cursor, CouponGalleryHandlerServices handlerServices, boolean showRecommendedCoupons) {
        mHeaderTitle = context.getResources().getString(R.string.recommended_coupons_title);
        // The flag is set before super.initialize, so any of the overrides below that run during
        // that call already see the chosen mode.
        mShowRecommendedCoupons = showRecommendedCoupons;

        super.initialize(context, cursor, handlerServices);

        if (true == mShowRecommendedCoupons) {
            /*
             * Turn off section header functionality.
             */
            setOnAddSectionListener(null);
            setOnAddSectionItemListener(null);
            setOnClearSectionsListener(null);

            // The section callbacks below also ignore calls in header mode, as a second guard
            // behind these cleared listeners.
            setShowSections(false);
        }
    }

    @Override
    public int getAdapterPositionForHeader(String headerId) {
        int position = -1;

        if (true == mShowRecommendedCoupons) {
            // This is a reference comparison, so only the same String instance as mHeaderTitle
            // matches, such as the one returned by getHeaderFieldValue; an equal but separate
            // string gives -1.
            if (headerId == mHeaderTitle) {
                position = HEADER_POSITION;
            }
        } else {
            position = super.getAdapterPositionForHeader(headerId);
        }

        return position;
    }

    @Override
    public int getCursorPositionFromListPosition(int listPosition) {
        // Subtracting one removes the header row. For example, list position 3 maps to cursor
        // position 2, and position 0, the header itself, maps to -1.
        return (true == mShowRecommendedCoupons) ? --listPosition :
            super.getCursorPositionFromListPosition(listPosition);
    }

    @Override
    public int getCount() {
        return (true == mShowRecommendedCoupons) ? (super.getCount() + HEADER_COUNT) :
            super.getCount();
    }

    @Override
    public String getHeaderFieldValue(int position, int count) {
        if (true == mShowRecommendedCoupons) {
            // Every non-header row reports an empty header field, so no other row starts a
            // section.
            return (position == HEADER_POSITION) ? mHeaderTitle : "";
        } else {
            return super.getHeaderFieldValue(position, count);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // In header mode, type 0 is the header row and type 1 is every coupon row.
        return (true == mShowRecommendedCoupons) ? (0 == position) ? 0 : 1 :
            super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        // Sections are off here, which would leave one type: the header and the rows are two.
        return (true == mShowRecommendedCoupons) ? 2 : super.getViewTypeCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Row positions are shifted down past the header before reaching the superclass. For
        // example, list position 1 renders cursor row 0.
        return (true == mShowRecommendedCoupons) ?
                ((HEADER_POSITION == position) ? super.getHeaderView(HEADER_POSITION, convertView, parent) :
                                                                           super.getView(position - 1, convertView, parent)) :
                                                                           super.getView(position, convertView, parent);
    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        // In header mode the drop-down view is the same list-header layout, inflated without a
        // parent.
        return (true == mShowRecommendedCoupons) ?
                        mLayoutInflater.inflate(R.layout.coupon_gallery_activity_list_header, null) :
                        super.newDropDownView(context, cursor, parent);
    }

    @Override
    protected View newHeaderView(Context context, ViewGroup parent) {
        return (true == mShowRecommendedCoupons) ?
                        mLayoutInflater.inflate(R.layout.coupon_gallery_activity_list_header, null) :
                        super.newHeaderView(context, parent);
    }

    @Override
    public void onAddSectionItem(int position, Cursor cursor) {
        // Section bookkeeping is skipped entirely in header mode, because that list has no
        // sections.
        if (false == mShowRecommendedCoupons) {
            super.onAddSectionItem(position, cursor);
        }
    }

    @Override
    public void onAddSection(int position) {
        if (false == mShowRecommendedCoupons) {
            super.onAddSection(position);
        }
    }

    @Override
    public void onClearSections() {
        if (false == mShowRecommendedCoupons) {
            super.onClearSections();
        }
    }
}
