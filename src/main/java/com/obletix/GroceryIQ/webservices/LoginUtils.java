/*
 * storeLogin checks Status "OK" and a non-empty UserID itself, so callers may pass any answer; a
 * failed or id-less answer leaves the key store unchanged.
 */
package com.obletix.GroceryIQ.webservices;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.security.GroceryIQKeyStore;

import java.util.HashMap;

/** Stores the account of a successful login or registration answer in the key store. */
class LoginUtils {

    static void storeLogin(HashMap<String, String> values) {
        String userId = values.get("UserID");
        if ("OK".equals(values.get("Status")) && userId != null && userId.length() > 0) {
            GroceryIQKeyStore keyStore = GroceryIQApp.getKeyStore();
            keyStore.setUserId(userId.getBytes());
            String email = values.get("Email");
            // A missing Email is stored as null. getBytes uses the platform default charset.
            keyStore.setEmailAddress(email != null ? email.getBytes() : null);
            GroceryIQKeyStore.saveKeyStore(true);
        }
    }
}
