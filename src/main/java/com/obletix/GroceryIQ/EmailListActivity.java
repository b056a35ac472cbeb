/*
 * Lets the user pick a store and an item filter, then sends the current list as a plain-text email
 * through a send chooser. onCreate fills a store spinner from a managed cursor of visible stores,
 * preselects the store whose id came in the intent extra, and shows the filter choices as a
 * single-choice list. The send button or the action-bar send item calls sendMailButtonClick, which
 * builds the subject from the selected store's name and calls getBody for the text, then closes
 * the activity. In getBody, a selected store id of 0 means no store limit on the item query.
 */
package com.obletix.GroceryIQ;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import com.obletix.GroceryIQ.app.ActionBarBaseActivity;
import com.obletix.GroceryIQ.app.ActionBarInfo;
import com.obletix.GroceryIQ.core.GroceryIQSimpleCursorAdapter;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences.ePreferenceId;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.UserDataOperations.OpCurrentListItemSearch;
import com.obletix.mobile.userdata.UserDataOperations.OpVisibleStoresList;
import com.obletix.mobile.userdata.UserDataTableDefs.AisleNamesTableDef;
import com.obletix.mobile.userdata.UserDataTableDefs.ListItemsTableDef;
import com.obletix.mobile.userdata.UserDataTableDefs.StoresTableDef;

/**
 * Implements View.OnClickListener so onCreate can register the activity itself on the send button.
 */
public class EmailListActivity extends ActionBarBaseActivity implements View.OnClickListener{
	private StoreSpinnerAdapter mSpinnerAdapter=null;
	private Spinner mStoreSpinner=null;
	/**
	 * Shared by the spinner adapter and sendMailButtonClick, which moves this cursor's position
	 * while it looks up the store name.
	 */
	private Cursor mStoreCursor=null;
	/**
	 * Read as a long and compared with the spinner's item ids, which are the "_id" values of the
	 * store rows.
	 */
	public static final String INTENT_EXTRA_LIST_ID="intent.extra.list.id";
	private ListView mListView;
	/**
	 * Position of the filter row checked at start; 0 checks the first entry of the resource array.
	 */
	private int mCurrentListItem=0;




	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_list_activity);

		// Get stores list
		mStoreCursor = managedQuery(OpVisibleStoresList.CONTENT_URI, STORES_PROJECTION, 
				null, null, null);
		mSpinnerAdapter = new StoreSpinnerAdapter(this, R.layout.email_list_activity_spinner_item, 
				mStoreCursor, STORES_LOGICAL_NAMES, STORES_VIEW_NAMES);
		mSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

		mStoreSpinner = (Spinner)findViewById(R.id.emailStoreSpinner);
		mStoreSpinner.setAdapter(mSpinnerAdapter);


		// A missing extra gives 0, so the loop selects the row whose id is 0 if there is one; if
		// nothing matches, the spinner keeps its default selection.
		long initialListId = getIntent().getLongExtra(INTENT_EXTRA_LIST_ID, Long.valueOf("0"));
		// Find the entry with the right id and select it as the current item
		for(int index=0; index<mSpinnerAdapter.getCount(); ++index) {
			if(mSpinnerAdapter.getItemId(index) == initialListId) {
				mStoreSpinner.setSelection(index);
				break;
			}
		}

		Button continueButton = (Button)findViewById(R.id.send_email_button);
		continueButton.setOnClickListener(this);


		// List View
		mListView = (ListView) findViewById(R.id.selection_list);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.email_spinner_selection, android.R.layout.simple_list_item_checked);
		mListView.setAdapter(adapter);
		// Single-choice mode, together with the initial check below, gives getBody exactly one
		// checked row to read its filter text from.
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setItemChecked(mCurrentListItem, true);


	}


	/**
	 * Builds the body from three flags: anyStore (store id 0), storeItemsOnly (the store's own
	 * flag) and allItems (the filter). For example, store 5 without the flag and "Unchecked" gives
	 * "(storeid = ? OR storeid = ?) AND checked = ?" with {"5","0","0"}, so unchecked rows of
	 * store 5 or of store 0 are listed. With store 0 and "All Items", both selection and args stay
	 * null and every row the search returns is listed.
	 */
	private String getBody(){
		String body ="";
		String selectionParams = null;
		String[] selectionArgs = null;
		long storeId = mStoreSpinner.getSelectedItemId();
		String choice = mListView.getItemAtPosition(mListView.getCheckedItemPosition()).toString();
		boolean storeItemsOnly = false;
		boolean anyStore = false;		
		// The filter is matched by its display text: "All Items" and "Unchecked" are tested, and
		// any other text is treated as checked items.
		boolean allItems = (choice.equals("All Items"))? true: false;

		// Determine storeItemsOnly
		if(storeId == Long.parseLong("0")){
			anyStore =true;
		}
		else{
			// Get storeItems only flag
			String[] projection ={ StoresTableDef.QUALIFIED_STOREITEMSONLY};
			String selection = StoresTableDef.QUALIFIED_ROWID + " = ?";
			String[] selectionArgs2 = { String.valueOf(storeId) };
			// If this cursor is null or has no row, storeItemsOnly stays false; only the value 1
			// sets it.
			Cursor searchCursor = getContentResolver().query(
					OpVisibleStoresList.CONTENT_URI,
					projection, selection, selectionArgs2, null);
			if(searchCursor != null && searchCursor.moveToFirst()){
				storeItemsOnly = (searchCursor.getInt(0) == 1)?true:false;
				searchCursor.close();
			}
		}

		//Limits on store and DB
		if(!anyStore){

			// Determine item type
			if(allItems){
				// Determine if store force to only items in store. 
				if(storeItemsOnly){
					selectionParams=  ListItemsTableDef.QUALIFIED_STOREID+ " = ?";
				}
				else{
					// Without the store's items-only flag, rows whose store id is 0 are listed
					// together with the store's own rows.
					selectionParams= ListItemsTableDef.QUALIFIED_STOREID + " = ? OR " + ListItemsTableDef.QUALIFIED_STOREID + " = ?" 
							;
				}

				// Determine store ids input
				if(storeItemsOnly){
					selectionArgs = new String[]{Long.toString(storeId)};
				}
				else{
					selectionArgs = new String[]{Long.toString(storeId),"0"};

				}

			}
			else{
				if(choice.equals("Unchecked")){
					if(storeItemsOnly){
						selectionParams= ListItemsTableDef.QUALIFIED_STOREID + " = ? AND " + ListItemsTableDef.QUALIFIED_CHECKED + " = ?"
								;

					}
					else{
						selectionParams= "(" + ListItemsTableDef.QUALIFIED_STOREID + " = ? OR " + ListItemsTableDef.QUALIFIED_STOREID + " = ?) AND "
								+ ListItemsTableDef.QUALIFIED_CHECKED + " = ?"
								;

					}


					// Determine store ids input
					if(storeItemsOnly){
						// The args follow the order of the placeholders: store id, then 0 for
						// checked.
						selectionArgs = new String[]{Long.toString(storeId), "0"}; 
					}
					else{
						selectionArgs = new String[]{Long.toString(storeId),"0", "0"};

					}
				}
				else{
					if(storeItemsOnly){
						selectionParams= ListItemsTableDef.QUALIFIED_STOREID+ " = ? AND " + ListItemsTableDef.QUALIFIED_CHECKED + " = ?"
								;

					}
					else{
						selectionParams= "(" + ListItemsTableDef.QUALIFIED_STOREID + " = ? OR " + ListItemsTableDef.QUALIFIED_STOREID + " = ?) AND "
								+ ListItemsTableDef.QUALIFIED_CHECKED + " = ?"
								;
					}

					// Determine store ids input
					if(storeItemsOnly){
						selectionArgs = new String[]{Long.toString(storeId)
								, "1"}; // checked
					}
					else{
						// Store id, store 0, then 1 so that only checked rows match.
						selectionArgs = new String[]{Long.toString(storeId),"0", "1"}; // checked
					}
				}
			}

		}
		else{
			// With no store and "All Items", nothing is set here, so the query runs unfiltered.
			if(!allItems){
				// Only checked or unchecked items
				if(choice.equals("Unchecked")){
					selectionParams= ListItemsTableDef.QUALIFIED_CHECKED + " = ?"
							;
					selectionArgs = new String[]{"0"}; // not checked
				}
				else{
					selectionParams = ListItemsTableDef.QUALIFIED_CHECKED + " = ?"
							;
					selectionArgs = new String[]{"1"}; // checked
				}
			}
		}

		// Besides the item columns, the projection takes the aisle name, so the search URI
		// supplies each row's category name.
		String[] PROJECTION = { ListItemsTableDef.QUALIFIED_DISPLAYTITLE, 
				ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE,
				ListItemsTableDef.QUALIFIED_CATEGORYID, 
				AisleNamesTableDef.QUALIFIED_NAME,
				ListItemsTableDef.QUALIFIED_CHECKED, 
				ListItemsTableDef.QUALIFIED_USINGWEIGHT, 
				ListItemsTableDef.QUALIFIED_WEIGHT, 
				ListItemsTableDef.QUALIFIED_QUANTITY, 
				ListItemsTableDef.QUALIFIED_NOTE };



		String checkedBody="";

		//Get items
		Cursor cursor = getContentResolver().query(OpCurrentListItemSearch.CONTENT_URI, PROJECTION, selectionParams, selectionArgs, null);
		// For an empty result only the closing line is added to the body below.
		if(cursor.moveToFirst()){
			int colTitle = cursor.getColumnIndex(ListItemsTableDef.QUALIFIED_DISPLAYTITLE);
			int colSubTitle = cursor.getColumnIndex(ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE);
			int colCategory = cursor.getColumnIndex(ListItemsTableDef.QUALIFIED_CATEGORYID);
			int colChecked = cursor.getColumnIndex(ListItemsTableDef.QUALIFIED_CHECKED);
			int colUsingWeight = cursor.getColumnIndex(ListItemsTableDef.QUALIFIED_USINGWEIGHT);
			int colWeight = cursor.getColumnIndex(ListItemsTableDef.QUALIFIED_WEIGHT);
			int colQuantity = cursor.getColumnIndex(ListItemsTableDef.QUALIFIED_QUANTITY);
			int colNote = cursor.getColumnIndex(ListItemsTableDef.QUALIFIED_NOTE);

			// A category header is written whenever a row's category id differs from the last one
			// seen in the same buffer. A category that comes back after a different one therefore
			// gets a second header, and the grouping follows the provider's row order, since no
			// sort order is passed.
			int prevCatNonChecked=-1;
			int prevCatChecked=-1;
			do{
				String title = cursor.getString(colTitle);
				String subTitle = cursor.getString(colSubTitle);
				int catId = cursor.getInt(colCategory);
				int colCatName = cursor.getColumnIndex(AisleNamesTableDef.QUALIFIED_NAME);
				String catName = cursor.getString(colCatName);
				boolean isWeight = (cursor.getInt(colUsingWeight) != 0)? true: false;
				String weight = cursor.getString(colWeight);
				int quantity = cursor.getInt(colQuantity);
				String note = cursor.getString(colNote);
				boolean checked = (cursor.getInt(colChecked)==1)?true: false;
				//Store category and body based on checked status
				//Catgory text
				if(allItems){
					if(checked && prevCatChecked!= catId){
						prevCatChecked=catId;
						checkedBody += "\n\n-- "+ catName +" --\n";
					}
					else if(!checked && prevCatNonChecked!= catId){
						prevCatNonChecked=catId;
						body += "\n\n-- "+ catName +" --\n";
					}
				}
				else{
					if(prevCatNonChecked!= catId){
						prevCatNonChecked=catId;
						body += "\n\n-- "+ catName +" --\n";
					}

				}

				// Store item info
				String storeString= (checked)?"[X]":"[ ]";
				storeString += " ";
				//Process weight and quantity
				if(isWeight){
					// The weight is compared as text, so only the exact string "0" leaves it out.
					if(!weight.equals("0")){
						GroceryIQPreferences prefs = GroceryIQApp.getPreferences();

						storeString += ("("+weight+" " + (String)prefs.getPreference(ePreferenceId.WEIGHT_UNIT) +") ");

					}
				}
				else if (quantity>1){
					storeString += ("("+quantity+") ");
				}

				//Store Title
				storeString+=title+"\n";

				//Store sub title
				if(subTitle != null && !subTitle.equals("")){
					storeString+="    "+ subTitle+"\n";
				}
				if(note != null && !note.equals("")){
					storeString+="    "+ note+"\n";
				}


				//Append to body
				if(allItems&&checked){
					checkedBody+=storeString;
				}
				else{
					body+=storeString;
				}

			}while(cursor.moveToNext());
		}
		cursor.close();

		// The checked section comes after all unchecked rows and is added only with "All Items"
		// when at least one checked row exists; the single & evaluates both sides but gives the
		// same result.
		if(checkedBody.length()>0&allItems){
			body+="\n\n == CHECKED ITEMS ==\n"+ checkedBody;
		}
		body+="\nDon't forget to check www.obletix.com before you shop!\n";

		return body;
	}


	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch(viewId) {
		case R.id.send_email_button:			
			sendMailButtonClick();
			// The activity closes right after the chooser is started.
			finish();
			break;
		default:break;
		}
	}

	private void sendMailButtonClick(){
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");

        String title= "My Grocery iQ List";
        // An id of 0 leaves the generic subject without a store name.
        if(mStoreSpinner.getSelectedItemId()!=0){
        	long pos = mStoreSpinner.getSelectedItemId();
            int posId = mStoreCursor.getColumnIndex("_id");
			int posName = mStoreCursor.getColumnIndex(StoresTableDef.QUALIFIED_NAME);
			// Scans the store rows from the first one for a matching _id. If none matches, the
			// loop stops after the last row, storeName stays empty and the subject ends in " for
			// ".
			mStoreCursor.moveToFirst();

			String storeName="";
        	while(true){
        		long id = mStoreCursor.getLong(posId);
				if(id == pos){
					storeName= mStoreCursor.getString(posName);
					break;
				}
				if(!mStoreCursor.moveToNext()){
					break;
				}
			
			}
        	title+= " for "+ storeName;
        }
        
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,title);
        // getBody runs here and reads the spinner and filter selections as they are at click time.
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getBody());
        startActivity(Intent.createChooser(emailIntent, "Send email..."));
        
        //Tracking list emailed
        UserActionTracking.getInstance(getApplicationContext()).trackEvent("ListEmailed");

	}

	/**
	 * Only forwards changeCursor to the superclass, so it adds no behaviour of its own.
	 */
	private  class StoreSpinnerAdapter extends GroceryIQSimpleCursorAdapter
	{
		private StoreSpinnerAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);

		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle the send mail item here
		boolean event_handled = false;
		// When the action bar isn't supported, false is returned and super is not consulted.
		if(isActionBarSupported()) {
			switch(item.getItemId()) {
			case R.id.button_send_mail: 
				sendMailButtonClick();
				finish();
				event_handled = true;
				break;
			default: break;
			}

			if(event_handled==false) {
				event_handled = super.onOptionsItemSelected(item);
			}
		}
		return event_handled;
	}

	@Override
	public ActionBarInfo getActionBarInfo() {
		// The menu resource passed here is expected to contain button_send_mail, which
		// onOptionsItemSelected handles.
		ActionBarInfo actionBarInfo = new ActionBarInfo(getResources().getString(R.string.email_title), true, R.menu.email_list_activity_menu);
		actionBarInfo.activityHeader = R.id.email_title;
		actionBarInfo.activityFooter = R.id.send_email_button;		
		return actionBarInfo;
	}

	// logical column names of the cursor we are interested in, 
	// which gets mapped to the appropriate UI component via a CursorAdapter
	private static final String[] STORES_LOGICAL_NAMES = {
		StoresTableDef.QUALIFIED_NAME
	};  

	// ids of UI components in which we want to place data
	private static final int[] STORES_VIEW_NAMES = {
		android.R.id.text1
	};

	/**
	 * "_id" is needed for the adapter's item ids, which both the preselection loop and getBody's
	 * store id rely on.
	 */
	private static final String[] STORES_PROJECTION = {
		"_id", // required by widget
		StoresTableDef.QUALIFIED_NAME,
		StoresTableDef.QUALIFIED_STOREITEMSONLY,
	}; 


}
