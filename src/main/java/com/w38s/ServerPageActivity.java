/*
 * Base for screens that show one server page. Subclasses give the route path and a title resource.
 * onCreate builds the full page URL and loads it through the auto-login URL. Navigation to the
 * page itself, or to the auto-login endpoint, stays in the web view, while every other link is
 * handed to appConfig.handleUrl. The progress bar hides when any page finishes loading.
 */
package com.w38s;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import web.id.isipulsa.appkita.R;

/**
 * A screen that shows one page of the server (its route path) in the app's web view, signed in
 * through the auto-login url. Links to other pages are handed to the app.
 */
abstract class ServerPageActivity extends BaseActivity {

    /** The page's route path, as ConfigManager.resolveIntent maps it to this screen. */
    abstract String getPagePath();

    /**
     * A string resource id, passed to Toolbar.setTitle.
     */
    abstract int getPageTitle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_page_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getPageTitle());
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        final ProgressBar progressBar = findViewById(R.id.progressBar);
        final WebView webView = findViewById(R.id.webView);
        // Built once and captured by the client, which compares every navigation against it.
        final String pageUrl = appConfig.buildUrl(getPagePath());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // the page itself (after the auto-login redirect) loads here, anything else goes to the app
                String url = request.getUrl().toString();
                // Compared ignoring case and one trailing slash, so "…/akun/contact-us/" matches
                // "…/akun/contact-us". Returning false lets the web view load the URL itself.
                if (trimSlash(url).equalsIgnoreCase(trimSlash(pageUrl)) || url.contains("/api/v2/autologin")) {
                    return false;
                }
                appConfig.handleUrl(url);
                // Returning true cancels the load in this web view after the app has handled the
                // URL.
                return true;
            }
        });
        // Configured after the client is set and before the first load.
        appConfig.configureWebView(this, webView);
        webView.loadUrl(appConfig.buildAutoLoginUrl(pageUrl));
    }

    private static String trimSlash(String url) {
        // Removes at most one trailing slash: "a//" becomes "a/".
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
