/*
 * Holds the settings for a detail row that contains one button: the layout to inflate into the
 * row, the id of the button inside it, and optional label text. writeData leaves the values
 * untouched, so this row never changes the stored item.
 */
package com.obletix.GroceryIQ.itemdetails;

import android.content.ContentValues;
import android.content.Context;

import com.obletix.GroceryIQ.R;

public class ButtonHandler extends DetailHandler {

    private int mButtonId;
    private int mButtonLayout;
    /**
     * Stays null until setButtonText is called. While it is null, ButtonView keeps the text the
     * inflated layout already has.
     */
    private String mButtonText = null;

    public ButtonHandler(Context context, int hostLayout, int buttonId) {
        super(context);
        mButtonId = buttonId;
        mButtonLayout = hostLayout;

    }

    @Override
    public int getLayout() {
        return R.layout.item_detail_button_view;
    }

    public int getButtonLayout() {
        return mButtonLayout;
    }

    public int getButtonId() {
        return mButtonId;
    }
    @Override
    public void writeData(ContentValues values) {
    }

    public String getButtonText() {
        return mButtonText;
    }

    public void setButtonText(String buttonText) {
        mButtonText = buttonText;
    }

}
