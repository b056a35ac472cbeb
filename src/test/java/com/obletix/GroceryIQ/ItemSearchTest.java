/*
 * Drives ItemSearchActivity against the installed product database. Typing a name fills the result
 * list. Tapping a row ends the activity with RESULT_OK and a result intent that carries the chosen
 * ItemRecord and the typed term.
 */
package com.obletix.GroceryIQ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.obletix.GroceryIQ.core.ItemRecord;
import com.obletix.mobile.userdata.UserDataOperations;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ItemSearchTest {
    private ItemSearchActivity mActivity;

    @Before
    public void setUp() {
        SearchTestSupport.installProductDb(RuntimeEnvironment.getApplication());
        // The launch intent carries the current list's item-search URI as its data.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemSearchActivity.class)
                .setData(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI);
        // setup() takes the activity through create, start and resume, so its views and list exist
        // before a test types.
        mActivity = Robolectric.buildActivity(ItemSearchActivity.class, intent).setup().get();
    }

    /**
     * Returns the result list once the search started by the new text has settled, judged by the
     * progress view no longer being VISIBLE.
     */
    private ListView typeAndWait(String text) throws Exception {
        final ListView list = mActivity.getListView();
        ((TextView) mActivity.findViewById(R.id.search_criteria)).setText(text);
        final android.view.View progress = mActivity.findViewById(R.id.search_progress);
        SearchTestSupport.waitFor(() -> progress.getVisibility() != android.view.View.VISIBLE);
        return list;
    }

    @Test
    public void typedNameFindsProductsAndTheChosenOneIsReturned() throws Exception {
        ListView list = typeAndWait("milk");
        ListAdapter adapter = list.getAdapter();
        // The failure message reports the row count and the progress view's visibility, which
        // tells an empty result apart from a search still running.
        assertTrue("rows " + adapter.getCount() + " progress " + mActivity.findViewById(R.id.search_progress).getVisibility(), adapter.getCount() > 1);
        ItemRecord first = (ItemRecord) adapter.getItem(0);
        assertTrue(first.getName(), first.getName().toLowerCase().contains("milk"));

        // Row 0 is the record read as first above, so the result extras are compared with it and
        // with the typed term.
        shadowOf(list).performItemClick(0);
        ShadowActivity shadow = shadowOf(mActivity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        ItemRecord chosen = shadow.getResultIntent().getParcelableExtra(ItemSearchActivity.EXTRA_ITEM_CHOSEN);
        assertEquals(first.getName(), chosen.getName());
        assertEquals("milk", shadow.getResultIntent().getStringExtra(ItemSearchActivity.EXTRA_SEARCH_TERM));
    }
}
