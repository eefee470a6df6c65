/*
 * Controls the WebView in the login screen's help dialog. Only the help page itself loads inside
 * the dialog. Clicking any other link closes the dialog and passes the link to the session. A load
 * error or HTTP error on the main frame also closes the dialog. When the page finishes, the
 * progress bar is swapped for the WebView. HTTP authentication is answered with the session's
 * username and token, and only for the help page's own host.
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

class HelpDialogWebClient extends WebViewClient
{
    /**
     * Gives access to the session, for link handling and for the credentials used in HTTP
     * authentication.
     */
    final LoginActivity activity;
    final ProgressBar progressBar;
    /**
     * Address of the help page; used both to recognise in-dialog navigation and to read the host
     * allowed for authentication.
     */
    final String url;
    final WebView webView;
    final AlertDialog dialog;

    HelpDialogWebClient(LoginActivity activity, String url, AlertDialog dialog, ProgressBar progressBar, WebView webView)
    {
        super();
        this.activity = activity;
        this.url = url;
        this.dialog = dialog;
        this.progressBar = progressBar;
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String clickedUrl)
    {
        // Only the help page itself is shown here; other links close the dialog and go to the app
        String helpUrl = url.toLowerCase();
        // Both addresses are lowercased and get a trailing slash so that small differences don't
        // count as another page; for example, "/Help" and "/help/" both compare as "/help/".
        if (!helpUrl.endsWith("/")) helpUrl += "/";

        String clickedWithSlash = clickedUrl;
        if (!clickedWithSlash.endsWith("/")) clickedWithSlash += "/";

        // Returning false lets the WebView load the help page itself inside the dialog.
        if (clickedWithSlash.toLowerCase().equals(helpUrl)) return false;

        dialog.dismiss();

        // Any other link is handed on as it was clicked.
        activity.session.handleUrl(clickedUrl);
        // Returning true stops the WebView from loading the link, since the session has taken it
        // over.
        return true;
    }

    @Override
    public void onReceivedHttpError(final WebView view, final WebResourceRequest request, final WebResourceResponse errorResponse)
    {
        // Only an HTTP error for the help page itself closes the dialog, not one for a subresource.
        if (request.isForMainFrame()) dialog.dismiss();
    }

    @Override
    public void onPageFinished(final WebView view, final String pageUrl)
    {
        // Runs for each finished page load, so the spinner stays hidden after the first page.
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error)
    {
        // Network or load failures of subresources are ignored; only a failing help page closes
        // the dialog.
        if (request.isForMainFrame()) dialog.dismiss();
    }

    @Override
    public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm)
    {
        // A missing host on either side, or any host other than the help page's host, cancels the
        // request so the session credentials are never sent there.
        String helpHost = Uri.parse(url).getHost();
        if (helpHost == null || host == null || !helpHost.equalsIgnoreCase(host)) {
            handler.cancel();
            return;
        }
        // The session token is given as the password for the HTTP authentication challenge.
        handler.proceed(activity.session.getUsername(), activity.session.getToken());
    }
}
