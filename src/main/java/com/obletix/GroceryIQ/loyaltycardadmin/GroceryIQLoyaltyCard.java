/*
 * Holds one loyalty card as a store id and card number. Its toString resolves the store id to a
 * store name through the card manager, which gives the text for the admin list rows and the
 * context menu header.
 */
package com.obletix.GroceryIQ.loyaltycardadmin;

public class GroceryIQLoyaltyCard {
	
	private String mStoreId;
	private String mLCNumber;
	private GroceryIQLoyaltyCardManager mLoyaltyCardMgr;
	
	GroceryIQLoyaltyCard(GroceryIQLoyaltyCardManager inLoyaltyCardMgr) {
		mLoyaltyCardMgr = inLoyaltyCardMgr;
	}
	
	/**
	 * Cards built with this constructor have no manager, so their toString always returns an empty
	 * string.
	 */
	GroceryIQLoyaltyCard(String inStoreId, String inLCNumber) {
		mStoreId = inStoreId;
		mLCNumber = inLCNumber;
	}
	
	public String getStoreId() {
		return mStoreId;
	}
	
	public String getLCNumber() {
		return mLCNumber;
	}
	
	public void setStoreId(String inStoreId) {
		mStoreId = inStoreId;
	}
	
	public void setLCNumber(String inLCNumber) {
		mLCNumber = inLCNumber;
	}
	
	@Override
    public String toString() {
		GroceryIQLoyaltyCardStore lcStore = (mLoyaltyCardMgr != null) ? mLoyaltyCardMgr.getLoyaltyCardStoreById(mStoreId) : null;
		if (lcStore != null) {
			return lcStore.getStoreName();
		} else {
			return "";
		}
	}
}
