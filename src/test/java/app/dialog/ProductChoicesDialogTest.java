/*
 * Tests buying a "check" voucher, whose order is answered with a sheet of choices instead of a
 * direct purchase. choices walks from the home screen to the Telkomsel order screen, types a
 * number, buys "Cek Paket Data Telkomsel" and returns the sheet that the checkout's poll opens.
 * The tests pick an item, or none, and confirm, then check the server's transactions and balance
 * and the activity launched next.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.w38s.HomeActivity;
import com.w38s.Screens;
import com.w38s.TransactionDetailsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import testsupport.AppTest;
import web.id.isipulsa.appkita.R;

/** Buying a "check" voucher from the order screen: the choices sheet it offers and the purchase of one choice. */
public class ProductChoicesDialogTest extends AppTest {

    @Before
    public void fresh() throws Exception {
        // Resets the app config before each test, so no cached state carries over between
        // purchases.
        Screens.freshConfig();
    }

    /** Orders "Cek Paket Data Telkomsel" for a Telkomsel number; the checkout's poll opens the choices sheet. */
    private View choices() throws Exception {
        signIn("demo");
        HomeActivity home = Screens.startHome();
        Screens.tapRow(home.findViewById(R.id.pages), "Telkomsel");
        android.app.Activity order = startNext();
        advance(Duration.ofMillis(200));
        ((TextView) order.findViewById(R.id.phoneNumber)).setText("081234567890");
        // Waits in real time as well as on the scheduler before settling, so the typed number is
        // handled before the product list is read.
        Thread.sleep(450);
        settle();
        RecyclerView list = order.findViewById(R.id.recyclerView);
        // The list is laid out again so that tapRow can find the product's row.
        Screens.relayout(list);
        Screens.tapRow(list, "Cek Paket Data Telkomsel");
        // The product's detail dialog has the buy button, and the sheet that replaces it is looked
        // up afterwards.
        Screens.dialogView().findViewById(R.id.buttonBuy).performClick();
        settle();
        View sheet = Screens.dialogView();
        assertNotNull(sheet);
        return sheet;
    }

    private JSONObject lastTransaction() throws Exception {
        JSONArray all = server.state.list("transactions");
        return all.getJSONObject(all.length() - 1);
    }

    @Test
    public void chosenItemIsBoughtAndItsTransactionOpens() throws Exception {
        View sheet = choices();
        List<String> shown = texts(sheet);
        assertTrue(shown.toString(), shown.contains("Pilih salah satu produk di bawah ini."));
        assertTrue(shown.contains("Telkomsel Data 1GB / 7 hari"));
        RecyclerView items = sheet.findViewById(R.id.recyclerView);
        Screens.relayout(items);
        // Selects the 5GB item. The purchase only happens on the sButton1 click that follows.
        Screens.tapRow(items, "Telkomsel Data 5GB / 30 hari");
        sheet.findViewById(R.id.sButton1).performClick();
        settle();

        JSONObject bought = lastTransaction();
        assertEquals("Telkomsel Data 5GB / 30 hari", bought.getJSONObject("voucher").getString("name"));
        // The balance starts at 250000 and the chosen item costs 45000, leaving 205000.
        assertEquals(250000 - 45000, server.state.user("demo").getLong("balance"));
        // The next started activity must be the transaction's details, carrying the new
        // transaction's id as the "id" extra.
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(bought.getInt("id"), details.getIntExtra("id", 0));
    }

    @Test
    public void orderingWithoutAChoiceOnlyAsksForOne() throws Exception {
        View sheet = choices();
        int before = server.state.list("transactions").length();
        sheet.findViewById(R.id.sButton1).performClick();
        settle();
        assertEquals("Silakan pilih item terlebih dahulu!", Screens.toast());
        // The transaction count is unchanged, so no order went out without a choice.
        assertEquals(before, server.state.list("transactions").length());
    }

    @Test
    public void refusedPurchaseShowsTheServersMessageAndKeepsTheSheet() throws Exception {
        View sheet = choices();
        // Lowering demo's balance to 10000 on the server makes the next purchase fail, with the
        // server's own message.
        server.state.user("demo").put("balance", 10000);
        RecyclerView items = sheet.findViewById(R.id.recyclerView);
        Screens.relayout(items);
        Screens.tapRow(items, "Telkomsel Data 1GB / 7 hari");
        sheet.findViewById(R.id.sButton1).performClick();
        settle();
        assertEquals("Saldo kamu tidak mencukupi", Screens.toast());
        // The sheet stays attached so that another item can be picked, and the balance is left
        // untouched.
        assertTrue(sheet.isAttachedToWindow());
        assertEquals(10000, server.state.user("demo").getLong("balance"));
    }
}
