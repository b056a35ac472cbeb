package com.obletix.mobile.couponing;

public interface OffersProviderAuthority {
    /**
     * The AUTHORITY is the prefix for what we expect our
     * URIs to be for our data model. This prefix is how the Content Providers
     * framework will find our provider when given a URI by the calling
     * application.
     */
    public static final String AUTH_NAME = "com.obletix.GroceryIQ.provider.offers";
}
