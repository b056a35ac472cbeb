/*
 * Builds the TargetedOffers request from coordinates and a zip code, and parses the answer. Each
 * record passed to onRecord becomes one Offer, appended in response order and without any type
 * filter to offerList, which DigitalSolutionsWebService reads after an OK status.
 */
package com.obletix.mobile.couponing;

import com.obletix.mobile.networking.NetworkHandler;

import java.util.Date;
import java.util.HashMap;

/**
 * Asks the coupon server for the offers targeted at a location or zip code.
 */
public class TargetedOffersMessage {

	public static class Request extends NetworkHandler.SimpleRequest {
		@Override
		public String getOperationName() {
			return "TargetedOffers";
		}

		@Override
		public String getTargetURI() {
			return NetworkHandler.COUPONWEB_URL + NetworkHandler.COUPONWEB_CONTEXT + getOperationName();
		}

		/**
		 * DigitalSolutionsWebService sends "" for both when it has no location.
		 */
		public void setLocation(String latitude, String longitude) {
			mValueMap.put("lat", latitude);
			mValueMap.put("lon", longitude);
		}

		public void setZipcode(String zipcode) {
			mValueMap.put("zipcode", zipcode);
		}
	}

	public static class Response extends RecordListResponse {
		public OfferList offerList = new OfferList();

		@Override
		protected void onRecord(HashMap<String, String> record) {
			Offer offer = new Offer();
			offer.offerId = (int) number(record, "offerId", 0);
			offer.imageUrl = text(record, "imageUrl");
			offer.value = (int) number(record, "value", 0);
			offer.type = Offer.OfferType.lookup((int) number(record, "type", -1));
			offer.brand = text(record, "brand");
			offer.burst = text(record, "burst");
			offer.summary = text(record, "summary");
			offer.l1Text = text(record, "l1Text");
			offer.l2Text = text(record, "l2Text");
			offer.l3Text = text(record, "l3Text");
			offer.categoryId = (int) number(record, "categoryId", 0);
			offer.categoryDescription = text(record, "categoryDescription");
			// Dates arrive as epoch milliseconds; a missing value gives Date(0).
			offer.expirationDate = new Date(number(record, "expirationDate", 0));
			offer.activeDate = new Date(number(record, "activeDate", 0));
			offer.slot = (int) number(record, "slot", 0);
			offer.pSpt = (int) number(record, "pSpt", 0);
			// True only for the text "true" in any letter case; a missing or other value gives
			// false.
			offer.canHasADI = Boolean.parseBoolean(record.get("canHasADI"));
			offer.storeIDs = text(record, "storeIDs");
			offer.stcDisclaimer = text(record, "stcDisclaimer");
			// The quantity is set only when the element is present, and an empty element gives 0.
			// The provider sync counts 0 against a stored NULL as a change.
			if (record.containsKey("upcPurchaseQty")) {
				offer.upcPurchaseQty = Integer.valueOf((int) number(record, "upcPurchaseQty", 0));
			}
			offer.upcQtyDesc = text(record, "upcQtyDesc");
			offer.redemptionLimitText = text(record, "redemptionLimitText");
			offerList.offers.add(offer);
		}
	}
}
