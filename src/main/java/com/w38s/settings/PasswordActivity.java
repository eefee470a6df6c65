/*
 * Loads the page named by getPagePath() into a web view prepared by appConfig.configureWebView.
 * The URL is the page's full URL wrapped by the auto-login link. Subclasses change only the path,
 * so each one reuses this layout, toolbar and progress handling.
 */
package com.w38s.settings;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.w38s.BaseActivity;

import web.id.isipulsa.appkita.R;

/**
 * Changes the account password: shows the server's page for it
 * (/in-app/settings/change-password) in the app's web view, signed in through the auto-login
 * link. PinTrxActivity is the same screen on another page.
 */
public class PasswordActivity extends BaseActivity {

    /** The server page that this screen shows. */
    String getPagePath() {
        return "/in-app/settings/change-password";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_webview_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        View progressBar = findViewById(R.id.progressBar);
        WebView webView = findViewById(R.id.webView);
        // configureWebView runs first, so any WebViewClient it sets is replaced by the one set
        // below.
        appConfig.configureWebView(this, webView);
        // Links of the page stay in this view.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });
        // getPagePath() is read only here, so an override in a subclass changes the page and
        // nothing else.
        webView.loadUrl(appConfig.buildAutoLoginUrl(appConfig.buildUrl(getPagePath())));
    }
}
