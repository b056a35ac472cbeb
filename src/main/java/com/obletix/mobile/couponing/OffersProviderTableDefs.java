/*
 * Defines the table and column names of the offers database. Each table class holds raw column
 * names and the same names prefixed with its table and a dot, which the provider operations use in
 * joins, sort orders and projection rewriting. A shared abstract base builds the prefix from the
 * subclass's table name. Each concrete class is final, has a private constructor and keeps one
 * private static instance, so static fields and methods can reach the instance-level table name.
 * The qualified constants are computed while the class initializes, and this fixes the order in
 * which its static fields must be declared.
 */
package com.obletix.mobile.couponing;

import android.provider.BaseColumns;

public class OffersProviderTableDefs {

    /**
     * Implementing BaseColumns gives each table the _ID and _COUNT constants; subclasses supply
     * only the table name.
     */
    public static abstract class BaseTable implements BaseColumns {
    	
    	protected abstract String _getTableName();
    	
    	/**
    	 * Joins table and column with a dot, e.g. "offers" and "slot" give "offers.slot"; no
    	 * quoting is added.
    	 */
    	protected String _getQualifiedName(String colName) {
    		return _getTableName() + "." + colName;
    	}
    	
    }


    public static final class OffersTableDef extends BaseTable {
        public static final String TABLE_NAME =		"offers";
        /**
         * The key column is named id, not _id; the projection mapping aliases it to _id.
         */
        public static final String RAW_ROWID =      "id";
        public static final String RAW_OFFERID =	"offerid";
        public static final String RAW_IMAGEURL =	"imageUrl";
        public static final String RAW_VALUE = 		"value";
        public static final String RAW_TYPE =		"type";
        public static final String RAW_BRAND =		"brand";
        public static final String RAW_BURST =		"burst";
        public static final String RAW_SUMMARY =	"summary";
        public static final String RAW_L1TEXT =		"l1text";
        public static final String RAW_L2TEXT =		"l2text";
        public static final String RAW_L3TEXT =		"l3text";
        public static final String RAW_CATEGORYID =	"categoryid";
        public static final String RAW_CATEGORYDESC = "categorydesc";
        public static final String RAW_EXPIRATIONDATE = "expirationdate";
        public static final String RAW_ACTIVEDATE = "activedate";
        public static final String RAW_SLOT =		"slot";
        public static final String RAW_PSPT = 		"pSpt";
        public static final String RAW_CANHASADI = 	"canHasADI";
        public static final String RAW_CPN_STATE = 	"cpn_state";
        public static final String RAW_SC_STATE = 	"sc_state";
        public static final String RAW_STORES = 	"stores";
        public static final String RAW_STC_DISCLAIMER = "stc_disclaimer";
        public static final String RAW_UPC_PURCHASE_QTY = "upc_purchase_qty";
        public static final String RAW_UPC_QTY_DESC = "upc_qty_desc";
        public static final String RAW_REDEMPTION_LIMIT_TEXT = "redemption_limit_text";
        /**
         * Links an offer to its search row; the search join matches it against searchoffers.docid.
         */
        public static final String RAW_SEARCHID =	"searchid";
        
        /**
         * Must stay above the QUALIFIED_ fields. Static fields initialize in textual order, so
         * otherwise getQualifiedName would call through a null instance and class initialization
         * would fail.
         */
        private static OffersTableDef sInstance = new OffersTableDef();
        
        /**
         * Example value "offers.id"; the offers operations use it as the source of _id.
         */
        public static final String QUALIFIED_ROWID = getQualifiedName(RAW_ROWID);
        public static final String QUALIFIED_OFFERID = getQualifiedName(RAW_OFFERID);
        public static final String QUALIFIED_IMAGEURL = getQualifiedName(RAW_IMAGEURL);
        public static final String QUALIFIED_VALUE = getQualifiedName(RAW_VALUE);
        public static final String QUALIFIED_TYPE = getQualifiedName(RAW_TYPE);
        public static final String QUALIFIED_BRAND = getQualifiedName(RAW_BRAND);
        public static final String QUALIFIED_BURST = getQualifiedName(RAW_BURST);
        public static final String QUALIFIED_SUMMARY = getQualifiedName(RAW_SUMMARY);
        public static final String QUALIFIED_L1TEXT = getQualifiedName(RAW_L1TEXT);
        public static final String QUALIFIED_L2TEXT = getQualifiedName(RAW_L2TEXT);
        public static final String QUALIFIED_L3TEXT = getQualifiedName(RAW_L3TEXT);
        public static final String QUALIFIED_CATEGORYID = getQualifiedName(RAW_CATEGORYID);
        public static final String QUALIFIED_CATEGORYDESC = getQualifiedName(RAW_CATEGORYDESC);
        public static final String QUALIFIED_EXPIRATIONDATE = getQualifiedName(RAW_EXPIRATIONDATE);
        public static final String QUALIFIED_ACTIVEDATE = getQualifiedName(RAW_ACTIVEDATE);
        public static final String QUALIFIED_SLOT = getQualifiedName(RAW_SLOT);
        public static final String QUALIFIED_PSPT = getQualifiedName(RAW_PSPT);
        public static final String QUALIFIED_CANHASADI = getQualifiedName(RAW_CANHASADI);
        public static final String QUALIFIED_CPN_STATE = getQualifiedName(RAW_CPN_STATE);
        public static final String QUALIFIED_SC_STATE = getQualifiedName(RAW_SC_STATE);
        public static final String QUALIFIED_STORES = getQualifiedName(RAW_STORES);
        public static final String QUALIFIED_STC_DICLAIMER = getQualifiedName(RAW_STC_DISCLAIMER);
        public static final String QUALIFIED_UPC_PURCHASE_QTY = getQualifiedName(RAW_UPC_PURCHASE_QTY);
        public static final String QUALIFIED_UPC_QTY_DESC = getQualifiedName(RAW_UPC_QTY_DESC);
        public static final String QUALIFIED_REDEMPTION_LIMIT_TEXT = getQualifiedName(RAW_REDEMPTION_LIMIT_TEXT);
        public static final String QUALIFIED_SEARCHID = getQualifiedName(RAW_SEARCHID);
        
        
        
        @Override
		protected String _getTableName() {
			return TABLE_NAME;
		}
        
        private OffersTableDef() {
        	
        }
        
        public static String getTableName() {
        	return sInstance._getTableName();
        }
        
        /**
         * Accepts any column string, not only the RAW_ constants; for example "x" gives
         * "offers.x".
         */
        public static String getQualifiedName(String colName) {
        	return sInstance._getQualifiedName(colName);
        }
    }

	/**
	 * Featured programs table; its raw names are package-private, and only TABLE_NAME and the
	 * qualified names are public.
	 */
	public static final class FeaturedProgramsTableDef extends BaseTable {
		static final String RAW_ROWID =      "id";
		public static final String TABLE_NAME =		"featuredprograms";
	    static final String RAW_CATEGORYID =	"categoryid";
	    static final String RAW_STARTDATE =		"startdate";
	    static final String RAW_ENDDATE =		"enddate";
	    static final String RAW_IMG =			"img";
	    static final String RAW_OFFERIDS =		"offerids";
	    
    	/**
    	 * Declared before the QUALIFIED_ fields for the same initialization-order reason as in the
    	 * offers table.
    	 */
    	private static FeaturedProgramsTableDef sInstance = new FeaturedProgramsTableDef();
	    
    	/**
    	 * featuredprograms.id, the source of _id for featured programs.
    	 */
    	public static final String QUALIFIED_ROWID = getQualifiedName(RAW_ROWID);
	    public static final String QUALIFIED_CATEGORYID = getQualifiedName(RAW_CATEGORYID);
	    public static final String QUALIFIED_STARTDATE = getQualifiedName(RAW_STARTDATE);
	    public static final String QUALIFIED_ENDDATE = getQualifiedName(RAW_ENDDATE);
	    public static final String QUALIFIED_IMG = getQualifiedName(RAW_IMG);
	    public static final String QUALIFIED_OFFERIDS = getQualifiedName(RAW_OFFERIDS);
	    
	    private FeaturedProgramsTableDef() {};
	    
    	public static String getTableName() {
        	return sInstance._getTableName();
        }
    	
    	public static String getQualifiedName(String colName) {
        	return sInstance._getQualifiedName(colName);
        }


		@Override
		protected String _getTableName() {
			return TABLE_NAME;
		}
	}
	
	/**
	 * Search table joined to offers; docid is its row key and the source of _id for search
	 * results.
	 */
	public static final class SearchOffersTableDef extends BaseTable {
        public static final String TABLE_NAME =		"searchoffers";
        public static final String RAW_BRAND =		"brand";
        public static final String RAW_DOCID =      "docid";
        public static final String RAW_DESCRIPTION = "description";
        
        /**
         * Declared before the QUALIFIED_ fields so it is set when they are computed.
         */
        private static SearchOffersTableDef sInstance = new SearchOffersTableDef();
        
        /**
         * searchoffers.docid, matched against offers.searchid in the search join.
         */
        public static final String QUALIFIED_DOCID = getQualifiedName(RAW_DOCID);
        public static final String QUALIFIED_BRAND = getQualifiedName(RAW_BRAND);
        public static final String QUALIFIED_DESCRIPTION = getQualifiedName(RAW_DESCRIPTION);
        
        
        
        @Override
		protected String _getTableName() {
			return TABLE_NAME;
		}
        
        private SearchOffersTableDef() {
        	
        }
        
        public static String getTableName() {
        	return sInstance._getTableName();
        }
        
        public static String getQualifiedName(String colName) {
        	return sInstance._getQualifiedName(colName);
        }
    }

}
