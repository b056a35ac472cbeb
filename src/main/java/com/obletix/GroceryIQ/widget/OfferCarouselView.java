package com.obletix.GroceryIQ.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;

import com.obletix.GroceryIQ.ImageLoader;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.core.FixedPointMath;
import com.obletix.GroceryIQ.core.ItemRecord;
import com.obletix.GroceryIQ.core.OfferItemRecord;
import com.obletix.GroceryIQ.couponing.Coupon;
import com.obletix.GroceryIQ.couponing.OfferDetailsActivity;
import com.obletix.GroceryIQ.couponing.OfferPodView;
import com.obletix.mobile.couponing.Offer;
import com.obletix.mobile.tracking.UserActionTracking;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Vertical layout with page dots above a gallery of offer pods. Gallery selection moves the active
 * dot; clicks on a pod or its primary action button toggle the offer's clip state.
 */
public class OfferCarouselView extends LinearLayout implements AdapterView.OnItemSelectedListener,
        AdapterView.OnItemClickListener {
    private Gallery mOfferGalleryView;
    private PageControlView mPageControlView;

    public OfferCarouselView(Context context) {
        super(context);
        // init() runs inside the constructor, so an override executes before the subclass's own
        // field initializers.
        init();
    }

    // Allow derived classes to override creation
    protected void init() {
        mPageControlView = createPageControlView(getContext());
        mOfferGalleryView = createGallery(getContext());

        mOfferGalleryView.setOnItemSelectedListener(this);
        mOfferGalleryView.setOnItemClickListener(this);

        this.setOrientation(VERTICAL);

        // Dots are added first so they sit above the gallery.
        addView(mPageControlView);
        addView(mOfferGalleryView);
    }


    /**
     * Create the views used to show the active page
     * @param context
     * @return
     */
    // Allow derived classes to override creation
    protected PageControlView createPageControlView(Context context) {
        PageControlView pageControlView = new PageControlView(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = context.getResources().getDimensionPixelOffset(R.dimen.page_control_top_margin);
        pageControlView.setLayoutParams(params);

        return pageControlView;
    }

    /**
     * Create the gallery (which presents the offer pods).
     * @param context
     * @return
     */
    protected Gallery createGallery(Context context) {
        Gallery gallery = new PagingGallery(context);
        gallery.setSpacing(context.getResources().getDimensionPixelOffset(R.dimen.offer_carousel_spacing));

        return gallery;
    }

    /**
     * Set the data to use for the carousel.
     * 
     * @param couponList
     */
    public void setOfferData(ArrayList<ItemRecord> couponList) {
        CouponCarouselAdapter adapter;
        // The adapter is created once and reused; any adapter already on the gallery must be a
        // CouponCarouselAdapter or the cast below throws.
        if (mOfferGalleryView.getAdapter() == null) {
            adapter = new CouponCarouselAdapter();
            mOfferGalleryView.setAdapter(adapter);
        } else {
            adapter = (CouponCarouselAdapter) mOfferGalleryView.getAdapter();
        }
        // A null list throws here. Resetting the page count rebuilds the dots but keeps the
        // previously active index.
        mPageControlView.setPageCount(couponList.size());
        // The list is kept by reference, not copied, so later changes to it show up on the next
        // refresh.
        adapter.setData(couponList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Updates the page control views to show the current coupon.
     * 
     * @param position
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        mPageControlView.setActivePage(position);
    }

    /**
     * Does nothing to handle nothing selected.
     * 
     * @param parent
     */
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mOfferGalleryView.getAdapter() instanceof CouponCarouselAdapter) {
            CouponCarouselAdapter adapter = (CouponCarouselAdapter) mOfferGalleryView.getAdapter();
            adapter.mImageLoader.addObserver(adapter);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mOfferGalleryView.getAdapter() instanceof CouponCarouselAdapter) {
            CouponCarouselAdapter adapter = (CouponCarouselAdapter) mOfferGalleryView.getAdapter();
            adapter.mImageLoader.deleteObserver(adapter);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Every item must be an OfferItemRecord even though the list is typed ItemRecord. Clipped
     * offers ignore pod clicks; the primary action button reaches onListItemClickPrintableCoupons
     * without this check, so it can also unclip.
     */
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // We want to figure out if we are going to clip a coupon or if we are
        // going to try to flip the card over.
        OfferItemRecord offer = (OfferItemRecord) mOfferGalleryView.getAdapter().getItem(position);
        int offerState = offer.getCpnState();

        // Only offers that are not already clipped are toggled here.
        if (offerState != Offer.OfferState.Clipped.state())
        {
            // This method is used for printed + mobile coupons.
            // It is responsible for clipping and unclipping.
            onListItemClickPrintableCoupons(parent,position);
        }
    }

    /**
     * This method handles click events on the list
     * 
     * @param parent
     * @param position
     */
    private void onListItemClickPrintableCoupons(AdapterView<?> parent, final int position)
    {
        OfferItemRecord offer = (OfferItemRecord) mOfferGalleryView.getAdapter().getItem(position);

        // Can toggle both mobile coupons and printable coupons here
        int offerState = offer.getCpnState();
        // The offer id must parse as a long or Long.valueOf throws NumberFormatException.
        Coupon couponObject = new Coupon(offer.getOfferRowId(),
                Long.valueOf(offer.getOfferId()),
                mOfferGalleryView.getContext());
        int newState = couponObject.toggleCouponState(offerState);
        // -1 means the toggle did not happen; tracking and the refresh are skipped and the pod
        // keeps its old state.
        if (newState != -1)
        {
            if (newState == Offer.OfferState.Clipped.state())
            {
                // The label is position, comma, brand, e.g. position 2 gives "2," followed by the
                // brand.
                String label = String.valueOf(position) + "," + offer.getBrand();
                UserActionTracking uat = UserActionTracking.getInstance(mOfferGalleryView.getContext());
                uat.trackEvent("CouponCarouselClippedCoupon", offer.getOfferId(), label);
            }

            // Get the updated information from the database and make
            // sure the adapter is notified.
            offer.refresh();
            ((CouponCarouselAdapter) parent.getAdapter()).notifyDataSetChanged();
        }
    }

    class CouponCarouselAdapter extends BaseAdapter implements View.OnClickListener, Observer {
        private ArrayList<ItemRecord> mCouponData = new ArrayList<ItemRecord>();
        private ImageLoadedHandler mHandler;
        private ImageLoader mImageLoader;
        private Map<String, ImageLoader.LoaderObserverParam> mUrlToImageLoaderResponseMap;

        /**
         * The Offer and Primary actions are both going to set view tags.
         * Offer details will use the "entire" Offer record and primary action
         * will use the offer position in the data set. getItemId() always
         * returns 0.
         */
        public CouponCarouselAdapter() {
            // The handler is created on the calling thread, so the adapter must be built on the UI
            // thread for update() results to reach notifyDataSetChanged there. The observer is
            // registered before mHandler is set; a response arriving in between is only stored in
            // the map.
            mImageLoader = ImageLoader.getImageLoader(getContext());
            mImageLoader.addObserver((Observer) this);
            mUrlToImageLoaderResponseMap = Collections.synchronizedMap(
                    new HashMap<String, ImageLoader.LoaderObserverParam>());

            mHandler = new ImageLoadedHandler(this);
        }

      /**
       * Set the data for the carousel
       * @param couponData
       */
        public void setData(ArrayList<ItemRecord> couponData) {
            mCouponData = couponData;
        }

        public int getCount() {
            return mCouponData.size();
        }

        public Object getItem(int position) {
            return mCouponData.get(position);
        }

        public long getItemId(int position) {
            // Ids are always 0, so the id passed to gallery callbacks cannot identify an offer;
            // use the position.
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            OfferPodView offerPodView;
            if (convertView == null)
            {
                offerPodView = (OfferPodView) inflater.inflate(R.layout.offer_pod_coupon, parent, false);
            }
            else
            {
                // Recycled pods have their listeners and tags rebound below on every call.
                offerPodView = (OfferPodView) convertView;
            }

            OfferItemRecord offer = (OfferItemRecord) this.getItem(position);
            FixedPointMath.Number value = new FixedPointMath.Number(offer.getValue(), 2);
            offerPodView.initFromOfferData(offer.getItemId(),
                    Long.parseLong(offer.getOfferId()),
                    getOfferState(offer),
                    getPodState(offer),
                    value,
                    offer.getL1Text(),
                    offer.getL2Text(),
                    offer.getBrand(),
                    offer.getBurst(),
                    offer.getSummary());

            // Set up the offer details button.
            View offerDetailsButtonView = offerPodView.findViewById(R.id.offer_details_button);
            offerDetailsButtonView.setOnClickListener(this);
            offerDetailsButtonView.setTag(offer);

            // Set up the primary action button.
            View primaryActionButtonView = offerPodView.findViewById(R.id.offer_primary_action);
            primaryActionButtonView.setOnClickListener(this);
            PrimaryActionTag tag = new PrimaryActionTag();
            tag.position = position;
            // The primary action tag stores the position, not the record, so it resolves against
            // whatever data the adapter holds when clicked.
            primaryActionButtonView.setTag(tag);

          // Use the cached image file if it exists
            String fileName = ImageLoader.getCachedFileNameFromUrl(offer.getImageUrl(),
                    getContext());
            File file = new File(fileName);
            // A cached file on disk wins over a bitmap held in the response map.
            if (file.exists())
            {
                offerPodView.setCouponImage(fileName);
            }
            else
            {
                ImageLoader.LoaderObserverParam imageLoaderResponse =
                        mUrlToImageLoaderResponseMap.get(offer.getImageUrl());

                // Responses are keyed by image URL. Without a stored bitmap, a load is requested
                // on every bind of this offer; its result comes back through update().
                if (imageLoaderResponse != null)
                {
                    Bitmap bitmap = imageLoaderResponse.getImageBitmap();
                    if (bitmap != null)
                    {
                        offerPodView.setCouponImage(bitmap);

                        // Display bitmap and skip loading.
                        return offerPodView;
                    }
                }

                // Load image.
                mImageLoader.loadImage(offer.getImageUrl());
            }

            return offerPodView;
        }

                public void onClick(View v)
        {
            int id = v.getId();
            if (id == R.id.offer_details_button)
            {
                OfferItemRecord offer = (OfferItemRecord) v.getTag();
                Intent couponDetailIntent = new Intent(getContext(), OfferDetailsActivity.class);
                couponDetailIntent.putExtra("CouponId", offer.getOfferId());
                getContext().startActivity(couponDetailIntent);
            }
            else if (id == R.id.offer_primary_action)
            {
                // Handle the primary action button being pressed.
                PrimaryActionTag tag = (PrimaryActionTag) v.getTag();
                // Passes the gallery as parent so the refresh can cast its adapter back to
                // CouponCarouselAdapter.
                onListItemClickPrintableCoupons(mOfferGalleryView, tag.position);
            }
        }

        /**
         * Retrieves the offer state for an offer
         * @param offer : OfferItemRecord
         * @return state of an offer
         */
        protected int getOfferState(OfferItemRecord offer)
        {
            int offerCPNState = offer.getCpnState();
            int offerSCState = offer.getSCState();

            // A nonzero SC state overrides the CPN state; 0 falls back to the CPN state.
            return offerSCState == 0 ? offerCPNState : offerSCState;

        }

        /**
         * Converts the offer state to pod state
         * @param offer : OfferItemRecord
         * @return the pod state of the offer (1 on card, 4 clipped, 3 otherwise)
         */
        protected int getPodState(OfferItemRecord offer)
        {
            int returnState = getOfferState(offer);
            return (returnState == com.obletix.mobile.couponing.Offer.OfferState.OnCard.state()) ?
                   1 :
                   ((returnState == com.obletix.mobile.couponing.Offer.OfferState.Clipped.state()) ?
                    4 :
                    3);
        }

        /**
         * Handles updating images in the view.
         *
         * @param observable
         *            Observable object.
         * @param response
         *            Object being examined for updating associated view.
         */
        public void update(Observable observable, Object response)
        {
            // Only loader responses are handled. Each one triggers a full adapter refresh, even
            // for URLs this carousel does not show.
            if (response instanceof ImageLoader.LoaderObserverParam)
            {
                ImageLoader.LoaderObserverParam param = (ImageLoader.LoaderObserverParam) response;

                // Add loader response to map;
                if ((param != null) && (mUrlToImageLoaderResponseMap != null))
                {
                    // A later response for the same URL replaces the earlier one.
                    mUrlToImageLoaderResponseMap.put(param.getUrl(), param);
                }

                // Send message on image loaded
                if (mHandler != null)
                {
                    // update() may arrive off the UI thread; the handler moves the refresh to its
                    // own thread.
                    mHandler.reloadAdapter();
                }
            }

        }

    }


    /**
     * Handler is used to update the view
     */
    static class ImageLoadedHandler extends Handler
    {
        public int MESSAGE_IMAGE_READY = 1;
        private CouponCarouselAdapter mCouponCarouselAdapter;

        public ImageLoadedHandler(CouponCarouselAdapter couponCarouselAdapter)
        {
            super();
            mCouponCarouselAdapter = couponCarouselAdapter;
        }

        public void reloadAdapter()
        {
            this.sendEmptyMessage(MESSAGE_IMAGE_READY);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Messages with any other what value are ignored.
            if (msg.what == MESSAGE_IMAGE_READY)
            {
                mCouponCarouselAdapter.notifyDataSetChanged();
            }
        }
    }

    static class PrimaryActionTag {
        int position;
    }
}
