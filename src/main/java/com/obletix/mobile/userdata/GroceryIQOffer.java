package com.obletix.mobile.userdata;

import java.util.Date;
import java.util.TreeMap;

/**
 * Data holder class for offer data.
 */
public class GroceryIQOffer {
    /**
     * Used to describe offer types.
     */
    public enum GroceryIQOfferType {
        /**
         * These codes are what the offers table stores in its type column. They must stay unique,
         * because lookup maps code to constant.
         */
        Unknown         (-1),
        Standard        (0),
        Survey          (8),
        Duet            (9),
        Video           (13),
        CPC             (15),
        Local           (23),
        LoyaltyCard     (26),
        StandardAndLoyaltyCard (27);


        public final int type() {
            return _type;
        }

        private final int _type;

        GroceryIQOfferType(int type) {
            _type = type;
        }

        /**
         * Returns null, not Unknown, for a code with no constant.
         */
        public static GroceryIQOfferType lookup(int type) {
            return _map.get(new Integer(type));
        }
        
        /**
         * The static block runs after all constants are constructed, so values() is complete. The
         * constructors cannot use _map.
         */
        private static TreeMap<Integer, GroceryIQOfferType> _map = new TreeMap<Integer, GroceryIQOfferType>();
        static { for(GroceryIQOfferType type : GroceryIQOfferType.values()) _map.put(new Integer(type.type()), type); }
    }

    /**
     * Used to describe offer states.
     */
    public enum GroceryIQOfferState {
        /**
         * Codes must stay unique for lookup. An unknown code returns null.
         */
        Normal  (0),
        Clipped (1),
        PrintLimit (2),
        OnCard (3),
        Printed  (4);

        public final int state() {
            return _state;
        }

        private final int _state;

        GroceryIQOfferState(int state) {
            _state = state;
        }

        public static GroceryIQOfferState lookup(int state) {
            return _map.get(new Integer(state));
        }
        
        private static TreeMap<Integer, GroceryIQOfferState> _map = new TreeMap<Integer, GroceryIQOfferState>();
        static { for(GroceryIQOfferState offerState : GroceryIQOfferState.values()) _map.put(new Integer(offerState.state()), offerState); }
    }


    /**
     * Database row id, distinct from offerId. -1 means no row yet, and an update with -1 matches
     * no row.
     */
    public int rowId = -1;

    /**
     * The actual ID of the offer, stored separately from the database row ID.
     */
    public int offerId = 0;

    /**
     * The URL for the offer's image.
     */
    public String imageUrl = "";

    /**
     * The offer's value.
     */
    public int value = 0;

    /**
     * The type of offer.
     */
    public GroceryIQOfferType type = GroceryIQOfferType.Unknown;

    /**
     * The advertiser who created the offer.
     */
    public String brand = "";

    /**
     * A general description of the offer.
     */
    public String summary = "";

    /**
     * Top line of offer text.
     */
    public String l1Text = "";

    /**
     * Middle line of offer text.
     */
    public String l2Text = "";

    /**
     * Bottom line of offer text.
     */
    public String l3Text = "";

    /**
     * The offer's category ID.
     */
    public int categoryId = 0;

    /**
     * The offer's category description.
     */
    public String categoryDescription = "";

    /**
     * The expiration date of the offer.
     */
    public Date expirationDate = null;

    /**
     * The date the offer becomes active.
     */
    public Date activeDate = null;

    /**
     * The slot that the offer should be in.
     */
    public int slot = 0;

    /**
     * Stored in the pSpt column of the offers table.
     */
    public int pSpt = 0;

    /**
     * Stored in the canHasADI column of the offers table.
     */
    public boolean canHasADI = false;

    /**
     * Set to true if the offer can be added to a loyalty card.
     */
    public boolean cardEnabled = false;

    /**
     * A string marshalled array of store IDs.
     */
    public String storeIDs = null;

    /**
     * The STC disclaimer text.
     */
    public String stcDisclaimer = "";

    /**
     * The required purchase qty indicated in the STC Disclaimer.
     */
    public Integer upcPurchaseQty = null;

    /**
     * The required purchase qty Description indicated.
     */
    public String upcQtyDesc = "";

    /**
     * The redemption limit text.
     */
    public String redemptionLimitText = "";

    /**
     * Not written by GroceryIQBulkOfferUpdater.
     */
    public GroceryIQOfferState state = GroceryIQOfferState.Normal;

}
