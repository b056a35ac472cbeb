/*
 * Covers the list of lists and its edit screens: counts of unchecked items, the buttons and menu
 * that start other screens, adding and renaming a list, the list-items-only option, reordering and
 * deleting. Lists and items are written straight through the provider, and listNames() reads the
 * list names back in provider order, so each screen action is checked against stored data. addItem
 * and listNames are package-visible and are used by other tests in this package.
 */
package com.obletix.GroceryIQ.listbuilding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.obletix.GroceryIQ.EmailListActivity;
import com.obletix.GroceryIQ.ListsTestSupport;
import com.obletix.GroceryIQ.MainTabActivity;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences.ePreferenceId;
import com.obletix.mobile.userdata.UserDataOperations.OpCurrentListItemSearch;
import com.obletix.mobile.userdata.UserDataOperations.OpStoresList;
import com.obletix.mobile.userdata.UserDataTableDefs.ListItemsTableDef;
import com.obletix.mobile.userdata.UserDataTableDefs.StoresTableDef;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The list of lists and its edit screens: counts, add, rename, delete, reorder, list items only, e-mail. */
@RunWith(RobolectricTestRunner.class)
public class ListsJobsTest {
    @Before
    public void setUp() {
        ListsTestSupport.installProductDb();
        ListsTestSupport.hostMainTab();
    }

    /** Adds an item to the list through the provider (as item search does), checked if asked. */
    static long addItem(long listId, String title, boolean checked) {
        // The insert carries the list, category, name and title; the checked flag goes in a
        // separate update on the returned row URI.
        ContentValues values = new ContentValues();
        values.put(ListItemsTableDef.QUALIFIED_STOREID, listId);
        values.put(ListItemsTableDef.QUALIFIED_CATEGORYID, 1);
        values.put(ListItemsTableDef.QUALIFIED_NAME, title);
        values.put(ListItemsTableDef.QUALIFIED_DISPLAYTITLE, title);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(OpCurrentListItemSearch.CONTENT_URI, values);
        if (checked) {
            values.clear();
            values.put(ListItemsTableDef.QUALIFIED_CHECKED, 1);
            RuntimeEnvironment.getApplication().getContentResolver().update(uri, values, null, null);
        }
        // Returns the id parsed from the URI the insert gave back.
        return ContentUris.parseId(uri);
    }

    /** Names of the lists in the provider's order (stores by sequence). */
    static List<String> listNames() {
        // With a null sort order the provider decides the ordering, and the reorder and rename
        // assertions rely on it.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(OpStoresList.CONTENT_URI,
                new String[] { StoresTableDef.QUALIFIED_NAME }, null, null, null);
        List<String> names = new ArrayList<String>();
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }

    /**
     * Builds the activity, runs setup and idles, so posted work finishes before the test reads its
     * views.
     */
    private static <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ListsTestSupport.idle();
        return activity;
    }

    @Test
    public void listOfListsCountsOnlyUncheckedItemsAndOpensTheEditScreens() {
        long weekly = ListsTestSupport.addList("Weekly");
        addItem(weekly, "milk", false);
        addItem(weekly, "bread", true);
        // The host builds the lists tab, whose activity is fetched by the tab's enum name.
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        ListsTestSupport.idle();
        ListsActivity lists = (ListsActivity)main.getLocalActivityManager().getActivity(MainTabActivity.TabIdentifier.TAB_LISTS.name());

        ListView listView = lists.getListView();
        String count = null;
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // Rows are matched on adapter item id against the list id, so every other row is
            // skipped.
            if (listView.getAdapter().getItemId(i) == weekly) {
                count = ((TextView)listView.getAdapter().getView(i, null, listView).findViewById(R.id.list_item_count)).getText().toString();
            }
        }
        // Milk is unchecked and bread is checked, giving a count of 1.
        assertEquals("the checked item is not counted", "1", count);

        lists.findViewById(R.id.list_add_button).performClick();
        // Each click only starts an intent, so getNextStartedActivity is read right after each
        // click to pair each intent with its button.
        Intent add = shadowOf(lists).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals(EditListDetailActivity.class.getName(), add.getComponent().getClassName());
        lists.findViewById(R.id.edit_lists_button).performClick();
        assertEquals(EditListsActivity.class.getName(), shadowOf(lists).getNextStartedActivity().getComponent().getClassName());
        // The e-mail menu item is taken from the host's options menu and handed to the lists tab
        // activity.
        lists.onOptionsItemSelected(main.getOptionsMenuItem(R.id.menu_button_email));
        assertEquals(EmailListActivity.class.getName(), shadowOf(lists).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addRenameAndListItemsOnly() throws Exception {
        long weekly = ListsTestSupport.addList("Weekly");
        // ACTION_INSERT with no _id extra opens the detail screen to create a list; the later edit
        // intent passes _id instead.
        EditListDetailActivity add = start(EditListDetailActivity.class,
                new Intent(Intent.ACTION_INSERT).setClass(RuntimeEnvironment.getApplication(), EditListDetailActivity.class));
        ((com.obletix.GroceryIQ.widget.SearchEdit)add.findViewById(R.id.store_name_detail)).setText("Party");
        add.findViewById(R.id.storeAddUpdateButton).performClick();
        // Adding ends by finishing the screen, so the test waits for that before reading names;
        // the new list goes after the existing one.
        ListsTestSupport.waitFor(() -> add.isFinishing());
        assertEquals(java.util.Arrays.asList("Weekly", "Party"), listNames());

        Intent editIntent = new Intent(RuntimeEnvironment.getApplication(), EditListDetailActivity.class).putExtra("_id", weekly);
        EditListDetailActivity edit = start(EditListDetailActivity.class, editIntent);
        ((com.obletix.GroceryIQ.widget.SearchEdit)edit.findViewById(R.id.store_name_detail)).setText("PARTY");
        // PARTY differs from Party only in case, yet a dialog appears, so the duplicate check
        // ignores case.
        edit.findViewById(R.id.storeAddUpdateButton).performClick();
        assertTrue("a second list of the same name is refused", ShadowAlertDialog.getLatestDialog().isShowing());
        ((com.obletix.GroceryIQ.widget.SearchEdit)edit.findViewById(R.id.store_name_detail)).setText("Groceries");
        // After the refused name the same screen accepts a new one, and the renamed list keeps its
        // place ahead of Party.
        edit.findViewById(R.id.storeAddUpdateButton).performClick();
        ListsTestSupport.waitFor(() -> listNames().contains("Groceries"));
        assertEquals(java.util.Arrays.asList("Groceries", "Party"), listNames());

        ((android.widget.CheckBox)edit.findViewById(R.id.list_items_only)).performClick();
        // Clicking the list-items-only box is stored at once, with no button press, as 1 on the
        // list's row.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContentUris.withAppendedId(OpStoresList.CONTENT_URI, weekly),
                new String[] { StoresTableDef.QUALIFIED_STOREITEMSONLY }, null, null, null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
    }

    @Test
    public void reorderAndDeleteLists() {
        long a = ListsTestSupport.addList("A");
        ListsTestSupport.addList("B");
        ListsTestSupport.addList("C");
        GroceryIQPreferences prefs = new GroceryIQPreferences(RuntimeEnvironment.getApplication());
        // A is made the last selected list so that deleting it can be seen to reset that
        // preference to -1.
        prefs.setPreference(ePreferenceId.LAST_SELECTED_LIST, a);
        EditListsActivity edit = start(EditListsActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditListsActivity.class));

        // what ReorderableListView reports when row 0 is dragged onto row 2
        edit.drop(0, 2);
        // Dragging row 0 onto row 2 moves A to the end; dragging row 2 back to row 0 restores A,
        // B, C.
        assertEquals(java.util.Arrays.asList("B", "C", "A"), listNames());
        edit.drop(2, 0);
        assertEquals(java.util.Arrays.asList("A", "B", "C"), listNames());

        ListView listView = edit.getListView();
        // After the restore, row 0 is A; its delete button asks for confirmation before anything
        // is removed.
        listView.getAdapter().getView(0, null, listView).findViewById(R.id.list_delete).performClick();
        AlertDialog warning = (AlertDialog)ShadowAlertDialog.getLatestDialog();
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListsTestSupport.idle();
        assertEquals(java.util.Arrays.asList("B", "C"), listNames());
        assertEquals(-1L, prefs.getPreference(ePreferenceId.LAST_SELECTED_LIST));
        // Two remaining lists plus one spacer row give an adapter count of 3.
        assertEquals("the list shows the lists left and its spacer", 3, listView.getAdapter().getCount());
    }
}
