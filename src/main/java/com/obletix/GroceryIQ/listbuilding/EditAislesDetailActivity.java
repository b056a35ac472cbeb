/*
 * Reads the mode and extras in onCreate and, when editing, loads the aisle's current name from the
 * store's aisle URI. onClick checks the trimmed name against the extra's name list, then either
 * inserts the aisle through insertAisle or updates the name, and finishes with RESULT_OK.
 * insertAisle makes three provider calls in order: it inserts the aislenames row, sets that row's
 * category id from the new row id, then inserts the aisledetail row.
 */
package com.obletix.GroceryIQ.listbuilding;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.app.ActionBarBaseActivity;
import com.obletix.GroceryIQ.app.ActionBarInfo;
import com.obletix.mobile.userdata.UserDataOperations;
import com.obletix.mobile.userdata.UserDataTableDefs;

import java.util.ArrayList;

/**
 * Adds an aisle to a store (ACTION_INSERT) or renames one of its aisles (ACTION_EDIT).
 * Extras: the store id, the aisle name id (edit only), and AISLE_LIST, the lower-case names
 * already used in the store. A new aisle gets an aislenames row whose category id is its own row
 * id (as user aisles from list sync do) and an aisledetail row at the end of the store's aisles.
 */
public class EditAislesDetailActivity extends ActionBarBaseActivity implements View.OnClickListener {

	private static final int DIALOG_EMPTY_NAME = 100;
	private static final int DIALOG_DUPLICATE_NAME = 101;

	private boolean mInsert;
	private long mStoreId;
	private long mAisleNameId;
	/**
	 * Stays empty in insert mode, so a non-empty name never matches it and the duplicate check in
	 * onClick always applies.
	 */
	private String mOriginalName = "";
	private ArrayList<String> mAisleNames;
	private EditText mNameEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mInsert = Intent.ACTION_INSERT.equals(getIntent().getAction());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_aisles_detail_activity);

		mStoreId = getIntent().getLongExtra(UserDataTableDefs.AisleDetailTableDef.QUALIFIED_STOREID, 0);
		mAisleNameId = getIntent().getLongExtra(UserDataTableDefs.AisleNamesTableDef.QUALIFIED_ROWID, -1);
		mAisleNames = getIntent().getStringArrayListExtra(AislesActivity.INTENT_EXTRA_AISLELIST);
		if (mAisleNames == null) {
			mAisleNames = new ArrayList<String>();
		}

		mNameEdit = (EditText)findViewById(R.id.aisle_name_detail);
		findViewById(R.id.button_done).setOnClickListener(this);

		if (!mInsert) {
			Cursor cursor = getContentResolver().query(getAisleUri(),
					new String[] { UserDataTableDefs.AisleNamesTableDef.QUALIFIED_NAME }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					mOriginalName = cursor.getString(0);
				}
				cursor.close();
			}
			// Only on a fresh start: after recreation the EditText restores the user's unsaved
			// text itself.
			if (savedInstanceState == null) {
				mNameEdit.setText(mOriginalName);
			}
		}
	}

	private Uri getAisleUri() {
		// The by-store URI with the store id and then the aisle name id appended, e.g. .../5/12
		// for store 5 and aisle name 12.
		Uri storeUri = ContentUris.withAppendedId(UserDataOperations.OpAislesListByStore.CONTENT_URI, mStoreId);
		return ContentUris.withAppendedId(storeUri, mAisleNameId);
	}

	@Override
	public ActionBarInfo getActionBarInfo() {
		return new ActionBarInfo(getString(mInsert ? R.string.add_aisle_caption : R.string.edit_aisle_caption), true);
	}

	@Override
	public void onClick(View v) {
		// The list holds lower-case names, so the lower-cased input is compared. The aisle's own
		// name is exempt in any case, e.g. renaming "Dairy" to "DAIRY" passes the check and is
		// saved because it differs from the original exactly.
		String name = mNameEdit.getText().toString().trim();
		if (name.length() == 0) {
			showDialog(DIALOG_EMPTY_NAME);
		} else if (mAisleNames.contains(name.toLowerCase()) && !name.equalsIgnoreCase(mOriginalName)) {
			showDialog(DIALOG_DUPLICATE_NAME);
		} else {
			// An unchanged name skips the update but still finishes with RESULT_OK.
			if (mInsert) {
				insertAisle(name);
			} else if (!name.equals(mOriginalName)) {
				ContentValues values = new ContentValues();
				values.put("name", name);
				getContentResolver().update(getAisleUri(), values, null, null);
			}
			setResult(RESULT_OK);
			finish();
		}
	}

	private void insertAisle(String name) {
		// the new aisle goes after the store's last aisle
		int sequence = 0;
		Cursor cursor = getContentResolver().query(
				ContentUris.withAppendedId(UserDataOperations.OpAislesListByStore.CONTENT_URI, mStoreId),
				new String[] { UserDataTableDefs.AisleDetailTableDef.QUALIFIED_SEQUENCE }, null, null, null);
		if (cursor != null) {
			for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {
				// The next sequence is one past the largest found, e.g. sequences 0, 1 and 4 give
				// 5; a store with no aisles gives 0.
				sequence = Math.max(sequence, cursor.getInt(0) + 1);
			}
			cursor.close();
		}

		ContentValues values = new ContentValues();
		values.put("name", name);
		Uri aisleNameUri = getContentResolver().insert(UserDataOperations.OpAisleNames.CONTENT_URI, values);
		// The new row id comes from the last path segment of the returned URI, and it is needed
		// before the category id can be set.
		long aisleNameId = ContentUris.parseId(aisleNameUri);

		values.clear();
		values.put("categoryid", aisleNameId);
		getContentResolver().update(aisleNameUri, values, null, null);

		values.clear();
		values.put("storeid", mStoreId);
		values.put("aislenameid", aisleNameId);
		values.put("categoryid", aisleNameId);
		values.put("sequence", sequence);
		getContentResolver().insert(UserDataOperations.OpAisleDetail.CONTENT_URI, values);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_EMPTY_NAME:
		case DIALOG_DUPLICATE_NAME:
			// Both dialogs share one builder and differ only in the message, picked by id.
			return new AlertDialog.Builder(this)
					.setMessage(id == DIALOG_EMPTY_NAME ? R.string.aisle_dialog_empty_msg : R.string.aisle_dialog_duplicate_msg)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		default:
			return super.onCreateDialog(id);
		}
	}
}
