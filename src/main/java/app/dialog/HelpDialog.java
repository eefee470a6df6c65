/*
 * Provides two bottom-sheet pages that display web content. showHelpPage loads an auto-login URL
 * for a help path and hands navigation, auth and errors to HelpWebClient; the load starts only
 * when the sheet is shown. showInfoSheet reuses the terms layout as a plain viewer: it hides the
 * header, footer and disagree button, turns the agree button into a full-width close button, and
 * starts loading before the sheet opens. Both methods let ConfigManager configure the WebView
 * before loading.
 */
package app.dialog;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import app.config.ConfigManager;

import web.id.isipulsa.appkita.R;

public class HelpDialog extends BottomSheetDialog {
    /**
     * Passed to the ConfigManager calls in both methods and used to inflate the help layout.
     */
    Activity activity;

    public HelpDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public void showHelpPage(String urlPath) {
        final ConfigManager config = ConfigManager.getInstance(activity);
        final View contentView = View.inflate(activity, R.layout.custom_help_dialog, null);
        final ProgressBar progressBar = contentView.findViewById(R.id.progressBar);
        final WebView webView = contentView.findViewById(R.id.webView);

        setContentView(contentView);
        // Everything that touches the WebView waits for show, so the client, settings and URL are
        // applied to a sheet that is on screen. The resize input mode lets the page shrink above
        // the keyboard.
        setOnShowListener(di -> {
            HelpDialog.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            webView.setWebViewClient(new HelpWebClient(HelpDialog.this, config, urlPath, progressBar, webView));
            config.configureWebView(activity, webView);
            webView.loadUrl(config.buildAutoLoginUrl(urlPath));
        });
        show();
    }

    public void showInfoSheet(String title, String url) {
        View contentView = View.inflate(getContext(), R.layout.tos_bottomsheetdialog, null);
        contentView.findViewById(R.id.header).setVisibility(View.GONE);
        contentView.findViewById(R.id.footer).setVisibility(View.GONE);
        ((TextView) contentView.findViewById(R.id.title)).setText(title);

        WebView webView = contentView.findViewById(R.id.webView);
        contentView.findViewById(R.id.disagree).setVisibility(View.GONE);
        MaterialButton agree = contentView.findViewById(R.id.agree);

        agree.setText(R.string.close);
        // Replaces the agree button's layout params with full-width, wrap-content RelativeLayout
        // params, so the single close button spans the sheet now that disagree is hidden.
        agree.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        agree.setOnClickListener(view -> dismiss());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                contentView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        ConfigManager.getInstance(activity).configureWebView(activity, webView);
        webView.loadUrl(url);

        super.setContentView(contentView);
        super.setOnShowListener(di -> {
            HelpDialog.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            BottomSheetDialog d = (BottomSheetDialog) di;

            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                // Peek height equals the content's measured height, so the sheet opens fully
                // instead of at a partial height.
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(contentView.getHeight());
            }
        });
        show();
    }
}
