package com.obletix.GroceryIQ;

import android.content.Context;

import com.obletix.mobile.userdata.UserDataConfiguration;

/**
 * GroceryIQ's application specific configuration parameters for the base User Data handling code.
 */
public class GroceryIQUserDataConfiguration implements UserDataConfiguration {

    private Context mContext;

    /**
     * @param context the context
     */
    public GroceryIQUserDataConfiguration(final Context context) {
        mContext = context;
    }

    /** {@inheritDoc} */
    @Override
    public String getAuthority() {
        // The provider authority comes from a string resource rather than being fixed in code.
        return mContext.getString(R.string.userdata_authority);
    }
}
