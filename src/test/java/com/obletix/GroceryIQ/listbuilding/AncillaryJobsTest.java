/*
 * Tests the favourites and history tabs, which run inside the main tab activity under Robolectric.
 * openTab builds a fresh MainTabActivity, switches its tab host and takes the embedded
 * AncillaryListActivity from the local activity manager. It keeps the host in mMain for later
 * action bar and Home checks. Rows are found by building each adapter view and comparing item
 * names, and deleteRow hands the activity a context-menu item that carries the pressed row's info.
 * Results are checked by counting provider rows for a list, so each job is verified in storage as
 * well as on screen.
 */
package com.obletix.GroceryIQ.listbuilding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.GroceryList;
import com.obletix.GroceryIQ.ItemParser;
import com.obletix.GroceryIQ.ListsTestSupport;
import com.obletix.GroceryIQ.MainTabActivity;
import com.obletix.GroceryIQ.MainTabActivity.TabIdentifier;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences.ePreferenceId;
import com.obletix.mobile.userdata.UserDataOperations.OpCurrentListItemSearch;
import com.obletix.mobile.userdata.UserDataOperations.OpFavoritesListItemSearch;
import com.obletix.mobile.userdata.UserDataOperations.OpHistoryListItemSearch;
import com.obletix.mobile.userdata.UserDataTableDefs.ListItemsTableDef;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Favourites and history: browse, search, add the checked items to their lists, remove, Home. */
@RunWith(RobolectricTestRunner.class)
public class AncillaryJobsTest {
    /**
     * Host of the tab opened last; only openTab sets it, so a test must open a tab before using
     * it.
     */
    private MainTabActivity mMain;

    @Before
    public void setUp() {
        ListsTestSupport.installProductDb();
        ListsTestSupport.hostMainTab();
    }

    private AncillaryListActivity openTab(TabIdentifier tab) {
        // Each call builds a new host, so calling it again replaces mMain.
        mMain = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        ListsTestSupport.idle();
        // The tab index comes from the enum ordinal and the embedded activity is keyed by the enum
        // name, so both must match how the host registers its tabs.
        mMain.getTabHost().setCurrentTab(tab.ordinal());
        ListsTestSupport.idle();
        return (AncillaryListActivity)mMain.getLocalActivityManager().getActivity(tab.name());
    }

    /** Adds a favourite the way item search does (with its search entry). */
    private static void addFavorite(long listId, String text) {
        // Only the first item parsed from the text is added, into the favourites table for the
        // given list.
        new ItemParser(text, RuntimeEnvironment.getApplication()).parse().get(0).addToItemList(
                OpFavoritesListItemSearch.CONTENT_URI, listId, RuntimeEnvironment.getApplication(),
                (GroceryIQApp)RuntimeEnvironment.getApplication());
    }

    /**
     * Matching ignores case and returns null when no row has the name; each candidate is a freshly
     * built view, not a child the ListView holds.
     */
    private static View findRow(ListView listView, String name) {
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            View v = listView.getAdapter().getView(i, null, listView);
            CartItemTextLayout item = (CartItemTextLayout)v.findViewById(R.id.item_layout);
            if (name.equalsIgnoreCase(String.valueOf(item.getItemName()))) {
                return v;
            }
        }
        return null;
    }

    /**
     * Counts the rows the provider returns for the URI, with no projection and an optional
     * selection.
     */
    private static int count(Uri uri, String selection, String... args) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Long-press delete of the row, as the context menu hands it over. */
    private static void deleteRow(Activity screen, ListView listView, String name) {
        // If several rows match, the last one wins, since the loop does not break.
        ContextMenu.ContextMenuInfo pressed = null;
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            View v = listView.getAdapter().getView(i, null, listView);
            if (name.equalsIgnoreCase(String.valueOf(((CartItemTextLayout)v.findViewById(R.id.item_layout)).getItemName()))) {
                // The menu info carries the view, the adapter position and the row id, as a
                // long-press would.
                pressed = new AdapterView.AdapterContextMenuInfo(v, i, listView.getAdapter().getItemId(i));
            }
        }
        final ContextMenu.ContextMenuInfo info = pressed;
        assertNotNull(name + " shown", info);
        // the list draws another row (it scrolls) while the menu is up
        int other = ((AdapterView.AdapterContextMenuInfo)info).position == 0 ? 1 : 0;
        // Row 1 is built when row 0 was pressed, and row 0 otherwise, so the view built last never
        // belongs to the pressed row.
        listView.getAdapter().getView(other, null, listView);
        // Overriding getMenuInfo makes the delete id arrive together with the pressed row's info.
        screen.onContextItemSelected(new RoboMenuItem(AncillaryListActivity.CONTEXT_DELETE_ID) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    @Test
    public void favoritesOfAllListsAreSearchedAddedToTheirListsAndRemoved() throws Exception {
        long weekly = ListsTestSupport.addList("Weekly");
        long party = ListsTestSupport.addList("Party");
        addFavorite(weekly, "bananas");
        addFavorite(party, "zucchini");
        AncillaryListActivity favorites = openTab(TabIdentifier.TAB_FAVORITES);
        assertTrue(favorites instanceof FavoritesListActivity);
        assertEquals("All favourites is highlighted in the list switcher", 0, mMain.getActionBar().getSelectedNavigationIndex());
        ListView listView = favorites.getListView();
        // Two favourites from two different lists both appear, so the tab starts by showing
        // favourites from every list.
        assertEquals(2, listView.getAdapter().getCount());

        // search: the row's aisle header names the aisle, not the item
        favorites.onSearchViewQueryTextChange("bananas");
        ListsTestSupport.idle();
        // The query narrows the adapter to the one matching favourite; clearing it with an empty
        // string brings both rows back for the steps after it.
        assertEquals(1, listView.getAdapter().getCount());
        View found = listView.getAdapter().getView(0, null, listView);
        String aisle = ((TextView)found.findViewById(R.id.category_name)).getText().toString();
        assertTrue(aisle, aisle.length() > 0 && !aisle.equalsIgnoreCase("bananas"));
        favorites.onSearchViewQueryTextChange("");
        ListsTestSupport.idle();

        ((CheckBox)findRow(listView, "bananas").findViewById(R.id.itemCheckBox)).performClick();
        ListsTestSupport.idle();
        // Adds the checked favourite to the list it came from; the count below filters
        // current-list items by Weekly's id.
        favorites.findViewById(R.id.add_selected_to_list_button).performClick();
        ListsTestSupport.idle();
        assertEquals("added to its own list", 1, count(OpCurrentListItemSearch.CONTENT_URI,
                ListItemsTableDef.QUALIFIED_STOREID + " = ?", String.valueOf(weekly)));

        // the list switcher's count of Weekly's favourites is then asked again after a remove
        assertEquals(1, new GroceryList(weekly, favorites).getListItemCount(GroceryList.FAVORITES));
        // Weekly has one favourite before the delete, so a count of zero afterwards shows the
        // removal reaches that list's count.
        deleteRow(favorites, listView, "bananas");
        ListsTestSupport.idle();
        // One favourite is left, the zucchini on Party, in storage and in the adapter alike.
        assertEquals("removed", 1, count(OpFavoritesListItemSearch.CONTENT_URI, null));
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals(0, new GroceryList(weekly, favorites).getListItemCount(GroceryList.FAVORITES));
    }

    @Test
    public void historyItemsAreAddedToTheListAndHomeReturnsToTheListOfLists() throws Exception {
        long weekly = ListsTestSupport.addList("Weekly");
        // The history row is inserted straight through the provider with only a list id, a
        // category and a display title.
        ContentValues values = new ContentValues();
        values.put(ListItemsTableDef.QUALIFIED_STOREID, weekly);
        values.put(ListItemsTableDef.QUALIFIED_CATEGORYID, 1);
        values.put(ListItemsTableDef.QUALIFIED_DISPLAYTITLE, "flour");
        RuntimeEnvironment.getApplication().getContentResolver().insert(OpHistoryListItemSearch.CONTENT_URI, values);
        // The preference that names the last selected history list is set to Weekly before the tab
        // opens, so the row can be found there.
        new GroceryIQPreferences(RuntimeEnvironment.getApplication()).setPreference(ePreferenceId.LAST_SELECTED_HISTORY_LIST, weekly);
        AncillaryListActivity history = openTab(TabIdentifier.TAB_HISTORY);
        ListView listView = history.getListView();

        View row = findRow(listView, "flour");
        assertNotNull(row);
        ((CheckBox)row.findViewById(R.id.itemCheckBox)).performClick();
        ListsTestSupport.idle();
        history.findViewById(R.id.add_selected_to_list_button).performClick();
        // Adding from history first shows a dialog; pressing its positive button confirms it.
        AlertDialog choice = (AlertDialog)ShadowAlertDialog.getLatestDialog();
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListsTestSupport.idle();
        assertEquals(1, count(OpCurrentListItemSearch.CONTENT_URI,
                ListItemsTableDef.QUALIFIED_STOREID + " = ?", String.valueOf(weekly)));

        // Home goes to the host, not to the tab's activity, and has to switch the tab host back to
        // the lists tab.
        mMain.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        ListsTestSupport.idle();
        assertEquals(TabIdentifier.TAB_LISTS.ordinal(), mMain.getTabHost().getCurrentTab());
        assertTrue(mMain.getLocalActivityManager().getActivity(TabIdentifier.TAB_LISTS.name()) instanceof ListsActivity);
    }
}
