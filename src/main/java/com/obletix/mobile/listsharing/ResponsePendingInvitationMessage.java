package com.obletix.mobile.listsharing;

import com.obletix.mobile.networking.NetworkHandler;

/**
 * Accepts or declines an invitation: posts Data (the &lt;acc&gt;, &lt;uID&gt;, &lt;invId&gt;, ...
 * elements) to operation "ResponsePendingInvitation". Answer: Status, UserID (the host's user id),
 * Message.
 */
public class ResponsePendingInvitationMessage {

    public static class Request extends NetworkHandler.SimpleRequest {
        @Override
        public String getOperationName() {
            return "ResponsePendingInvitation";
        }

        public void setResponse(String response) {
            mValueMap.put("Data", response);
        }
    }

    public static class Response extends NetworkHandler.SimpleResponse {
    }
}
