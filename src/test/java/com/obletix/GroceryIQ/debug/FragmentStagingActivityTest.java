/*
 * Checks that FragmentStagingActivity shows the shopping-list fragment for the current list. The
 * test creates the list Weekly, adds bananas to it through ItemParser and addToItemList, builds
 * the activity and idles, then scans every adapter row of android.R.id.list for a
 * CartItemTextLayout whose item name is bananas, ignoring case.
 */
package com.obletix.GroceryIQ.debug;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.ItemParser;
import com.obletix.GroceryIQ.ListsTestSupport;
import com.obletix.GroceryIQ.listbuilding.CartItemTextLayout;
import com.obletix.mobile.userdata.UserDataOperations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FragmentStagingActivityTest {
    @Test
    public void stagesTheShoppingListFragmentShowingTheList() {
        ListsTestSupport.installProductDb();
        long listId = ListsTestSupport.addList("Weekly");
        GroceryIQApp app = (GroceryIQApp)RuntimeEnvironment.getApplication();
        // parse() returns the parsed items; the first one is added to the new list through the
        // current-list search URI.
        new ItemParser("bananas", app).parse().get(0)
                .addToItemList(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI, listId, app, app);

        FragmentStagingActivity activity = Robolectric.buildActivity(FragmentStagingActivity.class).setup().get();
        ListsTestSupport.idle();

        ListView list = activity.findViewById(android.R.id.list);
        boolean shown = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built from the adapter rather than read from the list's children, so rows
            // the list has not laid out still count.
            Object row = list.getAdapter().getView(i, null, list);
            // With |=, shown stays true once any row matches.
            shown |= row instanceof CartItemTextLayout
                    && "bananas".equalsIgnoreCase(String.valueOf(((CartItemTextLayout)row).getItemName()));
        }
        assertEquals("the list's item is shown", true, shown);
    }
}
