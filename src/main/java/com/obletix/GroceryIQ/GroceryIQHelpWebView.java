/*
 * WebView that, when inflated from a layout, loads a bundled asset page named by its styleable
 * attribute. The code-only constructor loads nothing.
 */
package com.obletix.GroceryIQ;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;

public class GroceryIQHelpWebView extends WebView
{

    public GroceryIQHelpWebView(Context context)
    {
        super(context);
    }

    /**
     * Index 0 is the first attribute in the GroceryIQHelpWebView styleable. The TypedArray is
     * recycled once the string has been read. An empty or missing name loads no page. Otherwise
     * the name is appended to the android_asset file prefix, so "faq.html" becomes that prefix
     * followed by faq.html.
     */
    private void handleSource(Context context, AttributeSet attrs)
    {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GroceryIQHelpWebView);
        // The first styleable attribute holds the asset file name of the help page
        String helpSourceText = typedArray.getString(0);
        typedArray.recycle();
        
        if (!TextUtils.isEmpty(helpSourceText))
        {
            StringBuilder bld = new StringBuilder();
            bld.append("file:///android_asset/");
            bld.append(helpSourceText);
            
            loadUrl(bld.toString());
        }
    }
    
    public GroceryIQHelpWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        handleSource(context, attrs);
    }

    public GroceryIQHelpWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        handleSource(context, attrs);
    }
}
