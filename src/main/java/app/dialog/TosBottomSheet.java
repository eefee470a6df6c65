/*
 * Shows the terms of service page in a non-cancelable bottom sheet and reports whether the user
 * agrees. Setup runs in the constructor: it loads the tos URL built by ConfigManager, keeps the
 * agree button disabled until onPageFinished, blocks every link, and hides the WebView if the main
 * page fails. The agree and disagree buttons are wired when the sheet shows; each dismisses the
 * sheet and then calls the matching TosListener method.
 */
package app.dialog;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.config.ConfigManager;

import web.id.isipulsa.appkita.R;

public class TosBottomSheet extends BottomSheetDialog {
    boolean hideProgress;

    Activity activity;

    WebView webView;
    View view;

    TosListener listener;

    public TosBottomSheet(Activity activity, boolean hideProgress) {
        super(activity);

        this.activity = activity;
        this.hideProgress = hideProgress;
        setup();
    }

    private void setup() {
        view = View.inflate(activity, R.layout.tos_bottomsheetdialog, null);

        // Stays disabled until the terms page reports that it finished loading, so agreement can't
        // come before the text is there.
        view.findViewById(R.id.agree).setEnabled(false);

        webView = view.findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true blocks all in-page navigation, keeping the sheet on the terms
                // page.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                TosBottomSheet.this.view.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                TosBottomSheet.this.view.findViewById(R.id.agree).setEnabled(true);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a main-page failure hides the WebView; failed subresources leave it
                // visible.
                if (request.isForMainFrame()) webView.setVisibility(View.GONE);
            }
        });

        ConfigManager.getInstance(activity).configureWebView(activity, webView);
        // With hideProgress the progress overlay goes at once; otherwise it stays until the page
        // has finished loading.
        if (hideProgress) {
            view.findViewById(R.id.progressLayout).setVisibility(View.GONE);
            webView.setPadding(0, 0, 0, 0);
        }
        webView.loadUrl(ConfigManager.getInstance(activity).buildUrl("tos"));

        super.setContentView(view);
        super.setCancelable(false);
        // In both handlers, dismissal comes before the listener call. The listener must already be
        // set by then, because it is called without a null check.
        super.setOnShowListener(di -> {
            view.findViewById(R.id.disagree).setOnClickListener(v -> {
                di.dismiss();

                listener.onDisagree();
            });

            view.findViewById(R.id.agree).setOnClickListener(v -> {
                di.dismiss();

                listener.onAgree();
            });

            BottomSheetDialog d = (BottomSheetDialog) di;
            if (d.getWindow() != null) d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
            }
        });
    }

    /**
     * Chainable, so a caller can write new TosBottomSheet(...).setListener(...) and then show it.
     */
    public TosBottomSheet setListener(TosListener listener) {
        this.listener = listener;
        return this;
    }

    public interface TosListener {
        void onAgree();
        void onDisagree();
    }
}
