/*
 * Shows the online help page in a WebView. A loading indicator stays up until loading progress
 * reaches 100, and only then is the page revealed. Link clicks load inside the same view, and Back
 * steps through the pages the user has visited before it leaves the activity.
 */
package com.obletix.GroceryIQ;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

/**
 * This Activity displays Help information to the user in a web-browser view.
 * 
 */
public class GroceryIQHelpActivity extends Activity
{

    private static final String GIQ_HELP_URI = "http://help.example/android/faq.html";

    private LinearLayout mProgressIndicator;
    private WebView mAboutView;

    private HelpViewClient mWebViewClient;

    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_giq);

        mProgressIndicator = (LinearLayout) findViewById(R.id.loading_indicator);
        mProgressIndicator.setVisibility(View.VISIBLE);
        
        mWebViewClient = new HelpViewClient();
        mAboutView = (WebView) findViewById(R.id.help_content);
        mAboutView.setVisibility(View.GONE); // until it loads...
        mAboutView.setWebViewClient(mWebViewClient);
        mAboutView.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                // Progress events arrive for each page load, so this may run again for later
                // pages. Repeating the same visibility changes has no further effect.
                if (progress >= 100)
                {
                    mProgressIndicator.setVisibility(View.GONE);
                    mAboutView.setVisibility(View.VISIBLE); // let it loose
                }
            }
        });
        mAboutView.getSettings().setJavaScriptEnabled(true);
        mAboutView.loadUrl(GIQ_HELP_URI);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // copyBackForwardList gives a snapshot of the history. Index 0 is the first page
            // loaded.
            WebBackForwardList historyList = mAboutView.copyBackForwardList();
            // Back steps through the page history only when the current index is above 0.
            // Otherwise the activity handles the key.
            if (historyList.getCurrentIndex() > 0)
            {
                mAboutView.goBack();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private class HelpViewClient extends WebViewClient
    {

        @Override
        public boolean shouldOverrideUrlLoading(WebView viewer, String url)
        {
            // Loading the URL here and returning true keeps every clicked link inside this view
            // instead of handing it to another app.
            viewer.loadUrl(url);
            return true;
        }
    }
}
