/*
 * Shows one web page with a title bar, both read from intent extras that newIntent sets. A loading
 * indicator stays visible and the WebView stays hidden until the chrome client reports full
 * progress, then the two swap. ViewClient keeps link clicks inside the same WebView.
 */
package com.obletix.GroceryIQ;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obletix.GroceryIQ.app.ActionBarBaseActivity;
import com.obletix.GroceryIQ.app.ActionBarInfo;

public class WebViewActivity extends ActionBarBaseActivity {

   static final String EXTRA_KEY_TITLE = "title";
   static final String EXTRA_KEY_URL = "url";

   private TextView mTitle;
   private LinearLayout mProgressIndicator;
   private WebView mView;
   private ViewClient mWebViewClient;

   /**
    * Callers should build the intent here, so the extras use the same keys that getTitleLabel and
    * getUrl read.
    */
   public static Intent newIntent(final Context context, final String title, final String url) {
      final Intent intent = new Intent(context, WebViewActivity.class);
      intent.putExtra(EXTRA_KEY_TITLE, title);
      intent.putExtra(EXTRA_KEY_URL, url);
      return intent;
   }

   @SuppressLint("SetJavaScriptEnabled")
@Override
   protected void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.webview_activity);

      mTitle = (TextView) findViewById(R.id.activity_title_bar);
      final String titleLabel = getTitleLabel();
      mTitle.setText(titleLabel);

      // Layouts with an action bar use a different loading indicator view, so the id depends on
      // action bar support.
      final int id = isActionBarSupported() ? R.id.ics_loading_indicator : R.id.loading_indicator;
      mProgressIndicator = (LinearLayout) findViewById(id);
      mProgressIndicator.setVisibility(View.VISIBLE);

      mWebViewClient = new ViewClient();
      mView = (WebView) findViewById(R.id.terms_content);
      mView.setVisibility(View.GONE);
      mView.setWebViewClient(mWebViewClient);

      mView.setWebChromeClient(new WebChromeClient() {

          @Override
          public void onProgressChanged(final WebView view, final int newProgress) {
            // Once progress reaches 100, the indicator is hidden and the page shown; lower values
            // leave both as they are.
            if (newProgress >= 100) {
               mProgressIndicator.setVisibility(View.GONE);
               mView.setVisibility(View.VISIBLE);
            }
          }
        });

      mView.getSettings().setJavaScriptEnabled(true);
      final String url = getUrl();
      mView.loadUrl(url);
   }

   @Override
   public ActionBarInfo getActionBarInfo() {
      // The action bar reads the same title extra as the title bar, so the two always match.
      final String title = getTitleLabel();
      return new ActionBarInfo(title);
   }

   protected String getTitleLabel() {
      return getIntent().getStringExtra(EXTRA_KEY_TITLE);
   }

   protected String getUrl() {
      return getIntent().getStringExtra(EXTRA_KEY_URL);
   }

   private class ViewClient extends WebViewClient {
      @Override
      public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
         // Loads the clicked URL in this view and returns true, so the system does not pass it to
         // another app.
         view.loadUrl(url);
         return true;
      }
   }
}
