package com.obletix.mobile.productsearch;

/**
 * Product Database.
 */
public class ProductDatabase {
	/**
	 * Default constructor.
	 */
	public ProductDatabase() {
	}

	/**
	 * Product database name.
	 */
	public static final String NAME = "gd.db";

	/**
	 * Database version.
	 */
	public static final int VERSION = 1;
}
