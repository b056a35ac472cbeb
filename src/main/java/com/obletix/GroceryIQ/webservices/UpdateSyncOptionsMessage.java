package com.obletix.GroceryIQ.webservices;

import com.obletix.mobile.networking.NetworkHandler;

/**
 * Sync group members' options: posts Data (the &lt;userSync&gt; elements of all members) to
 * operation "UpdateSyncOptions". Answer: Status ("OK").
 */
public class UpdateSyncOptionsMessage {

    public static class Request extends NetworkHandler.SimpleRequest {
        @Override
        public String getOperationName() {
            return "UpdateSyncOptions";
        }

        public void setData(String data) {
            mValueMap.put("Data", data);
        }
    }

    public static class Response extends NetworkHandler.SimpleResponse {
    }
}
