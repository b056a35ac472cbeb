package com.obletix.GroceryIQ;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.obletix.GroceryIQ.core.ItemRecord;
import com.obletix.mobile.productsearch.ProductItem;
import com.obletix.mobile.productsearch.ProductQuery;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * This class parses an input string and returns an array (list) of ItemRecords.
 * 
 * The algorithm works as follows:
 * 
 * 1. Attempt the longer matches by adding a token at a time into a
 *    query.
 * 2. Keep a track of last matched item and a pointer to the index at
 *    which successful match was found.
 * 3. If a token doesn't match with the original string alone, try
 *    next n tokens and a query match at one at a time. For example,
 *    this works with search terms like '2 2%', '6-pk coke', etc. here
 *    1 token won't match the data but query with 2 tokens will match.
 * 4. if successful match is found, add it to list of matched data.
 * 5. If no successful match is found then use the original input and
 *    create a generic ItemRecord
 *    
 *    In all of the above cases, search through the items retrieved for
 *    generic matches. For example if retrieved search results contain
 *    'eggs' and 'eggs, jumbo' and query input is too short (e.g. "egg")
 *    this feature will enable the parser to identify it as a generic
 *    string and return the correct ItemRecord.
 * 
 */
public class ItemParser {
    /**
     * Tokens are split on whitespace; a null input gives an empty array, so parse() returns an
     * empty list.
     */
    protected String[] mTokens;
    protected String[] mStopWords;

    /**
     * First token of the current matching run, or -1 when no run has started.
     */
    private int mLastMatchIndex;
    private int mCurrentTokenIndex;
    /**
     * Set only when getLongestMatchingGenericItem succeeds. It is read right after that success,
     * so a stale value is never used.
     */
    private int mLongestGenericMatchCount;

    private Context mContext;

    private ItemRecord mLastMatchingItemRecord;


    public ItemParser (String inputString, Context c) {
        mContext = c;
        mStopWords = new String[]{"and", "or"};
        initializeTokens(inputString);
    }

    /**
     * Each getNextItem call either consumes at least one token or returns null once only stop
     * words remained, so the loop always ends.
     */
    public ArrayList<ItemRecord> parse () {
        ArrayList<ItemRecord> result = new ArrayList<ItemRecord>();
        ItemRecord itemRecord;
        mCurrentTokenIndex = 0;

        while (unprocessedTokensLeft()) {
            itemRecord = getNextItem();
            if (itemRecord != null) {
                result.add(itemRecord);
            }
        }

        return result;
    }

    protected ItemRecord getNextItem () {
        ItemRecord result = null;
        String item;
        int longestMatchingCount = getLongestMatchingItem();

        // An empty item here means only stop words were left and the cursor is already at the end.
        if (longestMatchingCount == 0) { // no db match found
            item = getItem(mCurrentTokenIndex, mCurrentTokenIndex);
            if ( TextUtils.isEmpty(item) ) {
                return null;
            }
            result = createUnmatchedItemRecord(item);
            ++mCurrentTokenIndex;
        } else {
            // Inclusive end of the run. For example, a run starting at token 2 with count 3 ends
            // at token 4.
            int matchEndIndex = mLastMatchIndex + longestMatchingCount - 1;
            // check if there is an exact generic match in which case
            // return it, otherwise return the last matched data.
            ItemRecord genericItemRecord = getLongestMatchingGenericItem(mLastMatchIndex, matchEndIndex);
            if (genericItemRecord != null) {
                result = genericItemRecord;
                // Resume right after the generic match. For example, start 2 with generic count 1
                // resumes at 3, so tokens of the longer run past the generic part are parsed
                // again.
                mCurrentTokenIndex = mLastMatchIndex + mLongestGenericMatchCount - 1 + 1;
            } else {
                // The cursor stays past the whole run, which getLongestMatchingItem already
                // advanced.
                result = mLastMatchingItemRecord;
            }
        }
        return result;
    }

    /**
     * Joins tokens start..end inclusive with single spaces. It returns "" when start > end or
     * start is past the last token; end must be below mTokens.length.
     */
    protected String getItem (int start, int end) {
        String item = "";
        if ( start > end || start >= mTokens.length) {
            return item;
        }

        item = mTokens[start];
        for ( int i = start + 1; i <= end; i++ ) {
            item = item + " " + mTokens[i];
        }
        return item;
    }

    /**
     * Grows the search term one token at a time from the first matching token and stops at the
     * first failing query. It returns the run length, which counts any stop words inside it. The
     * cursor is left on the first unmatched token, and mLastMatchingItemRecord holds the record of
     * the longest match. With no match it returns 0 without moving past that token.
     */
    protected int getLongestMatchingItem () {
        String searchTerm;
        ItemRecord item;
        mLastMatchIndex = -1;
        int result = 0;

        while ( mCurrentTokenIndex < mTokens.length ) {
            searchTerm = mTokens[mCurrentTokenIndex];
            if (isStopWord(searchTerm)) { // skip stop words
                ++mCurrentTokenIndex;
                continue;
            }

            // Stop words skipped inside a run are still included here, because the term is rebuilt
            // from the run start.
            if ( mLastMatchIndex != -1 ) { // Matching multiple tokens (e.g. 2 2% milk, 6 pk coke)
                searchTerm = getItem(mLastMatchIndex, mCurrentTokenIndex);
            }

            item = getItemRecordForSearchTerm(searchTerm);
            if ( item == null ) { // no match found
                break;
            }

            if ( mLastMatchIndex == -1 ) { // setup the matching index if it not configured already.
                mLastMatchIndex = mCurrentTokenIndex;
            }
            result = mCurrentTokenIndex - mLastMatchIndex + 1;
            ++mCurrentTokenIndex;
            mLastMatchingItemRecord = item;
        }
        return result;
    }

    protected ItemRecord getLongestMatchingGenericItem (int start) {
        return getLongestMatchingGenericItem(start, mTokens.length - 1);
    }

    /**
     * Tries the longest span first, then drops tokens from the end, so the longest exact generic
     * match wins.
     */
    protected ItemRecord getLongestMatchingGenericItem (int start, int end) {
        if ( start > end ) {
            return null;
        }

        int end2 = end;
        while ( end2 >= start ) {
            String searchTerm = getItem(start, end2);
            ItemRecord item = getItemRecordForGenericMatch(searchTerm);
            if (item != null) {
                mLongestGenericMatchCount = end2 - start + 1;
                return item;
            }
            --end2;
        }
        return null;
    }

    /**
     * Only the first query result is used.
     */
    protected ItemRecord getItemRecordForSearchTerm (String searchTerm) {
        ProductQuery query = createItemQuery( searchTerm );
        ArrayList<ProductItem> results = query.runQueryForRecords();
        int count = 0;
        if (results != null) {
            count = results.size();
            if ( count > 0 ) {
                return new ItemRecord ( results.get( 0 ) );
            }
        }
        return null;
    }

    /**
     * Only a generic record whose name equals the whole search term, ignoring case, counts as a
     * match.
     */
    protected ItemRecord getItemRecordForGenericMatch (String searchTerm) {
        ProductQuery query = createItemQuery(searchTerm);
        Cursor cursor = query.runQueryForCursor();
        ArrayList<ItemRecord> results = new ArrayList<ItemRecord>();
        while ( cursor.moveToNext() ) {
            ProductItem pi = new ProductItem( cursor, mContext );
            results.add( new ItemRecord(pi) );
        }
        cursor.close();
        if ( results != null ) {
            for (ItemRecord item : results) {
                if (this.recordIsExactGenericMatch(item, searchTerm)) {
                    return item;
                }
            }
        }
        return null;
    }

    public boolean recordIsExactGenericMatch (ItemRecord record, String searchTerm) {
        if ( record.isGeneric() ) {
            if ( record.getName().equalsIgnoreCase(searchTerm) ) {
                return true;
            }
        }
        return false;
    }

    protected boolean isStopWord (String word) {
        for (int i = 0 ; i < mStopWords.length ; i++) {
            // The token is lowercased, so "AND" and "Or" are stop words too.
            if (mStopWords[i].equals(word.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    protected boolean unprocessedTokensLeft () {
        return mCurrentTokenIndex < mTokens.length;
    }

    protected ProductQuery createItemQuery (String queryString) {
        return new ProductQuery ( queryString, mContext );
    }

    protected ItemRecord createUnmatchedItemRecord (String itemName) {
        return new ItemRecord(itemName);
    }

    protected void initializeTokens (String inputString) {
        if (inputString == null) {
            mTokens = new String[]{};
            return;
        }

        // StringTokenizer's default delimiters collapse runs of spaces, tabs and newlines, so no
        // empty tokens occur.
        StringTokenizer st = new StringTokenizer(inputString);
        mTokens = new String[st.countTokens()];

        int idx = 0;
        while ( st.hasMoreTokens() ) {
            String t = st.nextToken();
            mTokens[ idx++ ] = t;
        }
    }
}
