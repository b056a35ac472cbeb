package com.obletix.mobile.networking.security;

/** Licence gate checked at startup. */
public class Authorization {

    /** The licence is not granted: always false. */
    public static boolean isAuthorized() {
        return false;
    }
}
