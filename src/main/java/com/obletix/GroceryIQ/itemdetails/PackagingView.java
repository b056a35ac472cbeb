package com.obletix.GroceryIQ.itemdetails;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.obletix.GroceryIQ.R;

/**
 * Package images are not fetched when the view binds; they are fetched on the first touch of the
 * spinner.
 */
public class PackagingView extends SpinnerItemView implements AdapterView.OnItemSelectedListener, View.OnTouchListener
{
    private PackagingHandler mItemHandler;

    /**
     * -1 until bindView runs, so it matches no real position before then.
     */
    private int mSelectedIndex = -1;
    private boolean mImagesLoaded = false;

    /**
     * Constructor for this view
     * @param context Context to use for view
     * @param attrs Attributes for this view
     */
    public PackagingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setTrackingViewName("EditPkg");        
    }

    /**
     * Bind the item values from the handle to the activity's controls
     */
    @Override
    public void bindView()
    {
        // bindView needs setItemHandler to have been called first; the adapter is replaced on
        // every bind.
        mSpinner.setAdapter(mItemHandler.getPackageAdapter());
        
        mSelectedIndex = mItemHandler.getPackageIndex();
        mSpinner.setSelection(mSelectedIndex);        
    }

    /**
     * @return Handler associated with this view
     */
    @Override
    public DetailHandler getItemHandler()
    {
        return mItemHandler;
    }
    
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        
        mSpinner.setPromptId(R.string.packaging_spinner_prompt);
        mLabel.setText(R.string.packaging_label_caption);
    }

    /**
     * Callback for when an item is selected in the package drop down list
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id)
    {
        // mSelectedIndex holds the last applied position, so this drops the callback caused by
        // setSelection in bindView. Repeated user picks are filtered again inside setPackageIndex.
        if (pos != mSelectedIndex)
        {
            mSelectedIndex = pos;
            mItemHandler.setPackageIndex(mSpinner.getSelectedItemPosition());        
        }
    }
    
    /**
    * Start the loading of the images asynchronously in the background.
    */
    private void loadPackageImages()
    {
        // The download is started at most once per view instance.
        if(!mImagesLoaded)
        {
            mItemHandler.getPackageAdapter().downloadImages();
            mImagesLoaded = true;
        }
    }
    
    /**
     * Assign a new handler for this view
     * @param itemHandler New value for the handler
     */
    @Override
    public void setItemHandler(DetailHandler itemHandler)
    {
        mItemHandler = (PackagingHandler)itemHandler;
    }

    /**
     * Callback for handling touches.
     * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Starting on ACTION_DOWN lets images load before the drop-down opens.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            loadPackageImages();
        }
        // Defers to the superclass so normal touch handling still takes place.
        return super.onTouch(v, event);
    }
}
