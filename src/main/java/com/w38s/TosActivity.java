/*
 * Shows the server's "tos" page in a web view under a toolbar whose up arrow closes the screen,
 * with a progress bar until loading ends.
 */
package com.w38s;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import web.id.isipulsa.appkita.R;

/**
 * The terms of service page (the server's "tos" page) in a web view.
 */
public class TosActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tos_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        final View progressBar = findViewById(R.id.progressBar);
        WebView webView = findViewById(R.id.webView);
        // A custom client keeps followed links inside this view. The progress bar is hidden the
        // first time a page finishes and is never shown again.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(appConfig.buildUrl("tos"));
    }
}
