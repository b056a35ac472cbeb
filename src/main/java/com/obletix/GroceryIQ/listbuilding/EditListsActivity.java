/*
 * Shows the user's shopping lists so they can be reordered, deleted or opened for editing. A
 * managed cursor over PROJECTION feeds EditListsAdapter, which adds one invisible spacer row after
 * the last list. refresh() requeries that cursor and notifies the adapter; it runs on resume,
 * after each delete and after each accepted drop. Drops from ReorderableListView arrive at drop().
 * A row's delete button goes through onClick(View), the warning dialog and deleteList(). Tapping a
 * row starts EditListDetailActivity with that row's id.
 */
package com.obletix.GroceryIQ.listbuilding;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obletix.GroceryIQ.GroceryList;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.app.ActionBarBaseListActivity;
import com.obletix.GroceryIQ.app.ActionBarInfo;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.GroceryIQ.widget.ReorderableListView;
import com.obletix.mobile.userdata.UserDataOperations;
import com.obletix.mobile.userdata.UserDataTableDefs;

public class EditListsActivity extends ActionBarBaseListActivity
                                 implements View.OnClickListener, DialogInterface.OnClickListener,
                                 ReorderableListView.DragListener, ReorderableListView.DropListener {

    private static final String TAG = "EditListsActivity";

    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_DELETE_LIST_WARNING = 101;

    /**
     * Shared by the adapter and the activity; adapter methods reposition it, so any code that
     * reads a row must move the cursor there first.
     */
    private Cursor mCursor;
    private EditListsAdapter mAdapter;
    private LayoutInflater mInflater;

    private static final String[] PROJECTION = new String[] {
        "_id", // 0
        UserDataTableDefs.StoresTableDef.QUALIFIED_NAME, // 1
        UserDataTableDefs.StoresTableDef.QUALIFIED_SEQUENCE, // 2
    };

    /**
     * Kept so onClick(DialogInterface, int) acts only on the delete warning's buttons.
     */
    private DialogInterface mListWarningDialog;
    /**
     * Set from the tapped button's tag just before the warning is shown, and read when its
     * positive button is pressed.
     */
    private long mListToDeleteId;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_lists_activity);

        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout's list must be a ReorderableListView or this cast fails; registering both
        // listeners routes its drag and drop events to this activity.
        final ReorderableListView listView = (ReorderableListView) getListView();
        listView.setDragListener(this);
        listView.setDropListener(this);

        // managedQuery ties the cursor to the activity lifecycle; no selection or sort order is
        // passed, so row order comes from the provider.
        mCursor = managedQuery(UserDataOperations.OpStoresList.CONTENT_URI, PROJECTION, null, null, null);

        mAdapter = new EditListsAdapter();
        setListAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Requeries whenever the screen comes back to the front, so changes made while another
        // screen was on top show up.
        refresh();
    }

    /**
     * Adds a trailing spacer row after the cursor rows: with 3 lists getCount() is 4, positions 0
     * to 2 are lists and position 3 is the spacer, which getItemViewType reports as
     * VIEW_TYPE_DUMMY and isEnabled makes untappable.
     */
    private class EditListsAdapter extends BaseAdapter {
        private static final int VIEW_TYPE_DUMMY = 1;
        private static final int VIEW_TYPE_NORMAL = 0;

        @Override
        public int getCount() {
            return mCursor.getCount() + 1; // +1 for the dummy view
        }

        @Override
        public Object getItem(final int position) {
            // Rows are read straight from mCursor by position, so no item object is returned.
            return null;
        }

        /**
         * This moves the shared cursor. The spacer position (the cursor count) gives -1, as
         * ListView asks every row's id when it finds its place again after a change.
         */
        @Override
        public long getItemId(final int position) {
            if (null == mCursor) {
                throw new IllegalStateException("Item id requested for a non existent list position");
            } else { // Get the list id for the given position
                if (mCursor.moveToPosition(position)) {
                    return mCursor.getLong(mCursor.getColumnIndex(BaseColumns._ID));
                } else if (position == mCursor.getCount()) {
                    return -1; // the spacer row
                } else {
                    // Any position past the spacer is a caller error.
                    throw new IllegalStateException("Item id requested for an inaccesible cursor position");
                }
            }
        }

        @Override
        public boolean isEnabled(final int position) {
            return getItemViewType(position) == VIEW_TYPE_NORMAL;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types let ListView recycle list rows and the spacer separately, so a
            // convertView handed to getView matches its position's type.
            return 2;
        }

        @Override
        public int getItemViewType(final int position) {
            return position < mCursor.getCount() ? VIEW_TYPE_NORMAL : VIEW_TYPE_DUMMY;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View v = convertView;

            final int viewType = getItemViewType(position);
            if (v == null) {
                if (viewType == VIEW_TYPE_NORMAL) {
                    v = mInflater.inflate(R.layout.edit_lists_listview_item, parent, false);
                } else {
                    // Dummy view with a fixed height, kept invisible
                    v = new View(EditListsActivity.this);
                    // Height is 48dp converted to pixels: at a density of 2.0, applyDimension
                    // gives 96 and the cast keeps 96. The view stays INVISIBLE, so it takes up
                    // space without drawing.
                    final AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT,
                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, getResources().getDisplayMetrics()));
                    v.setLayoutParams(params);
                    v.setVisibility(View.INVISIBLE);
                }
            }

            if (viewType != VIEW_TYPE_DUMMY) {
                final TextView tv = (TextView) v.findViewById(R.id.listName);
                final ImageView dragView = (ImageView) v.findViewById(R.id.dragIcon);
                final View dividerView = v.findViewById(R.id.divider);

                // Moves the shared cursor to this row before reading the name; getItemId below
                // moves it to the same position again.
                mCursor.moveToPosition(position);
                tv.setText(mCursor.getString(mCursor.getColumnIndex(UserDataTableDefs.StoresTableDef.QUALIFIED_NAME)));
                final View deleteListView = v.findViewById(R.id.list_delete);

                // With a single list, the drag handle, divider and delete button are hidden, so
                // the last list can be neither dragged nor deleted; with 2 or more they show.
                final int visibility = (mCursor.getCount() > 1) ? View.VISIBLE : View.INVISIBLE;
                dragView.setVisibility(visibility);
                dividerView.setVisibility(visibility);
                deleteListView.setVisibility(visibility);
                if (visibility == View.VISIBLE) {
                    deleteListView.setOnClickListener(EditListsActivity.this);
                    // The long id is autoboxed into a Long tag, which onClick(View) unboxes to
                    // learn which list to delete.
                    deleteListView.setTag(getItemId(position));
                }
            }

            return v;
        }
    }

    public void onClick(final View v) {
        // Only the delete button has this activity as its click listener; the list id comes from
        // its tag.
        if (v.getId() == R.id.list_delete) {
            mListToDeleteId = (Long) v.getTag();
            // showDialog builds a dialog through onCreateDialog only the first time for an id and
            // reuses it afterwards. That is why mListWarningDialog is set once and the target id
            // travels in mListToDeleteId instead.
            showDialog(DIALOG_DELETE_LIST_WARNING);
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        AlertDialog.Builder deleteDialogBuilder;

        dialog = null;
        switch (id) {
            case DIALOG_DELETE_LIST_WARNING:
                deleteDialogBuilder = new AlertDialog.Builder(this);
                deleteDialogBuilder.setTitle(R.string.delete_list_dialog_title);
                deleteDialogBuilder.setMessage(R.string.delete_list_dialog_message);
                deleteDialogBuilder.setCancelable(true);
                deleteDialogBuilder.setNegativeButton(R.string.cancel, this);
                deleteDialogBuilder.setPositiveButton(R.string.delete, this);
                dialog = deleteDialogBuilder.create();
                mListWarningDialog = dialog;
                break;
            default:
        }
        return dialog;
    }

    public void onClick(final DialogInterface dialog, final int which) {
        if (dialog.equals(mListWarningDialog)) {
            // Cancel only dismisses; the positive button deletes the list whose id onClick(View)
            // stored.
            if (which != DialogInterface.BUTTON_POSITIVE) {
                dialog.dismiss();
            } else {
                // Delete list
                deleteList(mListToDeleteId);
            }
        }
    }

    public void refresh() {
        if (null != mCursor) {
            // Re-runs the managed query in place; notifyDataSetChanged then rebuilds the rows,
            // including the spacer, whose position moves with the count.
            mCursor.requery();
            mAdapter.notifyDataSetChanged();
        }
    }


    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);

        // On item tap, open up our custom view
        final Intent intent = new Intent(this, EditListDetailActivity.class);
        // The id ListView passes is getItemId(position), the list's _id; the spacer is disabled,
        // so its -1 never reaches here.
        intent.putExtra("_id", id); // all we want is the _id
        startActivity(intent);
    }

    @Override
    public ActionBarInfo getActionBarInfo() {
        return new ActionBarInfo(getString(R.string.edit_lists_title));
    }

    protected void deleteList(final long id) {
        final GroceryList list = new GroceryList(id, this);
        list.delete(true);

        final GroceryIQPreferences prefs = new GroceryIQPreferences(this);
        final long lastSelectedListId = (Long)prefs.getPreference(GroceryIQPreferences.ePreferenceId.LAST_SELECTED_LIST);
        // If the deleted list was the last selected one, the preference is reset to -1 so it no
        // longer names the removed id; the cast expects the preference to hold a Long.
        if (lastSelectedListId == id) {
            prefs.setPreference(GroceryIQPreferences.ePreferenceId.LAST_SELECTED_LIST, -1);
        }

        // Refresh runs before the count check so the check sees the number of lists left; for
        // example, going from 2 lists to 1 gives a count of 1 and the context menu is
        // unregistered.
        refresh();

        // Only one list left, so there is nothing more to edit
        if (mCursor.getCount() <= 1) {
            unregisterForContextMenu(getListView());
        }
    }

    @Override
    public void drag(final int from, final int to) {
    }

    @Override
    public void drop(final int from, final int to) {
        // A drop back onto its own position, or one with a negative target, is ignored; otherwise
        // GroceryList.reorderLists stores the new order and refresh shows it.
        if (from != to && to >= 0) {
            GroceryList.reorderLists(from, to , this);
            refresh();
        }
    }
}
