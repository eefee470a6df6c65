/*
 * Controls the web view inside the popup dialog built by HomeActivity.showPopupWebDialog. It
 * reveals the page when loading finishes, closes the dialog on any reported load or HTTP error,
 * answers HTTP authentication only for the app's own API host, and hands any navigation away from
 * the popup url back to the app. The app host is derived on each request from the get API url.
 */
package com.w38s;

import android.net.Uri;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

class PopupWebViewClient extends WebViewClient {

    final HomeActivity activity;
    final AlertDialog dialog;
    final ProgressBar progressBar;
    final WebView webView;
    final String popupUrl;

    PopupWebViewClient(HomeActivity activity,AlertDialog dialog,ProgressBar progressBar, WebView webView, String popupUrl) {
        this.activity = activity;
        this.dialog = dialog;
        this.progressBar = progressBar;
        this.webView = webView;
        this.popupUrl = popupUrl;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        dialog.dismiss();
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // Credentials go only to the host of the API url, compared without regard to case. Other
        // hosts get the default handling.
        if (isAppHost(host)) {
            handler.proceed(activity.appConfig.getUsername(), activity.appConfig.getToken());
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    private boolean isAppHost(String host) {
        final String appHost = Uri.parse(activity.appConfig.buildApiUrl("get")).getHost();
        return host != null && appHost != null && host.equalsIgnoreCase(appHost);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        dialog.dismiss();
    }

    // stays in the popup only while the url is the popup's own; anything else is handed to the app
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Both urls get a trailing slash before the case-insensitive comparison. For example, with
        // a popup url resolving to host/promo, a link to host/promo becomes host/promo/ and stays
        // in the popup. A link to host/promo?a=1 becomes host/promo?a=1/, which differs, so the
        // dialog closes and handleUrl opens it.
        String baseUrl = activity.appConfig.resolveUrl(popupUrl).toLowerCase();
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }

        String linkUrl = url;
        if (!linkUrl.endsWith("/")) {
            linkUrl = linkUrl + "/";
        }

        if(linkUrl.toLowerCase().equals(baseUrl)){
            return false;
        } else {
            dialog.dismiss();
            activity.appConfig.handleUrl(url);
            return true;
        }
    }
}
