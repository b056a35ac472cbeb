/*
 * Holds one supported store: its id, display name, card slot limit, two image URLs and offer
 * status. The numeric fields are set from strings and parsed, and toString yields the name, which
 * is the text an ArrayAdapter shows for each row.
 */
package com.obletix.GroceryIQ.loyaltycardadmin;

public class GroceryIQLoyaltyCardStore {

	private String mStoreId;
	private String mStoreName;
	private int mCardSlotLimit;
	private String mStoreImageUrl;
	private String mStoreCardImageUrl;	
	private int mStoreOfferStatus;
	
	/**
	 * Package-private, so code outside this package obtains stores through the manager's
	 * createLoyaltyCardStore.
	 */
	GroceryIQLoyaltyCardStore() {
		
	}
	
	GroceryIQLoyaltyCardStore(String storeId, String storeName, int cardSlotLimit,
			String storeImageUrl, String storeCardImageUrl, int storeOfferStatus) {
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
	public void setCardSlotLimit(String limit) {
		// Integer.parseInt turns "3" into 3, and throws NumberFormatException for null or
		// non-numeric text, leaving the old value.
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
	public void setStoreOfferStatus(String status) {
		// Parsed like the slot limit, with the same exception on null or non-numeric text.
		mStoreOfferStatus = Integer.parseInt(status);
	}
	public int getStoreOfferStatus() {
		return mStoreOfferStatus;
	}
	
	@Override
	public String toString() {
		return mStoreName;
	}
}
