package com.obletix.mobile.networking.security;

import android.content.Context;

/** The logged-in user's details, read from the application's key store. */
public class UserInfo {

    /** Implemented by the application, which owns the key store. */
    public interface IUserDetails {
        byte[] getUserId_2();

        byte[] getEmailAddress();

        byte[] getZipcode();

        void setUserId(byte[] userId);

        void setEmailAddress(byte[] emailAddress);

        void setZipcode(byte[] zipcode);

        boolean isLoginDataValid();

        void saveKeyStore();

        void saveKeyStore(boolean loginDataValid);

        void logout(boolean clearSettings);
    }

    private static UserInfo sInstance = null;

    private final IUserDetails mUserDetails;

    private UserInfo(IUserDetails userDetails) {
        mUserDetails = userDetails;
    }

    /** The instance for the application of this context (which implements IUserDetails). */
    public static synchronized UserInfo getInstance(Context context) {
        if (sInstance == null) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            sInstance = new UserInfo((IUserDetails) app);
        }
        return sInstance;
    }

    /** The user id, or null when logged out. */
    public byte[] getUserId() {
        return mUserDetails.getUserId_2();
    }

    /** The email address, or null when logged out. */
    public byte[] getEmailAddress() {
        return mUserDetails.getEmailAddress();
    }
}
