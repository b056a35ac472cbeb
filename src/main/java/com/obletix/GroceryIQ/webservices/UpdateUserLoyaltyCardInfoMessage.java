package com.obletix.GroceryIQ.webservices;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.loyaltycardadmin.LoyaltyCard;
import com.obletix.mobile.networking.NetworkHandler;

/**
 * Replaces the user's loyalty cards: posts UserID, CardCount and StoreID0/CardNumber0,
 * StoreID1/CardNumber1, ... to operation "UpdateUserLoyaltyCardInfo". Answer: Status, Message and
 * the user's cards as stored (see LoyaltyCardListResponse); a refused card is left out.
 */
public class UpdateUserLoyaltyCardInfoMessage {

    public static class Request extends NetworkHandler.SimpleRequest {
        public Request() {
            byte[] userId = GroceryIQApp.getKeyStore().getUserId();
            mValueMap.put("UserID", userId != null ? new String(userId) : "");
        }

        @Override
        public String getOperationName() {
            return "UpdateUserLoyaltyCardInfo";
        }

        public void addLoyaltyCards(LoyaltyCard[] cards) {
            for (int i = 0; i < cards.length; i++) {
                mValueMap.put("StoreID" + i, cards[i].getStoreId());
                mValueMap.put("CardNumber" + i, cards[i].getLCNumber());
            }
            mValueMap.put("CardCount", String.valueOf(cards.length));
        }
    }

    public static class Response extends LoyaltyCardListResponse {
    }
}
