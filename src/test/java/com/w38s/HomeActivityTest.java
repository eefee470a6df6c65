/*
 * Signs a user in against the test server, starts the home screen and checks what it builds from
 * the server's answers: main-page sections, pull and resume refreshes, drawer and bottom menus,
 * the toolbar button and top menu, the privacy sheet, popups, launch extras, the notification
 * permission and the double back press. Most tests change server.state before home opens, so the
 * first load reads those values; changes made afterwards need a refresh or a resume before they
 * show. Helpers sign in and start home, gather the texts of the page list and fire drawer items,
 * and settle() follows each action before any check reads its outcome.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import app.config.ConfigManager;
import testsupport.AppTest;
import web.id.isipulsa.appkita.R;

/** The home screen from the app's start: sections, refreshes, menus, privacy sheets, popups, leaving. */
public class HomeActivityTest extends AppTest {

    /**
     * Runs before every test, so each one starts from Screens.freshConfig() rather than from
     * whatever the previous test stored.
     */
    @Before
    public void fresh() throws Exception {
        Screens.freshConfig();
    }

    private HomeActivity home(String user) throws Exception {
        // The sign-in comes first so home opens with that user's session already stored.
        signIn(user);
        return Screens.startHome();
    }

    private List<String> page(HomeActivity home) {
        // R.id.pages holds the home sections, so a check can look for a label anywhere on the page
        // with one contains call.
        return texts(home.findViewById(R.id.pages));
    }

    private void drawer(HomeActivity home, int item) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        // Fires the item through the drawer's menu as a tap would, without opening the drawer; the
        // 0 passes no flags.
        nav.getMenu().performIdentifierAction(item, 0);
        settle();
    }

    @Test
    public void homeIsBuiltFromTheServersMainPage() throws Exception {
        // The webview section is added before home opens, so the first load builds it alongside
        // the sections already on the server.
        server.state.list("main_page").put(new JSONObject().put("id", "webview").put("data", "testimonial"));
        HomeActivity home = home("sari");
        List<String> page = page(home);
        assertTrue(page.toString(), page.contains("Menu Utama"));
        assertTrue(page.contains("Rp100.000"));
        assertTrue(page.contains("Selamat datang! Transaksi pulsa dan e-wallet buka 24 jam."));
        assertTrue(page.contains("Produk"));
        assertTrue(page.contains("Saldo E-Wallet"));
        assertTrue(page.contains("Pulsa Telkomsel"));
        assertTrue(page.contains("Produk Pilihan"));
        assertTrue(page.contains("Telkomsel 10.000"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.carouselView).getVisibility());
        // The web section is searched inside the page list only; its loaded url is an auto-login
        // url whose redirect parameter names the section's page.
        WebView section = home.findViewById(R.id.pages).findViewById(R.id.webView);
        assertTrue(redirect(shadowOf(section).getLastLoadedUrl()).endsWith("/testimonial"));
    }

    /** The page an auto-login url leads to. */
    private static String redirect(String url) {
        // The +9 skips the nine characters of "redirect=" itself; the rest is URL-decoded and then
        // Base64-decoded with flags 0, which is Base64.DEFAULT.
        return new String(android.util.Base64.decode(android.net.Uri.decode(url.substring(url.indexOf("redirect=") + 9)), 0));
    }

    @Test
    public void demoUserSeesTheDefaultCategoriesAndNoProductSections() throws Exception {
        List<String> page = page(home("demo"));
        assertTrue(page.contains("Kategori Produk"));
        assertTrue(page.contains("Telkomsel"));
        assertFalse(page.contains("Pulsa Telkomsel"));
        assertFalse(page.contains("Produk Pilihan"));
    }

    @Test
    public void pullToRefreshRebuildsTheHomeFromTheServer() throws Exception {
        HomeActivity home = home("sari");
        // The second main_page entry is changed only after home has loaded, so the new text can
        // appear only through a rebuild from the server.
        server.state.db.getJSONArray("main_page").getJSONObject(1).put("text", "Promo akhir tahun");
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipeRefreshLayout);
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling it through
        // reflection runs the same refresh a pull would, without a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        settle();
        assertTrue(page(home).contains("Promo akhir tahun"));
        // Once the refresh answer is in, the spinner must be switched off again.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void accountRefreshFillsDrawerToolbarAndBalanceAgainOnReturn() throws Exception {
        // The auto-refresh flag goes into the server config before start-up, and the configuration
        // is made fresh after sign-in, so the StartupActivity run below reads the flag.
        server.state.db.put("config", new JSONObject().put("home_auto_refresh", true));
        signIn("sari");
        Screens.freshConfig();
        Robolectric.buildActivity(StartupActivity.class).setup();
        settle();
        // StartupActivity hands over to home with an intent; reusing that intent opens home with
        // the same extras it gets in the app.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        settle();
        HomeActivity home = controller.get();
        assertEquals("Sari Dewi", home.navHeaderName.getText().toString());
        assertEquals("085711112222", home.navHeaderEmail.getText().toString());
        assertEquals("Hai, Sari", ((Toolbar) home.findViewById(R.id.toolbar)).getTitle().toString());

        // Raising the balance on the server changes nothing on screen by itself; the pause and
        // resume is the return that, with auto refresh on, loads the account again and shows the
        // new amount.
        server.state.user("sari").put("balance", 5000);
        controller.pause().resume();
        settle();
        assertTrue(page(home).contains("Rp5.000"));
    }

    @Test
    public void toolbarButtonFromTheServerOpensItsLink() throws Exception {
        // The url is the relative "faq", and show_badge asks for the badge view next to the chip.
        server.state.db.put("toolbar_button", new JSONObject().put("label", "Promo").put("url", "faq").put("show_badge", true));
        HomeActivity home = home("demo");
        // on a device the account's answer comes after the first frame has made the toolbar menu; the
        // stand-in may answer sooner, so the saved toolbar is applied once more, as that answer does
        home.updateToolbar();
        assertTrue(home.toolbarButtonItem.isVisible());
        com.google.android.material.chip.Chip chip = home.toolbarButtonItem.getActionView().findViewById(R.id.chip);
        assertEquals("Promo", chip.getText().toString());
        // The badge is visible because show_badge was true in the server's toolbar_button.
        assertEquals(View.VISIBLE, home.toolbarButtonItem.getActionView().findViewById(R.id.badge).getVisibility());
        chip.performClick();
        assertEquals(FaqActivity.class.getName(), Screens.next(home));
    }

    @Test
    public void topMenuV5BringsItsOwnToolbarAndMenu() throws Exception {
        // top_menu_v5 brings its own toolbar colours, logo, title and subtitle plus a one-item
        // menu; with it the standard app bar is hidden and the default main-menu heading is not
        // built.
        server.state.db.put("top_menu_v5", new JSONObject()
                .put("content", new JSONObject().put("menu", new JSONObject().put("items", new JSONArray()
                        .put(new JSONObject().put("id", "faq").put("title", "Pusat Bantuan").put("icon", "").put("link", "faq")))))
                .put("toolbar", new JSONObject().put("background_color", "#ffffff").put("logo", "")
                        .put("title", new JSONObject().put("text", "Toko Pulsa").put("text_color", "#000000"))
                        .put("subtitle", new JSONObject().put("text", "Buka 24 jam").put("text_color", "#333333"))));
        HomeActivity home = home("sari");
        assertEquals(View.GONE, home.findViewById(R.id.appBarLayout).getVisibility());
        List<String> toolbar = texts(home.findViewById(R.id.topMenuV4toolbar));
        assertTrue(toolbar.toString(), toolbar.containsAll(List.of("Toko Pulsa", "Buka 24 jam")));
        assertFalse(page(home).contains("Menu Utama"));
        // The menu item's link is the relative "faq", so tapping its row opens FaqActivity just as
        // the toolbar button does.
        Screens.tapRow(home.findViewById(R.id.pages), "Pusat Bantuan");
        assertEquals(FaqActivity.class.getName(), Screens.next(home));
    }

    @Test
    public void drawerItemsOpenTheirScreensAndTheServersOwnItems() throws Exception {
        HomeActivity home = home("demo");
        drawer(home, R.id.navd_transaction);
        assertEquals(TransactionsActivity.class.getName(), Screens.next(home));
        // The transactions intent is taken off the queue here so the later read finds the
        // price-list intent instead of this one.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        NavigationView nav = home.findViewById(R.id.nav_view);
        android.view.MenuItem harga = null;
        // Items the server adds to the drawer have no fixed ids, so the price-list item is found
        // by its title; if several match, the last one wins.
        for (int i = 0; i < nav.getMenu().size(); i++) {
            if ("Daftar Harga".contentEquals(nav.getMenu().getItem(i).getTitle())) harga = nav.getMenu().getItem(i);
        }
        assertNotNull(harga);
        ((androidx.appcompat.view.menu.MenuBuilder) nav.getMenu()).performItemAction(harga, 0);
        settle();
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The link may be handed on as the intent's data or inside its extras, so a /harga ending
        // in either place passes.
        assertTrue(String.valueOf(page), String.valueOf(page.getData()).endsWith("/harga")
                || String.valueOf(page.getExtras()).contains("/harga"));

        drawer(home, R.id.navd_contact_us);
        assertEquals(ContactUsActivity.class.getName(), Screens.next(home));
    }

    @Test
    public void bottomNavigationOpensTheScreenOfItsItem() throws Exception {
        HomeActivity home = home("demo");
        home.findViewById(R.id.navb_saldo).performClick();
        settle();
        assertEquals(BalanceActivity.class.getName(), Screens.next(home));
    }

    @Test
    public void serverBottomMenuRenamesItsItemsAndOpensTheirLinks() throws Exception {
        JSONArray menu = new JSONArray();
        // Each row is text, badge and url, bound by position: the second entry puts badge 3 on
        // navb_transaksi and the fourth renames navb_favorite and gives it the faq link.
        String[][] items = {{"Beranda", "", ""}, {"Riwayat", "3", "akun/riwayat-transaksi"}, {"Saldo", "", "akun/deposit"},
                {"Bantuan", "", "faq"}, {"Akun", "", "akun"}};
        for (String[] item : items) {
            menu.put(new JSONObject().put("text", item[0]).put("badge", item[1]).put("icon", server.url() + "/assets/menu.png").put("url", item[2]));
        }
        // tint_icon asks for the shared server icon to be tinted like the built-in ones.
        server.state.db.put("bottom_menu", new JSONObject().put("menu", menu).put("tint_icon", true));
        HomeActivity home = home("demo");
        com.google.android.material.bottomnavigation.BottomNavigationView nav = home.findViewById(R.id.navigation_bottom);
        assertEquals("Bantuan", nav.getMenu().findItem(R.id.navb_favorite).getTitle().toString());
        assertEquals(3, nav.getBadge(R.id.navb_transaksi).getNumber());
        home.findViewById(R.id.navb_favorite).performClick();
        settle();
        assertEquals(FaqActivity.class.getName(), Screens.next(home));
    }

    @Test
    public void categoryOverflowOpensTheMoreSheetWithEveryProduct() throws Exception {
        // The third main_page section's max_visible drops to 2, so its later products overflow
        // behind the R.string.other row; Token PLN is among the hidden ones.
        server.state.db.getJSONArray("main_page").getJSONObject(2).getJSONObject("data").put("max_visible", 2);
        HomeActivity home = home("sari");
        assertFalse(page(home).contains("Token PLN"));
        Screens.tapRow(home.findViewById(R.id.pages), home.getString(R.string.other));
        View sheet = Screens.dialogView();
        assertNotNull(sheet);
        // The more sheet lists every product of the category, including those the tile limit hid.
        assertTrue(texts(sheet).containsAll(List.of("Pulsa", "Saldo E-Wallet", "Token PLN", "Aksesoris HP")));
        Screens.tapRow(sheet, "Saldo E-Wallet");
        Intent order = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OrderActivityV2.class.getName(), order.getComponent().getClassName());
        // Tapping a product starts OrderActivityV2 with that product's id in the product_id extra.
        assertEquals("ewallet", order.getStringExtra("product_id"));
    }

    /**
     * Checks that the shown sheet is the privacy policy, then calls onPageFinished on its
     * WebViewClient with about:blank, so the sheet behaves as if its page has loaded before the
     * caller taps its buttons.
     */
    private View privacySheet() {
        View sheet = Screens.dialogView();
        assertNotNull(sheet);
        assertTrue(texts(sheet).contains("Kebijakan Privasi"));
        WebView web = sheet.findViewById(R.id.webView);
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        return sheet;
    }

    @Test
    public void privacyPolicyMustBeAcceptedOnceAndDisagreeingLeaves() throws Exception {
        HomeActivity home = home("demo");
        privacySheet().findViewById(R.id.agree).performClick();
        // Agreeing stores show_privacy_policy as false; the default of true in this read means a
        // missing key counts as not yet accepted.
        assertFalse(ConfigManager.getInstance(home).getPreferences().getBoolean("show_privacy_policy", true));

        // Removing the key restores the first-run state, so starting home again shows the sheet
        // with both buttons.
        ConfigManager.getInstance(home).getPreferences().edit().remove("show_privacy_policy").apply();
        Screens.startHome();
        privacySheet().findViewById(R.id.disagree).performClick();
        assertEquals(ExitActivity.class.getName(), Screens.next(home));
    }

    @Test
    public void privacyPolicyFromTheDrawerIsReadOnly() throws Exception {
        HomeActivity home = home("demo");
        privacySheet().findViewById(R.id.agree).performClick();
        drawer(home, R.id.navd_privacy);
        View sheet = privacySheet();
        // Opened from the drawer after acceptance, the sheet hides disagree and turns agree into a
        // close button.
        assertEquals(View.GONE, sheet.findViewById(R.id.disagree).getVisibility());
        assertEquals("Tutup", ((TextView) sheet.findViewById(R.id.agree)).getText().toString());
    }

    @Test
    public void serverPopupIsShownOnceAndItsButtonOpensItsLink() throws Exception {
        // A popup entry carries an id, title, message and a positive_button pair of label and
        // link.
        server.state.list("popups").put(new JSONObject().put("id", 7).put("title", "Promo")
                .put("message", "Diskon 10% hari ini").put("positive_button", new JSONArray().put("Lihat").put("faq")));
        HomeActivity home = home("demo");
        androidx.appcompat.app.AlertDialog popup = null;
        // Several dialogs can be open at once, so the popup is picked out among all shown
        // AlertDialogs by its message; the last match wins.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d instanceof androidx.appcompat.app.AlertDialog && texts(d.getWindow().getDecorView()).contains("Diskon 10% hari ini")) {
                popup = (androidx.appcompat.app.AlertDialog) d;
            }
        }
        assertNotNull(popup);
        assertTrue(texts(popup.getWindow().getDecorView()).contains("Promo"));
        // Showing the popup already records its id 7 in the user's popups_seen list on the server,
        // before any button is tapped.
        assertEquals(7, server.state.user("demo").getJSONArray("popups_seen").getInt(0));
        popup.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(popup.isShowing());
        assertEquals(FaqActivity.class.getName(), Screens.next(home));
    }

    /** The launcher opened with an extra, as a notification tap or a link opens the app: home gets it. */
    private HomeActivity launchedWith(String name, String value) throws Exception {
        signIn("demo");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class).putExtra(name, value);
        Robolectric.buildActivity(StartupActivity.class, intent).setup();
        // The launcher passes its extra on in the intent it starts; that intent is then opened,
        // and it must be home for the cast to hold.
        Screens.awaitNext();
        return (HomeActivity) startNext();
    }

    @Test
    public void popupThatCannotBeDismissedLeavesTheApp() throws Exception {
        // The popup has no title and dismissable is false, so it falls back to the "Informasi"
        // title and its only button leaves the app.
        HomeActivity home = launchedWith("popup", "{\"message\":\"Aplikasi wajib diperbarui\",\"dismissable\":false,\"positive_button\":[\"OK\"]}");
        androidx.appcompat.app.AlertDialog popup = null;
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d instanceof androidx.appcompat.app.AlertDialog && texts(d.getWindow().getDecorView()).contains("Aplikasi wajib diperbarui")) {
                popup = (androidx.appcompat.app.AlertDialog) d;
            }
        }
        assertNotNull(popup);
        assertTrue(texts(popup.getWindow().getDecorView()).contains("Informasi"));
        popup.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(ExitActivity.class.getName(), Screens.next(home));
    }

    @Test
    public void intentExtrasOpenAPageOrShareAMessage() throws Exception {
        signIn("demo");
        Intent web = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("webview", "faq");
        Screens.freshConfig();
        Robolectric.buildActivity(HomeActivity.class, web).setup();
        // No activity object is kept for this start, so Screens.next is given null.
        assertEquals(FaqActivity.class.getName(), Screens.next(null));
        // Takes the FaqActivity intent off the queue so the chooser read below gets the share
        // intent.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        Intent share = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("share_message", "Yuk isi pulsa di sini").putExtra("share_title", "Bagikan");
        Robolectric.buildActivity(HomeActivity.class, share).setup();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // ACTION_CHOOSER carries the real send intent in EXTRA_INTENT, and the message travels as
        // that intent's EXTRA_TEXT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Yuk isi pulsa di sini", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void popupWebViewKeepsItsOwnPageAndHandsOtherLinksToTheApp() throws Exception {
        HomeActivity home = launchedWith("popup_webview", "faq");
        android.app.Dialog popup = null;
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            WebView page = d.findViewById(R.id.webView);
            // The null check keeps redirect away from dialogs whose WebView has loaded nothing
            // yet.
            if (d.isShowing() && page != null && shadowOf(page).getLastLoadedUrl() != null
                    && redirect(shadowOf(page).getLastLoadedUrl()).endsWith("/faq")) popup = d;
        }
        assertNotNull(popup);
        WebView page = popup.findViewById(R.id.webView);
        android.webkit.WebViewClient client = shadowOf(page).getWebViewClient();
        // shouldOverrideUrlLoading returns false for the popup's own page, so the WebView keeps it
        // and the popup stays open; any other link returns true, closes the popup and is opened by
        // the app instead.
        assertFalse(client.shouldOverrideUrlLoading(page, server.url() + "/faq"));
        assertTrue(popup.isShowing());
        assertTrue(client.shouldOverrideUrlLoading(page, server.url() + "/akun/notifikasi"));
        assertFalse(popup.isShowing());
        assertEquals(NotificationActivity.class.getName(), Screens.next(home));
    }

    @Test
    public void deniedNotificationPermissionExplainsHowToAllowIt() throws Exception {
        HomeActivity home = home("demo");
        // Home asks for POST_NOTIFICATIONS when it starts; the test answers that same request code
        // with a denial, as the system would.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        settle();
        View dialog = Screens.dialogView();
        // The expected text is the resource string with its {APP_NAME} placeholder replaced by the
        // app's name.
        assertTrue(texts(dialog).toString(), texts(dialog).contains(home.getString(R.string.notification_alert_message)
                .replace("{APP_NAME}", home.getString(R.string.app_name))));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeavesTheApp() throws Exception {
        HomeActivity home = home("demo");
        // Back goes through the OnBackPressedDispatcher, the same path the system back key takes.
        home.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Tekan sekali lagi untuk keluar", Screens.toast());
        // Three seconds is past the two-second window, so the next press starts over and only
        // warns again; the press after it comes at once and exits.
        advance(Duration.ofSeconds(3));
        home.getOnBackPressedDispatcher().onBackPressed();
        assertNull(Screens.next(home));
        home.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(ExitActivity.class.getName(), Screens.next(home));
    }

    @Test
    public void testimonialAndContactScreensShowTheirServerPages() throws Exception {
        HomeActivity home = home("demo");
        drawer(home, R.id.navd_testimonial);
        TestimonialActivity testimonials = (TestimonialActivity) startNext();
        assertEquals("Testimoni", ((Toolbar) testimonials.findViewById(R.id.toolbar)).getTitle().toString());
        String url = shadowOf((WebView) testimonials.findViewById(R.id.webView)).getLastLoadedUrl();
        // The page is opened through the autologin endpoint with the user's name and token, and
        // its redirect parameter names the real page.
        assertTrue(url, url.startsWith(server.url() + "/api/v2/autologin?auth_username=demo&auth_token="));
        assertTrue(url, redirect(url).endsWith("/testimonial"));

        drawer(home, R.id.navd_contact_us);
        ContactUsActivity contact = (ContactUsActivity) startNext();
        url = shadowOf((WebView) contact.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, redirect(url).endsWith("/akun/contact-us"));
    }

    @Test
    public void categoryNarrowedBelowItsTileLimitCountsOnlyItsRows() {
        // Three products, 2 passed to the adapter and a filter matching only Token PLN: the count
        // must be the single matching row, not the number 2.
        java.util.ArrayList<app.config.Product> products = new java.util.ArrayList<>();
        for (String name : new String[]{"Pulsa", "Token PLN", "Aksesoris HP"}) {
            app.config.Product product = new app.config.Product();
            product.setName(name);
            products.add(product);
        }
        app.adapter.SubcategoryAdapter adapter = new app.adapter.SubcategoryAdapter(products, 2, false, false);
        adapter.getFilter().filter("pln");
        settle();
        assertEquals(1, adapter.getItemCount());
    }

    @Test
    public void termsSheetThatShowsItsProgressStillLoadsTheTerms() throws Exception {
        WebView terms = new app.dialog.TosBottomSheet(home("demo"), false).findViewById(R.id.webView);
        assertNotNull(shadowOf(terms).getLastLoadedUrl());
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void recycledStripRowShowsOnlyItsOwnPanel() throws Exception {
        HomeActivity home = home("demo");
        app.adapter.HorizontalProductAdapter adapter = new app.adapter.HorizontalProductAdapter(home);
        adapter.setCount(5);
        adapter.setVisibleLimit(2);
        for (int i = 0; i < 2; i++) adapter.addItem(app.config.Voucher.fromJson(home, server.state.db.getJSONArray("vouchers").getJSONObject(i)));
        // The raw RecyclerView.Adapter type lets createViewHolder and bindViewHolder run without
        // naming the adapter's holder type, hence the suppressed warnings.
        RecyclerView.Adapter strip = adapter;
        RecyclerView.ViewHolder row = strip.createViewHolder(new android.widget.FrameLayout(home), 0);
        // One holder is bound to position 0, then 1, then 0 again, as a recycled row would be;
        // each binding has to hide the panel the previous one used.
        strip.bindViewHolder(row, 0);
        strip.bindViewHolder(row, 1);
        // At position 1 only the right panel shows, so the left one must be gone.
        assertEquals(View.GONE, row.itemView.findViewById(R.id.leftLayout).getVisibility());
        strip.bindViewHolder(row, 0);
        // Back at position 0, the right panel left over from position 1 must be hidden again.
        assertEquals(View.GONE, row.itemView.findViewById(R.id.rightLayout).getVisibility());
    }
}
