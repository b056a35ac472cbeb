/*
 * Binds save-to-card coupon rows straight from CouponGalleryAdapter, with no recommended header
 * row. Unlike the printable adapter, the state comes only from the SC state column. The pod type
 * is 1 for OnCard and 0 for any other state, and only the details button gets the shared click
 * listener.
 */
package com.obletix.GroceryIQ.couponing;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.core.FixedPointMath;
import com.obletix.mobile.couponing.Offer;

class SaveToCardCouponsAdapter extends CouponGalleryAdapter {

    public SaveToCardCouponsAdapter(Context context, Cursor cursor, CouponGalleryHandlerServices handlerServices) {
        super(context, cursor, handlerServices);
    }

    @Override
    protected int getListItemResource() {
        return R.layout.offer_pod_card;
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
        // Every state except OnCard keeps pod 0.
        int pod = 0;

        if (Offer.OfferState.OnCard.state() == offerState) {
            pod = 1;
        }

        return pod;
    }

    @Override
    protected void onBindView(OfferBaseView podView, Context context, Cursor cursor) {
        final long rowid = cursor.getLong(mColumnIndexRowId);
        final long offerId = cursor.getLong(mColumnIndexOfferId);
        // Only the SC state column is read; the coupon state column plays no part here.
        final int state = cursor.getInt(mColumnIndexSCState);
        final FixedPointMath.Number value = new FixedPointMath.Number(
                cursor.getInt(mColumnIndexValue),
                2);
        final String l1 = cursor.getString(mColumnIndexL1Text);
        final String l2 = cursor.getString(mColumnIndexL2Text);
        final String brand = cursor.getString(mColumnIndexBrand);
        final String burst = cursor.getString(mColumnIndexBurst);
        final String summary = cursor.getString(mColumnIndexSummary);

        final int pod = choosePod(state);

        // This cast requires the item layout to produce an OfferPodView.
        final OfferPodView offerPodView = (OfferPodView) podView;

        offerPodView.initFromOfferData(
                rowid, offerId, state, pod, value, l1, l2, brand, burst, summary);

        final View view = podView.findViewById(R.id.offer_details_button);
        // The details button is optional in the layout, so a missing one is skipped.
        if (view != null) {
            view.setOnClickListener(mHandlerServices.getOnClickListener());
        }
    }
}
