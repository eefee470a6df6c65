/*
 * Drives the home screen. onCreate wires the toolbar, drawer, bottom navigation, permission
 * launchers and intent-driven actions, and then loadPages fills the page container from the cached
 * main page or fetches it. Content comes from two API calls: fetchHomeData for products and pages,
 * and refreshAccount for account data. Both store menu JSON in shared preferences, which
 * loadTopMenu and updateToolbar later read back. The page renderer always holds the header view at
 * position 0, so later refreshes replace that slot instead of adding to it. Message, popup,
 * privacy and location dialogs are built here, and lifecycle callbacks mirror the current stage
 * into the renderer.
 */
package com.w38s;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;

import app.adapter.SectionRenderer;

import java.util.Map;
import java.util.Objects;

import components.BannerSection;
import components.HeaderSectionBuilder;
import components.ProductSectionLabel;
import components.TextSectionBuilder;
import components.ToolbarSection;

import app.dialog.AlertBuilder;
import app.dialog.ErrorDialogs;
import app.dialog.PrivacyBottomSheet;
import app.dialog.TosBottomSheet;

import app.config.PermissionHelper;
import app.config.ToolbarSettings;

import app.network.ApiRequester;
import app.network.AppToast;
import app.network.BottomMenuHelper;
import app.network.MenuActions;
import app.network.WebAppBridge;

import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts;

import com.squareup.picasso.Callback;

import app.widget.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import web.id.isipulsa.appkita.R;

/**
 * Activity utama aplikasi.
 * Menampilkan dashboard dengan toolbar dinamis, bottom menu, top menu kustom,
 * popup interaktif, geolokasi, dan integrasi aksi menu.
 */
public class HomeActivity extends ContactPicker implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * The permission callback compares this with pendingRequest to tell the notification prompt
     * from the location permission request, because both use one launcher.
     */
    static int notificationRequestCode;
    Toolbar toolbar;
    AppBarLayout appBarLayout;
    RelativeLayout topMenuToolbar;
    Menu navigationMenu;
    BottomNavigationView bottomNavigation;
    /**
     * One launcher serves both notification and location permission requests, so its callback
     * relies on pendingRequest to know which request finished.
     */
    ActivityResultLauncher permissionLauncher;
    ActivityResultLauncher locationSettingsLauncher;
    PermissionHelper.LocationMessages locationMessages;
    /**
     * Holds the code of the request in flight and is -1 before any request. It is set to
     * locationRequestCode before location settings open and to notificationRequestCode before the
     * notification permission is requested.
     */
    int pendingRequest = -1;
    final int locationRequestCode = 21;
    final int permissionRequestCode = 22;
    SectionRenderer pageRenderer;
    TextView navHeaderName, navHeaderEmail;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * resumedOnce is true only between onCreate and the first onResume, so that first resume does
     * not refresh a second time. homeAutoRefresh, read from config, enables a refresh on each
     * later resume.
     */
    boolean resumedOnce, homeAutoRefresh;
    ApiRequester requestClient;

    private void prepareHome(){

    }

    private void loadPages(){
        // Clearing the container and creating a new renderer makes every call start from an empty
        // page, so the header added next always lands at position 0.
        LinearLayout container = findViewById(R.id.pages);
        container.removeAllViews();
        pageRenderer = new SectionRenderer(this, container, new TransactionListener(this));
        pageRenderer.setListener(jsBridge);
        // Adds the header before any section. This gives it the position 0 that later
        // loadTopMenu(true) calls replace.
        loadTopMenu(false);
        try {
            // An empty or unparsable cached main page triggers fetchHomeData; if that call stores
            // non-empty results, it calls loadPages again. A cached page is shown at once, and
            // only the account data is refreshed.
            final JSONArray mainPages = new JSONArray(appConfig.getMainPage());
            if(mainPages.length() == 0){ // request main page if empty config
                fetchHomeData();
            } else {
                pageRenderer.addSections(mainPages);
                refreshAccount(false);
            }
        } catch (JSONException e) {
            fetchHomeData();
        }
    }

    private void checkLocationService() {
        final LocationManager manager = (LocationManager) baseContext.getSystemService( Context.LOCATION_SERVICE );
        // Without a location manager nothing happens, and the geolocation page is not loaded
        // either.
        if(manager != null) {
            // Only the GPS provider is checked. While it is off, a non-cancelable dialog is shown
            // and the geolocation page is not loaded.
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                final String rationale = this.locationMessages.getServiceDisabledMessage();
                final View dialogView = View.inflate(baseContext, R.layout.custom_alert_dialog_message, null);
                final TextView message = dialogView.findViewById(R.id.message);
                // Html.fromHtml with a mode flag needs API 24; older versions use the one-argument
                // form. The rationale may contain links such as tos or privacy-policy, which
                // createLinkClickListener handles.
                message.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(rationale, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(rationale));
                message.setOnTouchListener(createLinkClickListener(message));

                new AlertBuilder(baseContext)
                    .setCancelable(false)
                    .setTitle(R.string.location_service)
                    .setView(dialogView)
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                        // When location is marked required, cancelling calls
                        // ExitActivity.launchFresh instead of continuing without location.
                        if(this.locationMessages.getSettings().isRequired()){
                            ExitActivity.launchFresh(baseContext);
                        }
                    })
                    .setPositiveButton(R.string.open_settings, (dialog, which) -> {
                        // Setting pendingRequest first lets the settings launcher's callback run
                        // checkLocationService again on return. The dialog therefore repeats until
                        // GPS is on or the user cancels.
                        pendingRequest = locationRequestCode;
                        final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        locationSettingsLauncher.launch(intent);
                    })
                    .show();
                return;
            }
            loadGeolocationWebView();
        }
    }

    private void fetchHomeData() {
        final Map<String, String> params = appConfig.buildRequestParams();
        // Each requests[n] entry names one block that the get endpoint returns in the same
        // response, and the handler below reads each block by that name.
        params.put("requests[0]", "products");
        params.put("requests[1]", "main_page");
        params.put("requests[3]", "top_menu");
        params.put("requests[4]", "bottom_menu");
        params.put("requests[7]", "top_menu_v5");
        params.put("requests[8]", "config");
        requestClient.request(appConfig.buildApiUrl("get"), params, new ApiRequester.ApiCallback() {
            @Override
            public void onError(String error) {
                // The refresh spinner is stopped on both paths, so a pull-to-refresh never stays
                // spinning. A null error falls back to the generic connection message.
                swipeRefreshLayout.setRefreshing(false);
                ErrorDialogs.showError(baseContext,error == null ? getString(R.string.error_connecting) : error,false);
            }

            @Override
            public void onSuccess(String response) {
                swipeRefreshLayout.setRefreshing(false);
                try {
                    final JSONObject json = new JSONObject(response);
                    // A response with success false shows its message and stores nothing.
                    if (!json.getBoolean("success")) {
                        ErrorDialogs.showError(baseContext,json.getString("message"), true);
                        return;
                    }

                    appConfig.saveConfig(json);
                    // products is required. If it is missing, the JSONException path shows an
                    // error and the main page is not reloaded.
                    final JSONArray products = json.getJSONObject("products").getJSONArray("results");
                    appConfig.setProducts(products);

                    if (json.has("other_menu")) {
                        appConfig.getPreferences().edit().putString("other_menu", json.getJSONObject("other_menu").getJSONArray("results").toString()).apply();
                    }

                    if(json.has("top_menu_v5") && json.getJSONObject("top_menu_v5").getBoolean("success")) {
                        appConfig.getPreferences().edit().putString("custom_top_menu_v5", json.getJSONObject("top_menu_v5").getJSONObject("results").toString()).apply();
                    } else {
                        appConfig.getPreferences().edit().remove("custom_top_menu_v5").apply();
                    }
                    // The v2 to v4 top menu keys are removed on every fetch, so only the v5 and v1
                    // entries remain for loadTopMenu.
                    appConfig.getPreferences().edit().remove("custom_top_menu_v4").apply();
                    appConfig.getPreferences().edit().remove("custom_top_menu_v3").apply();
                    appConfig.getPreferences().edit().remove("custom_top_menu_v2").apply();

                    if(json.has("top_menu") && json.getJSONObject("top_menu").getBoolean("success")) {
                        final JSONObject topMenu = json.getJSONObject("top_menu").getJSONObject("results");
                        appConfig.getPreferences().edit().putString("custom_top_menu", topMenu.toString()).apply();
                    } else {
                        appConfig.getPreferences().edit().remove("custom_top_menu").apply();
                    }

                    if(json.has("bottom_menu") && json.getJSONObject("bottom_menu").getBoolean("success")) {
                        final JSONObject bottomMenu = json.getJSONObject("bottom_menu").getJSONObject("results");
                        // Setup runs only when the stored JSON text changes. A missing block
                        // clears the stored copy but leaves the visible bottom menu untouched.
                        if(!appConfig.getPreferences().getString("custom_bottom_menu","").equals(bottomMenu.toString())){
                            appConfig.getPreferences().edit().putString("custom_bottom_menu", bottomMenu.toString()).apply();
                            BottomMenuHelper.setupMenu(baseContext,findViewById(R.id.navigation_bottom),bottomMenu);
                        }
                    } else {
                        appConfig.getPreferences().edit().remove("custom_bottom_menu").apply();
                    }

                    final JSONObject mainPage = json.getJSONObject("main_page");
                    final JSONArray results  = mainPage.getJSONArray("results");
                    // An empty results array keeps the cached main page and the current views.
                    // Only a non-empty array is stored, and it triggers a full rebuild through
                    // loadPages.
                    if (results.length() > 0) {
                        appConfig.setMainPage(json.getJSONObject("main_page").getJSONArray("results"));
                        loadPages();
                    }
                } catch (JSONException e) {
                    ErrorDialogs.showError(baseContext,e.getMessage() != null ? e.getMessage() : getString(R.string.error_connecting),false);
                }
            }
        });
    }

    private BottomSheetDialog buildBottomSheet(View dialogView, boolean acceptable) {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(baseContext);
        bottomSheetDialog.setContentView(dialogView);
        // Back presses and outside touches cannot close the sheet, so the user has to press agree
        // or disagree.
        bottomSheetDialog.setCancelable(false);

        // The button listeners and the peek height are set on show, when the dialog's views are
        // attached and dialogView has a measured height.
        bottomSheetDialog.setOnShowListener(dialog -> {
            dialogView.findViewById(R.id.disagree).setOnClickListener(v -> {
                dialog.dismiss();
                // Disagreeing always calls ExitActivity.launchFresh. In read-only mode
                // showPrivacyPolicy hides the disagree button, so this path is not reachable
                // there.
                ExitActivity.launchFresh(this.baseContext);
            });
            dialogView.findViewById(R.id.agree).setOnClickListener(v -> {
                dialog.dismiss();
                // Only the accepting variant records consent. refreshAccount reads
                // show_privacy_policy, which defaults to true, and stops requesting the policy
                // once it is false.
                if (acceptable) appConfig.getPreferences().edit().putBoolean("show_privacy_policy", false).apply();
            });

            BottomSheetDialog d = (BottomSheetDialog) dialog;
            if (d.getWindow() != null) {
                d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }

            FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                // Setting the peek height to the full content height opens the sheet fully
                // expanded instead of half-way.
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(dialogView.getHeight());
            }
        });

        return bottomSheetDialog;
    }

    private void fetchPrivacyPolicy() {
        final Map<String, String> params = appConfig.buildRequestParams();
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(baseContext).setMessage(getString(R.string.loading)).setCancelable(false).build();

        params.put("requests[0]", "privacy_policy");
        loadingDialog.show();
        requestClient.request(appConfig.buildApiUrl("get"), params, new ApiRequester.ApiCallback() {
            @Override
            public void onError(String error) {
                // Every failure path falls back to opening the privacy_url config value, default
                // privacy-policy, through handleUrl.
                loadingDialog.dismiss();
                appConfig.handleUrl(appConfig.getConfig("privacy_url","privacy-policy").toString());
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    final JSONObject json = new JSONObject(response);
                    // A response with success false only dismisses the loader and shows nothing.
                    if (json.getBoolean("success")) {
                        if(json.has("privacy_policy")) {
                            JSONObject privacyPolicy = json.getJSONObject("privacy_policy");
                            // Opened from the drawer item, so the policy is shown read-only with a
                            // single close button and no consent is stored.
                            showPrivacyPolicy(privacyPolicy.getString("content"), false);
                        } else {
                            appConfig.handleUrl(appConfig.getConfig("privacy_url","privacy-policy").toString());
                        }
                    }
                } catch (JSONException e) {
                    appConfig.handleUrl(appConfig.getConfig("privacy_url","privacy-policy").toString());
                }
            }
        });
    }

    final void showPrivacyPolicy(String content, boolean acceptable) {
        final View dialogView = View.inflate(baseContext, R.layout.tos_bottomsheetdialog, null);
        final TextView title = dialogView.findViewById(R.id.title);
        title.setText(R.string.privacy_policy);
        final WebView webView = dialogView.findViewById(R.id.webView);

        // read-only mode: no disagree button, agree becomes a close button
        if (!acceptable) {
            dialogView.findViewById(R.id.disagree).setVisibility(View.GONE);
            MaterialButton button = dialogView.findViewById(R.id.agree);
            button.setText(R.string.close);
            button.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        dialogView.findViewById(R.id.progressLayout).setVisibility(View.GONE);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // A load error hides the web view. Only onPageFinished enables the agree button.
                webView.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                dialogView.findViewById(R.id.agree).setEnabled(true);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true blocks every navigation inside the sheet, so links in the policy
                // text do nothing.
                return true;
            }
        });

        webView.getSettings().setUserAgentString("WebView");
        appConfig.loadHtmlContent(this, webView, content);
        // Agree starts disabled, so consent cannot be given before the page has finished loading.
        dialogView.findViewById(R.id.agree).setEnabled(false);

        buildBottomSheet(dialogView, acceptable).show();
    }

    final void buildNavigationMenu(JSONArray otherMenu) {
        // An empty array leaves the drawer unchanged, including any custom items added by an
        // earlier call.
        if(otherMenu.length() > 0) {
            // Removing the custom group first keeps repeated calls, one per account refresh, from
            // duplicating entries.
            navigationMenu.removeGroup(R.id.custom);
            try {
                final BottomMenuHelper helper = new BottomMenuHelper(baseContext);
                for (int i = 0; i < otherMenu.length(); i++) {
                    final JSONObject item = otherMenu.getJSONObject(i);
                    final String url = item.getString("url");
                    final String label = item.getString("label");

                    // An item whose label equals the localized contact-us string takes over the
                    // built-in contact entry instead of adding a new one. That entry then opens
                    // the given url rather than ContactUsActivity.
                    if (label.equals(getString(R.string.contact_us))) {
                        final MenuItem menuItem = navigationMenu.findItem(R.id.navd_contact_us);
                        // Returning true from the item's own click listener marks the click as
                        // handled, so onNavigationItemSelected is not reached for this item.
                        menuItem.setOnMenuItemClickListener(ignore -> {
                            appConfig.handleUrl(appConfig.resolveUrl(url));
                            DrawerLayout drawer = findViewById(R.id.drawer_layout);
                            drawer.closeDrawer(GravityCompat.START);

                            return true;
                        });
                        applyMenuFont(menuItem);
                    } else {
                        // Custom items use id 0 and order 0 within the custom group.
                        // BottomMenuHelper picks their icon from the label.
                        final MenuItem menuItem = navigationMenu.add(R.id.custom, 0, 0, label);
                        menuItem.setIcon(helper.getMenuIcon(label));
                        menuItem.setOnMenuItemClickListener(ignore -> {
                            appConfig.handleUrl(appConfig.resolveUrl(url));
                            DrawerLayout drawer = findViewById(R.id.drawer_layout);
                            drawer.closeDrawer(GravityCompat.START);

                            return true;
                        });
                        applyMenuFont(menuItem);
                    }
                }

            } catch (JSONException e) {
                // ignored
            }
        }
    }

    /**
     * Assigned in onCreateOptionsMenu. Until then it is null, and updateToolbar skips the button
     * part.
     */
    MenuItem toolbarButtonItem;
    final void updateToolbar(){
        final ToolbarSettings config = ToolbarSettings.load(baseContext);
        final ImageView logo = findViewById(R.id.logo);

        // A logo replaces the title and removes the drawer icon. Without a logo the title is shown
        // and the drawer icon follows hide_sidebar_menu.
        if(!config.logoUrl.isEmpty()){
            logo.setVisibility(View.VISIBLE);
            Glide.with(baseContext).load(config.logoUrl).into(logo);
            toolbar.setTitle("");

            if( toolbar.getNavigationIcon() != null) {
                toolbar.setNavigationIcon(null);
            }
        } else {
            logo.setVisibility(View.GONE);
            toolbar.setTitle(config.title);

            if((Boolean) appConfig.getConfig("hide_sidebar_menu",false)) {
                toolbar.setNavigationIcon(null);
            } else {
                toolbar.setNavigationIcon(R.drawable.baseline_menu_white_24);
            }
        }

        // The button part runs only after the options menu exists. onCreate calls this method
        // before that point, and later calls from the account handler fill the button in.
        if (toolbarButtonItem != null) {
            if (config.button != null) {
                final View actionView = toolbarButtonItem.getActionView();
                final Chip chip = actionView.findViewById(R.id.chip);
                chip.setText(config.button.label);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    chip.setTooltipText(config.button.label);
                }

                if (!config.button.icon.isEmpty()) {
                    final ImageView imageView = new ImageView(baseContext);
                    // Picasso loads into a detached ImageView only to obtain the drawable, which
                    // is then placed on the chip. An icon_position of end uses the chip's
                    // close-icon slot, so the icon sits after the label.
                    Picasso.get().load(appConfig.appendThemeParam(config.button.icon)).into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            chip.setChipIcon(imageView.getDrawable());
                            
                            if(config.button.iconPosition.equals("end")){
                                chip.setCloseIcon(imageView.getDrawable());
                                chip.setCloseIconVisible(true);
                                chip.setChipIcon(null);
                                chip.setChipIconVisible(false);
                            } else {
                                chip.setChipIcon(imageView.getDrawable());
                                chip.setChipIconVisible(true);
                                chip.setCloseIcon(null);
                                chip.setCloseIconVisible(false);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            // On a failed load both icon slots are emptied.
                            chip.setChipIconVisible(false);
                            chip.setCloseIconVisible(true);
                            chip.setChipIcon(null);
                            chip.setCloseIcon(null);
                        }
                    });
                }

                // Theme colors are applied first. In a light theme each non-empty server color
                // then overrides them; in a dark theme the server colors are ignored. Server
                // values must be strings that Color.parseColor accepts, such as #RRGGBB.
                chip.setChipBackgroundColor(android.content.res.ColorStateList.valueOf(getResources().getColor(R.color.primaryToDark)));
                chip.setChipStrokeColor(android.content.res.ColorStateList.valueOf(getResources().getColor(R.color.whiteToDark)));
                chip.setTextColor(getResources().getColor(R.color.whiteToDark));

                if (!appConfig.isDarkTheme()) {
                    if (!config.button.colors.background.isEmpty()) {
                        chip.setChipBackgroundColor(android.content.res.ColorStateList.valueOf(Color.parseColor(config.button.colors.background)));
                    }
                    if (!config.button.colors.stroke.isEmpty()) {
                        chip.setChipStrokeColor(android.content.res.ColorStateList.valueOf(Color.parseColor(config.button.colors.stroke)));
                    }
                    if (!config.button.colors.text.isEmpty()) {
                        chip.setTextColor(Color.parseColor(config.button.colors.text));
                    }
                }

                // The badge is shown only when show_badge is set, and its tint changes only when a
                // badge color is given.
                if(config.button.showBadge){
                    final ImageView badge = actionView.findViewById(R.id.badge);
                    if(!config.button.colors.badgeColor.isEmpty()) {
                        badge.setImageTintList(ColorStateList.valueOf(Color.parseColor(config.button.colors.badgeColor)));
                    }
                    badge.setVisibility(View.VISIBLE);
                } else {
                    actionView.findViewById(R.id.badge).setVisibility(View.GONE);
                }

                toolbarButtonItem.setVisible(true);

                // An empty url leaves the chip without a click listener.
                if(!config.button.url.isEmpty()) {
                    chip.setOnClickListener(v -> {
                        appConfig.handleUrl(config.button.url);
                    });
                }
            } else {
                // With no button configured the menu item stays hidden.
                toolbarButtonItem.setVisible(false);
            }
        }

    }

    // top menu v5 first, then v1, otherwise the plain balance bar
    final void loadTopMenu(boolean replace){
        // applyTopMenuV5 runs first on every call because it also makes the standard app bar
        // visible and hides the custom toolbar. Every fallback therefore shows the standard
        // toolbar.
        boolean success =  applyTopMenuV5(replace);
        if(!success){
            success = applyTopMenuV1(replace);
        }

        if(!success){
            updateBalanceBar(replace);
        }
    }

    private boolean applyTopMenuV1(boolean replace){
        boolean success = false;
        final SharedPreferences preferences = appConfig.getPreferences();
        // Present only when the last fetch or account refresh stored a top_menu block.
        if(preferences.contains("custom_top_menu")){
            try {
                JSONObject json = new JSONObject(preferences.getString("custom_top_menu","{}"));
                HeaderSectionBuilder.Config data = new HeaderSectionBuilder.Config();
                if(json.has("background_color")) {
                    data.backgroundColor = json.getString("background_color");
                }
                if(json.has("divider_color")) {
                    data.dividerColor = json.getString("divider_color");
                }
                // title and menu are parsed unconditionally. If the menu key is absent, get
                // throws, which leads to the error toast and then to the balance bar fallback.
                data.title = HeaderSectionBuilder.Title.Parser.parse(json);
                data.menu = HeaderSectionBuilder.Menu.Parser.parse(json.get("menu"));
                if(json.has("flash_info")) {
                    data.flashInfo = HeaderSectionBuilder.FlashInfo.Parser.parse(json.getJSONObject("flash_info"));
                } else {
                    data.flashInfo = null;
                }
                // hasBackground tells the header to draw over the decoded home background set in
                // onCreate.
                data.hasBackground = hasBackgroundImage;

                if (replace) {
                    // With replace, the header in slot 0 is swapped. Otherwise it is appended,
                    // which keeps it at slot 0 only while the container is still empty, as in
                    // loadPages.
                    pageRenderer.replaceItemView(0, data);
                } else {
                    pageRenderer.addItemView(data);
                }
                success = true;
            } catch (JSONException ignored) {
                AppToast.makeToast(baseContext,"Top Menu V1 Error!", Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
            }
        }

        return success;
    }

    private boolean applyTopMenuV5(boolean replace){
        boolean success = false;
        appBarLayout.setVisibility(View.VISIBLE);
        topMenuToolbar.setVisibility(View.GONE);
        final SharedPreferences preferences = appConfig.getPreferences();
        if(preferences.contains("custom_top_menu_v5")){
            try {
                final JSONObject data = new JSONObject(preferences.getString("custom_top_menu_v5","{}"));
                TextSectionBuilder.Config config = new TextSectionBuilder.Config();

                // content is mandatory; without it getJSONObject throws and the error toast shows.
                // If content has no menu key, the method returns false silently, so v1 or the
                // balance bar takes over. A menu that is not an object returns false the same way.
                final JSONObject content = data.getJSONObject("content");
                if(content.has("menu")) {
                    if(!(content.get("menu") instanceof JSONObject)){
                        return false;
                    }

                    config.content.menu = HeaderSectionBuilder.Menu.Parser.parse(content.get("menu"));

                    // A toolbar object requires background_color, logo, and title and subtitle
                    // objects with text and text_color. Any missing key abandons the whole v5
                    // header with the error toast.
                    if (data.has("toolbar") && (data.get("toolbar") instanceof JSONObject)) {
                        JSONObject toolbar = data.getJSONObject("toolbar");
                        config.toolbar.view = topMenuToolbar;
                        config.toolbar.background = toolbar.getString("background_color");
                        config.toolbar.logo = toolbar.getString("logo");
                        config.toolbar.title.text = toolbar.getJSONObject("title").getString("text");
                        config.toolbar.title.textColor = toolbar.getJSONObject("title").getString("text_color");
                        config.toolbar.subtitle.text = toolbar.getJSONObject("subtitle").getString("text");
                        config.toolbar.subtitle.textColor = toolbar.getJSONObject("subtitle").getString("text_color");

                        if (toolbar.has("button")) {
                            // button may be an array of icon buttons, one labelled button object,
                            // or something else. The unused form is set to null so the toolbar
                            // section knows which to draw. With no button key only the list is
                            // cleared, and singleButton keeps its default.
                            if (toolbar.get("button") instanceof JSONArray) {
                                final JSONArray buttons = toolbar.getJSONArray("button");
                                for (int i = 0; i < buttons.length(); i++) {
                                    ToolbarSection.Data.Button button = new ToolbarSection.Data.Button();
                                    button.icon = buttons.getJSONObject(i).getString("icon");
                                    button.url = buttons.getJSONObject(i).getString("url");
                                    button.showBadge = buttons.getJSONObject(i).getBoolean("show_badge");
                                    button.backgroundColor = buttons.getJSONObject(i).getString("background_color");
                                    button.badgeColor = buttons.getJSONObject(i).getString("badge_color");

                                    config.toolbar.buttons.add(button);
                                }

                                config.toolbar.singleButton = null;
                            } else if(toolbar.get("button") instanceof JSONObject){
                                config.toolbar.buttons = null;
                                final JSONObject button = toolbar.getJSONObject("button");
                                // label, url, icon and icon_position are required. colors is
                                // optional, and each missing color inside it becomes an empty
                                // string.
                                config.toolbar.singleButton.label = button.getString("label");
                                config.toolbar.singleButton.url = button.getString("url");
                                config.toolbar.singleButton.icon = button.getString("icon");
                                config.toolbar.singleButton.iconPosition = button.getString("icon_position");
                                if(button.has("colors")) {
                                    final JSONObject colors = button.getJSONObject("colors");
                                    config.toolbar.singleButton.colors.background = colors.has("background") ? colors.getString("background") : "";
                                    config.toolbar.singleButton.colors.stroke = colors.has("stroke") ? colors.getString("stroke") : "";
                                    config.toolbar.singleButton.colors.text = colors.has("text") ? colors.getString("text") : "";
                                }
                            } else {
                                config.toolbar.buttons = null;
                                config.toolbar.singleButton = null;
                            }
                        } else {
                            config.toolbar.buttons = null;
                        }

                        // The custom toolbar replaces the standard app bar only after all toolbar
                        // fields have parsed. An exception before this point leaves the standard
                        // bar visible from the reset at the top.
                        appBarLayout.setVisibility(View.GONE);
                        topMenuToolbar.setVisibility(View.VISIBLE);
                    } else {
                        config.toolbar = null;
                    }

                    // A top-level banner wins over top_content and clears the body menu.
                    // top_content may supply a background color, a banner and a menu, and each of
                    // these is ignored unless it is an object.
                    if(data.has("banner")){
                        config.body.banner = BannerSection.Parser.parse(data.getJSONObject("banner"));
                        config.body.menu = null;
                    } else if(data.has("top_content") && (data.get("top_content") instanceof JSONObject)){
                        final JSONObject topContent = data.getJSONObject("top_content");
                        if(topContent.has("background_color")) {
                            config.body.backgroundColor = topContent.getString("background_color");
                        }
                        if(topContent.has("banner") && (topContent.get("banner") instanceof JSONObject)) {
                            config.body.banner = BannerSection.Parser.parse(topContent.getJSONObject("banner"));
                        } else {
                            config.body.banner = null;
                        }
                        if(topContent.has("menu") && (topContent.get("menu") instanceof JSONObject)){
                            config.body.menu = HeaderSectionBuilder.Menu.Parser.parse(topContent.get("menu"));
                        } else {
                            config.body.menu = null;
                        }
                    } else {
                        config.body.banner = null;
                        config.body.menu = null;
                    }


                    if(content.has("background_color")) {
                        config.content.backgroundColor = content.getString("background_color");
                    }
                    if(content.has("border_color")) {
                        config.content.borderColor = content.getString("border_color");
                    }
                    if(content.has("divider_color")) {
                        config.content.dividerColor = content.getString("divider_color");
                    }

                    JSONObject headline = null;
                    // The headline comes from the first object found under headline, top_menu or
                    // headline_menu, in that order. If none is found the headline is null.
                    if(content.has("headline") && (content.get("headline") instanceof JSONObject)) {
                        headline = content.getJSONObject("headline");
                    } else if(content.has("top_menu") && (content.get("top_menu") instanceof JSONObject)) {
                        headline = content.getJSONObject("top_menu");
                    } else if(content.has("headline_menu") && (content.get("headline_menu") instanceof JSONObject)) {
                        headline = content.getJSONObject("headline_menu");
                    }

                    if(headline != null) {
                        config.content.headline = TextSectionBuilder.Config.Headline.Parser.parse(headline);
                    } else {
                        config.content.headline = null;
                    }

                    if(content.has("flash_info") && (content.get("flash_info") instanceof JSONObject)){
                        config.content.flashInfo = HeaderSectionBuilder.FlashInfo.Parser.parse(content.getJSONObject("flash_info"));
                    } else {
                        config.content.flashInfo = null;
                    }

                    if (replace) {
                        pageRenderer.replaceItemView(0, config);
                    } else {
                        pageRenderer.addItemView(config);
                    }

                    success = true;
                }
            } catch (JSONException ignored) {
                AppToast.makeToast(baseContext,"Top Menu V5 Error!", Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
            }
        }

        return success;
    }

    /**
     * Set in onCreate when a home background image is stored, and passed to each header variant.
     */
    boolean hasBackgroundImage = false;
    private void updateBalanceBar(boolean replace){
        ProductSectionLabel.BalanceData data = new ProductSectionLabel.BalanceData();
        data.hasBackground = hasBackgroundImage;
        // AccountResponseHandler writes both values. Before the first refresh the bar shows the
        // dot3 placeholder and a count of 0.
        data.balance = appConfig.getPreferences().getString("balance_str", getString(R.string.dot3));
        data.notificationCount = appConfig.getPreferences().getInt("notification_count", 0);
        if (replace) {
            pageRenderer.replaceItemView(0, data);
        } else {
            pageRenderer.addItemView(data);
        }
    }

    private void loadGeolocationWebView() {
        WebView geoWebView = findViewById(R.id.webView);
        geoWebView.setVisibility(View.VISIBLE);
        appConfig.configureWebView(this, geoWebView);
        // Geolocation prompts are granted for every origin without being remembered, since retain
        // is false. Every other permission request from the page is granted in full.
        geoWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                callback.invoke(origin, true, false);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                request.grant(request.getResources());
            }
        });
        // The script asks the browser for the current position and passes latitude and longitude
        // to setLatLong on the w38s object in page scope. Failures are ignored, and nothing runs
        // without navigator.geolocation.
        appConfig.loadHtmlContent(this,
                geoWebView,
                "<script>\n" +
                        "        if (navigator.geolocation) {\n" +
                        "            navigator.geolocation.getCurrentPosition(function (e) {\n" +
                        "                w38s.setLatLong(e.coords.latitude, e.coords.longitude);\n" +
                        "            }, function (e) {});\n" +
                        "        }\n" +
                        "    </script>");
    }

    private void showPopupWebDialog(String url) {
        final View dialogView = View.inflate(baseContext, R.layout.custom_popup_dialog, null);
        final ProgressBar progressBar = dialogView.findViewById(R.id.progressBar);
        final WebView popupWebView = dialogView.findViewById(R.id.webView);

        final androidx.appcompat.app.AlertDialog alertDialog = new AlertBuilder(baseContext)
            .setView(dialogView)
            .setCancelable(true).create();

        // The client is set and the page is loaded only once the dialog shows. The progress bar
        // stays until PopupWebViewClient reports that the page has finished.
        alertDialog.setOnShowListener(dialog -> {
            popupWebView.setWebViewClient(new PopupWebViewClient(this, alertDialog, progressBar, popupWebView, url));
            appConfig.configureWebView(HomeActivity.this, popupWebView);
            // The page loads through buildAutoLoginUrl, while PopupWebViewClient compares later
            // links against the plain resolved url.
            popupWebView.loadUrl(appConfig.buildAutoLoginUrl(url));
        });

        alertDialog.show();
    }

    final void showMessageDialog(JSONObject obj) throws JSONException {
        // A payload without a message shows nothing.
        if(!obj.has("message")){
            return;
        }

        final View dialogView = View.inflate(baseContext, R.layout.dialog_text, null);
        dialogView.findViewById(R.id.icon).setVisibility(View.GONE);
        dialogView.findViewById(R.id.subtitle).setVisibility(View.GONE);

        final TextView title = dialogView.findViewById(R.id.title);
        if(obj.has("title")){
            // A custom title may wrap to two lines, while the default information title keeps the
            // layout's limit.
            title.setMaxLines(2);
            title.setText(obj.getString("title"));
        }else {
            title.setText(getString(R.string.information));
        }
        final TextView message = dialogView.findViewById(R.id.message);
        message.setText(obj.getString("message"));
        
        // Both flags default to true. cancelable controls closing by back press or outside touch,
        // and dismissable controls what the buttons do.
        boolean cancelable = true;
        boolean dismissable = true;
        JSONArray positiveButton = null, negativeButton = null, neutralButton = null;
        if(obj.has("cancelable")){
            cancelable = obj.getBoolean("cancelable");
        }
        if(obj.has("dismissable")){
            dismissable = obj.getBoolean("dismissable");
        }

        // Each button is an array whose first element is the label and whose optional second
        // element is a url, for example ["Open", "promo"]. On an empty array getString(0) throws,
        // the JSONException leaves this method, and no dialog is shown.
        if(obj.has("positive_button") && obj.get("positive_button") instanceof JSONArray){
            positiveButton = obj.getJSONArray("positive_button");
        }
        if(obj.has("negative_button") && obj.get("negative_button") instanceof JSONArray){
            negativeButton = obj.getJSONArray("negative_button");
        }
        if(obj.has("neutral_button") && obj.get("neutral_button") instanceof JSONArray){
            neutralButton = obj.getJSONArray("neutral_button");
        }

        final AlertBuilder builder = new AlertBuilder(baseContext);
        builder.setView(dialogView);
        builder.setCancelable(cancelable);
        // The listeners are null here and the real ones are attached on show. Replacing the
        // Button's click listener keeps AlertDialog from dismissing by itself, so dismissable can
        // take effect.
        if(positiveButton != null) {
            builder.setPositiveButton(positiveButton.getString(0), null);
        }
        if(negativeButton != null) {
            builder.setNegativeButton(negativeButton.getString(0), null);
        }
        if(neutralButton != null) {
            builder.setNeutralButton(neutralButton.getString(0), null);
        }
        final AlertDialog dialog = builder.create();
        final JSONArray finalPositiveButton = positiveButton;
        final JSONArray finalNegativeButton = negativeButton;
        final JSONArray finalNeutralButton = neutralButton;
        final boolean finalDismissable = dismissable;
        // For each button, a non-empty url opens through handleUrl; the dialog is dismissed first
        // only when dismissable is true. With no url, for example ["OK"] where isNull(1) is true
        // for the missing index, a dismissable dialog closes and a non-dismissable one calls
        // ExitActivity.launchFresh. A JSON error takes the no-url path.
        dialog.setOnShowListener(dialogInterface -> {
            if(finalPositiveButton != null) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                    try{
                        if(!finalPositiveButton.isNull(1) && !finalPositiveButton.getString(1).isEmpty()){
                            if(finalDismissable) {
                                dialog.dismiss();
                            }
                            appConfig.handleUrl(finalPositiveButton.getString(1));
                        } else {
                            if(finalDismissable){
                                dialog.dismiss();
                            } else {
                                ExitActivity.launchFresh(baseContext);
                            }
                        }
                    } catch (JSONException e) {
                        if(finalDismissable){
                            dialog.dismiss();
                        } else {
                            ExitActivity.launchFresh(baseContext);
                        }
                    }
                });
            }
            // Same rules as the positive button.
            if(finalNegativeButton != null) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> {
                    try{
                        if(!finalNegativeButton.isNull(1) && !finalNegativeButton.getString(1).isEmpty()){
                            if(finalDismissable){
                                dialog.dismiss();
                            }
                            appConfig.handleUrl(finalNegativeButton.getString(1));
                        } else {
                            if(finalDismissable){
                                dialog.dismiss();
                            } else {
                                ExitActivity.launchFresh(baseContext);
                            }
                        }
                    } catch (JSONException e) {
                        if(finalDismissable){
                            dialog.dismiss();
                        } else {
                            ExitActivity.launchFresh(baseContext);
                        }
                    }
                });
            }
            // Same rules as the positive button.
            if(finalNeutralButton != null) {
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> {
                    try{
                        if(!finalNeutralButton.isNull(1) && !finalNeutralButton.getString(1).isEmpty()){
                            if(finalDismissable){
                                dialog.dismiss();
                            }
                            appConfig.handleUrl(finalNeutralButton.getString(1));
                        } else {
                            if(finalDismissable){
                                dialog.dismiss();
                            } else {
                                ExitActivity.launchFresh(baseContext);
                            }
                        }
                    } catch (JSONException e) {
                        if(finalDismissable){
                            dialog.dismiss();
                        } else {
                            ExitActivity.launchFresh(baseContext);
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    private void refreshAccount(boolean fromSwitch) {
        final Map<String, String> params = appConfig.buildRequestParams();

        params.put("requests[0]", "account");
        params.put("requests[1]", "navigation_menu");
        params.put("requests[2]", "unread_notification_count");
        params.put("requests[3]", "popup");
        params.put("requests[4]", "config");
        // privacy_policy and payments are requested only on a refresh not triggered by resume, and
        // only while accepting the policy has not set show_privacy_policy to false.
        if(!fromSwitch && appConfig.getPreferences().getBoolean("show_privacy_policy", true)) {
            params.put("requests[5]", "privacy_policy");
            params.put("requests[6]", "payments");
        }
        params.put("requests[8]", "toolbar_button");
        params.put("requests[10]", "top_menu");
        params.put("requests[11]", "bottom_menu");
        params.put("requests[12]", "toolbar");
        params.put("requests[15]", "top_menu_v5");
        // fromSwitch becomes the handler's resumed flag, which also suppresses the review prompt
        // on refreshes from onResume.
        requestClient.request(appConfig.buildApiUrl("get"), params, new AccountResponseHandler(this, fromSwitch));
    }

    /**
     * Builds a touch listener that finds the link under the touch offset. tos and privacy-policy
     * open their bottom sheets, where disagreeing calls ExitActivity.launchFresh only when
     * location is required. Any other link goes to handleUrl.
     */
    private View.OnTouchListener createLinkClickListener(TextView message) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CharSequence text = message.getText();
                int x = appConfig.getOffsetAtPoint(message, event.getX(), event.getY());

                // The text must be Spanned, as produced by Html.fromHtml in both callers, or the
                // cast fails.
                final URLSpan[] urlSpans = ((android.text.Spanned) text).getSpans(x, x, URLSpan.class);
                if(urlSpans.length > 0) {
                    if(urlSpans[0].getURL().equals("tos")) {
                        new TosBottomSheet(HomeActivity.this,true).setListener(new TosBottomSheet.TosListener() {
                            @Override
                            public void onDisagree() {
                                if(locationMessages.getSettings().isRequired()){
                                    ExitActivity.launchFresh(baseContext);
                                }
                            }

                            @Override
                            public void onAgree() {
                            }
                        }).show();
                    } else if(urlSpans[0].getURL().equals("privacy-policy")) {
                        new PrivacyBottomSheet(HomeActivity.this,true).setListener(new PrivacyBottomSheet.PrivacyListener() {
                            @Override
                            public void onDisagree() {
                                if(locationMessages.getSettings().isRequired()){
                                    ExitActivity.launchFresh(baseContext);
                                }
                            }

                            @Override
                            public void onAgree() {
                            }
                        }).show();
                    } else {
                        appConfig.handleUrl(urlSpans[0].getURL());
                    }
                    // After a link is handled the event is not consumed. A touch outside any link
                    // is consumed.
                    return false;
                } else {
                    return true;
                }
            }
        };
    }

    boolean exitPending = false;
    public void handleBackPress() {
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer. Otherwise the first press shows a hint and opens a
        // 2000 ms window, and a second press within it calls ExitActivity.launchFresh. After the
        // window ends the flag resets and a single press only shows the hint again.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (exitPending) {
                ExitActivity.launchFresh(baseContext);
            } else {
                exitPending = true;
                Toast.makeText(this, getString(R.string.click2exit), Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(() -> exitPending = false,2000);
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        final int id = item.getItemId();
        // The fixed drawer items start their screens, except the privacy item, which fetches the
        // policy and shows it read-only.
        if (id == R.id.navd_profile) {
            startActivity(new Intent(HomeActivity.this, AccountActivity.class));
        } else if (id == R.id.navd_testimonial) {
            startActivity(new Intent(HomeActivity.this, TestimonialActivity.class));
        } else if (id == R.id.navd_blog) {
            startActivity(new Intent(HomeActivity.this, BlogActivity.class));
        } else if (id == R.id.navd_tos) {
            startActivity(new Intent(HomeActivity.this, TosActivity.class));
        } else if (id == R.id.navd_privacy) {
            fetchPrivacyPolicy();
        } else if (id == R.id.navd_faq) {
            startActivity(new Intent(HomeActivity.this, FaqActivity.class));
        } else if (id == R.id.navd_contact_us) {
            startActivity(new Intent(HomeActivity.this, ContactUsActivity.class));
        } else if (id == R.id.navd_transaction) {
            startActivity(new Intent(HomeActivity.this, TransactionsActivity.class));
        } else if (id == R.id.navd_balance) {
            startActivity(new Intent(HomeActivity.this, BalanceActivity.class));
        } else if (id == R.id.navd_notification) {
            startActivity(new Intent(HomeActivity.this, NotificationActivity.class));
        }

        // The drawer closes for every item, including ones not matched above, and the click always
        // counts as handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void menuClickListener(MenuItem item) {
        // handle bottom menu click
        // navb_home is considered as home screen
        if(item.getItemId() != R.id.navb_home){
            // Every bottom item except home goes to MenuActions; home already is this screen and
            // is marked checked in onCreate.
            MenuActions.handleMenuItem(this, item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before anything else, so the onResume that follows onCreate sees it true and skips
        // refreshAccount, since loadPages already refreshes. onResume then clears it.
        resumedOnce = true;
        super.onCreate(savedInstanceState);

        // jsBridge and requestClient must exist before loadPages, which hands the bridge to the
        // renderer and may send requests.
        jsBridge = new WebAppBridge(this);
        homeAutoRefresh = (Boolean) appConfig.getConfig("home_auto_refresh", false);
        requestClient = new ApiRequester(this);
        setContentView(R.layout.main_activity);
        // A zero transition shows the home screen without an animation.
        overridePendingTransition(0,0);
        toolbar = findViewById(R.id.toolbar);
        appBarLayout = findViewById(R.id.appBarLayout);
        topMenuToolbar = findViewById(R.id.topMenuV4toolbar);

        // A stored Base64 image becomes the coordinator background, and the app bar and toolbar
        // lose their own backgrounds. hasBackgroundImage must be set here, before loadPages builds
        // the header that reads it.
        final String background = appConfig.getPreferences().getString("home_bg_image", "");
        if(!background.isEmpty()){
            hasBackgroundImage = true;
            final byte[] decodedString = Base64.decode(background, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            findViewById(R.id.coordinator).setBackground(new BitmapDrawable(getResources(), decodedByte));
            appBarLayout.setBackground(null);
            toolbar.setBackground(null);
        }

        locationMessages = appConfig.getPermissions().getLocationMessages();
        // The activity-result launchers are registered inside onCreate, because
        // registerForActivityResult must be called before the activity starts.
        locationSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if(pendingRequest == locationRequestCode) {
                    checkLocationService();
                }
            });
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
            if(pendingRequest == notificationRequestCode) {
                // Only an explicit denial of POST_NOTIFICATIONS shows the info dialog. The
                // open-settings action passes the platform package extra as well as the
                // app_package and app_uid extras.
                if(Boolean.FALSE.equals(result.get(Manifest.permission.POST_NOTIFICATIONS))){
                    final AlertBuilder builder = new AlertBuilder(baseContext);
                    builder.setTitle(getString(R.string.info));
                    builder.setCancelable(false);
                    builder.setMessage(getString(R.string.notification_alert_message).replace("{APP_NAME}",getString(R.string.app_name)));
                    builder.setNegativeButton(R.string.open_settings, (dialog, which) -> {
                        Intent settingsIntent = new Intent();
                        settingsIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        settingsIntent.putExtra("app_package", getPackageName());
                        settingsIntent.putExtra("app_uid", getApplicationInfo().uid);
                        settingsIntent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                        startActivity(settingsIntent);
                    });
                    builder.setPositiveButton(R.string.close, (dialog, which) -> {
                        // nothing
                    });
                    final AlertDialog alertDialog = builder.create();
                    alertDialog.setOnShowListener(dialog -> {
                        // While the dialog shows, its window keeps the screen on at full
                        // brightness.
                        Objects.requireNonNull(alertDialog.getWindow()).addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        WindowManager.LayoutParams layout = alertDialog.getWindow().getAttributes();
                        layout.screenBrightness = 1f;
                        alertDialog.getWindow().setAttributes(layout);
                    });
                    alertDialog.show();
                }
            } else {
                // Any other result is scanned for ACCESS_FINE_LOCATION. A grant moves on to
                // checkLocationService. A denial shows the configured rationale; with an empty
                // rationale it calls ExitActivity.launchFresh straight away when location is
                // required.
                for(Map.Entry<String, Boolean> entry : result.entrySet()) {
                    if(entry.getKey().equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if(entry.getValue()) {
                            checkLocationService();
                        } else {
                            final String rationale = this.locationMessages.getDeniedMessage();
                            if(!rationale.isEmpty()){
                                final View dialogView = View.inflate(baseContext, R.layout.custom_alert_dialog_message, null);
                                final TextView message = dialogView.findViewById(R.id.message);
                                message.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(rationale, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(rationale));
                                message.setOnTouchListener(createLinkClickListener(message));

                                new AlertBuilder(baseContext)
                                        .setCancelable(false)
                                        .setTitle(R.string.permission_request)
                                        .setView(dialogView)
                                        .setNegativeButton(R.string.cancel, (dialog, which) -> {
                                            if(this.locationMessages.getSettings().isRequired()){
                                                ExitActivity.launchFresh(baseContext);
                                            }
                                        })
                                        .setPositiveButton(R.string.open_permissions, (dialog, which) -> {

                                            final Intent intent = new Intent();
                                            // The app details screen opens in a new task, without
                                            // history and without a recents entry.
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                                            intent.setData(Uri.parse("package:" + baseContext.getPackageName()));
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                            baseContext.startActivity(intent);
                                            // When location is required, ExitActivity starts right
                                            // after the settings screen has been opened.
                                            if(this.locationMessages.getSettings().isRequired()){
                                                ExitActivity.launchFresh(baseContext);
                                            }
                                        })
                                        .show();
                            } else if(this.locationMessages.getSettings().isRequired()){
                                ExitActivity.launchFresh(baseContext);
                            }
                        }
                    }
                }
            }
        });

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!appConfig.hasPermissions(Manifest.permission.POST_NOTIFICATIONS)) {
                pendingRequest = notificationRequestCode;
                permissionLauncher.launch(new String[]{Manifest.permission.POST_NOTIFICATIONS});
            }
        }

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // The main page background color applies only in a light theme; a dark theme makes it
        // transparent. A null color leaves the layout default.
        final String bgColor = appConfig.getMainPageBgColor();
        if (bgColor != null) {
            if (!appConfig.isDarkTheme()) {
                swipeRefreshLayout.setBackgroundColor(Color.parseColor(bgColor));
            } else {
                swipeRefreshLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // Runs before setSupportActionBar and before the options menu exists, so only the logo or
        // title part applies here.
        updateToolbar();
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        // The testimonial entry is hidden when hide_testimonial is true.
        navigationView.getMenu().findItem(R.id.navd_testimonial).setVisible(!(Boolean) appConfig.getConfig("hide_testimonial", false));
        navigationView.setNavigationItemSelectedListener(this);
        navigationMenu = navigationView.getMenu();
        int menuSize = navigationMenu.size();
        for (int i = 0; i < menuSize; i++) {
            applyMenuFont(navigationMenu.getItem(i));
        }

        // Runs after the drawer toggle, which sets its own navigation icon, so the hide setting
        // takes effect.
        if((Boolean) appConfig.getConfig("hide_sidebar_menu",false)) {
            toolbar.setNavigationIcon(null);
        }

        bottomNavigation = findViewById(R.id.navigation_bottom);
        if((Boolean) appConfig.getConfig("hide_bottom_menu",false)) {
            bottomNavigation.setVisibility(View.GONE);
        } else {
            Menu menu = bottomNavigation.getMenu();
            // A custom bottom menu cached by an earlier fetch is applied at startup. Broken cached
            // JSON leaves the layout's own menu in place.
            if(appConfig.getPreferences().getString("custom_bottom_menu", null) != null) {
                try {
                    BottomMenuHelper.setupMenu(baseContext, bottomNavigation, new JSONObject(appConfig.getPreferences().getString("custom_bottom_menu", "{}")));
                } catch (JSONException ignored) {}
            }

            menu.findItem(R.id.navb_home).setChecked(true);

            menuSize = menu.size();
            for (int i = 0; i < menuSize; i++) {
                applyMenuFont(menu.getItem(i));
            }
        }

        final View headerView = navigationView.getHeaderView(0);
        navHeaderName = headerView.findViewById(R.id.navHeaderName);
        navHeaderEmail = headerView.findViewById(R.id.navHeaderEmail);
        // Until the first account refresh, both header lines show the stored values or the dot3
        // placeholder.
        navHeaderName.setText(appConfig.getPreferences().getString("user_name", getString(R.string.dot3)));
        navHeaderEmail.setText(appConfig.getPreferences().getString("user_email", getString(R.string.dot3)));

        // The toolbar and status bar color and the toolbar text color come from config and apply
        // only in a light theme. Empty values keep the theme's colors.
        String toolbarColor = (String) appConfig.getConfig("toolbar_color","");
        if(!appConfig.isDarkTheme() && !toolbarColor.isEmpty()) {
            int toolbarColorInt = Color.parseColor(toolbarColor);
            getWindow().setStatusBarColor(toolbarColorInt);
            toolbar.setBackgroundColor(toolbarColorInt);
        }
        String toolbarTextColor = (String) appConfig.getConfig("toolbar_text_color","");
        if(!appConfig.isDarkTheme() && !toolbarTextColor.isEmpty()) {
            int toolbarTextColorInt = Color.parseColor(toolbarTextColor);
            toolbar.setTitleTextColor(toolbarTextColorInt);
            toggle.getDrawerArrowDrawable().setColor(toolbarTextColorInt);
        }

        // Only the first matching extra is handled per creation, and it is removed from the intent
        // after use.
        if(getIntent().hasExtra("webview")){
            appConfig.handleUrl(getIntent().getStringExtra("webview"));
            getIntent().removeExtra("webview");
        } else if(getIntent().hasExtra("popup_webview")){
            showPopupWebDialog(getIntent().getStringExtra("popup_webview"));
            getIntent().removeExtra("popup_webview");
        } else if(getIntent().hasExtra("popup")){
            try {
                final String message = getIntent().getStringExtra("popup");
                if(message != null){
                    showMessageDialog(new JSONObject(message));
                }
            } catch (JSONException ignored){
                // broken message
            }
            getIntent().removeExtra("popup");
        } else if(getIntent().hasExtra("share_message")){
            final Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("share_message"));
            sendIntent.setType("text/plain");
            // A missing share_title gives the chooser a null title.
            Intent shareIntent = Intent.createChooser(sendIntent, getIntent().hasExtra("share_title") ? getIntent().getStringExtra("share_title") : null);
            getIntent().removeExtra("share_message");
            if(getIntent().hasExtra("share_title")){
                getIntent().removeExtra("share_title");
            }
            startActivity(shareIntent);
        }

        prepareHome();
        loadPages();
        // The stage is set after loadPages because loadPages creates the renderer.
        pageRenderer.currentStage = "onCreate";

        // Pull-to-refresh fetches products and pages again, and fetchHomeData stops the spinner on
        // both outcomes.
        swipeRefreshLayout.setOnRefreshListener(this::fetchHomeData);
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackPress();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is added hidden. updateToolbar fills it and shows it when toolbar button
        // settings exist.
        toolbarButtonItem = menu.add(R.string.dot3);
        toolbarButtonItem.setActionView(R.layout.toolbar_button);
        toolbarButtonItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        toolbarButtonItem.setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each lifecycle callback writes its own name into the renderer's currentStage. The null
        // check covers the case where the renderer does not exist yet.
        if(pageRenderer != null){
            pageRenderer.currentStage = "onDestroy";
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(pageRenderer != null){
            pageRenderer.currentStage = "onPause";
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(pageRenderer != null){
            pageRenderer.currentStage = "onRestart";
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(pageRenderer != null){
            pageRenderer.currentStage = "onResume";
        }
        // After the first resume, each return to the screen refreshes the account data when
        // home_auto_refresh is on. This is a resume refresh, so it omits privacy_policy, payments
        // and the review prompt.
        if(!resumedOnce && homeAutoRefresh) {
            refreshAccount(true);
        }
        resumedOnce = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(pageRenderer != null){
            pageRenderer.currentStage = "onStop";
        }
    }
}
