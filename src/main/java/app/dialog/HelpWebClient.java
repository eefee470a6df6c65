/*
 * WebView client for the help sheet that ties page navigation and HTTP authentication to the
 * single URL that ConfigManager resolves from urlPath. When loading finishes, the progress bar is
 * swapped for the page. Main-frame failures close the owning HelpDialog. Links to anywhere else
 * dismiss the dialog and are then passed to ConfigManager.handleUrl.
 */
package app.dialog;

import android.net.Uri;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.config.ConfigManager;

/**
 * Keeps the help WebView on its one page. Any other navigation or an error on the page itself
 * closes the dialog.
 */
class HelpWebClient extends WebViewClient {
    final HelpDialog dialog;
    final ConfigManager config;
    final String urlPath;
    final ProgressBar progressBar;
    final WebView webView;

    HelpWebClient(HelpDialog dialog, ConfigManager config, String urlPath, ProgressBar progressBar, WebView webView) {
        this.dialog = dialog;
        this.config = config;
        this.urlPath = urlPath;
        this.progressBar = progressBar;
        this.webView = webView;
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // Credentials go only to the host of the help URL, compared without regard to case. A
        // challenge from any other host, or a target URL with no host, is cancelled.
        String appHost = Uri.parse(config.resolveUrl(urlPath)).getHost();
        if (appHost != null && appHost.equalsIgnoreCase(host)) {
            handler.proceed(config.getUsername(), config.getToken());
        } else {
            handler.cancel();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Both sides are lowercased and given one trailing slash before comparing. For example, a
        // target ending in /Help and a tapped URL ending in /help/ both become .../help/, so the
        // tapped URL loads in place.
        String targetUrl = config.resolveUrl(urlPath).toLowerCase();
        if (!targetUrl.endsWith("/")) targetUrl += "/";

        if ((url.endsWith("/") ? url : url + "/").toLowerCase().equals(targetUrl)) {
            // continue
            return false;
        } else {
            dialog.dismiss();
            // Receives the URL as it was tapped.
            config.handleUrl(url);
            return true;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // WebView reports errors from any request; only a failed page itself closes the dialog.
        if (request.isForMainFrame()) dialog.dismiss();
    }

    @Override
    public void onReceivedHttpError(
    		WebView view,
    		WebResourceRequest request,
    		WebResourceResponse errorResponse
    ) {
    	if (request.isForMainFrame()) dialog.dismiss();
    }
}
