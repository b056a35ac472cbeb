package com.obletix.GroceryIQ.webservices;

import com.obletix.mobile.networking.NetworkHandler;

/**
 * Registration: posts Email, Password and SuperSaver ("true"/"false") to operation "Register".
 * Answer: Status ("OK"), ReturnValue (error code), UserID and Email; on OK the user id and email
 * go into the key store.
 */
public class RegisterMessage {

    public static class Request extends NetworkHandler.SimpleRequest {
        @Override
        public String getOperationName() {
            return "Register";
        }

        public void setEmail(String email) {
            mValueMap.put("Email", email);
        }

        public void setPass(String pass) {
            mValueMap.put("Password", pass);
        }

        public void setSuperSaverOption(boolean superSaver) {
            mValueMap.put("SuperSaver", String.valueOf(superSaver));
        }
    }

    public static class Response extends NetworkHandler.SimpleResponse {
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
