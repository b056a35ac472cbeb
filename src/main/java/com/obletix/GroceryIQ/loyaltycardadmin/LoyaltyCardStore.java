/*
 * A mutable data holder for one supported store: its id, name, card slot limit, two image URLs and
 * offer status. Both constructors are package-private, so only code in this package can create
 * instances. The slot limit and offer status arrive as strings and are parsed to int. toString
 * returns the store name, which is the text an ArrayAdapter shows for each row.
 */
package com.obletix.GroceryIQ.loyaltycardadmin;

/**
 * Represents a Loyalty Card Store
 */
public class LoyaltyCardStore {

    private String mStoreId;
    private String mStoreName;
    private int mCardSlotLimit;
    private String mStoreImageUrl;
    private String mStoreCardImageUrl;
    private int mStoreOfferStatus;


    // can only be constructed from Loyalty Card manager
    LoyaltyCardStore() {
    }

    LoyaltyCardStore(String storeId,
                     String storeName,
                     int cardSlotLimit,
                     String storeImageUrl,
                     String storeCardImageUrl,
                     int storeOfferStatus) {
        mStoreId = storeId;
        mStoreName = storeName;
        mCardSlotLimit = cardSlotLimit;
        mStoreImageUrl = storeImageUrl;
        mStoreCardImageUrl = storeCardImageUrl;
        mStoreOfferStatus = storeOfferStatus;
    }

    public void setStoreId(String id) {
        mStoreId = id;
    }

    public String getStoreId() {
        return mStoreId;
    }

    public void setStoreName(String name) {
        mStoreName = name;
    }

    public String getStoreName() {
        return mStoreName;
    }

    /**
     * Integer.parseInt turns "3" into 3 and throws NumberFormatException for null or non-numeric
     * text.
     */
    public void setCardSlotLimit(String limit) {
        mCardSlotLimit = Integer.parseInt(limit);
    }

    public int getCardSlotLimit() {
        return mCardSlotLimit;
    }

    public void setStoreImageUrl(String url) {
        mStoreImageUrl = url;
    }

    public String getStoreImageUrl() {
        return mStoreImageUrl;
    }

    public void setStoreCardImageUrl(String url) {
        mStoreCardImageUrl = url;
    }

    public String getStoreCardImageUrl() {
        return mStoreCardImageUrl;
    }

    /**
     * Parsed like the slot limit, so "1" becomes 1 and non-numeric text throws
     * NumberFormatException.
     */
    public void setStoreOfferStatus(String status) {
        mStoreOfferStatus = Integer.parseInt(status);
    }

    public int getStoreOfferStatus() {
        return mStoreOfferStatus;
    }

    /**
     * ArrayAdapter calls toString to render each row, so the list shows the store name.
     */
    @Override
    public String toString() {
        return mStoreName;
    }


}
