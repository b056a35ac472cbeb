/*
 * Names the tables and columns of the product database as string constants, one nested holder per
 * table, for the query definitions to build joins, orderings and projection maps from. Each holder
 * implements BaseColumns, which adds the _ID and _COUNT names, and has a private constructor so it
 * is never instantiated.
 */
package com.obletix.mobile.productsearch;

import android.provider.BaseColumns;

public class ItemProviderTableDefs {
	
	/**
	 * TABLE_NAME item is the full-text table the searches match against; its rowid is what
	 * itemdetail.itemid and itempackage.itemid refer to in the joins.
	 */
	public static final class ItemFTSTableDef implements BaseColumns {
		private ItemFTSTableDef() {}
		
		public static final String TABLE_NAME = "item";
		
		public static final String COL_ROWID = "rowid";
		
		public static final String COL_BRAND = "brand";
		public static final String COL_LINE = "line";
		public static final String COL_NAME = "name";
		public static final String COL_DESCRIPTION = "description";
		public static final String COL_KEYWORDS = "keywords";
	}
	
	/**
	 * Follows the SQLite FTS layout for a content table: docid is the row key, and each cN prefix
	 * is the column's index, so c0brand is column 0, the index that offsets() reports for a brand
	 * match.
	 */
	public static final class ItemContentTableDef implements BaseColumns {
		private ItemContentTableDef() {}
		
		public static final String TABLE_NAME = "item_content";
		
		public static final String COL_ROWID = "rowid";
		
		public static final String COL_DOCID = "docid";
		
		public static final String COL_C0BRAND = "c0brand";
		public static final String COL_C1LINE = "c1line";
		public static final String COL_C2NAME = "c2name";
		public static final String COL_C3DESCRIPTION = "c3description";
		public static final String COL_C4KEYWORDS = "c4keywords";
		public static final String COL_C5TOKENIZER = "c5tokenizer";
	}
	
	public static final class ItemAttributeTableDef implements BaseColumns {
		private ItemAttributeTableDef() {}
		
		public static final String TABLE_NAME = "itemattribute";
		
		public static final String COL_ROWID = "rowid";
		
		public static final String COL_ATTRIBUTES = "attributes";
	}
	
	public static final class ItemCategoryTableDef implements BaseColumns {
		private ItemCategoryTableDef() {}
		
		public static final String TABLE_NAME = "itemcategory";
		
		public static final String COL_ROWID = "rowid";
		
		public static final String COL_CATEGORY = "category";
	}
	
	/**
	 * Links an item to its category, attribute row and generic flag; itemid points at item.rowid
	 * and attributeid at itemattribute.rowid.
	 */
	public static final class ItemDetailTableDef implements BaseColumns {
		private ItemDetailTableDef() {}
		
		public static final String TABLE_NAME = "itemdetail";
		
		public static final String COL_ROWID = "rowid";
		
		public static final String COL_ITEMID = "itemid";
		public static final String COL_GENERIC = "generic";
		public static final String COL_CATEGORYID = "categoryid";
		public static final String COL_ATTRIBUTEID = "attributeid";
	}
	
	public static final class ItemPackageTableDef implements BaseColumns {
		private ItemPackageTableDef() {}
		
		public static final String TABLE_NAME = "itempackage";
		
		public static final String COL_ROWID = "rowid";
		
		public static final String COL_ITEMID = "itemid";
		public static final String COL_UPC = "upc";
		public static final String COL_UNITS = "units";
		public static final String COL_UOM = "uom";
		public static final String COL_CONTAINER = "container";
		public static final String COL_C_UNITS = "c_units";
		public static final String COL_C_UOM = "c_uom";
		public static final String COL_C_CONTAINER = "c_container";
	}
	
}
