package com.obletix.GroceryIQ.webservices;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.mobile.networking.NetworkHandler;

/**
 * The user's loyalty cards: posts UserID (the logged-in user) to operation
 * "GetUserLoyaltyCardInfo". Answer: Status and &lt;Card&gt; elements (see LoyaltyCardListResponse).
 */
public class GetUserLoyaltyCardInfoMessage {

    public static class Request extends NetworkHandler.SimpleRequest {
        public Request() {
            byte[] userId = GroceryIQApp.getKeyStore().getUserId();
            mValueMap.put("UserID", userId != null ? new String(userId) : "");
        }

        @Override
        public String getOperationName() {
            return "GetUserLoyaltyCardInfo";
        }
    }

    public static class Response extends LoyaltyCardListResponse {
    }
}
