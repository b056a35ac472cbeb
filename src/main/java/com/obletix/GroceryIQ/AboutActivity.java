package com.obletix.GroceryIQ;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obletix.GroceryIQ.app.ActionBarBaseActivity;
import com.obletix.GroceryIQ.app.ActionBarInfo;
import com.obletix.mobile.util.AppInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * AboutActivity displays the app version, revision and the about page.
 */

public class AboutActivity extends ActionBarBaseActivity {
    private WebView mAboutView;
    private AboutViewClient mWebViewClient;
    private TextView mVersion;
    private TextView mRevision;
    private LinearLayout mProgressIndicator;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_activity);

        // Setup the initial views
        int progressId;
        // The layout carries two loading indicators, and which one is used depends on whether the
        // action bar is supported.
        if (isActionBarSupported()) {
            progressId = R.id.ics_loading_indicator;
        } else  {
            progressId = R.id.loading_indicator;
        }
        mProgressIndicator = (LinearLayout)findViewById(progressId);
        mProgressIndicator.setVisibility(View.VISIBLE);

        String version = AppInfo.getInstance().getAppVersion();
        mVersion = (TextView)findViewById(R.id.version);
        mVersion.setText(String.format(getString(R.string.about_version), version));
        mRevision = (TextView)findViewById(R.id.revision);
        mRevision.setText(String.format(getString(R.string.about_revision), "6790:ca9ed9ddbf2a"));

        mWebViewClient = new AboutViewClient();

        mAboutView = (WebView)findViewById(R.id.about_content);
        // The page stays hidden until the chrome client reports 100% progress, so the loading
        // indicator is what the user sees first.
        mAboutView.setVisibility(View.GONE);
        mAboutView.setWebViewClient(mWebViewClient);
        mAboutView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Monitor the page load, switch out the activity indicates when the
                // page has been fully loaded.
                if (progress >= 100) {
                    mProgressIndicator.setVisibility(View.GONE);
                    mAboutView.setVisibility(View.VISIBLE);
                }
            }
        });

        // With caching off, every visit fetches the about page fresh from the network.
        mAboutView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mAboutView.getSettings().setJavaScriptEnabled(true);

        String aboutURI = getString(R.string.about_url);
        mAboutView.loadUrl(aboutURI);

        // The database dump only runs when the GIQDUMPDBS log tag is set to VERBOSE on the device.
        if (Log.isLoggable("GIQDUMPDBS", Log.VERBOSE)) {
            dumpUserDatabases();
        }
    }

    private class AboutViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Copies a database from the app's databases folder to a hidden file (the name gets a leading
     * dot) in the app's own folder on external storage, which other apps cannot read. Any
     * IOException, such as a missing source file, is printed and that copy is skipped.
     */
    private void dumpDatabase(String dbName) {
        try {
            String destPath = getDatabasePath(dbName).getPath();

            BufferedInputStream src = new BufferedInputStream(new FileInputStream(destPath));
            try {

            FileOutputStream dest = new FileOutputStream(new File(getExternalFilesDir(null), "." + dbName));
            try {

            byte buffer[] = new byte[1048576];    // 1M buffer

            int count = src.read(buffer);

            // read() returns -1 at end of file, so the loop stops on any count of zero or less.
            while (count > 0) {
                dest.write(buffer, 0, count);
                count = src.read(buffer);
            }
            } finally {
                dest.close();
            }
            } finally {
                src.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void dumpUserDatabases() {
        dumpDatabase("userdata.db");
        dumpDatabase("ua.db");
        dumpDatabase("offers.db");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bResult = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            WebBackForwardList history = mAboutView.copyBackForwardList();
            // Back only steps through web history when the current index is above 0. Otherwise it
            // falls through to the default key handling.
            if (history.getCurrentIndex() > 0) {
                mAboutView.goBack();
                return bResult;
            }
        } else if (keyCode == KeyEvent.KEYCODE_U) {
            if (Log.isLoggable("GIQDUMPDBS", Log.VERBOSE)) {
                dumpUserDatabases();
            }
        }
        bResult = super.onKeyDown(keyCode, event);

        return bResult;
    }

    @Override
    public ActionBarInfo getActionBarInfo() {
        return new ActionBarInfo(getResources().getString(R.string.about_title));
    }

}
