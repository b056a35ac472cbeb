package com.obletix.GroceryIQ.couponing;

import android.content.Context;
import android.database.Cursor;

import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.core.FixedPointMath;
import com.obletix.GroceryIQ.core.FixedPointMath.Number;
import com.obletix.GroceryIQ.core.SectionedCursorAdapter;
import com.obletix.GroceryIQ.core.SectionedCursorAdapter.OnAddSectionItemListener;
import com.obletix.GroceryIQ.core.SectionedCursorAdapter.OnAddSectionListener;
import com.obletix.GroceryIQ.core.SectionedCursorAdapter.OnClearSectionsListener;

import java.util.ArrayList;
import java.util.List;

public abstract class SectionedCouponSummaryAdapter extends SectionedCursorAdapter implements OnAddSectionListener, OnAddSectionItemListener, OnClearSectionsListener {
 

 
    /**
     * Per-section running count and fixed-point sum of the value column, formatted for the section
     * header.
     */
    private class CategoryInfo{
        private int mCount = 0;
        private Number mValue = new Number();
        
        public CategoryInfo()
        {
            
        }
        public void add(Number aValue) {
            mCount++;
            mValue = FixedPointMath.add(mValue, aValue);
        }
        public String getStringValue()
        {
            // The singular format is used only for exactly one coupon. Both formats take the count
            // first and then the currency string.
            String formatString = (mCount == 1) ? sSummaryFormatSingle : sSummaryFormatMultiple;
            String value = String.format(formatString, mCount, mValue.getCurrencyStringValue(mContext));
            return value;
        }
    }
 
    
	/**
	 * Loaded once from resources and shared by every instance, so later instances reuse the first
	 * strings.
	 */
	private static String sSummaryFormatSingle;
    private static String sSummaryFormatMultiple;
    
	
	private List<CategoryInfo> mSectionValues = new ArrayList<CategoryInfo>();
	private int mColumnIndexValue = -1;
	 

	
    public SectionedCouponSummaryAdapter(Context context, Cursor c) {
        super(context, c);
        initialize();
    }
	
	public SectionedCouponSummaryAdapter(Context context, Cursor c,
			boolean autoRequery) {
		super(context, c, autoRequery);
		initialize();
	}
	
	
	private void initialize() {
		setOnAddSectionListener(this);
		setOnAddSectionItemListener(this);
		setOnClearSectionsListener(this);
        if (sSummaryFormatSingle == null) {
            sSummaryFormatSingle =  mContext.getString(R.string.sectioned_coupon_summary_adapter_single_coupon_summary);
        }
        if (sSummaryFormatMultiple == null) {
            sSummaryFormatMultiple =  mContext.getString(R.string.sectioned_coupon_summary_adapter_multi_coupon_summary);
        }
	}

    @Override
    public int getHeaderFieldCount() {
    	return 2;
    }
    
    
	/**
	 * Field 1 is the per-section coupon summary. Other fields come from the base adapter.
	 */
	@Override
	public String getHeaderFieldValue(int field, int sectionIndex) {
	 	
		String result;
		if (field == 1)
		{
			result =  mSectionValues.get(sectionIndex).getStringValue();
		}
		else{
			result = super.getHeaderFieldValue(field, sectionIndex);
		}
		return result;
	}

	@Override
	public void onAddSection(int sectionIndex) {
        // Entries are appended, so the list index matches sectionIndex only when sections arrive
        // in ascending order after a clear.
        mSectionValues.add(new CategoryInfo());			
	}

	@Override
	public void onAddSectionItem(int sectionIndex, Cursor cursor) {
		// The value column must be set through setColumnIndexValue or the three-argument
		// updateSectionHeaders before any section items are added.
		if (mColumnIndexValue == -1) {
			throw new IndexOutOfBoundsException(String.format(mContext.getString(R.string.sectioned_coupon_summary_adapter_invalid_column_index), mColumnIndexValue));
		}
		CategoryInfo categoryInfo = mSectionValues.get(sectionIndex);
		categoryInfo.add(new Number(cursor.getInt(mColumnIndexValue), 2));
	}

	@Override
	public void onClearSections() {
		mSectionValues.clear();
	}

    /**
     * Sets the index into the cursor to get the Numeric value for this item.
     * This is an alternative to using the updateSectionHeaders method which
     * accepts both field indexes so that subclasses can work without having to
     * define the protected SectionedCursorAdapter methods.
     */
	public void setColumnIndexValue(int columnIndexValue) {
		mColumnIndexValue = columnIndexValue;
	}
	
    /**
     * Update the cached mapping of section headers based on a new cursor.
     *
     * @param cursor New cursor for source data indexed by section headers.
     * @param columnIndexField Column of sorting field from which headers are built.
     * @param columnIndexValue Column of the numeric value summed per section.
     */
	public void updateSectionHeaders(Cursor cursor, int columnIndexField, int columnIndexValue) {
		// Set before calling the base method so the index is in place when section items are
		// added.
		mColumnIndexValue = columnIndexValue;
		super.updateSectionHeaders(cursor, columnIndexField);
	}
 
    	 
}
