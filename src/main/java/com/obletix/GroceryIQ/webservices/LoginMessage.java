package com.obletix.GroceryIQ.webservices;

import com.obletix.mobile.networking.NetworkHandler;

/**
 * Login: posts Email and Password to operation "Login". Answer: Status ("OK"), Message (why it
 * failed), UserID and Email; on OK the user id and email go into the key store.
 */
public class LoginMessage {

    public static class RegularRequest extends NetworkHandler.SimpleRequest {
        @Override
        public String getOperationName() {
            return "Login";
        }

        public void setEmail(String email) {
            mValueMap.put("Email", email);
        }

        public void setPass(String pass) {
            mValueMap.put("Password", pass);
        }
    }

    public static class RegularResponse extends NetworkHandler.SimpleResponse {
        @Override
        public boolean process(Object result) {
            boolean ok = super.process(result);
            if (ok) {
                LoginUtils.storeLogin(mResponseValues);
            }
            return ok;
        }
    }
}
