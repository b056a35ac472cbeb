/*
 * Holds the content provider authority string for user data.
 */
package com.obletix.mobile.userdata;

public interface UserDataProviderAuthority {
    public static final String AUTH_NAME = "com.obletix.GroceryIQ.provider.userdata";
}
