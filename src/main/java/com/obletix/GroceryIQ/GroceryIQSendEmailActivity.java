/*
 * Lets the user pick a store and an item filter from two spinners, then builds a plain-text
 * grocery list and hands it to an ACTION_SEND chooser. onCreate fills the store spinner from a
 * managed cursor of visible stores and the item spinner from a string-array resource, and routes
 * three views to onClick. The send branch of onClick builds the subject by finding the selected
 * store's name in mStoreCursor, and takes the body from getBody. getBody queries the current list
 * items, filtered by both spinner choices, and groups them under aisle headings. The spinners and
 * the store cursor are set in onCreate, so onClick and getBody depend on it having run first.
 */
package com.obletix.GroceryIQ;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences.ePreferenceId;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.AisleNamesTableDef;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.ListItemsTableDef;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.StoresTableDef;

/**
 * Activity for allowing a user to select a store and a set of items to be sent as a
 * GroceryIQ List via email.
 *
 */
public class GroceryIQSendEmailActivity extends Activity implements View.OnClickListener
{
    // Used for populating the store spinner
    private static final String[] STORES_LOGICAL_NAMES = {
        StoresTableDef.QUALIFIED_NAME
    };
    /**
     * Pairs index-by-index with STORES_LOGICAL_NAMES, so the store name column is shown in the
     * standard text1 view of the spinner row layout.
     */
    private static final int[] STORES_VIEW_NAMES = {
        android.R.id.text1
    };
    /**
     * "_id" is required by cursor adapters, and its value is what getSelectedItemId returns;
     * onClick and getBody compare that value with 0.
     */
    private static final String[] STORES_PROJECTION = {
        "_id", StoresTableDef.QUALIFIED_NAME, StoresTableDef.QUALIFIED_STOREITEMSONLY
    };


    private StoreSpinnerAdapter mSpinnerAdapter = null;
    private Spinner mStoreSpinner = null;
    private Spinner mItemSpinner = null;
    private Cursor mStoreCursor = null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.send_email_content);


        //Setup logic for the dropdowns and display content
        mStoreCursor = managedQuery(
                            GroceryIQUserDataOperations.OpVisibleStoresList.CONTENT_URI,
                            STORES_PROJECTION,
                            null,
                            null,
                            "CASE " +
                                StoresTableDef.QUALIFIED_NAME +
                            " WHEN 'Any Store' THEN 1 ELSE 100 END, UPPER(" +
                            StoresTableDef.QUALIFIED_NAME + ")");

        // The ORDER BY above gives the row named 'Any Store' the CASE value 1 and every other row
        // 100, so 'Any Store' sorts first and the rest follow by upper-cased name.
        mSpinnerAdapter = new StoreSpinnerAdapter(
                this,
                R.layout.spinner_item_dark,
                mStoreCursor,
                STORES_LOGICAL_NAMES,
                STORES_VIEW_NAMES);
        mSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mStoreSpinner = (Spinner)findViewById(R.id.emailStoreSpinner);
        mStoreSpinner.setAdapter(mSpinnerAdapter);
        // Position 0 is the first sorted row, which is 'Any Store' whenever that row exists.
        mStoreSpinner.setSelection(0);

        mItemSpinner = (Spinner)findViewById(R.id.emailItemSpinner);
        // The entries of this array are compared as text in getBody: "All Items" and "Unchecked"
        // are matched exactly, and any other entry is treated as the checked-items filter.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.email_spinner_selection, 
                R.layout.spinner_item_dark);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mItemSpinner.setAdapter(adapter);
        mItemSpinner.setSelection(0);

        // Watch for button clicks.
        Button button = (Button)findViewById(R.id.send_email_button);
        button.setOnClickListener(this);
        // The two detail views open their spinner's dropdown through performClick in onClick, so
        // tapping the label has the same effect as tapping the spinner.
        findViewById(R.id.emailStoreDetails).setOnClickListener(this);
        findViewById(R.id.emailItemDetails).setOnClickListener(this);


    }

    /**
     * Builds the email text: matching items grouped under "-- aisle --" headings, and, in "All
     * Items" mode only, the checked items collected separately and appended after a "CHECKED
     * ITEMS" banner.
     */
    private String getBody()
    {
        String body = "";
        final String checkedBodyStr =  "\n\n == CHECKED ITEMS ==\n";

        // setup required components of query for getting the correct store and item info.
        long selectedStore = mStoreSpinner.getSelectedItemId();
        String selectedItem = mItemSpinner.getSelectedItem().toString();
        // A selected store id of 0 means no store filter; any other id restricts the rows to that
        // store.
        boolean isStoreItemsOnly = selectedStore != Long.parseLong("0");
        final boolean wantAllItems = selectedItem.equals("All Items");

        // When both stay null, which happens only for "All Items" with no store, the query returns
        // every current list item.
        String search = null;
        String[] searchArgs = null;

        // Setup search criteria
        if( wantAllItems )
        {
            if( isStoreItemsOnly )
            {
                search = ListItemsTableDef.QUALIFIED_STOREID + " = ?";
                searchArgs = new String[] {Long.toString(selectedStore)};
            }
        }
        else if( selectedItem.equals("Unchecked") )
        {
            if(isStoreItemsOnly)
            {
                search = ListItemsTableDef.QUALIFIED_STOREID + " = ? AND " +
                         ListItemsTableDef.QUALIFIED_CHECKED + " = ?";
                // The checked column is matched as the string "0" for unchecked and "1" for
                // checked.
                searchArgs = new String[] {Long.toString(selectedStore), "0"};
            }
            else
            {
                search = ListItemsTableDef.QUALIFIED_CHECKED + " = ?";
                searchArgs = new String[] { "0"};
            }
        }
        else
        {
            if( isStoreItemsOnly)
            {
                search = ListItemsTableDef.QUALIFIED_STOREID + " = ? AND " +
                         ListItemsTableDef.QUALIFIED_CHECKED + " = ?";
                searchArgs = new String[] {Long.toString(selectedStore), "1"};
            }
            else
            {
                // This branch is reached for any item choice other than "All Items" and
                // "Unchecked".
                search = ListItemsTableDef.QUALIFIED_CHECKED + " = ?";
                searchArgs = new String[] { "1"};
            }
        }

        // Setup for query
        final String[] PROJECTION = {
            ListItemsTableDef.QUALIFIED_DISPLAYTITLE,
            ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE,
            ListItemsTableDef.QUALIFIED_CATEGORYID,
            AisleNamesTableDef.QUALIFIED_NAME,
            ListItemsTableDef.QUALIFIED_CHECKED,
            ListItemsTableDef.QUALIFIED_USINGWEIGHT,
            ListItemsTableDef.QUALIFIED_WEIGHT,
            ListItemsTableDef.QUALIFIED_QUANTITY,
            ListItemsTableDef.QUALIFIED_NOTE
        };
        // Sorting by aisle name keeps rows of one aisle next to each other. A heading is written
        // only when the category id changes from the previous row, so unsorted rows would repeat
        // headings.
        String sortBy = AisleNamesTableDef.QUALIFIED_NAME;

        // do search, get cursor
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(GroceryIQUserDataOperations.OpCurrentListItemSearch.CONTENT_URI,
                PROJECTION, search, searchArgs, sortBy);

        // Loop through results and format the data for the email body.
        String checkedBody = "";

        if( cursor.moveToFirst() )
        {
            int columnTitle = cursor.getColumnIndex(ListItemsTableDef.QUALIFIED_DISPLAYTITLE);
            int columnSubTitle = cursor.getColumnIndex(ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE);
            int columnCategory = cursor.getColumnIndex(ListItemsTableDef.QUALIFIED_CATEGORYID);
            int columnChecked = cursor.getColumnIndex(ListItemsTableDef.QUALIFIED_CHECKED);
            int columnUsingWeight = cursor.getColumnIndex(ListItemsTableDef.QUALIFIED_USINGWEIGHT);
            int columnWeight = cursor.getColumnIndex(ListItemsTableDef.QUALIFIED_WEIGHT);
            int columnQuantity = cursor.getColumnIndex(ListItemsTableDef.QUALIFIED_QUANTITY);
            int columnNote = cursor.getColumnIndex(ListItemsTableDef.QUALIFIED_NOTE);


            // Starting at -1, the first row whose category id differs from -1 gets a heading.
            // Checked and unchecked rows keep separate trackers because they are written into
            // separate strings.
            int previousCatNonChecked = -1;
            int previousCatChecked = -1;


            do
            {
                String title = cursor.getString(columnTitle);
                String subTitle = cursor.getString(columnSubTitle);
                int categoryId = cursor.getInt(columnCategory);
                int columnCatName = cursor.getColumnIndex(AisleNamesTableDef.QUALIFIED_NAME);
                String catName = cursor.getString(columnCatName);
                boolean usingWeight = cursor.getInt(columnUsingWeight) != 0;
                String weight = cursor.getString(columnWeight);
                int quantity = cursor.getInt(columnQuantity);
                String note = cursor.getString(columnNote);
                // Only a stored value of exactly 1 counts as checked; any other value is shown as
                // "[ ]".
                boolean checked = cursor.getInt(columnChecked) == 1;

                // We want all items?
                if( wantAllItems )
                {
                    // Handle a checked item
                    if( checked && previousCatChecked != categoryId )
                    {
                        // Example: aisle "Dairy" holding one checked and one unchecked item gets a
                        // "-- Dairy --" heading in both the checked section and the main body.
                        previousCatChecked = categoryId;

                        checkedBody += "\n\n-- " +
                                        catName +
                                        " --\n";
                    }
                    // Handle unchecked item
                    else if( !checked && previousCatNonChecked != categoryId )
                    {
                        previousCatNonChecked = categoryId;

                        body += "\n\n-- " +
                                catName +
                                " --\n";
                    }
                }
                else // Setup category name if this is a new category.
                if( previousCatNonChecked != categoryId )
                {
                    // In filtered mode every row goes into body, so only the non-checked tracker
                    // is used for headings.
                    previousCatNonChecked = categoryId;

                    body += "\n\n-- " +
                            catName +
                            " --\n";
                }


                // Add checked text value.
                String item = (checked ? "[X]" : "[ ]") + " ";

                // Handle weight/quantity
                if( usingWeight)
                {
                    // A weight of "0" adds no weight text. Otherwise the item shows the weight
                    // followed by the unit stored in the app preferences.
                    if( !weight.equals("0") )
                    {
                        GroceryIQApp application = (GroceryIQApp)getApplication();
                        GroceryIQPreferences prefs = application.getPreferences();

                        item += "(" +
                            weight +
                            " " +
                            (String)prefs.getPreference(ePreferenceId.WEIGHT_UNIT) +
                            ") ";
                    }
                }
                else
                {
                    // A quantity of 1 or less is not shown; a quantity of 3 for milk gives "[ ]
                    // (3) Milk".
                    if( quantity > 1)
                    {
                        item += "(" + quantity + ") ";
                    }
                }

                // Add title and subtitle as necessary
                item += title + "\n";
                // Subtitle and note each go on their own line, indented four spaces under the
                // title, and are skipped when null or empty.
                if( subTitle != null && !subTitle.equals("") )
                {
                    item += "    " + subTitle + "\n";
                }
                // Add note as necessary
                if(note != null && !note.equals(""))
                {
                    item += "    " + note + "\n";
                }

                // Add the item to its body
                if( wantAllItems && checked )
                    checkedBody += item;
                else
                    body += item;
            } while( cursor.moveToNext() );
        }

        // Unlike the managed store cursor, this cursor comes straight from the ContentResolver, so
        // it is closed here after the loop.
        cursor.close();

        // The checked section is appended only in "All Items" mode and only if at least one
        // checked item was written.
        if( checkedBody.length() > 0 & wantAllItems )
        {
            // Attach checked body to body if necessary.
            body += checkedBodyStr + checkedBody;
        }

        // Add coupons.com reminder to body before sending
        body += "\nDon't forget to check www.obletix.com before you shop!\n";

        return body;
    }

    /**
     * Handles the two detail views and the send button. Sending builds the subject and body, opens
     * the chooser, records the "ListEmailed" event and closes this activity.
     */
    public void onClick(View v)
    {
        switch( v.getId() )
        {
        case R.id.emailStoreDetails:
            mStoreSpinner.performClick();
            break;
        case R.id.emailItemDetails:
            mItemSpinner.performClick();
            break;
        case R.id.send_email_button:
            Intent emailIntent = new Intent(Intent.ACTION_SEND);

            emailIntent.setType("text/plain");

            String title = "My Grocery iQ List";

            // Was a store selected?  if so, otherwise we will use generic title.
            if( mStoreSpinner.getSelectedItemId() != 0 )
            {
                // The spinner reports the row's _id rather than a name, so the store cursor is
                // scanned row by row for the matching _id to find the store name.
                long pos = mStoreSpinner.getSelectedItemId();
                int idIndex = mStoreCursor.getColumnIndex("_id");
                int nameIndex = mStoreCursor.getColumnIndex(StoresTableDef.QUALIFIED_NAME);
                mStoreCursor.moveToFirst();
                String storeName = "";
                long rowid;

                // Find the store name match
                do
                {
                    rowid = mStoreCursor.getLong(idIndex);

                    if (rowid == pos)
                    {
                        storeName = mStoreCursor.getString(nameIndex);
                        break;
                    }

                } while( mStoreCursor.moveToNext() );

                // Example: selecting a store named "Corner Market" gives the subject "My Grocery
                // iQ List for Corner Market". Id 0 keeps the plain title.
                title += " for " + storeName;
            }

            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);

            // Now add in body content
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getBody());

            // The chooser lets the user pick which installed app receives the ACTION_SEND intent,
            // with subject and body prefilled.
            startActivity(Intent.createChooser(emailIntent, "Send email..."));

            UserActionTracking tracking = UserActionTracking.getInstance( getApplicationContext());
            tracking.trackEvent("ListEmailed");

            // finish runs right after the chooser is started, so the activity is closed rather
            // than being returned to.
            finish();
            break;
        }
    }

    /**
     * A cursor adapter for the store spinner. At construction it reads the column indexes for the
     * store-items-only flag and the row id from the cursor.
     */
    private class StoreSpinnerAdapter extends GroceryIQSimpleCursorAdapter
    {
        private int mStoreItemsOnlyColumnIndex;
        private int mIdColumn;

        private StoreSpinnerAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
            mStoreItemsOnlyColumnIndex = c.getColumnIndex(StoresTableDef.QUALIFIED_STOREITEMSONLY);
            mIdColumn = c.getColumnIndex(StoresTableDef.QUALIFIED_ROWID);
        }

        public void changeCursor(Cursor c)
        {
            // Looks up the store-items-only column again in the new cursor before the base class
            // swaps it in, so the saved index matches the cursor the adapter now uses.
            mStoreItemsOnlyColumnIndex = c.getColumnIndex(StoresTableDef.QUALIFIED_STOREITEMSONLY);

            super.changeCursor(c);
        }
    }
}
