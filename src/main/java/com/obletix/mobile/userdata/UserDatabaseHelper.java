/*
 * Opens and upgrades the on-device "userdata.db" SQLite database at version 1105, and fills in its
 * starting rows. On first creation it runs the initial SQL resource, then inserts the store row
 * with id 0 and gives it one aisle per product category read from the item provider. onUpgrade
 * replays every later SQL script, in order, from the stored version up to 1105. A Java step runs
 * after the 1103→1104 script to rename store 0, refresh subtitles and fill enhanced search.
 * initializePackagesForItem copies package rows for an item into listitempackage under a new item
 * id.
 */
package com.obletix.mobile.userdata;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.obletix.mobile.productsearch.ItemProviderOperations;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * This class is designed to help mediate between application screens and
 * the application SQLite Database used by the UserDataProvider.
 */
public class UserDatabaseHelper extends SQLiteOpenHelper
{

	public static final String TAG = "UserData";
	/**
	 * Byte chunk size used when reading a raw SQL resource in executeSQLFile.
	 */
	private static final int BUFFER_SZ = 1024;
	/**
	 * Kept so the instance methods can open raw resources and reach content providers.
	 */
	private Context mContext;
	
	/**
	 * Name given to the store row with id 0, both on creation and by the 1103→1104 upgrade.
	 */
	public static final String ALL_LIST_ITEMS = "All List Items";
	
	/**
	 * Matches the id that createMasterList inserts, so it identifies the row that
	 * upgrade1103_to_1104 renames.
	 */
	public static final  long ANY_STORE_ID = 0;
		   
	UserDatabaseHelper(Context c)
	{
	    // Version 1105 must equal the target that every onUpgrade branch ends at, which is the
	    // 1104_1105 script.
	    super(c, "userdata.db", null, 1105);		 
	    mContext = c;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// The schema script has to run first, because createMasterList and the aisle seeding
		// insert into tables it creates.
		executeSQLFile(db, UserDataProvider.Database.INITIAL_SQL_RESOURCE);
		createMasterList(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		Log.i(TAG, "Upgrading database from version " + oldVersion + " to "	+ newVersion);
		// Each branch runs the whole remaining chain in ascending order, e.g. oldVersion 1102 runs
		// 1102→1103, 1103→1104, upgrade1103_to_1104, then 1104→1105. Any other oldVersion matches
		// no branch and runs nothing.
		if  (oldVersion == 6)
		{
			executeSQLFile(db, UserDataProvider.Database.UPGRADE_6_1101_SQL_RESOURCE);
			executeSQLFile(db, UserDataProvider.Database.UPGRADE_1101_1102_SQL_RESOURCE);
			executeSQLFile(db, UserDataProvider.Database.UPGRADE_1102_1103_SQL_RESOURCE);
			executeSQLFile(db, UserDataProvider.Database.UPGRADE_1103_1104_SQL_RESOURCE);
			// In every branch this Java step sits between the 1103→1104 and 1104→1105 scripts.
			upgrade1103_to_1104(db);
			executeSQLFile(db, UserDataProvider.Database.UPGRADE_1104_1105_SQL_RESOURCE);
			
		}
		else if (oldVersion == 1101)
		{
			executeSQLFile(db, UserDataProvider.Database.UPGRADE_1101_1102_SQL_RESOURCE);
			executeSQLFile(db, UserDataProvider.Database.UPGRADE_1102_1103_SQL_RESOURCE);
			executeSQLFile(db, UserDataProvider.Database.UPGRADE_1103_1104_SQL_RESOURCE);
			upgrade1103_to_1104(db);
			executeSQLFile(db, UserDataProvider.Database.UPGRADE_1104_1105_SQL_RESOURCE);
		}
		else if (oldVersion == 1102)
		{
			executeSQLFile(db, UserDataProvider.Database.UPGRADE_1102_1103_SQL_RESOURCE);
			executeSQLFile(db, UserDataProvider.Database.UPGRADE_1103_1104_SQL_RESOURCE);
			upgrade1103_to_1104(db);
			executeSQLFile(db, UserDataProvider.Database.UPGRADE_1104_1105_SQL_RESOURCE);
		   
		}
		else if (oldVersion == 1103)
		{
			executeSQLFile(db, UserDataProvider.Database.UPGRADE_1103_1104_SQL_RESOURCE);
			upgrade1103_to_1104(db);
			executeSQLFile(db, UserDataProvider.Database.UPGRADE_1104_1105_SQL_RESOURCE);
		}
		
		else if (oldVersion == 1104)
		{
			executeSQLFile(db, UserDataProvider.Database.UPGRADE_1104_1105_SQL_RESOURCE);
		}
	}
	
	
	/**
	 * Makes three passes over the upgraded tables: renames store 0, recomputes the subtitle of
	 * each item that has a note, then adds each non-deleted item to enhanced search.
	 */
	private void upgrade1103_to_1104(SQLiteDatabase db)
	{
		//change All List name
		ContentValues values = new ContentValues(1);
		values.put("name", ALL_LIST_ITEMS);
		String selection = "id =? ";
		String[] selectionArgs = { String.valueOf(UserDatabaseHelper.ANY_STORE_ID) };
		db.update("stores", values, 
				selection, selectionArgs);
		
		String [] itemIDCol = {"id"};
		// Selects items whose note is neither null nor an empty string; only those need their
		// subtitle rebuilt.
		selection = "note NOT NULL AND note != \"\"";
		
		//set Notes column
		Cursor c = db.query("listitems",
				itemIDCol, 
				selection, null, null, null, null);
		while (c.moveToNext())
		{
			String id = c.getString(0);
			// Passes the fixed code 1001 with each item id and this same db handle, so the update
			// runs inside the upgrade's database.
			UserDataProvider.updateItemSubtitle(
					1001, 
					id, db);
		}
		c.close();
		
		//add record to enhanced search for old data
		
		String [] columns = { "id",
				"displaytitle",
				"displaysubtitle"};
		// The deleted flag is bound as the string "0", so only live items get enhanced-search
		// rows.
		String selection2 = "deleted =? ";
		String[] selectionArgs2 = { "0" };
		 c = db.query("listitems", 
				columns, 
				selection2, selectionArgs2, null, null, null);
		while (c.moveToNext())
		{
			String itemID = c.getString(0);
			String name = c.getString(1);
			String itemDetail = c.getString(2);
			
			UserDataProvider.insertIntoEnhancedSearch(db, itemID, 
					name, itemDetail);
		}
		c.close();
	}
	
	/**
	 * Inserts the store row with explicit id 0 and a fresh uuid, then seeds its aisles. The value
	 * returned by insert, or -1 if the insert fails, is what gets passed on as the store id.
	 */
	private long createMasterList(SQLiteDatabase db)
	{
		long list_id = 0;
		ContentValues initialValues = new ContentValues();
		initialValues.put("id", 0);
		initialValues.put("modtime",  System.currentTimeMillis());
		initialValues.put("deleted", 0);
		initialValues.put("name", ALL_LIST_ITEMS);
		initialValues.put("storeitemsonly", 0);
		initialValues.put("uuid", UserDataProvider.getUUID());
		// list_id is still 0 here, so the row's sequence is 0.
		initialValues.put("sequence", list_id);
		
		list_id = db.insert("stores",
							"name",
							initialValues);
		
		initializeAislesForStore(db,list_id);
		
		return list_id;	
	}
	
	/**
	 * Instance form that supplies this helper's context to the static version.
	 */
	private void executeSQLFile(SQLiteDatabase db,  int res)
	{
		UserDatabaseHelper.executeSQLFile(db,res, mContext);
	}
	
	/**
	 * Reads the raw resource whole, splits it on ";" and runs each statement with execSQL. Any
	 * IOException is rethrown as SQLiteException, so callers only have to handle SQLiteException.
	 */
	static void  executeSQLFile(SQLiteDatabase db,  int res, Context context)
	{
		InputStream in = null;
		String createStatement = "";
		byte buf[] = new byte[BUFFER_SZ];
		int n;

		in = context.getResources().openRawResource(res);
		try 
		{
		    // read returns -1 at end of stream, so the loop stops there; each chunk is decoded
		    // using only its n bytes.
		    while ((n = in.read(buf)) > 0) 
		    {	
		        String temp = new String(buf, 0, n);
				createStatement = createStatement + temp;
                //clear this buffer for next read
				Arrays.fill(buf,(byte)0);
			}
			
			// Consecutive delimiters give no empty tokens. Each token is trimmed and gets ";"
			// back, and a token that was only whitespace becomes ";" alone and is skipped. E.g.
			// "CREATE TABLE a(x);\n" gives "CREATE TABLE a(x);" and then "\n", which turns into
			// ";" of length 1 and is not run.
			StringTokenizer statements = new StringTokenizer(createStatement,";");
			while (statements.hasMoreTokens())
			{
				String statement = statements.nextToken();
				statement = statement.trim() + ";";
				if (statement.length() > 1)
					db.execSQL(statement);		
			}
			
		} 
		catch (SQLiteException e)
		{
			Log.e(TAG,"Error installing item database.");
			e.printStackTrace();
			// Rethrown after logging, so a failing script still aborts onCreate or onUpgrade.
			throw e;
		}
		catch (IOException e) 
		{
			Log.e(TAG,"Error installing item database.");
			e.printStackTrace();
			throw new SQLiteException("Error installing item database.");
		}
		finally
		{
			if (in != null)
			{
				try 
				{
					// A failure to close is only logged; it does not hide an exception thrown
					// earlier in the method.
					in.close();
				} 
				catch (IOException e) 
				{
					Log.e(TAG,"Error closing database install source file.");
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Reads every category from the item provider, sorted by category name. For each one it adds
	 * an aislenames row and an aisledetail row linking that aisle to storeId, all in one
	 * transaction. If the query returns null, nothing is inserted.
	 */
	protected void initializeAislesForStore(SQLiteDatabase db, final long storeId)
	{
		String[] PROJECTION =
		{
				"_id",
				"category",
		};

		SQLiteDatabase database = db;
		
		ContentResolver resolver = mContext.getContentResolver();
		Cursor cursor =  resolver.query(ItemProviderOperations.OpCategorySearch.CONTENT_URI, PROJECTION, null, null, "itemcategory.category");
		if(cursor != null)
		{
			int idCursorIndex = cursor.getColumnIndexOrThrow("_id");
			int categoryCursorIndex = cursor.getColumnIndexOrThrow("category");
			int sequence = 0;
			
			final DatabaseUtils.InsertHelper aisleNamesInsertHelper = new DatabaseUtils.InsertHelper(database,
																		 UserDataTableDefs.AisleNamesTableDef.getTableName());
			    
			    
			final DatabaseUtils.InsertHelper aisleDetailInsertHelper = new DatabaseUtils.InsertHelper(database,
																		  UserDataTableDefs.AisleDetailTableDef.getTableName());
			    	    
			database.beginTransaction();
			    
			boolean caughtUp = cursor.moveToFirst();
			while(caughtUp)
			{
				long categoryId = cursor.getLong(idCursorIndex);
				String categoryName = cursor.getString(categoryCursorIndex);

				// prepareForInsert clears the values bound for the previous row before the new
				// ones are bound.
				aisleNamesInsertHelper.prepareForInsert();
				final int categoryIdColumn = aisleNamesInsertHelper.getColumnIndex("categoryid");
				final int columnNameIndex = aisleNamesInsertHelper.getColumnIndex("name");
				final int uuidIndex = aisleNamesInsertHelper.getColumnIndex("uuid");
				aisleNamesInsertHelper.bind(categoryIdColumn, categoryId);
				aisleNamesInsertHelper.bind(columnNameIndex, categoryName);
				aisleNamesInsertHelper.bind(uuidIndex, UserDataProvider.getUUID());
				// The new row id of the aisle name becomes the aislenameid of the detail row, so
				// this insert must come first.
				long aisleNameId = aisleNamesInsertHelper.execute();
				
				aisleDetailInsertHelper.prepareForInsert();
				final int aisleNameIdIndex =  aisleDetailInsertHelper.getColumnIndex("aislenameid");
				final int categoryIdIndex =  aisleDetailInsertHelper.getColumnIndex("categoryid");
				final int storeIdIndex =  aisleDetailInsertHelper.getColumnIndex("storeid");
				final int sequenceIndex =  aisleDetailInsertHelper.getColumnIndex("sequence");
				final int  aisleDetailUUIDIndex =  aisleDetailInsertHelper.getColumnIndex("uuid");
				final int  modifyIndex =  aisleDetailInsertHelper.getColumnIndex("modtime");
				
				aisleDetailInsertHelper.bind(aisleNameIdIndex, aisleNameId);
				aisleDetailInsertHelper.bind(categoryIdIndex, categoryId);
				aisleDetailInsertHelper.bind(storeIdIndex, storeId);
				// sequence starts at 0 and goes up by one per category, so the aisle order follows
				// the category-name sort of the query.
				aisleDetailInsertHelper.bind(sequenceIndex, sequence);
				aisleDetailInsertHelper.bind(aisleDetailUUIDIndex, UserDataProvider.getUUID());
				aisleDetailInsertHelper.bind(modifyIndex, System.currentTimeMillis() );
				
				aisleDetailInsertHelper.execute();
				
				sequence++;
				caughtUp = cursor.moveToNext();
			}
			
			aisleNamesInsertHelper.close();
			aisleDetailInsertHelper.close();
			cursor.close();
		    // Marking the transaction successful before endTransaction commits both tables'
		    // inserts together.
		    database.setTransactionSuccessful();
		    database.endTransaction();
		}
	}
	
	/**
	 * With source 0 it reads the catalog packages of item imageid through the item provider. With
	 * any other source it reads the list-item packages stored for imageid. Each row read is copied
	 * into listitempackage under newId with a new uuid.
	 */
	protected void initializePackagesForItem(SQLiteDatabase db,long newId , int source, long imageid)
	{
		Cursor pckCursor = null;
		if (source == 0)
		{
			String PROJECTION[] =
			{
					  "upc",
				      "units",
				      "uom",
					  "container",
					  "c_units",
					  "c_uom",
					  "c_container",
			};
		
			Uri pckUri = ContentUris.withAppendedId(ItemProviderOperations.OpPackagesByItem.CONTENT_URI, imageid);
			ContentResolver  resolver = mContext.getContentResolver();
     		pckCursor = resolver.query(pckUri, PROJECTION, null, null, "itempackage.container");
		}
		else
		{
			String PROJECTION[] =
			{
					UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_UPC,
					UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_UNITS,
					UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_UOM,
					UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_CONTAINER,
					UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_C_UNITS,
					UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_C_UOM,
					UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_C_CONTAINER,
					UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_SELECTED,
			};
			
		   Uri itemPckuri = ContentUris.withAppendedId(UserDataOperations.OpListItemPackagesByItem.CONTENT_URI, imageid);
		   ContentResolver  resolver = mContext.getContentResolver();
		   pckCursor = resolver.query(itemPckuri, PROJECTION, null, null, UserDataOperations.OpListItemPackagesByItem.DEFAULT_ORDER); 
		}
		if((pckCursor != null) && (pckCursor.getCount() != 0))
		{
			int idxUPC;
			int idxUnits;
			int idxUom; 
			int idxContainer;
			int idxC_Units;
			int idxC_Uom; 
			int idxC_Container;
			int idxC_Selected;
			
			if (source == 0)
			{
				idxUPC = pckCursor.getColumnIndexOrThrow("upc");
				idxUnits = pckCursor.getColumnIndexOrThrow("units");
				idxUom = pckCursor.getColumnIndexOrThrow("uom");
				idxContainer = pckCursor.getColumnIndexOrThrow("container");
				idxC_Units = pckCursor.getColumnIndexOrThrow("c_units");
				idxC_Uom = pckCursor.getColumnIndexOrThrow("c_uom");
				idxC_Container= pckCursor.getColumnIndexOrThrow("c_container");	
				// Catalog rows have no selected column, so -1 marks it unused; it is only read
				// when source is not 0.
				idxC_Selected = -1;
			}
			else
			{
				idxUPC = pckCursor.getColumnIndexOrThrow(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_UPC);
				idxUnits = pckCursor.getColumnIndexOrThrow(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_UNITS);
				idxUom = pckCursor.getColumnIndexOrThrow(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_UOM);
				idxContainer = pckCursor.getColumnIndexOrThrow(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_CONTAINER);
				idxC_Units = pckCursor.getColumnIndexOrThrow(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_C_UNITS);
				idxC_Uom = pckCursor.getColumnIndexOrThrow(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_C_UOM);
				idxC_Container= pckCursor.getColumnIndexOrThrow(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_C_CONTAINER);
				idxC_Selected= pckCursor.getColumnIndexOrThrow(UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_SELECTED);
			}
			
			boolean caughtUp = pckCursor.moveToFirst();
			while(caughtUp)
			{
				ContentValues initialValues = new ContentValues();
				
				initialValues.put("itemid", Long.valueOf(newId));
				initialValues.put("upc", Long.valueOf(pckCursor.getLong(idxUPC)));
				initialValues.put("units",pckCursor.getString(idxUnits));
				initialValues.put("uom", pckCursor.getInt(idxUom));
				initialValues.put("container", pckCursor.getString(idxContainer));
				
				initialValues.put("c_units", pckCursor.getString(idxC_Units));
				initialValues.put("c_uom", pckCursor.getInt(idxC_Uom));
				initialValues.put("c_container", pckCursor.getString(idxC_Container));
				initialValues.put("uuid", UserDataProvider.getUUID());
				
				// Catalog packages start unselected; list-item packages keep their selected value.
				if (source == 0)
					initialValues.put("selected", 0);
				else
					initialValues.put("selected", pckCursor.getInt(idxC_Selected));
					
		        long rowID = db.insert("listitempackage", 
		        		"itemid", 
		        		initialValues);
		        // A failed insert is logged and the loop goes on, so other packages are still
		        // copied.
		        if (rowID == -1)
		        {
		        	Log.w(TAG,"Failed to insert packages for a list item");
		        }
		        
		        caughtUp = pckCursor.moveToNext();
			}
			pckCursor.close();
			
			}
		else if (pckCursor != null)
		{
			pckCursor.close();
		}
		
	}
}
