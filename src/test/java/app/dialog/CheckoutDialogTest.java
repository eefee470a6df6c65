/*
 * Robolectric tests that drive the checkout sheet opened by ProductDetailsActivity's buy button
 * against the test server, then check the server's state. They look at the transactions added,
 * their fields and the demo user's balance, which the assertions take to start at 250000. product
 * signs in, prepares home, opens the product and taps buy. type, tap and tapRow act on whichever
 * dialog TrxKit reports as showing, and the two taps let queued work settle after the click.
 */
package app.dialog;

import static com.w38s.TrxKit.dialog;
import static com.w38s.TrxKit.dialogText;
import static com.w38s.TrxKit.lastTrx;
import static com.w38s.TrxKit.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.w38s.ProductDetailsActivity;
import com.w38s.ShippingAddressActivity;
import com.w38s.TransactionDetailsActivity;
import com.w38s.TrxKit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.network.AppDatabaseHelper;
import testsupport.AppTest;
import web.id.isipulsa.appkita.R;

/** The checkout sheet from a product's buy button, step by step, and the order it places. */
public class CheckoutDialogTest extends AppTest {

    /**
     * The voucher id picks which product's sheet the test gets, as the tests below use it.
     */
    Activity product(int voucherId) throws Exception {
        signIn("demo");
        TrxKit.home();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class).putExtra("id", voucherId);
        Activity activity = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().get();
        settle();
        activity.findViewById(R.id.buttonBuy).performClick();
        settle();
        return activity;
    }

    /**
     * Only sets the text and does not settle, because nothing runs until the next tap.
     */
    static void type(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    static void tap(int id) {
        dialog().findViewById(id).performClick();
        settle();
    }

    static void tapRow(int index) {
        // Clicks the list child at that index inside the current dialog's recycler view.
        rows((RecyclerView) dialog().findViewById(R.id.recyclerView)).getChildAt(index).performClick();
        settle();
    }

    long balance() throws Exception {
        // Read from the server state rather than the app, so it shows what the order really
        // charged.
        return server.state.user("demo").getLong("balance");
    }

    @Test
    public void phoneThenBuyPlacesTheOrderAndOpensItsDetails() throws Exception {
        int before = server.state.list("transactions").length();
        product(2);
        type(R.id.phoneNumber, "0812-1111-2222");
        tap(R.id.next);
        String details = dialogText();
        assertTrue(details, details.contains("Telkomsel 10.000"));
        // The dashes typed into the phone field are gone from the details, so 0812-1111-2222 is
        // sent as 081211112222.
        assertTrue(details, details.contains("081211112222"));
        tap(R.id.buttonBuy);
        assertEquals(before + 1, server.state.list("transactions").length());
        JSONObject trx = lastTrx(server);
        assertEquals("081211112222", trx.getString("phone"));
        assertEquals("ok", trx.getString("status_code"));
        // The chosen voucher costs 11500, which leaves 238500 of the 250000.
        assertEquals(250000 - 11500, balance());
        Activity next = startNext();
        assertTrue(next instanceof TransactionDetailsActivity);
        assertEquals(trx.getInt("id"), next.getIntent().getIntExtra("id", 0));
        assertTrue(TrxKit.screen(next), TrxKit.screen(next).contains("081211112222"));
        // the screen parses the checkout's data before its menu exists: the items still come
        for (String item : new String[]{"Bagikan", "Cetak", "Beli Lagi"}) assertTrue(item, TrxKit.hasMenu(next, item));
    }

    @Test
    public void emptyPhoneIsRefused() throws Exception {
        product(2);
        Dialog sheet = dialog();
        tap(R.id.next);
        // The error sits on the TextInputLayout two parents above the edit text.
        TextInputLayout layout = (TextInputLayout) sheet.findViewById(R.id.phoneNumber).getParent().getParent();
        assertEquals("Nomor HP tidak boleh kosong", String.valueOf(layout.getError()));
        // The sheet stays open so the number can be corrected.
        assertTrue(sheet.isShowing());
    }

    @Test
    public void balanceTooLowShowsTheServerMessage() throws Exception {
        // A balance of 1000 is below the order's price, so the server refuses the order.
        server.state.user("demo").put("balance", 1000);
        int before = server.state.list("transactions").length();
        product(2);
        type(R.id.phoneNumber, "081211112222");
        tap(R.id.next);
        tap(R.id.buttonBuy);
        assertTrue(dialogText(), dialogText().contains("Saldo kamu tidak mencukupi"));
        assertEquals(before, server.state.list("transactions").length());
        assertEquals(1000, balance());
        // the refused order's reply ends the wait for a token
        assertTrue(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.getIntentFilter().hasAction("com.w38s.TOKEN_RECEIVER")));
    }

    @Test
    public void bankTransferPickedInThePaymentPickerWaitsForPayment() throws Exception {
        product(2);
        type(R.id.phoneNumber, "081211112222");
        tap(R.id.next);
        Dialog details = dialog();
        tap(R.id.selectedPaymentLayout);
        // Row 1 of the payment picker is the bank transfer entry checked on the next line.
        tapRow(1);
        assertTrue(TrxKit.text(details.getWindow().getDecorView()).contains("Transfer Bank BCA"));
        // The click goes to the saved details dialog directly rather than through dialog().
        details.findViewById(R.id.buttonBuy).performClick();
        settle();
        // A bank transfer leaves the order at status wp with the balance untouched.
        assertEquals("wp", lastTrx(server).getString("status_code"));
        assertEquals(250000, balance());
        // the payment arrow bounces for ever: frames run only as app time passes
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        Activity next = startNext();
        // 50 ms of app time lets the paused choreographer run enough frames for the menu to be
        // built.
        advance(java.time.Duration.ofMillis(50));
        assertTrue(TrxKit.hasMenu(next, "Batalkan Transaksi"));
    }

    @Test
    public void couponPickedFromTheListLowersThePrice() throws Exception {
        product(7);
        type(R.id.phoneNumber, "081711112222");
        tap(R.id.next);
        tap(R.id.couponLayout);
        assertTrue(dialogText(), dialogText().contains("HEMAT5"));
        tapRow(0);
        assertTrue(dialogText(), dialogText().contains("HEMAT5"));
        tap(R.id.buttonBuy);
        assertEquals("HEMAT5", lastTrx(server).getString("coupon_code"));
        // The price 25300 less the 5000 coupon is charged: 250000 - 20300 = 229700.
        assertEquals(250000 - (25300 - 5000), balance());
    }

    @Test
    public void customerIdIsCheckedOnTheOrderDetails() throws Exception {
        product(15);
        type(R.id.customerId, "123456789012");
        tap(R.id.next);
        String details = dialogText();
        // The holder's name can only come from the server's customer lookup made during next.
        assertTrue(details, details.contains("SITI AMINAH"));
        assertTrue(details, details.contains("123456789012"));
    }

    @Test
    public void billCheckOpensTheBillPaymentWithItsDetails() throws Exception {
        product(16);
        type(R.id.customerId, "123456789012");
        tap(R.id.next);
        tap(R.id.buttonBuy);
        String bill = dialogText();
        assertTrue(bill, bill.contains("Bayar Tagihan PLN"));
        assertTrue(bill, bill.contains("SITI AMINAH"));
        // After paying, the balance must equal 250000 - 154300 - 2500 = 93200.
        assertTrue(bill, bill.contains("Rp154.300"));
        tap(R.id.buttonBuy);
        JSONObject paid = lastTrx(server);
        // The payment is recorded on voucher 17, not on the voucher 16 that was opened.
        assertEquals(17, paid.getJSONObject("voucher").getInt("id"));
        assertEquals(250000 - 154300 - 2500, balance());
        // The customer's bill on the server drops to 0 once it is paid.
        assertEquals(0, server.state.find("customers", "id", "123456789012").getLong("bill"));
        assertTrue(startNext() instanceof TransactionDetailsActivity);
    }

    @Test
    public void shippedGoodsAskForAnAddressFirst() throws Exception {
        product(21);
        // With no saved address the sheet shows its empty state, whose button leads to adding one.
        assertTrue(dialogText(), dialog().findViewById(R.id.empty).isShown());
        tap(R.id.button);
        Intent next = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ShippingAddressActivity.class.getName(), next.getComponent().getClassName());
        // The address screen opens in add mode.
        assertTrue(next.getBooleanExtra("add", false));
    }

    @Test
    public void quantityAddressAndCourierThenBuyShipsTheOrder() throws Exception {
        // A max_quantity of 5 makes the typed 9 fail and the typed 2 pass.
        server.state.find("vouchers", "id", 21).put("max_quantity", 5);
        ContentValues row = new ContentValues();
        row.put("name", "Budi");
        row.put("phone", "081234567890");
        row.put("province_id", 6);
        row.put("province", "DKI Jakarta");
        row.put("city_id", 151);
        row.put("city", "Jakarta Barat");
        row.put("postal_code", "11220");
        row.put("address", "Jl. Melati 5");
        // The address is written straight into the app database, so the picker has exactly one
        // row.
        new AppDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("shipping_address", null, row);
        product(21);
        type(R.id.quantity, "9");
        tap(R.id.next);
        TextInputLayout layout = (TextInputLayout) dialog().findViewById(R.id.quantity).getParent().getParent();
        // The quantity error names the limit 5.
        assertTrue(String.valueOf(layout.getError()), String.valueOf(layout.getError()).contains("5"));
        type(R.id.quantity, "2");
        tap(R.id.next);
        assertTrue(dialogText(), dialogText().contains("Jl. Melati 5"));
        // The first row picks the address, and the list then offers couriers.
        tapRow(0);
        assertTrue(dialogText(), dialogText().contains("JNE Reguler"));
        tapRow(0);
        String details = dialogText();
        assertTrue(details, details.contains("Jakarta Barat"));
        assertTrue(details, details.contains("JNE Reguler"));
        tap(R.id.buttonBuy);
        JSONObject trx = lastTrx(server);
        assertEquals(2, trx.getInt("quantity"));
        assertEquals("Jl. Melati 5", trx.getJSONObject("shipping").getJSONObject("to").getString("address"));
        assertEquals("jne_reg", trx.getJSONObject("shipping").getJSONObject("courier").getString("id"));
        // Only a bound is checked: the balance must fall by more than 70000, with the exact charge
        // left open.
        assertTrue(balance() < 250000 - 70000);
        // A placed order closes the sheet.
        assertFalse(dialog().isShowing());
    }
}
