package com.obletix.GroceryIQ.loyaltycardadmin;

/**
 * Represents a loyalty card. This is essentially a POJO used as the
 * models in various list views. 
 */
public class LoyaltyCard {
    
    private String mStoreId;
    private String mLCNumber;
    private LoyaltyCardManager mLoyaltyCardMgr;
    
    LoyaltyCard(String id, String lcNum) {
        mStoreId = id;
        mLCNumber = lcNum;
    }
    
    /**
     * toString needs mLoyaltyCardMgr, which only this constructor sets. Store id and number stay
     * null until set.
     */
    LoyaltyCard(LoyaltyCardManager lcMgr) {
        mLoyaltyCardMgr = lcMgr;
    }
    
    public String getStoreId() {
        return mStoreId;
    }
    
    public String getLCNumber() {
        return mLCNumber;
    }
    
    public void setStoreId(String id) {
    	mStoreId = id;
    }
    
    public void setLCNumber(String num) {
    	mLCNumber = num;
    }
    
    //Searches the LoyaltyCardManager Store List for the name of this LoyaltyCard's store. Used by the ListActivity Adapter.
    @Override
    public String toString() {
        LoyaltyCardStore lcStore = mLoyaltyCardMgr.getLoyaltyCardStoreById(mStoreId);
        // An unknown store id gives an empty name.
        return (lcStore != null)?lcStore.getStoreName():"";
    }
}
