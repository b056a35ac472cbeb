package com.obletix.mobile.couponing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

public class OffersProvider extends ContentProvider {
	public static final String TAG = "OffersProvider";
	private OffersDatabaseHelper mDBHelper;
	private static OffersProvider sInstance;
	
    public static final String USERDATA_OFFERS_CONTENT_TYPE = "vnd.android.cursor.item/groceryiq.offers";
    public static final String USERDATA_FEATUREDPROGRAMS_CONTENT_TYPE = "vnd.android.cursor.item/groceryiq.featuredprograms";
    public static final String USERDATA_OFFERCATEGORIES_LIST_CONTENT_TYPE = "vnd.android.cursor.item/groceryiq.offercategories";
    public static final String USERDATA_OFFERS_LIST_CONTENT_TYPE = "vnd.android.cursor.dir/groceryiq.offers";
    public static final String USERDATA_FEATUREDPROGRAMS_LIST_CONTENT_TYPE = "vnd.android.cursor.dir/groceryiq.featuredprograms";

    /**
     * Defines the internal URI matching code values to use.
     */
    private static final class OffersProviderUriMatching {
    	public static final int CONTENTTYPE_OFFERS_LIST_BASE = 1700;
        public static final int CONTENTTYPE_OFFERS_ITEM_BASE = 1701;
    	public static final int CONTENTTYPE_OFFERS_LIST_BYCATID = 1702;
    	public static final int CONTENTTYPE_OFFERS_LIST_SPONSOREDCATEGORY = 1703;
    	public static final int CONTENTTYPE_OFFERCATEGORY_ITEM_BASE = 1800;
    	public static final int CONTENTTYPE_FEATUREDPROGRAMS_LIST_BASE = 1900;
        public static final int CONTENTTYPE_FEATUREDPROGRAMS_ITEM_BASE = 1901;
        public static final int CONTENTTYPE_SEARCH_OFFERS_LIST_BASE = 2000;
        public static final int CONTENTTYPE_SEARCH_OFFERS_ITEM_BASE = 2001;
        public static final int CONTENTTYPE_SEARCH_OFFERS_LIST_BY_CATEGORY_ID = 2002;
    }
	
    /**
     * UriMatcher, used to decode incoming URIs.
     */
    public static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    //Used as storage for offers that still need to be updated.
    private static Collection<Offer> sOfferListInsert = null;
    private static ArrayList<Offer> sOfferListUpdate = null;
    private static String sOfferListDelete = null;

	static
    {
        String offers_AuthorityName = OffersProviderAuthority.AUTH_NAME;

        // Deal with the Offers List first
        sUriMatcher.addURI(offers_AuthorityName, "offerslist", OffersProviderUriMatching.CONTENTTYPE_OFFERS_LIST_BASE);
        sUriMatcher.addURI(offers_AuthorityName, "offerslist/#", OffersProviderUriMatching.CONTENTTYPE_OFFERS_ITEM_BASE);
        sUriMatcher.addURI(offers_AuthorityName, "offerslist/category/#", OffersProviderUriMatching.CONTENTTYPE_OFFERS_LIST_BYCATID);
        sUriMatcher.addURI(offers_AuthorityName, "offerslist/sponsored_category/#/*", OffersProviderUriMatching.CONTENTTYPE_OFFERS_LIST_SPONSOREDCATEGORY);
        
        // Next deal with the Categories List as Item basis (there is no URI to get the entire category list)
        sUriMatcher.addURI(offers_AuthorityName, "offercategories", OffersProviderUriMatching.CONTENTTYPE_OFFERCATEGORY_ITEM_BASE);

        // Then deal with the Featured Programs List
        sUriMatcher.addURI(offers_AuthorityName, "featuredprograms", OffersProviderUriMatching.CONTENTTYPE_FEATUREDPROGRAMS_LIST_BASE);
        sUriMatcher.addURI(offers_AuthorityName, "featuredprograms/#", OffersProviderUriMatching.CONTENTTYPE_FEATUREDPROGRAMS_ITEM_BASE);

        // Finally add the Search Offers List
        sUriMatcher.addURI(offers_AuthorityName, "searchoffers", OffersProviderUriMatching.CONTENTTYPE_SEARCH_OFFERS_LIST_BASE);
        sUriMatcher.addURI(offers_AuthorityName, "searchoffers/#", OffersProviderUriMatching.CONTENTTYPE_SEARCH_OFFERS_ITEM_BASE);
        sUriMatcher.addURI(offers_AuthorityName, "searchoffers/categoryid/#", OffersProviderUriMatching.CONTENTTYPE_SEARCH_OFFERS_LIST_BY_CATEGORY_ID);
    }

    /**
     * Helper class for setting up the Offers SQLiteDatabase
     */
    class OffersDatabaseHelper extends SQLiteOpenHelper {

        public OffersDatabaseHelper(Context context) {
            super(context, OffersDatabaseConstants.NAME, null, OffersDatabaseConstants.VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            executeSQLFile(db, OffersDatabaseConstants.INITIAL_OFFERS_DB_RESOURCE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int from, int to) 
        {
        	if(to == 2)
        	{
        		executeSQLFile( db, OffersDatabaseConstants.OFFERS_DB_UPGRADE_1_to_2 );
        	}
            
        }

        // Runs the ';'-separated statements of a raw SQL resource against the db
        private void executeSQLFile(SQLiteDatabase db, int fileResourseID )
        {
            InputStream   in = null;
            int           rc = -1;
            final int     BUFFER_SZ = 1024;
            String        sqlFileContents = "";
            StringTokenizer    sqlCommandTok = null;
            String        sqlCommand = "";

            byte[]  buffer = new byte[BUFFER_SZ];

            in = getContext().getResources().openRawResource(fileResourseID);

            try
            {
                while ((rc = in.read(buffer)) > 0)
                {
                    sqlFileContents += new String ( buffer );
                    Arrays.fill(buffer, (byte)0);
                }

                sqlCommandTok = new StringTokenizer(sqlFileContents, ";");

                while (sqlCommandTok.hasMoreTokens())
                {
                    sqlCommand = sqlCommandTok.nextToken().trim() + ";";
                    if (sqlCommand.length() > 1)
                    {
                        db.execSQL(sqlCommand);
                    }
                }
            }
            catch (SQLiteException sqle)
            {
            	Log.e(TAG, "Error installing offers database.");
            	sqle.printStackTrace();
            }
            catch (IOException e)
            {
            	Log.e(TAG, "Error installing offers database.");
            	e.printStackTrace();
            }
            finally {
            	if(in != null) {
            		try {
            			in.close();
            		} catch (IOException e) {
            			Log.e(TAG, "Error closing database install source file.");
            			e.printStackTrace();
            		}
            	}
            }
        }
    }

    /**
     * Defines new constant values for our new content provider and database.
     */
    public static final class OffersDatabaseConstants {
        public static final String NAME = "offers.db";
        public static final int VERSION = 2;
        public static final int INITIAL_OFFERS_DB_RESOURCE = R.raw.offersdata_create;
        public static final int OFFERS_DB_UPGRADE_1_to_2 = R.raw.offersdata_upgrade_1_to_2;
    }


	@Override
	public int delete( Uri uri, String selection, String[] selectionArgs )
	{
		int deleteCount = 0;
		int uriMatch = sUriMatcher.match(uri);

		// Default to operations on the Offers list item Provider
		String table = "offers";
		String selectionClause = "";
		
		switch (uriMatch) {
			case OffersProviderUriMatching.CONTENTTYPE_OFFERS_ITEM_BASE:
				table = "offers";
				break;
			case OffersProviderUriMatching.CONTENTTYPE_SEARCH_OFFERS_LIST_BASE:
				table = "searchoffers";
				break;
			case OffersProviderUriMatching.CONTENTTYPE_FEATUREDPROGRAMS_ITEM_BASE:
				table = "featuredprograms";
				break;
			default:
				throw new IllegalArgumentException("Delete aborted, Unknown URI " + uri);
		}

		//Item operations make use of rowid.  Pull the rowid out of the URI path segment
		String idSegStr = "";
		if ( uri.getPathSegments().size() > 1 )
		{
			idSegStr = uri.getPathSegments().get(1);
		}

		switch (uriMatch) {
			case OffersProviderUriMatching.CONTENTTYPE_OFFERS_ITEM_BASE:
				selectionClause = "(" + OffersProviderTableDefs.OffersTableDef.QUALIFIED_ROWID + " = " + idSegStr + ")".concat(
				  (selection != null) && !TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "" );
				break;
			case OffersProviderUriMatching.CONTENTTYPE_FEATUREDPROGRAMS_ITEM_BASE:
				selectionClause = "(" + OffersProviderTableDefs.FeaturedProgramsTableDef.QUALIFIED_ROWID + " = " + idSegStr + ")".concat(
				  (selection != null) && !TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "" );
				break;
			case OffersProviderUriMatching.CONTENTTYPE_SEARCH_OFFERS_LIST_BASE:
				selectionClause = selection;
				break;
			default:
				break;
		}
	
		SQLiteDatabase sqldb = mDBHelper.getWritableDatabase();
		try {
			deleteCount = sqldb.delete(table, selectionClause, selectionArgs);
		} catch(SQLiteException sqle) {
			deleteCount = -1;
			Log.e(TAG, "SQLiteException, perhaps database is locked.", sqle );
		}
        
		if(deleteCount >= 0)
			getContext().getContentResolver().notifyChange(uri, null);
        
		return deleteCount;
	}

	@Override
	public String getType(Uri uri) {
		String preRetType;
		int uriMatch = sUriMatcher.match(uri);
		
		switch (uriMatch) {
			case OffersProviderUriMatching.CONTENTTYPE_OFFERS_LIST_BASE:
			case OffersProviderUriMatching.CONTENTTYPE_OFFERS_LIST_BYCATID:
			case OffersProviderUriMatching.CONTENTTYPE_OFFERS_LIST_SPONSOREDCATEGORY:
				preRetType = USERDATA_OFFERS_LIST_CONTENT_TYPE;
				break;
			case OffersProviderUriMatching.CONTENTTYPE_OFFERS_ITEM_BASE:
				preRetType = USERDATA_OFFERS_CONTENT_TYPE;
				break;
			case OffersProviderUriMatching.CONTENTTYPE_OFFERCATEGORY_ITEM_BASE:
				preRetType = USERDATA_OFFERCATEGORIES_LIST_CONTENT_TYPE;
				break;
			case OffersProviderUriMatching.CONTENTTYPE_FEATUREDPROGRAMS_LIST_BASE:
				preRetType = USERDATA_FEATUREDPROGRAMS_LIST_CONTENT_TYPE;
				break;
			case OffersProviderUriMatching.CONTENTTYPE_FEATUREDPROGRAMS_ITEM_BASE:
				preRetType = USERDATA_FEATUREDPROGRAMS_CONTENT_TYPE;
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return preRetType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initValues) {
		Uri uriRet;
		int uriMatch = sUriMatcher.match(uri);
		long lNewId = -1;
		String table = "offers";
		String keysNullHack = "id";
		
		// First massage the incoming content values
		ContentValues newValues = OffersProviderOperations.Operation.updateContentValues(initValues);
		
		switch (uriMatch) {
			case OffersProviderUriMatching.CONTENTTYPE_OFFERS_LIST_BASE:
				table = "offers";
				keysNullHack = "id";
				break;
			case OffersProviderUriMatching.CONTENTTYPE_FEATUREDPROGRAMS_LIST_BASE:
				table = "featuredprograms";
				keysNullHack = "id";
				break;
			case OffersProviderUriMatching.CONTENTTYPE_SEARCH_OFFERS_LIST_BASE:
				table = "searchoffers";
				keysNullHack = "brand";
				break;
			default:
				Log.w( TAG, "Failed to perform insert, unknown uri: " + uri );
				return null;
		}

		SQLiteDatabase sqldb = mDBHelper.getWritableDatabase();
		try {
			lNewId = sqldb.insert(table, keysNullHack, newValues);
		} catch(SQLiteException sqle) {
			Log.e(TAG, "SQLiteException, perhaps database is locked.", sqle );
		}

		// If a ROWID has been returned (positive), then create a
		// new URI with this RowId and return it
		if( lNewId <= 0 )
		{
			//The insert failed
			uriRet = null;
		}
		else
		{
			uriRet = ContentUris.withAppendedId( uri, lNewId);

			//Notify any potential change listeners:
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return uriRet;
	}

	@Override
	public synchronized boolean onCreate() {
		mDBHelper = new OffersDatabaseHelper(getContext());
		sInstance = this;
		return true;
	}

	public final static synchronized SQLiteDatabase getDBInstance()
	{
		return sInstance == null ? null : sInstance.mDBHelper.getWritableDatabase();
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder sqlBuild = new SQLiteQueryBuilder();
		String primaryTable = "offers";
		int uriMatch = sUriMatcher.match(uri);
		String orderBy = null;
		boolean performUnionQuery = false;
		String limit = null;
		
		// Decode the URI object to determine what kind of URI it represents and do anything URI specific there.
		
		//Category ID and offer ID list pulled from the URI, used with the category and sponsored category lists
		StringBuilder categoryID = new StringBuilder();
		StringBuilder offerIDList = new StringBuilder();
		
		List<String> pathSegList = uri.getPathSegments();
		int pathSegListSz = pathSegList.size();
		if(pathSegListSz < 2)
		{
			categoryID.append(pathSegList.get(pathSegListSz - 1));
		}
		else
		{
			categoryID.append(pathSegList.get(pathSegListSz - 2));
			offerIDList.append(pathSegList.get(pathSegListSz - 1));
		}
		
		switch (uriMatch) {
			case OffersProviderUriMatching.CONTENTTYPE_OFFERS_LIST_BASE:
			case OffersProviderUriMatching.CONTENTTYPE_OFFERS_ITEM_BASE:
				//we are doing the tables query we want to apply a projection map. 
				primaryTable = "offers";
				sqlBuild.setTables(primaryTable);
				OffersProviderOperations.OpOffersList.applyProjectionMap(projection);
				orderBy = TextUtils.isEmpty(sortOrder) ? OffersProviderOperations.OpOffersList.DEFAULT_ORDER : sortOrder + ", " + OffersProviderOperations.OpOffersList.DEFAULT_ORDER;
				if ( uriMatch == OffersProviderUriMatching.CONTENTTYPE_OFFERS_ITEM_BASE )
				{
					sqlBuild.appendWhere(OffersProviderOperations.OpOffersList.getIdColumnName() + " = " + uri.getPathSegments().get(1));
				}
				limit = uri.getQueryParameter("limit");
				break;
				
			case OffersProviderUriMatching.CONTENTTYPE_OFFERS_LIST_BYCATID:
				// This type of query uses the last path segment as the categoryID:
				if(!TextUtils.isEmpty(offerIDList.toString()))
				{
					categoryID = offerIDList;
				}
			case OffersProviderUriMatching.CONTENTTYPE_OFFERS_LIST_SPONSOREDCATEGORY:
				// Only the query is done on the offers_tbl.
				primaryTable = "offers";
				sqlBuild.setTables(primaryTable);
				if(categoryID.toString().equals("0")) {
					OffersProviderOperations.OpOffersList.applyProjectionMap(projection);
					orderBy = TextUtils.isEmpty(sortOrder) ? OffersProviderOperations.OpOffersList.DEFAULT_ORDER : sortOrder + ", " + OffersProviderOperations.OpOffersList.DEFAULT_ORDER;
				} else {
					// A specific category splits the offer data query up into a union of sub-queries,
					// which name their columns, so a null projection (all columns) becomes "*".
					if (projection == null) projection = new String[] { "*" };
					OffersProviderOperations.OpOffersList.applyUnionProjectionMap(projection);
					orderBy = TextUtils.isEmpty(sortOrder) ? OffersProviderOperations.OpOffersList.CATEGORY_UNION_ORDER : sortOrder + ", " + OffersProviderOperations.OpOffersList.CATEGORY_UNION_ORDER;
					performUnionQuery = true;
				}
				break;
			case OffersProviderUriMatching.CONTENTTYPE_OFFERCATEGORY_ITEM_BASE:
				//we are doing the categories query.  It is distinct.  So that the category ID's and names come back only once.  
				sqlBuild.setDistinct(true);
				primaryTable = "offers";
				sqlBuild.setTables(primaryTable);
				OffersProviderOperations.OpOffersList.applyProjectionMap(projection);
				orderBy = TextUtils.isEmpty(sortOrder) ? OffersProviderOperations.OpOfferCategories.DEFAULT_ORDER : sortOrder + ", " + OffersProviderOperations.OpOfferCategories.DEFAULT_ORDER;
				break;
				
			case OffersProviderUriMatching.CONTENTTYPE_FEATUREDPROGRAMS_LIST_BASE:
			case OffersProviderUriMatching.CONTENTTYPE_FEATUREDPROGRAMS_ITEM_BASE:
				primaryTable = "featuredprograms";
				sqlBuild.setTables(primaryTable);
				OffersProviderOperations.OpFeaturedPrograms.applyProjectionMap(projection);
				orderBy = TextUtils.isEmpty(sortOrder) ? OffersProviderOperations.OpFeaturedPrograms.DEFAULT_ORDER : sortOrder + ", " + OffersProviderOperations.OpFeaturedPrograms.DEFAULT_ORDER;
				if ( uriMatch == OffersProviderUriMatching.CONTENTTYPE_FEATUREDPROGRAMS_ITEM_BASE )
				{
					sqlBuild.appendWhere(OffersProviderOperations.OpFeaturedPrograms.getIdColumnName() + " = " + uri.getPathSegments().get(1));
				}
				break;
			case OffersProviderUriMatching.CONTENTTYPE_SEARCH_OFFERS_LIST_BASE:
				sqlBuild.setTables(OffersProviderOperations.OpSearchOffers.TABLES);
				OffersProviderOperations.OpSearchOffers.applyProjectionMap(projection);
				orderBy = OffersProviderOperations.OpSearchOffers.DEFAULT_ORDER;
				limit = uri.getQueryParameter("limit");
				break;
			case OffersProviderUriMatching.CONTENTTYPE_SEARCH_OFFERS_LIST_BY_CATEGORY_ID:
				sqlBuild.setTables(OffersProviderOperations.OpSearchOffers.TABLES);
				OffersProviderOperations.OpSearchOffers.applyProjectionMap(projection);
				{
					String catId = uri.getLastPathSegment();
					sqlBuild.appendWhere(OffersProviderTableDefs.OffersTableDef.QUALIFIED_CATEGORYID + " = " + Long.parseLong(catId));
					orderBy = OffersProviderOperations.OpSearchOffers.DEFAULT_ORDER;
					limit = uri.getQueryParameter("limit");
				}
				break;
			default:
				throw new IllegalArgumentException("Query aborted, Unknown URI " + uri);

		}
		SQLiteDatabase sqldb = mDBHelper.getWritableDatabase();
		Cursor c;
		if(!performUnionQuery || categoryID.toString().equals("0")) {
			c = sqlBuild.query(sqldb, projection, selection, selectionArgs, null, null, orderBy, limit);
		} else {
			/*
			 * Classified offers logic
			 * 
			 * For a sponsored category, gather up three queries that represent: (1) offers in offerIDList,
			 * (2) other offers in the category (from: categoryID), (3) all other offers (from: not offerIDList and not categoryID).
			 * For a plain category, gather up two queries: (1) offers in the category, (2) all other offers.
			 * 
			 * Each sub-query tags its rows with an extra "resultsource" column holding the sub-query index.
			 */
			int querySz = (uriMatch == OffersProviderUriMatching.CONTENTTYPE_OFFERS_LIST_BYCATID) ? (2) : (3);
			
			/* Create the aggregate projection list.  Start with a copy of the projection passed into this method. */
			String projectionAggregate[] = new String[projection.length + 1];
			HashSet<String> projectionSet = new HashSet<String>();
			{
				int idx=0;
				for(; idx < projection.length; idx++) {
					projectionAggregate[idx] = projection[idx];
					projectionSet.add(projection[idx]);
				}
				// This generated sub-column helps us remember which of the sub-queries this row was located in.
				projectionAggregate[idx] = "resultsource";
			}
			
			//Init the array
			String queryAggregate[] = new String[querySz];

			/* The plain category query does not use offerIDList. */
			StringBuilder tmpStrBuild = new StringBuilder();
			if(uriMatch == OffersProviderUriMatching.CONTENTTYPE_OFFERS_LIST_BYCATID) {
				queryAggregate[0] = tmpStrBuild.append(OffersProviderTableDefs.OffersTableDef.QUALIFIED_CATEGORYID + " = " + categoryID.toString()).toString();
				tmpStrBuild.setLength(0);
				
				queryAggregate[1] = tmpStrBuild.append(OffersProviderTableDefs.OffersTableDef.QUALIFIED_CATEGORYID + " != " + categoryID.toString()).toString();
				tmpStrBuild.setLength(0);
			} else {
				String offerIDSqlList = toSqlLiteralList(offerIDList.toString());
				queryAggregate[0] = tmpStrBuild.append(OffersProviderTableDefs.OffersTableDef.QUALIFIED_OFFERID + " IN (" + offerIDSqlList + ")").toString();
				tmpStrBuild.setLength(0);
				
				queryAggregate[1] = tmpStrBuild.append("(" + OffersProviderTableDefs.OffersTableDef.QUALIFIED_OFFERID + " NOT IN (" + offerIDSqlList + "))" + " AND (" + OffersProviderTableDefs.OffersTableDef.QUALIFIED_CATEGORYID + " = " + categoryID.toString() + ")").toString();
				tmpStrBuild.setLength(0);
				
				queryAggregate[2] = tmpStrBuild.append("(" + OffersProviderTableDefs.OffersTableDef.QUALIFIED_OFFERID + " NOT IN (" + offerIDSqlList + "))" + " AND (" + OffersProviderTableDefs.OffersTableDef.QUALIFIED_CATEGORYID + " != " + categoryID.toString() + ")").toString();
				tmpStrBuild.setLength(0);
			}
			
			//If the user had specified a selection, apply it
			if(!TextUtils.isEmpty(selection)) {
				for(int idx=0; idx < queryAggregate.length; idx++) {
					queryAggregate[idx] = tmpStrBuild.append("(" + selection + ") AND (" + queryAggregate[idx] + ")").toString();
					tmpStrBuild.setLength(0);
				}
			}
			
			for(int idx=0; idx < queryAggregate.length; idx++) {
				SQLiteQueryBuilder tmpUnionSqlBuild = new SQLiteQueryBuilder();
				tmpUnionSqlBuild.setTables(primaryTable);
            
				queryAggregate[idx] = tmpUnionSqlBuild.buildUnionSubQuery(
						"resultsource",
						projectionAggregate,
						projectionSet,
						projection.length - 1, 
						Integer.toString(idx), // inject in the projection as the result source,
						queryAggregate[idx], 
						selectionArgs, // use this content argument for the sub-query
						null, // don't give it a group by 
						null // don't give it a having for now
						);
			}
		
			//The selection is repeated in every sub-query, so its arguments are repeated too.
			String[] unionArgs = null;
			if(selectionArgs != null && !TextUtils.isEmpty(selection)) {
				unionArgs = new String[selectionArgs.length * querySz];
				for(int idx=0; idx < querySz; idx++) {
					System.arraycopy(selectionArgs, 0, unionArgs, idx * selectionArgs.length, selectionArgs.length);
				}
			}

			//The real query is applied here.
			c = sqldb.rawQuery(sqlBuild.buildUnionQuery(queryAggregate, orderBy, null), unionArgs);

		}

		//Return the c object so that it can be used by the offers code
		//To register a content observer
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return new CursorWrapper(c);
	}

	// Turns a comma-separated id list into a list of SQL string literals
	private static String toSqlLiteralList(String idList) {
		StringBuilder sb = new StringBuilder();
		for (String id : TextUtils.split(idList, ",")) {
			String trimmed = id.trim();
			if (trimmed.length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(DatabaseUtils.sqlEscapeString(trimmed));
		}
		return sb.toString();
	}

	@Override
	public synchronized int update(Uri uri, ContentValues updateValues, String selection, String[]  selectionArgs) {
		int updateCount = 0;
		int uriMatch = sUriMatcher.match(uri);
		
		//Apply any needed prep work to the update values (this is a type of validation step)
		ContentValues newValues = OffersProviderOperations.Operation.updateContentValues(updateValues);
		
		boolean idFieldReq = false;
		int idPathSegment = -1;
		
		//Validate the URI against various schemes
		switch (uriMatch) {
			case OffersProviderUriMatching.CONTENTTYPE_OFFERS_LIST_BASE:
				idFieldReq = false;
				idPathSegment = -1;
				break;
			case OffersProviderUriMatching.CONTENTTYPE_OFFERS_ITEM_BASE:
			case OffersProviderUriMatching.CONTENTTYPE_FEATUREDPROGRAMS_ITEM_BASE:
			case OffersProviderUriMatching.CONTENTTYPE_SEARCH_OFFERS_ITEM_BASE:
				idFieldReq = true;
				idPathSegment = 1;
				break;
			default:
				throw new IllegalArgumentException("Update aborted, Unknown URI " + uri);
		}
		
		//Now that the URI is vetted and by now we know we have a idFieldReq constraint, set 
		//the ID to be used when rebuilding the selection.
		String rowID = "";
		if(idFieldReq) {
			if ( uri.getPathSegments().size() > idPathSegment ) {
				rowID = uri.getPathSegments().get(idPathSegment);
			} else {
				throw new IllegalArgumentException("Update for this URI requires a row id: " + uri);
			}
		}
		
		// Figure out the actual table or column set scheme that will be referenced for this URI:
		String table = "offers";
		String actSelection = "";
		switch (uriMatch) {
			case OffersProviderUriMatching.CONTENTTYPE_OFFERS_ITEM_BASE:
				table = "offers";
				actSelection = "(" + OffersProviderTableDefs.OffersTableDef.QUALIFIED_ROWID + " = " + rowID + ")".concat(
					  (selection != null) && !TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "" );
				break;
			case OffersProviderUriMatching.CONTENTTYPE_OFFERS_LIST_BASE:
				table = "offers";
				actSelection = selection;
				break;
			case OffersProviderUriMatching.CONTENTTYPE_FEATUREDPROGRAMS_ITEM_BASE:
				table = "featuredprograms";
				actSelection = "(" + OffersProviderTableDefs.FeaturedProgramsTableDef.QUALIFIED_ROWID + " = " + rowID + ")".concat(
					  (selection != null) && !TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "" );
				break;
			case OffersProviderUriMatching.CONTENTTYPE_SEARCH_OFFERS_ITEM_BASE:
				table = "searchoffers";
				actSelection = OffersProviderTableDefs.SearchOffersTableDef.QUALIFIED_DOCID + " = " + rowID;
				break;
			default:
				throw new IllegalArgumentException("Update aborted, Unknown URI " + uri);
		}
		
		SQLiteDatabase sqldb = mDBHelper.getWritableDatabase();
		try {
			updateCount = sqldb.update(table, newValues, actSelection, selectionArgs);
		} catch (SQLiteConstraintException sqlce) {
			updateCount = -1;
		} catch(SQLiteException sqle) {
			Log.e(TAG, "SQLiteException, perhaps database is locked.", sqle );
		}
        
		if(updateCount >= 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
        
		return updateCount;
	}
	
	/*
	 * Insert, update and delete all at once.
	 */
	static public final void bulkOfferUpdate( Collection<Offer> offerListInsert, ArrayList<Offer> offerListUpdate, String offerListDelete )
	{
		if ( sInstance == null )
		{
			Log.w( TAG, "bulkOfferUpdate failed because no instance of OffersProvider was found!" );
			return;
		}
		synchronized (sInstance)
		{
			//Get the database
			SQLiteDatabase sqldb = sInstance.mDBHelper.getWritableDatabase();

 			if(sqldb == null)
 				throw new SQLiteException("Offers Database not found (perhaps uninitialized)");

 			if(!sqldb.inTransaction()) {
 				BulkOfferUpdater.update( sqldb, offerListInsert, offerListUpdate, offerListDelete );
 			} else {
 				sOfferListInsert = offerListInsert;
 				sOfferListUpdate = offerListUpdate;
 				sOfferListDelete = offerListDelete;
 				Log.e(TAG, "Transaction interfering with existing transaction.  Queueing for the end of the transaction.");
 			}
		}
	}
}
