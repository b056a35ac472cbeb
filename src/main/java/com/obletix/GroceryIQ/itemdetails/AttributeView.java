package com.obletix.GroceryIQ.itemdetails;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obletix.GroceryIQ.R;

/**
 * Knows how to render itself within an ItemDetailsActivity. Currently, this will set its label and populate a spinner
 * with the choices for one item attribute.
 */

public class AttributeView extends SpinnerItemView implements AdapterView.OnItemSelectedListener {
    /**
     * The name used for this view during tracking.
     */
    private static final String TRACKING_VIEW_NAME = "Attribute";

    private AttributeHandler mItemHandler;
    // TextView for displaying attribute name
    private TextView mAttributeName;

    /**
     * ctor mainly to track class name
     *
     * @param context
     *            Android's standard context.
     * @param attrs
     *            The attribute set used to declare the object.
     */
    public AttributeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTrackingViewName(TRACKING_VIEW_NAME);
    }

    @Override
    public void bindView() {
        mSpinner.setAdapter(mItemHandler.getAttributesAdapter());
        // The adapter must be set before the selection, because the position refers to its rows.
        mSpinner.setSelection(mItemHandler.getCurrentSelection());
        mAttributeName.setText(mItemHandler.getAttributeName());
        mAttributeName.setOnClickListener(this);
    }

    /**
     * Getter for the DetailHandler.
     *
     * @return the ItemHandler.
     */
    @Override
    public DetailHandler getItemHandler() {
        return mItemHandler;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSpinner.setPromptId(R.string.attribute_spinner_prompt);

        // Look up the label that shows the attribute name
        mAttributeName = (TextView) findViewById(R.id.label);
    }

    /**
     * Setter for the DetailHandler.
     */
    @Override
    public void setItemHandler(DetailHandler handler) {
        // Throws ClassCastException if given anything other than an AttributeHandler.
        mItemHandler = (AttributeHandler) handler;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Ignores reselecting the current position, including the callback from bindView's
        // setSelection, so binding fires no tracking event.
        if (position != mItemHandler.getCurrentSelection()) {
            mItemHandler.setCurrentSelection(position);
        }
    }
}
