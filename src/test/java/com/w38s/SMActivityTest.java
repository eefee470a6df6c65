/*
 * Tests the send-money screen against the test server: a send tab holding a form with bank and
 * branch pickers, an account check, a confirm dialog, a password prompt and the transfer, and a
 * history tab with transfer details, sharing, receipt download and Bluetooth printing. `open`
 * reaches the screen through the app's URL router, `tab` returns the page view of a ViewPager2
 * tab, and `firstTransfer` opens the newest history entry's details dialog for the receipt tests.
 * Clock advances stand in for the app's delayed requests: 1 s lets the history list load and 2 s
 * lets the account inquiry be asked again. Print tests reach into HistoryFragment by reflection to
 * wait for the printer thread's socket.
 */
package com.w38s;

import static com.w38s.BalanceActivityTest.dialogText;
import static com.w38s.BalanceActivityTest.rows;
import static com.w38s.BalanceActivityTest.screenText;
import static com.w38s.BalanceActivityTest.toastText;
import static com.w38s.DepositActivityTest.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

import app.config.ConfigManager;
import app.history.HistoryFragment;

import testsupport.AppTest;
import web.id.isipulsa.appkita.R;

/** Send money: the send tab (form, pickers, account check, confirm, password, send) and the history tab. */
public class SMActivityTest extends AppTest {

    /** The screen as the account menu's "Kirim Uang" link opens it, through the app's router. */
    SMActivity open() throws ClassNotFoundException {
        // A throwaway activity supplies the context that first creates ConfigManager; the router
        // then asks to start the screen and `startNext` starts it.
        ConfigManager config = ConfigManager.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
        config.handleUrl(config.buildUrl("in-app/send-money"));
        return (SMActivity) startNext();
    }

    /** The view of a tab's page. */
    static View tab(Activity activity, int position) {
        ViewPager2 pager = activity.findViewById(R.id.pager);
        // ViewPager2's only child is its internal RecyclerView, so each tab page is the item view
        // of the holder at that position; the page must already be bound or the holder is null.
        return ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(position).itemView;
    }

    static void endIcon(View input) {
        ((TextInputLayout) input.getParent().getParent()).findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        settle();
    }

    /** The details of the newest transfer, from the history tab. */
    static AlertDialog firstTransfer(SMActivity sm) {
        ((TabLayout) sm.findViewById(R.id.tabs)).getTabAt(1).select();
        // One second lets the history list's request answer before its first row is tapped.
        advance(Duration.ofSeconds(1));
        rows(tab(sm, 1).findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void pick(String name) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Fails if no row of the picker sheet shows the name; settling afterwards lets the pick
        // update the form.
        assertTrue(tapText(rows(sheet.findViewById(R.id.recyclerView)), name));
        settle();
    }

    @Test
    public void sendTabTransfersToCheckedAccount() throws Exception {
        signIn("demo");
        SMActivity sm = open();
        View send = tab(sm, 0);
        assertEquals(View.VISIBLE, send.findViewById(R.id.content).getVisibility());

        endIcon(send.findViewById(R.id.bank));
        String banks = String.join("\n", texts(rows(ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView))));
        // The bank list shows each bank with its service fee, and some banks are left out of the
        // list.
        assertTrue(banks, banks.contains("BCA") && banks.contains("Biaya layanan Rp7.500"));
        assertFalse(banks, banks.contains("Permata"));
        pick("BNI");
        View branch = send.findViewById(R.id.branch);
        // Picking a bank with branches reveals the branch field, whose visibility is set on its
        // TextInputLayout two levels up.
        assertEquals(View.VISIBLE, ((View) branch.getParent().getParent()).getVisibility());
        endIcon(branch);
        pick("Bandung");

        ((EditText) send.findViewById(R.id.amount)).setText("100000");
        // The amount field formats as it is typed: 100000 reads "100.000".
        assertEquals("100.000", ((EditText) send.findViewById(R.id.amount)).getText().toString());
        ((EditText) send.findViewById(R.id.accountNumber)).setText("0987654321");
        send.findViewById(R.id.button).performClick();
        settle();
        // the first check starts the inquiry; the app asks again 2 s later and gets the holder
        advance(Duration.ofSeconds(2));
        // After the second inquiry the confirm dialog names the holder, the chosen branch and the
        // amount.
        Dialog confirm = ShadowDialog.getLatestDialog();
        String text = dialogText();
        assertTrue(text, text.contains("0987654321 - RINA KARTIKA") && text.contains("Bandung") && text.contains("Rp100.000"));
        confirm.findViewById(R.id.button).performClick();
        settle();
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.password)).setText("rahasia123");
        password.findViewById(R.id.button).performClick();
        settle();

        assertTrue(toastText(), toastText().contains("RINA KARTIKA berhasil"));
        // Amount and fee both leave the balance: 250000 - 100000 - 7500 = 142500.
        assertEquals(250000 - 100000 - 7500, server.state.user("demo").getLong("balance"));
        JSONArray transfers = server.state.list("sm_transfers");
        JSONObject last = transfers.getJSONObject(transfers.length() - 1);
        // The branch picked by name is sent as its code.
        assertEquals("bdg", last.getString("branch_code"));
        // After a successful send the screen switches to the history tab, where the new transfer
        // appears once its list loads.
        assertEquals(1, ((TabLayout) sm.findViewById(R.id.tabs)).getSelectedTabPosition());
        advance(Duration.ofSeconds(1));
        String history = String.join("\n", texts(rows(tab(sm, 1).findViewById(R.id.recyclerView))));
        assertTrue(history, history.contains("RINA KARTIKA"));
    }

    @Test
    public void sendTabChecksBeforeAsking() throws Exception {
        signIn("demo");
        SMActivity sm = open();
        View send = tab(sm, 0);
        ((EditText) send.findViewById(R.id.amount)).setText("5000");
        ((EditText) send.findViewById(R.id.accountNumber)).setText("123");
        send.findViewById(R.id.button).performClick();
        settle();
        // An amount of 5000 is refused with a toast quoting the Rp10.000 minimum, and the missing
        // bank and short account number each get a field error.
        assertTrue(toastText(), toastText().contains("Rp10.000"));
        assertNotNull(((TextInputLayout) send.findViewById(R.id.bank).getParent().getParent()).getError());
        assertNotNull(((TextInputLayout) send.findViewById(R.id.accountNumber).getParent().getParent()).getError());

        endIcon(send.findViewById(R.id.bank));
        pick("BCA");
        ((EditText) send.findViewById(R.id.amount)).setText("300000");
        ((EditText) send.findViewById(R.id.accountNumber)).setText("1234567890");
        send.findViewById(R.id.button).performClick();
        settle();
        // 300000 plus fee comes to Rp306.500, more than the 250000 balance, so the send is refused
        // and the list keeps its one earlier transfer.
        assertTrue(toastText(), toastText().contains("Rp306.500"));
        assertEquals(1, server.state.list("sm_transfers").length());
    }

    @Test
    public void sendRefusals() throws Exception {
        signIn("sari");
        SMActivity unverified = open();
        // An unverified account sees the info text and link in place of the form.
        View info = tab(unverified, 0).findViewById(R.id.info);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(View.VISIBLE, tab(unverified, 0).findViewById(R.id.link).getVisibility());
        assertEquals(View.GONE, tab(unverified, 0).findViewById(R.id.content).getVisibility());

        signIn("demo");
        View send = tab(open(), 0);
        endIcon(send.findViewById(R.id.bank));
        pick("BCA");
        ((EditText) send.findViewById(R.id.amount)).setText("20000");
        ((EditText) send.findViewById(R.id.accountNumber)).setText("9999999999");
        send.findViewById(R.id.button).performClick();
        settle();
        // This account number is refused at the inquiry, and the reason is shown in a dialog.
        advance(Duration.ofSeconds(2));
        assertTrue(dialogText(), dialogText().contains("BLACK LISTED"));

        ((EditText) send.findViewById(R.id.accountNumber)).setText("1234567890");
        send.findViewById(R.id.button).performClick();
        settle();
        advance(Duration.ofSeconds(2));
        // Confirms the valid account so the password prompt opens; a wrong password must leave the
        // balance unchanged.
        ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
        settle();
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.password)).setText("salah");
        password.findViewById(R.id.button).performClick();
        settle();
        assertTrue(dialogText(), dialogText().contains("Password salah"));
        assertEquals(250000, server.state.user("demo").getLong("balance"));
    }

    @Test
    public void historyTabDetailsAndShare() throws Exception {
        signIn("demo");
        SMActivity sm = open();
        ((TabLayout) sm.findViewById(R.id.tabs)).getTabAt(1).select();
        advance(Duration.ofSeconds(1));
        RecyclerView list = rows(tab(sm, 1).findViewById(R.id.recyclerView));
        assertTrue(String.join("\n", texts(list)), String.join("\n", texts(list)).contains("ANDI WIJAYA"));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText(), dialogText().contains("1234567890 - ANDI WIJAYA") && dialogText().contains("Rp6.500"));
        assertEquals(View.VISIBLE, details.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());

        // Storage permission is granted up front so sharing goes straight to the price dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        details.findViewById(R.id.share).performClick();
        settle();
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) share.findViewById(R.id.price)).setText("1000");
        share.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The price dialog starts ShareActivity for a result; the 1000 typed is added to the
        // receipt total, so the "harga" extra reads Rp57.500 against the Rp56.500 printed without
        // it.
        Intent render = shadowOf(sm).getNextStartedActivityForResult().intent;
        assertEquals(ShareActivity.class.getName(), render.getComponent().getClassName());
        assertEquals("Rp57.500", render.getStringExtra("harga"));
        // The share screen is run by hand with the same intent, and its result is fed back so the
        // screen goes on to the system chooser.
        Activity shareActivity = Robolectric.buildActivity(ShareActivity.class, render).setup().get();
        settle();
        assertEquals(Activity.RESULT_OK, shadowOf(shareActivity).getResultCode());
        shadowOf(sm).receiveResult(render, Activity.RESULT_OK, shadowOf(shareActivity).getResultIntent());
        settle();
        Intent chooser = shadowOf(sm).getNextStartedActivity();
        // The chooser wraps an ACTION_SEND intent that carries the rendered receipt as a stream.
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void historyTabDownloadsTheReceipt() throws Exception {
        signIn("demo");
        // The neutral button of the details dialog downloads the receipt.
        firstTransfer(open()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The URL is fetched from the test server to prove it serves a PDF, not just that a URL
        // was passed.
        String type = new java.net.URL(web.getStringExtra("url")).openConnection().getContentType();
        assertTrue(type, type.startsWith("application/pdf"));
    }

    @Test
    public void historyTabPrintsTheReceiptOnTheSavedPrinter() throws Exception {
        signIn("demo");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN);
        // A paired, enabled adapter with one bonded device lets the print dialog list it without
        // scanning.
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("Printer 58");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));

        SMActivity sm = open();
        firstTransfer(sm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        AlertDialog print = (AlertDialog) ShadowDialog.getLatestDialog();
        // Printing stays disabled until a printer is connected.
        assertFalse(print.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // the user picks the paired printer from the list
        AutoCompleteTextView devices = print.findViewById(R.id.devices);
        assertEquals("Printer 58", devices.getAdapter().getItem(0));
        // Null parent and view are passed, so the listener must pick the device by position alone.
        devices.getOnItemClickListener().onItemClick(null, null, 0, 0);
        HistoryFragment history = (HistoryFragment) sm.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HistoryFragment).findFirst().get();
        // Connecting runs on a separate thread; this waits for its socket before the device is set
        // on it.
        BluetoothSocket socket = connected(history);
        // a real socket knows its device; the test's stand-in socket is told it
        Field device = BluetoothSocket.class.getDeclaredField("mDevice");
        device.setAccessible(true);
        device.set(socket, printer);
        settle();
        // Settling after the socket knows its device lets the dialog see the connection and enable
        // printing.
        assertTrue(print.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) print.findViewById(R.id.header)).setText("TOKO BUDI");
        print.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        InputStream paper = shadowOf(socket).getOutputStreamSink();
        StringBuilder printed = new StringBuilder();
        long end = System.currentTimeMillis() + 10_000;
        // Printing writes on another thread, so the socket's sink is polled one character at a
        // time until the separator line appears or 10 s pass.
        while (!printed.toString().contains("-----") && System.currentTimeMillis() < end) {
            if (paper.available() > 0) printed.append((char) paper.read()); else Thread.sleep(20);
        }
        String text = printed.toString();
        assertTrue(text, text.contains("TOKO BUDI") && text.contains("BUKTI TRANSFER") && text.contains("ANDI WIJAYA") && text.contains("Rp56.500"));
        // A successful print saves the printer's address for next time.
        assertEquals("00:11:22:33:44:55", ConfigManager.getInstance(sm).getPreferences().getString("print_device", ""));
    }

    /** The printer's socket, once the connecting thread has opened it. */
    static BluetoothSocket connected(HistoryFragment history) throws Exception {
        Field printerField = HistoryFragment.class.getDeclaredField("printer");
        printerField.setAccessible(true);
        Object printer = printerField.get(history);
        Field socketField = printer.getClass().getDeclaredField("socket");
        socketField.setAccessible(true);
        // Polls at most 200 times 25 ms, 5 s in all; if the socket is still unset, null is
        // returned and the caller's use of it fails.
        for (int i = 0; i < 200 && socketField.get(printer) == null; i++) Thread.sleep(25);
        return (BluetoothSocket) socketField.get(printer);
    }

    @Test
    public void sendTabShowsTheReasonOfALoadWithoutForm() throws Exception {
        signIn("sari");
        // The send form's load answers with a failure and a reason, and the screen must still show
        // the link rather than the form.
        server.getKey("send_money", (r, p) -> new JSONObject().put("success", false).put("message", "Silakan verifikasi KTP kamu"));
        assertEquals(View.VISIBLE, tab(open(), 0).findViewById(R.id.link).getVisibility());
    }

    @Test
    public void historyTabAsksForBluetoothOnceWhenRefused() throws Exception {
        signIn("demo");
        SMActivity sm = open();
        firstTransfer(sm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        ShadowActivity.PermissionsRequest asked = shadowOf(sm).getLastRequestedPermission();
        // Both Bluetooth permissions are denied; the last request must stay the same object, so
        // the screen does not ask again.
        sm.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        settle();
        assertSame(asked, shadowOf(sm).getLastRequestedPermission());
    }

    @Test
    public void historyTabPrintTakesAFeeWithoutDigits() throws Exception {
        signIn("demo");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        firstTransfer(open()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        AlertDialog print = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) print.findViewById(R.id.price)).setText(".");
        print.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(print.isShowing());
    }

    @Test
    public void historyTabSurvivesARotation() throws Exception {
        signIn("demo");
        // Built directly rather than through the router; the selected history tab must reload its
        // list after `recreate`.
        ActivityController<SMActivity> screen = Robolectric.buildActivity(SMActivity.class).setup();
        ((TabLayout) screen.get().findViewById(R.id.tabs)).getTabAt(1).select();
        advance(Duration.ofSeconds(1));
        screen.recreate();
        advance(Duration.ofSeconds(1));
        String history = String.join("\n", texts(rows(tab(screen.get(), 1).findViewById(R.id.recyclerView))));
        assertTrue(history, history.contains("ANDI WIJAYA"));
    }

    @Test
    public void historyTabSharesWithoutTheOldStoragePermission() throws Exception {
        signIn("demo");
        // No storage permission is granted here, and the share price dialog must still open.
        firstTransfer(open()).findViewById(R.id.share).performClick();
        settle();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.price));
    }

    @Test
    public void historyTabPrintsNothingWhenTheReceiptIsRefused() throws Exception {
        signIn("demo");
        SMActivity sm = open();
        AlertDialog details = firstTransfer(sm);
        JSONArray transfers = server.state.list("sm_transfers");
        // The transfers are moved to another user after the details are open, so the receipt
        // request the print button makes is refused.
        for (int i = 0; i < transfers.length(); i++) transfers.getJSONObject(i).put("username", "sari");
        details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(dialogText(), dialogText().contains("Transaksi tidak ditemukan"));
        // A refused receipt stops printing before any Bluetooth permission is asked for.
        assertEquals(null, shadowOf(sm).getLastRequestedPermission());
    }
}
