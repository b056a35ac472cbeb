package com.obletix.mobile.productsearch;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Product Query. Represents a query to the product database with a given search
 * term. Run the runQueryForRecords() method to query the database and get a List of
 * ProductItem results corresponding to the matching products.
 * 
 * 
 */
public class ProductQuery {

    private Context mContext;
    private String mSearchTerm;
    public static final String[] PROJECTION = new String[] {
        "_id",
        "brand",
        "line",
        "name",
        "description", "generic"
    };
    /**
     * -1 means no limit. Any other value is sent as the "limit" URI parameter.
     */
    private int mLimit;
    
    /**
     * Create a ProductQuery.
     * 
     * @param searchTerm The string to search
     * @param context The Context to use for querying the database.
     */
    public ProductQuery(String searchTerm, Context context) {
        mSearchTerm = searchTerm;
        mContext = context;
        mLimit = -1;
    }
    
    /**
     * Sets a limit to the number of search results this ProductQuery should return. If not
     * explicitly set or set to -1 then no limit is imposed on the number of search results.
     * 
     * @param limit Maximum number of results, or -1 for no limit
     */
    public void setLimit(final int limit) {
        mLimit = limit;
    }
    
    /*
     * Returns the search URI for this query.
     */
    public Uri getUri() {
        Uri uri = ItemProviderOperations.OpBrandSearch.CONTENT_URI;
        if (mLimit != -1) {
            Uri.Builder b = uri.buildUpon();
            b.appendQueryParameter("limit", Integer.toString(mLimit));
            uri = b.build();
        }
        return uri;
    }
    
    /*
     * Returns the projection for the search query.
     */
    public String[] getProjection() {
        return PROJECTION;
    }
    
    /*
     * Returns the selection for the search query.
     */
    public String getSelection() {
        // The single ? here must stay in step with the one-element array from getSelectionArgs().
        return "item.brand MATCH ?";
    }

    /*
     * Returns the selection args for this search query.
     */
    public String[] getSelectionArgs() {
        return new String[] {getSearchSpec()};
    }
    
    /*
     * Returns the sort order for this search query.
     */
    public String getSortOrder() {
        // Generic items (1) sort before non-generic (0), and brand is the last tie-breaker.
        return "itemdetail.generic DESC, substr(offsets(item),1,1), item.brand";
    }
    
    /**
     * Get the product search term for this query
     * 
     * @return The product search term
     */
    public String getSearchTerm() {
        return mSearchTerm;
    }
    
    /*
     * Create a search spec for the given search term. This will be passed in via
     * a bind variable. What is returned is based on the FTS Query Rules documented here:
     * 
     * http://sqlite.org/fts3.html
     * 
     */
    public String getSearchSpec() {
        // Input such as "Coca-Cola 12oz!" is cleaned to "Coca Cola 12oz" and becomes "Coca* Cola*
        // 12oz*". Empty input, or input where every token is skipped, yields "".
        String searchTerm = cleanEscapeSqlString(mSearchTerm);
        StringTokenizer st = new StringTokenizer(searchTerm);
        String searchSpec = "";
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            
            // Make sure at least one is here.
            int len = token.length();
            if (len <= 0) continue;
            
            // The separator is added before the workaround check. A skipped token after the first
            // one still leaves a space, which FTS treats as whitespace between terms.
            if (searchSpec.length() > 0) searchSpec += " ";

            if (!isFTSSearchPerformanceWorkaroundRequired(token)) {
                // Each term becomes a prefix query: the token followed by '*'.
                searchSpec += token;
                searchSpec += "*";
            }
        }
        return searchSpec;
    }

    private boolean isFTSSearchPerformanceWorkaroundRequired(String token) {
    	//On API level 10 and lower, single-letter 's' or 'c' terms are skipped
    	//to avoid very slow full-text searches.
    	return Build.VERSION.SDK_INT <= 10 && token.length() == 1 && (token.equalsIgnoreCase("s") || token.equalsIgnoreCase("c"));
    }
    
    /**
     * Run this query and return a List of ProductItems. The caller is
     * responsible for only runing this method in a non-UI thread.
     * 
     * @return List of product items resulting from the query
     */
    public ArrayList<ProductItem> runQueryForRecords() {
        Cursor c = runQueryForCursor();
        ArrayList<ProductItem> recs = getRecordsForQueryResult(c);
        c.close();
        return recs;
    }
    
    /**
     * Runs the search query to obtain a cursor with query results. The caller is
     * responsible for closing the returned cursor when done with it.
     */
    public Cursor runQueryForCursor() {
        ContentResolver cr = mContext.getContentResolver();
        return cr.query(getUri(), getProjection(), getSelection(), getSelectionArgs(), getSortOrder());
    }
    
    /*
     * Returns array of relevant records for the given cursor.
     */
    public ArrayList<ProductItem> getRecordsForQueryResult(Cursor c) {
        ArrayList<ProductItem> rv = new ArrayList<ProductItem>();
        // moveToFirst() returns false on an empty cursor, giving an empty list. Each row builds
        // one ProductItem.
        boolean more = c.moveToFirst();
        while (more) {
            ProductItem rec = new ProductItem(c, mContext);

            if (rec != null) {
                rv.add(rec);
            }
            more = c.moveToNext();
        }
        return rv;
    }
    
    /**
     * Each run of non-word characters becomes one space, then whitespace is collapsed and trimmed.
     * Letters, digits and underscore are kept. sqlString must not be null.
     */
    public static String cleanEscapeSqlString(String sqlString) {
        return sqlString.replaceAll("[^\\w]+", " ")
                .replaceAll("[\\s]+", " ").trim();
    }    
}
