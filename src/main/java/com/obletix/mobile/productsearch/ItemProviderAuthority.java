/*
 * Holds the content provider authority name as a shared constant.
 */
package com.obletix.mobile.productsearch;

public interface ItemProviderAuthority {
	public final static String AUTH_NAME = "com.obletix.GroceryIQ.provider.items";
}
