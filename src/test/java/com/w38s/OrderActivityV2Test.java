/*
 * Exercises OrderActivityV2 as reached from home tiles and deep-link routes. Each test signs in,
 * taps a tile or handles a URL, takes the started activity with startNext(), and checks provider
 * matching, the voucher list, search, sort and layout mode. It also checks the pickers that fill
 * the phone field: favourites, contacts and the camera scanner. Provider matching waits out a 400
 * ms debounce on a timer thread, so typePhone sleeps in real time before settling. Tests read the
 * activity's fields (adapter, phoneInput, providerLabel, scannerSheet) directly, and a nested
 * ContentProvider answers contacts queries with one fixed contact.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.ChipGroup;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.config.ConfigManager;
import testsupport.AppTest;
import web.id.isipulsa.appkita.R;

/** The order screen of one product, opened from a home tile: providers, search, sort, fill-ins, checkout. */
public class OrderActivityV2Test extends AppTest {

    @Before
    public void fresh() throws Exception {
        Screens.freshConfig();
    }

    /** demo's home shows the default category tiles; Telkomsel opens the order screen of "pulsa". */
    private OrderActivityV2 openPulsa() throws Exception {
        signIn("demo");
        HomeActivity home = Screens.startHome();
        Screens.tapRow(home.findViewById(R.id.pages), "Telkomsel");
        OrderActivityV2 order = (OrderActivityV2) startNext();
        // Moves the clock 200 ms so that work the screen posts with a delay up to that length runs
        // before the voucher list is read.
        advance(Duration.ofMillis(200));
        return order;
    }

    /**
     * Names are collected in adapter order, so the list assertions also check sort order.
     */
    private List<String> vouchers(OrderActivityV2 order) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < order.adapter.getItemCount(); i++) names.add(order.adapter.getItem(i).getName());
        return names;
    }

    /**
     * Uses a real sleep rather than advance() because the debounce timer runs on another thread
     * that the looper clock does not drive. 450 ms leaves 50 ms of slack over the 400 ms debounce.
     */
    private void typePhone(OrderActivityV2 order, String number) throws InterruptedException {
        order.phoneInput.setText(number);
        Thread.sleep(450); // the watcher's 400 ms debounce runs on a timer thread
        settle();
    }

    @Test
    public void numberPicksItsProviderAndTappingAVoucherOpensTheCheckout() throws Exception {
        OrderActivityV2 order = openPulsa();
        assertEquals("Pulsa", ((TextView) order.findViewById(R.id.title)).getText().toString());
        // The number's prefix selects Telkomsel, and the list shows that provider's four items in
        // the default price order that the sort test confirms.
        typePhone(order, "081234567890");
        assertEquals("Telkomsel", order.providerLabel.getText().toString());
        assertEquals(View.VISIBLE, order.findViewById(R.id.providerLayout).getVisibility());
        assertEquals(List.of("Cek Paket Data Telkomsel", "Telkomsel 5.000", "Telkomsel 10.000", "Telkomsel 25.000"), vouchers(order));

        // Relayout first so the rows exist as laid-out children that tapRow can find and click.
        Screens.relayout(order.recyclerView);
        Screens.tapRow(order.recyclerView, "Telkomsel 10.000");
        // The checkout sheet must show both the voucher name and the number that was typed.
        View sheet = Screens.dialogView();
        assertNotNull(sheet);
        assertTrue(texts(sheet).toString(), texts(sheet).contains("Telkomsel 10.000"));
        assertTrue(texts(sheet).toString(), texts(sheet).contains("081234567890"));
    }

    @Test
    public void providerIsMatchedOnlyAfterTheDebounceAndUnknownNumbersClearIt() throws Exception {
        OrderActivityV2 order = openPulsa();
        // Right after typing, the label is still empty, which proves matching waits for the
        // debounce. After 450 ms, 0857 matches Indosat and exactly one chip is offered.
        order.phoneInput.setText("0857");
        settle();
        assertEquals("", order.providerLabel.getText().toString());
        Thread.sleep(450);
        settle();
        assertEquals("Indosat", order.providerLabel.getText().toString());
        assertEquals(1, ((ChipGroup) order.findViewById(R.id.provider)).getChildCount());

        // A prefix that no provider matches clears the label, empties the list and hides the
        // provider row.
        typePhone(order, "0899");
        assertEquals("", order.providerLabel.getText().toString());
        assertEquals(0, order.adapter.getItemCount());
        assertEquals(View.GONE, order.findViewById(R.id.providerLayout).getVisibility());
    }

    @Test
    public void providerCanBePickedFromTheChipsWhenTheNumberFitsSeveral() throws Exception {
        signIn("sari");
        HomeActivity home = Screens.startHome();
        Screens.tapRow(home.findViewById(R.id.pages), "Saldo E-Wallet");
        OrderActivityV2 order = (OrderActivityV2) startNext();
        advance(Duration.ofMillis(200));
        // This number fits three e-wallet providers. DANA is picked first, and the chip group
        // stays hidden until the provider row is tapped. Picking OVO hides the chips again and
        // reloads only OVO's vouchers.
        typePhone(order, "085711112222");
        assertEquals("DANA", order.providerLabel.getText().toString());
        ChipGroup chips = order.findViewById(R.id.provider);
        assertEquals(View.GONE, chips.getVisibility());
        order.findViewById(R.id.providerLayout).performClick();
        assertEquals(View.VISIBLE, chips.getVisibility());
        assertEquals(3, chips.getChildCount());
        Screens.find(chips, "OVO").performClick();
        settle();
        assertEquals("OVO", order.providerLabel.getText().toString());
        assertEquals(View.GONE, chips.getVisibility());
        assertEquals(List.of("OVO 50.000"), vouchers(order));
    }

    @Test
    public void tokenPlnIsBoughtFromHomeThroughItsProvider() throws Exception {
        signIn("sari");
        HomeActivity home = Screens.startHome();
        // Token PLN first shows a provider picker sheet, and only then is the order screen
        // started.
        Screens.tapRow(home.findViewById(R.id.pages), "Token PLN");
        Screens.tapRow(Screens.dialogView(), "PLN Prabayar");
        OrderActivityV2 order = (OrderActivityV2) startNext();
        advance(Duration.ofMillis(200));
        assertEquals(List.of("Token PLN 20.000"), vouchers(order));
        // The customer ID goes into customerIdInput, not the phone field, and the checkout then
        // shows the customer name looked up for it.
        order.customerIdInput.setText("123456789012");
        Screens.relayout(order.recyclerView);
        Screens.tapRow(order.recyclerView, "Token PLN 20.000");
        assertTrue(texts(Screens.dialogView()).contains("SITI AMINAH"));
        Screens.dialogView().findViewById(R.id.buttonBuy).performClick();
        settle();
        // Buying records a server transaction whose voucher id is 15 and whose customer_id is the
        // typed ID.
        JSONObject trx = TrxKit.lastTrx(server);
        assertEquals(15, trx.getJSONObject("voucher").getInt("id"));
        assertEquals("123456789012", trx.getString("customer_id"));
    }

    @Test
    public void searchSortAndLayoutChangeTheList() throws Exception {
        OrderActivityV2 order = openPulsa();
        typePhone(order, "081234567890");
        ConfigManager config = ConfigManager.getInstance(order);
        // Each tap of sort switches the order and toasts it. Sorting by name puts "10.000" and
        // "25.000" before "5.000", because text compares '1' < '2' < '5'. The next tap sorts by
        // lowest price, which gives numeric order again.
        order.findViewById(R.id.sort).performClick();
        assertEquals("Diurutkan berdasarkan nama", Screens.toast());
        assertEquals(List.of("Cek Paket Data Telkomsel", "Telkomsel 10.000", "Telkomsel 25.000", "Telkomsel 5.000"), vouchers(order));
        order.findViewById(R.id.sort).performClick();
        assertEquals("Diurutkan berdasarkan harga terendah", Screens.toast());
        assertEquals(List.of("Cek Paket Data Telkomsel", "Telkomsel 5.000", "Telkomsel 10.000", "Telkomsel 25.000"), vouchers(order));

        ((TextView) order.findViewById(R.id.search)).setText("10.");
        settle();
        // The search text "10." keeps only the one name containing it and shows the close button.
        // Close clears the filter back to all 4 items and hides itself.
        assertEquals(List.of("Telkomsel 10.000"), vouchers(order));
        assertEquals(View.VISIBLE, order.findViewById(R.id.close).getVisibility());
        order.findViewById(R.id.close).performClick();
        settle();
        assertEquals(4, order.adapter.getItemCount());
        assertEquals(View.GONE, order.findViewById(R.id.close).getVisibility());

        // The layout button toggles between list (1 span) and grid (2 spans) and saves the mode
        // under list_mode in ConfigManager's preferences.
        order.findViewById(R.id.layout).performClick();
        assertEquals(1, ((GridLayoutManager) order.recyclerView.getLayoutManager()).getSpanCount());
        assertEquals("list", config.getPreferences().getString("list_mode", ""));
        order.findViewById(R.id.layout).performClick();
        assertEquals(2, ((GridLayoutManager) order.recyclerView.getLayoutManager()).getSpanCount());
        assertEquals("grid", config.getPreferences().getString("list_mode", ""));
    }

    @Test
    public void favouriteFillsThePhoneField() throws Exception {
        // A favourite for user demo is written straight into server state before the screen opens,
        // so the favourites sheet gets it from the server.
        server.state.list("favorite_contacts").put(new JSONObject().put("id", 99).put("username", "demo")
                .put("uid", "").put("name", "Paman Budi").put("number", "081311112222").put("date_added", 1));
        OrderActivityV2 order = openPulsa();
        // f2 opens the favourites sheet, and tapping a row copies its number into phoneInput.
        order.findViewById(R.id.f2).performClick();
        settle();
        View sheet = Screens.dialogView();
        assertNotNull(sheet);
        Screens.tapRow(sheet, "Paman Budi");
        assertEquals("081311112222", order.phoneInput.getText().toString());
    }

    /** The phone book: one contact whose phone row has id 5. */
    public static class PhoneBook extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            // The values fill the projection's columns in order; the number is stored with a
            // country code and separators so that the screen's normalising can be checked.
            if ("5".equals(args[0])) cursor.addRow(new Object[]{"+62 857-0000-1111", "Adik", null});
            return cursor;
        }
    }

    @Test
    public void phoneBookContactFillsThePhoneField() throws Exception {
        // Registering under the Contacts authority routes the activity's contact queries to
        // PhoneBook.
        org.robolectric.Robolectric.setupContentProvider(PhoneBook.class, android.provider.ContactsContract.AUTHORITY);
        OrderActivityV2 order = openPulsa();
        // The permission is granted before the tap so that c2 starts the pick intent directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        order.findViewById(R.id.c2).performClick();
        android.content.Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_PICK, pick.getAction());
        // Hands back the pick URI with /5 appended, which is the only id PhoneBook answers.
        shadowOf(order).receiveResult(pick, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.withAppendedPath(pick.getData(), "5")));
        // The number arrives normalised: "+62 857-0000-1111" becomes "085700001111", with the
        // separators dropped and +62 replaced by 0. After the debounce it matches Indosat.
        Thread.sleep(450);
        settle();
        assertEquals("085700001111", order.phoneInput.getText().toString());
        assertEquals("Indosat", order.providerLabel.getText().toString());
    }

    @Test
    public void scanAsksForTheCameraThenFillsTheFieldWithTheCode() throws Exception {
        OrderActivityV2 order = openPulsa();
        // s2 first shows a rationale dialog, and accepting it starts the system CAMERA permission
        // request.
        order.findViewById(R.id.s2).performClick();
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        android.content.Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        assertEquals(Manifest.permission.CAMERA, ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The result is fed back by hand with request code 101, the code this screen's permission
        // flow uses in both camera tests.
        order.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        assertTrue(order.scannerSheet.isShowing());
        // handleResult puts the scanned text into the field and closes the scanner sheet.
        order.handleResult(new Result("085712345678", null, null, BarcodeFormat.QR_CODE));
        assertEquals("085712345678", order.phoneInput.getText().toString());
        assertFalse(order.scannerSheet.isShowing());
    }

    @Test
    public void deniedCameraOffersTheAppSettings() throws Exception {
        OrderActivityV2 order = openPulsa();
        order.requestCameraScan(order.phoneInput);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Drains the permission-request intent so the later getNextStartedActivity sees only the
        // settings intent.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        order.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        // Denial shows a second, different dialog whose positive button opens this app's details
        // page in system settings.
        assertTrue(denied != rationale);
        assertTrue(texts(denied.getWindow().getDecorView()).contains(order.getString(R.string.permission_request)));
        denied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void unknownProductClosesTheScreen() throws Exception {
        signIn("demo");
        Screens.startHome();
        // An order intent whose product_id matches no product makes the activity finish during
        // setup.
        android.content.Intent intent = ConfigManager.getInstance(RuntimeEnvironment.getApplication()).createOrderIntent()
                .putExtra("product_id", "tidak-ada");
        OrderActivityV2 order = org.robolectric.Robolectric.buildActivity(OrderActivityV2.class, intent).setup().get();
        assertTrue(order.isFinishing());
    }

    @Test
    public void presetProviderFromTheRouteLocksTheChips() throws Exception {
        signIn("demo");
        HomeActivity home = Screens.startHome();
        // provider_id=2 in the route presets Indosat. Tapping the provider row then shows no
        // chips, and a Telkomsel number typed later leaves the provider unchanged.
        ConfigManager.getInstance(home).handleUrl("in-app/order-page?product=pulsa&provider_id=2");
        OrderActivityV2 order = (OrderActivityV2) startNext();
        advance(Duration.ofMillis(200));
        assertEquals("Indosat", order.providerLabel.getText().toString());
        assertEquals(List.of("Indosat 5.000", "Indosat 10.000"), vouchers(order));
        order.findViewById(R.id.providerLayout).performClick();
        assertEquals(View.GONE, order.findViewById(R.id.provider).getVisibility());
        typePhone(order, "081234567890");
        assertEquals("Indosat", order.providerLabel.getText().toString());
    }
}
