package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Transactions endpoints of the stand-in server: the user's transaction list with its filters and
 * paging (transactions key), what the transaction screen loads beside transaction_details
 * (recaptcha_key, print_logo and testimonial keys), the payment captcha (payment_captcha key) and
 * the payment confirmation page (/payment/{payment}/trx/{id}?format=json), cancel_transaction,
 * send-feedback, send-testimonial, the transaction and delivery-status web pages and the PDF receipt.
 *
 * Transactions live in data.json's "transactions" (see CheckoutApi). A confirmed payment moves a
 * transaction from waiting for payment (wp) to in process (ip), stamped "paid_at"; a timer settles
 * in-process transactions to success (ok) after "settle_seconds" (system property
 * server.settle.seconds overrides it), so the app's status polling ends.
 *
 * Stored in data.json:
 * - "trx_settings": {recaptcha_key (the site key; "" skips reCAPTCHA), recaptcha_token (the token
 *   that passes the check), print_logo, settle_seconds}.
 * - "testimonials": {id, transaction_id, voucher_id, username, name, phone, message, is_published,
 *   timestamp (unix seconds), date}.
 * - "feedback": {id, username, invoice_id, message, timestamp}.
 */
public class TransactionsApi {
    static final int PER_PAGE = 10;
    /** Edits of a testimonial are allowed for 48 hours after it was sent. */
    static final long TESTIMONIAL_EDIT_SECONDS = 48 * 3600L;
    /** Payments whose confirmation needs no captcha (as the app has them). */
    static final List<String> NO_CAPTCHA = Arrays.asList("bank_bca", "bank_mandiri", "bank_bni", "bank_bri",
            "bank_jatim", "bank_danamon", "bank_muamalat");
    static final String CAPTCHA_FIELD = "captcha_id";
    private static final SecureRandom random = new SecureRandom();

    /** A payment captcha handed out: its code, owner and payment. */
    static class Captcha {
        final String code, username, payment;

        Captcha(String code, String username, String payment) {
            this.code = code;
            this.username = username;
            this.payment = payment;
        }
    }

    /** captcha id → captcha; one use each. */
    static final Map<String, Captcha> captchas = new HashMap<>();

    static void register(ShopServer server) {
        State s = server.state;
        server.getKey("transactions", (r, p) -> transactions(s, r, p));
        server.getKey("recaptcha_key", (r, p) -> new JSONObject().put("success", true)
                .put("result", settings(s).optString("recaptcha_key")));
        server.getKey("print_logo", (r, p) -> new JSONObject().put("success", true)
                .put("result", settings(s).optBoolean("print_logo", true)));
        server.getKey("testimonial", (r, p) -> testimonial(s, r, p));
        server.getKey("payment_captcha", (r, p) -> paymentCaptcha(s, r, p));
        server.api("cancel_transaction", r -> cancel(s, r));
        server.api("send-feedback", r -> sendFeedback(s, r));
        server.api("send-testimonial", r -> sendTestimonial(s, r));
        server.page("/payment/", (r, ex) -> confirmPayment(s, r, ex));
        server.page("/akun/riwayat-transaksi/view/", (r, ex) -> transactionPage(s, r, ex));
        server.page("/status-pengiriman/trx/", (r, ex) -> deliveryStatusPage(s, r, ex));
        server.page("/akun/riwayat-transaksi/pdf/", (r, ex) -> receiptPdf(s, r, ex));

        Timer timer = new Timer("settle-transactions", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (s) {
                    try {
                        settle(s, System.currentTimeMillis() / 1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 1000, 1000);
    }

    static JSONObject settings(State s) throws Exception {
        JSONObject settings = s.db.optJSONObject("trx_settings");
        return settings != null ? settings : new JSONObject();
    }

    /** The user's own transaction with this id, or null. */
    static JSONObject own(State s, JSONObject user, String id) throws Exception {
        JSONObject trx = s.find("transactions", "id", id == null ? "" : id.trim());
        if (trx == null || !trx.optString("username").equals(user.getString("username"))) return null;
        return trx;
    }

    // ==================== list ====================

    /**
     * The user's transactions, newest first, PER_PAGE a page: filtered by status (ok|ip|wp|cl),
     * product id (produk), number (sid: part of the customer id or phone) and the date range
     * (dari_tanggal, ke_tanggal as dd-MM-yyyy, both days included).
     */
    static JSONObject transactions(State s, Request r, Map<String, String> p) throws Exception {
        JSONObject user = s.auth(r);
        if (user == null) return State.fail(State.NOT_SIGNED_IN);
        String status = p.getOrDefault("status", "");
        String product = p.getOrDefault("produk", "");
        String sid = p.getOrDefault("sid", "").trim();
        long from, to;
        try {
            from = day(p.getOrDefault("dari_tanggal", ""), 0);
            to = day(p.getOrDefault("ke_tanggal", ""), 1);
        } catch (ParseException e) {
            return State.fail("Format tanggal tidak valid");
        }
        JSONArray matched = new JSONArray();
        JSONArray all = s.list("transactions");
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject trx = all.getJSONObject(i);
            if (!trx.optString("username").equals(user.getString("username"))) continue;
            if (!status.isEmpty() && !status.equals(trx.optString("status_code"))) continue;
            JSONObject prod = trx.optJSONObject("product");
            if (!product.isEmpty() && (prod == null || !product.equals(prod.optString("id")))) continue;
            if (!sid.isEmpty() && !trx.optString("customer_id").contains(sid) && !trx.optString("phone").contains(sid)) continue;
            long time = trx.optLong("timestamp");
            if (from > 0 && time < from) continue;
            if (to > 0 && time >= to) continue;
            matched.put(trx);
        }
        int page = Math.max(1, CheckoutApi.toInt(p.get("page"), 1));
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * PER_PAGE; i < matched.length() && i < page * PER_PAGE; i++) {
            results.put(CheckoutApi.details(matched.getJSONObject(i)));
        }
        return State.ok(results).put("pages", (matched.length() + PER_PAGE - 1) / PER_PAGE);
    }

    /** Unix seconds of the start of a dd-MM-yyyy day plus the given days; 0 for "". */
    static long day(String date, int plusDays) throws ParseException {
        if (date.trim().isEmpty()) return 0;
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.ROOT);
        format.setLenient(false);
        return format.parse(date.trim()).getTime() / 1000 + plusDays * 86400L;
    }

    // ==================== status over time ====================

    /** In-process transactions settle to success settle_seconds after their payment. */
    static void settle(State s, long now) throws Exception {
        long delay = Long.getLong("server.settle.seconds", settings(s).optLong("settle_seconds", 15));
        JSONArray all = s.list("transactions");
        for (int i = 0; i < all.length(); i++) {
            JSONObject trx = all.getJSONObject(i);
            if (!"ip".equals(trx.optString("status_code"))) continue;
            if (now - trx.optLong("paid_at", trx.optLong("timestamp")) < delay) continue;
            CheckoutApi.setStatus(trx, "ok");
            JSONObject voucher = s.find("vouchers", "id", trx.getJSONObject("voucher").opt("id"));
            if (trx.optString("sn").isEmpty() && voucher != null && voucher.optInt("kind") == 0) {
                trx.put("sn", CheckoutApi.serial(voucher));
            }
        }
    }

    // ==================== payment ====================

    /**
     * A captcha for confirming a payment (payment, token). With a reCAPTCHA site key set, the token
     * must be the one that passes. The reply's token is base64 "captcha_id:<id>", the field and
     * value the confirmation sends back with the code.
     */
    static JSONObject paymentCaptcha(State s, Request r, Map<String, String> p) throws Exception {
        JSONObject user = s.auth(r);
        if (user == null) return State.fail(State.NOT_SIGNED_IN);
        JSONObject payment = s.find("payments", "id", p.getOrDefault("payment", ""));
        if (payment == null || !payment.optBoolean("confirm_button", true)) {
            return State.fail("Metode pembayaran tidak dapat dikonfirmasi");
        }
        String siteKey = settings(s).optString("recaptcha_key");
        if (!siteKey.isEmpty() && !p.getOrDefault("token", "").equals(settings(s).optString("recaptcha_token"))) {
            return State.fail("Verifikasi reCAPTCHA gagal, silakan coba lagi");
        }
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) code.append(random.nextInt(10));
        String id = UUID.randomUUID().toString().replace("-", "");
        captchas.put(id, new Captcha(code.toString(), user.getString("username"), payment.getString("id")));
        String token = Base64.getEncoder().encodeToString((CAPTCHA_FIELD + ":" + id).getBytes(StandardCharsets.UTF_8));
        return State.ok(new JSONObject()
                .put("token", token)
                .put("captcha", "data:image/png;base64," + Base64.getEncoder().encodeToString(captchaPng(code.toString()))));
    }

    /**
     * /payment/{payment}/trx/{id}?format=json: confirms that the user has paid a transaction that
     * waits for payment. Payments outside NO_CAPTCHA need the captcha (captcha_id + captcha). The
     * transaction then goes in process.
     */
    static void confirmPayment(State s, Request r, HttpExchange ex) throws Exception {
        String[] parts = r.path.split("/");
        // "", "payment", {payment}, "trx", {id}
        JSONObject reply;
        JSONObject user = s.auth(r);
        if (parts.length != 5 || !"trx".equals(parts[3])) {
            reply = State.fail("Halaman tidak ditemukan");
        } else if (user == null) {
            reply = State.fail(State.NOT_SIGNED_IN);
        } else {
            JSONObject trx = own(s, user, parts[4]);
            if (trx == null || !trx.getJSONObject("payment").optString("id").equals(parts[2])) {
                reply = State.fail("Transaksi tidak ditemukan");
            } else if (!"wp".equals(trx.optString("status_code"))) {
                reply = State.fail("Transaksi tidak menunggu pembayaran");
            } else if (!NO_CAPTCHA.contains(parts[2]) && !captchaPassed(user, parts[2], r)) {
                reply = State.fail("Kode keamanan salah");
            } else {
                CheckoutApi.setStatus(trx, "ip");
                trx.put("paid_at", System.currentTimeMillis() / 1000);
                reply = new JSONObject().put("success", true).put("message", "Pembayaran berhasil dikonfirmasi");
            }
        }
        if ("json".equals(r.query.get("format"))) {
            ShopServer.send(ex, 200, "application/json", reply.toString());
        } else {
            ShopServer.send(ex, 200, "text/html", page(esc(reply.getString("message"))));
        }
    }

    static boolean captchaPassed(JSONObject user, String payment, Request r) throws Exception {
        Captcha captcha = captchas.remove(r.param(CAPTCHA_FIELD));
        return captcha != null && captcha.username.equals(user.getString("username"))
                && captcha.payment.equals(payment) && captcha.code.equals(r.param("captcha").trim());
    }

    /** Cancels the user's transaction (id) while it waits for payment. */
    static JSONObject cancel(State s, Request r) throws Exception {
        JSONObject user = s.auth(r);
        if (user == null) return State.fail(State.NOT_SIGNED_IN);
        JSONObject trx = own(s, user, r.param("id"));
        if (trx == null) return State.fail("Transaksi tidak ditemukan");
        if (!"wp".equals(trx.optString("status_code"))) return State.fail("Transaksi ini tidak dapat dibatalkan");
        CheckoutApi.setStatus(trx, "cl");
        return new JSONObject().put("success", true).put("message", "Transaksi #" + trx.getInt("id") + " berhasil dibatalkan");
    }

    // ==================== help and testimonial ====================

    /** Stores a report (message, invoice_id) of the user for the shop's staff. */
    static JSONObject sendFeedback(State s, Request r) throws Exception {
        JSONObject user = s.auth(r);
        if (user == null) return State.fail(State.NOT_SIGNED_IN);
        String message = r.param("message").trim();
        if (message.isEmpty()) return State.fail("Pesan tidak boleh kosong");
        s.list("feedback").put(new JSONObject()
                .put("id", s.nextId("feedback"))
                .put("username", user.getString("username"))
                .put("invoice_id", r.param("invoice_id"))
                .put("message", message)
                .put("timestamp", System.currentTimeMillis() / 1000));
        return new JSONObject().put("success", true).put("message", "Laporan Anda telah kami terima dan akan segera kami proses");
    }

    /** The user's testimonial of a transaction (transaction_id): results is the object or null. */
    static JSONObject testimonial(State s, Request r, Map<String, String> p) throws Exception {
        JSONObject user = s.auth(r);
        if (user == null) return State.fail(State.NOT_SIGNED_IN);
        JSONObject t = findTestimonial(s, user, p.getOrDefault("transaction_id", ""));
        if (t == null) return State.ok(JSONObject.NULL);
        return State.ok(new JSONObject()
                .put("id", t.getInt("id"))
                .put("name", t.getString("name"))
                .put("phone", t.getString("phone"))
                .put("is_published", t.optBoolean("is_published", true))
                .put("message", t.getString("message"))
                .put("timestamp", t.getLong("timestamp"))
                .put("date", t.getString("date")));
    }

    static JSONObject findTestimonial(State s, JSONObject user, String transactionId) throws Exception {
        JSONArray all = s.list("testimonials");
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            if (t.optString("username").equals(user.getString("username"))
                    && String.valueOf(t.opt("transaction_id")).equals(transactionId.trim())) {
                return t;
            }
        }
        return null;
    }

    /**
     * Sends (or, within 48 hours of sending, edits) the testimonial of a successful transaction
     * (message, transaction_id). It is published at once (the testimonial page lists it).
     */
    static JSONObject sendTestimonial(State s, Request r) throws Exception {
        JSONObject user = s.auth(r);
        if (user == null) return State.fail(State.NOT_SIGNED_IN);
        JSONObject trx = own(s, user, r.param("transaction_id"));
        if (trx == null) return State.fail("Transaksi tidak ditemukan");
        if (!"ok".equals(trx.optString("status_code"))) return State.fail("Testimoni hanya untuk transaksi sukses");
        String message = r.param("message").trim();
        if (message.length() < 2) return State.fail("Pesan minimal 2 karakter");
        long now = System.currentTimeMillis() / 1000;
        JSONObject t = findTestimonial(s, user, String.valueOf(trx.getInt("id")));
        if (t != null) {
            if (t.getLong("timestamp") + TESTIMONIAL_EDIT_SECONDS < now) {
                return State.fail("Testimoni hanya dapat diubah dalam 48 jam");
            }
            t.put("message", message);
            return new JSONObject().put("success", true).put("message", "Testimoni berhasil diubah");
        }
        s.list("testimonials").put(new JSONObject()
                .put("id", s.nextId("testimonials"))
                .put("transaction_id", trx.getInt("id"))
                .put("voucher_id", trx.getJSONObject("voucher").optInt("id"))
                .put("username", user.getString("username"))
                .put("name", user.optString("name"))
                .put("phone", user.optString("phone"))
                .put("message", message)
                .put("is_published", true)
                .put("timestamp", now)
                .put("date", CheckoutApi.date(now * 1000)));
        return new JSONObject().put("success", true).put("message", "Terima kasih, testimoni Anda telah terkirim");
    }

    // ==================== web pages ====================

    /**
     * The transaction that the page's path ends with, of the user that the link signs in or that the
     * web view's session (set by autologin) belongs to; null once 404 is answered.
     */
    static JSONObject pageTransaction(State s, Request r, HttpExchange ex) throws Exception {
        JSONObject user = s.auth(r);
        if (user == null) user = CoreApi.sessionUser(s, ex);
        JSONObject trx = user == null ? null : own(s, user, last(r.path));
        if (trx == null) ShopServer.send(ex, 404, "text/html", page("Transaksi tidak ditemukan"));
        return trx;
    }

    /** /akun/riwayat-transaksi/view/{id}: the transaction with its payment instructions. */
    static void transactionPage(State s, Request r, HttpExchange ex) throws Exception {
        JSONObject trx = pageTransaction(s, r, ex);
        if (trx == null) return;
        JSONObject payment = s.find("payments", "id", trx.getJSONObject("payment").optString("id"));
        String instructions = payment == null ? "" : payment.optString("template").replace("{AMOUNT}", trx.optString("price_str"));
        ShopServer.send(ex, 200, "text/html", page("Transaksi #" + trx.getInt("id") + "<br>"
                + esc(trx.getJSONObject("voucher").optString("name")) + "<br>"
                + esc(trx.optString("status")) + "<br>" + esc(trx.optString("price_str")) + "<br>" + esc(instructions)));
    }

    /** /akun/riwayat-transaksi/pdf/{id}: the receipt as a one-page PDF (the details' pdf_url). */
    static void receiptPdf(State s, Request r, HttpExchange ex) throws Exception {
        JSONObject trx = pageTransaction(s, r, ex);
        if (trx == null) return;
        sendPdf(ex, "Transaksi #" + trx.getInt("id"), trx.getJSONObject("voucher").optString("name"),
                trx.optString("status"), trx.optString("price_str"), trx.optString("sn"));
    }

    /** A one-page PDF with these lines of text. */
    static void sendPdf(HttpExchange ex, String... lines) throws Exception {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 40 800 Td 16 TL");
        for (String line : lines) {
            line = line.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
            text.append(" (").append(line).append(") Tj T*");
        }
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        ShopServer.send(ex, 200, "application/pdf", pdf.toString());
    }

    /** /status-pengiriman/trx/{id}/{awb}: where the parcel is. A plain link: the id and the AWB number are its key. */
    static void deliveryStatusPage(State s, Request r, HttpExchange ex) throws Exception {
        String[] parts = r.path.split("/");
        // "", "status-pengiriman", "trx", {id}, {awb}
        JSONObject trx = parts.length < 5 ? null : s.find("transactions", "id", parts[3]);
        JSONObject shipping = trx == null ? null : trx.optJSONObject("shipping");
        if (shipping == null || !shipping.optString("awb_number").equals(parts[4])) {
            ShopServer.send(ex, 404, "text/html", page("Pengiriman tidak ditemukan"));
            return;
        }
        ShopServer.send(ex, 200, "text/html", page(esc(shipping.getJSONObject("courier").optString("name"))
                + "<br>No. Resi: " + esc(shipping.optString("awb_number"))
                + "<br>" + esc(shipping.optString("delivery_status").replace("_", " ").toUpperCase(Locale.ROOT))));
    }

    static String last(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static String page(String body) {
        return "<html><head><meta charset=\"utf-8\"></head><body><p>" + body + "</p></body></html>";
    }

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ==================== captcha image ====================

    /** 5x7 dot font of the digits 0-9, one string of 35 dots each. */
    private static final String[] DIGITS = {
            "01110100011001110101110011000101110", "00100011000010000100001000010001110",
            "01110100010000100010001000100011111", "11111000100010000010000011000101110",
            "00010001100101010010111110001000010", "11111100001111000001000011000101110",
            "00110010001000011110100011000101110", "11111000010001000100010000100001000",
            "01110100011000101110100011000101110", "01110100011000101111000010001001100"};

    /** The code drawn as a black-on-white PNG, each dot 4 pixels. */
    static byte[] captchaPng(String code) throws IOException {
        int scale = 4, pad = 8;
        int width = pad * 2 + code.length() * 6 * scale;
        int height = pad * 2 + 7 * scale;
        byte[] raw = new byte[height * (width + 1)];
        for (int y = 0; y < height; y++) {
            raw[y * (width + 1)] = 0;
            for (int x = 0; x < width; x++) {
                boolean dark = false;
                int cx = x - pad, cy = y - pad;
                if (cx >= 0 && cy >= 0 && cy < 7 * scale) {
                    int ch = cx / (6 * scale), col = (cx % (6 * scale)) / scale;
                    if (ch < code.length() && col < 5) {
                        dark = DIGITS[code.charAt(ch) - '0'].charAt((cy / scale) * 5 + col) == '1';
                    }
                }
                raw[y * (width + 1) + 1 + x] = (byte) (dark ? 0 : 255);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, width);
        writeInt(ihdr, height);
        ihdr.write(new byte[]{8, 0, 0, 0, 0});
        chunk(png, "IHDR", ihdr.toByteArray());
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) idat.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        out.write(name);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
