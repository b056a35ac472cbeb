/*
 * Holds the provider authority as mutable static state and decides where the product database file
 * lives. It picks app-private file storage or a fixed folder on external storage, according to a
 * boolean kept in private preferences.
 */
package com.obletix.mobile.productsearch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public class ItemProviderConfiguration {
	
	/**
	 * Each operation class reads this once, when it builds its CONTENT_URI, so setAuthority must
	 * run before those classes load.
	 */
	private static String sAuthority = "com.obletix.GroceryIQ.provider.items";
	
    /**
     * Set the provider authority.
     * 
     * @param authority Authority to be used
     */
    public static void setAuthority(String authority) {
    	sAuthority = authority;
    }
    
    /**
     * Get the provider authority.
     * 
     * @return Authority
     */
    public static String getAuthority() {
    	return sAuthority;
    }
    
    /**
     * Ends with a separator, so a file name can be appended directly.
     */
    public static final String TEMP_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() +
            File.separator + ".giq" + File.separator;
    
    private static final String DB_FOLDER_NAME = ".giq";
    private static final String DB_FILE_NAME = ProductDatabase.NAME;
    private static final String INTERNAL_PREF_FILENAME = "preferences_internal";
    
    public static boolean isDatabaseLocal(Context context) {
    	 SharedPreferences prefs = context.getSharedPreferences(INTERNAL_PREF_FILENAME,
                 Context.MODE_PRIVATE);
    	 // Defaults to false when the key was never written, so the external path is then used.
    	 boolean result = prefs.getBoolean("DATABASE_LOCAL", false);
    	 return result;
    }
    
    // Internal file storage when the database is local, otherwise the external temp folder
    public static String getDbFileLocation(Context context) {
    	String result; 
    	if (isDatabaseLocal(context)) {
        	result = context.getFileStreamPath(DB_FILE_NAME).getAbsolutePath();
    	} else {
    		result = TEMP_PATH + DB_FILE_NAME;
    	}
    	return result;
    }
    
}
