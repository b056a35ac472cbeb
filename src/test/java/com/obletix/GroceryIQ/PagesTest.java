/*
 * Checks that each of the three page screens loads the expected URL into its WebView and keeps
 * that view hidden behind the shared loading indicator until the page reports full progress. Each
 * test builds its activity with Robolectric and hands it, with the WebView id and expected URL, to
 * assertPage; the web view screen is started through WebViewActivity.newIntent with a title and a
 * URL.
 */
package com.obletix.GroceryIQ;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** About, the licence agreement and the web page screen: each opens its page behind a loading indicator. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    @Test
    public void aboutShowsTheVersionAndOpensTheAboutPage() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        // The expected version text is fixed, so it must match what the build shows.
        assertEquals("Version 1.0", ((TextView)about.findViewById(R.id.version)).getText().toString());
        assertPage(about, R.id.about_content, about.getString(R.string.about_url));
    }

    @Test
    public void licenceAgreementOpensTheTerms() {
        LicenseAgreementActivity licence = Robolectric.buildActivity(LicenseAgreementActivity.class).setup().get();

        assertPage(licence, R.id.terms_content, "https://cdn.example/mobile/terms_v2.html");
    }

    @Test
    public void webViewOpensThePageItIsGiven() {
        // The intent built by newIntent carries both the title shown in the title bar and the URL
        // to load.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                WebViewActivity.newIntent(RuntimeEnvironment.getApplication(), "Privacy", "https://cdn.example/privacy.html"))
                .setup().get();

        assertEquals("Privacy", ((TextView)page.findViewById(R.id.activity_title_bar)).getText().toString());
        // This screen reuses the terms_content id for its WebView.
        assertPage(page, R.id.terms_content, "https://cdn.example/privacy.html");
    }

    /** The page is loaded hidden behind the indicator, and shown once fully loaded. */
    private static void assertPage(Activity activity, int webViewId, String url) {
        WebView web = activity.findViewById(webViewId);
        View indicator = activity.findViewById(R.id.ics_loading_indicator);
        // getLastLoadedUrl gives the URL of the latest load call on the view.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertEquals(View.GONE, web.getVisibility());

        // Stands in for the browser reporting 100 percent; this needs the activity to have set its
        // own WebChromeClient, which drives the swap of indicator and page.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);

        assertEquals(View.GONE, indicator.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
    }
}
