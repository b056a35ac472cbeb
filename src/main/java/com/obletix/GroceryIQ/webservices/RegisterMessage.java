package com.obletix.GroceryIQ.webservices;

/**
 * Registration: posts Email, Password and SuperSaver ("true"/"false") to operation "Register".
 * Answer: Status ("OK"), ReturnValue (error code), UserID and Email; on OK the user id and email
 * go into the key store, as a login's do.
 */
public class RegisterMessage {

    public static class Request extends LoginMessage.RegularRequest {
        @Override
        public String getOperationName() {
            return "Register";
        }

        public void setSuperSaverOption(boolean superSaver) {
            mValueMap.put("SuperSaver", String.valueOf(superSaver));
        }
    }

    public static class Response extends LoginMessage.RegularResponse {
    }
}
