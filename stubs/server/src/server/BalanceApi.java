/*
 * Serves the balance, deposit, send-money, settings and security requests by reading and changing
 * the JSON objects held in the shared State. register binds each handler to its key, api name or
 * page path, and most handlers first look up the signed-in user with auth and fail at once without
 * one. Writes change the user object and the stored lists in place, so every balance change needs
 * a matching recorded mutation: the history works out each balance-after by walking back from the
 * current balance. The check and send actions share refusal. The PDF receipt reuses the receipt
 * layout and fills its placeholders from the stored transfer.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Balance endpoints of the stand-in server: the balance history (balance_history key), moving
 * balance between two users (send-balance), the user's deposits (deposits, deposit_details), send
 * money to a bank account (send_money key: form, account check, transfer, history, receipt), the
 * settings screen's sections and values (settings key), the security options (update-security) and
 * the pages on which the signed-in web view changes the transaction PIN and the password.
 *
 * Stored in data.json:
 * - "balance_mutations": {id, username, type ("debet" = out, "kredit" = in), amount, description,
 *   timestamp (unix seconds)}. Purchases paid with balance are read from "transactions" as well.
 * - "deposits": {id, username, amount, payment, status_code (wp waiting for payment, ip in process,
 *   ok success, cl cancelled, ex expired), info, timestamp}.
 * - "send_money": the form's configuration (min, max, base fee, banks, branches, limits, info).
 * - "bank_accounts": {bank, number, name} known to the account check; name may be
 *   SUSPECTED_ACCOUNT or BLACK_LISTED. Any other number is INVALID_ACCOUNT_NUMBER.
 * - "sm_transfers": {id, username, amount, bank_code, branch_code, account_number, account_name,
 *   fee, status, timestamp}.
 * - "settings_sections": the section list of the settings screen; each user's values of its items
 *   are kept in the user's "settings" object, and the security options in the user's
 *   "otp_method" (email|sms|none; "otp" follows it), "login_notify" and "order_verify_password".
 */
public class BalanceApi {
    static final int PER_PAGE = 10;
    /** Banks for which the transfer needs a branch (as the app's form has it). */
    static final List<String> BRANCH_BANKS = Arrays.asList("bni", "bsm", "cimb");

    static void register(ShopServer server) {
        State s = server.state;
        server.getKey("balance_history", (r, p) -> balanceHistory(s, r, p));
        server.api("send-balance", r -> sendBalance(s, r));
        server.getKey("deposits", (r, p) -> deposits(s, r, p));
        server.getKey("deposit_details", (r, p) -> depositDetails(s, r, p));
        server.getKey("send_money", (r, p) -> sendMoney(s, r, p));
        server.getKey("settings", (r, p) -> settings(s, r, p));
        server.api("update-security", r -> updateSecurity(s, r));
        // The pages that the app's PIN and password screens show in their web view.
        server.page("/in-app/settings/pin-trx", (r, ex) -> ShopServer.send(ex, 200, "text/html", pinTrxPage(r, CoreApi.sessionUser(s, ex))));
        server.page("/akun/kirim-uang/struk/", (r, ex) -> receiptPdf(s, r, ex));
        server.page("/in-app/settings/change-password", (r, ex) -> ShopServer.send(ex, 200, "text/html", passwordPage(r, CoreApi.sessionUser(s, ex))));
    }

    // ==================== balance history ====================

    /** One mutation for the history: its sign, size, text and time. */
    static class Mutation {
        final String type;
        final long amount;
        final String description;
        final long timestamp;
        long balanceAfter;

        Mutation(String type, long amount, String description, long timestamp) {
            this.type = type;
            this.amount = amount;
            this.description = description;
            this.timestamp = timestamp;
        }
    }

    /**
     * Every mutation of the user's balance, newest first, with the balance after each one counted
     * back from the current balance.
     */
    static List<Mutation> mutations(State s, JSONObject user) throws Exception {
        String username = user.getString("username");
        List<Mutation> list = new ArrayList<>();
        JSONArray stored = s.list("balance_mutations");
        for (int i = 0; i < stored.length(); i++) {
            JSONObject m = stored.getJSONObject(i);
            if (!m.getString("username").equals(username)) continue;
            list.add(new Mutation(m.getString("type"), m.getLong("amount"), m.getString("description"), m.getLong("timestamp")));
        }
        JSONArray trx = s.list("transactions");
        for (int i = 0; i < trx.length(); i++) {
            JSONObject t = trx.getJSONObject(i);
            JSONObject payment = t.optJSONObject("payment");
            if (!username.equals(t.optString("username")) || payment == null || !"balance".equals(payment.optString("id"))) continue;
            String name = t.optJSONObject("voucher") != null ? t.getJSONObject("voucher").optString("name") : "";
            list.add(new Mutation("debet", t.getLong("price"), "Pembelian " + name + " #" + t.getInt("id"), t.getLong("timestamp")));
        }
        // Oldest first (ties keep the order they were stored in), then newest first.
        list.sort((a, b) -> Long.compare(a.timestamp, b.timestamp));
        java.util.Collections.reverse(list);
        long balance = user.getLong("balance");
        for (Mutation m : list) {
            m.balanceAfter = balance;
            balance = "kredit".equals(m.type) ? balance - m.amount : balance + m.amount;
        }
        return list;
    }

    static void addMutation(State s, JSONObject user, String type, long amount, String description) throws Exception {
        s.list("balance_mutations").put(new JSONObject()
                .put("id", s.nextId("balance_mutations"))
                .put("username", user.getString("username"))
                .put("type", type)
                .put("amount", amount)
                .put("description", description)
                .put("timestamp", System.currentTimeMillis() / 1000));
    }

    /** type all|debet|kredit, dari_tanggal / ke_tanggal (dd-MM-yyyy, whole days), page. */
    static JSONObject balanceHistory(State s, Request r, Map<String, String> p) throws Exception {
        JSONObject user = s.auth(r);
        if (user == null) return State.fail(State.NOT_SIGNED_IN);
        String type = p.getOrDefault("type", "all");
        if (!Arrays.asList("all", "debet", "kredit").contains(type)) return State.fail("Jenis riwayat tidak dikenal");
        long from, to;
        try {
            from = day(p.get("dari_tanggal"), 0L);
            to = day(p.get("ke_tanggal"), Long.MAX_VALUE - 86400L);
        } catch (ParseException e) {
            return State.fail("Format tanggal tidak valid");
        }
        List<Mutation> found = new ArrayList<>();
        for (Mutation m : mutations(s, user)) {
            if (!"all".equals(type) && !type.equals(m.type)) continue;
            if (m.timestamp < from || m.timestamp >= to + 86400L) continue;
            found.add(m);
        }
        int page = Math.max(1, CheckoutApi.toInt(p.get("page"), 1));
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * PER_PAGE; i < Math.min(found.size(), page * PER_PAGE); i++) {
            Mutation m = found.get(i);
            results.put(new JSONObject()
                    .put("type", m.type)
                    .put("amount", m.amount)
                    .put("amount_str", CheckoutApi.rp(m.amount))
                    .put("balance", m.balanceAfter)
                    .put("balance_str", CheckoutApi.rp(m.balanceAfter))
                    .put("description", m.description)
                    .put("date", CheckoutApi.date(m.timestamp * 1000)));
        }
        return State.ok(results).put("pages", pages(found.size()));
    }

    /** The unix second at the start of a dd-MM-yyyy day; def when empty. */
    static long day(String date, long def) throws ParseException {
        if (date == null || date.trim().isEmpty()) return def;
        SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy", Locale.ROOT);
        f.setLenient(false);
        return f.parse(date.trim()).getTime() / 1000;
    }

    static int pages(int count) {
        return Math.max(1, (count + PER_PAGE - 1) / PER_PAGE);
    }

    // ==================== send balance ====================

    /** receiver, amount (digits), note, user_password: moves balance from the user to the receiver. */
    static JSONObject sendBalance(State s, Request r) throws Exception {
        JSONObject user = s.auth(r);
        if (user == null) return State.fail(State.NOT_SIGNED_IN);
        if (!user.getString("password").equals(r.param("user_password"))) return State.fail("Password salah");
        JSONObject receiver = s.user(r.param("receiver").trim());
        if (receiver == null || r.param("receiver").trim().isEmpty()) return State.fail("Username penerima tidak ditemukan");
        if (receiver.getString("username").equals(user.getString("username"))) return State.fail("Tidak dapat mengirim saldo ke akun sendiri");
        long amount;
        try {
            amount = Long.parseLong(r.param("amount").trim());
        } catch (NumberFormatException e) {
            return State.fail("Jumlah transfer tidak valid");
        }
        if (amount < 100) return State.fail("Jumlah transfer minimal " + CheckoutApi.rp(100));
        if (user.getLong("balance") < amount) return State.fail("Saldo kamu tidak mencukupi");

        String note = r.param("note").trim();
        user.put("balance", user.getLong("balance") - amount);
        receiver.put("balance", receiver.getLong("balance") + amount);
        addMutation(s, user, "debet", amount, "Kirim saldo ke " + receiver.getString("username") + (note.isEmpty() ? "" : " (" + note + ")"));
        addMutation(s, receiver, "kredit", amount, "Terima saldo dari " + user.getString("username") + (note.isEmpty() ? "" : " (" + note + ")"));
        return new JSONObject().put("success", true)
                .put("message", "Saldo " + CheckoutApi.rp(amount) + " berhasil dikirim ke " + receiver.getString("username"));
    }

    // ==================== deposits ====================

    static JSONObject deposit(JSONObject d) throws Exception {
        String code = d.getString("status_code");
        return new JSONObject()
                .put("id", d.getInt("id"))
                .put("amount", d.getLong("amount"))
                .put("amount_str", CheckoutApi.rp(d.getLong("amount")))
                .put("payment", d.getString("payment"))
                .put("status", "wp".equals(code) ? "Menunggu Pembayaran" : "ip".equals(code) ? "Diproses"
                        : "ok".equals(code) ? "Sukses" : "cl".equals(code) ? "Dibatalkan" : "Kedaluwarsa")
                .put("is_warning", "wp".equals(code))
                .put("is_info", "ip".equals(code))
                .put("is_success", "ok".equals(code))
                .put("is_danger", "cl".equals(code))
                .put("is_error", "ex".equals(code))
                .put("info", d.optString("info"))
                .put("date", CheckoutApi.date(d.getLong("timestamp") * 1000));
    }

    /** The user's deposits, newest first, one page. */
    static JSONObject deposits(State s, Request r, Map<String, String> p) throws Exception {
        JSONObject user = s.auth(r);
        if (user == null) return State.fail(State.NOT_SIGNED_IN);
        List<JSONObject> own = new ArrayList<>();
        JSONArray all = s.list("deposits");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("username").equals(user.getString("username"))) own.add(all.getJSONObject(i));
        }
        own.sort((a, b) -> a.optLong("timestamp") != b.optLong("timestamp") ? Long.compare(b.optLong("timestamp"), a.optLong("timestamp")) : Integer.compare(b.optInt("id"), a.optInt("id")));
        int page = Math.max(1, CheckoutApi.toInt(p.get("page"), 1));
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * PER_PAGE; i < Math.min(own.size(), page * PER_PAGE); i++) results.put(deposit(own.get(i)));
        return State.ok(results).put("pages", pages(own.size()));
    }

    static JSONObject depositDetails(State s, Request r, Map<String, String> p) throws Exception {
        JSONObject user = s.auth(r);
        if (user == null) return State.fail(State.NOT_SIGNED_IN);
        JSONObject d = s.find("deposits", "id", p.getOrDefault("id", ""));
        if (d == null || !d.getString("username").equals(user.getString("username"))) return State.fail("Deposit tidak ditemukan");
        return State.ok(deposit(d));
    }

    // ==================== send money ====================

    /** action get|check|send|history|print. */
    static JSONObject sendMoney(State s, Request r, Map<String, String> p) throws Exception {
        JSONObject user = s.auth(r);
        if (user == null) return State.fail(State.NOT_SIGNED_IN);
        switch (p.getOrDefault("action", "")) {
            case "get":
                return sendMoneyForm(s, r, user);
            case "check":
                return checkAccount(s, user, p);
            case "send":
                return transfer(s, user, p);
            case "history":
                return transferHistory(s, r, user, p);
            case "print":
                return receipt(s, user, p);
            default:
                return State.fail("Aksi tidak dikenal");
        }
    }

    static JSONObject config(State s) throws Exception {
        if (!s.db.has("send_money")) s.db.put("send_money", new JSONObject());
        return s.db.getJSONObject("send_money");
    }

    /**
     * The form's configuration. It is sent even when sending is not available to the user (an
     * account whose KTP is not verified), with the reason in the message.
     */
    static JSONObject sendMoneyForm(State s, Request r, JSONObject user) throws Exception {
        JSONObject c = config(s);
        JSONObject info = new JSONObject(c.optJSONObject("info") == null ? "{}" : c.getJSONObject("info").toString());
        JSONObject powered = info.optJSONObject("powered");
        if (powered != null && powered.optString("image").startsWith("/")) powered.put("image", r.baseUrl + powered.getString("image"));
        JSONObject results = new JSONObject()
                .put("min", c.optLong("min"))
                .put("max", c.optLong("max"))
                .put("fee", c.optLong("fee"))
                .put("banks", c.optJSONObject("banks") == null ? new JSONObject() : c.getJSONObject("banks"))
                .put("branches", c.optJSONObject("branches") == null ? new JSONObject() : c.getJSONObject("branches"))
                .put("amount_limit", c.optString("amount_limit"))
                .put("account_limit", c.optString("account_limit"))
                .put("operational_time", c.optJSONObject("operational_time") == null ? new JSONObject() : c.getJSONObject("operational_time"))
                .put("info", info);
        JSONObject reply = State.ok(results);
        if (!user.optBoolean("ktp_verified")) {
            reply.put("success", false).put("message", "Silakan verifikasi KTP kamu terlebih dahulu untuk menggunakan fitur kirim uang.");
        }
        return reply;
    }

    /** The checks that a check and a send share; null when the transfer may go ahead. */
    static String refusal(State s, JSONObject user, Map<String, String> p, long amount) throws Exception {
        JSONObject c = config(s);
        if (!user.optBoolean("ktp_verified")) return "Silakan verifikasi KTP kamu terlebih dahulu untuk menggunakan fitur kirim uang.";
        String bankCode = p.getOrDefault("bank", "");
        JSONObject bank = c.optJSONObject("banks") != null ? c.getJSONObject("banks").optJSONObject(bankCode) : null;
        if (bank == null) return "Bank tidak ditemukan";
        if (!"OPERATIONAL".equals(bank.optString("status"))) return "Bank " + bank.optString("name") + " sedang tidak beroperasi";
        if (BRANCH_BANKS.contains(bankCode)) {
            JSONObject branches = c.optJSONObject("branches");
            if (branches == null || !branches.has(p.getOrDefault("branch", ""))) return "Silakan pilih kota/cabang";
        }
        if (amount < c.optLong("min") || amount > c.optLong("max")) {
            return "Jumlah transfer minimal " + CheckoutApi.rp(c.optLong("min")) + " dan maksimal " + CheckoutApi.rp(c.optLong("max"));
        }
        if (!p.getOrDefault("account_number", "").matches("\\d{6,}")) return "Nomor rekening tidak valid";
        if (user.getLong("balance") < amount + bank.optLong("fee") + c.optLong("fee")) return "Saldo kamu tidak mencukupi";
        return null;
    }

    static long amount(Map<String, String> p) {
        try {
            return Long.parseLong(p.getOrDefault("amount", "").trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The holder of an account: a name, or INVALID_ACCOUNT_NUMBER / SUSPECTED_ACCOUNT / BLACK_LISTED. */
    static String accountName(State s, String bank, String number) throws Exception {
        JSONArray accounts = s.list("bank_accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (a.getString("bank").equals(bank) && a.getString("number").equals(number)) return a.getString("name");
        }
        return "INVALID_ACCOUNT_NUMBER";
    }

    /**
     * The account inquiry: the first call starts it and answers an empty account_name; the app
     * asks again with get_account_inquiry=1 and then gets the holder's name.
     */
    static JSONObject checkAccount(State s, JSONObject user, Map<String, String> p) throws Exception {
        String refused = refusal(s, user, p, amount(p));
        if (refused != null) return State.fail(refused);
        String name = "1".equals(p.get("get_account_inquiry"))
                ? accountName(s, p.get("bank"), p.get("account_number")) : "";
        return State.ok(new JSONObject().put("account_name", name));
    }

    /** password, amount, bank, branch, account_number: debits amount and fees, records the transfer. */
    static JSONObject transfer(State s, JSONObject user, Map<String, String> p) throws Exception {
        if (!user.getString("password").equals(p.getOrDefault("password", ""))) return State.fail("Password salah");
        long amount = amount(p);
        String refused = refusal(s, user, p, amount);
        if (refused != null) return State.fail(refused);
        String bankCode = p.get("bank");
        String name = accountName(s, bankCode, p.get("account_number"));
        if (Arrays.asList("INVALID_ACCOUNT_NUMBER", "SUSPECTED_ACCOUNT", "BLACK_LISTED").contains(name)) {
            return State.fail("Rekening tujuan tidak dapat menerima transfer (" + name.replace('_', ' ') + ")");
        }
        JSONObject c = config(s);
        JSONObject bank = c.getJSONObject("banks").getJSONObject(bankCode);
        long fee = bank.optLong("fee") + c.optLong("fee");
        user.put("balance", user.getLong("balance") - amount - fee);
        JSONObject t = new JSONObject()
                .put("id", s.nextId("sm_transfers"))
                .put("username", user.getString("username"))
                .put("amount", amount)
                .put("bank_code", bankCode)
                .put("branch_code", BRANCH_BANKS.contains(bankCode) ? p.getOrDefault("branch", "") : "")
                .put("account_number", p.get("account_number"))
                .put("account_name", name)
                .put("fee", fee)
                .put("status", "DONE")
                .put("timestamp", System.currentTimeMillis() / 1000);
        s.list("sm_transfers").put(t);
        addMutation(s, user, "debet", amount + fee, "Kirim uang ke " + bank.optString("name") + " " + p.get("account_number") + " a.n. " + name);
        return State.ok(new JSONObject().put("id", t.getInt("id"))
                .put("message", "Transfer " + CheckoutApi.rp(amount) + " ke " + bank.optString("name") + " " + p.get("account_number") + " a.n. " + name + " berhasil"));
    }

    static JSONObject transferRow(State s, JSONObject t) throws Exception {
        JSONObject c = config(s);
        JSONObject bank = c.optJSONObject("banks") != null ? c.getJSONObject("banks").optJSONObject(t.getString("bank_code")) : null;
        JSONObject branches = c.optJSONObject("branches");
        String branch = t.optString("branch_code");
        long millis = t.getLong("timestamp") * 1000;
        return new JSONObject()
                .put("id", t.getInt("id"))
                .put("amount", t.getLong("amount"))
                .put("amount_str", CheckoutApi.rp(t.getLong("amount")))
                .put("bank_code", t.getString("bank_code"))
                .put("bank_name", bank != null ? bank.optString("name") : t.getString("bank_code").toUpperCase())
                .put("branch_code", branch)
                .put("branch_city", branches != null && !branch.isEmpty() ? branches.optString(branch) : "")
                .put("account_number", t.getString("account_number"))
                .put("account_name", t.getString("account_name"))
                .put("fee", t.getLong("fee"))
                .put("fee_str", CheckoutApi.rp(t.getLong("fee")))
                .put("receipt", "")
                .put("status", t.getString("status"))
                .put("date", CheckoutApi.date(millis))
                .put("short_time", new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(millis)));
    }

    /** The user's transfers, newest first, one page; a finished one's receipt is a link that signs itself in. */
    static JSONObject transferHistory(State s, Request r, JSONObject user, Map<String, String> p) throws Exception {
        List<JSONObject> own = new ArrayList<>();
        JSONArray all = s.list("sm_transfers");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("username").equals(user.getString("username"))) own.add(all.getJSONObject(i));
        }
        own.sort((a, b) -> a.optLong("timestamp") != b.optLong("timestamp") ? Long.compare(b.optLong("timestamp"), a.optLong("timestamp")) : Integer.compare(b.optInt("id"), a.optInt("id")));
        int page = Math.max(1, CheckoutApi.toInt(p.get("page"), 1));
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * PER_PAGE; i < Math.min(own.size(), page * PER_PAGE); i++) {
            JSONObject row = transferRow(s, own.get(i));
            if ("DONE".equals(row.getString("status"))) {
                row.put("receipt", State.signedLink(r, user, "/akun/kirim-uang/struk/" + row.getInt("id")));
            }
            results.put(row);
        }
        return State.ok(results).put("pages", pages(own.size()));
    }

    /** The receipt layout of one transfer: header, [label, value] rows with placeholders, footer. */
    static JSONObject receipt(State s, JSONObject user, Map<String, String> p) throws Exception {
        JSONObject t = s.find("sm_transfers", "id", p.getOrDefault("id", ""));
        if (t == null || !t.getString("username").equals(user.getString("username"))) return State.fail("Transaksi tidak ditemukan");
        JSONObject row = transferRow(s, t);
        JSONArray body = new JSONArray()
                .put(new JSONArray().put("Tanggal").put(row.getString("date")))
                .put(new JSONArray().put("Bank").put(row.getString("bank_name")));
        if (!row.getString("branch_city").isEmpty()) body.put(new JSONArray().put("Cabang").put(row.getString("branch_city")));
        body.put(new JSONArray().put("No. Rekening").put(row.getString("account_number")))
                .put(new JSONArray().put("Nama").put(row.getString("account_name")))
                .put(new JSONArray().put("Jumlah").put("{AMOUNT}"))
                .put(new JSONArray().put("Biaya").put("{FEE}"))
                .put(new JSONArray().put("Total").put("{TOTAL_AMOUNT}"))
                .put(new JSONArray().put("Status").put("DONE".equals(row.getString("status")) ? "SUKSES" : row.getString("status")));
        return State.ok(new JSONObject()
                .put("header", "BUKTI TRANSFER")
                .put("body", body)
                .put("footer", "Simpan struk ini sebagai bukti transfer yang sah."));
    }

    /** /akun/kirim-uang/struk/{id}: the receipt of a transfer as a one-page PDF (its history row's receipt link). */
    static void receiptPdf(State s, Request r, HttpExchange ex) throws Exception {
        JSONObject user = s.auth(r);
        JSONObject t = s.find("sm_transfers", "id", TransactionsApi.last(r.path));
        if (user == null || t == null || !t.getString("username").equals(user.getString("username"))) {
            ShopServer.send(ex, 404, "text/html", TransactionsApi.page("Transaksi tidak ditemukan"));
            return;
        }
        JSONObject layout = receipt(s, user, Map.of("id", String.valueOf(t.getInt("id")))).getJSONObject("results");
        List<String> lines = new ArrayList<>(List.of(layout.getString("header")));
        JSONArray body = layout.getJSONArray("body");
        for (int i = 0; i < body.length(); i++) {
            lines.add(body.getJSONArray(i).getString(0) + ": " + body.getJSONArray(i).getString(1)
                    .replace("{AMOUNT}", CheckoutApi.rp(t.getLong("amount"))).replace("{FEE}", CheckoutApi.rp(t.getLong("fee")))
                    .replace("{TOTAL_AMOUNT}", CheckoutApi.rp(t.getLong("amount") + t.getLong("fee"))));
        }
        lines.add(layout.getString("footer"));
        TransactionsApi.sendPdf(ex, lines.toArray(new String[0]));
    }

    // ==================== settings ====================

    /** action get: the section list with the user's values; action set: key, value, pin. */
    static JSONObject settings(State s, Request r, Map<String, String> p) throws Exception {
        JSONObject user = s.auth(r);
        if (user == null) return State.fail(State.NOT_SIGNED_IN);
        switch (p.getOrDefault("action", "")) {
            case "get":
                return State.ok(sectionsFor(s, user));
            case "set":
                // The forgot-PIN dialog asks for its verification code through this key.
                if ("request_pin_verification_code".equals(p.get("key"))) return CheckoutApi.requestPinVerificationCode(s, user);
                return saveSetting(s, user, p);
            default:
                return State.fail("Aksi tidak dikenal");
        }
    }

    static JSONObject userSettings(JSONObject user) throws Exception {
        if (!user.has("settings")) user.put("settings", new JSONObject());
        return user.getJSONObject("settings");
    }

    /** The stored section list with each item's defaultValue replaced by the user's own value. */
    static JSONArray sectionsFor(State s, JSONObject user) throws Exception {
        JSONArray sections = new JSONArray(s.list("settings_sections").toString());
        JSONObject values = userSettings(user);
        for (int i = 0; i < sections.length(); i++) {
            JSONObject category = sections.optJSONObject(i);
            if (category == null) continue;
            JSONArray items = category.getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                if (item.has("key") && values.has(item.getString("key"))) item.put("defaultValue", values.get(item.getString("key")));
            }
        }
        return sections;
    }

    static JSONObject findItem(State s, String key) throws Exception {
        JSONArray sections = s.list("settings_sections");
        for (int i = 0; i < sections.length(); i++) {
            JSONObject category = sections.optJSONObject(i);
            if (category == null) continue;
            JSONArray items = category.getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                if (!"url".equals(item.optString("type")) && key.equals(item.optString("key"))) return item;
            }
        }
        return null;
    }

    static Set<String> itemValues(JSONObject item) throws Exception {
        Set<String> values = new HashSet<>();
        JSONArray options = item.optJSONArray("items");
        for (int i = 0; options != null && i < options.length(); i++) values.add(options.getJSONObject(i).getString("value"));
        return values;
    }

    /** Checks the value against the item's type (and the PIN when the item asks for one), then stores it. */
    static JSONObject saveSetting(State s, JSONObject user, Map<String, String> p) throws Exception {
        JSONObject item = findItem(s, p.getOrDefault("key", ""));
        if (item == null) return State.fail("Pengaturan tidak ditemukan");
        if (!item.optBoolean("enable", true)) return State.fail("Pengaturan ini tidak dapat diubah");
        if (item.optBoolean("pinVerification") && !user.optString("pin").equals(p.getOrDefault("pin", ""))) {
            return State.fail("PIN transaksi salah");
        }
        String value = p.getOrDefault("value", "");
        Object stored;
        switch (item.getString("type")) {
            case "switch":
            case "checkbox":
                if (!value.equals("true") && !value.equals("false")) return State.fail("Nilai tidak valid");
                stored = Boolean.parseBoolean(value);
                break;
            case "list":
            case "dropDown":
                if (!itemValues(item).contains(value)) return State.fail("Pilihan tidak valid");
                stored = value;
                break;
            case "multiSelectList": {
                Set<String> allowed = itemValues(item);
                List<String> chosen = new ArrayList<>();
                for (String v : value.split(",")) {
                    if (v.trim().isEmpty()) continue;
                    if (!allowed.contains(v.trim())) return State.fail("Pilihan tidak valid");
                    chosen.add(v.trim());
                }
                stored = String.join(",", chosen);
                break;
            }
            case "editText":
                if (item.optInt("maxLength") > 0 && value.length() > item.optInt("maxLength")) {
                    return State.fail(item.getString("title") + " maksimal " + item.optInt("maxLength") + " karakter");
                }
                stored = value;
                break;
            default:
                return State.fail("Pengaturan tidak dapat diubah");
        }
        userSettings(user).put(item.getString("key"), stored);
        return State.ok(sectionsFor(s, user)).put("message", item.getString("title") + " disimpan");
    }

    // ==================== PIN and password pages ====================

    static String page(String title, String message, String form) {
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + title
                + "</title></head><body><h3>" + title + "</h3>" + (message.isEmpty() ? "" : "<p id=\"message\">" + message + "</p>")
                + form + "</body></html>";
    }

    static String field(String name, String label) {
        return "<p><label>" + label + "<br><input type=\"password\" name=\"" + name + "\"></label></p>";
    }

    /** The form changes the transaction PIN: the account password, the new PIN twice (4 to 6 digits). */
    static String pinTrxPage(Request r, JSONObject user) throws Exception {
        String title = "Ubah PIN Transaksi";
        if (user == null) return page(title, "Silakan masuk terlebih dahulu.", "");
        String message = "";
        if (r.query.containsKey("new_pin")) {
            if (!user.getString("password").equals(r.param("password"))) message = "Password salah.";
            else if (!r.param("new_pin").matches("\\d{4,6}")) message = "PIN harus 4 sampai 6 angka.";
            else if (!r.param("new_pin").equals(r.param("confirm_pin"))) message = "Konfirmasi PIN tidak sama.";
            else {
                user.put("pin", r.param("new_pin"));
                return page(title, "PIN transaksi berhasil diubah.", "");
            }
        }
        return page(title, message, "<form method=\"get\">" + field("password", "Password akun") + field("new_pin", "PIN baru")
                + field("confirm_pin", "Ulangi PIN baru") + "<p><button type=\"submit\">Simpan</button></p></form>");
    }

    /** The form changes the account password: the current one, the new one twice (at least 6 characters). */
    static String passwordPage(Request r, JSONObject user) throws Exception {
        String title = "Ubah Password";
        if (user == null) return page(title, "Silakan masuk terlebih dahulu.", "");
        String message = "";
        if (r.query.containsKey("new_password")) {
            if (!user.getString("password").equals(r.param("old_password"))) message = "Password lama salah.";
            else if (r.param("new_password").length() < 6) message = "Password baru minimal 6 karakter.";
            else if (!r.param("new_password").equals(r.param("confirm_password"))) message = "Konfirmasi password tidak sama.";
            else {
                user.put("password", r.param("new_password"));
                return page(title, "Password berhasil diubah.", "");
            }
        }
        return page(title, message, "<form method=\"get\">" + field("old_password", "Password lama") + field("new_password", "Password baru")
                + field("confirm_password", "Ulangi password baru") + "<p><button type=\"submit\">Simpan</button></p></form>");
    }

    /** otp email|sms|none, login_notify 1|0, password_verify yes|no. */
    static JSONObject updateSecurity(State s, Request r) throws Exception {
        JSONObject user = s.auth(r);
        if (user == null) return State.fail(State.NOT_SIGNED_IN);
        String otp = r.param("otp");
        if (!Arrays.asList("email", "sms", "none").contains(otp)) return State.fail("Metode OTP tidak valid");
        if (!Arrays.asList("1", "0").contains(r.param("login_notify"))) return State.fail("Notifikasi login tidak valid");
        if (!Arrays.asList("yes", "no").contains(r.param("password_verify"))) return State.fail("Verifikasi transaksi tidak valid");
        user.put("otp_method", otp)
                .put("otp", !"none".equals(otp))
                .put("login_notify", "1".equals(r.param("login_notify")))
                .put("order_verify_password", "yes".equals(r.param("password_verify")));
        return new JSONObject().put("success", true).put("message", "Pengaturan keamanan disimpan");
    }
}
