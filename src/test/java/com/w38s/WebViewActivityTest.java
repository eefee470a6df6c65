/*
 * Robolectric tests for the in-app browser and the home popup's web view. Each test signs in, runs
 * the launcher so that ConfigManager exists and the next home intent is known, then opens pages
 * through `ConfigManager.handleUrl`. The tests reach the WebView's clients and the JavaScript
 * interface registered as "w38s" through Robolectric shadows and call their callbacks directly.
 * They check loaded URLs, started intents, permission answers, dialogs and toasts. Nothing is
 * fetched: checks read the last URL given to `loadUrl`, and a check that a page loads in place
 * reads `shouldOverrideUrlLoading` returning false.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.ProgressBar;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.config.ConfigManager;
import app.network.WebAppBridge;
import testsupport.AppTest;
import web.id.isipulsa.appkita.R;

/** The in-app browser: autologin, links inside a page, the bottom menu and the w38s bridge; the home popup's web client. */
public class WebViewActivityTest extends AppTest {

    @Before
    public void fresh() throws Exception {
        Screens.freshConfig();
        signIn("demo");
        Screens.freshConfig();
        // the launcher is the app's first screen: it creates the ConfigManager (which starts screens)
        Robolectric.buildActivity(StartupActivity.class).setup();
        settle();
        // Keeps the intent the launcher started (the home screen) so that the popup tests can
        // build HomeActivity from it.
        home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private Intent home;

    private ConfigManager config() {
        return ConfigManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private WebViewActivity browse(String path) throws Exception {
        // Passing a bare path such as "harga" makes the manager start a WebViewActivity, which
        // `browse` checks and returns.
        config().handleUrl(path);
        Activity activity = startNext();
        assertTrue(activity instanceof WebViewActivity);
        return (WebViewActivity) activity;
    }

    private WebView web(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    @Test
    public void anAppPageLoadsThroughAutologinWithTheSession() throws Exception {
        WebViewActivity browser = browse("harga");
        Uri loaded = Uri.parse(shadowOf(web(browser)).getLastLoadedUrl());
        // App pages are not loaded directly. The browser loads the autologin endpoint with the
        // user name, a token the server maps back to "demo", and the target page as Base64 in
        // "redirect".
        assertEquals("/api/v2/autologin", loaded.getPath());
        assertEquals("demo", loaded.getQueryParameter("auth_username"));
        assertEquals("demo", server.state.tokens.get(loaded.getQueryParameter("auth_token")));
        String redirect = new String(Base64.decode(loaded.getQueryParameter("redirect"), Base64.DEFAULT), StandardCharsets.UTF_8);
        // `trim` drops trailing whitespace, since Android's Base64.DEFAULT breaks encoded lines
        // with a newline.
        assertEquals(server.url() + "/harga", redirect.trim());
        // The bottom menu is hidden in the browser unless "hide_bottom_menu_webview" is set to
        // false, as the bottom-menu test does.
        assertEquals(View.GONE, browser.findViewById(R.id.navigation_bottom).getVisibility());
    }

    @Test
    public void linksInsideAPageOpenScreensStayOrGoOutside() throws Exception {
        WebViewActivity browser = browse("harga");
        WebViewClient client = shadowOf(web(browser)).getWebViewClient();
        // A link on the app's own host returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(web(browser), server.url() + "/harga?page=2"));
        // A link to another host returns true and is handed to an ACTION_VIEW intent instead.
        assertTrue(client.shouldOverrideUrlLoading(web(browser), "https://example.org/x"));
        Intent outside = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        // An app path that has its own screen opens that screen (notifications here) and finishes
        // the browser.
        assertTrue(client.shouldOverrideUrlLoading(web(browser), server.url() + "/akun/notifikasi"));
        assertEquals(NotificationActivity.class.getName(), Screens.next(browser));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void theBottomMenuOpensItsScreens() throws Exception {
        config().putConfigValue("hide_bottom_menu_webview", false);
        WebViewActivity browser = browse("harga");
        View menu = browser.findViewById(R.id.navigation_bottom);
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.findViewById(R.id.navb_transaksi).performClick();
        settle();
        assertEquals(TransactionsActivity.class.getName(), Screens.next(browser));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void thePagesLocationReachesTheAppsRequests() throws Exception {
        WebViewActivity browser = browse("harga");
        WebAppBridge bridge = (WebAppBridge) shadowOf(web(browser)).getJavascriptInterface("w38s");
        // Coordinates reported by the page through the bridge are kept and added to every
        // request's parameters as strings ("-6.2", "106.8").
        bridge.setLatLong(-6.2, 106.8);
        Map params = config().buildRequestParams();
        assertEquals("-6.2", params.get("latitude"));
        assertEquals("106.8", params.get("longitude"));
    }

    @Test
    public void theHomePopupAnswersTheApiLoginAndClosesOnAnError() throws Exception {
        // The extra "popup_webview" makes the home screen show the page "harga" in a dialog
        // holding a web view.
        Robolectric.buildActivity(HomeActivity.class, home.putExtra("popup_webview", "harga")).setup();
        settle();
        WebView popupWeb = null;
        Dialog popup = null;
        // Searches every shown dialog for a web view whose client is a PopupWebViewClient. If
        // several match, the last one is used.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            WebView w = d.findViewById(R.id.webView);
            if (w != null && shadowOf(w).getWebViewClient() instanceof PopupWebViewClient) {
                popup = d;
                popupWeb = w;
            }
        }
        assertNotNull(ShadowDialog.getShownDialogs().toString(), popupWeb);
        WebViewClient client = shadowOf(popupWeb).getWebViewClient();
        String[] login = new String[2];
        // When the popup's page asks for HTTP authentication, the client must answer with the user
        // name and the current session token as the password.
        client.onReceivedHttpAuthRequest(popupWeb, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                login[0] = username;
                login[1] = password;
            }
        }, "127.0.0.1", "api");
        assertEquals("demo", login[0]);
        assertEquals(config().getToken(), login[1]);
        assertTrue(popup.isShowing());
        // A load error with null request and error objects must still dismiss the popup.
        client.onReceivedError(popupWeb, null, null);
        assertFalse(popup.isShowing());
    }

    @Test
    public void aHostThatOnlyHoldsTheAppsHostInItsNameIsOpenedOutside() throws Exception {
        String other = server.url().replace("127.0.0.1", "wwwx127.0.0.1") + "/harga";
        Intent intent = new Intent().putExtra("url", other);
        WebViewActivity opened = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // Opened directly with that URL, the browser loads nothing and hands the address to
        // another app, passing it unchanged as the intent data.
        assertEquals(null, shadowOf(web(opened)).getLastLoadedUrl());
        assertEquals(Uri.parse(other), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
        WebViewActivity browser = browse("harga");
        assertTrue(shadowOf(web(browser)).getWebViewClient().shouldOverrideUrlLoading(web(browser), other));
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void onlyTheAppsOwnPagesGetTheCameraOrLocationTheyAskFor() throws Exception {
        WebViewActivity browser = browse("harga");
        List<String> answers = new ArrayList<>();
        for (String origin : new String[]{server.url(), "https://example.org"}) {
            // Each origin is asked twice, first for location and then for the camera, so answers
            // come in pairs: the app's own server is granted both, and another origin is denied
            // both.
            shadowOf(web(browser)).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answers.add(allow ? "grant" : "deny"));
            shadowOf(web(browser)).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                public void grant(String[] resources) { answers.add("grant"); }
                public void deny() { answers.add("deny"); }
            });
        }
        assertEquals(Arrays.asList("grant", "grant", "deny", "deny"), answers);
    }

    @Test
    public void aLinkInTheHomePopupIsHandedOnAsItIs() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        WebView popupWeb = new WebView(activity);
        // Clears intents queued by the home screen's setup, so the assertion below reads only what
        // the link starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        new PopupWebViewClient(activity, new AlertDialog.Builder(activity).create(), new ProgressBar(activity), popupWeb, "harga")
                .shouldOverrideUrlLoading(popupWeb, server.url() + "/harga?page=2");
        assertEquals(server.url() + "/harga?page=2", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void thePagesAlertShowsWhenTheBridgeCallsFromItsThread() throws Exception {
        WebAppBridge bridge = (WebAppBridge) shadowOf(web(browse("harga"))).getJavascriptInterface("w38s");
        // The bridge is called from a separate thread, like JavaScript calls. `join` then `settle`
        // let the work it posts to the main thread run before the dialog is checked.
        Thread page = new Thread(() -> bridge.showAlert("Info", "Stok habis"));
        page.start();
        page.join();
        settle();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Stok habis"));
    }

    @Test
    public void thePagesToastShowsWhenTheBridgeCallsFromItsThread() throws Exception {
        WebAppBridge bridge = (WebAppBridge) shadowOf(web(browse("harga"))).getJavascriptInterface("w38s");
        // Same as the alert test: the call comes from another thread, and the toast exists only
        // after `settle` has run the work posted to the main thread.
        Thread page = new Thread(() -> bridge.showToast("success", "Tersimpan"));
        page.start();
        page.join();
        settle();
        assertTrue(BalanceActivityTest.toastText().contains("Tersimpan"));
    }
}
