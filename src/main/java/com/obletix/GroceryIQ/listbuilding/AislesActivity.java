/*
 * Lists one store's aisles from a content-provider cursor and lets the user reorder them by drag
 * and drop. A drop renumbers the sequence values of the rows that moved and stamps the store's
 * modification time. Tapping an aisle name opens the edit screen, and the add button or the add
 * menu item opens the insert screen. Each screen receives the lowercase aisle names, and any
 * result from either screen triggers a requery and redraw. Time on screen is measured from
 * onResume to onPause and logged.
 */
package com.obletix.GroceryIQ.listbuilding;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.app.ActionBarBaseListActivity;
import com.obletix.GroceryIQ.app.ActionBarInfo;
import com.obletix.GroceryIQ.widget.ReorderableListView;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.UserDataOperations;
import com.obletix.mobile.userdata.UserDataTableDefs;

import java.util.ArrayList;

public class AislesActivity extends ActionBarBaseListActivity implements
		View.OnClickListener, ReorderableListView.DragListener, ReorderableListView.DropListener {

	/**
	 * Set in onResume and sent as the start time of the ShowedView event in onPause.
	 */
	protected long mStartTime;

	private class AislesAdapter extends BaseAdapter {

		protected class ItemRecord {
			ItemRecord(long id, String name, boolean dummy) {
				mId = id;
				mName = name;
				mStock = true;
				mHidden = false;
				mDummy = dummy;
			}
			public long mId;
			public String mName;
			public boolean mStock;
			public boolean mHidden;
			public boolean mDummy;
		};

		public AislesAdapter(Context context, Cursor cursor) {
			mContext = context;
			mLayoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			initList(cursor);
		}

		/**
		 * Reruns the existing query and rebuilds both lists from it; does nothing before a cursor
		 * is set.
		 */
		public void refreshList() {
			if (mCursor != null) {
				mCursor.requery();
				initList(mCursor);
			}
		}

		public void initList(Cursor cursor) {
			// The old cursor is closed only when it is being replaced, because refreshList passes
			// the same cursor back in.
			if (mCursor != null && mCursor != cursor)
				mCursor.close();
			mCursor = cursor;
			if (mItemList != null)
				mItemList.clear();
			if (mCompleteAisleList != null)
				mCompleteAisleList.clear();
			if (cursor != null) {
				final int idCol = cursor
						.getColumnIndexOrThrow("_id");
				final int nameCol = cursor
						.getColumnIndexOrThrow(UserDataTableDefs.AisleNamesTableDef.QUALIFIED_NAME);
				final int seqCol = cursor
						.getColumnIndexOrThrow(UserDataTableDefs.AisleDetailTableDef.QUALIFIED_SEQUENCE);
				mItemList = new ArrayList<ItemRecord>();
				mCompleteAisleList = new ArrayList<String>();
				for (boolean bNext = cursor.moveToFirst(); bNext; bNext = cursor
						.moveToNext()) {
					String sName = cursor.getString(nameCol);
					// Every aisle name goes into the lowercase list, but only rows with a sequence
					// of zero or more become visible entries, kept in cursor order.
					mCompleteAisleList.add(sName.toLowerCase());
					int seq = cursor.getInt(seqCol);
					if (seq >= 0) {
						long itemId = cursor.getLong(idCol);
						mItemList.add(new ItemRecord(itemId, sName, false));
					}
				}
				// A trailing placeholder with id -1 closes the list, so the count is the visible
				// aisles plus one.
				mItemList.add(new ItemRecord(-1, null, true));
			}
		}

		public int getCount() {
			return mItemList.size();
		}

		public Object getItem(int position) {
			return mItemList.get(position);
		}

		public long getItemId(int position) {
			return mItemList.get(position).mId;
		}

		protected void bindNewItem(ItemRecord item, View view) {
			TextView tv = (TextView) view.findViewById(R.id.aisleName);
			tv.setText(item.mName);
			// The record is attached as the tag so onClick can tell which aisle was tapped.
			tv.setOnClickListener(AislesActivity.this);
			tv.setTag(item);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ItemRecord item = mItemList.get(position);
			// The placeholder is drawn as an invisible 48dp row. View type 1 keeps its recycled
			// views apart from aisle rows, so a non-null convertView here is already a spacer.
			if (item.mDummy) {
				if (convertView == null) {
					View dummyView = new View(AislesActivity.this);
					AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
							AbsListView.LayoutParams.FILL_PARENT,
							(int) TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP, 48,
									getResources().getDisplayMetrics()));
					dummyView.setLayoutParams(lp);
					dummyView.setVisibility(View.INVISIBLE);
					return dummyView;
				}
				return convertView;
			} else {
				View view;
				if (convertView != null)
					view = convertView;
				else {
					view = mLayoutInflater.inflate(R.layout.aisle_list_item, null);
					ImageView iv = (ImageView) view.findViewById(R.id.dragIcon);
					// The drag icon is disabled and made non-clickable once, when a row view is
					// first inflated.
					iv.setEnabled(false);
					iv.setClickable(false);
				}
				bindNewItem(item, view);
				return view;
			}
		}

		@Override
		public boolean isEnabled(int position) {
			// No row can be selected through the list; taps reach the activity through the name
			// TextView's own listener.
			return false;
		}

		@Override
		public int getItemViewType(int position) {
			return mItemList.get(position).mDummy ? 1 : 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Example with rows [A, B, C, D, placeholder]: moving 1 to 3 removes B and reinserts it,
		 * giving [A, C, D, B]. Rows 1 to 3 then get sequences equal to their index (C=1, D=2,
		 * B=3), and rows outside that span keep their stored values.
		 */
		public void moveItem(int src, int dst) {
			if (src == dst)
				return;
			ItemRecord value = mItemList.get(src);
			mItemList.remove(src);
			mItemList.add(dst, value);
			ContentValues values = new ContentValues();
			ContentResolver cr = getContentResolver();
			int first = Math.min(src, dst);
			int last = Math.max(src, dst);
			for (int i = first; i <= last; i++) {
				ItemRecord item = mItemList.get(i);
				values.put(UserDataTableDefs.AisleDetailTableDef.QUALIFIED_SEQUENCE, i);
				Uri aislesUri = ContentUris.withAppendedId(
						UserDataOperations.OpAislesListByStore.CONTENT_URI, mStoreId);
				// Each update targets one aisle within this store, addressed by store id and then
				// aisle id.
				aislesUri = ContentUris.withAppendedId(aislesUri, item.mId);
				cr.update(aislesUri, values, null, null);
			}
			values = new ContentValues();
			Uri uri = ContentUris.withAppendedId(
					UserDataOperations.OpStoresList.CONTENT_URI, mStoreId);
			// The store's modification time is updated once per move, after all sequence writes.
			values.put(UserDataTableDefs.StoresTableDef.QUALIFIED_MODTIME, System.currentTimeMillis());
			cr.update(uri, values, null, null);
			UserActionTracking tracker = UserActionTracking.getInstance(getApplicationContext());
			tracker.trackEvent("AisleReordered");
		}

		protected Cursor mCursor;
		protected Context mContext;
		protected LayoutInflater mLayoutInflater;
		protected ArrayList<ItemRecord> mItemList;
		protected ArrayList<String> mCompleteAisleList;

	}

	/**
	 * Request codes for the edit screen; onActivityResult refreshes the list for both.
	 */
	private final static int ADD_AISLE_REQUEST = 100;
	private final static int EDIT_AISLE_REQUEST = 101;

	public static final String INTENT_EXTRA_AISLELIST = "AISLE_LIST";

	protected AislesAdapter mAislesAdapter = null;

	private long mStoreId;

	/**
	 * Columns that initList reads by name.
	 */
	private final static String[] AISLE_PROJECTION = { 
	    "_id",
	    UserDataTableDefs.AisleNamesTableDef.QUALIFIED_NAME,
	    UserDataTableDefs.AisleDetailTableDef.QUALIFIED_SEQUENCE
    };

	@Override
	public ActionBarInfo getActionBarInfo() {
		mStoreId = getIntent().getLongExtra("StoreId", -1);
		ActionBarInfo ai = new ActionBarInfo(getResources().getString(
				R.string.add_aisle_title), true, R.menu.aisles_activity_menu);
		ai.activityHeader = R.id.header_bar;
		return ai;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mStoreId = getIntent().getLongExtra("StoreId", -1);
		// -1 is the default returned when the StoreId extra is absent.
		if (mStoreId == -1)
			throw new IllegalStateException("Aisle Activity called with invalid store id!");
		setContentView(R.layout.aisles_activity);
		ReorderableListView lv = (ReorderableListView) getListView();
		lv.setDropListener(this);
		lv.setDragListener(this);
		ImageButton addAisleButton = (ImageButton) findViewById(R.id.add_aisle_button);
		addAisleButton.setOnClickListener(this);
		Uri uri = ContentUris.withAppendedId(UserDataOperations.OpAislesListByStore.CONTENT_URI,
		        mStoreId);
		// managedQuery places the cursor under the activity's lifecycle management.
		Cursor cursor = managedQuery(uri, AISLE_PROJECTION, null, null, null);
		mAislesAdapter = new AislesAdapter(this, cursor);
		setListAdapter(mAislesAdapter);
	}

	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.aisleName: {
				AislesAdapter.ItemRecord item = (AislesAdapter.ItemRecord) view
						.getTag();
				// Passes the lowercase names of all other aisles; every entry equal to the tapped
				// name, ignoring case, is left out. If the full list is null, the extra is null
				// too.
				ArrayList<String> modifiedList = null;
				if (mAislesAdapter.mCompleteAisleList != null) {
					final String name = item.mName.toLowerCase();
					modifiedList = new ArrayList<String>();
					for (String aisle : mAislesAdapter.mCompleteAisleList)
						if (!aisle.equals(name))
							modifiedList.add(aisle);
				}
				Intent intent = new Intent(Intent.ACTION_EDIT).setClass(this,
						EditAislesDetailActivity.class).putExtra(
						UserDataTableDefs.AisleDetailTableDef.QUALIFIED_STOREID, mStoreId).putExtra(
						UserDataTableDefs.AisleNamesTableDef.QUALIFIED_ROWID, item.mId).putStringArrayListExtra(INTENT_EXTRA_AISLELIST,
						modifiedList);
				startActivityForResult(intent, EDIT_AISLE_REQUEST);
				break;
			}
			case R.id.add_aisle_button:
				addAisle();
				break;
		}
	}

	private void addAisle() {
		Intent intent = new Intent(Intent.ACTION_INSERT).setClass(this,
				EditAislesDetailActivity.class).putExtra(UserDataTableDefs.AisleDetailTableDef.QUALIFIED_STOREID,
				mStoreId).putStringArrayListExtra(INTENT_EXTRA_AISLELIST,
				mAislesAdapter.mCompleteAisleList);
		startActivityForResult(intent, ADD_AISLE_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case EDIT_AISLE_REQUEST:
		case ADD_AISLE_REQUEST:
			// Refreshes whatever the result code is, including a cancel.
			mAislesAdapter.refreshList();
			getListView().invalidateViews();
			break;
		}
	}

	@Override
	public void drag(int from, int to) {
	}

	public void drop(int from, int to) {
		mAislesAdapter.moveItem(from, to);
		getListView().invalidateViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Trace view finished event
		long now = System.currentTimeMillis();
		UserActionTracking tracker = UserActionTracking.getInstance(this);
		// Reports the visible period as a start and end time pair.
		tracker.trackEvent("ShowedView", tracker.getSessionId(),
		        "Aisles", null, mStartTime, Long.valueOf(now));
	}

	@Override
	protected void onResume() {
		super.onResume();
		mStartTime = System.currentTimeMillis();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		int menuId = item.getItemId();
		switch (menuId) {
		// The add menu item does the same thing as the add button; every other item goes to the
		// superclass.
		case R.id.menu_button_add:
			addAisle();
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}
}
