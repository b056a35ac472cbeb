package com.obletix.GroceryIQ.listbuilding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.obletix.GroceryIQ.HostEmbeddedActivity;
import com.obletix.GroceryIQ.HostPackageManager;
import com.obletix.GroceryIQ.ItemParser;
import com.obletix.GroceryIQ.ListsTestSupport;
import com.obletix.GroceryIQ.MainTabActivity;
import com.obletix.GroceryIQ.core.ItemRecord;
import com.obletix.mobile.userdata.UserDataOperations;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostPackageManager.class, HostEmbeddedActivity.class})
public class ShoppingListJobsTest {
    private ActivityController<MainTabActivity> mController;
    private MainTabActivity mMain;

    @Before
    public void setUp() {
        ListsTestSupport.installProductDb();
        ListsTestSupport.hostMainTab();
    }

    private void startMain() {
        mController = Robolectric.buildActivity(MainTabActivity.class).setup();
        mMain = mController.get();
        ListsTestSupport.idle();
    }

    private Activity tabActivity() {
        return mMain.getLocalActivityManager().getActivity(MainTabActivity.TabIdentifier.TAB_LISTS.name());
    }

    /** Taps the list's row in the list of lists, which opens it in the Lists tab. */
    private ShoppingListActivity openList(long listId) {
        ListsActivity lists = (ListsActivity)tabActivity();
        ListView listView = lists.getListView();
        int position = -1;
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            if (listView.getAdapter().getItemId(i) == listId) {
                position = i;
            }
        }
        assertTrue("list shown in the list of lists", position >= 0);
        listView.performItemClick(null, position, listId);
        ListsTestSupport.idle();
        return (ShoppingListActivity)tabActivity();
    }

    /**
     * Hands the screen a record chosen in item search, as ItemSearchActivity returns it: the
     * screen is paused while the search runs, gets the result, then resumes.
     */
    private void addChosen(ShoppingListActivity shopping, ItemRecord record) {
        mController.pause();
        Intent result = new Intent().putExtra("extra.item.record.chosen", record);
        ReflectionHelpers.callInstanceMethod(Activity.class, shopping, "onActivityResult",
                ClassParameter.from(int.class, 103), ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, result));
        mController.resume();
        ListsTestSupport.idle();
    }

    private int count(android.net.Uri uri, String selection, String... args) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static View findRow(ShoppingListActivity shopping, String name) {
        ListView listView = shopping.getListView();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            View v = listView.getAdapter().getView(i, null, listView);
            if (v instanceof CartItemTextLayout && name.equalsIgnoreCase(String.valueOf(((CartItemTextLayout)v).getItemName()))) {
                return v;
            }
        }
        return null;
    }

    @Test
    public void typedItemIsAddedCheckedAndCheckedOutToHistory() throws Exception {
        long listId = ListsTestSupport.addList("Weekly");
        startMain();
        ShoppingListActivity shopping = openList(listId);

        ArrayList<ItemRecord> parsed = new ItemParser("bananas", shopping).parse();
        assertEquals(1, parsed.size());
        addChosen(shopping, parsed.get(0));

        assertEquals("added to the list", 1, count(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI,
                "listitems.storeid = ?", String.valueOf(listId)));
        ListsTestSupport.waitFor(() -> findRow(shopping, "bananas") != null);
        View row = findRow(shopping, "bananas");
        assertNotNull("item row shown", row);

        ((CheckBox)row.findViewById(com.obletix.GroceryIQ.R.id.itemCheckBox)).performClick();
        ListsTestSupport.idle();
        assertEquals(1, count(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI,
                "listitems.storeid = ? AND listitems.checked = 1", String.valueOf(listId)));

        shopping.onOptionsItemSelected(mMain.getOptionsMenuItem(com.obletix.GroceryIQ.R.id.menu_button_checkout));
        AlertDialog confirm = (AlertDialog)ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListsTestSupport.waitFor(() -> count(UserDataOperations.OpHistoryListItemSearch.CONTENT_URI, null) == 1);
        assertEquals(0, count(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI,
                "listitems.storeid = ?", String.valueOf(listId)));
    }
}
