package com.obletix.mobile.listsharing;

import com.obletix.mobile.networking.NetworkHandler;

/**
 * Open list-sharing invitation for a user: posts Email to operation "PendingInvitation". Answer:
 * InvitationID (number; 0 or empty when there is none) and HostEmail (who invited).
 */
public class PendingInvitationMessage {

    public static class Request extends NetworkHandler.SimpleRequest {
        @Override
        public String getOperationName() {
            return "PendingInvitation";
        }

        public void setEmail(String email) {
            mValueMap.put("Email", email);
        }
    }

    public static class Response extends NetworkHandler.SimpleResponse {
    }
}
