package com.obletix.GroceryIQ.webservices;

import com.obletix.mobile.networking.NetworkHandler;

/**
 * Removes one loyalty card: posts UserID, StoreID and CardNumber to operation
 * "DeleteUserLoyaltyCardInfo". Answer: Status and the remaining cards (see LoyaltyCardListResponse).
 */
public class DeleteUserLoyaltyCardInfoMessage {

    public static class Request extends NetworkHandler.SimpleRequest {
        @Override
        public String getOperationName() {
            return "DeleteUserLoyaltyCardInfo";
        }

        public void setUserId(byte[] userId) {
            mValueMap.put("UserID", new String(userId));
        }

        public void setStoreId(String storeId) {
            mValueMap.put("StoreID", storeId);
        }

        public void setLCNumber(String number) {
            mValueMap.put("CardNumber", number);
        }
    }

    public static class Response extends LoyaltyCardListResponse {
    }
}
