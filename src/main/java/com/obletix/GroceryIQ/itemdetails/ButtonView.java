/*
 * Renders a ButtonHandler's button. On the first bind it inflates the handler's button layout into
 * this row, finds the button by the handler's id and sends its clicks to the hosting
 * ItemDetailActivity; later binds only refresh the label. setItemHandler must run before bindView,
 * because bindView reads the handler.
 */
package com.obletix.GroceryIQ.itemdetails;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;

public class ButtonView extends DetailView {

    private ButtonHandler mItemHandler;
    private Button mButton;

    public ButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showDetails() {
    };

    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public DetailHandler getItemHandler() {
        return mItemHandler;
    }

    @Override
    public void setItemHandler(DetailHandler itemHandler) {
        mItemHandler = (ButtonHandler) itemHandler;
    }

    @Override
    public void bindView() {

        // The null check makes inflation happen only once; later binds reuse the saved button
        // instead of adding a second copy of the layout.
        if (mButton == null) {
            // INFLATE THE VIEW FOR THE DESIRED BUTTON LAYOUT
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            addView(inflater.inflate(mItemHandler.getButtonLayout(), this, false));

            // SET THE CLICK LISTENER AND SAVE THE BUTTON FOR LATER
            mButton = (Button) findViewById(mItemHandler.getButtonId());
            // The cast needs this view's context to be the ItemDetailActivity.
            mButton.setOnClickListener((ItemDetailActivity) getContext());
        }

        // SET THE BUTTON TEXT
        String buttonText = mItemHandler.getButtonText();
        // A null label keeps the text that the layout or an earlier bind set.
        if (buttonText != null) {
            mButton.setText(buttonText);
        }
    }

}
