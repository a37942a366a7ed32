package com.elbelia.mobileapp;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The payment page: shows the "PaymentUrl" extra, and finishes without one as TenderWebViewActivity
 * does. Pages the payment site moves to stay in this screen.
 */
public class WebViewActivity extends AppCompatActivity {

    protected String getPageUrl() {
        return getIntent().getStringExtra("PaymentUrl");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        String url = getPageUrl();
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }
}
