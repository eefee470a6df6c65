package com.w38s;

import static com.w38s.TrxKit.dialog;
import static com.w38s.TrxKit.dialogText;
import static com.w38s.TrxKit.menu;
import static com.w38s.TrxKit.screen;
import static com.w38s.TrxKit.toast;
import static com.w38s.TrxKit.trx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import server.CaptchaPeek;
import testsupport.AppTest;
import web.id.isipulsa.appkita.R;

/** One transaction: details, bank transfer, confirm and cancel, polling, help, testimonial, share. */
public class TransactionDetailsActivityTest extends AppTest {

    /** The payment arrow bounces for ever: frames run only as app time passes, so that settling ends. */
    @org.junit.Before
    public void pauseFrames() {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
    }

    /**
     * Settles as AppTest does, letting frames run a little and waiting while a request's loading
     * dialog is up (with frames paused, its spinner no longer keeps the looper busy).
     */
    public static void settle() {
        AppTest.advance(Duration.ofMillis(50));
        for (int i = 0; i < 200 && dialog() instanceof app.widget.LoadingDialog && dialog().isShowing(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            AppTest.advance(Duration.ofMillis(50));
        }
    }

    static Activity next() throws Exception {
        Activity activity = startNext();
        settle();
        if (activity.findViewById(R.id.recyclerView) != null) TrxKit.rows(activity.findViewById(R.id.recyclerView));
        return activity;
    }

    TransactionDetailsActivity open(int id) throws Exception {
        signIn("demo");
        // the start screens run their frames as usual: a paused frame would hold back their answers
        boolean paused = org.robolectric.shadows.ShadowChoreographer.isPaused();
        org.robolectric.shadows.ShadowChoreographer.setPaused(false);
        TrxKit.home();
        org.robolectric.shadows.ShadowChoreographer.setPaused(paused);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransactionDetailsActivity.class).putExtra("id", id);
        TransactionDetailsActivity activity;
        // The server answers only once the first frames have built the toolbar menu, as on a device.
        synchronized (server.state) {
            activity = Robolectric.buildActivity(TransactionDetailsActivity.class, intent).setup().get();
            for (int i = 0; i < 100 && activity.menu == null; i++) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
        }
        settle();
        // the details answer in turn: wait (at most 10 s) until the screen holds its transaction
        for (int i = 0; i < 200 && activity.transaction == null && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            settle();
        }
        TrxKit.rows(activity.findViewById(R.id.recyclerView));
        return activity;
    }

    /** Settles until the latest dialog shows the text (at most 10 s). */
    static void awaitDialog(String text) throws InterruptedException {
        for (int i = 0; i < 200 && !(dialog() != null && dialogText().contains(text)); i++) {
            Thread.sleep(50);
            settle();
        }
    }

    static void positive(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void successfulTransactionShowsItsRowsAndSerial() throws Exception {
        TransactionDetailsActivity activity = open(1);
        String text = screen(activity);
        assertTrue(text, text.contains("Telkomsel 5.000"));
        assertTrue(text, text.contains("4821093356120087"));
        assertTrue(text, text.contains("Sukses"));
        assertTrue(TrxKit.hasMenu(activity, "Bagikan"));
        assertFalse(TrxKit.hasMenu(activity, "Batalkan Transaksi"));
    }

    @Test
    public void shippedOrderShowsItsDeliveryAndItsStatusPage() throws Exception {
        trx(server, 1).put("shipping", new JSONObject()
                .put("from", new JSONObject().put("province_id", 9).put("province", "Jawa Barat").put("city_id", 23).put("city", "Bandung"))
                .put("to", new JSONObject().put("name", "Budi").put("phone", "081234567890").put("province_id", 6).put("province", "DKI Jakarta")
                        .put("city_id", 153).put("city", "Jakarta Selatan").put("postal_code", "12345").put("address", "Jl. Mawar 1"))
                .put("courier", new JSONObject().put("id", "jne").put("name", "JNE REG").put("cost", "Rp10.000").put("etd", "2-3"))
                .put("awb_number", "JNE123").put("delivery_status", "on_delivery"));
        TransactionDetailsActivity activity = open(1);
        String text = screen(activity);
        assertTrue(text, text.contains("JNE REG") && text.contains("ON DELIVERY") && text.contains("Jl. Mawar 1 Jakarta Selatan - DKI Jakarta 12345"));
        activity.findViewById(R.id.viewStatus).performClick();
        settle();
        android.webkit.WebView page = dialog().findViewById(R.id.webView);
        assertEquals(server.url() + "/status-pengiriman/trx/1/JNE123", shadowOf(page).getLastLoadedUrl());
        // the sheet's web view loads it without a session: the page still tells where the parcel is
        String status = new String(new java.net.URL(shadowOf(page).getLastLoadedUrl()).openStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        assertTrue(status, status.contains("JNE123") && status.contains("ON DELIVERY"));
    }

    @Test
    public void pdfOfTheReceiptOpensInTheWebScreen() throws Exception {
        TransactionDetailsActivity activity = open(1);
        menu(activity, "Unduh PDF");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("url"), intent.getStringExtra("url").startsWith(server.url() + "/akun/riwayat-transaksi/pdf/1?"));
    }

    @Test
    public void unknownTransactionClosesWithItsMessage() throws Exception {
        TransactionDetailsActivity activity = open(999);
        assertTrue(activity.isFinishing());
        assertTrue(toast(), toast().contains("tidak ditemukan"));
    }

    @Test
    public void bankTransferBoxCopiesAccountAndAmount() throws Exception {
        TransactionDetailsActivity activity = open(2);
        String text = screen(activity);
        assertTrue(text, text.contains("1234567890"));
        assertTrue(text, text.contains("Toko Contoh"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        activity.findViewById(R.id.account).performClick();
        assertEquals("1234567890", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.findViewById(R.id.paymentAmount).performClick();
        assertEquals("6500", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void confirmedPaymentIsPolledUntilTheServerSettlesIt() throws Exception {
        System.setProperty("server.settle.seconds", "4");
        try {
            TransactionDetailsActivity activity = open(2);
            activity.findViewById(R.id.confirm_button).performClick();
            settle();
            assertEquals("ip", trx(server, 2).getString("status_code"));
            // the confirmation reloads the screen, which now polls the status every 5 s
            Activity reloaded = next();
            assertTrue(screen(reloaded), screen(reloaded).contains("Diproses"));
            Thread.sleep(6500);
            settle();
            assertEquals("ok", trx(server, 2).getString("status_code"));
            assertTrue(reloaded.isFinishing());
            Activity settled = next();
            assertTrue(screen(settled), screen(settled).contains("Sukses"));
        } finally {
            System.clearProperty("server.settle.seconds");
        }
    }

    @Test
    public void captchaConfirmationWithTheRightCode() throws Exception {
        TransactionDetailsActivity activity = open(4);
        activity.findViewById(R.id.confirm_button).performClick();
        awaitDialog("Kode Keamanan");
        AlertDialog captcha = (AlertDialog) dialog();
        assertTrue(dialogText(), dialogText().contains("Kode Keamanan"));
        ((EditText) captcha.findViewById(R.id.code)).setText(CaptchaPeek.code("bank_permata"));
        positive(captcha);
        assertEquals("ip", trx(server, 4).getString("status_code"));
    }

    @Test
    public void wrongCaptchaCodeKeepsTheTransactionAndStartsTheCooldown() throws Exception {
        TransactionDetailsActivity activity = open(4);
        Button confirm = activity.findViewById(R.id.confirm_button);
        confirm.performClick();
        awaitDialog("Kode Keamanan");
        AlertDialog captcha = (AlertDialog) dialog();
        ((EditText) captcha.findViewById(R.id.code)).setText("0000".equals(CaptchaPeek.code("bank_permata")) ? "1111" : "0000");
        positive(captcha);
        assertEquals("wp", trx(server, 4).getString("status_code"));
        assertFalse(confirm.isEnabled());
        advance(Duration.ofSeconds(10));
        assertTrue(confirm.getText().toString(), confirm.getText().toString().matches(".*\\(\\d+\\)"));
        advance(Duration.ofSeconds(25));
        assertTrue(confirm.isEnabled());
    }

    @Test
    public void cancelWaitingTransactionOpensTheList() throws Exception {
        TransactionDetailsActivity activity = open(2);
        menu(activity, "Batalkan Transaksi");
        positive((AlertDialog) dialog());
        assertEquals("cl", trx(server, 2).getString("status_code"));
        assertTrue(toast(), toast().contains("berhasil dibatalkan"));
        assertEquals(TransactionsActivity.class, TrxKit.nextStarted());
    }

    @Test
    public void complaintIsSentOnceThenThrottled() throws Exception {
        TransactionDetailsActivity activity = open(1);
        activity.findViewById(R.id.help2).performClick();
        dialog().findViewById(R.id.help3).performClick();
        settle();
        assertEquals(1, server.state.list("feedback").length());
        assertTrue(server.state.list("feedback").getJSONObject(0).getString("message").startsWith("Komplain Transaksi ID: 1"));
        activity.findViewById(R.id.help2).performClick();
        dialog().findViewById(R.id.help1).performClick();
        settle();
        assertTrue(toast(), toast().contains("2 menit"));
    }

    @Test
    public void paymentHelpFormSendsItsFieldsOnOneHeaderLine() throws Exception {
        TransactionDetailsActivity activity = open(2);
        activity.findViewById(R.id.helpButton).performClick();
        dialog().findViewById(R.id.help1).performClick();
        settle();
        android.app.Dialog form = dialog();
        ((EditText) form.findViewById(R.id.bankName)).setText("BANK BCA");
        ((EditText) form.findViewById(R.id.accountName)).setText("Zoë Budi");
        ((EditText) form.findViewById(R.id.accountNumber)).setText("1234509876");
        ((EditText) form.findViewById(R.id.amount)).setText("6500");
        ((EditText) form.findViewById(R.id.date)).setText("05-03-2026");
        form.findViewById(R.id.button).performClick();
        settle();
        String sent = server.state.list("feedback").getJSONObject(0).getString("message");
        for (String field : new String[]{"BANK: BANK BCA", "NAMA: Zoë Budi", "NO. REK: 1234509876", "JUMLAH: 6500", "TANGGAL: 05-03-2026"}) {
            assertTrue(sent, sent.contains(field));
        }
    }

    @Test
    public void testimonialIsSentThenShownWithEdit() throws Exception {
        TransactionDetailsActivity activity = open(1);
        activity.findViewById(R.id.testimonial).performClick();
        settle();
        ((EditText) dialog().findViewById(R.id.message)).setText("M");
        dialog().findViewById(R.id.send).performClick();
        assertEquals(0, server.state.list("testimonials").length());
        ((EditText) dialog().findViewById(R.id.message)).setText("Mantap sekali");
        dialog().findViewById(R.id.send).performClick();
        settle();
        JSONObject sent = server.state.list("testimonials").getJSONObject(0);
        assertEquals("Mantap sekali", sent.getString("message"));
        Activity reloaded = next();
        reloaded.findViewById(R.id.testimonial).performClick();
        settle();
        assertTrue(dialogText(), dialogText().contains("Mantap sekali"));
        assertEquals(android.view.View.VISIBLE, dialog().findViewById(R.id.edit).getVisibility());
    }

    @Test
    public void testimonialOlderThan48HoursCannotBeEdited() throws Exception {
        long old = System.currentTimeMillis() / 1000 - 49 * 3600;
        server.state.list("testimonials").put(new JSONObject().put("id", 1).put("transaction_id", 1).put("username", "demo")
                .put("name", "Budi").put("phone", "081234567890").put("message", "Lama").put("timestamp", old).put("date", "13 Des 2026"));
        TransactionDetailsActivity activity = open(1);
        activity.findViewById(R.id.testimonial).performClick();
        settle();
        assertTrue(dialogText(), dialogText().contains("Lama"));
        assertEquals(android.view.View.GONE, dialog().findViewById(R.id.edit).getVisibility());
    }

    @Test
    public void cancelRefusedByTheServerKeepsTheScreen() throws Exception {
        TransactionDetailsActivity activity = open(2);
        trx(server, 2).put("status_code", "ok");
        menu(activity, "Batalkan Transaksi");
        positive((AlertDialog) dialog());
        assertTrue(dialogText(), dialogText().contains("tidak dapat dibatalkan"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void reOrderOpensTheCheckoutForTheSameVoucher() throws Exception {
        TransactionDetailsActivity activity = open(1);
        menu(activity, "Beli Lagi");
        settle();
        assertEquals("081234567890", ((EditText) dialog().findViewById(R.id.phoneNumber)).getText().toString());
        dialog().findViewById(R.id.next).performClick();
        settle();
        assertTrue(dialogText(), dialogText().contains("Telkomsel 5.000"));
    }

    @Test
    public void shareRendersTheReceiptToAPng() throws Exception {
        TransactionDetailsActivity activity = open(1);
        menu(activity, "Bagikan");
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        settle();
        AlertDialog share = (AlertDialog) dialog();
        ((EditText) share.findViewById(R.id.header)).setText("TOKO BUDI");
        positive(share);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("TOKO BUDI", intent.getStringExtra("header"));
        Activity shareScreen = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        Intent result = shadowOf(shareScreen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(shareScreen).getResultCode());
        android.net.Uri uri = android.net.Uri.parse(result.getStringExtra("image_uri"));
        assertEquals(activity.getPackageName() + ".fileprovider", uri.getAuthority());
        java.io.File file = new java.io.File(new java.io.File(activity.getCacheDir(), "images"), uri.getLastPathSegment());
        byte[] png = java.nio.file.Files.readAllBytes(file.toPath());
        assertEquals('P', png[1]);
        assertTrue(file.getName(), file.getName().endsWith("-1.png"));
        assertEquals("TOKO BUDI", activity.appConfig.getPreferences().getString("print_header", ""));
    }

    /** Prints the receipt on the paired printer (Robolectric's Bluetooth shadows) and returns what reached its socket. */
    String print(String paper, String price) throws Exception {
        org.robolectric.shadows.ShadowChoreographer.setPaused(false);
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        android.bluetooth.BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(new java.util.HashSet<>(java.util.Collections.singleton(printer)));
        // the shadow hands out one socket for every device: a fresh one, that knows its printer
        android.bluetooth.BluetoothSocket socket = org.robolectric.shadow.api.Shadow.newInstanceOf(android.bluetooth.BluetoothSocket.class);
        org.robolectric.util.ReflectionHelpers.setField(socket, "mDevice", printer);
        org.robolectric.util.ReflectionHelpers.setStaticField(org.robolectric.shadows.ShadowBluetoothDevice.class, "bluetoothSocket", socket);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.BLUETOOTH_SCAN);
        TransactionDetailsActivity activity = open(1);
        activity.appConfig.getPreferences().edit().putString("print_device", printer.getAddress()).apply();
        menu(activity, "Cetak");
        AlertDialog dialog = (AlertDialog) dialog();
        for (int i = 0; i < 100 && activity.socket == null; i++) {
            Thread.sleep(20);
            AppTest.advance(Duration.ofMillis(20));
        }
        assertNotNull(activity.socket);
        ((EditText) dialog.findViewById(R.id.paperSize)).setText(paper);
        ((EditText) dialog.findViewById(R.id.header)).setText("TOKO BUDI");
        if (price != null) ((EditText) dialog.findViewById(R.id.price)).setText(price);
        java.io.InputStream sink = shadowOf(activity.socket).getOutputStreamSink();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            if (sink.available() > 0) out.write(buffer, 0, sink.read(buffer));
            else Thread.sleep(20);
        }
        return new String(out.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    static int priceRowWidth(String printed) {
        for (String line : printed.split("\n")) {
            if (line.contains("Rp6.500") && line.indexOf(0x1b) < 0) return line.length();
        }
        return -1;
    }

    @Test
    public void receiptPrintsOn58mmPaper() throws Exception {
        String printed = print("58mm", null);
        assertTrue(printed, printed.contains("TOKO BUDI"));
        assertTrue(printed, printed.contains("4821093356120087"));
        assertTrue(printed.contains("\u001ba\u0001"));
        assertEquals(printed, 32, priceRowWidth(printed));
    }

    @Test
    public void receiptPrintsOn80mmPaper() throws Exception {
        String printed = print("80mm", null);
        assertTrue(printed, printed.contains("4821093356120087"));
        assertEquals(printed, 44, priceRowWidth(printed));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sellingPriceGoesOnlyToThePriceRow() {
        java.util.ArrayList<app.config.DetailItem> items = new java.util.ArrayList<>();
        items.add(new app.config.DetailItem().setLabel("Harga").setValue("{HARGA}"));
        items.add(new app.config.DetailItem().setLabel("Nomor").setValue("081234567890"));
        app.adapter.TransactionDetailsAdapter adapter = new app.adapter.TransactionDetailsAdapter(items, "Rp6.500");
        androidx.recyclerview.widget.RecyclerView.ViewHolder row = adapter.createViewHolder(new android.widget.FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 1);
        adapter.setPriceText("Rp8.000");
        assertEquals("081234567890", ((android.widget.TextView) row.itemView.findViewById(R.id.text2)).getText().toString());
    }

    /** The help page as the transaction's help button opens it, and its web view. */
    android.webkit.WebView helpPage(app.dialog.HelpDialog help) throws Exception {
        help.showHelpPage("bantuan");
        settle();
        return help.findViewById(R.id.webView);
    }

    @Test
    public void helpPageStaysWhenOnlyAPictureOnItFails() throws Exception {
        app.dialog.HelpDialog help = new app.dialog.HelpDialog(open(1));
        android.webkit.WebView page = helpPage(help);
        android.webkit.WebResourceRequest picture = (android.webkit.WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{android.webkit.WebResourceRequest.class}, (p, m, a) -> false);
        shadowOf(page).getWebViewClient().onReceivedHttpError(page, picture,
                new android.webkit.WebResourceResponse("image/png", "utf-8", 404, "Not Found", null, null));
        assertTrue(help.isShowing());
    }

    @Test
    public void helpLinkGoesOnAsTapped() throws Exception {
        android.webkit.WebView page = helpPage(new app.dialog.HelpDialog(open(1)));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.org/panduan.pdf?hal=2");
        assertEquals("https://example.org/panduan.pdf?hal=2",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void aPriceTooLongForALongPrintsWithTheLastPrice() throws Exception {
        String printed = print("58mm", "123456789012345678901234");
        assertTrue(printed, printed.contains("4821093356120087") && priceRowWidth(printed) > 0);
    }

    @Test
    public void refusedBluetoothPermissionsAreNotAskedAgain() throws Exception {
        TransactionDetailsActivity activity = open(1);
        while (shadowOf(activity).getNextStartedActivityForResult() != null) ; // (the start screens' own requests)
        menu(activity, "Cetak");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        int denied = android.content.pm.PackageManager.PERMISSION_DENIED;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{denied, denied}));
        settle();
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void backWhileAStatusPollIsPendingClosesCleanly() throws Exception {
        trx(server, 2).put("status_code", "ip").put("is_in_process", true).put("is_waiting_payment", false)
                .put("paid_at", System.currentTimeMillis() / 1000 + 3600); // (the stand-in settles it only later)
        TransactionDetailsActivity activity = open(2);
        synchronized (server.state) {
            Thread.sleep(5500);
            activity.onBackPressed();
        }
        Thread.sleep(500);
        settle();
        assertTrue(activity.isFinishing());
    }
}
