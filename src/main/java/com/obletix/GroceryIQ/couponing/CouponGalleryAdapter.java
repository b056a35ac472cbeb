/*
 * Turns a cursor of coupon offers into a sectioned gallery list, leaving the row layout, image
 * view and per-row binding to subclasses. Column positions are looked up by name whenever a cursor
 * is set or changed, and getColumnIndex maps the fixed COLUMN_ codes to them. bindView shows a
 * cached bitmap if one has arrived. Otherwise it asks the shared image loader for the image, shows
 * a default image and records the ImageView under its image URL. ImageObserver caches each loader
 * result and posts it to ImageHandler on the main looper, which sets the bitmap on the recorded
 * view if that view is still waiting; addImageLoadObservers must run before any results can
 * arrive.
 */
package com.obletix.GroceryIQ.couponing;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obletix.GroceryIQ.GroceryIQUtils;
import com.obletix.GroceryIQ.ImageLoader;
import com.obletix.GroceryIQ.R;
import com.obletix.mobile.couponing.OffersProviderTableDefs.OffersTableDef;
import com.obletix.mobile.tracking.UserActionTracking;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

abstract class CouponGalleryAdapter extends SectionedCouponSummaryAdapter {
    /**
     * Loader results keyed by image URL; ImageObserver adds entries and bindView reads them, so a
     * row bound again later gets its bitmap without a new request.
     */
    private HashMap<String, ImageLoader.LoaderObserverParam> mImageResponseMap = new HashMap<String, ImageLoader.LoaderObserverParam>();
    /**
     * Counter added to 1000 to form each load request's priority, incremented per request: the
     * first request gets 1000, the third 1002.
     */
    private int mLoadImagePriority = 0;
    private ImageHandler mUpdateHandler;
    /**
     * Maps an image URL to the ImageView still waiting for it. Only one view is kept per URL, so a
     * later row with the same URL replaces the earlier entry.
     */
    private HashMap<String, ImageView> mVisibleCoupons = new HashMap<String, ImageView>();
    private ImageObserver mObserver;
    private ImageLoader mImageLoader;

    protected Context mContext;
    protected LayoutInflater mLayoutInflater;

    /**
     * Positions of each column in the current cursor, or -1 when the cursor is null or lacks the
     * column.
     */
    protected int mColumnIndexRowId;
    protected int mColumnIndexL1Text;
    protected int mColumnIndexL2Text;
    protected int mColumnIndexL3Text;
    protected int mColumnIndexValue;
    protected int mColumnIndexCategoryDesc;
    protected int mColumnIndexBrand;
    protected int mColumnIndexBurst;
    protected int mColumnIndexImageUrl;
    protected int mColumnIndexCPNState;
    protected int mColumnIndexSCState;
    protected int mColumnIndexType;
    protected int mColumnIndexSummary;
    protected int mColumnIndexOfferId;

    /**
     * Column codes accepted by getColumnIndex; they are lookup keys, not cursor positions.
     */
    public static final int COLUMN_ROWID = 0;
    public static final int COLUMN_L1TEXT = 1;
    public static final int COLUMN_L2TEXT = 2;
    public static final int COLUMN_L3TEXT = 3;
    public static final int COLUMN_VALUE = 4;
    public static final int COLUMN_CATEGORYDESC = 5;
    public static final int COLUMN_BRAND = 6;
    public static final int COLUMN_BURST = 7;
    public static final int COLUMN_IMAGEURL = 8;
    public static final int COLUMN_CPN_STATE = 9;
    public static final int COLUMN_SC_STATE = 10;
    public static final int COLUMN_TYPE = 11;
    public static final int COLUMN_SUMMARY = 12;
    public static final int COLUMN_OFFERID = 13;

    protected CouponGalleryHandlerServices mHandlerServices = null;

    /**
     * Message codes for ImageHandler; MSG_UPDATE_UI carries an ImageLoader.LoaderObserverParam in
     * obj.
     */
    public static final int    MSG_UPDATE_UI = 100;
    public static final int    MSG_REFRESH_UI = 101;

    /**
     * Does not call initialize, so the inflater, image handler, loader and column indexes stay
     * unset until initialize runs.
     */
    public CouponGalleryAdapter (Context context, Cursor cursor) {
        super(context, cursor);
    }

    public CouponGalleryAdapter (Context context, Cursor cursor, boolean autoRequery, CouponGalleryHandlerServices handlerServices) {
        super(context, cursor, autoRequery);

        this.initialize(context, cursor, handlerServices);
    }

    public CouponGalleryAdapter (Context context, Cursor cursor, CouponGalleryHandlerServices handlerServices) {
        super(context, cursor);

        this.initialize(context, cursor, handlerServices);
    }

    /**
     * updateColumns must run before updateSectionHeaders because it sets mColumnIndexCategoryDesc;
     * headers are built only when that column exists. The handler uses the main looper so bitmaps
     * are set on the UI thread.
     */
    protected void initialize(Context context, Cursor cursor, CouponGalleryHandlerServices handlerServices) {
        mContext = context;
        mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.updateColumns(cursor);

        if (mColumnIndexCategoryDesc != -1) {
            this.updateSectionHeaders(cursor, mColumnIndexCategoryDesc);
        }

        mUpdateHandler = new ImageHandler(this, mContext.getMainLooper());
        mImageLoader = ImageLoader.getImageLoader(mContext);
        mHandlerServices = handlerServices;
    }

    /**
     * Each call creates a new observer and keeps only the latest in mObserver, which is the one
     * removeImageLoadObservers detaches.
     */
    public void addImageLoadObservers() {
        mObserver = new ImageObserver(this);
        mImageLoader.addObserver(mObserver);
    }

    public void removeImageLoadObservers() {
        mImageLoader.deleteObserver(mObserver);
        mObserver = null;
    }

    protected abstract int getListItemResource();
    protected abstract int getListItemImageId();
    protected abstract int getListItemImageDefaultResource();
    protected abstract void onBindView(OfferBaseView view, Context context, Cursor cursor);

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without a parent; the subclass supplies the layout.
        View inflatedView = mLayoutInflater.inflate(getListItemResource(), null);

        // set a touch listener on the coupon pod to track touches.
        inflatedView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Logs only the initial press and only on OfferPodView rows. A press at 12.7, 40.2
                // is logged as location "12,40". Returning false lets the touch continue to normal
                // click handling.
                if (event.getAction() == MotionEvent.ACTION_DOWN && v instanceof OfferPodView) {
                    int x = (int)event.getX();
                    int y = (int)event.getY();
                    String location = Integer.toString(x) + "," + Integer.toString(y);
                    UserActionTracking tracking = UserActionTracking.getInstance(mContext);
                    tracking.trackEvent("CouponTapped", Long.toString(((OfferPodView)v).getOfferId()), location);
                }
                return false;
            }
        });

        return inflatedView;
    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        // Drop-down rows use the same layout but get no touch tracking.
        View inflatedView = mLayoutInflater.inflate(getListItemResource(), null);

        return inflatedView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The image URL is the key for both mImageResponseMap and mVisibleCoupons.
        String imageKey = cursor.getString(mColumnIndexImageUrl);

        // Rows must be OfferBaseView instances, since the cast fails otherwise.
        OfferBaseView podView = (OfferBaseView) view;

        // stop tracking this coupon if we had received a bitmap load request earlier.
        // We are possibly going to reuse this view, overwriting the coupon data.
        mVisibleCoupons.remove(podView.getTargetImageUri());
        // keep the user of the view up to date as to what image this view actually
        // has on it.
        podView.setTargetImageUri(imageKey);

        // allow the sub class to do the custom binding, then finish off the common operations
        onBindView(podView, context, cursor);

        String offerId = cursor.getString(mColumnIndexOfferId);

        // The row's tag holds its offer id string.
        view.setTag(offerId);

        ImageView image = (ImageView)view.findViewById(getListItemImageId());
        // A cached result with a bitmap is shown directly and returns early, so no load is
        // requested and the view is not registered as waiting.
        ImageLoader.LoaderObserverParam imageLoaderResponse = this.mImageResponseMap.get(imageKey);

        if (imageLoaderResponse != null) {
            Bitmap imageBitmap = imageLoaderResponse.getImageBitmap();

            if (imageBitmap != null) {
                image.setImageBitmap(imageLoaderResponse.getImageBitmap());
                return;
            }
        }

        // On a miss, the image is requested and the default image is shown meanwhile. The view is
        // then registered so ImageHandler can swap in the bitmap when it arrives.
        mImageLoader.loadImage(imageKey, mLoadImagePriority + 1000);
        mLoadImagePriority++;
        GroceryIQUtils.setImageResource(image, getListItemImageDefaultResource());
        mVisibleCoupons.put(imageKey, image);
    }

    @Override
    protected void bindHeaderView(View view, Context context, int sectionIndex) {
        TextView categoryName = (TextView) view.findViewById(R.id.category_name);
        // Section header field 0 is shown upper-cased as the category name and field 1 as its
        // summary.
        categoryName.setText(getHeaderFieldValue(0, sectionIndex).toUpperCase());
        TextView categorySummary = (TextView) view.findViewById(R.id.category_summary);
        categorySummary.setText(getHeaderFieldValue(1, sectionIndex));
    }

    @Override
    protected View newHeaderView(Context context, ViewGroup parent) {
        return mLayoutInflater.inflate(getListItemHeaderResource(), null);
    }

    /**
     * Returns the current cursor position for a COLUMN_ code; COLUMN_OFFERID gives
     * mColumnIndexOfferId. The result is -1 if the cursor lacks that column, and unknown codes
     * throw IllegalArgumentException.
     */
    public int getColumnIndex (int col) {
        int colIndex;

        switch (col){
            case COLUMN_ROWID:
                colIndex = mColumnIndexRowId;
                break;
            case COLUMN_L1TEXT:
                colIndex = mColumnIndexL1Text;
                break;
            case COLUMN_L2TEXT:
                colIndex = mColumnIndexL2Text;
                break;
            case COLUMN_L3TEXT:
                colIndex = mColumnIndexL3Text;
                break;
            case COLUMN_VALUE:
                colIndex = mColumnIndexValue;
                break;
            case COLUMN_CATEGORYDESC:
                colIndex = mColumnIndexCategoryDesc;
                break;
            case COLUMN_BRAND:
                colIndex = mColumnIndexBrand;
                break;
            case COLUMN_BURST:
                colIndex = mColumnIndexBurst;
                break;
            case COLUMN_IMAGEURL:
                colIndex = mColumnIndexImageUrl;
                break;
            case COLUMN_CPN_STATE:
                colIndex = mColumnIndexCPNState;
                break;
            case COLUMN_SC_STATE:
                colIndex = mColumnIndexSCState;
                break;
            case COLUMN_TYPE:
                colIndex = mColumnIndexType;
                break;
            case COLUMN_SUMMARY:
                colIndex = mColumnIndexSummary;
                break;
            case COLUMN_OFFERID:
                colIndex = mColumnIndexOfferId;
                break;
            default:
                throw new IllegalArgumentException("Invalid column");
        }

        return colIndex;
    }

    protected int getListItemHeaderResource() {
        return R.layout.coupon_gallery_activity_list_header;
    }

    @Override
    public void changeCursor(Cursor c) {
        // The base class swaps the cursor first, then column positions are refreshed before the
        // section headers are rebuilt from them. Unlike initialize, headers use both the category
        // and value columns and are rebuilt even when a column is -1.
        super.changeCursor(c);
        this.updateColumns(c);
        this.updateSectionHeaders(c, mColumnIndexCategoryDesc, mColumnIndexValue);
    }

    /**
     * A null cursor sets every index to -1 instead of failing.
     */
    public void updateColumns(Cursor c) {
        boolean validCursor = (c != null);

        this.mColumnIndexRowId      = validCursor? c.getColumnIndex("_id"):    -1;
        this.mColumnIndexL1Text     = validCursor? c.getColumnIndex(OffersTableDef.QUALIFIED_L1TEXT): -1;
        this.mColumnIndexL2Text     = validCursor? c.getColumnIndex(OffersTableDef.QUALIFIED_L2TEXT): -1;
        this.mColumnIndexL3Text     = validCursor? c.getColumnIndex(OffersTableDef.QUALIFIED_L3TEXT): -1;
        this.mColumnIndexValue      = validCursor? c.getColumnIndex(OffersTableDef.QUALIFIED_VALUE): -1;
        this.mColumnIndexCategoryDesc = validCursor? c.getColumnIndex(OffersTableDef.QUALIFIED_CATEGORYDESC): -1;
        this.mColumnIndexBrand      = validCursor? c.getColumnIndex(OffersTableDef.QUALIFIED_BRAND): -1;
        this.mColumnIndexBurst      = validCursor? c.getColumnIndex(OffersTableDef.QUALIFIED_BURST): -1;
        this.mColumnIndexImageUrl   = validCursor? c.getColumnIndex(OffersTableDef.QUALIFIED_IMAGEURL): -1;
        this.mColumnIndexCPNState   = validCursor? c.getColumnIndex(OffersTableDef.QUALIFIED_CPN_STATE): -1;
        this.mColumnIndexSCState    = validCursor? c.getColumnIndex(OffersTableDef.QUALIFIED_SC_STATE): -1;
        this.mColumnIndexType       = validCursor? c.getColumnIndex(OffersTableDef.QUALIFIED_TYPE): -1;
        this.mColumnIndexSummary    = validCursor? c.getColumnIndex(OffersTableDef.QUALIFIED_SUMMARY): -1;
        this.mColumnIndexOfferId    = validCursor? c.getColumnIndex(OffersTableDef.QUALIFIED_OFFERID): -1;
    }

    /**
     * True only for rows whose view type is 1.
     */
    public boolean isCouponView(int position) {
        return (this.getItemViewType(position) == 1);
    }

    /**
     * Obtained from mHandlerServices and called when a MSG_REFRESH_UI message is handled.
     */
    public interface ImageLoadListener {
        void onImageLoaded();
    }

    /**
     * Static and holding the adapter weakly, so queued messages do not keep the adapter alive;
     * messages arriving after it is collected are dropped.
     */
    private static class ImageHandler extends Handler {
        private WeakReference<CouponGalleryAdapter> mCouponGalleryAdapterWeakReference;

        private ImageHandler(CouponGalleryAdapter couponGalleryAdapter, Looper looper)
        {
            super(looper);
            mCouponGalleryAdapterWeakReference = new WeakReference<CouponGalleryAdapter>(couponGalleryAdapter);
        }

        @Override
        public void handleMessage(Message msg) {
            CouponGalleryAdapter couponGalleryAdapter = mCouponGalleryAdapterWeakReference.get();

            if (couponGalleryAdapter == null) {
                // the weak reference died...
                return;
            }

            switch (msg.what) {
                case MSG_UPDATE_UI: {
                    // Removing the entry means each waiting view is updated at most once. A view
                    // rebound to another URL was already unregistered by bindView, so it never
                    // receives the older image.
                    ImageLoader.LoaderObserverParam loaderResp = (ImageLoader.LoaderObserverParam) msg.obj;

                    // retrieve the view for this coupon responsible, and tell it to update the coupon artwork.
                    // if it is no longer around, we don't care any longer.  No need to track it anymore.
                    ImageView couponView = couponGalleryAdapter.mVisibleCoupons.remove(loaderResp.getUrl());

                    if (couponView != null && loaderResp.getImageBitmap() != null) {
                        couponView.setImageBitmap(loaderResp.getImageBitmap());
                    }
                    break;
                }

                case MSG_REFRESH_UI:
                    // If there is no listener, the message has no effect.
                    ImageLoadListener imageLoadListener = couponGalleryAdapter.mHandlerServices.getImageLoadListener();

                    if (imageLoadListener != null) {
                        imageLoadListener.onImageLoaded();
                    }

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Receives image loader notifications and hands them to the main looper, so views are only
     * touched there.
     */
    public class ImageObserver implements Observer {

        private CouponGalleryAdapter mAdapter;

        public ImageObserver(CouponGalleryAdapter adapter) {
            this.mAdapter = adapter;
        }

        public void update(Observable object, Object data) {
            // The notification data is cast to LoaderObserverParam. It is cached before the
            // message is sent, so a row bound after this point finds the bitmap even if the
            // message is still queued.
            ImageLoader.LoaderObserverParam loaderResp = (ImageLoader.LoaderObserverParam)data;
            mAdapter.mImageResponseMap.put(loaderResp.getUrl(), loaderResp);

            // The loader result rides in the message's obj for ImageHandler to apply.
            Message message = mAdapter.mUpdateHandler.obtainMessage(MSG_UPDATE_UI, loaderResp);
            mAdapter.mUpdateHandler.sendMessage(message);
        }
    }
}
