/*
 * A plain data holder for one offer, with public mutable fields and two nested enums that map
 * stored integer codes to constants. Each enum builds a static code-to-constant map from values()
 * when the class loads, and its lookup method reads that map.
 */
package com.obletix.mobile.couponing;

import java.util.Date;
import java.util.TreeMap;

/**
 * A class to encapsulate all the information about an offer 
 */
public class Offer {

    /**
     * The codes are sparse and do not match ordinal positions, so conversion goes through the map
     * rather than values()[code].
     */
    public static enum OfferType {
        Unknown     (-1),
        Standard    (0),
        Survey      (8),
        Duet        (9),
        Video       (13),
        CPC         (15),
        Local       (23),
        LoyaltyCard (26),
        StandardAndLoyaltyCard (27);

        /**
         * The map is declared before the static block, so it already exists when the block fills
         * it from values().
         */
        private static TreeMap<Integer, OfferType> _map = new TreeMap<Integer, OfferType>();
        static {
            for (OfferType num : OfferType.values()) {
                _map.put(num.type(), num);
            }
        }
        private final int type;
        private OfferType(int type) {
            this.type = type;
        }
        public int type() {
            return type;
        }
        /**
         * Unmatched codes fall back to Unknown instead of null. For example, lookup(13) gives
         * Video, while lookup(5) gives Unknown.
         */
        public static OfferType lookup(int type){
            OfferType found = _map.get(type);
            if (null == found) {
                found = Unknown;
            }
            return found;
        }
    };

    public static enum OfferState {
        Normal  (0),
        Clipped (1),
        PrintLimit (2),
        OnCard  (3),
        Printed (4),
        Emailed (5);

        /**
         * Filled in the same way as the OfferType map, keyed by each state code.
         */
        private static TreeMap<Integer, OfferState> _map = new TreeMap<Integer, OfferState>();
        static {
            for (OfferState num : OfferState.values()) {
                _map.put(num.state(), num);
            }
        }
        private final int state;
        private OfferState(int state) {
            this.state = state;
        }
        public int state() {
            return state;
        }
        public static OfferState lookup(int state) {
            // Unlike OfferType.lookup, this returns null for any code outside 0-5.
            return _map.get(state);
        }
    };

    /**
     * Most strings start empty rather than null, so callers can use them without a null check;
     * storeIDs and the dates are the exceptions.
     */
    public int rowId = -1;
    public int offerId = 0;
    public String imageUrl = "";
    public int value = 0;
    public OfferType type = OfferType.Unknown;
    public String brand = "";
    public String burst = "";
    public String summary = "";
    public String l1Text = "";
    public String l2Text = "";
    public String l3Text = "";
    public int categoryId = 0;
    public String categoryDescription = "";
    public Date expirationDate = null;
    public Date activeDate = null;
    public int slot = 0;
    public int pSpt = 0;
    public boolean canHasADI = false;
    public boolean cardEnabled = false;
    public String storeIDs = null;
    public String stcDisclaimer = "";

    /**
     * A boxed Integer, so an absent quantity (null) stays distinct from zero.
     */
    public Integer upcPurchaseQty = null;
    public String upcQtyDesc = "";
    public String redemptionLimitText = "";

    public OfferState state = OfferState.Normal;

    /**
     * docid of the offer's row in the searchoffers index; -1 while it has none.
     */
    public long searchId = -1;

}
