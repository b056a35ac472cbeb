package com.obletix.mobile.listsharing;

import com.obletix.mobile.networking.NetworkHandler;

/** Resets the user's list sharing: posts Email to operation "ResetSync". Answer: Status ("OK"). */
public class ResetSyncMessage {

    public static class Request extends NetworkHandler.SimpleRequest {
        @Override
        public String getOperationName() {
            return "ResetSync";
        }

        public void setEmail(String email) {
            mValueMap.put("Email", email);
        }
    }

    public static class Response extends NetworkHandler.SimpleResponse {
    }
}
