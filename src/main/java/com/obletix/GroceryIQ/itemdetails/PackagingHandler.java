/*
 * Loads an item's package rows through a content provider and turns each row into a described
 * entry. The entries are sorted behind a leading "-" placeholder and served through an
 * image-capable spinner adapter. The current choice is mPackageIndex, a position in that sorted
 * list. setData must run first, since it sets the item id and builds the adapter that
 * setPackageIndex, getAvailablePackagesCount and writeExtraDataForFavorites read. Changing the
 * index writes the old and new rows' selected flags back through the provider, logs tracking
 * events and notifies the host. writeExtraDataForFavorites marks the chosen package row as the
 * only selected one under another record.
 */
package com.obletix.GroceryIQ.itemdetails;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obletix.GroceryIQ.ItemPackaging;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.core.ProductImageAdapter;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.UserDataOperations.OpListItemPackagesByItem;
import com.obletix.mobile.userdata.UserDataTableDefs.ListItemPackageTableDef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PackagingHandler extends DetailHandler
{    
    /**
     * Null until setData gets at least one row; once built, its first entry is the "-"
     * placeholder.
     */
    private PackageAdapter mPackageAdapter;
    private PackageComparator mPackageComparator;

    /**
     * Item row id whose packages are shown; -1 until setData runs. It forms the first path segment
     * of every package URI built here.
     */
    private long mId = -1;
    /**
     * Position in the sorted adapter list, so 0 is the placeholder meaning no package is chosen.
     */
    private int mPackageIndex = 0;
    /**
     * Comes from managedQuery, so the activity manages this cursor's lifecycle; it is read only
     * inside setData.
     */
    private Cursor mPackageCursor = null;
    
    /**
     * Columns read from package rows; the same projection serves the item query in setData and the
     * favorites query.
     */
    public static final String[] PROJECTION =
        new String [] { 
        ListItemPackageTableDef.QUALIFIED_ROWID, 
        ListItemPackageTableDef.QUALIFIED_ITEMID, 
        ListItemPackageTableDef.QUALIFIED_C_CONTAINER, 
        ListItemPackageTableDef.QUALIFIED_CONTAINER, 
        ListItemPackageTableDef.QUALIFIED_C_UNITS, 
        ListItemPackageTableDef.QUALIFIED_UNITS, 
        ListItemPackageTableDef.QUALIFIED_C_UOM, 
        ListItemPackageTableDef.QUALIFIED_UOM,
        ListItemPackageTableDef.QUALIFIED_SELECTED,
        ListItemPackageTableDef.QUALIFIED_UPC
    };

    /**
     * Puts the "-" placeholder before every real package and orders the rest by description. A
     * left operand that is not a PackageInfo returns -1, and a PackageInfo on the left against a
     * non-PackageInfo on the right returns 1.
     */
    private class PackageComparator implements Comparator
    {
        @Override
        public int compare(Object lhs, Object rhs)
        {
            int result = -1;
            if (lhs instanceof PackageInfo)
            {
                if (!(rhs instanceof PackageInfo))
                    result = 1;
                else
                {
                    PackageInfo lhsPackage = (PackageInfo)lhs;
                    PackageInfo rhsPackage = (PackageInfo)rhs;
                    // The placeholder is tested on the left side first, then on the right, so "-",
                    // "Can" and "Bottle" sort as "-", "Bottle", "Can".
                    if ("-".equals(lhsPackage.Description))
                        result = -1;
                    else if ("-".equals(rhsPackage.Description))
                        result = 1;
                    else
                        result = lhsPackage.Description.compareTo(rhsPackage.Description) ;
                }                   
            }
            return result;
        }
    }

    /**
     * One spinner entry: the display text, an image filled in later, the provider row id, the UPC
     * passed to the adapter with the entry, and whether the row was stored as selected.
     */
    private class PackageInfo
    {
        private String Description;
        private Bitmap Image;
        private long RowId;
        private String Upc;
        private boolean Selected;

        public PackageInfo(long rowId, String description, Bitmap image, String upc, boolean selected)
        {
            RowId = rowId;
            Description = description;
            Image = image;
            Upc = upc;
            Selected = selected;
        }
    }
    
    /**
     * Shows only the description in the closed spinner, and the description plus image in the
     * drop-down list.
     */
    private class PackageAdapter extends ProductImageAdapter<PackageInfo>
    {
        public PackageAdapter(Context context)
        {
            super(context, R.layout.item_detail_activity_spinner, R.layout.item_detail_packaging_view_spinner_item);
        }

        /* (non-Javadoc)
         * @see com.obletix.GroceryIQ.core.ProductImageAdapter#assignImage(java.lang.Object, android.graphics.Bitmap)
         */
        @Override
        public void assignImage(PackageInfo item, Bitmap bmap)
        {
            // Images arrive after the entry was added, so the list is refreshed to redraw with the
            // new bitmap.
            item.Image = bmap;
            notifyDataSetChanged();
        }

        /**
         * @param position Position of item to bind
         * @param view View to bind item to
         * Send the data for the selected item to the drop down view
         */
        @Override
        public void bindDropDownView(int position, View view)
        {
            PackageInfo item = getItem(position);            
            TextView label = (TextView)view.findViewById(R.id.text1);
            label.setText(item.Description);
            
            ImageView imageView = (ImageView)view.findViewById(R.id.image);
            // Until its image arrives, the entry has a null image and shows none.
            imageView.setImageBitmap(item.Image);
        } 
        
        /* (non-Javadoc)
         * @see com.obletix.GroceryIQ.core.ProductImageAdapter#bindView(int, android.view.View)
         */
        @Override
        public void bindView(int position, View view)
        {
            PackageInfo item = getItem(position);            
            // The closed spinner uses the platform's text1 id, while the drop-down row uses the
            // app's own R.id.text1.
            TextView label = (TextView)view.findViewById(android.R.id.text1);
            label.setText(item.Description);
        }        
        
        /* (non-Javadoc)
         * @see com.obletix.GroceryIQ.core.ProductImageAdapter#isImageAssigned(java.lang.Object)
         */
        @Override
        public boolean isImageAssigned(PackageInfo item)
        {
            // A null image counts as not yet assigned.
            return (item.Image != null);
        }
    }

    /**
     * Constructor
     * @param context Context to create handler in
     */
    public PackagingHandler(Context context)
    {
        super(context);
    }

    /* (non-Javadoc)
     * @see com.obletix.GroceryIQ.itemdetails.DetailHandler#getLayout()
     */
    @Override
    public int getLayout()
    {
        return R.layout.item_detail_packaging_view;
    }

    public int getAvailablePackagesCount()
    {
        // Leaves out the placeholder, so one stored package gives an adapter count of 2 and a
        // result of 1. Before setData builds an adapter, the result is 0.
        return (mPackageAdapter != null) ? (mPackageAdapter.getCount() - 1) : 0;
    }
    
	public int getPackageIndex()
    {
	    return mPackageIndex;
    }
	
    public ProductImageAdapter<?> getPackageAdapter()
    {
        return mPackageAdapter;
    }
	
    /**
     * Update a new package index
     * @param newPackageIndex New package index to assign
     */
    public void setPackageIndex(int newPackageIndex)
    {
	    // Picking the current index again does nothing: no writes, no tracking and no host notice.
	    if (newPackageIndex != mPackageIndex)
	    {
	        // Stays -1 when the old choice is the placeholder, which has no stored row to clear.
	        long oldPackageId = -1;
	        PackageInfo pkgInfo = mPackageAdapter.getItem(mPackageIndex);
	        if (!"-".equals(pkgInfo.Description))
	            oldPackageId = pkgInfo.RowId;
	        UserActionTracking tracking = UserActionTracking.getInstance(mContext);
	     
	        if(oldPackageId > -1)
	        {
                ContentValues values = new ContentValues();
                values.put(ListItemPackageTableDef.QUALIFIED_SELECTED, 0);
                
                // The URI is the item id followed by the package row id; for example, item 12 and
                // package 7 give CONTENT_URI/12/7, so only that row's flag is updated.
                Uri itemPkgUri = ContentUris.withAppendedId(OpListItemPackagesByItem.CONTENT_URI, mId);        
                itemPkgUri = ContentUris.withAppendedId(itemPkgUri, oldPackageId);        
                mContext.getContentResolver().update(itemPkgUri, values, null, null);

                tracking.trackEvent("ItemDetailsClearedPackage");
	        }
	         
	        // Choosing the placeholder only clears the old row, leaving the item with no selected
	        // package.
	        pkgInfo = mPackageAdapter.getItem(newPackageIndex);
            if (!"-".equals(pkgInfo.Description))
            {
                long newPackageId = pkgInfo.RowId;
                ContentValues values = new ContentValues();
                values.put(ListItemPackageTableDef.QUALIFIED_SELECTED, 1);
                
                Uri itemPkgUri = ContentUris.withAppendedId(OpListItemPackagesByItem.CONTENT_URI, mId);        
                itemPkgUri = ContentUris.withAppendedId(itemPkgUri, newPackageId);        
                mContext.getContentResolver().update(itemPkgUri, values, null, null);

                // Reads the description of the same entry as pkgInfo for the tracking event.
                String pkgDesc = ((PackageInfo)mPackageAdapter.getItem(newPackageIndex)).Description;
                
                tracking.trackEvent("ItemDetailsSelectedPackage", getItemName(), pkgDesc);
            }

			// Set only after both updates, so an exception from an update leaves the previous
			// index in place.
			mPackageIndex = newPackageIndex;
			
			// The host is notified only when the index actually changed.
			notifyHost(3);
	    }
    }

    /**
     * Populate the local data from a cursor at a given position
     */
    @SuppressWarnings("rawtypes")
    public void setData(long rowId)
    {
        // Stored first so later URIs target this item even when the query returns no rows.
        mId = rowId;
        
        Uri itemPkgUri = ContentUris.withAppendedId(OpListItemPackagesByItem.CONTENT_URI, mId);        

        
        // With a null or empty result, the adapter and index keep their previous values, so on a
        // first call the adapter stays null.
        mPackageCursor = ((Activity)mContext).managedQuery(itemPkgUri, PROJECTION, null, null, null);
        
        if (mPackageCursor != null)
        {
            if (mPackageCursor.moveToFirst())
            {
                int count = mPackageCursor.getCount();
                OpListItemPackagesByItem.getIdColumnName();
                int rowIdIndex = mPackageCursor.getColumnIndex(ListItemPackageTableDef.QUALIFIED_ROWID);
                int selectedIndex = mPackageCursor.getColumnIndex(ListItemPackageTableDef.QUALIFIED_SELECTED);
                int uomIndex = mPackageCursor.getColumnIndex(ListItemPackageTableDef.QUALIFIED_UOM);
                int unitIndex = mPackageCursor.getColumnIndex(ListItemPackageTableDef.QUALIFIED_UNITS);
                int conIndex = mPackageCursor.getColumnIndex(ListItemPackageTableDef.QUALIFIED_CONTAINER);
                int c_uomIndex = mPackageCursor.getColumnIndex(ListItemPackageTableDef.QUALIFIED_C_UOM);
                int c_unitIndex = mPackageCursor.getColumnIndex(ListItemPackageTableDef.QUALIFIED_C_UNITS);
                int c_conIndex = mPackageCursor.getColumnIndex(ListItemPackageTableDef.QUALIFIED_C_CONTAINER);
                int upcIndex = mPackageCursor.getColumnIndex(ListItemPackageTableDef.QUALIFIED_UPC);
                
                // Reset before rebuilding, so the placeholder is chosen when no row is flagged as
                // selected.
                mPackageIndex = 0;
                mPackageAdapter = new PackageAdapter(mContext);
                ArrayList<PackageInfo> packages = new ArrayList<PackageInfo>();
                // Placeholder with row id -1 standing for no package; the comparator puts it at
                // position 0.
                packages.add(new PackageInfo(-1,"-", null, "", false));
                
                for(int i = 0; i < count; i++)
                {
                    // Only a stored value of exactly 1 counts as selected.
                    boolean selected = (1 == mPackageCursor.getInt(selectedIndex));
                    
                    long pkgRowId = mPackageCursor.getLong(rowIdIndex);
                    String units = mPackageCursor.getString(unitIndex);
                    int uom = mPackageCursor.getInt(uomIndex);
                    String container = mPackageCursor.getString(conIndex);
                    String c_units = mPackageCursor.getString(c_unitIndex);
                    int c_uom = mPackageCursor.getInt(c_uomIndex);
                    String c_container = mPackageCursor.getString(c_conIndex);
                    String upc = mPackageCursor.getString(upcIndex);
                    
                    // The plain and the c_ units, unit of measure and container values are
                    // combined into a single description.
                    String packageString = ItemPackaging.createPackagingString(units, uom, container,
                            c_units, c_uom, c_container);
                    PackageInfo pkg = new PackageInfo(pkgRowId, packageString, null, upc, selected);
                    packages.add(pkg);
                    // The cursor was already moved to the first row, so this loop reads exactly
                    // count rows.
                    mPackageCursor.moveToNext();
                }
                // Sorted before filling the adapter, so list positions match adapter and spinner
                // positions; the search below relies on this.
                Collections.sort(packages, getPackageComparator());
                for(PackageInfo pkg : packages)
                {
                    mPackageAdapter.add(pkg, pkg.Upc);
                }
                // If several rows are flagged, the first in sorted order wins. For example, with
                // "-", "Bottle", "Can" and only "Can" flagged, mPackageIndex becomes 2.
                for(int i = 0; i < packages.size(); i++)
                {
                    PackageInfo pkg = packages.get(i);
                    if(pkg.Selected == true)
                    {
                        mPackageIndex = i;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Create the class to sort the package descriptions
     * @return Comparator class to sort the package descriptions
     */
    public PackageComparator getPackageComparator()
    {
        // Created once and reused across setData calls.
        if (mPackageComparator == null)
            mPackageComparator = new PackageComparator();
        return mPackageComparator;
    }
    
    /**
     * Write local data to a content value map
     */
    @Override
    public void writeData(ContentValues values)
    {
        // Intentionally empty
        
    }

    /**
     * Writes the selected package to the ListItemPackage records of the favorites record
     * @param favoritesRowId The record for which the extra data is being stored.
     */
    @Override
    public void writeExtraDataForFavorites(long favoritesRowId)
    {
        // Needs the adapter from setData. If the placeholder is chosen, nothing is written and the
        // record's existing flags stay as they are.
        PackageInfo pkgInfo = mPackageAdapter.getItem(mPackageIndex);
        if (!"-".equals(pkgInfo.Description))
        {
            long newPackageId = pkgInfo.RowId;
            ContentValues values = new ContentValues();
            // The values first carry 0 to clear other flagged rows, then are reused with 1 for the
            // chosen row.
            values.put(ListItemPackageTableDef.QUALIFIED_SELECTED, 0);
            
            Uri itemPkgUri = ContentUris.withAppendedId(OpListItemPackagesByItem.CONTENT_URI, favoritesRowId);        
            // This cursor comes straight from the resolver and is closed in finally, unlike the
            // managed one in setData.
            Cursor cursor = mContext.getContentResolver().query(itemPkgUri, PROJECTION, null, null, null);
            if (cursor != null)
            {
                try
                {
                    int rowIdIndex = cursor.getColumnIndex(ListItemPackageTableDef.QUALIFIED_ROWID);
                    int selectedIndex = cursor.getColumnIndex(ListItemPackageTableDef.QUALIFIED_SELECTED);
                    // Starting before the first row, moveToNext visits each row once.
                    while (cursor.moveToNext())
                    {
                        long pkgRowId = cursor.getLong(rowIdIndex);
                        // The chosen row is skipped here because it is set to 1 just below.
                        if (1 == cursor.getInt(selectedIndex) && pkgRowId != newPackageId)
                        {
                            Uri oldPkgUri = ContentUris.withAppendedId(itemPkgUri, pkgRowId);
                            mContext.getContentResolver().update(oldPkgUri, values, null, null);
                        }
                    }
                }
                finally
                {
                    cursor.close();
                }
            }

            values.put(ListItemPackageTableDef.QUALIFIED_SELECTED, 1);

            itemPkgUri = ContentUris.withAppendedId(OpListItemPackagesByItem.CONTENT_URI, favoritesRowId);        
            itemPkgUri = ContentUris.withAppendedId(itemPkgUri, newPackageId);        
            // Marks the row whose id is this item's chosen package row id, under the favorites
            // record's URI.
            mContext.getContentResolver().update(itemPkgUri, values, null, null);
        }
    }
}
