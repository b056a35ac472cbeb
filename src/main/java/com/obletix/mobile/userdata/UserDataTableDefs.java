/*
 * Holds the SQL table and column names for the user-data tables, with one nested final class per
 * table. Each class keeps bare column names in RAW_ constants and builds table-prefixed QUALIFIED_
 * constants from them while its static initializer runs, giving names such as "stores.name". Every
 * nested class extends BaseTable, which joins the table name, a dot and a column name. The static
 * wrappers reach that instance logic through a private singleton, so the singleton must be created
 * before the QUALIFIED_ fields: static fields initialize in textual order, and the wrappers
 * dereference it.
 */
package com.obletix.mobile.userdata;

import android.provider.BaseColumns;

/**
 * Serves only as a namespace with no members of its own; names are reached as nested statics, e.g.
 * UserDataTableDefs.StoresTableDef.QUALIFIED_NAME.
 */
public class UserDataTableDefs {

	/**
	 * Describes the aislenames table; every qualified name here begins with "aislenames.", which
	 * keeps its id, name and uuid apart from same-named columns of other tables in a join.
	 */
	public static final class AisleNamesTableDef extends BaseTable {
		public static final String TABLE_NAME = "aislenames";
		
		/**
		 * Fixed at -1 and public, unlike the package-private RAW_ names beside it, so code outside
		 * this package can refer to this value by name.
		 */
		public static final long USER_CATEGORY_ID = -1;
		
		// Intentionally missing '.' in front of field names
		final static String RAW_ROWID	 		= "id";		
		final static String RAW_CATEGORYID	 	= "categoryid";		// Foreign key to Categories table
		final static String RAW_NAME 			= "name";
		final static String RAW_UUID		 	= "uuid";	// user's temporary commodity category IDs are the uuid of the row

		/**
		 * The only instance, since the constructor is private. It must stay above the QUALIFIED_
		 * fields: Java runs static initializers top to bottom, and a QUALIFIED_ field placed
		 * earlier would call getQualifiedName on a still-null sInstance, failing class loading
		 * with ExceptionInInitializerError.
		 */
		private static AisleNamesTableDef sInstance = new AisleNamesTableDef();

		/**
		 * Evaluates to "aislenames.id". The RAW_ values are compile-time constants, so their
		 * position in the class does not matter; only the position of sInstance does.
		 */
		public final static String QUALIFIED_ROWID			= getQualifiedName(RAW_ROWID);
		public final static String QUALIFIED_CATEGORYID		= getQualifiedName(RAW_CATEGORYID);
		public final static String QUALIFIED_NAME			= getQualifiedName(RAW_NAME);
		public final static String QUALIFIED_UUID			= getQualifiedName(RAW_UUID);

		// -----------------------------------------------------------
		private AisleNamesTableDef() {}
		/**
		 * Routes through the singleton so the static API can reuse the overridden _getTableName;
		 * the result is TABLE_NAME unchanged.
		 */
		public static String getTableName() { return sInstance._getTableName(); } 
		/**
		 * Accepts any column name, not just those declared here: "x" gives "aislenames.x", and a
		 * null argument gives "aislenames.null" through Java string concatenation, with no error
		 * raised.
		 */
		public static String getQualifiedName(String colName) { return sInstance._getQualifiedName(colName); }
		/**
		 * Supplies the prefix that BaseTable._getQualifiedName puts before each column.
		 */
		@Override protected String _getTableName() { return TABLE_NAME; } 
	};
	
	/**
	 * Describes aisledetail, whose rows point at a store and an aisle name and carry their own
	 * sequence, uuid, modtime and categoryid.
	 */
	public static final class AisleDetailTableDef extends BaseTable {
		public static final String TABLE_NAME = "aisledetail";
		
		// Intentionally missing '.' in front of field names
		final static String RAW_ROWID	 		= "id";
		final static String RAW_STOREID	 		= "storeid";		// Foreign key to the Store table
		final static String RAW_AISLENAMEID		= "aislenameid";	// Foreign key to the AisleName table
		final static String RAW_SEQUENCE		= "sequence";	
		final static String RAW_UUID		 	= "uuid";
		final static String RAW_MODTIME			= "modtime";
		final static String RAW_CATEGORYID		= "categoryid";		// category ID that came with the aisle

		/**
		 * Must be assigned before the QUALIFIED_ fields below, for the same initialization-order
		 * reason as in AisleNamesTableDef.
		 */
		private static AisleDetailTableDef sInstance = new AisleDetailTableDef();

		/**
		 * Columns such as id, uuid and categoryid also exist in other tables here; the
		 * "aisledetail." prefix keeps SQL from rejecting them as ambiguous when tables are joined.
		 */
		public final static String QUALIFIED_ROWID			= getQualifiedName(RAW_ROWID);
		public final static String QUALIFIED_STOREID		= getQualifiedName(RAW_STOREID); 
		public final static String QUALIFIED_AISLENAMEID	= getQualifiedName(RAW_AISLENAMEID);
		public final static String QUALIFIED_SEQUENCE		= getQualifiedName(RAW_SEQUENCE);
		public final static String QUALIFIED_UUID			= getQualifiedName(RAW_UUID);
		public final static String QUALIFIED_MODTIME		= getQualifiedName(RAW_MODTIME);
		public final static String QUALIFIED_CATEGORYID		= getQualifiedName(RAW_CATEGORYID);


		// -----------------------------------------------------------
		private AisleDetailTableDef() {}
		/**
		 * Returns "aisledetail".
		 */
		public static String getTableName() { return sInstance._getTableName(); } 
		public static String getQualifiedName(String colName) { return sInstance._getQualifiedName(colName); }
		@Override protected String _getTableName() { return TABLE_NAME; } 
	};
	
	//------------------------------------------------------
	public static final class ListItemPackageTableDef extends BaseTable {
		public static final String TABLE_NAME = "listitempackage";
		
		// Intentionally missing '.' in front of field names
		public final static String RAW_ROWID	 	= "id";
		public final static String RAW_ITEMID		= "itemid";		
		public final static String RAW_UNITS		= "units";
		public final static String RAW_UOM			= "uom";
		public final static String RAW_CONTAINER	= "container";	
		public final static String RAW_C_UNITS		= "c_units";
		public final static String RAW_C_UOM		= "c_uom";
		public final static String RAW_C_CONTAINER	= "c_container";	
		public final static String RAW_UPC			= "upc";
		public final static String RAW_SELECTED		= "selected";
		
		// This is parallel to ListItems.
		public static final String RAW_UUID = "uuid";

		/**
		 * Created ahead of the QUALIFIED_ fields, which call getQualifiedName during class
		 * initialization.
		 */
		private static ListItemPackageTableDef sInstance = new ListItemPackageTableDef();

		public final static String QUALIFIED_ROWID		= getQualifiedName(RAW_ROWID);
		public final static String QUALIFIED_ITEMID		= getQualifiedName(RAW_ITEMID);
		public final static String QUALIFIED_UNITS		= getQualifiedName(RAW_UNITS);
		public final static String QUALIFIED_UOM		= getQualifiedName(RAW_UOM);
		public final static String QUALIFIED_CONTAINER	= getQualifiedName(RAW_CONTAINER);
		public final static String QUALIFIED_C_UNITS	= getQualifiedName(RAW_C_UNITS);
		public final static String QUALIFIED_C_UOM		= getQualifiedName(RAW_C_UOM);
		/**
		 * Yields "listitempackage.c_container"; each c_ column gets its own qualified constant,
		 * like its unprefixed counterpart.
		 */
		public final static String QUALIFIED_C_CONTAINER = getQualifiedName(RAW_C_CONTAINER);
		public final static String QUALIFIED_UPC		= getQualifiedName(RAW_UPC);
		public final static String QUALIFIED_SELECTED	= getQualifiedName(RAW_SELECTED);
		public final static String QUALIFIED_UUID = getQualifiedName(RAW_UUID);

		// -----------------------------------------------------------
		private ListItemPackageTableDef() {}
		public static String getTableName() { return sInstance._getTableName(); } 
		public static String getQualifiedName(String colName) { return sInstance._getQualifiedName(colName); }
		@Override protected String _getTableName() { return TABLE_NAME; } 
	};

	//------------------------------------------------------
	public static final class ListItemsTableDef extends BaseTable {
		public static final String TABLE_NAME = "listitems";
		
		// Intentionally missing '.' in front of field names
		final static String RAW_ROWID	 		= "id";		// user's shopping list rows, not shoppinglist commodities
		final static String RAW_MODTIME			= "modtime";

		/*package*/ final static String RAW_CATEGORYID = "categoryid";
		
		/*package*/ final static String RAW_QUANTITY = "quantity";
		
		/*package*/ final static String RAW_BRAND = "brand";
		
		/*package*/ final static String RAW_LINE = "line";
		
		/*package*/ final static String RAW_NAME = "name";
		
		/*package*/ final static String RAW_DESCRIPTION = "description";
		
		/*package*/ final static String RAW_NOTE 		= "note";
		/*package*/ final static String RAW_ATTRCHOICES	= "attrchoices";
		/*package*/ final static String RAW_ATTRVALUES	= "attrvalues";

		/*package*/ final static String RAW_CHECKED		= "checked";
		/*package*/ final static String RAW_CLEARED		= "cleared";
		/*package*/ final static String RAW_DELETED		= "deleted";
		/*package*/ final static String RAW_FAVORITE	= "favorite";
		/*package*/ final static String RAW_STOREID		= "storeid";
		
		/*package*/ final static String RAW_PRICEPERQTY = "priceperqty";
		/*package*/ final static String RAW_PRICEPERWEIGHT = "priceperweight";
		/*package*/ final static String RAW_WEIGHT 		= "weight";
		/*package*/ final static String RAW_USINGWEIGHT = "usingweight";
		/*package-private*/ final static String RAW_DISPLAYTITLE = "displaytitle";
		/*package-private*/ final static String RAW_DISPLAYSUBTITLE = "displaysubtitle";

		/*package*/ final static String RAW_UUID = "uuid";
		/*package*/ final static String RAW_DEDUPID = "dedupid";
		/*package*/ final static String RAW_USERCOUPON = "usercoupon";
		/*package*/ final static String RAW_SEARCHID = "searchid";
		/*package*/ final static String RAW_OFFERSAVAILABLE = "offersavailable";
		
		/**
		 * Must precede every QUALIFIED_ field below; moving it lower would make class loading
		 * throw before any list item column could be named.
		 */
		private static ListItemsTableDef sInstance = new ListItemsTableDef();

		/**
		 * Yields "listitems.id". Several names here, such as modtime, deleted, storeid and uuid,
		 * repeat in other tables, which is why joins should use these qualified forms.
		 */
		final public static String QUALIFIED_ROWID		= getQualifiedName(RAW_ROWID);
		final public static String QUALIFIED_MODTIME	= getQualifiedName(RAW_MODTIME);
		final public static String QUALIFIED_CATEGORYID	= getQualifiedName(RAW_CATEGORYID);
		final public static String QUALIFIED_QUANTITY	= getQualifiedName(RAW_QUANTITY);
		final public static String QUALIFIED_BRAND		= getQualifiedName(RAW_BRAND);
		final public static String QUALIFIED_LINE		= getQualifiedName(RAW_LINE);
		final public static String QUALIFIED_NAME		= getQualifiedName(RAW_NAME);
		final public static String QUALIFIED_DESCRIPTION= getQualifiedName(RAW_DESCRIPTION);
		
		final public static String QUALIFIED_NOTE		= getQualifiedName(RAW_NOTE);
		final public static String QUALIFIED_ATTRCHOICES	= getQualifiedName(RAW_ATTRCHOICES);
		final public static String QUALIFIED_ATTRVALUES	= getQualifiedName(RAW_ATTRVALUES);
		
		final public static String QUALIFIED_CHECKED	= getQualifiedName(RAW_CHECKED);
		final public static String QUALIFIED_CLEARED	= getQualifiedName(RAW_CLEARED);
		final public static String QUALIFIED_DELETED	= getQualifiedName(RAW_DELETED);
		final public static String QUALIFIED_FAVORITE	= getQualifiedName(RAW_FAVORITE);
		final public static String QUALIFIED_STOREID	= getQualifiedName(RAW_STOREID);
		final public static String QUALIFIED_PRICEPERQTY	= getQualifiedName(RAW_PRICEPERQTY);
		final public static String QUALIFIED_PRICEPERWEIGHT	= getQualifiedName(RAW_PRICEPERWEIGHT);
		final public static String QUALIFIED_WEIGHT		= getQualifiedName(RAW_WEIGHT);
		final public static String QUALIFIED_USINGWEIGHT	= getQualifiedName(RAW_USINGWEIGHT);
		/**
		 * Like every QUALIFIED_ constant, this is computed once at class load and never changes,
		 * so editing a RAW_ value changes the bare and qualified forms together.
		 */
		final public static String QUALIFIED_DISPLAYTITLE = getQualifiedName(RAW_DISPLAYTITLE);
		final public static String QUALIFIED_DISPLAYSUBTITLE = getQualifiedName(RAW_DISPLAYSUBTITLE);

		public static final String QUALIFIED_UUID = getQualifiedName(RAW_UUID);
		public final static String QUALIFIED_DEDUPID = getQualifiedName(RAW_DEDUPID);
		public final static String QUALIFIED_USERCOUPON = getQualifiedName(RAW_USERCOUPON);
		public static final String QUALIFIED_SEARCHID = getQualifiedName(RAW_SEARCHID);
		public static final String QUALIFIED_OFFERSAVAILABLE = getQualifiedName(RAW_OFFERSAVAILABLE);
		
		
		// -----------------------------------------------------------
		private ListItemsTableDef() {}
		/**
		 * Returns "listitems", read through the singleton.
		 */
		public static String getTableName() { return sInstance._getTableName(); } 
		public static String getQualifiedName(String colName) { return sInstance._getQualifiedName(colName); }
		@Override protected String _getTableName() { return TABLE_NAME; } 
	};
	
	//------------------------------------------------------
	public static final class EnhancedSearchTableDef extends BaseTable {
		public static final String TABLE_NAME = "enhancedsearch";
		
		// Intentionally missing '.' in front of field names
		public final static String RAW_DOCID	= "docid";
		final static String RAW_BRAND			= "brand";
		final static String RAW_DESCRIPTION		= "description";
		
		private static EnhancedSearchTableDef sInstance = new EnhancedSearchTableDef();
		
		/**
		 * Yields "enhancedsearch.docid".
		 */
		public final static String QUALIFIED_DOCID		= getQualifiedName(RAW_DOCID);
		public final static String QUALIFIED_BRAND		= getQualifiedName(RAW_BRAND);
		public final static String QUALIFIED_DESCRIPTION= getQualifiedName(RAW_DESCRIPTION);

		// -----------------------------------------------------------
		private EnhancedSearchTableDef() {}
		public static String getTableName() { return sInstance._getTableName(); } 
		public static String getQualifiedName(String colName) { return sInstance._getQualifiedName(colName); }
		@Override protected String _getTableName() { return TABLE_NAME; } 
	};

	//------------------------------------------------------
	public static final class ListOffersTableDef extends BaseTable {
		public static final String TABLE_NAME = "listoffers";

		// Intentionally missing '.' in front of field names
		final static String RAW_ROWID	 	= "id";
		final static String RAW_OFFERID	 	= "offerid";
		final static String RAW_VALUE		= "value";
		final static String RAW_TYPE	 	= "type";
		final static String RAW_BRAND	 	= "brand";
		final static String RAW_SUMMARY	 	= "summary";
		final static String RAW_L1TEXT	 	= "l1text";
		final static String RAW_L2TEXT	 	= "l2text";
		final static String RAW_CATEGORYID	 	= "categoryid";
		final static String RAW_CATEGORYDESC 	= "categorydesc";
		final static String RAW_EXPIRATIONDATE	= "expirationdate";
		final static String RAW_ACTIVEDATE	 	= "activedate";
		final static String RAW_SLOT	 	= "slot";
		final static String RAW_UUID	 	= "uuid";
		final static String RAW_REDEMPTION_LIMIT_TEXT = "redemption_limit_text";
		final static String RAW_STC_DISCLAIMER= "stc_disclaimer";
		/**
		 * Unlike its neighbours this name is mixed case, and it is used exactly as written, giving
		 * "listoffers.imageUrl".
		 */
		final static String RAW_IMAGE_URL	 	= "imageUrl";
		final static String RAW_CPN_STATE	 	= "cpn_state";
		final static String RAW_SC_STATE	 	= "sc_state";

		/**
		 * Created before the QUALIFIED_ fields for the initialization-order reason shown in
		 * AisleNamesTableDef.
		 */
		private static ListOffersTableDef sInstance = new ListOffersTableDef();

		public final static String QUALIFIED_ROWID			= getQualifiedName(RAW_ROWID);
		public final static String QUALIFIED_OFFERID		= getQualifiedName(RAW_OFFERID);
		public final static String QUALIFIED_VALUE			= getQualifiedName(RAW_VALUE);
		public final static String QUALIFIED_TYPE			= getQualifiedName(RAW_TYPE);
		public final static String QUALIFIED_BRAND			= getQualifiedName(RAW_BRAND);
		public final static String QUALIFIED_SUMMARY		= getQualifiedName(RAW_SUMMARY);
		public final static String QUALIFIED_L1TEXT			= getQualifiedName(RAW_L1TEXT);
		public final static String QUALIFIED_L2TEXT			= getQualifiedName(RAW_L2TEXT);
		public final static String QUALIFIED_CATEGORYID			= getQualifiedName(RAW_CATEGORYID);
		public final static String QUALIFIED_CATEGORYDESC		= getQualifiedName(RAW_CATEGORYDESC);
		public final static String QUALIFIED_EXPIRATIONDATE= getQualifiedName(RAW_EXPIRATIONDATE);
		public final static String QUALIFIED_ACTIVEDATE		= getQualifiedName(RAW_ACTIVEDATE);
		public final static String QUALIFIED_SLOT			= getQualifiedName(RAW_SLOT);
		public final static String QUALIFIED_UUID			= getQualifiedName(RAW_UUID);
		/**
		 * Yields "listoffers.redemption_limit_text".
		 */
		public final static String QUALIFIED_REDEMPTION_LIMIT_TEXT	= getQualifiedName(RAW_REDEMPTION_LIMIT_TEXT);
		public final static String QUALIFIED_STC_DISCLAIMER		= getQualifiedName(RAW_STC_DISCLAIMER);
		public final static String QUALIFIED_IMAGE_URL		= getQualifiedName(RAW_IMAGE_URL);
		public final static String QUALIFIED_CPN_STATE		= getQualifiedName(RAW_CPN_STATE);
		public final static String QUALIFIED_SC_STATE		= getQualifiedName(RAW_SC_STATE);
		
		// -----------------------------------------------------------
		private ListOffersTableDef() {}
		public static String getTableName() { return sInstance._getTableName(); } 
		public static String getQualifiedName(String colName) { return sInstance._getQualifiedName(colName); }
		@Override protected String _getTableName() { return TABLE_NAME; } 
	};


	//------------------------------------------------------
	public static final class StoresTableDef extends BaseTable {
		public static final String TABLE_NAME = "stores";
		
		// Intentionally missing '.' in front of field names
		final static String RAW_ROWID	 		= "id";
		final static String RAW_MODTIME			= "modtime";
		final static String RAW_DELETED			= "deleted";		
		/*package*/ final static String RAW_NAME 		= "name";
		/*package*/ final static String RAW_STOREITEMSONLY 	= "storeitemsonly";
		/*package*/ final static String RAW_UUID		 		= "uuid";
		/*package*/ final static String RAW_SEQUENCE		 		= "sequence";

		/**
		 * Must stay above the QUALIFIED_ fields that use it during class initialization.
		 */
		private static StoresTableDef sInstance = new StoresTableDef();

		public final static String QUALIFIED_ROWID		= getQualifiedName(RAW_ROWID);
		public final static String QUALIFIED_MODTIME	= getQualifiedName(RAW_MODTIME);
		public final static String QUALIFIED_DELETED	= getQualifiedName(RAW_DELETED);
		public final static String QUALIFIED_NAME 		= getQualifiedName(RAW_NAME);
		public final static String QUALIFIED_STOREITEMSONLY	= getQualifiedName(RAW_STOREITEMSONLY);
		public final static String QUALIFIED_UUID		= getQualifiedName(RAW_UUID);
		public final static String QUALIFIED_SEQUENCE	= getQualifiedName(RAW_SEQUENCE);

		// -----------------------------------------------------------
		private StoresTableDef() {}
		public static String getTableName() { return sInstance._getTableName(); } 
		public static String getQualifiedName(String colName) { return sInstance._getQualifiedName(colName); }
		@Override protected String _getTableName() { return TABLE_NAME; } 
	};
	//------------------------------------------------------
	
	public static final class UserEmailTableDef extends BaseTable {
		public static final String TABLE_NAME = "users";
		
		// Intentionally missing '.' in front of field names
		final static String RAW_ROWID	 		= "id";
		final static String RAW_NAME			= "name";
		final static String RAW_EMAIL			= "email";

		/**
		 * Created before the three QUALIFIED_ fields below read it.
		 */
		private static UserEmailTableDef sInstance = new UserEmailTableDef();

		public final static String QUALIFIED_ROWID		= getQualifiedName(RAW_ROWID);
		public final static String QUALIFIED_NAME		= getQualifiedName(RAW_NAME);
		public final static String QUALIFIED_EMAIL		= getQualifiedName(RAW_EMAIL);

		// -----------------------------------------------------------
		private UserEmailTableDef() {}
		public static String getTableName() { return sInstance._getTableName(); } 
		public static String getQualifiedName(String colName) { return sInstance._getQualifiedName(colName); }
		@Override protected String _getTableName() { return TABLE_NAME; } 
	};
	//------------------------------------------------------

	/** Table definitions for offer information. */
	public static final class OffersForListItemsTableDef extends BaseTable {
		public static final String TABLE_NAME = "offersforlistitems";

		// Intentionally missing '.' in front of field names
		final static String RAW_ROWID	 		= "id";
		final static String RAW_LISTITEMID			= "listitemid";
		final static String RAW_OFFERID	 		= "offerid";
		final static String RAW_CPN_STATE			= "cpn_state";

		/**
		 * Must precede the QUALIFIED_ fields; this class follows the same singleton pattern as the
		 * others.
		 */
		private static OffersForListItemsTableDef sInstance = new OffersForListItemsTableDef();

		public final static String QUALIFIED_ROWID		= getQualifiedName(RAW_ROWID);
		public final static String QUALIFIED_LISTITEMID	= getQualifiedName(RAW_LISTITEMID);
		public final static String QUALIFIED_OFFERID	= getQualifiedName(RAW_OFFERID);
		public final static String QUALIFIED_CPN_STATE = getQualifiedName(RAW_CPN_STATE);

		private OffersForListItemsTableDef() {}
		public static String getTableName() { return sInstance._getTableName(); } 
		public static String getQualifiedName(String colName) { return sInstance._getQualifiedName(colName); }
		@Override protected String _getTableName() { return TABLE_NAME; } 
	};

	/** Base class to make it easier to create table definitions that are aware of the table name */
	public abstract static class BaseTable implements BaseColumns {
		/**
		 * Joins the subclass's table name, a dot and the column name with no quoting or checks,
		 * e.g. "listoffers" + "." + "slot" gives "listoffers.slot". It is an instance method so
		 * that _getTableName dispatches to the subclass, which is why each subclass keeps a
		 * singleton.
		 */
		protected String _getQualifiedName(String colName) { return _getTableName() + "." + colName; }
		/**
		 * Each subclass returns its TABLE_NAME here. This method runs while that subclass's static
		 * fields are still being initialized; it works because TABLE_NAME is a compile-time
		 * constant, so it must not rely on other static state.
		 */
		protected abstract String _getTableName();
	}

}
