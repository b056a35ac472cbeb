/*
 * Drives the Lists tab of MainTabActivity under Robolectric, from start to finish. Each test seeds
 * lists and rows through ListsTestSupport and the content resolver, starts the main screen, opens
 * a list by clicking its row, and then acts on the ShoppingListActivity it gets back. Items enter
 * the list the way item search returns them, through onActivityResult between a pause and a
 * resume. Results are checked in the provider, by counting rows that match a selection, and on
 * screen, by building each adapter row view. Screens started from the list are read from the
 * shadow's queue of started intents, which two tests drain first so that only the intent under
 * test remains.
 */
package com.obletix.GroceryIQ.listbuilding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obletix.GroceryIQ.InterstitialViewActivity;
import com.obletix.GroceryIQ.ItemParser;
import com.obletix.GroceryIQ.ListsTestSupport;
import com.obletix.GroceryIQ.MainTabActivity;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.core.ItemRecord;
import com.obletix.GroceryIQ.itemdetails.ItemDetailActivity;
import com.obletix.mobile.couponing.CouponingService;
import com.obletix.mobile.couponing.OffersProviderOperations.OpFeaturedPrograms;
import com.obletix.mobile.couponing.OffersProviderTableDefs.FeaturedProgramsTableDef;
import com.obletix.mobile.productsearch.ItemProvider;
import com.obletix.mobile.userdata.UserDataOperations;
import com.obletix.mobile.userdata.UserDataTableDefs.AisleDetailTableDef;
import com.obletix.mobile.userdata.UserDataTableDefs.AisleNamesTableDef;
import com.obletix.mobile.userdata.UserDataTableDefs.ListItemsTableDef;
import com.obletix.mobile.userdata.UserDataTableDefs.ListOffersTableDef;
import com.obletix.stubs.ads.AdNetwork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShoppingListJobsTest {
    /**
     * Set by startMain. Tests pause and resume it so the tab re-reads rows they changed in the
     * provider behind it.
     */
    private ActivityController<MainTabActivity> mController;
    /**
     * The options menu item for checkout and every started intent are read from this screen, not
     * from the tab's own activity.
     */
    private MainTabActivity mMain;

    /**
     * Runs before each test's addList calls and startMain, so the product data and the tab host
     * exist when the lists load.
     */
    @Before
    public void setUp() {
        ListsTestSupport.installProductDb();
        ListsTestSupport.hostMainTab();
    }

    /**
     * Creates, starts and resumes the main tab screen, then lets queued work run so the Lists tab
     * has loaded the lists already in the provider.
     */
    private void startMain() {
        mController = Robolectric.buildActivity(MainTabActivity.class).setup();
        mMain = mController.get();
        ListsTestSupport.idle();
    }

    /**
     * Returns whatever activity the Lists tab hosts at the moment. That is the list of lists
     * before openList, the ShoppingListActivity after it, and the list of lists again after Back.
     */
    private Activity tabActivity() {
        return mMain.getLocalActivityManager().getActivity(MainTabActivity.TabIdentifier.TAB_LISTS.name());
    }

    /** Taps the list's row in the list of lists, which opens it in the Lists tab. */
    private ShoppingListActivity openList(long listId) {
        ListsActivity lists = (ListsActivity)tabActivity();
        ListView listView = lists.getListView();
        // Scans every row without stopping, so a repeated id would leave the last position. -1
        // stays when nothing matches, and the assertion below then fails.
        int position = -1;
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            if (listView.getAdapter().getItemId(i) == listId) {
                position = i;
            }
        }
        assertTrue("list shown in the list of lists", position >= 0);
        // The click carries the list id; the tab then swaps in that list's screen, which is read
        // back after idle.
        listView.performItemClick(null, position, listId);
        ListsTestSupport.idle();
        return (ShoppingListActivity)tabActivity();
    }

    /**
     * Hands the screen a record chosen in item search, as ItemSearchActivity returns it: the
     * screen is paused while the search runs, gets the result, then resumes.
     */
    private void addChosen(ShoppingListActivity shopping, ItemRecord record) {
        // Pausing first and resuming afterwards gives the result the same paused-then-resumed
        // order that a real return from search would have.
        mController.pause();
        Intent result = new Intent().putExtra("extra.item.record.chosen", record);
        // onActivityResult is protected, so it is called through reflection. It is declared on
        // Activity and dispatched to the screen's own override.
        ReflectionHelpers.callInstanceMethod(Activity.class, shopping, "onActivityResult",
                ClassParameter.from(int.class, 103), ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, result));
        mController.resume();
        ListsTestSupport.idle();
    }

    /**
     * Counts the rows a provider query returns. The selection may be null to count all rows, and
     * args fill its ? placeholders in order.
     */
    private int count(android.net.Uri uri, String selection, String... args) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Builds each adapter row fresh, with no recycled view, and matches only CartItemTextLayout
     * rows by name, ignoring case. Null means no item row has that name.
     */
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

        // The parser turns the typed text into item records; the assertion pins one record, which
        // is handed over as the search result.
        ArrayList<ItemRecord> parsed = new ItemParser("bananas", shopping).parse();
        assertEquals(1, parsed.size());
        addChosen(shopping, parsed.get(0));

        assertEquals("added to the list", 1, count(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI,
                "listitems.storeid = ?", String.valueOf(listId)));
        // The row can appear only after the screen's reload has run, so the test waits for it
        // before asserting.
        ListsTestSupport.waitFor(() -> findRow(shopping, "bananas") != null);
        View row = findRow(shopping, "bananas");
        assertNotNull("item row shown", row);

        ((CheckBox)row.findViewById(com.obletix.GroceryIQ.R.id.itemCheckBox)).performClick();
        ListsTestSupport.idle();
        assertEquals(1, count(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI,
                "listitems.storeid = ? AND listitems.checked = 1", String.valueOf(listId)));

        // Checkout first asks for confirmation. The positive button moves the list's rows into
        // history, which completes later, hence the waitFor on the history count.
        shopping.onOptionsItemSelected(mMain.getOptionsMenuItem(com.obletix.GroceryIQ.R.id.menu_button_checkout));
        AlertDialog confirm = (AlertDialog)ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListsTestSupport.waitFor(() -> count(UserDataOperations.OpHistoryListItemSearch.CONTENT_URI, null) == 1);
        assertEquals(0, count(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI,
                "listitems.storeid = ?", String.valueOf(listId)));
    }

    /** Adds the typed item to the open list, as search hands it back; returns its row id. */
    private long add(ShoppingListActivity shopping, String typed) {
        addChosen(shopping, new ItemParser(typed, shopping).parse().get(0));
        // Finds the new row by display title, ignoring case. If several rows share the title, the
        // first one the provider returns is used.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                UserDataOperations.OpCurrentListItemSearch.CONTENT_URI, new String[] {"_id"},
                ListItemsTableDef.QUALIFIED_DISPLAYTITLE + " = ? COLLATE NOCASE", new String[] {typed}, null);
        assertTrue(typed + " added", c.moveToFirst());
        long id = c.getLong(0);
        c.close();
        return id;
    }

    /**
     * Writes the values to a single list item row by appending its id to the current-list URI.
     */
    private static void update(long itemId, ContentValues values) {
        RuntimeEnvironment.getApplication().getContentResolver().update(
                ContentUris.withAppendedId(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI, itemId), values, null, null);
    }

    /** The category headers the screen shows, top to bottom. */
    private static List<String> headers(ShoppingListActivity shopping) {
        List<String> names = new ArrayList<String>();
        // Reads the adapter's records rather than views, and keeps only category header names, in
        // adapter order.
        for (int i = 0; i < shopping.mAdapter.getCount(); i++) {
            ShoppingListAdapter.CartItemRecord record = (ShoppingListAdapter.CartItemRecord)shopping.mAdapter.getItem(i);
            if (record.mItemType == ShoppingListAdapter.CartItemRecord.CATEGORY_HEADER) {
                names.add(record.mName);
            }
        }
        return names;
    }

    @Test
    public void itemsAreGroupedUnderTheAislesOfTheListsStoreInItsOrder() throws Exception {
        long listId = ListsTestSupport.addList("Weekly");
        startMain();
        ShoppingListActivity shopping = openList(listId);
        // Three items are added; the test expects three headers below, one for each item's
        // category.
        for (String typed : new String[] {"bananas", "milk", "bread"}) {
            add(shopping, typed);
        }

        // the store's own aisle order, turned around as the aisles screen's drag does
        Uri aisles = ContentUris.withAppendedId(UserDataOperations.OpAislesListByStore.CONTENT_URI, listId);
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(aisles,
                new String[] {"_id", AisleNamesTableDef.QUALIFIED_NAME}, null, null, null);
        List<String> order = new ArrayList<String>();
        List<Long> ids = new ArrayList<Long>();
        // Ids and names are collected together in the store's current order, so index i in both
        // lists is the same aisle.
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
            order.add(c.getString(1));
        }
        c.close();
        Collections.reverse(order);
        // Sequence n-1-i reverses the order. With three aisles, the first gets 2, the second 1 and
        // the last 0, matching the reversed name list.
        for (int i = 0; i < ids.size(); i++) {
            ContentValues values = new ContentValues();
            values.put(AisleDetailTableDef.QUALIFIED_SEQUENCE, ids.size() - 1 - i);
            RuntimeEnvironment.getApplication().getContentResolver().update(
                    ContentUris.withAppendedId(aisles, ids.get(i)), values, null, null);
        }
        // The sequences changed in the provider behind the screen, so a pause and resume make it
        // reload with the new order.
        mController.pause().resume();
        ListsTestSupport.idle();

        List<String> shown = headers(shopping);
        assertEquals(3, shown.size());
        // retainAll drops the aisles that have no items but keeps the reversed order, so equality
        // means the shown headers follow the new aisle order.
        List<String> expected = new ArrayList<String>(order);
        expected.retainAll(shown);
        assertEquals(expected, shown);
    }

    @Test
    public void checkoutBarTotalsTheListAndTheCart() throws Exception {
        long listId = ListsTestSupport.addList("Weekly");
        startMain();
        ShoppingListActivity shopping = openList(listId);
        ContentValues values = new ContentValues();
        // Bananas are priced by quantity and left unchecked, so they count toward the list. Apples
        // are priced by weight and checked, so they count toward the cart. The totals are 2 × 125
        // = 250 and 1.5 × 202 = 303, shown as $2.50 and $3.03.
        values.put(ListItemsTableDef.QUALIFIED_QUANTITY, 2);
        values.put(ListItemsTableDef.QUALIFIED_PRICEPERQTY, 125);
        update(add(shopping, "bananas"), values);
        values = new ContentValues();
        values.put(ListItemsTableDef.QUALIFIED_USINGWEIGHT, 1);
        values.put(ListItemsTableDef.QUALIFIED_WEIGHT, "1.5");
        values.put(ListItemsTableDef.QUALIFIED_PRICEPERWEIGHT, 202);
        values.put(ListItemsTableDef.QUALIFIED_CHECKED, 1);
        update(add(shopping, "apples"), values);
        // The prices and flags were written behind the screen, so a pause and resume reload the
        // rows first.
        mController.pause().resume();
        ListsTestSupport.idle();

        CheckoutBar bar = shopping.mAdapter.mCheckoutBar;
        // Binding is called directly so the bar's two texts reflect the reloaded rows before they
        // are read.
        shopping.mAdapter.bindCheckoutBar(bar);
        // 2 x $1.25 still to get; 1.5 lb x $2.02 in the cart
        assertEquals("1 item $2.50", ((TextView)bar.findViewById(R.id.listCount)).getText().toString());
        assertEquals("1 item $3.03", ((TextView)bar.findViewById(R.id.cartCount)).getText().toString());
    }

    @Test
    public void itemMovedToAnotherListInItsDetailsLeavesThisList() throws Exception {
        long home = ListsTestSupport.addList("Home");
        long cabin = ListsTestSupport.addList("Cabin");
        startMain();
        ShoppingListActivity shopping = openList(home);
        long item = add(shopping, "bananas");
        // Takes every intent already started on the main screen, so the next one read comes from
        // the row click below.
        while (shadowOf(mMain).getNextStartedActivity() != null) {
            // earlier starts
        }

        ListView listView = shopping.getListView();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            if (listView.getAdapter().getItemId(i) == item) {
                // Clicking the item's row starts the details screen, whose intent is the next one
                // in the queue.
                listView.performItemClick(null, i, item);
            }
        }
        Intent details = shadowOf(mMain).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), details.getComponent().getClassName());

        // The list stays paused while the details screen runs. That screen is built from the exact
        // intent the list started.
        mController.pause();
        ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class, details).setup().get();
        ListsTestSupport.idle();
        View listsRow = null;
        ListView rows = (ListView)detail.findViewById(R.id.listView1);
        // Looks for the details row whose class is named ListsView and stops at the first one
        // found.
        for (int i = 0; i < rows.getAdapter().getCount() && listsRow == null; i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (row.getClass().getSimpleName().equals("ListsView")) {
                listsRow = row;
            }
        }
        assertNotNull("the list picker", listsRow);
        Spinner spinner = (Spinner)listsRow.findViewById(R.id.spinner);
        int cabinPosition = -1;
        // Finds Cabin's position in the list picker. The last match wins, and -1 stays if Cabin is
        // absent.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if ("Cabin".equals(spinner.getAdapter().getItem(i))) {
                cabinPosition = i;
            }
        }
        // Choosing Cabin moves the item. Finishing details and resuming the list lets it reload
        // without the row.
        spinner.setSelection(cabinPosition);
        ListsTestSupport.idle();
        detail.finish();
        mController.resume();
        ListsTestSupport.idle();

        assertEquals(1, count(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI,
                "listitems.storeid = ?", String.valueOf(cabin)));
        assertEquals(null, findRow(shopping, "bananas"));
        // Back returns the tab to the list of lists, so openList can then open Cabin and find the
        // moved row there.
        shopping.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ListsTestSupport.idle();
        assertNotNull(findRow(openList(cabin), "bananas"));
    }

    @Test
    public void featuredCategoryWithAnAdOpensTheInterstitial() throws Exception {
        long listId = ListsTestSupport.addList("Weekly");
        startMain();
        ShoppingListActivity shopping = openList(listId);
        long item = add(shopping, "bananas");
        // The item's category id is what ties the featured program and the ad to the header shown
        // above the item.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                ContentUris.withAppendedId(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI, item),
                new String[] {ListItemsTableDef.QUALIFIED_CATEGORYID}, null, null, null);
        c.moveToFirst();
        int category = c.getInt(0);
        c.close();

        // what the featured programs load leaves: the program stored, its ad at the network, the ids broadcast
        Bitmap logo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        String logoFile = RuntimeEnvironment.getApplication().getFilesDir() + "/program.png";
        FileOutputStream out = new FileOutputStream(logoFile);
        logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ContentValues program = new ContentValues();
        program.put(FeaturedProgramsTableDef.QUALIFIED_CATEGORYID, category);
        program.put(FeaturedProgramsTableDef.QUALIFIED_OFFERIDS, "501,502");
        program.put(FeaturedProgramsTableDef.QUALIFIED_IMG, logoFile);
        // The program row links the category to offer ids "501,502", which must come back
        // unchanged on the interstitial intent.
        RuntimeEnvironment.getApplication().getContentResolver().insert(OpFeaturedPrograms.CONTENT_URI, program);
        AdNetwork.putInterstitial(category, logo);
        // The completion broadcast names the category id as a string; idle lets the open screen
        // receive it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(CouponingService.ACTION_FEATURED_PROGRAMS_COMPLETE)
                .putExtra(CouponingService.EXTRA_FEATURED_PROGRAM_IDS, String.valueOf(category)));
        ListsTestSupport.idle();
        while (shadowOf(mMain).getNextStartedActivity() != null) {
            // earlier starts
        }

        ListView listView = shopping.getListView();
        // Clicks every category header row, passing a view built for it. The next started intent
        // must then be the interstitial, carrying the category and the program's offer ids.
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            View row = listView.getAdapter().getView(i, null, listView);
            ShoppingListAdapter.CartItemRecord record = (ShoppingListAdapter.CartItemRecord)shopping.mAdapter.getItem(i);
            if (record.mItemType == ShoppingListAdapter.CartItemRecord.CATEGORY_HEADER) {
                listView.performItemClick(row, i, record.mItemRowId);
            }
        }
        Intent interstitial = shadowOf(mMain).getNextStartedActivity();
        assertNotNull(interstitial);
        assertEquals(InterstitialViewActivity.class.getName(), interstitial.getComponent().getClassName());
        assertEquals(category, interstitial.getIntExtra("com.obletix.GroceryIQ.CATEGORY_ID", -1));
        assertEquals("501,502", interstitial.getStringExtra("INTENT_EXTRA_SPONSORED_OFFERS"));
    }

    @Test
    public void offerWithoutASummaryShowsItsBrandOverItsText() throws Exception {
        long listId = ListsTestSupport.addList("Weekly");
        // the list item and list offer a clipped offer leaves when it has no summary (Coupon.addToList)
        ContentValues values = new ContentValues();
        // The item is filed under the default category, with the brand as title and the offer text
        // as subtitle.
        values.put(ListItemsTableDef.QUALIFIED_CATEGORYID, ItemProvider.getDefaultCategoryId());
        values.put(ListItemsTableDef.QUALIFIED_STOREID, listId);
        values.put(ListItemsTableDef.QUALIFIED_DISPLAYTITLE, "Acme");
        values.put(ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE, "Any 2 boxes");
        Uri item = RuntimeEnvironment.getApplication().getContentResolver().insert(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI, values);
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(item, new String[] {ListItemsTableDef.QUALIFIED_UUID}, null, null, null);
        c.moveToFirst();
        ContentValues offer = new ContentValues();
        // The offer row points at the item in two ways: by the id that ends the item's inserted
        // URI, and by the item's uuid read back from the provider.
        offer.put(ListOffersTableDef.QUALIFIED_ROWID, item.getLastPathSegment());
        offer.put(ListOffersTableDef.QUALIFIED_OFFERID, 601);
        offer.put(ListOffersTableDef.QUALIFIED_BRAND, "Acme");
        offer.put(ListOffersTableDef.QUALIFIED_L1TEXT, "Any 2 boxes");
        offer.put(ListOffersTableDef.QUALIFIED_UUID, c.getString(0));
        c.close();
        RuntimeEnvironment.getApplication().getContentResolver().insert(UserDataOperations.OpListOffers.CONTENT_URI, offer);
        // The main screen starts only after seeding, so the list opens with the offer already in
        // place.
        startMain();
        ShoppingListActivity shopping = openList(listId);

        ListView listView = shopping.getListView();
        CartCategoryItemLayout row = null;
        // Keeps the last CartCategoryItemLayout row found, which is the offer row.
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            View v = listView.getAdapter().getView(i, null, listView);
            if (v instanceof CartCategoryItemLayout) {
                row = (CartCategoryItemLayout)v;
            }
        }
        assertNotNull("offer row shown", row);
        // The brand becomes the row's name, and the offer's first text line becomes its
        // description.
        assertEquals("Acme", row.getItemName().toString());
        assertEquals("Any 2 boxes", ((TextView)row.findViewById(R.id.itemDescription)).getText().toString());
    }

    @After
    public void tearDown() {
        AdNetwork.clear();
    }
}
