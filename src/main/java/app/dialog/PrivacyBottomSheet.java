/*
 * Shows the privacy policy page in a bottom sheet that the user must answer with agree or
 * disagree. The constructor inflates the terms layout, starts loading the privacy-policy URL from
 * ConfigManager, and keeps agree disabled until the page has finished. Tapped links are blocked,
 * and a failed main page hides the WebView. Once the sheet is shown, either button dismisses it
 * and reports the choice to the PrivacyListener.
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
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.config.ConfigManager;

import web.id.isipulsa.appkita.R;

public class PrivacyBottomSheet extends BottomSheetDialog {
    boolean hideProgress;

    Activity activity;

    WebView webView;
    View view;

    PrivacyListener listener;

    public PrivacyBottomSheet(Activity activity, boolean hideProgress) {
        super(activity);

        this.activity = activity;
        this.hideProgress = hideProgress;
        setup();
    }

    private void setup() {
        view = View.inflate(activity, R.layout.tos_bottomsheetdialog, null);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.privacy_policy);

        // Disabled so the user can't agree before the policy text has loaded; onPageFinished turns
        // it back on.
        view.findViewById(R.id.agree).setEnabled(false);

        webView = view.findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels every navigation, so links in the policy never leave this
                // page.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                PrivacyBottomSheet.this.view.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                PrivacyBottomSheet.this.view.findViewById(R.id.agree).setEnabled(true);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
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
        webView.loadUrl(ConfigManager.getInstance(activity).buildUrl("privacy-policy"));

        super.setContentView(view);
        // Not cancelable, so back presses and outside taps don't close it; the two buttons are the
        // way out.
        super.setCancelable(false);
        super.setOnShowListener(di -> {
            // Buttons are wired on show. setListener must be called before the user taps, since
            // both handlers call the listener without a null check.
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
                // Peek height is set to the full content height so the sheet opens entirely.
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
            }
        });
    }

    /**
     * Returns this so it can be chained onto the constructor before show().
     */
    public PrivacyBottomSheet setListener(PrivacyListener listener) {
        this.listener = listener;
        return this;
    }

    public interface PrivacyListener {
        void onAgree();
        void onDisagree();
    }
}
