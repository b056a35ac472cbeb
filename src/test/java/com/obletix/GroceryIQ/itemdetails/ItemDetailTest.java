/*
 * Drives the item-detail screen for one list item under Robolectric. A product goes onto a new
 * list, the screen opens on that row's id, and the test finds each kind of detail row in the
 * ListView. It checks what each row shows, then edits the quantity, the description and an
 * attribute. row() finds a row by its view class and scrolls when the row is off screen.
 * typeIntoDialog() answers the latest text dialog, and stored() reads one column back from the
 * provider, so each edit is checked on screen and in storage. row() reads mList, so it must not
 * run before the screen is built.
 */
package com.obletix.GroceryIQ.itemdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.GroceryList;
import com.obletix.GroceryIQ.ListsTestSupport;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.core.ItemRecord;
import com.obletix.mobile.userdata.UserDataOperations.OpCurrentListItemSearch;
import com.obletix.mobile.userdata.UserDataTableDefs.ListItemsTableDef;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Item details of a list item: its rows shown, and edits made in them saved to the list row. */
@RunWith(RobolectricTestRunner.class)
public class ItemDetailTest {
    /**
     * Set from the activity's view tree once setup has run; row() reads it, so it stays null until
     * then.
     */
    private ListView mList;

    /** The row the screen shows for a handler of the given kind. */
    private DetailView row(Class<? extends DetailView> kind) {
        // First pass looks only at the children the ListView has laid out right now, which finds
        // any row already on screen.
        for (int i = 0; i < mList.getChildCount(); i++) {
            if (kind.isInstance(mList.getChildAt(i))) {
                return (DetailView) mList.getChildAt(i);
            }
        }
        // below the visible rows: scroll to it as the user would
        for (int i = 0; i < mList.getAdapter().getCount(); i++) {
            // Selecting each adapter position in turn, then laying out again, makes the ListView
            // create children around that position, so a row that was never inflated gets a view
            // to match.
            mList.setSelection(i);
            ListsTestSupport.idle();
            // Layout is forced at the list's current size because setSelection alone does not add
            // children until a layout pass runs.
            mList.layout(0, 0, mList.getWidth(), mList.getHeight());
            for (int j = 0; j < mList.getChildCount(); j++) {
                if (kind.isInstance(mList.getChildAt(j))) {
                    return (DetailView) mList.getChildAt(j);
                }
            }
        }
        // Reached only when no adapter position produced a view of that class.
        throw new AssertionError("no row " + kind.getSimpleName());
    }

    private static void typeIntoDialog(String text) {
        // Takes whichever dialog the shadow saw last, so it must run straight after the click that
        // opens the text dialog; the text goes into the activity's static mTextDialogView rather
        // than a view looked up in the dialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) ItemDetailActivity.mTextDialogView.findViewById(R.id.edit_text_view)).setText(text);
        // Pressing OK and then idling lets the save and any queued refresh run before the caller
        // asserts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListsTestSupport.idle();
    }

    private static String stored(Uri row, String column) {
        // With a one-column projection the value is always at index 0; the row is assumed to
        // exist, since moveToFirst's result is not checked.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(row, new String[] { column }, null, null, null);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    @Test
    public void listItemRowsAreShownAndEditsAreSavedToTheList() throws Exception {
        // The product database and the main tab host are set up before the list is made, and the
        // list is then recorded as last selected so the list spinner can show Weekly.
        ListsTestSupport.installProductDb();
        ListsTestSupport.hostMainTab();
        GroceryIQApp app = (GroceryIQApp) RuntimeEnvironment.getApplication();
        long listId = ListsTestSupport.addList("Weekly");
        GroceryList.setLastSelectedList(1, listId, app);
        // Milk (product 6) has the attribute Fat and one package.
        Uri added = new ItemRecord(6L).addToItemList(OpCurrentListItemSearch.CONTENT_URI, listId, app, app);
        // The insert returns the new row's URI, and its last segment is the row id, used both for
        // the intent extra and for the URI that stored() reads.
        long rowId = Long.parseLong(added.getLastPathSegment());
        Uri row = ContentUris.withAppendedId(OpCurrentListItemSearch.CONTENT_URI, rowId);

        // The row id travels as the _ID extra, and the data URI names the current-list table the
        // row belongs to.
        Intent intent = new Intent(app, ItemDetailActivity.class).putExtra(BaseColumns._ID, rowId)
                .setData(OpCurrentListItemSearch.CONTENT_URI);
        ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
        ListsTestSupport.idle();
        mList = (ListView) detail.findViewById(R.id.listView1);

        assertEquals("Milk", ((TextView) row(ProductView.class).findViewById(R.id.item_name)).getText().toString());
        assertEquals("Fat", ((TextView) row(AttributeView.class).findViewById(R.id.label)).getText().toString());
        assertEquals("Weekly", ((Spinner) row(ListsView.class).findViewById(R.id.spinner)).getSelectedItem().toString());
        assertTrue(((Spinner) row(PackagingView.class).findViewById(R.id.spinner)).getCount() > 0);
        // Aisle and price rows only have to exist; row() throws if either one is missing.
        row(AisleView.class);
        row(PriceView.class);

        // Tapping the quantity text opens the text dialog, which typeIntoDialog then fills with 3.
        row(QuantityView.class).findViewById(R.id.quantity_weight).performClick();
        typeIntoDialog("3");
        assertEquals("3", stored(row, ListItemsTableDef.QUALIFIED_QUANTITY));
        // Reading the row again after the save shows the screen bound the row to the stored value.
        assertEquals("3", ((TextView) row(QuantityView.class).findViewById(R.id.quantity_weight)).getText().toString());

        row(DescriptionView.class).findViewById(R.id.description).performClick();
        typeIntoDialog("For the pancakes");
        assertEquals("For the pancakes", stored(row, ListItemsTableDef.QUALIFIED_DESCRIPTION));

        // The attribute spinner is searched by label, not by a fixed position; if no entry reads
        // Skim, nothing is selected.
        Spinner fat = (Spinner) row(AttributeView.class).findViewById(R.id.spinner);
        for (int i = 0; i < fat.getCount(); i++) {
            if ("Skim".equals(fat.getItemAtPosition(i))) {
                fat.setSelection(i);
            }
        }
        ListsTestSupport.idle();
        // The attribute values column can hold more than the chosen value, so only containment is
        // checked; the stored text doubles as the failure message.
        assertTrue(stored(row, ListItemsTableDef.QUALIFIED_ATTRVALUES), stored(row, ListItemsTableDef.QUALIFIED_ATTRVALUES).contains("Skim"));
    }
}
