/*
 * Item-detail row for one named attribute chosen from a spinner of choices supplied as JSON.
 * setChoices takes the first key of the choices object as the attribute name and shows it
 * lowercased in the label, shrinking or ellipsizing it to fit. It then looks up the item's current
 * value in the values object and fills the spinner with a "-" placeholder followed by the choices,
 * selecting the current one. getCurrentValue maps the placeholder to null, and every selection
 * calls notifyHost. writeData adds nothing, so the choice leaves this class only through
 * getAttributeName and getCurrentValue.
 */
package com.obletix.GroceryIQ.itemdetails;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.obletix.GroceryIQ.R;
import com.obletix.mobile.tracking.UserActionTracking;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroceryIQItemDetailAttributes extends GroceryIQItemDetailHandler implements AdapterView.OnItemSelectedListener
{
    private static final String TAG = "giq_attributes_detail";
    
    /**
     * Set true once setChoices has added at least one choice; nothing in this class sets it back
     * to false.
     */
    protected boolean mSuccess = false;
    
    protected TextView mLabel = null;
    protected Spinner mAttributeSpinner = null;
    protected String  mValue = null;
    /**
     * Empty when no attribute was set up or populating the spinner added no choices.
     */
    protected String  mAttributeName = "";
    /**
     * Label text sizes in pixels: the inflated size, and that size minus one density unit (2px
     * less on a density-2 screen), used when the label overruns.
     */
    protected float mBasicTextSize, mAlternateTextSize;

    public GroceryIQItemDetailAttributes(Context context) {
        super(context);
    }

    public GroceryIQItemDetailAttributes(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GroceryIQItemDetailAttributes(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public boolean succeeded() { return mSuccess; }
    
    @Override
    public void writeData( ContentValues values )
    {
    }


    /**
     * Returns the value under label only when it is a String. A missing key (JSONObject.get
     * throws), a non-string value or a null selections object all give null.
     */
    private static String getValueString(String label, JSONObject selections)
    {
        String value = null;
        Object valueObject;
        if (selections !=null)
        {
            try
            {
                valueObject = selections.get(label);
            }
            catch (JSONException je)
            {
                Log.e(TAG, "JSON Error reading attribute values");
                je.printStackTrace();
                valueObject = null;
            }
                
            if ((valueObject != null) && (valueObject instanceof String))
            {
                value = (String)valueObject;
            }
        }
        
        return value;
    }
    
    
    /**
     * Position 0 is the "-" placeholder, so choices start at position 1; choices ["Red","Blue"]
     * with value "Blue" give whichChoice 2. With no match, the placeholder stays selected. A null
     * array leaves the spinner untouched and returns false; an empty array installs a
     * placeholder-only adapter and also returns false.
     */
    private boolean populateSpinner(JSONArray choices, String value)
    {
        String choice;
        int whichChoice = 0;
        int position = 1;
        boolean success = false;
        
        if (choices == null)
        {
            Log.w(TAG, "populateSpinner - choicesArray was null, valueString: " + value);
        }
        else
        {
            int len = choices.length();
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item_dark);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            
            adapter.add("-");
            for (int i = 0; i < len; ++i)
            {
                try
                {
                    // An unreadable entry is logged and skipped without advancing position, so
                    // later positions still match the adapter.
                    choice = choices.getString(i);
                }
                catch (JSONException je)
                {
                    Log.e(TAG, "JSON Error reading attribute choices");
                    je.printStackTrace();
                    choice = null;
                }
                
                if (choice != null)
                {
                    if ((value != null) && value.equals(choice))
                    {
                        whichChoice = position;
                    }
                    adapter.add(choice);
                    ++position;
                    success = true;
                }
            }

            mAttributeSpinner.setAdapter(adapter);
            mAttributeSpinner.setSelection(whichChoice);
            mAttributeSpinner.setOnItemSelectedListener(this);
        }
        
        return success;
    }
    
    
    /**
     * Tries the basic size first, then the smaller size, and ellipsizes the end only if even that
     * overruns getDetailLableWidth. Measurements are in pixels and include left and right padding.
     * The label text must be a String for the cast.
     */
    private void CheckForTextLengthOverrun()
    {
        TextPaint tp = mLabel.getPaint();
        String string = (String) mLabel.getText();

        // Resets the size and clears ellipsizing first so a previous overrun does not affect this
        // measurement.
        mLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mBasicTextSize);
        mLabel.setEllipsize(null);
        float valueLengthInDips = tp.measureText(string) + mLabel.getPaddingLeft() + mLabel.getPaddingRight();
        float viewWidth = getDetailLableWidth();
        if (valueLengthInDips > viewWidth)
        {
            mLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mAlternateTextSize);
            // tp is the label's own paint, so after setTextSize it measures at the smaller size.
            valueLengthInDips = tp.measureText(string) + mLabel.getPaddingLeft() + mLabel.getPaddingRight();
            if (valueLengthInDips > viewWidth)
            {
                mLabel.setEllipsize(TextUtils.TruncateAt.END);
            }
        }
    }
    
    
    public void setChoices(JSONObject choicesObject, JSONObject valuesObject)
    {
        String attributeName = null;
        String value;
        JSONArray choices = null;
        Object object;
        
        // Only the first key is used and any others are ignored; an empty object leaves the row
        // unchanged. choicesObject must not be null.
        Iterator<String> keys = choicesObject.keys();
        if (keys.hasNext())
        {
            object = keys.next();
        }
        else
        {
            object = null;
        }
        
        if (object instanceof String)
        {
            attributeName = (String)object;
        }

        if (attributeName != null)
        {
            // Only the label is lowercased; mAttributeName keeps the original case for the host.
            mLabel.setText(attributeName.toLowerCase());
            CheckForTextLengthOverrun();
            value = getValueString(attributeName, valuesObject);
            try
            {
                choices = choicesObject.getJSONArray(attributeName);
            }
            catch (JSONException je)
            {
                Log.e(TAG, "JSON Error reading attribute choices");
                je.printStackTrace();
                choices = null;
            }
            
            if (populateSpinner(choices, value))
            {
                mSuccess = true;
                mAttributeName = attributeName;
            }
            else
            {
                mAttributeName = "";
            }
        }
    }
    
    public String getCurrentValue()
    {
        // The placeholder at position 0 maps to null; any other position returns the choice text.
        return (mAttributeSpinner.getSelectedItemPosition() == 0)?null:(String)mAttributeSpinner.getSelectedItem();
    }
    
    public String getAttributeName()
    {
        return mAttributeName;
    }
    
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        
        mAttributeSpinner = (Spinner) findViewById(R.id.attributesSpinner);
        if (mAttributeSpinner != null)
        {
            mAttributeSpinner.setClickable(false);
        }
        
        mLabel = (TextView) this.findViewById(R.id.attributes_label);
        // Both sizes derive from the label's inflated style. The context must be an Activity to
        // read display metrics.
        mBasicTextSize = mLabel.getTextSize();
        
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
        mAlternateTextSize = mBasicTextSize - dm.density;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Passes code 1 to the inherited notifyHost on each selection; the value itself is read
        // later through getCurrentValue.
        notifyHost(1);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onDetails() {
        if (mCanEdit) {
            UserActionTracking analytics = UserActionTracking.getInstance(getContext());
            analytics.trackEvent("ShowedView", analytics.getSessionId(), "ItemAttribute", getAttributeName(), 0L, 0L);
            mAttributeSpinner.performClick();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clickability is switched on at draw time once mCanEdit is true, matching the other
        // detail rows.
        if (mCanEdit && (mAttributeSpinner != null)) {
            mAttributeSpinner.setClickable(true);
        }
        super.onDraw(canvas);
    }
}
