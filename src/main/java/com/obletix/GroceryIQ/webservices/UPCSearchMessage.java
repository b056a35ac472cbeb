package com.obletix.GroceryIQ.webservices;

import com.obletix.mobile.networking.NetworkHandler;

/**
 * Product look-up by barcode: posts UPC to operation "UPCSearch". Answer: Status ("OK" or "FAIL"
 * for no match), Message, Brand, Description, Size.
 */
public class UPCSearchMessage {

    public static class Request extends NetworkHandler.SimpleRequest {
        @Override
        public String getOperationName() {
            return "UPCSearch";
        }

        public void setUPC(String upc) {
            mValueMap.put("UPC", upc);
        }
    }

    public static class Response extends NetworkHandler.SimpleResponse {
    }
}
