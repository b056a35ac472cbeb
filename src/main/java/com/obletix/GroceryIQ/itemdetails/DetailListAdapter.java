package com.obletix.GroceryIQ.itemdetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Lists the item detail rows: one row per handler, in the handlers' order. Each row is the
 * DetailView that the handler's layout inflates, bound to that handler. Every row has its own
 * view type, so a row view is only ever reused for the handler it was made for.
 */
public class DetailListAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final ArrayList<DetailHandler> mHandlers;
    private final boolean mEditable;
    private final int mViewTypeCount;

    /**
     * @param context the ItemDetailActivity; the row views cast their context to it
     */
    public DetailListAdapter(Context context, ArrayList<DetailHandler> handlers, boolean editable) {
        mInflater = LayoutInflater.from(context);
        mHandlers = handlers;
        mEditable = editable;
        mViewTypeCount = Math.max(1, handlers.size());
    }

    public int getCount() {
        return mHandlers.size();
    }

    public Object getItem(int position) {
        return mHandlers.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return mViewTypeCount;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        DetailHandler handler = mHandlers.get(position);
        DetailView view = (DetailView) convertView;
        if (view == null) {
            view = (DetailView) mInflater.inflate(handler.getLayout(), parent, false);
        }
        view.setItemHandler(handler);
        view.setEditable(mEditable);
        view.bindView();
        return view;
    }
}
