/*
 * Defines the table names and column names of nine database tables as string constants, each table
 * in its own nested class that extends BaseTable. In each nested class, TABLE_NAME and the RAW_
 * column constants are literals, and every QUALIFIED_ constant is built from them once, when the
 * class is initialized. That build goes through a private singleton: the static getQualifiedName
 * calls the inherited _getQualifiedName, which asks the subclass's _getTableName for the prefix.
 * The only shared state is each class's sInstance, and it must exist before the QUALIFIED_ fields
 * are built.
 */
package com.obletix.mobile.userdata;

import android.provider.BaseColumns;

/**
 * Holds no fields or methods of its own; it only groups the nested table classes, so every member
 * is reached as GroceryIQUserDataTableDefs.SomeTableDef.NAME.
 */
public class GroceryIQUserDataTableDefs {

    /**
     * Template for the table classes: a subclass supplies only its name through _getTableName, and
     * the shared _getQualifiedName prefixes column names with it. Implementing Android's
     * BaseColumns brings in _ID ("_id") and _COUNT ("_count"); the row id constants below hold
     * "id", which differs from the inherited _ID.
     */
    public abstract static class BaseTable implements BaseColumns {
        /**
         * An instance method rather than a static one, so that _getQualifiedName can dispatch to
         * the subclass. Each subclass reaches it through its one private instance.
         */
        protected abstract String _getTableName();

        /**
         * Joins the table name and the column with a dot, e.g. "listitems" and "brand" give
         * "listitems.brand". Nothing is checked or quoted: an empty colName gives "listitems." and
         * a null one gives "listitems.null" through Java string concatenation.
         */
        protected String _getQualifiedName(String colName) {
            return _getTableName() + "." + colName;
        }
    }

    /**
     * Sets the layout every table class repeats: literal names, a private constructor, one static
     * instance, then QUALIFIED_ fields and static wrappers built on that instance.
     */
    public static final class AisleDetailTableDef extends BaseTable {
        public static final String TABLE_NAME = "aisledetail";

        /**
         * Package-private, so code outside com.obletix.mobile.userdata sees only the QUALIFIED_
         * forms. As compile-time constants, these are usable during static initialization
         * regardless of where sInstance is declared.
         */
        static final String RAW_ROWID = "id";
        static final String RAW_STOREID = "storeid";
        static final String RAW_AISLENAMEID = "aislenameid";
        static final String RAW_SEQUENCE = "sequence";
        static final String RAW_UUID = "uuid";
        static final String RAW_MODTIME = "modtime";
        static final String RAW_CATEGORYID = "categoryid";

        // Must be initialized before the qualified names, which are built through it
        private static AisleDetailTableDef sInstance = new AisleDetailTableDef();

        /**
         * Built at class initialization by a method call, so unlike the RAW_ literals they are not
         * constant expressions and are not inlined into other classes. This one is
         * "aisledetail.id".
         */
        public static final String QUALIFIED_ROWID = getQualifiedName(RAW_ROWID);
        public static final String QUALIFIED_STOREID = getQualifiedName(RAW_STOREID);
        public static final String QUALIFIED_AISLENAMEID = getQualifiedName(RAW_AISLENAMEID);
        public static final String QUALIFIED_SEQUENCE = getQualifiedName(RAW_SEQUENCE);
        public static final String QUALIFIED_UUID = getQualifiedName(RAW_UUID);
        public static final String QUALIFIED_MODTIME = getQualifiedName(RAW_MODTIME);
        public static final String QUALIFIED_CATEGORYID = getQualifiedName(RAW_CATEGORYID);

        /**
         * Private, so sInstance is the only object of this class and the static methods are the
         * only way in.
         */
        private AisleDetailTableDef() {
        }

        /**
         * Gives the same text as TABLE_NAME, but it goes through the instance, so the base class's
         * lookup is the one used.
         */
        public static String getTableName() {
            return sInstance._getTableName();
        }

        /**
         * Accepts any string, not only the RAW_ constants; for example "*" gives "aisledetail.*".
         */
        public static String getQualifiedName(String colName) {
            return sInstance._getQualifiedName(colName);
        }

        @Override
        protected String _getTableName() {
            return TABLE_NAME;
        }
    }

    /**
     * Lists four columns: row id, category id, name and uuid. Its qualified names carry the prefix
     * "aislenames.".
     */
    public static final class AisleNamesTableDef extends BaseTable {
        public static final String TABLE_NAME = "aislenames";
        /**
         * The only numeric constant in these definitions. It is declared long (the l suffix) and,
         * as a compile-time constant, is copied into any class that reads it.
         */
        public static final long USER_CATEGORY_ID = -1l;

        static final String RAW_ROWID = "id";
        static final String RAW_CATEGORYID = "categoryid";
        static final String RAW_NAME = "name";
        static final String RAW_UUID = "uuid";

        /**
         * Must come before the QUALIFIED_ fields because static initializers run in textual order.
         * If it were moved below them, getQualifiedName would dereference null. The resulting
         * NullPointerException would surface as ExceptionInInitializerError, and later uses of the
         * class would fail with NoClassDefFoundError.
         */
        private static AisleNamesTableDef sInstance = new AisleNamesTableDef();

        /**
         * The column "id" exists in every table here, so only the prefix tells them apart; this
         * one is "aislenames.id".
         */
        public static final String QUALIFIED_ROWID = getQualifiedName(RAW_ROWID);
        public static final String QUALIFIED_CATEGORYID = getQualifiedName(RAW_CATEGORYID);
        public static final String QUALIFIED_NAME = getQualifiedName(RAW_NAME);
        public static final String QUALIFIED_UUID = getQualifiedName(RAW_UUID);

        private AisleNamesTableDef() {
        }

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
     * Unlike the other tables, its RAW_ names are public, so code in other packages can use the
     * bare column names as well as the qualified ones.
     */
    public static final class ListItemPackageTableDef extends BaseTable {
        public static final String TABLE_NAME = "listitempackage";

        public static final String RAW_ROWID = "id";
        public static final String RAW_ITEMID = "itemid";
        public static final String RAW_UNITS = "units";
        public static final String RAW_UOM = "uom";
        public static final String RAW_CONTAINER = "container";
        public static final String RAW_C_UNITS = "c_units";
        public static final String RAW_C_UOM = "c_uom";
        public static final String RAW_C_CONTAINER = "c_container";
        public static final String RAW_UPC = "upc";
        public static final String RAW_SELECTED = "selected";
        public static final String RAW_UUID = "uuid";

        /**
         * Placed ahead of the eleven QUALIFIED_ fields for the same initialization-order reason as
         * in the other table classes.
         */
        private static ListItemPackageTableDef sInstance = new ListItemPackageTableDef();

        /**
         * For example, "listitempackage.itemid" for RAW_ITEMID.
         */
        public static final String QUALIFIED_ROWID = getQualifiedName(RAW_ROWID);
        public static final String QUALIFIED_ITEMID = getQualifiedName(RAW_ITEMID);
        public static final String QUALIFIED_UNITS = getQualifiedName(RAW_UNITS);
        public static final String QUALIFIED_UOM = getQualifiedName(RAW_UOM);
        public static final String QUALIFIED_CONTAINER = getQualifiedName(RAW_CONTAINER);
        public static final String QUALIFIED_C_UNITS = getQualifiedName(RAW_C_UNITS);
        public static final String QUALIFIED_C_UOM = getQualifiedName(RAW_C_UOM);
        public static final String QUALIFIED_C_CONTAINER = getQualifiedName(RAW_C_CONTAINER);
        public static final String QUALIFIED_UPC = getQualifiedName(RAW_UPC);
        public static final String QUALIFIED_SELECTED = getQualifiedName(RAW_SELECTED);
        public static final String QUALIFIED_UUID = getQualifiedName(RAW_UUID);

        private ListItemPackageTableDef() {
        }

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
     * Lists the largest column set here. Several of its columns, such as storeid, categoryid and
     * modtime, also occur in AisleDetailTableDef. The qualified forms "listitems.storeid" and
     * "aisledetail.storeid" keep them distinct when both tables appear in one statement.
     */
    public static final class ListItemsTableDef extends BaseTable {
        public static final String TABLE_NAME = "listitems";

        static final String RAW_ROWID = "id";
        static final String RAW_MODTIME = "modtime";
        static final String RAW_CATEGORYID = "categoryid";
        static final String RAW_QUANTITY = "quantity";
        static final String RAW_BRAND = "brand";
        static final String RAW_LINE = "line";
        static final String RAW_NAME = "name";
        static final String RAW_DESCRIPTION = "description";
        static final String RAW_NOTE = "note";
        static final String RAW_ATTRCHOICES = "attrchoices";
        static final String RAW_ATTRVALUES = "attrvalues";
        static final String RAW_CHECKED = "checked";
        static final String RAW_CLEARED = "cleared";
        static final String RAW_DELETED = "deleted";
        static final String RAW_FAVORITE = "favorite";
        static final String RAW_STOREID = "storeid";
        static final String RAW_PRICEPERQTY = "priceperqty";
        static final String RAW_PRICEPERWEIGHT = "priceperweight";
        static final String RAW_WEIGHT = "weight";
        static final String RAW_USINGWEIGHT = "usingweight";
        static final String RAW_DISPLAYTITLE = "displaytitle";
        static final String RAW_DISPLAYSUBTITLE = "displaysubtitle";
        static final String RAW_UUID = "uuid";
        static final String RAW_DEDUPID = "dedupid";
        static final String RAW_USERCOUPON = "usercoupon";

        /**
         * Declared before the twenty-five QUALIFIED_ fields so that none of them sees a null
         * instance.
         */
        private static ListItemsTableDef sInstance = new ListItemsTableDef();

        public static final String QUALIFIED_ROWID = getQualifiedName(RAW_ROWID);
        public static final String QUALIFIED_MODTIME = getQualifiedName(RAW_MODTIME);
        public static final String QUALIFIED_CATEGORYID = getQualifiedName(RAW_CATEGORYID);
        public static final String QUALIFIED_QUANTITY = getQualifiedName(RAW_QUANTITY);
        public static final String QUALIFIED_BRAND = getQualifiedName(RAW_BRAND);
        public static final String QUALIFIED_LINE = getQualifiedName(RAW_LINE);
        public static final String QUALIFIED_NAME = getQualifiedName(RAW_NAME);
        public static final String QUALIFIED_DESCRIPTION = getQualifiedName(RAW_DESCRIPTION);
        public static final String QUALIFIED_NOTE = getQualifiedName(RAW_NOTE);
        public static final String QUALIFIED_ATTRCHOICES = getQualifiedName(RAW_ATTRCHOICES);
        public static final String QUALIFIED_ATTRVALUES = getQualifiedName(RAW_ATTRVALUES);
        public static final String QUALIFIED_CHECKED = getQualifiedName(RAW_CHECKED);
        public static final String QUALIFIED_CLEARED = getQualifiedName(RAW_CLEARED);
        public static final String QUALIFIED_DELETED = getQualifiedName(RAW_DELETED);
        public static final String QUALIFIED_FAVORITE = getQualifiedName(RAW_FAVORITE);
        public static final String QUALIFIED_STOREID = getQualifiedName(RAW_STOREID);
        public static final String QUALIFIED_PRICEPERQTY = getQualifiedName(RAW_PRICEPERQTY);
        public static final String QUALIFIED_PRICEPERWEIGHT = getQualifiedName(RAW_PRICEPERWEIGHT);
        public static final String QUALIFIED_WEIGHT = getQualifiedName(RAW_WEIGHT);
        public static final String QUALIFIED_USINGWEIGHT = getQualifiedName(RAW_USINGWEIGHT);
        /**
         * The wrapped layout changes nothing; the value is "listitems.displaytitle".
         */
        public static final String QUALIFIED_DISPLAYTITLE =
                getQualifiedName(RAW_DISPLAYTITLE);
        public static final String QUALIFIED_DISPLAYSUBTITLE =
                getQualifiedName(RAW_DISPLAYSUBTITLE);
        public static final String QUALIFIED_UUID = getQualifiedName(RAW_UUID);
        public static final String QUALIFIED_DEDUPID = getQualifiedName(RAW_DEDUPID);
        public static final String QUALIFIED_USERCOUPON = getQualifiedName(RAW_USERCOUPON);

        private ListItemsTableDef() {
        }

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
     * Every column here except uuid also appears in OffersTableDef. The prefixes give pairs such
     * as "listoffers.offerid" and "offers.offerid", which can both be named in one query.
     */
    public static final class ListOffersTableDef extends BaseTable {
        public static final String TABLE_NAME = "listoffers";

        static final String RAW_ROWID = "id";
        static final String RAW_OFFERID = "offerid";
        static final String RAW_VALUE = "value";
        static final String RAW_TYPE = "type";
        static final String RAW_BRAND = "brand";
        static final String RAW_SUMMARY = "summary";
        static final String RAW_L1TEXT = "l1text";
        static final String RAW_CATEGORYID = "categoryid";
        static final String RAW_CATEGORYDESC = "categorydesc";
        static final String RAW_EXPIRATIONDATE = "expirationdate";
        static final String RAW_ACTIVEDATE = "activedate";
        static final String RAW_SLOT = "slot";
        static final String RAW_UUID = "uuid";

        /**
         * Same ordering constraint as the other singletons: it must be set before the QUALIFIED_
         * fields below call through it.
         */
        private static ListOffersTableDef sInstance = new ListOffersTableDef();

        public static final String QUALIFIED_ROWID = getQualifiedName(RAW_ROWID);
        public static final String QUALIFIED_OFFERID = getQualifiedName(RAW_OFFERID);
        public static final String QUALIFIED_VALUE = getQualifiedName(RAW_VALUE);
        public static final String QUALIFIED_TYPE = getQualifiedName(RAW_TYPE);
        public static final String QUALIFIED_BRAND = getQualifiedName(RAW_BRAND);
        public static final String QUALIFIED_SUMMARY = getQualifiedName(RAW_SUMMARY);
        public static final String QUALIFIED_L1TEXT = getQualifiedName(RAW_L1TEXT);
        public static final String QUALIFIED_CATEGORYID = getQualifiedName(RAW_CATEGORYID);
        public static final String QUALIFIED_CATEGORYDESC = getQualifiedName(RAW_CATEGORYDESC);
        public static final String QUALIFIED_EXPIRATIONDATE = getQualifiedName(RAW_EXPIRATIONDATE);
        public static final String QUALIFIED_ACTIVEDATE = getQualifiedName(RAW_ACTIVEDATE);
        public static final String QUALIFIED_SLOT = getQualifiedName(RAW_SLOT);
        public static final String QUALIFIED_UUID = getQualifiedName(RAW_UUID);

        private ListOffersTableDef() {
        }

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
     * Holds the longest list of offer columns. Its names are built with the same "offers." prefix,
     * which is also the text of TABLE_NAME.
     */
    public static final class OffersTableDef extends BaseTable {
        public static final String TABLE_NAME = "offers";

        static final String RAW_ROWID = "id";
        static final String RAW_OFFERID = "offerid";
        /**
         * Mixed-case names are joined as they stand, so the qualified form is "offers.imageUrl",
         * not a lower-cased one.
         */
        static final String RAW_IMAGEURL = "imageUrl";
        static final String RAW_VALUE = "value";
        static final String RAW_TYPE = "type";
        static final String RAW_BRAND = "brand";
        static final String RAW_SUMMARY = "summary";
        static final String RAW_L1TEXT = "l1text";
        static final String RAW_L2TEXT = "l2text";
        static final String RAW_L3TEXT = "l3text";
        static final String RAW_CATEGORYID = "categoryid";
        static final String RAW_CATEGORYDESC = "categorydesc";
        static final String RAW_EXPIRATIONDATE = "expirationdate";
        static final String RAW_ACTIVEDATE = "activedate";
        static final String RAW_SLOT = "slot";
        static final String RAW_PSPT = "pSpt";
        static final String RAW_CANHASADI = "canHasADI";
        static final String RAW_CPN_STATE = "cpn_state";
        static final String RAW_SC_STATE = "sc_state";
        static final String RAW_CARD_ENABLED = "card_enabled";
        /**
         * This column's text matches StoresTableDef.TABLE_NAME, but here it is a column of this
         * table, so its qualified form is "offers.stores".
         */
        static final String RAW_STORES = "stores";
        static final String RAW_STC_DISCLAIMER = "stc_disclaimer";
        static final String RAW_UPC_PURCHASE_QTY = "upc_purchase_qty";
        static final String RAW_UPC_QTY_DESC = "upc_qty_desc";
        static final String RAW_REDEMPTION_LIMIT_TEXT = "redemption_limit_text";

        /**
         * Created before the QUALIFIED_ fields that read it; see the initialization-order note in
         * AisleNamesTableDef.
         */
        private static OffersTableDef sInstance = new OffersTableDef();

        public static final String QUALIFIED_ROWID = getQualifiedName(RAW_ROWID);
        public static final String QUALIFIED_OFFERID = getQualifiedName(RAW_OFFERID);
        public static final String QUALIFIED_IMAGEURL = getQualifiedName(RAW_IMAGEURL);
        public static final String QUALIFIED_VALUE = getQualifiedName(RAW_VALUE);
        public static final String QUALIFIED_TYPE = getQualifiedName(RAW_TYPE);
        public static final String QUALIFIED_BRAND = getQualifiedName(RAW_BRAND);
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
        public static final String QUALIFIED_CARD_ENABLED = getQualifiedName(RAW_CARD_ENABLED);
        public static final String QUALIFIED_STORES = getQualifiedName(RAW_STORES);
        /**
         * Built from RAW_STC_DISCLAIMER, so its value is "offers.stc_disclaimer".
         */
        public static final String QUALIFIED_STC_DICLAIMER = getQualifiedName(RAW_STC_DISCLAIMER);
        public static final String QUALIFIED_UPC_PURCHASE_QTY = getQualifiedName(RAW_UPC_PURCHASE_QTY);
        public static final String QUALIFIED_UPC_QTY_DESC = getQualifiedName(RAW_UPC_QTY_DESC);
        public static final String QUALIFIED_REDEMPTION_LIMIT_TEXT = getQualifiedName(RAW_REDEMPTION_LIMIT_TEXT);

        private OffersTableDef() {
        }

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
     * Lists six columns, with qualified names such as "stores.id" and "stores.storeitemsonly".
     */
    public static final class StoresTableDef extends BaseTable {
        public static final String TABLE_NAME = "stores";

        static final String RAW_ROWID = "id";
        static final String RAW_MODTIME = "modtime";
        static final String RAW_DELETED = "deleted";
        static final String RAW_NAME = "name";
        static final String RAW_STOREITEMSONLY = "storeitemsonly";
        static final String RAW_UUID = "uuid";

        /**
         * Needed before the QUALIFIED_ fields below; otherwise class initialization fails on a
         * null instance.
         */
        private static StoresTableDef sInstance = new StoresTableDef();

        public static final String QUALIFIED_ROWID = getQualifiedName(RAW_ROWID);
        public static final String QUALIFIED_MODTIME = getQualifiedName(RAW_MODTIME);
        public static final String QUALIFIED_DELETED = getQualifiedName(RAW_DELETED);
        public static final String QUALIFIED_NAME = getQualifiedName(RAW_NAME);
        public static final String QUALIFIED_STOREITEMSONLY = getQualifiedName(RAW_STOREITEMSONLY);
        public static final String QUALIFIED_UUID = getQualifiedName(RAW_UUID);

        private StoresTableDef() {
        }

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
     * Lists six columns. Qualified names carry the prefix "featuredprograms.", e.g.
     * "featuredprograms.offerids".
     */
    public static final class FeaturedProgramsTableDef extends BaseTable {
        public static final String TABLE_NAME = "featuredprograms";

        static final String RAW_ROWID = "id";
        static final String RAW_CATEGORYID = "categoryid";
        static final String RAW_STARTDATE = "startdate";
        static final String RAW_ENDDATE = "enddate";
        static final String RAW_IMG = "img";
        static final String RAW_OFFERIDS = "offerids";

        /**
         * Initialized ahead of the QUALIFIED_ fields for the same reason as in the other table
         * classes.
         */
        private static FeaturedProgramsTableDef sInstance = new FeaturedProgramsTableDef();

        public static final String QUALIFIED_ROWID = getQualifiedName(RAW_ROWID);
        public static final String QUALIFIED_CATEGORYID = getQualifiedName(RAW_CATEGORYID);
        public static final String QUALIFIED_STARTDATE = getQualifiedName(RAW_STARTDATE);
        public static final String QUALIFIED_ENDDATE = getQualifiedName(RAW_ENDDATE);
        public static final String QUALIFIED_IMG = getQualifiedName(RAW_IMG);
        public static final String QUALIFIED_OFFERIDS = getQualifiedName(RAW_OFFERIDS);

        private FeaturedProgramsTableDef() {
        }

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
     * The table name is "users", so the prefix in every qualified name comes from that literal,
     * not from the class name. For example, RAW_EMAIL gives "users.email".
     */
    public static final class UserEmailTableDef extends BaseTable {
        public static final String TABLE_NAME = "users";

        static final String RAW_ROWID = "id";
        static final String RAW_NAME = "name";
        static final String RAW_EMAIL = "email";

        /**
         * Must stay above the three QUALIFIED_ fields, which call through it during class
         * initialization.
         */
        private static UserEmailTableDef sInstance = new UserEmailTableDef();

        public static final String QUALIFIED_ROWID = getQualifiedName(RAW_ROWID);
        public static final String QUALIFIED_NAME = getQualifiedName(RAW_NAME);
        public static final String QUALIFIED_EMAIL = getQualifiedName(RAW_EMAIL);

        private UserEmailTableDef() {
        }

        public static String getTableName() {
            return sInstance._getTableName();
        }

        public static String getQualifiedName(String colName) {
            return sInstance._getQualifiedName(colName);
        }

        /**
         * Because this returns TABLE_NAME, changing that one literal changes the table name and
         * every qualified column name of this class together.
         */
        @Override
        protected String _getTableName() {
            return TABLE_NAME;
        }
    }
}
