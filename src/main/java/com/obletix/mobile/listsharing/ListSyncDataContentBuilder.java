/*
 * Turns the local shopping-list database, plus identity and device values supplied by the caller,
 * into one XML sync request held in a StringBuilder. The constructor and setters fill instance
 * state. build() then writes, into one StringBuilderWriter, a fixed header, optionally the changed
 * stores (each with its aisles) and changed items (each with packages and at most one offer), and
 * finally an app and device footer. Row data comes from the shared provider sProvider, and the
 * store and item filters both read the same last sync date through getLastSyncDate. The setters
 * must run before build(), because build reads their fields directly.
 */
package com.obletix.mobile.listsharing;

import static com.obletix.mobile.listsharing.ListSyncService.sProvider;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.obletix.mobile.listsharing.ListSyncService.Item;
import com.obletix.mobile.listsharing.ListSyncService.ItemOffer;
import com.obletix.mobile.listsharing.ListSyncService.ItemPackage;
import com.obletix.mobile.listsharing.ListSyncService.Store;
import com.obletix.mobile.productsearch.ItemProvider;
import com.obletix.mobile.userdata.UserDataOperations.OpAislesListByStore;
import com.obletix.mobile.userdata.UserDataOperations.OpAllStoresList;
import com.obletix.mobile.userdata.UserDataOperations.OpItemsList;
import com.obletix.mobile.userdata.UserDataOperations.OpListItemPackagesByItem;
import com.obletix.mobile.userdata.UserDataOperations.OpListOffers;
import com.obletix.mobile.userdata.UserDataTableDefs;
import com.obletix.mobile.userdata.UserDataTableDefs.ListItemPackageTableDef;
import com.obletix.mobile.userdata.UserDataTableDefs.ListItemsTableDef;
import com.obletix.mobile.userdata.UserDataTableDefs.ListOffersTableDef;
import org.apache.commons.io.output.StringBuilderWriter;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.text.translate.CharSequenceTranslator;

/**
 * Builder to build XML payload based on the data that needs to be synced up
 * to server.
 */
public class ListSyncDataContentBuilder {

    /**
     * Log tag used only to gate and write the warning when building the XML hits an IOException.
     */
    private static final String TAG = "GIQLISTSYNC";

    /**
     * Columns requested from the aisles-by-store query. The same projection is reused in
     * getListItems to look up a custom aisle's UUID, so changing a column here affects both
     * readers.
     */
    private static final String[] AISLESLISTBYSTORE_PROJECTION = {
            UserDataTableDefs.AisleNamesTableDef.QUALIFIED_ROWID,
            UserDataTableDefs.AisleNamesTableDef.QUALIFIED_NAME,
            UserDataTableDefs.AisleNamesTableDef.QUALIFIED_CATEGORYID,
            UserDataTableDefs.AisleDetailTableDef.QUALIFIED_SEQUENCE,
            UserDataTableDefs.AisleNamesTableDef.QUALIFIED_UUID
    };

    /**
     * Item columns read by getListItems. Any column later looked up with getColumnIndexOrThrow
     * must be listed here, or the lookup throws IllegalArgumentException.
     */
    private static final String[] ITEM_PROJECTION = {
            UserDataTableDefs.ListItemsTableDef.QUALIFIED_ROWID,
            UserDataTableDefs.ListItemsTableDef.QUALIFIED_BRAND,
            UserDataTableDefs.ListItemsTableDef.QUALIFIED_LINE,
            UserDataTableDefs.ListItemsTableDef.QUALIFIED_NAME,
            UserDataTableDefs.ListItemsTableDef.QUALIFIED_CHECKED,
            UserDataTableDefs.ListItemsTableDef.QUALIFIED_DESCRIPTION,
            UserDataTableDefs.ListItemsTableDef.QUALIFIED_PRICEPERQTY,
            UserDataTableDefs.ListItemsTableDef.QUALIFIED_PRICEPERWEIGHT,
            UserDataTableDefs.ListItemsTableDef.QUALIFIED_USERCOUPON,
            UserDataTableDefs.ListItemsTableDef.QUALIFIED_STOREID,
            UserDataTableDefs.ListItemsTableDef.QUALIFIED_CATEGORYID,
            UserDataTableDefs.ListItemsTableDef.QUALIFIED_QUANTITY,
            UserDataTableDefs.ListItemsTableDef.QUALIFIED_ATTRCHOICES,
            UserDataTableDefs.ListItemsTableDef.QUALIFIED_ATTRVALUES,
            UserDataTableDefs.ListItemsTableDef.QUALIFIED_NOTE,
            UserDataTableDefs.ListItemsTableDef.QUALIFIED_CLEARED,
            UserDataTableDefs.ListItemsTableDef.QUALIFIED_FAVORITE,
            UserDataTableDefs.ListItemsTableDef.QUALIFIED_DELETED,
            UserDataTableDefs.ListItemsTableDef.QUALIFIED_WEIGHT,
            UserDataTableDefs.ListItemsTableDef.QUALIFIED_USINGWEIGHT,
            UserDataTableDefs.ListItemsTableDef.QUALIFIED_MODTIME,
            UserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYTITLE,
            UserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE,
            UserDataTableDefs.ListItemsTableDef.QUALIFIED_UUID
    };

    /**
     * Package columns read for each item in getListItems; all of them except the row id are copied
     * into an ItemPackage.
     */
    private static final String[] PACKAGING_PROJECTION = {
            UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_ROWID,
            UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_ITEMID,
            UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_C_CONTAINER,
            UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_CONTAINER,
            UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_C_UNITS,
            UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_UNITS,
            UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_C_UOM,
            UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_UOM,
            UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_SELECTED,
            UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_UPC,
            UserDataTableDefs.ListItemPackageTableDef.QUALIFIED_UUID
    };

    /**
     * Offer columns read in getListItems; each one listed here is copied into an ItemOffer field.
     */
    private static final String[] SELECTED_OFFERS_PROJECTION = {
            UserDataTableDefs.ListOffersTableDef.QUALIFIED_OFFERID,
            UserDataTableDefs.ListOffersTableDef.QUALIFIED_TYPE,
            UserDataTableDefs.ListOffersTableDef.QUALIFIED_CATEGORYID,
            UserDataTableDefs.ListOffersTableDef.QUALIFIED_CATEGORYDESC,
            UserDataTableDefs.ListOffersTableDef.QUALIFIED_VALUE,
            UserDataTableDefs.ListOffersTableDef.QUALIFIED_BRAND,
            UserDataTableDefs.ListOffersTableDef.QUALIFIED_SUMMARY,
            UserDataTableDefs.ListOffersTableDef.QUALIFIED_L1TEXT,
            UserDataTableDefs.ListOffersTableDef.QUALIFIED_EXPIRATIONDATE,
            UserDataTableDefs.ListOffersTableDef.QUALIFIED_ACTIVEDATE,
            UserDataTableDefs.ListOffersTableDef.QUALIFIED_SLOT
    };

    /**
     * Escapes the XML special characters (&, <, >, double and single quote) in free-text values
     * before they go between tags. When given a null value together with a writer it writes
     * nothing, so a null field yields an empty element.
     */
    private final CharSequenceTranslator mXmlEscaper = StringEscapeUtils.ESCAPE_XML;

    /**
     * Request type written into sTyp. "invit" adds the escaped invite email and, like "dep",
     * suppresses store and item content; it must be non-null because build() calls equals on it.
     */
    private String mType;
    private String mEmailToInvite;
    /**
     * mUserId is written into pUID and mHostUser into uID, exactly as given.
     */
    private String mUserId;
    private String mHostUser;
    /**
     * Store and item content is sent only when this is true and the type allows it; when false the
     * request carries just the header and footer.
     */
    private boolean mDBChanged;
    private Context mContext;
    /**
     * Stores considered for the strs section. It must be set with setStores before build()
     * whenever content is sent, since buildAndAppendStoreContent reads its size and iterates it
     * directly.
     */
    private ArrayList<Store> mStoresList;
    /**
     * Written into the header dID element; stores, aisles, items and packages each carry dID 0
     * instead.
     */
    private String mWebServiceDeviceId;
    private String mAppVersion;
    private String mDeviceType;
    private String mSoftwareVersion;

    /**
     * Captures the request type, invite email, user ids, change flag and the Context used to read
     * the last sync date and package id. The device and version fields and the store list stay
     * null until their setters run.
     */
    public ListSyncDataContentBuilder(String type, String emailToInvite,
                                      String userId, String hostUser,
                                      boolean dbChanged, Context ctx) {
        mType = type;
        mEmailToInvite = emailToInvite;
        mUserId = userId;
        mHostUser = hostUser;
        mDBChanged = dbChanged;
        mContext = ctx;
    }

    public void setDeviceId(String deviceId) {
        mWebServiceDeviceId = deviceId;
    }

    /**
     * The app version, device type and software version are escaped into the footer; a value never
     * set produces an empty element there.
     */
    public void setAppVersion(String appVersion) {
        mAppVersion = appVersion;
    }

    public void setDeviceType(String deviceType) {
        mDeviceType = deviceType;
    }

    public void setSoftwareVersion(String softwareVersion) {
        mSoftwareVersion = softwareVersion;
    }

    /**
     * Keeps the caller's list object itself, so changes the caller makes to it before build() are
     * seen by the store section.
     */
    public void setStores(ArrayList<Store> stores) {
        mStoresList = stores;
    }

    /**
     * Replaces the email passed to the constructor; it is only read when the type is "invit".
     */
    public void setEmailToInvite(String email) {
        mEmailToInvite = email;
    }

    /**
     * Build the XML payload with the store, aisle and item content
     * that needs to be sent to the server.
     */
    public StringBuilder build() {
        // Stays empty for every type other than "invit", so those requests send an empty invts
        // element.
        String invitesContent = "";

        boolean sendInvitation = mType.equals("invit");
        if (sendInvitation) {
            if (SyncUtils.isSyncLoggable()) {
                SyncUtils.log("For invit use email as content " + mEmailToInvite);
            }
            // Escaped as a whole string here because the result is later appended as plain text
            // rather than written through the escaper's writer form.
            invitesContent = mXmlEscaper.translate(mEmailToInvite);
        }

        StringBuilderWriter xml = new StringBuilderWriter();
        try {
            // Computed before the first append so the header can be written as one chain; it reads
            // the stored package id through the Context.
            String lastSyncPackageId = buildLastSyncPackageId();
            // Header order is fixed: uID, nID, pUID, pNID, dID, a nil sTkn, invts, SyncPackageID,
            // then sTyp. nID and pNID are written as the constant 10.
            xml.append("<sync>").
                    append("<uID>").append(mHostUser).append("</uID>").
                    append("<nID>10</nID>").
                    append("<pUID>").append(mUserId).append("</pUID>").
                    append("<pNID>10</pNID>").
                    append("<dID>").append(mWebServiceDeviceId).append("</dID>").
                    append("<sTkn xsi:nil=\"true\"/>").
                    append("<invts>").append(invitesContent).append("</invts>").
                    append(lastSyncPackageId).
                    append("<sTyp>").append(mType).append("</sTyp>");

            // "dep" and "invit" requests never include stores or items; for example, type "invit"
            // with mDBChanged true still gets only the header and footer.
            boolean sendContent = !(mType.equals("dep") || mType.equals("invit"));
            if (sendContent && mDBChanged) {
                // Stores are written before items, and each store's aisles are nested inside its
                // own strs element.
                buildAndAppendStoreContent(xml);
                buildAndAppendItemContent(xml);
            }

            // The footer is written for every type, after any content and just before the closing
            // sync tag.
            buildAndAppendAppAndDeviceFooter(xml);

            xml.append("</sync>");
        } catch (IOException e) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, e);
            }
            throw new RuntimeException(e);
        }

        // Returns the writer's own builder, so the caller receives the same buffer that every
        // append went into.
        return xml.getBuilder();
    }

    /**
     * Builds the XML used to pass the last known sync package id to the server
     * so that the server will know when we last sync'd with it.
     */
    protected String buildLastSyncPackageId() {
        String lastSyncPackageId;
        // A stored id of 0 is treated as having no previous package.
        long lastPreviousId = SyncUtils.getLastSyncPackageId(mContext);

        // For example, 0 yields the self-closing nil element, while 42 yields a SyncPackageID
        // element containing 42.
        if (lastPreviousId == 0) {
            lastSyncPackageId = "<SyncPackageID xsi:nil=\"true\"/>";
        } else {
            lastSyncPackageId = "<SyncPackageID>" + lastPreviousId + "</SyncPackageID>";
        }
        return lastSyncPackageId;
    }

    /**
     * Build and append some app and device specifics that are required
     * before we send out data to the server web method
     */
    protected void buildAndAppendAppAndDeviceFooter(StringBuilderWriter xml) throws IOException {
        // Send appVersion, deviceType and OSVersion
        xml.append("<aVer>");
        // Each version value passes through the escaper's writer form, so it lands directly in the
        // same builder as the surrounding tags.
        mXmlEscaper.translate(mAppVersion, xml);
        xml.append("</aVer>");

        xml.append("<dTyp>");
        mXmlEscaper.translate(mDeviceType, xml);
        xml.append("</dTyp>");

        xml.append("<oS>");
        mXmlEscaper.translate(mSoftwareVersion, xml);
        // write and append have the same effect here; both add the closing tag to the builder.
        xml.write("</oS>");
    }

    /**
     * Builds and appends the XML representing any stores that have been modified
     * since the last successful sync. The last sync date is used to compare against
     * the store to determine if it should be sent.
     */
    protected void buildAndAppendStoreContent(StringBuilderWriter xml) throws IOException {
        if (SyncUtils.isSyncLoggable()) {
            SyncUtils.log("generateStoreContent - Start");
        }

        // The same cutoff that getListItems uses; 0 means no sync has completed yet, which also
        // triggers the fixed id 0 store entry below.
        long previousSyncDate = getLastSyncDate();

        // If this is the first time we're syncing, we need to send any store
        // <strID>0</strID> as the store id!
        if (0 == previousSyncDate) {
            if (SyncUtils.isSyncLoggable()) {
                SyncUtils.log("First time Sync send Any Store");
            }

            // String used to represent the Any Store to the server
            xml.append("<strs>").append("<strID>0</strID>").append("<name>Any Store</name>").
                    append("<strItmsOnly>false</strItmsOnly>").append("<del>false</del>").
                    append("<modtime>1977-05-16T00:00:00</modtime>").append("<dID>0</dID>").
                    append("</strs>");
        }

        if (SyncUtils.isSyncLoggable()) {
            SyncUtils.log("Total number of stores = " + mStoresList.size());
        }

        // Package up any store that has been changed since last sync date
        for (Store currentStore : mStoresList) {
            // Stores modified at or after the cutoff are sent, an inclusive test, while
            // getListItems keeps items with modtime strictly greater. For example, with a cutoff
            // of 1000 a store with modTime 1000 is resent but an item with modtime 1000 is not. On
            // a first sync every store in mStoresList is sent.
            if (previousSyncDate == 0 || (currentStore.modTime >= previousSyncDate)) {
                if (SyncUtils.isSyncLoggable()) {
                    SyncUtils.log("Store was modified " + currentStore.name);
                }

                // Formatted up front and escaped later, when the modtime element is written after
                // the nested aisles.
                String modtime = SyncUtils.getFormattedTime(currentStore.modTime);

                xml.append("<strs>").
                        append("<strID>").append(currentStore.uuid).append("</strID>").
                        append("<name>");
                mXmlEscaper.translate(currentStore.name, xml);
                xml.append("</name>").
                        append("<strItmsOnly>");
                // The builder is used directly for boolean values because the Writer append
                // methods take only characters and CharSequence. Both paths write into the same
                // StringBuilder, so element order is kept.
                xml.getBuilder().append(currentStore.itemsOnly).append("</strItmsOnly>").
                        append("<del>").append(currentStore.deleted).append("</del>");
                // Set the aisle content for this store
                appendAisleContentForStore(currentStore, xml);

                // <dId> always binded with "0"
                xml.append("<modtime>");
                // modtime follows the aisles inside strs, so the aisle elements sit between del
                // and modtime.
                mXmlEscaper.translate(modtime, xml);
                xml.append("</modtime>").
                        append("<dID>0</dID>").
                        append("</strs>");
            } else {
                if (SyncUtils.isSyncLoggable()) {
                    SyncUtils.log("Nothing changed in Store " + currentStore.name);
                }
            }
        }

        if (SyncUtils.isSyncLoggable()) {
            SyncUtils.log("generateStoreContent - End");
        }
    }

    /**
     * Queries every aisle of the given store by local id and appends one aisles element per row,
     * each pointing back to the store by its UUID. A null or empty cursor writes nothing. Throws
     * IllegalStateException if a custom aisle has no UUID.
     */
    private void appendAisleContentForStore(Store store, StringBuilderWriter xml) throws IOException {
        if (SyncUtils.isSyncLoggable()) {
            SyncUtils.log("generateAisleContentForStore - Store = " + store.name + " Store Id = " + store.id);
        }

        // Grab all the aisles in a store from the OpAislesListByStore DTA
        Uri aislesURI = ContentUris.withAppendedId(OpAislesListByStore.CONTENT_URI, store.id);

        // The store's local row id in the URI path selects the aisles, so no selection or
        // arguments are passed.
        Cursor aislesListByStoreCursor = sProvider.query(aislesURI, AISLESLISTBYSTORE_PROJECTION, null, null, null);
        try {
            // Loop thru all the Aisles in this Store id
            if (aislesListByStoreCursor != null && aislesListByStoreCursor.moveToFirst()) {
                // Get all the Aisle Names table columns indexes
                final int uuidColIndex = aislesListByStoreCursor.getColumnIndex(UserDataTableDefs.AisleNamesTableDef.QUALIFIED_UUID);
                final int nameColumnIndex = aislesListByStoreCursor.getColumnIndex(UserDataTableDefs.AisleNamesTableDef.QUALIFIED_NAME);
                final int categoryColumnIndex = aislesListByStoreCursor.getColumnIndex(UserDataTableDefs.AisleNamesTableDef.QUALIFIED_CATEGORYID);
                // Get the Aisle Detail table columns indexes
                final int sequenceColumnIndex = aislesListByStoreCursor.getColumnIndex(UserDataTableDefs.AisleDetailTableDef.QUALIFIED_SEQUENCE);

                do {
                    final String aisleName = aislesListByStoreCursor.getString(nameColumnIndex);
                    // The category id read here decides below whether the aisle is sent as
                    // built-in or custom.
                    final int categoryId = aislesListByStoreCursor.getInt(categoryColumnIndex);
                    final int sequenceNum;
                    final boolean isHiddenAisle;

                    final int sequence = aislesListByStoreCursor.getInt(sequenceColumnIndex);
                    // The server value is always sequence + 1, with -1 marking a hidden aisle. So
                    // -1 becomes 0 with del and hid true, and 3 becomes 4 with both false.
                    if (-1 == sequence) {
                        //if we have a sequence value of -1 then Hide the aisle for Server
                        sequenceNum = sequence + 1;  //Acts as -1 + 1 => 0
                        isHiddenAisle = true;
                    } else {
                        //gen Sequence numbers > 0
                        sequenceNum = sequence + 1;
                        isHiddenAisle = false;
                    }

                    if (SyncUtils.isSyncLoggable()) {
                        SyncUtils.log("Aisle name = " + aisleName + " Category Id = " + categoryId);
                    }

                    String aisleUuid;
                    final int serverCatId;
                    // Built-in aisles are identified by their category id as text; for example,
                    // category 5 gives aisID 5 and catID 5.
                    if (ItemProvider.isBuiltInCategoryId(categoryId)) {
                        serverCatId = categoryId;
                        aisleUuid = Integer.toString(serverCatId);
                    } else {
                        // normalize all custom aisles to the same category id
                        serverCatId = 0;
                        // Custom aisles use their stored UUID as aisID and send catID 0. Without a
                        // UUID, the IllegalStateException ends the whole build.
                        aisleUuid = aislesListByStoreCursor.getString(uuidColIndex);
                        if (TextUtils.isEmpty(aisleUuid)) {
                            throw new IllegalStateException("custom aisle found with no UUID");
                        }
                    }

                    xml.append("<aisles>").append("<aisID>").append(aisleUuid).append("</aisID>").
                            append("<name>");
                    mXmlEscaper.translate(aisleName, xml);
                    xml.append("</name>").append("<catID>");
                    // del and hid carry the same flag, both derived from the -1 sequence test.
                    xml.getBuilder().append(serverCatId).append("</catID>").
                            append("<seq>").append(sequenceNum).append("</seq>").
                            append("<del>").append(isHiddenAisle).append("</del>").
                            append("<hid>").append(isHiddenAisle).append("</hid>").
                            append("<strID>").append(store.uuid).append("</strID>"). // reference from the <store> tag we're building
                            append("<dID>0</dID>").
                            append("</aisles>");
                } while (aislesListByStoreCursor.moveToNext());
            } else {
                if (SyncUtils.isSyncLoggable()) {
                    SyncUtils.log("No Aisles found for Store = " + store.name + " Store Id = " + store.id);
                }
            }
        } finally {
            // The cursor is closed in finally, so an IllegalStateException thrown mid-loop still
            // releases it.
            if (null != aislesListByStoreCursor) {
                aislesListByStoreCursor.close();
            }
        }

        if (SyncUtils.isSyncLoggable()) {
            SyncUtils.log("generateAisleContentForStore - End");
        }
    }

    /**
     * Writes one itms element per item from getListItems, in cursor order. Each element references
     * its store by storeUuid and nests its prices, packages and offer. Throws
     * IllegalStateException when an item in a category that is not built-in has no catUuid.
     */
    protected void buildAndAppendItemContent(StringBuilderWriter xml) throws IOException {
        // Loop thru all the items that have been updated
        // since the last time this client was used for sync.
        // The item information contains a reference to the store.

        ArrayList<Item> items = getListItems();
        if (SyncUtils.isSyncLoggable()) {
            SyncUtils.log("generateItemContent # of Items to Sync up = " + items.size());
        }

        for (Item currentItem : items) {
            if (SyncUtils.isSyncLoggable()) {
                SyncUtils.log("Add to XML Item title = " + currentItem.title);
            }

            xml.append("<itms>").
                    append("<itmID>").append(currentItem.uuid).append("</itmID>").
                    append("<strID>").append(currentItem.storeUuid).append("</strID>");

            // Built-in categories are sent as the numeric id. Any other category is sent as the
            // aisle UUID from getListItems, which only looks it up when catId exceeds
            // ItemProvider.getMaxCategoryId().
            if (ItemProvider.isBuiltInCategoryId(currentItem.catId)) {
                xml.append("<catID>");
                xml.getBuilder().append(currentItem.catId).append("</catID>");
            } else {
                // For example, an item whose aisle lookup found no matching row keeps a null
                // catUuid and stops the build here.
                if (TextUtils.isEmpty(currentItem.catUuid)) {
                    throw new IllegalStateException("item assigned to custom aisle that does not have a UUID");
                }
                xml.
                        append("<catID>").append(currentItem.catUuid).append("</catID>");
            }

            // Quantities of zero or below are sent as 1; for example, 0 or -2 become 1 while 3
            // stays 3.
            xml.getBuilder().append("<qnty>").append((currentItem.qty > 0) ? currentItem.qty : 1).append("</qnty>").
                    append("<modtime>");
            // Item modtime uses the full formatted time, while the offer dates further on use the
            // short form.
            mXmlEscaper.translate(SyncUtils.getFormattedTime(currentItem.modTime), xml);
            xml.append("</modtime>").
                    append("<brnd>");
            mXmlEscaper.translate(currentItem.brand, xml);
            xml.append("</brnd>").
                    append("<line>");
            mXmlEscaper.translate(currentItem.line, xml);
            xml.append("</line>").
                    append("<name>");
            mXmlEscaper.translate(currentItem.name, xml);
            xml.append("</name>").
                    append("<desc>");
            mXmlEscaper.translate(currentItem.description, xml);
            xml.append("</desc>").
                    append("<note>");
            mXmlEscaper.translate(currentItem.note, xml);
            xml.append("</note>").
                    append("<atrChces>");
            mXmlEscaper.translate(currentItem.attrChoicesJSON, xml);
            xml.append("</atrChces>").
                    append("<atrVals>");
            mXmlEscaper.translate(currentItem.attrValuesJSON, xml);
            xml.append("</atrVals>").
                    append("<ckd>");
            xml.getBuilder().append(currentItem.checked).append("</ckd>").
                    append("<clrd>").append(currentItem.cleared).append("</clrd>").
                    append("<fav>").append(currentItem.favorite).append("</fav>");

            // The price elements sit between fav and weight inside itms.
            buildAndAppendPricePerUnit(xml, currentItem);

            xml.append("<weight>");
            mXmlEscaper.translate(currentItem.weight, xml);
            xml.append("</weight>").
                    append("<useWeight>");
            xml.getBuilder().append(currentItem.useWeight).append("</useWeight>").
                    append("<title>");
            mXmlEscaper.translate(currentItem.title, xml);
            xml.append("</title>").
                    append("<sTitle>");
            mXmlEscaper.translate(currentItem.subtitle, xml);
            xml.append("</sTitle>").
                    append("<del>");
            // This same deleted flag is passed on to the item's packages and offer, so they are
            // marked deleted together with the item.
            xml.getBuilder().append(currentItem.deleted).append("</del>");

            // Packages and then the offer are nested after del and before the closing dID.
            buildAndAppendItemPackages(currentItem.itemPackages, currentItem.uuid, currentItem.deleted, xml);

            buildAndAppendItemOffer(currentItem.itemOffer, currentItem.uuid, currentItem.deleted, xml);

            xml.append("<dID>0</dID>").append("</itms>");
        }
    }

    /**
     * Writes pPQ and pPW as text when non-empty and as nil elements otherwise. Because
     * getListItems turns a null price into "", a missing price and an empty one both end up nil.
     * Price strings are written as stored.
     */
    private void buildAndAppendPricePerUnit(StringBuilderWriter xml, Item currentItem) throws IOException {
        if (!TextUtils.isEmpty(currentItem.pricePerQty)) {
            xml.append("<pPQ>").append(currentItem.pricePerQty).append("</pPQ>");
        } else {
            xml.append("<pPQ xsi:nil=\"true\"/>");
        }
        if (!TextUtils.isEmpty(currentItem.pricePerWeight)) {
            xml.append("<pPW>").append(currentItem.pricePerWeight).append("</pPW>");
        } else {
            xml.append("<pPW xsi:nil=\"true\"/>");
        }
    }

    /**
     * Gets the set of list items that have been modified and need to be sync'ed up
     * with the web service.
     */
    protected ArrayList<Item> getListItems() {

        if (SyncUtils.isSyncLoggable()) {
            SyncUtils.log("getListItems - get the items that need to be sync'ed");
        }

        ArrayList<Item> items = new ArrayList<Item>();

        // 1. Access Items table and get the item list via the item list cursor
        // if the modtime is greater than the last sync date
        final long date = getLastSyncDate();

        // modTime > DATE parameter
        final String ITEMMODTIME_SELECTION = UserDataTableDefs.ListItemsTableDef.QUALIFIED_MODTIME + " > ?";
        final String[] args = new String[1];
        // When the last sync date is 0, the bound becomes Long.MIN_VALUE, so "modtime > ?" matches
        // every row with a non-null modtime. Otherwise only rows changed strictly after the last
        // sync are read.
        args[0] = String.valueOf(date == 0 ? Long.MIN_VALUE : date);

        // Each item row read from this cursor triggers further provider queries for its aisle
        // UUID, store UUID, packages and offers.
        final Cursor itemCursor = sProvider.query(OpItemsList.CONTENT_URI,
                ITEM_PROJECTION, ITEMMODTIME_SELECTION, args, null);

        if (SyncUtils.isSyncLoggable()) {
            SyncUtils.log("Number of items that have changed since last sync = " + itemCursor.getCount());
        }

        // For all items we have modified since last sync
        if (itemCursor.moveToFirst()) {

            // Item columns
            final int idColumnIndex = itemCursor.getColumnIndex(UserDataTableDefs.ListItemsTableDef.QUALIFIED_ROWID);
            final int brandColumnIndex = itemCursor.getColumnIndex(UserDataTableDefs.ListItemsTableDef.QUALIFIED_BRAND);
            final int lineColumnIndex = itemCursor.getColumnIndex(UserDataTableDefs.ListItemsTableDef.QUALIFIED_LINE);
            final int nameColumnIndex = itemCursor.getColumnIndex(UserDataTableDefs.ListItemsTableDef.QUALIFIED_NAME);
            final int isCheckedColumnIndex = itemCursor.getColumnIndex(UserDataTableDefs.ListItemsTableDef.QUALIFIED_CHECKED);
            final int itemAisleColumnIndex = itemCursor.getColumnIndex(UserDataTableDefs.ListItemsTableDef.QUALIFIED_NAME);
            final int descColumnIndex = itemCursor.getColumnIndex(UserDataTableDefs.ListItemsTableDef.QUALIFIED_DESCRIPTION);
            final int pricePerQtyColumnIndex = itemCursor.getColumnIndex(UserDataTableDefs.ListItemsTableDef.QUALIFIED_PRICEPERQTY);
            final int pricePerWeightColumnIndex = itemCursor.getColumnIndex(UserDataTableDefs.ListItemsTableDef.QUALIFIED_PRICEPERWEIGHT);
            final int storeIdColumnIndex = itemCursor.getColumnIndex(UserDataTableDefs.ListItemsTableDef.QUALIFIED_STOREID);
            final int catIdColumnIndex = itemCursor.getColumnIndex(UserDataTableDefs.ListItemsTableDef.QUALIFIED_CATEGORYID);
            final int qtyColumnIndex = itemCursor.getColumnIndex(UserDataTableDefs.ListItemsTableDef.QUALIFIED_QUANTITY);
            // These lookups use getColumnIndexOrThrow, which throws IllegalArgumentException for a
            // column absent from ITEM_PROJECTION; the earlier ones use getColumnIndex, which
            // returns -1 instead.
            final int attrChoicesColIndex = itemCursor.getColumnIndexOrThrow(UserDataTableDefs.ListItemsTableDef.QUALIFIED_ATTRCHOICES);
            final int attrValuesColIndex = itemCursor.getColumnIndexOrThrow(UserDataTableDefs.ListItemsTableDef.QUALIFIED_ATTRVALUES);
            final int noteColumnIndex = itemCursor.getColumnIndexOrThrow(UserDataTableDefs.ListItemsTableDef.QUALIFIED_NOTE);
            final int isClearedColumnIndex = itemCursor.getColumnIndexOrThrow(UserDataTableDefs.ListItemsTableDef.QUALIFIED_CLEARED);
            final int isFavoriteColumnIndex = itemCursor.getColumnIndexOrThrow(UserDataTableDefs.ListItemsTableDef.QUALIFIED_FAVORITE);
            final int isDeletedColumnIndex = itemCursor.getColumnIndexOrThrow(UserDataTableDefs.ListItemsTableDef.QUALIFIED_DELETED);
            final int weightColumnIndex = itemCursor.getColumnIndexOrThrow(UserDataTableDefs.ListItemsTableDef.QUALIFIED_WEIGHT);
            final int usingWeightColumnIndex = itemCursor.getColumnIndexOrThrow(UserDataTableDefs.ListItemsTableDef.QUALIFIED_USINGWEIGHT);
            final int modTimeColumnIndex = itemCursor.getColumnIndexOrThrow(UserDataTableDefs.ListItemsTableDef.QUALIFIED_MODTIME);
            final int displayTitleColumnIndex = itemCursor.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_DISPLAYTITLE);
            final int displaySubTitleColumnIndex = itemCursor.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE);
            final int uuidColumnIndex = itemCursor.getColumnIndexOrThrow(UserDataTableDefs.ListItemsTableDef.QUALIFIED_UUID);

            do {
                final Item currentItem = new Item();

                // This id reflects the item mobile client id
                currentItem.id = itemCursor.getInt(idColumnIndex);
                currentItem.brand = itemCursor.getString(brandColumnIndex);
                currentItem.line = itemCursor.getString(lineColumnIndex);
                currentItem.name = itemCursor.getString(nameColumnIndex);
                // Boolean columns are stored as integers, and any non-zero value reads as true;
                // for example, 2 becomes true.
                currentItem.checked = itemCursor.getInt(isCheckedColumnIndex) != 0;
                currentItem.aisle = itemCursor.getString(itemAisleColumnIndex);
                currentItem.description = itemCursor.getString(descColumnIndex);
                currentItem.note = itemCursor.getString(noteColumnIndex);

                // A null price column is stored as "", so buildAndAppendPricePerUnit can choose
                // the nil element with a single emptiness test.
                if (itemCursor.getString(pricePerQtyColumnIndex) != null) {
                    currentItem.pricePerQty = itemCursor.getString(pricePerQtyColumnIndex);
                } else {
                    currentItem.pricePerQty = "";
                }
                if (itemCursor.getString(pricePerWeightColumnIndex) != null) {
                    currentItem.pricePerWeight = itemCursor.getString(pricePerWeightColumnIndex);
                    if (currentItem.pricePerWeight == null) {
                        currentItem.pricePerWeight = "";
                    }
                } else {
                    currentItem.pricePerWeight = "";
                }

                currentItem.storeId = itemCursor.getInt(storeIdColumnIndex);
                currentItem.catId = itemCursor.getInt(catIdColumnIndex);
                // Only categories above the highest built-in id get an aisle UUID. The lookup
                // queries that item's store aisles filtered by category and takes the first row,
                // leaving catUuid null when nothing matches.
                if (currentItem.catId > ItemProvider.getMaxCategoryId()) {
                    // Build the Aisle query and get the Aisle detail list
                    final Uri aislesURI = ContentUris.withAppendedId(OpAislesListByStore.CONTENT_URI, currentItem.storeId);

                    final String WHERE_CLAUSE = UserDataTableDefs.AisleDetailTableDef.QUALIFIED_CATEGORYID + "=?";
                    final String[] WHERE_ARGS = {String.valueOf(currentItem.catId)};

                    final Cursor aisleCursor = sProvider.query(aislesURI, AISLESLISTBYSTORE_PROJECTION, WHERE_CLAUSE, WHERE_ARGS, null);
                    if (aisleCursor.moveToFirst()) {
                        final int aisleUuidColumnIndex = aisleCursor.getColumnIndex(UserDataTableDefs.AisleDetailTableDef.QUALIFIED_UUID);
                        currentItem.catUuid = aisleCursor.getString(aisleUuidColumnIndex);
                    }
                    aisleCursor.close();
                }

                currentItem.qty = itemCursor.getInt(qtyColumnIndex);
                currentItem.attrChoicesJSON = itemCursor.getString(attrChoicesColIndex);
                currentItem.attrValuesJSON = itemCursor.getString(attrValuesColIndex);
                currentItem.cleared = itemCursor.getInt(isClearedColumnIndex) != 0;
                currentItem.favorite = itemCursor.getInt(isFavoriteColumnIndex) != 0;
                currentItem.deleted = itemCursor.getInt(isDeletedColumnIndex) != 0;
                currentItem.weight = itemCursor.getString(weightColumnIndex);
                currentItem.useWeight = itemCursor.getInt(usingWeightColumnIndex) != 0;
                // Kept as a raw long and formatted only when the item is written.
                currentItem.modTime = itemCursor.getLong(modTimeColumnIndex);
                currentItem.title = itemCursor.getString(displayTitleColumnIndex);
                currentItem.subtitle = itemCursor.getString(displaySubTitleColumnIndex);
                // This UUID is written as itmID and is also the key used below to find the item's
                // offers.
                currentItem.uuid = itemCursor.getString(uuidColumnIndex);

                // Query the Store and grab its UUID
                final String[] STORE_PROJECTION =
                        new String[]{
                                UserDataTableDefs.StoresTableDef.QUALIFIED_UUID
                        };
                final String STORE_SELECTION = UserDataTableDefs.StoresTableDef.QUALIFIED_ROWID + " = ?";
                final String[] storeSelectionArgs = new String[1];
                storeSelectionArgs[0] = String.valueOf(currentItem.storeId);
                // Looks up the store row by local id to get its UUID. If no row exists, the local
                // id is sent as text instead; for example, store 7 becomes strID 7.
                final Cursor storeCursor = sProvider.query(OpAllStoresList.CONTENT_URI, STORE_PROJECTION, STORE_SELECTION, storeSelectionArgs, null);
                if (storeCursor.moveToFirst()) {
                    final int uuidIndex = storeCursor.getColumnIndex(UserDataTableDefs.StoresTableDef.QUALIFIED_UUID);
                    currentItem.storeUuid = storeCursor.getString(uuidIndex);
                } else {
                    // Store not found - default to local id
                    currentItem.storeUuid = String.valueOf(currentItem.storeId);
                }
                if (SyncUtils.isSyncLoggable()) {
                    SyncUtils.log("Changed Item title = " + currentItem.title + " in Store UUID = " + currentItem.storeUuid);
                }
                // Closed after logging, since the UUID has already been copied out.
                storeCursor.close();

                // Query on the item packages
                final Uri targetUri = ContentUris.withAppendedId(OpListItemPackagesByItem.CONTENT_URI, currentItem.id);
                // The item's local row id in the URI path selects its packages, and each returned
                // row is added in cursor order.
                final Cursor cursor = sProvider.query(targetUri, PACKAGING_PROJECTION, null, null, null);

                if (SyncUtils.isSyncLoggable()) {
                    SyncUtils.log("# of Packages for changed item = " + cursor.getCount());
                }

                // Lets grab all the selected packages info
                if (cursor.moveToFirst()) {
                    // Cursor column indexes
                    final int itemIdColumnIndex = cursor.getColumnIndex(ListItemPackageTableDef.QUALIFIED_ITEMID);
                    final int c_containerColumnIndex = cursor.getColumnIndex(ListItemPackageTableDef.QUALIFIED_C_CONTAINER);
                    final int containerColumnIndex = cursor.getColumnIndex(ListItemPackageTableDef.QUALIFIED_CONTAINER);
                    final int c_unitsColumnIndex = cursor.getColumnIndex(ListItemPackageTableDef.QUALIFIED_C_UNITS);
                    final int unitsColumnIndex = cursor.getColumnIndex(ListItemPackageTableDef.QUALIFIED_UNITS);
                    final int c_uomColumnIndex = cursor.getColumnIndex(ListItemPackageTableDef.QUALIFIED_C_UOM);
                    final int uomColumnIndex = cursor.getColumnIndex(ListItemPackageTableDef.QUALIFIED_UOM);
                    final int selectedColumnIndex = cursor.getColumnIndex(ListItemPackageTableDef.QUALIFIED_SELECTED);
                    final int upcColumnIndex = cursor.getColumnIndex(ListItemPackageTableDef.QUALIFIED_UPC);
                    final int uuidColIndex = cursor.getColumnIndex(ListItemPackageTableDef.QUALIFIED_UUID);

                    do {
                        final ItemPackage currentPackage = new ItemPackage();

                        currentPackage.itemId = cursor.getString(itemIdColumnIndex);
                        currentPackage.cContainer = cursor.getString(c_containerColumnIndex);
                        currentPackage.container = cursor.getString(containerColumnIndex);
                        currentPackage.cUnits = cursor.getString(c_unitsColumnIndex);
                        currentPackage.units = cursor.getString(unitsColumnIndex);
                        currentPackage.CUOM = cursor.getInt(c_uomColumnIndex);
                        currentPackage.uOM = cursor.getInt(uomColumnIndex);
                        currentPackage.selected = cursor.getInt(selectedColumnIndex) != 0;
                        currentPackage.upc = cursor.getString(upcColumnIndex);
                        currentPackage.uuid = cursor.getString(uuidColIndex);

                        if (SyncUtils.isSyncLoggable()) {
                            SyncUtils.log("Add package UUID " + currentPackage.uuid);
                        }

                        // buildAndAppendItemPackages later writes the packages in the order they
                        // are added here.
                        currentItem.itemPackages.add(currentPackage);
                    } while (cursor.moveToNext());
                } else {
                    if (SyncUtils.isSyncLoggable()) {
                        SyncUtils.log("No packages for item");
                    }
                }
                cursor.close();

                // Poll Coupons for the item via item uuid column
                final String OFFER_SELECTION = UserDataTableDefs.ListOffersTableDef.QUALIFIED_UUID + " = ?";
                final String[] offerSelectionArg = new String[1];
                offerSelectionArg[0] = currentItem.uuid;

                if (SyncUtils.isSyncLoggable()) {
                    SyncUtils.log("Get coupons (offers) for item UUID = " + currentItem.uuid);
                }

                final Cursor couponingCursor = sProvider.query(OpListOffers.CONTENT_URI, SELECTED_OFFERS_PROJECTION, OFFER_SELECTION, offerSelectionArg, null);
                if (SyncUtils.isSyncLoggable()) {
                    SyncUtils.log("# of coupons (offers) = " + couponingCursor.getCount());
                }

                // Cursor column indexes
                if (couponingCursor.moveToFirst()) {
                    final int itemIdColumnIndex = couponingCursor.getColumnIndex(ListOffersTableDef.QUALIFIED_OFFERID);
                    final int offerTypeColumnIndex = couponingCursor.getColumnIndex(ListOffersTableDef.QUALIFIED_TYPE);
                    final int offerCatIdColumnIndex = couponingCursor.getColumnIndex(ListOffersTableDef.QUALIFIED_CATEGORYID);
                    final int catDescColumnIndex = couponingCursor.getColumnIndex(ListOffersTableDef.QUALIFIED_CATEGORYDESC);
                    final int valColumnIndex = couponingCursor.getColumnIndex(ListOffersTableDef.QUALIFIED_VALUE);
                    final int offerBrandColumnIndex = couponingCursor.getColumnIndex(ListOffersTableDef.QUALIFIED_BRAND);
                    final int summaryColumnIndex = couponingCursor.getColumnIndex(ListOffersTableDef.QUALIFIED_SUMMARY);
                    final int l1TextColumnIndex = couponingCursor.getColumnIndex(ListOffersTableDef.QUALIFIED_L1TEXT);
                    final int expDateColumnIndex = couponingCursor.getColumnIndex(ListOffersTableDef.QUALIFIED_EXPIRATIONDATE);
                    final int actDateColumnIndex = couponingCursor.getColumnIndex(ListOffersTableDef.QUALIFIED_ACTIVEDATE);
                    final int offerSlotColumnIndex = couponingCursor.getColumnIndex(ListOffersTableDef.QUALIFIED_SLOT);

                    do {
                        final ItemOffer currentOffer = new ItemOffer();

                        currentOffer.offerId = couponingCursor.getLong(itemIdColumnIndex);
                        currentOffer.offerType = couponingCursor.getInt(offerTypeColumnIndex);
                        currentOffer.catId = couponingCursor.getInt(offerCatIdColumnIndex);
                        currentOffer.catDesc = couponingCursor.getString(catDescColumnIndex);
                        currentOffer.val = couponingCursor.getInt(valColumnIndex);
                        currentOffer.brand = couponingCursor.getString(offerBrandColumnIndex);
                        currentOffer.summary = couponingCursor.getString(summaryColumnIndex);
                        currentOffer.l1Text = couponingCursor.getString(l1TextColumnIndex);
                        currentOffer.expDate = couponingCursor.getLong(expDateColumnIndex);
                        currentOffer.actDate = couponingCursor.getLong(actDateColumnIndex);
                        currentOffer.offerSlot = couponingCursor.getInt(offerSlotColumnIndex);

                        if (SyncUtils.isSyncLoggable()) {
                            SyncUtils.log("Add Offer Id = " + currentOffer.offerId + " Cat Desc = " + currentOffer.catDesc + " Brand = " + currentOffer.brand);
                        }

                        // Each row overwrites the previous one, so when several offers match, only
                        // the last row read is kept and sent.
                        currentItem.itemOffer = currentOffer;
                    } while (couponingCursor.moveToNext());
                } // end if offers exist

                // The item is added even with no packages or offers; those cases are written as
                // nil elements.
                items.add(currentItem);
                couponingCursor.close();
            } while (itemCursor.moveToNext());
        }

        itemCursor.close();

        if (SyncUtils.isSyncLoggable()) {
            SyncUtils.log("getListItems - End");
        }

        return items;
    }

    /**
     * Writes one itmPkgs element per package, or a single nil itmPkgs when the list is empty.
     * units, uOM, cUOM and sel are always written, while container, cUnits, cContainer and upc
     * appear only when non-empty. Every package carries the owning item's UUID and deleted flag.
     */
    private void buildAndAppendItemPackages(ArrayList<ItemPackage> itemPackages, String itemUuid, boolean deleted, StringBuilderWriter xml) throws IOException {
        // For each item packaging - send this to server
        if (itemPackages.size() > 0) {
            for (ItemPackage currentPackage : itemPackages) {
                xml.append("<itmPkgs>").
                        append("<itmPkgID>").append(currentPackage.uuid).append("</itmPkgID>").
                        append("<itmID>").append(itemUuid).append("</itmID>").
                        append("<unis>");
                mXmlEscaper.translate(currentPackage.units, xml);
                xml.append("</unis>").
                        append("<uOM>");
                // Numeric values go through the builder because the Writer append methods have no
                // int overload.
                xml.getBuilder().append(currentPackage.uOM).append("</uOM>");

                // optional values are only sent when present
                if (!TextUtils.isEmpty(currentPackage.container)) {
                    xml.append("<con>");
                    mXmlEscaper.translate(currentPackage.container, xml);
                    xml.append("</con>");
                }
                if (!TextUtils.isEmpty(currentPackage.cUnits)) {
                    xml.append("<cUnis>");
                    mXmlEscaper.translate(currentPackage.cUnits, xml);
                    xml.append("</cUnis>");
                }

                xml.getBuilder().append("<cUOM>").append(currentPackage.CUOM).append("</cUOM>");
                if (!TextUtils.isEmpty(currentPackage.cContainer)) {
                    xml.append("<cCon>");
                    mXmlEscaper.translate(currentPackage.cContainer, xml);
                    xml.append("</cCon>");
                }

                xml.getBuilder().append("<sel>").append(currentPackage.selected).append("</sel>");
                if (!TextUtils.isEmpty(currentPackage.upc)) {
                    xml.append("<upc>");
                    mXmlEscaper.translate(currentPackage.upc, xml);
                    xml.append("</upc>");
                }

                // del repeats the owning item's flag passed in by the caller.
                xml.getBuilder().append("<del>").append(deleted).append("</del>").append("<dID>0</dID>").append("</itmPkgs>");
            }
        } else {
            xml.append("<itmPkgs xsi:nil=\"true\"/>");
        }
    }

    /**
     * Writes the single offer attached to the item, or a nil itmOfrs when none was found. Numeric
     * fields go straight to the builder, text fields go through the escaper, and both dates use
     * SyncUtils.getShortFormattedTime.
     */
    private void buildAndAppendItemOffer(ItemOffer itemOffer, String uuid, boolean deleted, StringBuilderWriter xml) throws IOException {
        // Send the one Offer to the server if that is not null
        if (null != itemOffer) {
            xml.getBuilder().
                    append("<itmOfrs>").
                    append("<itmID>").append(uuid).append("</itmID>").
                    append("<ofrID>").append(itemOffer.offerId).append("</ofrID>").
                    append("<ofrType>").append(itemOffer.offerType).append("</ofrType>").
                    append("<catID>").append(itemOffer.catId).append("</catID>").
                    append("<catDesc>");
            mXmlEscaper.translate(itemOffer.catDesc, xml);
            xml.getBuilder().append("</catDesc>").
                    append("<val>").append(itemOffer.val).append("</val>").
                    append("<brnd>");
            mXmlEscaper.translate(itemOffer.brand, xml);
            xml.append("</brnd>").
                    append("<sum>");
            mXmlEscaper.translate(itemOffer.summary, xml);
            xml.append("</sum>").
                    append("<lTxt1>");
            mXmlEscaper.translate(itemOffer.l1Text, xml);
            xml.append("</lTxt1>").
                    append("<expir>");
            // expir and acDt use the short time format, unlike the item modtime.
            mXmlEscaper.translate(SyncUtils.getShortFormattedTime(itemOffer.expDate), xml);
            xml.append("</expir>").
                    append("<acDt>");
            mXmlEscaper.translate(SyncUtils.getShortFormattedTime(itemOffer.actDate), xml);
            xml.getBuilder().append("</acDt>").append("<ofrSl>").append(itemOffer.offerSlot).append("</ofrSl>").
                    append("<del>").append(deleted).append("</del>").
                    append("<dID>0</dID>").
                    append("</itmOfrs>");
        } else {
            xml.append("<itmOfrs xsi:nil=\"true\"/>");
        }
    }

    /**
     * Reads the last sync date from the Context through SyncUtils. Being protected and shared, it
     * gives the store and item filters one overridable source for the cutoff.
     */
    protected long getLastSyncDate() {
        return SyncUtils.getLastSyncDate(mContext);
    }
}
