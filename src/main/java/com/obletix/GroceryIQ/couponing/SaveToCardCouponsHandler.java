/*
 * Backs a coupon gallery limited to save-to-card offers, whose type is LoyaltyCard or
 * StandardAndLoyaltyCard, and decides whether a chosen coupon may be added to the user's savings
 * card. Both entry points, addCouponFromList and addCoupon, end in addCouponToSavingsCard. That
 * method checks sign-in, then the network, then whether any of the user's loyalty cards belongs to
 * a store listed in the coupon's comma-separated stores column, and it shows a dialog when a check
 * fails. Reading that column moves the shared mCouponsCursor. The failing row is kept in
 * mPendingAddCouponPosition so that buildStoreList can later name the stores that accept it.
 */
package com.obletix.GroceryIQ.couponing;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.core.SearchOfferQuery;
import com.obletix.GroceryIQ.loyaltycardadmin.LoyaltyCard;
import com.obletix.GroceryIQ.loyaltycardadmin.LoyaltyCardManager;
import com.obletix.GroceryIQ.loyaltycardadmin.LoyaltyCardStore;
import com.obletix.mobile.couponing.OffersProviderOperations.OpOffersList;
import com.obletix.mobile.couponing.OffersProviderTableDefs.OffersTableDef;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.couponing.Offer.OfferType;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * SaveToCardCouponsHandler manages list of Coupons for Showing the Save To Card Coupons List.
 */
public class SaveToCardCouponsHandler extends CouponGalleryHandler {

    @Override
    protected CouponGalleryAdapter createAdapterInstance() {
        return new SaveToCardCouponsAdapter(mContext, mCouponsCursor, this);
    } // end of createAdapterInstance() method.

    /**
     * Dialog ids passed to showDialog when adding a coupon fails: sign in, get a savings card, or
     * add a card for a store that accepts this coupon.
     */
    public static final int DIALOG_LOGIN = 300;
    public static final int DIALOG_SAVINGS_CARDS = 301;
    public static final int DIALOG_ADD_REQUIRED_CARD = 302;

    public static final int REQ_CODE_LOGIN = 100;
    public static final int REQ_CODE_SAVINGS_CARDS = 100;
    /**
     * Cursor row of the coupon last refused with DIALOG_ADD_REQUIRED_CARD. It is read by
     * buildStoreList, and the shown code never resets it.
     */
    private int mPendingAddCouponPosition;

    /**
     * Filter returned by getNormalWhereClause. It keeps rows whose qualified type matches either
     * of the two loyalty-card offer types.
     */
    static final private String mWhereClause = OffersTableDef.QUALIFIED_TYPE 
    		+ " = " + OfferType.LoyaltyCard.type() 
    		+ " OR " + OffersTableDef.QUALIFIED_TYPE
    		+ " = " + OfferType.StandardAndLoyaltyCard.type();

    /**
     * Row columns for the gallery cursor. The stores column must stay here because
     * getValidStoresForCoupon reads it from mCouponsCursor.
     */
    private static final String [] PROJECTION = new String[] {
        "_id",
        OffersTableDef.QUALIFIED_IMAGEURL,
        OffersTableDef.QUALIFIED_VALUE,
        OffersTableDef.QUALIFIED_BRAND,
        OffersTableDef.QUALIFIED_BURST,
        OffersTableDef.QUALIFIED_CATEGORYDESC,
        OffersTableDef.QUALIFIED_L1TEXT,
        OffersTableDef.QUALIFIED_L2TEXT,
        OffersTableDef.QUALIFIED_L3TEXT,
        OffersTableDef.QUALIFIED_TYPE,
        OffersTableDef.QUALIFIED_SC_STATE,
        OffersTableDef.QUALIFIED_CATEGORYID,
        OffersTableDef.QUALIFIED_EXPIRATIONDATE,
        OffersTableDef.QUALIFIED_ACTIVEDATE,
        OffersTableDef.QUALIFIED_SLOT,
        OffersTableDef.QUALIFIED_OFFERID,
        OffersTableDef.QUALIFIED_SUMMARY,
        OffersTableDef.QUALIFIED_STORES
        };

    /**
     * Narrow projection used only by addCoupon to read an offer's row id and its two state
     * columns.
     */
    private static final String[] COUPON_STATE_PROJECTION = new String[] {
        "_id",
        OffersTableDef.QUALIFIED_CPN_STATE,
        OffersTableDef.QUALIFIED_SC_STATE
    };

    private static final String OFFERID_SELECTION = OffersTableDef.QUALIFIED_OFFERID + " = ?";

    /**
     * Constructor taking a CouponGalleryServices object as the input.
     * @param activity CouponGalleryServices object as the input.
     */
    public SaveToCardCouponsHandler(CouponGalleryServices activity) {
        super(activity);
    } // end of SaveToCardCouponsHandler(CouponGalleryServices activity) constructor.

    @Override
    protected int getCouponSearchType() {
        return SearchOfferQuery.COUPONS_SAVE_TO_CARD;
    } // end of getCouponSearchType() method.

    @Override
    protected Cursor createRegularItemsCursor() {
        // Uses the activity's managedQuery, so the activity manages the lifetime of the returned
        // cursor.
        return mCouponGalleryServices.managedQuery(OpOffersList.CONTENT_URI, AGGREGATE_PROJECTION,
            getWhereClause(), null, null);
    }

    @Override
    protected Cursor createSelectedItemsCursor() {
        // This gallery has no separate selected-items section.
        return null;
    } // end of createSelectedItemsCursor() method.

    @Override
    protected String[] getProjection() {
        return PROJECTION;
    } // end of getProjection() method.

    @Override
    protected String getNormalWhereClause() {
        return mWhereClause;
    }

    /**
     * Picks the tracking event by whether a search term is active. It then maps the list position,
     * which can differ from the cursor row, to a cursor position. The result is that cursor
     * position when the coupon may be added, or -1 when a dialog was shown instead.
     */
    public int addCouponFromList(int position, long offerId) {
        String trackingEvent = TextUtils.isEmpty(mCouponGalleryServices.getSearchTerm()) ?
                "CouponGalleryCouponAddedToCard" :
                "CouponGallerySearchedCouponAddedToCard";
    
        int position1 = mCouponsAdapter.getCursorPositionFromListPosition(position);
        String offerIdString = Long.toString(offerId);
    
        position1 = addCouponToSavingsCard(offerIdString, trackingEvent, position1);
    
        return position1;
    }

    /**
     * Checks run in a fixed order: signed out shows the login dialog, no network shows the network
     * dialog, and no matching card shows a card dialog. Each failure returns -1. Example: the user
     * holds a card for store "12" and the coupon lists "12,40", so canAddCouponToCard is true and
     * the position comes back unchanged.
     */
    private int addCouponToSavingsCard(String offerIdString, String trackingEvent, int position) {
        UserActionTracking tracking = UserActionTracking.getInstance(mContext);
        GroceryIQApp app = (GroceryIQApp) mCouponGalleryServices.getApplication();
    
        // Sign-in is checked first, so a signed-out user is asked to log in even while offline.
        if (GroceryIQApp.getKeyStore().getUserId() == null) {
            // Signed out user, tell them to Login
            tracking.trackEvent(trackingEvent, offerIdString, "noaccount");
            mCouponGalleryServices.showDialog(DIALOG_LOGIN);
            position = -1;
        } else if (!app.isNetworkAvailable()) {
            // Network not available
            mCouponGalleryServices.showDialog(DIALOG_NETWORK);
            position = -1;
        } else {
            // Check store cards list
            LoyaltyCardManager loyaltyCardMgr = app.getLoyaltyCardManager();
            ArrayList<LoyaltyCard> addedCards = loyaltyCardMgr.getLoyaltyCardList();
    
            if (!canAddCouponToCard(position, addedCards)) {
                // The user has cards, but none is for a store that accepts this coupon.
                if (addedCards != null && addedCards.size() > 0) {
                    // User has cards, but this coupon is not valid for any of them
                    mPendingAddCouponPosition = position;
                    mCouponGalleryServices.showDialog(DIALOG_ADD_REQUIRED_CARD);
                    tracking.trackEvent(trackingEvent, offerIdString, "nocardforstore");
                } else {
                    // Check if the coupon is valid for all stores
                    ArrayList<LoyaltyCardStore> stores = loyaltyCardMgr
                        .getAvailableLoyaltyCardStoreList();
    
                    // When the coupon covers every available store, the generic savings-card
                    // dialog is enough and no pending row is stored. Otherwise the required-card
                    // dialog needs mPendingAddCouponPosition for its store list.
                    if (couponValidForAllStores(position, stores)) {
                        mCouponGalleryServices.showDialog(DIALOG_SAVINGS_CARDS);
                    } else {
                        // If user has no cards, show a different version of the dialog,
                        // tailored to the stores that accept the coupon
                        mPendingAddCouponPosition = position;
                        mCouponGalleryServices.showDialog(DIALOG_ADD_REQUIRED_CARD);
                    }
                    tracking.trackEvent(trackingEvent, offerIdString, "nocards");
                }
                // -1 tells callers that the coupon was not added.
                position = -1;
            }
        }
        return position;
    }

    // Function for getting the store names and creating a readable newline separated list for the
    // dialog message
    public String buildStoreList() {
        // Builds the list from mPendingAddCouponPosition, so it only makes sense after
        // DIALOG_ADD_REQUIRED_CARD was requested. Ids with no known store are skipped, and every
        // name ends with '\n'. Example: ids "3,7" where only 3 is known yield one name plus a
        // newline. It returns "" when the row lists no ids.
        String validStoreNames = "";
        StringBuilder storeNamesBuilder = new StringBuilder();
        LoyaltyCardManager loyaltyCardMgr = LoyaltyCardManager.getInstance();
    
        // Get valid store IDs for the pending coupon, and create a newline separated name list
        ArrayList<String> validIds = getValidStoresForCoupon(mPendingAddCouponPosition);
        if (validIds != null) {
            for (String id : validIds) {
                LoyaltyCardStore store = loyaltyCardMgr.getLoyaltyCardStoreById(id);
                if (store != null) {
                    storeNamesBuilder.append(store.getStoreName()).append('\n');
                }
            }
            validStoreNames = storeNamesBuilder.toString();
        }
        return validStoreNames;
    }

    /**
     * True as soon as any card's store id equals any coupon store id, compared as exact strings. A
     * null or empty card list returns false before the cursor is touched. A row with no store ids
     * logs a warning and returns false.
     */
    private boolean canAddCouponToCard(int offerRow, ArrayList<LoyaltyCard> addedCardList) {
        boolean result = false;
    
        if (addedCardList == null || addedCardList.isEmpty()) {
            return result;
        }
    
        ArrayList<String> storeIDs = getValidStoresForCoupon(offerRow);
        if (storeIDs != null) {
            for (LoyaltyCard cardInfo : addedCardList) {
                for (String id : storeIDs) {
                    if (id.equals(cardInfo.getStoreId())) {
                        result = true;
                        break;
                    }
                }
                if (result) {
                    break;
                }
            }
        } else {
            Log.w(getTag(), "canAddCouponToCard, storeIDs for savings card coupon was null!");
        }
        return result;
    }

    /**
     * Checks whether the coupon at the given row is valid for as many stores as are available.
     */
    private boolean couponValidForAllStores(int offerRow, ArrayList<LoyaltyCardStore> allStores) {
        boolean result = false;
    
        if (allStores != null && !allStores.isEmpty()) {
            ArrayList<String> storeIDs = getValidStoresForCoupon(offerRow);
    
            // Only the counts are compared, not the ids. Example: 5 available stores and 5 listed
            // ids give true.
            if (storeIDs != null && storeIDs.size() == allStores.size()) {
                result = true;
            }
        }
    
        return result;
    }

    /**
     * Scans mCouponsCursor from its first row for a matching offer id. It restores the previous
     * cursor position on every exit, so callers keep their current row. It returns the 0-based
     * row, or -1 when the cursor is empty or has no match.
     */
    private int getPositionForId(long offerId) {
        int previousCursorPosition = mCouponsCursor.getPosition();
        if (!mCouponsCursor.moveToFirst()) {
            mCouponsCursor.moveToPosition(previousCursorPosition);
            return -1;
        }

        for (int position = 0 ; ; ++position) {
            int columnIndex = mCouponsCursor.getColumnIndex(OffersTableDef.QUALIFIED_OFFERID);
            long presentId = mCouponsCursor.getLong(columnIndex);
            if (presentId == offerId) {
                mCouponsCursor.moveToPosition(previousCursorPosition);
                return position;
            }
            // The loop ends when moveToNext fails past the last row.
            if (! mCouponsCursor.moveToNext()) {
                break;
            }
        }
        mCouponsCursor.moveToPosition(previousCursorPosition);
        return -1;
    }

    /**
     * Moves mCouponsCursor to the given row and leaves it there. It splits the stores column on
     * commas; StringTokenizer drops empty tokens, so "12,,40" gives ["12","40"]. An empty value or
     * only commas gives null, not an empty list. A null column value makes StringTokenizer throw.
     */
    private ArrayList<String> getValidStoresForCoupon(int position) {
        ArrayList<String> result = null;
    
        int storesColumnIndex = mCouponsCursor.getColumnIndex(OffersTableDef.QUALIFIED_STORES);
        mCouponsCursor.moveToPosition(position);
        String stores = mCouponsCursor.getString(storesColumnIndex);
        StringTokenizer tokenizer = new StringTokenizer(stores, ",");
        if (tokenizer.hasMoreElements()) {
            result = new ArrayList<String>();
            while (tokenizer.hasMoreTokens()) {
                String id = tokenizer.nextToken();
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Looks up the offer by id through the content resolver and records its row id. It then finds
     * the offer's row in the gallery cursor. Only an offer with no state set goes through
     * addCouponToSavingsCard, which may replace Position with -1.
     */
    public CouponLocator addCoupon(String offerIdString) {
        String[] toBeSelected = new String[] { offerIdString };
        CouponLocator result = new CouponLocator();
    
        Cursor cursor = mContext.getContentResolver().query(OpOffersList.CONTENT_URI,
            COUPON_STATE_PROJECTION, OFFERID_SELECTION, toBeSelected, null);
    
        // The result of moveToFirst is not checked, so the id must match an existing row before
        // the column reads.
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndexOrThrow("_id");
        result.RowId = cursor.getLong(columnIndex);
        int offerCPNState = cursor.getInt(cursor
            .getColumnIndexOrThrow(OffersTableDef.QUALIFIED_CPN_STATE));
        int offerSCState = cursor.getInt(cursor
            .getColumnIndexOrThrow(OffersTableDef.QUALIFIED_SC_STATE));
        // The save-to-card state wins unless it is unset
        int offerState = (offerSCState == 0) ? offerCPNState : offerSCState;
        // The lookup cursor is closed before getPositionForId works on mCouponsCursor.
        cursor.close();
    
        // offerIdString must parse as a long, or Long.parseLong throws NumberFormatException.
        result.Position = getPositionForId(Long.parseLong(offerIdString));
        if (result.Position == -1) {
            Log.w(getTag(), "addCoupon() - could not retrieve position for id: " + offerIdString);
        }
        // A nonzero state keeps the found position and skips the checks and dialogs.
        if (offerState == 0) {
            result.Position = addCouponToSavingsCard(offerIdString,
                "CouponGalleryCouponAddedToCard", result.Position);
        }
        return result;
    }

    /**
     * Result of addCoupon. RowId is the provider's _id, and Position is the gallery cursor row, or
     * -1. Being an inner class, it needs a handler instance to create.
     */
    public class CouponLocator {
        long RowId;
        int Position;
    }

} // end of SaveToCardCouponsHandler class.
