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
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class GroceryIQAboutActivity extends Activity {
    private AboutViewClient mWebViewClient;
    private WebView mAboutView;
    private LinearLayout mProgressIndicator;
    private TextView mVersion;
    private TextView mRevision;

    private final static String GIQ_ABOUT_URI = "http://www.vendor.example/mobile/giq/androidabout.html";

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.about_giq);
        mProgressIndicator = (LinearLayout)findViewById(R.id.loading_indicator);
        mProgressIndicator.setVisibility(View.VISIBLE);

        mVersion = (TextView)findViewById(R.id.version);
        mVersion.setText(String.format(getString(R.string.about_version),getString(R.string.version_number)));
        
        mRevision = (TextView)findViewById(R.id.revision);
        mRevision.setText(String.format(
            getString(R.string.about_revision),
            "4052:1d2e83f1bcdf"
        ));
        
        mWebViewClient = new AboutViewClient();
        mAboutView = (WebView)findViewById(R.id.about_content);
        mAboutView.setVisibility(View.GONE);
        mAboutView.setWebViewClient(mWebViewClient);
        mAboutView.setWebChromeClient(new WebChromeClient() {
            
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (progress >= 100) {
                    mProgressIndicator.setVisibility(View.GONE);
                    mAboutView.setVisibility(View.VISIBLE);
                }
            }
        });
        mAboutView.getSettings().setJavaScriptEnabled(true);
        mAboutView.loadUrl(GIQ_ABOUT_URI);
    }
    
    private void dumpDatabase(String dbName) {
        
        FileOutputStream fout = null;
        BufferedInputStream in = null;
        
        try {
            String pkgName = getPackageName();
            in = new BufferedInputStream(
                new FileInputStream("/data/data/" + pkgName + "/databases/" 
                    + dbName));

            fout = new FileOutputStream(new File(getExternalFilesDir(null), "." + dbName));

            byte[] buffer = new byte[1024*1024];
            int count = in.read(buffer);
            while (count > 0) {
                fout.write(buffer, 0, count);
                count = in.read(buffer);
            }
        }
        catch (IOException e) {
        }
        finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
            }
            try {
                if (fout != null) fout.close();
            } catch (IOException e) {
            }
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            WebBackForwardList list;
            list = mAboutView.copyBackForwardList();
            if (list.getCurrentIndex() > 0) {
                mAboutView.goBack();
                return true;
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_U) {
            dumpDatabase("userdata.db");
            dumpDatabase("ua.db");
        }
        return super.onKeyDown(keyCode, event);
    }
    
    private class AboutViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
