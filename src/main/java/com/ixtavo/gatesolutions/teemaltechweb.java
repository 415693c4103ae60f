/*
 * Fills the screen with a WebView and loads the address held in the dev_website_url string
 * resource.
 */
package com.ixtavo.gatesolutions;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/**
 * Shows the developer's web page.
 */
public class teemaltechweb extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getString(R.string.dev_website_url));
    }
}
