package com.obletix.GroceryIQ.itemdetails;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.obletix.GroceryIQ.R;

/**
 * Knows how to render itself within an ItemDetailsActivity. Currently, this will set its label and populate a spinner
 * with the names of all defined aisles.
 */

public class AisleView extends SpinnerItemView implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    /**
     * The name used for this view during tracking.
     */
    private static final String TRACKING_VIEW_NAME = "Aisle";

    /**
     * Class responsible for holding data to render aisle spinner.
     */
    private AisleHandler mItemHandler;

    /**
     * ctor mainly to track class name
     *
     * @param context
     *            Android's standard context.
     * @param attrs
     *            The attribute set used to declare the object.
     */
    public AisleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTrackingViewName(TRACKING_VIEW_NAME);
    }

    @Override
    public void bindView() {
        mSpinner.setAdapter(mItemHandler.getAisleAdapter());
        // The adapter must be set before the selection, because the index refers to rows of that
        // adapter.
        mSpinner.setSelection(mItemHandler.getAisleIndex());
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
        mSpinner.setPromptId(R.string.aisle_spinner_prompt);
        mLabel.setText(R.string.aisle_label_caption);
    }

    /**
     * Setter for the DetailHandler.
     */
    @Override
    public void setItemHandler(DetailHandler handler) {
        // Throws ClassCastException if given anything other than an AisleHandler.
        mItemHandler = (AisleHandler) handler;
    }

    /**
     * Handle item selection. We just expect the parent activity to re-request
     * data from the handlers and take care of the rest.
     */

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // id is the adapter's row _id, compared with the handler's aisle _id. Reselecting the
        // current aisle does nothing, including the callback that bindView's setSelection can
        // trigger. The new id is stored before finalizeData and matchOffers run.
        if (mItemHandler.getAisleId() != id) {
            mItemHandler.setAisleId(id);
            mItemHandler.finalizeData();
            mItemHandler.matchOffers();
            mItemHandler.notifyHost(6);
        }
    }
}
