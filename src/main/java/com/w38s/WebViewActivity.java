/*
 * Shows the web page given by the url extra inside a WebView and keeps the app in charge of where
 * its links go. Every navigation passes through handleUrl. It keeps the custom bottom menu in
 * step, sends pages on homeHost or the trustedHosts list to a native screen when appConfig maps
 * them to one (letting the rest load in place), and hands all other links to outside apps. The
 * page can call the bridge registered as w38s for a date, a barcode or a contact number; each call
 * stores the target element id in pendingInputId, and the answer is written into that element with
 * a change event. One result launcher serves both the contact picker and the file chooser, and
 * pendingAction tells its callback which request is outstanding.
 */
package com.w38s;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Arrays;

import app.config.ConfigManager;
import androidx.activity.result.contract.ActivityResultContracts;
import app.dialog.AlertBuilder;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResult;
import app.network.AppToast;
import app.network.BottomMenuHelper;
import app.network.MenuActions;
import app.network.WebAppBridge;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONException;
import org.json.JSONObject;

import web.id.isipulsa.appkita.R;

public class WebViewActivity extends BaseActivity implements ZXingScannerView.ResultHandler {

    /**
     * The scanner sheet, kept so that a navigation or a finished scan can dismiss it.
     */
    BottomSheetDialog bottomSheet;
    Toolbar toolbar;
    LinearLayout errorLayout;
    ProgressBar progressBar;
    ZXingScannerView scannerView;
    /**
     * Callback of the WebView's current file chooser request; it is answered once and then set to
     * null.
     */
    ValueCallback<Uri[]> filePathCallback;
    WebView webView;
    String homeHost;
    /**
     * Element id from the latest bridge call. A later call replaces it before an earlier result
     * arrives, so the answer goes to the newest element.
     */
    String pendingInputId;
    /**
     * Set just before each launcher.launch call and read by the launcher callback registered in
     * onCreate.
     */
    int pendingAction = 0;
    /**
     * Set by a load error, cleared when a page starts, and read when the page finishes to choose
     * between showing the page and showing the error view.
     */
    boolean hasError = false;
    BottomNavigationView bottomNavigation;
    /**
     * Parsed custom_bottom_menu preference. It stays null when there is none or it fails to parse,
     * and handleUrl then leaves the bottom menu alone.
     */
    JSONObject customMenu;
    /**
     * Captured in onCreate before any link changes them, so handleUrl can restore the normal
     * selection colours.
     */
    ColorStateList defaultTextColor, defaultIconTint;

    // What the shared activity launcher was started for
    final int ACTION_RELOAD = 1;
    final int ACTION_PICK_CONTACT = 2;
    final int ACTION_FILE_CHOOSER = 3;

    ActivityResultLauncher<Intent> launcher;

    private void setupWebView(String url) {
        webView.setWebViewClient(new PageClient());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUserAgentString("WebView");
        settings.setGeolocationEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        webView.addJavascriptInterface(new JsBridge(this), "w38s");
        // A download link is not shown as a page. The spinner stops, the WebView steps back (or
        // the activity closes if it has no history), and the URL goes to whatever app handles
        // ACTION_VIEW.
        webView.setDownloadListener((downloadUrl, userAgent, contentDisposition, mimeType, contentLength) -> {
            hideProgress();
            onBackPressed();
            Intent download = new Intent(Intent.ACTION_VIEW);
            download.setData(Uri.parse(downloadUrl));
            startActivity(download);
        });
        // Dark rendering of the page follows the night bit of this activity's current
        // configuration.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    WebSettingsCompat.setForceDark(settings, WebSettings.FORCE_DARK_OFF);
                    break;

                case Configuration.UI_MODE_NIGHT_YES:
                    WebSettingsCompat.setForceDark(settings, WebSettings.FORCE_DARK_ON);
                    break;
            }
        }
        webView.setWebChromeClient(new ChromeClient());
        webView.loadUrl(url);
        findViewById(R.id.buttonRefresh).setOnClickListener(view -> {
            // The spinner is indeterminate while a navigation started in shouldOverrideUrlLoading
            // has not finished, so a reload at that moment is refused with a toast.
            if (WebViewActivity.this.progressBar.isIndeterminate()) {
                AppToast.makeToast(baseContext, getResources().getString(R.string.please_wait_), Toast.LENGTH_SHORT, AppToast.TYPE_INFO)
                        .show();
                return;
            }
            WebViewActivity.this.webView.reload();
        });
    }

    private class PageClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // After an error, the WebView is hidden behind the error view and the toolbar shows
            // the app name instead of the failed page's title.
            if (hasError) {
                toolbar.setTitle(getString(R.string.app_name));
                WebViewActivity.this.webView.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            } else {
                toolbar.setTitle(webView.getTitle());
            }
            hideProgress();
            // A successful load after an earlier error swaps the error view back out. Because
            // onPageStarted cleared hasError, a refresh that works restores the page.
            if (!hasError && (errorLayout.getVisibility() == View.VISIBLE || WebViewActivity.this.webView.getVisibility() == View.GONE)) {
                errorLayout.setVisibility(View.GONE);
                WebViewActivity.this.webView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
            hasError = false;
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // matches tests the whole description, so only the exact text net::ERR_FAILED is
            // ignored. Any other error marks the page as failed and shows its description in the
            // message view.
            if (!description.matches("net::ERR_FAILED")) {
                hasError = true;
                ((TextView) findViewById(R.id.message)).setText(description);
                hideProgress();
            }
            super.onReceivedError(webView, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // True from handleUrl stops the WebView from loading the URL; false lets it load in
            // place.
            return WebViewActivity.this.handleUrl(Uri.parse(url));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Starts the spinner that the refresh button checks and closes the scanner sheet
            // before the URL is decided.
            WebViewActivity.this.progressBar.setIndeterminate(true);
            WebViewActivity.this.progressBar.setVisibility(View.VISIBLE);
            if (bottomSheet != null) {
                bottomSheet.dismiss();
            }
            return WebViewActivity.this.handleUrl(request.getUrl());
        }

    }

    private class ChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            String host = Uri.parse(origin).getHost();
            host = host == null ? null : host.toLowerCase().replaceFirst("^www\\.", "");
            callback.invoke(origin, host != null && (host.equals(homeHost) || Arrays.asList(ConfigManager.trustedHosts).contains(host)), false);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            String host = request.getOrigin().getHost();
            host = host == null ? null : host.toLowerCase().replaceFirst("^www\\.", "");
            // For a matching host, every resource the page asked for is granted at once; any other
            // origin, or one without a host, is denied.
            if (host != null && (host.equals(homeHost) || Arrays.asList(ConfigManager.trustedHosts).contains(host))) {
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // An earlier request that is still open is answered with null first, so the WebView
            // treats it as cancelled before the new callback replaces it.
            if (WebViewActivity.this.filePathCallback != null) {
                WebViewActivity.this.filePathCallback.onReceiveValue(null);
                WebViewActivity.this.filePathCallback = null;
            }
            WebViewActivity.this.filePathCallback = filePathCallback;
            Intent chooser = fileChooserParams.createIntent();
            try {
                pendingAction = ACTION_FILE_CHOOSER;
                launcher.launch(chooser);

                return true;
            } catch (ActivityNotFoundException e) {
                WebViewActivity.this.filePathCallback = null;
                return false;
            }
        }
    }

    private class JsBridge extends WebAppBridge {

        JsBridge(Activity activity) {
            super(activity);
        }

        @JavascriptInterface
        public void showCalendar(String id) {
            pendingInputId = id;
            runOnUiThread(() -> {
                CalendarView calendar = new CalendarView(baseContext);
                final android.app.Dialog calendarDialog = (new AlertBuilder(baseContext)).setView(calendar).create();
                // The date listener is attached when the dialog shows, and the dialog closes after
                // the first pick. The element id is read from pendingInputId at pick time, not
                // when showCalendar was called.
                calendarDialog.setOnShowListener(dialogInterface -> calendar.setOnDateChangeListener((view, year, month, dayOfMonth) -> {
                    String d = String.valueOf(dayOfMonth);
                    // CalendarView counts months from 0, hence the +1. Day 5 with month index 2
                    // becomes 05-03- followed by the year.
                    String m = String.valueOf(month + 1);
                    String y = String.valueOf(year);
                    if (d.length() == 1) {
                        d = "0" + d;
                    }
                    if (m.length() == 1) {
                        m = "0" + m;
                    }
                    String date = String.format("%s-%s-%s", d, m, y);
                    // Both values go through JSONObject.quote so they arrive as JavaScript string
                    // literals, and the change event lets the page react to the filled field.
                    WebViewActivity.this.webView.evaluateJavascript("(function(){var e = document.getElementById(" + JSONObject.quote(pendingInputId) + "); e.value = " + JSONObject.quote(date) + ";e.dispatchEvent(new Event('change'));})()", null);
                    dialogInterface.dismiss();
                }));
                calendarDialog.show();
            });
        }

        @JavascriptInterface
        public void scanBarcode(String id) {
            pendingInputId = id;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 3 is matched in onRequestPermissionsResult, which opens the
                    // scanner once the camera is allowed; pendingInputId is already set for that
                    // later step.
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 3);
                    return;
                }
            }
            runOnUiThread(WebViewActivity.this::showBarcodeScanner);
        }

        @JavascriptInterface
        public void pickContact(String id) {
            pendingInputId = id;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 2 resumes the contact pick in onRequestPermissionsResult after
                    // the permission is granted.
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 2);
                    return;
                }
            }
            launchContactPicker();
        }
    }

    private void launchContactPicker() {
        // Picking from the phone table returns the URI of one phone row, whose last path segment
        // the launcher callback uses as the row _ID.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        pendingAction = ACTION_PICK_CONTACT;
        launcher.launch(intent);
    }

    private void hideProgress() {
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.GONE);
    }

    private void openExternally(Uri uri) {
        // onBackPressed runs first, so the WebView goes back a page, or the activity closes when
        // there is no history, before the outside app opens.
        onBackPressed();
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Decides for one URL whether the app handles it (true) or the WebView loads it (false), after
     * first syncing the bottom menu with that URL.
     */
    private boolean handleUrl(Uri uri) {
        if (customMenu != null) {
            try {
                int pos = BottomMenuHelper.findActiveIndex(baseContext, WebViewActivity.class.getName(), uri.toString(), customMenu.getJSONArray("menu"));
                // A matching menu entry is checked with the normal colours. Otherwise the tints
                // collapse to the single default colour so no item looks selected, and home is
                // checked underneath.
                if (pos > -1) {
                    bottomNavigation.setItemIconTintList(defaultIconTint);
                    bottomNavigation.setItemTextColor(defaultTextColor);
                    bottomNavigation.getMenu().getItem(pos).setChecked(true);
                } else {
                    if (defaultIconTint != null)
                        bottomNavigation.setItemIconTintList(ColorStateList.valueOf(defaultIconTint.getDefaultColor()));
                    if (defaultTextColor != null)
                        bottomNavigation.setItemTextColor(ColorStateList.valueOf(defaultTextColor.getDefaultColor()));
                    bottomNavigation.getMenu().findItem(R.id.navb_home).setChecked(true);
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        String host = uri.getHost();
        // An opaque URI such as tel:123 has no host, so it always leaves the app.
        if (host == null) {
            openExternally(uri);
            return true;
        }
        host = host.toLowerCase();
        host = host.replaceFirst("^www\\.", "");
        if (host.equals(homeHost) || Arrays.asList(ConfigManager.trustedHosts).contains(host)) {
            // A matching host with no path sends the user to HomeActivity.
            if (uri.getPath() == null) {
                onBackPressed();
                startActivity(new Intent(baseContext, HomeActivity.class));
                return true;
            }
            // When the config maps this URL to a native screen, that screen starts and this one
            // finishes; with no mapping, the WebView loads the page.
            Intent intent = appConfig.resolveIntent(uri.toString(), uri.getPath().toLowerCase());
            if (intent != null) {
                baseContext.startActivity(intent);
                finish();
                return true;
            }
        } else {
            openExternally(uri);
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied permission leaves pendingInputId set but does nothing else.
        if (requestCode == 2) {
            // grantResults can be empty when the request is interrupted, so its length is checked
            // before the first entry.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchContactPicker();
            }
        } else if (requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                runOnUiThread(WebViewActivity.this::showBarcodeScanner);
            }
        }
    }

    public void showBarcodeScanner() {
        View view = View.inflate(baseContext, R.layout.barcode_scanner, null);
        ViewGroup contentFrame = view.findViewById(R.id.content_frame);
        // A new camera view is made for each sheet. The sheet's dismiss listener stops and clears
        // it, and onPause and onResume rely on that.
        scannerView = new ZXingScannerView(baseContext);
        contentFrame.addView(scannerView);
        bottomSheet = new BottomSheetDialog(baseContext);
        bottomSheet.setContentView(view);
        bottomSheet.setOnShowListener(dialog -> {
            BottomSheetDialog bSheet = (BottomSheetDialog) dialog;
            FrameLayout bSheetInternal = bSheet.findViewById(R.id.design_bottom_sheet);
            if (bSheetInternal != null) {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                // The peek height is set to the full screen height so the sheet opens at full
                // size. The camera starts only when the sheet's inner view is found.
                BottomSheetBehavior.from(bSheetInternal).setPeekHeight(dm.heightPixels);
                scannerView.setResultHandler(WebViewActivity.this);
                scannerView.startCamera();
            }
        });
        bottomSheet.setOnDismissListener(dialog -> {
            if (scannerView != null) {
                scannerView.stopCamera();
                scannerView = null;
            }
        });
        bottomSheet.show();
    }

    public String normalizePhone(String mobile) {
        if (!mobile.isEmpty()) {
            // Keeps only digits and dots, then rewrites a leading 628 as 08: +62 812-3456 becomes
            // 628123456 and then 08123456. An empty number is returned unchanged.
            mobile = mobile.replaceAll("[^\\d.]", "");
            if (mobile.length() >= 3) {
                if (mobile.startsWith("628")) {
                    mobile = "08" + mobile.substring(3);
                }
            }
        }
        return mobile;
    }

    @Override
    public void handleResult(Result result) {
        String code = result.getText();
        // The scanned text is passed as a quoted JS string literal
        webView.evaluateJavascript("(function(){var e = document.getElementById(" + JSONObject.quote(pendingInputId) + "); e.value = " + JSONObject.quote(code) + ";e.dispatchEvent(new Event('change'));})()", null);
        if (bottomSheet != null) {
            // Dismissing also runs the dismiss listener, which stops the camera.
            bottomSheet.dismiss();
        }
    }

    public void menuClickListener(@NonNull final MenuItem item) {
        MenuActions.handleMenuItem(this, item);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and leaves the activity only when there is
        // none.
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_activity);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Registered in onCreate because a launcher must exist before the activity starts. The
        // arrow-style switch has no fall-through, so each arm handles exactly one pendingAction.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
            switch (pendingAction) {
                case ACTION_RELOAD -> {
                    if (result.getResultCode() == RESULT_OK) {
                        webView.reload();
                    }
                }
                case ACTION_PICK_CONTACT -> {
                    if (result.getResultCode() == RESULT_OK && pendingInputId != null) {
                        if (result.getData() != null) {
                            Uri contactUri = result.getData().getData();
                            if (contactUri != null) {
                                // Looks up the phone row by the _ID taken from the returned URI
                                // and reads only its number.
                                Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.CommonDataKinds.Phone._ID + "=?", new String[]{(contactUri.getLastPathSegment())}, null);
                                if (cursor != null) {
                                    if (cursor.getCount() > 0) {
                                        cursor.moveToFirst();
                                        String mobile = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                        mobile = normalizePhone(mobile);
                                        webView.evaluateJavascript("(function(){var e = document.getElementById(" + JSONObject.quote(pendingInputId) + "); e.value = " + JSONObject.quote(mobile) + ";e.dispatchEvent(new Event('change'));})()", null);
                                    }
                                    cursor.close();
                                }
                            }
                        }
                    }
                }
                case ACTION_FILE_CHOOSER -> {
                    if (filePathCallback != null) {
                        Uri uri = null;
                        if (result.getData() != null && result.getResultCode() == RESULT_OK) {
                            uri = result.getData().getData();
                        }
                        // A cancelled or empty result is still answered with null so the WebView
                        // closes its request. The callback is then cleared so onShowFileChooser
                        // will not answer it a second time.
                        filePathCallback.onReceiveValue(uri != null ? new Uri[]{uri} : null);
                        filePathCallback = null;
                    }
                }
            }
        });
        appConfig.clearSession();
        progressBar = findViewById(R.id.progressBar);
        homeHost = appConfig.getHost();
        final CookieManager cookieManager = CookieManager.getInstance();
        // Stored cookies are removed without waiting for the result, and cookies are then
        // accepted, so the page starts without earlier session cookies.
        cookieManager.removeAllCookies(aBoolean -> {
        });
        cookieManager.setAcceptCookie(true);
        bottomNavigation = findViewById(R.id.navigation_bottom);
        defaultTextColor = bottomNavigation.getItemTextColor();
        defaultIconTint = bottomNavigation.getItemIconTintList();
        // hide_bottom_menu_webview defaults to true, which hides the bottom menu and makes the
        // toolbar arrow act as back. The menu shows only when that flag is false and
        // hide_bottom_menu is also false.
        if ((Boolean) appConfig.getConfig("hide_bottom_menu_webview", true)) {
            toolbar.setNavigationOnClickListener(view -> onBackPressed());
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            bottomNavigation.setVisibility(View.GONE);
        } else if (!((Boolean) appConfig.getConfig("hide_bottom_menu", false))) {
            Menu menu = bottomNavigation.getMenu();
            menu.findItem(R.id.navb_home).setChecked(true);
            // A stored custom menu replaces the items through BottomMenuHelper and turns on menu
            // syncing in handleUrl; bad JSON leaves the default items in place.
            if (appConfig.getPreferences().getString("custom_bottom_menu", null) != null) {
                try {
                    customMenu = new JSONObject(appConfig.getPreferences().getString("custom_bottom_menu", "{}"));
                    BottomMenuHelper.setupMenu(baseContext, bottomNavigation, customMenu);
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
            // Every item, custom or not, gets the bold face.
            for (int i = 0; i < menu.size(); i++) {
                applyMenuFont(menu.getItem(i));
            }
        } else {
            toolbar.setNavigationOnClickListener(view -> onBackPressed());
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            bottomNavigation.setVisibility(View.GONE);
        }
        // webView is looked up before the url check because onBackPressed and openExternally below
        // both read it.
        webView = findViewById(R.id.webView);
        errorLayout = findViewById(R.id.errorLayout);
        String url = getIntent().getStringExtra("url");
        if (url == null) {
            // With no url extra the WebView has no history yet, so this simply closes the
            // activity.
            onBackPressed();
            return;
        }
        Uri uri = Uri.parse(url);
        if (uri.getHost() != null) {
            String host = uri.getHost().toLowerCase();
            host = host.replaceFirst("^www\\.", "");
            if (host.equals(homeHost) || Arrays.asList(ConfigManager.trustedHosts).contains(host)) {
                // URLs already on the autologin path load unchanged; every other matching URL is
                // first wrapped by buildAutoLoginUrl.
                if (uri.getPath() != null && uri.getPath().toLowerCase().contains("/api/v2/autologin")) {
                    setupWebView(url);
                } else {
                    setupWebView(appConfig.buildAutoLoginUrl(url));
                }
            } else {
                // Outside hosts and URLs without a host never load here; they open externally and
                // the activity closes.
                openExternally(uri);
            }
        } else {
            openExternally(uri);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released while the activity is paused and restarted on resume only if a
        // scanner sheet is still open.
        if (scannerView != null) {
            scannerView.stopCamera();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (scannerView != null) {
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }
    }

}
