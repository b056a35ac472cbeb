/*
 * Shows the license terms as a web page and keeps the page hidden behind a loading indicator until
 * loading is complete. onCreate picks the indicator by action-bar support, then wires a chrome
 * client that swaps the indicator for the page once progress reaches 100, and only then starts the
 * load. Links clicked in the page open in the same WebView through the private client.
 */
package com.obletix.GroceryIQ;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.obletix.GroceryIQ.app.ActionBarBaseActivity;
import com.obletix.GroceryIQ.app.ActionBarInfo;

public class LicenseAgreementActivity extends ActionBarBaseActivity {

	private static final String TERMS_URI = "https://cdn.example/mobile/terms_v2.html";
	private ViewClient mWebViewClient;
	private WebView mView;

	private LinearLayout mProgressIndicator;
   

    @Override
    @SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.license_agreement_activity);
        // Which indicator view exists depends on action-bar support, so its id is chosen at
        // runtime before the cast.
        int loadingIndicatorId;
        if (isActionBarSupported()) {
            loadingIndicatorId = R.id.ics_loading_indicator;
        } else {
            loadingIndicatorId = R.id.loading_indicator;
        }
        mProgressIndicator=(LinearLayout) findViewById(loadingIndicatorId);
        mProgressIndicator.setVisibility(View.VISIBLE);
        
        // register callback
        mWebViewClient = new ViewClient();
        
        mView = (WebView) findViewById(R.id.terms_content);
        // The page stays GONE until progress reaches 100, so a partly loaded page is never shown.
        mView.setVisibility(View.GONE);
        mView.setWebViewClient(mWebViewClient);
        mView.setWebChromeClient(new WebChromeClient() {
        	@Override
        	public void onProgressChanged(WebView view, int progress) {
        		// Progress runs 0 to 100; at 100 the indicator is hidden and the page is shown.
        		if (progress >= 100) {
        			mProgressIndicator.setVisibility(View.GONE);
            		mView.setVisibility(View.VISIBLE);
        		}
        	}
        });
        
        // enable js
        mView.getSettings().setJavaScriptEnabled(true);
        
        // load content
        mView.loadUrl(TERMS_URI);

    }

	@Override
	public ActionBarInfo getActionBarInfo() {
		final Resources res = getResources();
		ActionBarInfo info = new ActionBarInfo(res.getString(R.string.license_agreement_title));
		return info;
	}
    
    private class ViewClient extends WebViewClient {
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, final String uri) {
    		view.loadUrl(uri);
    		return true;
    	}
    }

}
