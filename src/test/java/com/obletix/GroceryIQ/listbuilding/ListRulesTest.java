/*
 * Checks provider behaviour that the list screens depend on, with queries and updates made
 * directly through the content resolver. addBananasToAList installs the product database and
 * stores one parsed favourite on a new list, giving each test a list item to query or update. The
 * tests cover the enhanced search's separate item and aisle name columns, a caller's sort order,
 * an update with no selection, and the id column mapping for offers.
 */
package com.obletix.GroceryIQ.listbuilding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.ItemParser;
import com.obletix.GroceryIQ.ListsTestSupport;
import com.obletix.mobile.userdata.UserDataOperations.OpEnhancedSearch;
import com.obletix.mobile.userdata.UserDataOperations.OpFavoritesListItemSearch;
import com.obletix.mobile.userdata.UserDataOperations.OpItemsList;
import com.obletix.mobile.userdata.UserDataOperations.OpOffersForListItems;
import com.obletix.mobile.userdata.UserDataTableDefs.AisleNamesTableDef;
import com.obletix.mobile.userdata.UserDataTableDefs.ListItemsTableDef;
import com.obletix.mobile.userdata.UserDataTableDefs.OffersForListItemsTableDef;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the list jobs rest on: the provider's joins. */
@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {
    /**
     * Each call installs the product database and adds a new Weekly list, so it is meant to run
     * once per test.
     */
    private static void addBananasToAList() {
        ListsTestSupport.installProductDb();
        long weekly = ListsTestSupport.addList("Weekly");
        new ItemParser("bananas", RuntimeEnvironment.getApplication()).parse().get(0).addToItemList(
                OpFavoritesListItemSearch.CONTENT_URI, weekly, RuntimeEnvironment.getApplication(),
                (GroceryIQApp)RuntimeEnvironment.getApplication());
    }

    @Test
    public void enhancedSearchTellsTheItemNameFromTheAisleName() {
        addBananasToAList();
        // a catalog item's own name differs from its aisle's
        android.content.ContentValues name = new android.content.ContentValues();
        name.put(ListItemsTableDef.QUALIFIED_NAME, "Cavendish");
        // With no selection, the new name goes to every row the items URI covers, including the
        // bananas item.
        RuntimeEnvironment.getApplication().getContentResolver().update(OpItemsList.CONTENT_URI, name, null, null);

        // the favourites/history search's columns (AncillaryListActivity)
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(OpEnhancedSearch.CONTENT_URI,
                new String[] { ListItemsTableDef.QUALIFIED_ROWID + " as _id", ListItemsTableDef.QUALIFIED_NAME, AisleNamesTableDef.QUALIFIED_NAME },
                "enhancedsearch MATCH ?", new String[] { "bananas" }, null);
        // The MATCH on bananas still finds the row after the rename, and the item name and aisle
        // name come back as distinct columns.
        assertTrue(c.moveToFirst());
        assertEquals("Cavendish", c.getString(c.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_NAME)));
        assertEquals("Produce", c.getString(c.getColumnIndexOrThrow(AisleNamesTableDef.QUALIFIED_NAME)));
        c.close();

        // a caller's sort order goes before the search's own
        c = RuntimeEnvironment.getApplication().getContentResolver().query(OpEnhancedSearch.CONTENT_URI,
                new String[] { ListItemsTableDef.QUALIFIED_NAME }, "enhancedsearch MATCH ?", new String[] { "bananas" },
                ListItemsTableDef.QUALIFIED_NAME);
        // With a sort order passed, the query still runs and returns the single match.
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void aWholeListDescriptionUpdateIsWritten() {
        addBananasToAList();
        android.content.ContentValues description = new android.content.ContentValues();
        description.put(ListItemsTableDef.QUALIFIED_DESCRIPTION, "ripe");
        // Update returns the number of rows changed; 1 means the one list item got the
        // description.
        assertEquals(1, RuntimeEnvironment.getApplication().getContentResolver().update(OpItemsList.CONTENT_URI, description, null, null));
    }

    @Test
    public void offersForListItemsNameTheirOwnIdColumn() {
        String[] projection = { "_id" };
        // applyProjectionMap rewrites the array in place, so the check reads the same element
        // back.
        OpOffersForListItems.applyProjectionMap(projection);
        assertEquals(OffersForListItemsTableDef.QUALIFIED_ROWID + " AS _id", projection[0]);
    }
}
