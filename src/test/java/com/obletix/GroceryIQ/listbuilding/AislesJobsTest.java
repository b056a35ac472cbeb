/*
 * Exercises a list's aisle screens and the e-mail screen against the provider under Robolectric.
 * Each test starts from the product database and one new list; its id, kept in mList, goes to
 * every screen as the StoreId extra. aisles() reads the list's aisles back through the
 * aisles-by-store query and keeps only those with a non-negative sequence. So the reorder, add,
 * rename and hide steps are each checked against stored order, not against the screen. The e-mail
 * test checks the chooser and send intents that the screen starts.
 */
package com.obletix.GroceryIQ.listbuilding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.obletix.GroceryIQ.EmailListActivity;
import com.obletix.GroceryIQ.ListsTestSupport;
import com.obletix.GroceryIQ.R;
import com.obletix.mobile.userdata.UserDataOperations.OpAislesListByStore;
import com.obletix.mobile.userdata.UserDataTableDefs.AisleDetailTableDef;
import com.obletix.mobile.userdata.UserDataTableDefs.AisleNamesTableDef;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A list's aisles (order, add, rename, hide) and e-mailing a list. */
@RunWith(RobolectricTestRunner.class)
public class AislesJobsTest {
    /**
     * Id of the list made in setUp; both the aisle query URI and the StoreId extra carry it.
     */
    private long mList;

    @Before
    public void setUp() {
        ListsTestSupport.installProductDb();
        mList = ListsTestSupport.addList("Weekly");
    }

    /** The shown aisles of the list in their order (hidden ones have sequence -1). */
    private List<String> aisles() {
        // Appending the list id to the aisles-by-store URI limits the query to that list, and
        // aisles() keeps the rows in the order the provider returns them.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                ContentUris.withAppendedId(OpAislesListByStore.CONTENT_URI, mList),
                new String[] { AisleNamesTableDef.QUALIFIED_NAME, AisleDetailTableDef.QUALIFIED_SEQUENCE }, null, null, null);
        List<String> names = new ArrayList<String>();
        while (c.moveToNext()) {
            // Rows with a negative sequence are skipped, so a hidden aisle drops out and later
            // indexes shift down by one.
            if (c.getInt(c.getColumnIndexOrThrow(AisleDetailTableDef.QUALIFIED_SEQUENCE)) >= 0) {
                names.add(c.getString(c.getColumnIndexOrThrow(AisleNamesTableDef.QUALIFIED_NAME)));
            }
        }
        c.close();
        return names;
    }

    private Intent forList(Class<?> screen) {
        // Screens get both the list id and its display name; StoreName is always Weekly here, to
        // match setUp.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("StoreId", mList).putExtra("StoreName", "Weekly");
    }

    @Test
    public void aislesAreReorderedAddedRenamedAndHidden() throws Exception {
        List<String> before = aisles();
        AislesActivity screen = Robolectric.buildActivity(AislesActivity.class, forList(AislesActivity.class)).setup().get();
        // drop(0, 2) is what dragging the first aisle onto the third reports: the first aisle
        // moves to index 2 and the old second becomes first, so [a, b, c] turns into [b, c, a].
        screen.drop(0, 2);
        List<String> moved = aisles();
        assertEquals(before.get(0), moved.get(2));
        assertEquals(before.get(1), moved.get(0));

        screen.findViewById(R.id.add_aisle_button).performClick();
        // The add button starts the detail screen rather than adding an aisle itself, so the
        // started intent is built into that activity here.
        Intent add = shadowOf(screen).getNextStartedActivity();
        EditAislesDetailActivity detail = Robolectric.buildActivity(EditAislesDetailActivity.class, add).setup().get();
        ((EditText)detail.findViewById(R.id.aisle_name_detail)).setText("Party Goods");
        detail.findViewById(R.id.button_done).performClick();
        assertTrue(detail.isFinishing());
        // A new aisle is appended after the aisles already shown.
        assertEquals("Party Goods", aisles().get(aisles().size() - 1));

        ListView listView = screen.getListView();
        // getCount() - 2 plus one, used below, is the adapter's final position, which is the row
        // opened for editing.
        int last = listView.getAdapter().getCount() - 2;
        // Delivering the result that the detail screen returns lets AislesActivity reload its
        // aisles before a row view is built.
        screen.onActivityResult(100, android.app.Activity.RESULT_OK, null);
        // Row views are built straight from the adapter, so they exist whether or not the ListView
        // has laid them out.
        listView.getAdapter().getView(last + 1, null, listView).findViewById(R.id.aisleName).performClick();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        detail = Robolectric.buildActivity(EditAislesDetailActivity.class, edit).setup().get();
        ((EditText)detail.findViewById(R.id.aisle_name_detail)).setText("Party");
        detail.findViewById(R.id.button_done).performClick();
        assertTrue(aisles().contains("Party"));

        HideAislesActivity hide = Robolectric.buildActivity(HideAislesActivity.class, forList(HideAislesActivity.class)).setup().get();
        ListView hideList = hide.getListView();
        String hidden = null;
        // The loop stops once hidden is set on the first pass, so only one aisle's checkbox is
        // clicked.
        for (int i = 0; i < hideList.getAdapter().getCount() && hidden == null; i++) {
            android.view.View row = hideList.getAdapter().getView(i, null, hideList);
            hidden = ((android.widget.TextView)row.findViewById(R.id.aisleName)).getText().toString();
            ((CheckBox)row.findViewById(R.id.hideAisle)).performClick();
        }
        final String gone = hidden;
        // Rather than asserting at once, the test polls until the clicked aisle no longer appears
        // in the stored order.
        ListsTestSupport.waitFor(() -> !aisles().contains(gone));
        List<String> shown = aisles();
        // Equal to the count after the reorder: one aisle added and one hidden leave the shown
        // total unchanged.
        assertEquals(moved.size(), shown.size());
    }

    @Test
    public void emailSendsTheListThroughTheChooser() {
        // Uses the item helper from ListsJobsTest so the e-mailed body has an item to contain.
        ListsJobsTest.addItem(mList, "milk", false);
        EmailListActivity email = Robolectric.buildActivity(EmailListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EmailListActivity.class).putExtra("intent.extra.list.id", mList)).setup().get();
        email.findViewById(R.id.send_email_button).performClick();
        // The button starts a chooser that wraps the send intent, so the send intent is read from
        // the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(email).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The subject is a fixed phrase followed by the list name.
        assertEquals("My Grocery iQ List for Weekly", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("milk"));
    }
}
