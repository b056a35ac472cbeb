/*
 * Describes the offers content provider's query targets and rewrites the column lists and values
 * passed to it. Each nested operation is a singleton that holds a table or join expression,
 * content URIs under one fixed authority, path strings with integer codes and a default sort
 * order, and it names the column that stands in for _id. Static wrappers call the shared instance,
 * so the base class can ask the subclass for its id column while it rewrites a projection array in
 * place. updateContentValues works on its own: it turns table-qualified keys into raw field names,
 * using a reflection table of ContentValues put overloads built once when the class loads.
 */
package com.obletix.mobile.couponing;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.obletix.mobile.couponing.OffersProviderTableDefs.FeaturedProgramsTableDef;
import com.obletix.mobile.couponing.OffersProviderTableDefs.OffersTableDef;
import com.obletix.mobile.couponing.OffersProviderTableDefs.SearchOffersTableDef;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class OffersProviderOperations {
	public static final String TAG = "OffersProviderOperations";
    private static final boolean DBG = false;

    /**
     * Base for the four operation types; a subclass supplies only its id column, and the shared
     * projection and value rewriting lives here.
     */
    abstract static class Operation {
    	/**
    	 * Maps the type of each put overload's value parameter, such as Integer or byte[], to that
    	 * method, so a value's runtime class selects its put call.
    	 */
    	private static HashMap<Object, Method> sContentValues_put_MethodMap;
		protected abstract String _getIdColumnName();
    	static {
    		sContentValues_put_MethodMap = new HashMap<Object, Method>();
    		for (Method method : ContentValues.class.getMethods()) {
    			if (method.getName().equals("put")) {
    				// Index 1 is the value type, because the key is the first parameter of each
    				// put.
    				sContentValues_put_MethodMap.put(method.getParameterTypes()[1], method);
    			}
    		}
    	}
    	
        public static final String OP_COUNT = "count (*)";
    	
        public static Uri buildContentUri(final String path) {
	        final Uri ret = Uri.parse("content://com.obletix.GroceryIQ.provider.offers/" + path);
	        return ret;	
	    }

        /**
         * Rewrites the projection in place: duplicate entries are collapsed,
         * _id is mapped to the operation's id column, and columns whose raw
         * field names collide get an alias in which '.' is replaced by '$'.
         * 
         * @param projection - the projection map
         */
        protected void _applyProjectionMap(final String[] projection) {
            if (projection != null) {
            	// Remove duplicate entries
            	HashMap<String, Integer> rawColumnNames = new HashMap<String, Integer>();
        		for (String projectionItem : projection) {
        			rawColumnNames.put(projectionItem, 0);
        		}
        		int distinctCount = rawColumnNames.size();
        		// Writes the distinct names back into the front of the same array, in HashMap
        		// iteration order rather than the caller's order, and the fill below nulls the
        		// slots from distinctCount on, so the array length stays the same. Example: {"a",
        		// "b", "a"} becomes two names and a trailing null.
        		rawColumnNames.keySet().toArray(projection);
        		Arrays.fill(projection, distinctCount, projection.length, null);
        		// From here the map records, for each raw field name, the index of its first
        		// entry, or -1 once that entry has been aliased.
        		rawColumnNames.clear();
        		for (int i = 0;  i < distinctCount;  i++) {
        			// Special handling of the _id field so that caller does
        			// not have to worry about where the data is coming from
        			if (projection[i].equals(BaseColumns._ID)) {
	        			// Example: for the offers list "_id" becomes "offers.id AS _id", so the
	        			// result has an _id column even though the table's key column is named id.
	        			projection[i] = _getIdColumnName() + " AS " + BaseColumns._ID;
	        			continue;
        			}
        			
        			// A column is either in the form: <table>.<field>
        			//  or just <field>
        			int periodLoc = projection[i].lastIndexOf('.');
        			String rawColumnName;
        			if (periodLoc == -1) {
        				rawColumnName = projection[i];
        			}
        			else {
        				// Example: "offers.brand" yields the raw name "brand".
        				rawColumnName = projection[i].substring(periodLoc + 1);
        			}
        			Integer prevPos = rawColumnNames.get(rawColumnName);
        			if (prevPos == null) {
        				// First time we see this, keep track of it.
        				rawColumnNames.put(rawColumnName, i);
        			}
        			else {
        				// An unqualified duplicate has no '.', so the alias built below is the
        				// name itself, e.g. "brand AS brand".
        				if (periodLoc == -1) {
        					Log.e(TAG, "Ambiguous column name '" + rawColumnName + "'");
        				}
        				// Add an alternative name for this overlapping column
        				projection[i] += " AS " + projection[i].replace('.', '$');
        				
        				// If we have not renamed the previous column, apply a column rename
        				// to it as well and mark it as '-1' to indicate it has been handled.
	        			if (prevPos >= 0) {
	        				int previousPeriodLoc = projection[prevPos].lastIndexOf('.');
	        				projection[prevPos] += " AS " + projection[prevPos].replace('.', '$');
	        				rawColumnNames.put(rawColumnName, -1);
	        			}
        			}
        		}
            }
    	}
        
        /**
         * Returns a copy of the given values in which every qualified key
         * (<table>.<field>) is re-inserted under its raw field name.
         * 
         * @param inValues - ContentValues to convert
         * @return converted content values
         */
        public static ContentValues updateContentValues(ContentValues inValues) {
        	ContentValues newContentValues = new ContentValues(inValues);
        	// Keys are copied out first because the loop below adds and removes entries, which
        	// would disturb iteration over valueSet.
        	ArrayList<String> keyList = new ArrayList<String>(newContentValues.size());
        	
        	for (Map.Entry<String, Object> entry : newContentValues.valueSet()) {
        		keyList.add(entry.getKey());
        	}
        	
        	for (String columnName : keyList) {
        		Object value = newContentValues.get(columnName);
        		
        		// Find the offset of the column name
				int periodLoc = columnName.lastIndexOf('.');
				// Keys without a '.' are left as they are.
				if (periodLoc != -1) {
					String rawColumnName = columnName.substring(periodLoc + 1);
					Method putMethod = null;
					if (value != null) {
						// The lookup uses the exact runtime class; a value whose class has no put
						// overload is logged and its qualified key is kept unchanged.
						putMethod = sContentValues_put_MethodMap.get(value.getClass());
						if (putMethod == null) {
							Log.e(TAG, "Cannot find appropriate method to invoke for put ('" + columnName + "', '" +
										value.toString() + " as <" + value.getClass().getName() + ">'");
							continue;
						}
					}
					
					// normalize the field list
					if (!newContentValues.containsKey(rawColumnName)) {
						newContentValues.remove(columnName);
					}
					
					// insert the corrected value
					if (putMethod == null) {
						newContentValues.putNull(rawColumnName);
						continue;
					}
					else {
						try {
							putMethod.invoke(newContentValues, rawColumnName, value);
						}
						catch (Exception e) {
							Log.e(TAG, "Error re-inserting content values for '" + columnName + "', '" +
							value.toString() + " as <" + value.getClass().getName() + ">'", e);
							continue;
						}
					}
				}
        	}
        	
       		return newContentValues;
        }
    }

	/**
	 * Offers listing over the offers table, with plain, single item, category and sponsored
	 * category paths, each with its own code.
	 */
	public static class OpOffersList extends Operation {
	    public static final String TABLES =        OffersTableDef.TABLE_NAME;
	   
	    public static final Uri CONTENT_URI = buildContentUri("offerslist");
	    public static final Uri CATEGORY_CONTENT_URI = buildContentUri("offerslist/category");
	    public static final Uri SPONSORED_CATEGORY_CONTENT_URI = buildContentUri("offerslist/sponsored_category");

	    public static final String CATEGORY_UNION_TYPE = "resultsource";

	    public static final String DEFAULT_ORDER = OffersTableDef.QUALIFIED_SLOT;
	    /**
	     * Union results are sorted first by the resultsource column, then by slot within each
	     * source.
	     */
	    public static final String CATEGORY_UNION_ORDER = CATEGORY_UNION_TYPE + ", " + OffersTableDef.QUALIFIED_SLOT;
	    
	    public static final String LIMIT = "limit";
	    public static final String DIR_PATH = "offerslist";
	    public static final String ITEM_PATH = "offerslist/#";
	    public static final String CATEGORY_PATH = "offerslist/category";
	    public static final String SPONSORED_CATEGORY_PATH = "offerslist/sponsored_category";

	    public static final int DIR_CODE = 1700;
	    public static final int ITEM_CODE = 1701;
	    public static final int CATEGORY_CODE = 1702;
	    public static final int SPONSORED_CATEGORY_CODE = 1703;

	    private OpOffersList() {}
	    /**
	     * Shared instance through which the static wrappers reach the instance methods.
	     */
	    static OpOffersList sInstance = new OpOffersList();
	    public static String getIdColumnName() {
        	return sInstance._getIdColumnName();
        }
	    
		@Override
		protected String _getIdColumnName() {
			return OffersTableDef.QUALIFIED_ROWID;
		}
    
	    public static void applyProjectionMap(final String[] projection) {
        	sInstance._applyProjectionMap(projection);
    	}

        public static void applyUnionProjectionMap(final String[] projection) {
        	sInstance._applyUnionProjectionMap(projection);
    	}
        
        /**
         * Runs the base mapping first, then strips the table prefix from each entry that has no
         * alias. For example, "offers.slot" becomes "slot", while "offers.id AS _id" keeps its
         * prefix. Null slots left by deduplication are skipped.
         */
        protected void _applyUnionProjectionMap(String[] projection) {
    		super._applyProjectionMap(projection);
    		for (int i = 0;  i < projection.length;  i++) {
        		if (projection[i] != null && !projection[i].contains(" AS ")) {
        			int periodLoc = projection[i].lastIndexOf('.');
        			if (periodLoc != -1) {
	        			// Union'ing disallows table references, so we chop
	        			// the column names back to the raw name.
	        			projection[i] = projection[i].substring(periodLoc + 1);
        			}
        		}
        	}
    	}
        
        
	}
	


	/**
	 * Category listing read from the offers table and sorted by category description, with the
	 * same id and union projection handling as the offers list.
	 */
	public static class OpOfferCategories extends Operation {
	    public static final String TABLES =        OffersTableDef.TABLE_NAME;
	   
	    public static final Uri CONTENT_URI = buildContentUri("offercategories");

	    public static final String DEFAULT_ORDER = OffersTableDef.QUALIFIED_CATEGORYDESC;
	    

	    public static final String DIR_PATH = "offercategories";


	    public static final int DIR_CODE = 1800;


	    private OpOfferCategories() {}
	    static OpOfferCategories sInstance = new OpOfferCategories();
	    public static String getIdColumnName() {
        	return sInstance._getIdColumnName();
        }
	    
		@Override
		protected String _getIdColumnName() {
			return OffersTableDef.QUALIFIED_ROWID;
		}
    
	    public static void applyProjectionMap(final String[] projection) {
        	sInstance._applyProjectionMap(projection);
    	}

        public static void applyUnionProjectionMap(final String[] projection) {
        	sInstance._applyUnionProjectionMap(projection);
    	}
        
        protected void _applyUnionProjectionMap(String[] projection) {
    		super._applyProjectionMap(projection);
    		for (int i = 0;  i < projection.length;  i++) {
        		if (projection[i] != null && !projection[i].contains(" AS ")) {
        			int periodLoc = projection[i].lastIndexOf('.');
        			if (periodLoc != -1) {
	        			// Union'ing disallows table references, so we chop
	        			// the column names back to the raw name.
	        			projection[i] = projection[i].substring(periodLoc + 1);
        			}
        		}
        	}
    	}
	}
	


	/**
	 * Featured programs table, sorted by start date; it has only the plain projection mapping,
	 * with featuredprograms.id standing in for _id.
	 */
	public static class OpFeaturedPrograms extends Operation {
	    
		public static final Uri CONTENT_URI = buildContentUri("featuredprograms");
	    public static final String TABLES = FeaturedProgramsTableDef.TABLE_NAME;
	    public static final String DEFAULT_ORDER = FeaturedProgramsTableDef.QUALIFIED_STARTDATE;
	    
	    public static final String DIR_PATH = "featuredprograms";
	    public static final String ITEM_PATH = "featuredprograms/#";
	    
	    public static final int DIR_CODE = 1900;
	    public static final int ITEM_CODE = 1901;
	    
	    private OpFeaturedPrograms() {};
	    
    	static OpFeaturedPrograms sInstance = new OpFeaturedPrograms();
    	public static String getIdColumnName() {
        	return sInstance._getIdColumnName();
        }
    	
		@Override
		public String _getIdColumnName() {
			return FeaturedProgramsTableDef.QUALIFIED_ROWID;
		}
        
    	public static void applyProjectionMap(final String[] projection) {
        	sInstance._applyProjectionMap(projection);
    	}
    	
	}

	public static class OpSearchOffers extends Operation {
	    /**
	     * Pairs each searchoffers row with the offers rows whose searchid equals its docid:
	     * "searchoffers INNER JOIN offers ON searchoffers.docid = offers.searchid".
	     */
	    public static final String TABLES =        SearchOffersTableDef.TABLE_NAME + 
	    		" INNER JOIN " + OffersTableDef.TABLE_NAME + " ON " +
	    		SearchOffersTableDef.QUALIFIED_DOCID + " = " +
	    		OffersTableDef.QUALIFIED_SEARCHID
	    		
	    		;
	   
	    public static final Uri CONTENT_URI = buildContentUri("searchoffers");
	    public static final Uri CATEGORY_CONTENT_URI = buildContentUri("searchoffers/categoryid/#");

	    public static final String DEFAULT_ORDER = "offsets(" + SearchOffersTableDef.TABLE_NAME + "), " + 
											SearchOffersTableDef.QUALIFIED_BRAND;
	    

	    public static final String LIMIT = "limit";
	    public static final String DIR_PATH = "searchoffers";
	    public static final String ITEM_PATH = "searchoffers/#";
	    public static final String CATEGORY_PATH = "searchoffers/categoryid/#";

	    public static final int DIR_CODE = 2000;
	    public static final int ITEM_CODE = 2001;
	    public static final int CATEGORY_CODE = 2002;


	    private OpSearchOffers() {}
	    static OpSearchOffers sInstance = new OpSearchOffers();
	    public static String getIdColumnName() {
        	return sInstance._getIdColumnName();
        }
	    
		@Override
		public String _getIdColumnName() {
			// For search results _id comes from the search table's docid, not from the offers id.
			return SearchOffersTableDef.QUALIFIED_DOCID;
		}
    
	    public static void applyProjectionMap(final String[] projection) {
        	sInstance._applyProjectionMap(projection);
    	}
        
	}
}
