/*
 * Shows the page from the "url" extra in a WebView built in code, titled from the "title" extra. A
 * plain WebViewClient keeps link navigation inside the view, and JavaScript is enabled.
 */
package com.net.aha;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

// The small in-app page that openUrl opens: a WebView under the given title.
public class WebPageActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        setTitle(getIntent().getStringExtra("title"));
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
