/*
 * Steps through a fixed sequence of tutorial pages, each an image and a title chosen by the index
 * mCurrentPage. onClick moves the index within FIRST_PAGE..LAST_PAGE, then calls updatePage to
 * redraw and to show or hide the navigation buttons. The back key acts as the previous-page button
 * while that button is visible. Tapping start on the last page clears the SHOW_TUTORIAL
 * preference, and finish then opens MainTabActivity.
 */
package com.obletix.GroceryIQ;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;

public class TutorialActivity extends Activity implements View.OnClickListener {
    /**
     * Must stay the same length as PAGE_TITLES, because mCurrentPage indexes both arrays; the logo
     * appears first and last.
     */
    private static final int[] PAGE_IMAGES = {
        R.drawable.tutorial_logo,
        R.drawable.tutorial_page1,
        R.drawable.tutorial_page2,
        R.drawable.tutorial_page3,
        R.drawable.tutorial_page4,
        R.drawable.tutorial_page5,
        R.drawable.tutorial_logo
    };
    
    private static final int[] PAGE_TITLES = {
        R.string.tutorial_title1,
        R.string.tutorial_title2,
        R.string.tutorial_title3,
        R.string.tutorial_title4,
        R.string.tutorial_title5,
        R.string.tutorial_title6,
        R.string.tutorial_title7,
    };
    
    private static final int FIRST_PAGE = 0;
    /**
     * With seven titles, LAST_PAGE is 6, the page that hides next and shows start.
     */
    private static final int LAST_PAGE = PAGE_TITLES.length - 1;
    
    private ImageView mNextPageButton;
    private ImageView mPrevPageButton;
    private ImageView mStartButton;
    private ImageView mPageContent;
    
    private TextView mPageTitle;
    
    private RelativeLayout.LayoutParams mDefaultPageContentLayoutParams;
    private RelativeLayout.LayoutParams mLogoLayoutParams;
    
    private int mCurrentPage = FIRST_PAGE;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_activity);
        mNextPageButton = (ImageView)findViewById(R.id.next_page_button);
        mNextPageButton.setOnClickListener(this);
        mPrevPageButton = (ImageView)findViewById(R.id.prev_page_button);
        mPrevPageButton.setOnClickListener(this);
        mPageContent = (ImageView)findViewById(R.id.page_content);
        mPageTitle = (TextView)findViewById(R.id.page_title);
        mStartButton = (ImageView)findViewById(R.id.start_button);
        mStartButton.setOnClickListener(this);
        
        // Saved so content pages can get back their layout-file params after a logo page has
        // swapped in centred wrap-content params.
        mDefaultPageContentLayoutParams = (RelativeLayout.LayoutParams)mPageContent.getLayoutParams();
        mLogoLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mLogoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        updatePage();
    }
    
    private void updatePage() {
        mPageContent.setBackgroundResource(PAGE_IMAGES[mCurrentPage]);
        mPageTitle.setText(PAGE_TITLES[mCurrentPage]);
        // Next and start are never shown together, so the start click can only happen on
        // LAST_PAGE.
        mNextPageButton.setVisibility(mCurrentPage == LAST_PAGE ? View.GONE : View.VISIBLE);
        mPrevPageButton.setVisibility(mCurrentPage == FIRST_PAGE ? View.GONE : View.VISIBLE);
        mStartButton.setVisibility(mCurrentPage == LAST_PAGE ? View.VISIBLE : View.GONE);

        // Compares resource ids, so every page that uses tutorial_logo, here pages 0 and 6, is
        // centred at its own size.
        if (PAGE_IMAGES[mCurrentPage] ==  R.drawable.tutorial_logo) {
            mPageContent.setLayoutParams(mLogoLayoutParams);
        } else {
            mPageContent.setLayoutParams(mDefaultPageContentLayoutParams);
        }
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.next_page_button:
                if (mCurrentPage < LAST_PAGE) {
                    mCurrentPage++;
                    updatePage();
                }
                break;
            case R.id.prev_page_button:
                if (mCurrentPage > FIRST_PAGE) {
                    mCurrentPage--;
                    updatePage();
                }
                break;
            case R.id.start_button:
                updatePreferences();
                finish();
                break;
        }
    }
    
    @Override
    public void onBackPressed() {
        // Prev is visible on every page but the first, so back goes one page earlier; on page 0 it
        // closes the tutorial without opening the main screen.
        if (mPrevPageButton.getVisibility() == View.VISIBLE) {
            onClick(mPrevPageButton);
        } else {
            finish();
        }
    }
    
    private void updatePreferences() {
        GroceryIQPreferences prefs = GroceryIQApp.getPreferences();
        prefs.setPreference(GroceryIQPreferences.ePreferenceId.SHOW_TUTORIAL, false);
    }
    
    @Override
    public void finish() {
        super.finish();
        // Only a finish on the last page launches MainTabActivity; copying the launching intent
        // keeps its extras and action and replaces only the target class.
        if (mCurrentPage == LAST_PAGE) {
            Intent origIntent = getIntent();
            Intent newIntent;
            if (origIntent == null) {
                newIntent = new Intent(getApplicationContext(), MainTabActivity.class);
            } else {
                newIntent = new Intent(origIntent);
                newIntent.setClass(getApplicationContext(), MainTabActivity.class);
            }
            startActivity(newIntent);
        }
    }
}
