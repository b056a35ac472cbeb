package com.obletix.GroceryIQ;

/**
 * Holds the revision identifier of the build.
 */
public class GroceryIQVersion
{
    /**
     * Opaque build revision identifier. Keep it a compile-time constant.
     */
    public static final String REVISION_NUMBER = "6790:ca9ed9ddbf2a";
}
