/*
 * Checks that a branded list item's details show the offers of its brand. The test starts the
 * replacement server, stores zip 02139 with the prompt answered, hosts MainTabActivity so that the
 * startup run loads the coupons, and waits until all 8 offers carry a search id. It then inserts a
 * Meadowvale Dairy item into a new list, opens ItemDetailActivity for that row, finds the
 * OffersView among the detail rows, and collects the offer ids from the Gallery in its carousel in
 * adapter order.
 */
package com.obletix.GroceryIQ.itemdetails;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.widget.Gallery;
import android.widget.ListView;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.ListsTestSupport;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.TestServer;
import com.obletix.GroceryIQ.core.OfferItemRecord;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences.ePreferenceId;
import com.obletix.GroceryIQ.widget.OfferCarouselView;
import com.obletix.mobile.couponing.OffersProviderOperations.OpOffersList;
import com.obletix.mobile.userdata.UserDataOperations.OpCurrentListItemSearch;
import com.obletix.mobile.userdata.UserDataOperations.OpItemsList;
import com.obletix.stubs.server.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The offers row of a branded list item's details, from the coupons the startup run loaded. */
@RunWith(RobolectricTestRunner.class)
public class ItemDetailOffersTest {
    @Test
    public void aBrandedItemShowsTheOffersOfItsBrand() throws Exception {
        final GroceryIQApp app = (GroceryIQApp) RuntimeEnvironment.getApplication();
        // Stopped in the finally block, so a failed assertion does not leave the server running.
        ReplacementServer server = TestServer.start(app);
        try {
            ListsTestSupport.installProductDb();
            GroceryIQPreferences prefs = GroceryIQApp.getPreferences();
            prefs.setPreference(ePreferenceId.ASKED_TO_USE_LOCATION, true);
            prefs.setPreference(ePreferenceId.USE_DEVICE_LOCATION, false);
            prefs.setPreference(ePreferenceId.ZIP_LOCATION, "02139");
            // the startup run loads the coupons and their search rows
            ListsTestSupport.hostMainTab();
            // Polls until every one of the 8 stored offers has a search id, so the startup load is
            // complete before the item is added.
            ListsTestSupport.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    Cursor c = app.getContentResolver().query(OpOffersList.CONTENT_URI, new String[] {"_id"},
                            "offers.searchid IS NOT NULL", null, null);
                    int n = c.getCount();
                    c.close();
                    return n == 8;
                }
            });

            long listId = ListsTestSupport.addList("Weekly");
            ContentValues item = new ContentValues();
            item.put("brand", "Meadowvale");
            item.put("name", "Meadowvale Milk");
            item.put("displaytitle", "Meadowvale Milk");
            item.put("categoryid", 3);   // Dairy
            item.put("storeid", listId);
            // The new row's id comes from the insert URI's last segment; the detail screen
            // receives it as _ID, with the current-list search URI as its data.
            long rowId = Long.parseLong(app.getContentResolver().insert(OpItemsList.CONTENT_URI, item).getLastPathSegment());

            Intent intent = new Intent(app, ItemDetailActivity.class).putExtra(BaseColumns._ID, rowId)
                    .setData(OpCurrentListItemSearch.CONTENT_URI);
            ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
            ListsTestSupport.idle();
            ListView rows = (ListView) detail.findViewById(R.id.listView1);
            OffersView offers = null;
            // Looks only at the rows the list has attached and stops at the first OffersView.
            for (int i = 0; i < rows.getChildCount() && offers == null; i++) {
                if (rows.getChildAt(i) instanceof OffersView) {
                    offers = (OffersView) rows.getChildAt(i);
                }
            }
            // The carousel is the OffersView's last child, and the Gallery is the carousel's child
            // at index 1.
            Gallery carousel = (Gallery) ((OfferCarouselView) offers.getChildAt(offers.getChildCount() - 1)).getChildAt(1);
            List<String> shown = new ArrayList<String>();
            for (int i = 0; i < carousel.getAdapter().getCount(); i++) {
                // Each adapter item is an OfferItemRecord; its offer id is added in adapter order.
                shown.add(((OfferItemRecord) carousel.getAdapter().getItem(i)).getOfferId());
            }
            // the brand's printable offers in its category (1001 print, 1002 print and card)
            assertEquals("[1001, 1002]", shown.toString());
        } finally {
            server.stop();
        }
    }
}
