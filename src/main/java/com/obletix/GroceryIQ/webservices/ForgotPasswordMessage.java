/*
 * Builds the password reminder call: setEmail fills the request's value map, the operation name
 * selects "ForgotPassword", and the response keeps the base SimpleResponse handling unchanged.
 */
package com.obletix.GroceryIQ.webservices;

import com.obletix.mobile.networking.NetworkHandler;

/** Password reminder: posts Email to operation "ForgotPassword". Answer: Status ("OK"). */
public class ForgotPasswordMessage {

    public static class Request extends NetworkHandler.SimpleRequest {
        @Override
        public String getOperationName() {
            return "ForgotPassword";
        }

        public void setEmail(String email) {
            mValueMap.put("Email", email);
        }
    }

    public static class Response extends NetworkHandler.SimpleResponse {
    }
}
