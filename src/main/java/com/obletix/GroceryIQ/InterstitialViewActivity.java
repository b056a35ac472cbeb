/*
 * Shows an interstitial ad view, taken from the application's AdManager for the category id in the
 * launching intent, with a button that closes the screen. The view is fetched once in onCreate.
 * onResume attaches it to the container and reports it viewable, and onPause reports it not
 * viewable and detaches it. Analytics sessions bracket onStart and onStop.
 */
package com.obletix.GroceryIQ;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obletix.GroceryIQ.ads.AdManager;
import com.obletix.GroceryIQ.analytics.AnalyticsManager;

// Activity showing an interstitial ad view with a close button
public class InterstitialViewActivity extends Activity implements View.OnClickListener
{
    private AdManager mAdManager;
    private ViewGroup mContainer;
    private View mAdView;
    private Button mCloseButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.interstitialview_activity);

        mAdManager = ((GroceryIQApp)this.getApplication()).getAdManager();

        mContainer = (ViewGroup) findViewById(R.id.container);

        mCloseButton = (Button) findViewById(R.id.close_button);
        mCloseButton.setOnClickListener(this);

        // Try to get an interstitial view for resume/show
        int categoryId = getCategoryId();
        // A missing extra gives -1, which skips the request and leaves mAdView null, so onResume
        // and onPause then do nothing.
        if (categoryId != -1)
            mAdView =  mAdManager.getInterstitialView(categoryId);
    }

    protected int getCategoryId() {
        Intent intent = getIntent();
        // Returns -1 when the launching intent carries no category id extra.
        return intent.getIntExtra("com.obletix.GroceryIQ.CATEGORY_ID", -1);
    }

    @Override
    protected void onPause() {
        // remove the view
        if (mAdView != null) {
            int categoryId = getCategoryId();

            // Inform Ads SDK about the visibility false state
            mAdManager.setInterstitialViewViewable(categoryId, false, null);

            mContainer.setVisibility(View.GONE);
            // Detaching on pause means the same view has no parent when onResume adds it again,
            // which addView requires.
            mContainer.removeView(mAdView);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // add the view
        if (mAdView != null) {
            int categoryId = getCategoryId();

            // Start getting ready for filling with content
            mContainer.addView(mAdView, 0);

            mContainer.setVisibility(View.VISIBLE);

            // Inform Ads SDK about the visibility state true
            mAdManager.setInterstitialViewViewable(categoryId, true, null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        AnalyticsManager.getInstance().sessionStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        AnalyticsManager.getInstance().sessionStop();
    }

    @Override
    public void finish() {
        // Hands the launching intent back, so the caller gets the category id together with
        // RESULT_OK.
        setResult(Activity.RESULT_OK, getIntent());

        super.finish();
    }

    @Override
    public void onClick(View view) {
        // Only the close button registers this listener, so any click here closes the ad.
        finish();
    }
}
