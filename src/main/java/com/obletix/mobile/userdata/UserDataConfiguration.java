package com.obletix.mobile.userdata;

/**
 * Supplies the content provider authority so that it is not fixed in this package.
 */
public interface UserDataConfiguration {

    /**
     * Returns the content provider authority.
     */
    String getAuthority();

}
