/*
 * Shows the terms page in a WebView, keeping a loading indicator visible until the page reports
 * full progress and then swapping the two views. Links tapped inside the page load in the same
 * WebView through ViewClient, and the back button closes the activity.
 */
package com.obletix.GroceryIQ;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

/**
 * Activity displaying Terms and Conditions as a URL in a WebView
 */
public class GroceryIQTermsAndConditionsActivity extends Activity implements View.OnClickListener
{
	private static final String TERMS_URI = "http://www.terms-host.example/mobile/terms.html";

    private LinearLayout mProgressIndicator;

	private ViewClient mWebViewClient;

	private WebView mView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate user interface
        setContentView(R.layout.terms_and_conditions_content);

        mProgressIndicator = (LinearLayout)findViewById(R.id.loading_indicator);
        // The indicator starts visible and the WebView starts hidden; onProgressChanged reverses
        // both.
        mProgressIndicator.setVisibility(View.VISIBLE);

        // Wire back button
        View view = findViewById(R.id.back);
        view.setOnClickListener(this);

        // Wire up the webview
        mWebViewClient = new ViewClient();

        mView = (WebView)findViewById(R.id.terms_content);
        mView.setVisibility(View.GONE);
        mView.setWebViewClient(mWebViewClient);
        mView.setWebChromeClient(new WebChromeClient() {
	        @Override
	        public void onProgressChanged(WebView view, int progress) {
	            // Progress runs from 0 to 100, so the swap happens once loading completes, not on
	            // partial progress.
	            if(progress >= 100) {
	                mProgressIndicator.setVisibility(View.GONE);
	                mView.setVisibility(View.VISIBLE);
	            }
	        }
	    });

        // Launch the terms URL
        mView.getSettings().setJavaScriptEnabled(true);
        mView.loadUrl(TERMS_URI);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Closing the activity returns the user to the screen that opened it.
                finish();
                break;
        }
    }

    private class ViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps navigation inside this WebView instead
            // of handing it to another app.
            view.loadUrl(url);
            return true;
        }
    }
}
