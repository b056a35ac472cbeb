/*
 * Represents a shopping-list entry tied to an offer, reading the offer's ID and display fields
 * from the list-offers content provider. The offer ID comes either from createFromOfferId or, on
 * demand, from a query on the list item row. loadOfferDetails then queries list offers by that ID
 * using PROJECTION and fills the brand, text, state, image and disclaimer fields that each getter
 * returns after ensureLoaded. moveToHistory moves the row and, for print offers, resets the
 * matching coupon to the Normal state. Every lookup goes through the supplied Context's content
 * resolver.
 */
package com.obletix.GroceryIQ.core;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.obletix.GroceryIQ.couponing.Coupon;
import com.obletix.mobile.couponing.Offer;
import com.obletix.mobile.userdata.UserDataOperations;
import com.obletix.mobile.userdata.UserDataTableDefs;

public class ListOfferItemRecord extends ItemRecord {
    public static final String TAG = "ItemRecord";
    
    // Column names used in PROJECTION below.
    static final String OFFER_TYPE = UserDataTableDefs.ListOffersTableDef.QUALIFIED_TYPE;
    static final String CPN_STATE = UserDataTableDefs.ListOffersTableDef.QUALIFIED_CPN_STATE;
    static final String SC_STATE = UserDataTableDefs.ListOffersTableDef.QUALIFIED_SC_STATE;
    static final String BRAND = UserDataTableDefs.ListOffersTableDef.QUALIFIED_BRAND;
    static final String SUMMARY = UserDataTableDefs.ListOffersTableDef.QUALIFIED_SUMMARY;
    static final String L1 = UserDataTableDefs.ListOffersTableDef.QUALIFIED_L1TEXT;
    static final String L2 = UserDataTableDefs.ListOffersTableDef.QUALIFIED_L2TEXT;
    static final String IMAGE_URL = UserDataTableDefs.ListOffersTableDef.QUALIFIED_IMAGE_URL;
    static final String REDEMPTION_LIMIT = UserDataTableDefs.ListOffersTableDef.QUALIFIED_REDEMPTION_LIMIT_TEXT;
    static final String STC_DISCLAIMER = UserDataTableDefs.ListOffersTableDef.QUALIFIED_STC_DISCLAIMER;

    // Offer columns to project from query into cursor.
    public static String[] PROJECTION = {
        OFFER_TYPE,
        CPN_STATE,
        SC_STATE,
        BRAND,
        SUMMARY,
        L1,
        L2,
        IMAGE_URL,
        REDEMPTION_LIMIT,
        STC_DISCLAIMER
    };
    
    // Cached offer ID.
    private long mOfferId;
    /**
     * Used for every content resolver query in getOfferId and loadOfferDetails, so it has to stay
     * usable for as long as the record is read.
     */
    private Context mContext;
    
    // Cached offer data.
    private boolean mLoaded;
    /**
     * Offer fields filled by loadOfferDetails; the strings stay null and the ints stay 0 until a
     * matching offer row is read.
     */
    private String mBrand;
    private String mSummary;
    private String mL1Text;
    private String mL2Text;
    private int mCpnState;
    private int mSCState;
    private int mOfferType;
    private String mImageUrl;
    private String mRedemptionLimitText;
    private String mSTCDisclaimer;
    
    public ListOfferItemRecord(long nRowID, Context context) {
        super(nRowID);
        mContext = context;
        // -1 marks the offer ID as not yet known, which makes getOfferId query the list item row
        // for it.
        mOfferId = -1;
        mLoaded = false;
        mBrand = null;
        mSummary = null;
        mL1Text = null;
        mL2Text = null;
    }
    
    // Alternate constructor that can be used when the offer ID is known.
    public static ListOfferItemRecord createFromOfferId(long lOfferId, Context context) {
        // Row ID -1 is used because only the offer ID is known; getOfferId returns the stored ID
        // without ever reading mItemId.
        ListOfferItemRecord record = new ListOfferItemRecord(-1, context);
        record.mOfferId = lOfferId;
        return record;
    }
    
    @Override
    public void moveToHistory(Context context) {
        // Delegates the row move to the superclass overload, passing true, before any offer
        // handling.
        super.moveToHistory(context, true);
        long offerId = getOfferId();
        // Without an offer ID there is no coupon to reset, so only the row move happens.
        if (offerId != -1) {
            OfferItemRecord oir = new OfferItemRecord(offerId, mContext);
            if (oir.isValid()) {
                // If this offer is a print offer, set it back to the Normal state.
                if (oir.isPrintOffer()) {
                    // The coupon is addressed by both the offer's row ID and its offer ID.
                    Coupon coupon = new Coupon(oir.getOfferRowId(), offerId, context);
                    coupon.setOfferState(Offer.OfferState.Normal.state());
                }
            }
        }
    }


    public long getOfferId() {
    	// If the Offer ID is already set, we won't fetch it.
    	if(mOfferId != -1) {
    		return mOfferId;
    	}
    	
        // Addresses this list item's row by mItemId; for example, item 42 yields LIST_ITEM_URI
        // with /42 appended.
        Uri offerUri = ContentUris.withAppendedId(UserDataOperations.OpListOffers.LIST_ITEM_URI, mItemId);
        // Query just the columns we need, instead of using the PROJECTION.
        String[] projection = new String[] {
            UserDataTableDefs.ListOffersTableDef.QUALIFIED_OFFERID
        };
        Cursor cursor = mContext.getContentResolver().query(offerUri, projection, null, null, null);
        // An empty cursor leaves mOfferId at -1, so the next call runs the query again.
        if (cursor.moveToFirst()) {
            mOfferId = cursor.getLong(0);
        }
        cursor.close();

        // NOTE:  This will be -1 if the query fails.
        return mOfferId;
    }
    
    @Override
    public String getBrand() {
    	ensureLoaded();
        return mBrand;
    }
    
    public String getSummary() {
    	ensureLoaded();
        return mSummary;
    }
    
    public String getL1Text() {
    	ensureLoaded();
        return mL1Text;
    }
    
    public String getL2Text() {
    	ensureLoaded();
        return mL2Text;
    }
    
    public int getCpnState() {
    	ensureLoaded();
    	return mCpnState;
    }
    
    public int getSCState() {
    	ensureLoaded();
    	return mSCState;
    }
    
    public int getOfferType() {
    	ensureLoaded();
    	return mOfferType;
    }
    
    public String getImageUrl() {
    	ensureLoaded();
    	return mImageUrl;
    }
    
    public String getRedemptionLimitText() {
    	ensureLoaded();
    	return mRedemptionLimitText;
    }
    
    public String getSTCDisclaimer() {
    	ensureLoaded();
    	return mSTCDisclaimer;
    }
    
    /**
     * Each getter calls this first, so offer details are read from the provider whenever mLoaded
     * is false.
     */
    protected void ensureLoaded() {
    	if (!mLoaded) {
    		loadOfferDetails();
    	}
    }
    
    /**
     * Selects the list-offer row whose offer ID equals getOfferId(), which may itself run a query
     * first; with an unknown offer ID the selection argument is "-1".
     */
    protected void loadOfferDetails() {
    	Cursor cursor = mContext.getContentResolver().query(
                UserDataOperations.OpListOffers.CONTENT_URI,
                PROJECTION,
                UserDataTableDefs.ListOffersTableDef.QUALIFIED_OFFERID + " =? ",
                new String[] { String.valueOf(this.getOfferId())},
                null
        );

        // When no offer row matches, every field keeps its previous value.
        if (!cursor.moveToFirst()) {
            cursor.close();
        } else {
        	// Columns are found by name through getColumnIndex, so their order in PROJECTION does
        	// not matter, but each name read here has to be listed in PROJECTION.
        	this.mBrand = cursor.getString(cursor.getColumnIndex(BRAND));
        	this.mSummary = cursor.getString(cursor.getColumnIndex(SUMMARY));
        	this.mL1Text = cursor.getString(cursor.getColumnIndex(L1));
        	this.mL2Text = cursor.getString(cursor.getColumnIndex(L2));
        	mOfferType = cursor.getInt(cursor.getColumnIndex(OFFER_TYPE));
            mCpnState = cursor.getInt(cursor.getColumnIndex(CPN_STATE));
            mSCState = cursor.getInt(cursor.getColumnIndex(SC_STATE));
            mImageUrl = cursor.getString(cursor.getColumnIndex(IMAGE_URL));
            mRedemptionLimitText = cursor.getString(cursor.getColumnIndex(REDEMPTION_LIMIT));
            mSTCDisclaimer = cursor.getString(cursor.getColumnIndex(STC_DISCLAIMER));
            
            cursor.close();
        }
    }
}
