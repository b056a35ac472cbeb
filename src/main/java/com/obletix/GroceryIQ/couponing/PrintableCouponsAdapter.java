/*
 * Binds print-at-home coupon rows from an offers cursor into offer pod views, on top of the header
 * handling inherited from RecommendedCouponsAdapter. For each row, onBindView reads the cursor
 * columns and picks the state to show. It turns that state into a pod type through choosePod and
 * passes everything to OfferPodView.initFromOfferData. It then attaches the handler services'
 * shared click listener to whichever action buttons the inflated layout contains.
 */
package com.obletix.GroceryIQ.couponing;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.core.FixedPointMath;
import com.obletix.mobile.couponing.Offer;

public class PrintableCouponsAdapter extends RecommendedCouponsAdapter {

    public PrintableCouponsAdapter(Context context, Cursor cursor, CouponGalleryHandlerServices handlerServices, boolean showRecommendedCoupons) {
        super(context, cursor, handlerServices, showRecommendedCoupons);
    }

    @Override
    protected int getListItemResource() {
        return R.layout.offer_pod_coupon;
    }

    @Override
    protected int getListItemImageId() {
        return R.id.pod_image;
    }

    @Override
    protected int getListItemImageDefaultResource() {
        return 0;
    }

    /**
     * Choose an Offer Pod type based on the Offer State.
     */
    protected int choosePod(int offerState) {
        // Any state other than OnCard or Clipped falls through to pod 3, including Normal and
        // unknown values.
        int pod = 3;

        if (Offer.OfferState.OnCard.state() == offerState) {
            pod = 1;
        } else if (Offer.OfferState.Clipped.state() == offerState) {
            pod = 4;
        }

        return pod;
    }

    @Override
    protected void onBindView(OfferBaseView podView, Context context, Cursor cursor) {
        final long rowid = cursor.getLong(mColumnIndexRowId);
        final long offerId = cursor.getLong(mColumnIndexOfferId);
        final int cpnState = cursor.getInt(mColumnIndexCPNState);
        final int scState = cursor.getInt(mColumnIndexSCState);
        // The SC state takes priority whenever it is nonzero. For example, scState 0 with cpnState
        // 4 yields 4, while scState 1 with cpnState 4 yields 1.
        final int state = (0 != scState) ? scState : cpnState;
        // The raw integer from the value column is wrapped with a second argument of 2 before
        // being handed to the pod view.
        final FixedPointMath.Number value = new FixedPointMath.Number(
                cursor.getInt(mColumnIndexValue),
                2);
        final String l1 = cursor.getString(mColumnIndexL1Text);
        final String l2 = cursor.getString(mColumnIndexL2Text);
        final String summary = cursor.getString(mColumnIndexSummary);
        final String brand = cursor.getString(mColumnIndexBrand);
        final String burst = cursor.getString(mColumnIndexBurst);

        final int pod = choosePod(state);

        // This cast assumes that the layout from getListItemResource produces an OfferPodView; any
        // other OfferBaseView would throw ClassCastException here.
        final OfferPodView offerPodView = (OfferPodView) podView;

        offerPodView.initFromOfferData(
                rowid, offerId, state, pod, value, l1, l2, brand, burst, summary);

        // Both buttons are optional in the layout, so a missing one is skipped rather than
        // dereferenced.
        View view = podView.findViewById(R.id.offer_details_button);
        if (view != null) {
            view.setOnClickListener(mHandlerServices.getOnClickListener());
        }

        view = podView.findViewById(R.id.offer_primary_action);
        if (view != null) {
            view.setOnClickListener(mHandlerServices.getOnClickListener());
            // The pod view is stored as the tag, so a listener receiving this button can reach the
            // pod it belongs to.
            view.setTag(podView);
        }
    }
}
