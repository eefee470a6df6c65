/*
 * Shows a page inside a WebView section. load attaches a client, applies the app's WebView
 * configuration and opens the page through its auto-login URL. The client hides the progress bar
 * when a page finishes and hides the whole section when the main page fails. It answers HTTP auth
 * only for the page or login host, and it passes navigation to any other URL to the app's URL
 * handler.
 */
package components;

import android.net.Uri;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.adapter.SectionRenderer;

import web.id.isipulsa.appkita.R;

/**
 * Web view section widget.
 * Wraps WebView with a progress bar; links to other pages are handed to the app.
 */
public class WebViewSection {

    public final SectionRenderer screen;
    public final WebViewModel model;
    public final View view;

    private final ProgressBar progressBar;
    private final WebView webView;

    public static class WebViewModel {
        public String url;
    }

    public WebViewSection(SectionRenderer screen, WebViewModel model) {
        this.screen = screen;
        this.model = model;
        view = View.inflate(screen.activity, R.layout.main_content_web_view, null);
        progressBar = view.findViewById(R.id.progressBar);
        webView = view.findViewById(R.id.webView);
    }

    public WebViewSection load() {
        // The client is set before loadUrl so the callbacks for the first page are caught.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView v, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest request, WebResourceError error) {
                // Only a failed main page hides the whole section.
                if (request.isForMainFrame()) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView v, HttpAuthHandler handler, String host, String realm) {
                // The stored username and token are offered only when the challenging host
                // matches; other hosts get the default handling.
                if (isSectionHost(host)) {
                    handler.proceed(screen.prefs.getUsername(), screen.prefs.getToken());
                } else {
                    super.onReceivedHttpAuthRequest(v, handler, host, realm);
                }
            }

            @Override
            public void onReceivedHttpError(WebView v, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request.isForMainFrame()) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // Compares lower-cased URLs with a trailing slash added, so a link that differs
                // from the section URL only by case or by a trailing slash loads in place. Any
                // other URL returns true, which keeps the WebView from loading it.
                String sectionUrl = screen.prefs.resolveUrl(model.url).toLowerCase();
                if (!sectionUrl.endsWith("/")) {
                    sectionUrl = sectionUrl + "/";
                }
                if (!(url.endsWith("/") ? url : url + "/").toLowerCase().equals(sectionUrl)) {
                    screen.prefs.handleUrl(url);
                    return true;
                }
                return false;
            }
        });

        screen.prefs.configureWebView(screen.activity, webView);
        webView.loadUrl(screen.prefs.buildAutoLoginUrl(model.url));

        return this;
    }

    /**
     * A null or empty host never matches. Otherwise a host matches if it equals, ignoring case,
     * the host of either the resolved page URL or the auto-login URL.
     */
    private boolean isSectionHost(String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        String pageHost = Uri.parse(screen.prefs.resolveUrl(model.url)).getHost();
        String loginHost = Uri.parse(screen.prefs.buildAutoLoginUrl(model.url)).getHost();
        return host.equalsIgnoreCase(pageHost) || host.equalsIgnoreCase(loginHost);
    }
}
