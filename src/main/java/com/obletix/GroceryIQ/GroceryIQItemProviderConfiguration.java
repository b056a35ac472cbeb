/*
 * Supplies the product search provider with its authority, database file name and full path, and
 * whether the database is local. It reads these from resources through the stored Context and from
 * GroceryIQApp.
 */
package com.obletix.GroceryIQ;

import android.content.Context;

import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.mobile.productsearch.ItemProviderConfiguration;

public class GroceryIQItemProviderConfiguration implements
		ItemProviderConfiguration {
	
	/*
	 * ... privates
	 */
	private Context mContext;
	
	/*
	 * ... constructor
	 */
	public GroceryIQItemProviderConfiguration(Context context) {
		mContext = context;
	}
	//////////////////////////////////////////
	// Method : getAuthority
	//////////////////////////////////////////
	@Override
	public String getAuthority() {
		return mContext.getString(R.string.product_authority);
	}
	//////////////////////////////////////////
	// Method : getDatabaseName
	//////////////////////////////////////////
	@Override
	public String getDatabaseName() {
		// This fixed name is also the one getDatabaseFileLocation turns into a full path.
		return "gd.db";
	}
	//////////////////////////////////////////
	// Method : getDatabaseFileLocation
	//////////////////////////////////////////
	public String getDatabaseFileLocation(){

		// Use the name to generate the absolute path to the file.
	    String dbName = getDatabaseName();
	    return GroceryIQApp.getItemDBStoragePath(dbName);
	}

	//////////////////////////////////////////
	// Method : isDatabaseLocal
	//////////////////////////////////////////
	@Override
	public boolean isDatabaseLocal() {
		// The preference value must be a Boolean. It is read and unboxed on every call, so a
		// changed setting takes effect without a new instance.
		return ((Boolean) GroceryIQApp.getPreferences().getPreference(GroceryIQPreferences.ePreferenceId.DATABASE_LOCAL)).booleanValue();
	}	
}
