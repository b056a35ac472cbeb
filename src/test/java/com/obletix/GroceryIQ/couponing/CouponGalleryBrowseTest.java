package com.obletix.GroceryIQ.couponing;

import static com.obletix.GroceryIQ.couponing.CouponTestSupport.count;
import static com.obletix.GroceryIQ.couponing.CouponTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.HostGroceryIQApp;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.StartupService;
import com.obletix.mobile.couponing.OffersProviderOperations.OpFeaturedPrograms;
import com.obletix.mobile.couponing.OffersProviderOperations.OpOffersList;
import com.obletix.mobile.couponing.OffersProviderTableDefs.FeaturedProgramsTableDef;
import com.obletix.mobile.userdata.UserDataOperations.OpItemsList;
import com.obletix.mobile.userdata.UserDataOperations.OpOffersForListItems;
import com.obletix.stubs.server.ReplacementServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Finding coupons in the printable gallery: categories (jump to one, or the shopping list's
 * SHOW_CATEGORY), the recommended section and search, on coupons StartupService loaded. The
 * server's printable offers for 02139 by category: Bakery 1003, Beverages 1004, Dairy 1001 1002,
 * Frozen 1008, Pantry 1007.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponGalleryBrowseTest {
    private GroceryIQApp mApp;
    private ReplacementServer mServer;
    private StartupService mService;

    @Before
    public void setUp() throws Exception {
        mApp = (GroceryIQApp) RuntimeEnvironment.getApplication();
        mServer = CouponTestSupport.startForZip(mApp, "02139");
    }

    @After
    public void tearDown() {
        if (mService != null) {
            mService.onUnbind(new Intent(mApp, StartupService.class));
        }
        mServer.stop();
    }

    /** StartupService's coupon steps: offers, their search rows and the featured programs. */
    private void loadCoupons() throws Exception {
        mService = HostGroceryIQApp.host(mApp, StartupService.class);
        waitFor("search rows and featured programs", new Callable<Boolean>() {
            public Boolean call() {
                return count(mApp.getContentResolver(), OpOffersList.CONTENT_URI, "_id", "offers.searchid IS NOT NULL") == 8
                        && count(mApp.getContentResolver(), OpFeaturedPrograms.CONTENT_URI, "_id", null) == 2;
            }
        });
    }

    /** The gallery's menu as its tab host builds it (MainTabActivity.onCreateOptionsMenu). */
    private static Menu menu(CouponGalleryActivity gallery) {
        Menu menu = new PopupMenu(gallery, gallery.getListView()).getMenu();
        gallery.getMenuInflater().inflate(gallery.getActionBarInfo().menuLayout, menu);
        gallery.dispatchCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * The rows a short list shows from its first visible one: category headers by name, pods by
     * offer id.
     */
    private static List<String> rowsFromTop(ListView list) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 200);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof OfferPodView) {
                rows.add(String.valueOf(((OfferPodView) child).getOfferId()));
            } else {
                rows.add(((TextView) child.findViewById(R.id.category_name)).getText().toString());
            }
        }
        return rows;
    }

    /** Jump to category lists the gallery's categories by name and puts the chosen one on top. */
    private static void jumpTo(CouponGalleryActivity gallery, String category) {
        Menu menu = menu(gallery);
        assertTrue(menu.findItem(R.id.menu_button_show_category).isVisible());
        gallery.dispatchOptionsItemSelected(menu.findItem(R.id.menu_button_show_category));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<Object> categories = new ArrayList<Object>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            categories.add(dialog.getListView().getAdapter().getItem(i));
        }
        assertEquals(Arrays.asList("Bakery", "Beverages", "Dairy", "Frozen", "Pantry"), categories);
        shadowOf(dialog).clickOnItem(categories.indexOf(category));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void jumpToCategoryScrollsToTheChosenCategory() throws Exception {
        loadCoupons();
        CouponGalleryActivity gallery = CouponGalleryTest.startGallery(new Intent());
        jumpTo(gallery, "Dairy");
        assertEquals(Arrays.asList("DAIRY", "1001"), rowsFromTop(gallery.getListView()).subList(0, 2));
    }

    /**
     * The shopping list's SHOW_CATEGORY: with a featured program's offers (stored as "1001,1002")
     * the gallery opens at the first of them; with a category name only, at that category.
     */
    @Test
    public void showCategoryOpensTheGalleryAtTheSponsoredOffersOrTheCategory() throws Exception {
        loadCoupons();
        Cursor program = mApp.getContentResolver().query(OpFeaturedPrograms.CONTENT_URI,
                new String[] {FeaturedProgramsTableDef.QUALIFIED_OFFERIDS}, FeaturedProgramsTableDef.QUALIFIED_CATEGORYID + " = 3", null, null);
        assertTrue(program.moveToFirst());
        String sponsored = program.getString(0);
        program.close();

        Intent featured = new Intent(CouponGalleryActivity.ACTION_SHOW_CATEGORY)
                .putExtra(CouponGalleryActivity.INTENT_EXTRA_CATEGORY_NAME, "Dairy")
                .putExtra(CouponGalleryActivity.INTENT_EXTRA_SPONSORED_OFFERS, sponsored);
        CouponGalleryActivity gallery = CouponGalleryTest.startGallery(new Intent(), featured);
        assertEquals("1001", rowsFromTop(gallery.getListView()).get(0));

        Intent category = new Intent(CouponGalleryActivity.ACTION_SHOW_CATEGORY)
                .putExtra(CouponGalleryActivity.INTENT_EXTRA_CATEGORY_NAME, "Frozen");
        gallery = CouponGalleryTest.startGallery(new Intent(), category);
        assertEquals("FROZEN", rowsFromTop(gallery.getListView()).get(0));
    }

    /**
     * A list item's matched offers head the gallery under the recommended header; the category
     * jump counts them (on the laid-out list), and a recommended pod clips its own offer.
     */
    @Test
    public void theListItemsOffersAreRecommendedFirst() throws Exception {
        ContentValues item = new ContentValues();
        item.put("brand", "Meadowvale");
        item.put("name", "Milk");
        item.put("displaytitle", "Milk");
        item.put("categoryid", 3);
        mApp.getContentResolver().insert(OpItemsList.CONTENT_URI, item);
        loadCoupons();
        waitFor("offers matched to the item", new Callable<Boolean>() {
            public Boolean call() {
                return count(mApp.getContentResolver(), OpOffersForListItems.CONTENT_URI, "offersforlistitems.offerid", null) == 2;
            }
        });

        CouponGalleryActivity gallery = CouponGalleryTest.startGallery(new Intent());
        ListView list = gallery.getListView();
        String recommended = mApp.getString(R.string.recommended_coupons_title).toUpperCase();
        assertEquals(Arrays.asList(recommended, "1001", "1002"), rowsFromTop(list).subList(0, 3));
        assertEquals(3 + 11, list.getCount());
        // not in touch mode, the jump selects the header's row
        jumpTo(gallery, "Dairy");
        List<String> rows = rowsFromTop(list);
        assertEquals(3 + 4, list.getSelectedItemPosition());
        assertEquals("DAIRY", rows.get(list.getSelectedItemPosition() - list.getFirstVisiblePosition()));

        CouponGalleryTest.pod(list, 1002).findViewById(R.id.offer_primary_action).performClick();
        assertEquals(1, count(mApp.getContentResolver(), OpOffersList.CONTENT_URI, "_id",
                "offers.offerid = 1002 AND offers.cpn_state = 1"));
        assertEquals(0, count(mApp.getContentResolver(), OpOffersList.CONTENT_URI, "_id",
                "offers.cpn_state = 1 AND offers.offerid != 1002"));
    }

    /** Search through the action bar's search view narrows the gallery; closing it shows all again. */
    @Test
    public void searchShowsTheMatchingCouponsUntilClosed() throws Exception {
        loadCoupons();
        CouponGalleryActivity gallery = CouponGalleryTest.startGallery(new Intent());
        SearchView search = (SearchView) menu(gallery).findItem(R.id.menu_button_search).getActionView();
        search.setIconified(false);
        search.setQuery("coffee", false);
        assertEquals(Arrays.asList("BEVERAGES", "1004"), rowsFromTop(gallery.getListView()));

        // the close button clears the query, then closes the search
        View close = search.findViewById(mApp.getResources().getIdentifier("search_close_btn", "id", "android"));
        close.performClick();
        close.performClick();
        assertTrue(search.isIconified());
        assertEquals(11, gallery.getListView().getCount());
    }
}
