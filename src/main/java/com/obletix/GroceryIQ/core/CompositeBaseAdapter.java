package com.obletix.GroceryIQ.core;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Shows several adapters one after the other in a single list, in the order they were added.
 * A list position maps to the child adapter holding it and to the position inside that child.
 * Changes reported by a child are passed on to the list.
 */
public class CompositeBaseAdapter extends BaseAdapter {

    private final ArrayList<BaseAdapter> mAdapters = new ArrayList<BaseAdapter>();

    private final DataSetObserver mChildObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addAdapter(BaseAdapter adapter) {
        mAdapters.add(adapter);
        adapter.registerDataSetObserver(mChildObserver);
        notifyDataSetChanged();
    }

    public void removeAdapter(BaseAdapter adapter) {
        if (mAdapters.remove(adapter)) {
            adapter.unregisterDataSetObserver(mChildObserver);
            notifyDataSetChanged();
        }
    }

    public void clear() {
        for (BaseAdapter adapter : mAdapters) {
            adapter.unregisterDataSetObserver(mChildObserver);
        }
        mAdapters.clear();
        notifyDataSetChanged();
    }

    public boolean containsAdapter(BaseAdapter adapter) {
        return mAdapters.contains(adapter);
    }

    /**
     * @return the child adapter that holds the list position, or null when out of range
     */
    public BaseAdapter getAdapterFromListPosition(int listPosition) {
        for (BaseAdapter adapter : mAdapters) {
            int count = adapter.getCount();
            if (listPosition < count) {
                return listPosition >= 0 ? adapter : null;
            }
            listPosition -= count;
        }
        return null;
    }

    /**
     * @return the position inside the given child adapter, or -1 when the list position is not
     *         one of its rows
     */
    public int getAdapterPositionFromListPosition(BaseAdapter adapter, int listPosition) {
        int offset = 0;
        for (BaseAdapter child : mAdapters) {
            int count = child.getCount();
            if (child == adapter) {
                int position = listPosition - offset;
                return (position >= 0 && position < count) ? position : -1;
            }
            offset += count;
        }
        return -1;
    }

    private int getChildPosition(BaseAdapter adapter, int listPosition) {
        for (BaseAdapter child : mAdapters) {
            if (child == adapter) {
                return listPosition;
            }
            listPosition -= child.getCount();
        }
        return -1;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (BaseAdapter adapter : mAdapters) {
            count += adapter.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        BaseAdapter adapter = getAdapterFromListPosition(position);
        return adapter.getItem(getChildPosition(adapter, position));
    }

    @Override
    public long getItemId(int position) {
        BaseAdapter adapter = getAdapterFromListPosition(position);
        return adapter.getItemId(getChildPosition(adapter, position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseAdapter adapter = getAdapterFromListPosition(position);
        return adapter.getView(getChildPosition(adapter, position), convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (BaseAdapter adapter : mAdapters) {
            count += adapter.getViewTypeCount();
        }
        return Math.max(count, 1);
    }

    /**
     * Each child's view types get their own range, so views are only recycled within a child.
     */
    @Override
    public int getItemViewType(int position) {
        int typeOffset = 0;
        for (BaseAdapter adapter : mAdapters) {
            int count = adapter.getCount();
            if (position < count) {
                int type = adapter.getItemViewType(position);
                return type < 0 ? type : typeOffset + type;
            }
            position -= count;
            typeOffset += adapter.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        for (BaseAdapter adapter : mAdapters) {
            if (!adapter.areAllItemsEnabled()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        BaseAdapter adapter = getAdapterFromListPosition(position);
        return adapter.isEnabled(getChildPosition(adapter, position));
    }
}
