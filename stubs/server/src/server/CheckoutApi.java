/*
 * register wires each endpoint key to a static handler that closes over the server's one State, so
 * every handler reads and changes the same lists, and user balances, in place. Each handler first
 * checks sign-in with auth, then answers through State.ok or State.fail; refused answers success
 * true with status false. order prices the voucher times quantity, or the open bill plus the admin
 * fee, then subtracts a coupon discount that never exceeds that amount and adds a per-kilogram
 * courier cost. It debits the balance only for balance payments before storing the transaction.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Checkout endpoints of the stand-in server: coupons, shipping costs and regions for the checkout
 * sheet, the customer check, placing an order (PIN, coupon, shipping, payment and balance checks;
 * makes a transaction and debits the balance), the transaction details that the checkout polls and
 * the transaction screen reads, the purchase of a product choice, and the forgot-PIN code.
 *
 * A transaction is kept in data.json's top-level "transactions" in the form that transaction_details
 * returns (see {@link #details}), plus three fields of the server's own: "username" (its owner),
 * "status_code" (ok = success, ip = in process, wp = waiting for payment, cl = cancelled) and
 * "timestamp" (unix seconds).
 */
public class CheckoutApi {
    private static final Random random = new Random();
    private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "Mei", "Jun", "Jul", "Agu", "Sep", "Okt", "Nov", "Des"};
    /** username → the last forgot-PIN verification code sent */
    public static final Map<String, String> pinCodes = new HashMap<>();

    static void register(ShopServer server) {
        State s = server.state;
        server.getKey("coupon", (r, p) -> coupons(s, r, p));
        server.getKey("shipping_costs", (r, p) -> shippingCosts(s, r, p));
        server.getKey("regional", (r, p) -> State.ok(s.list("regional")));
        // The configured checkers answer under config.checker_request_name (default customer_info);
        // the checkout's own fallback check answers under customer_id.
        server.getKey("customer_info", (r, p) -> check(s, r, p));
        server.getKey("customer_id", (r, p) -> check(s, r, p));
        server.getKey("transaction_details", (r, p) -> transactionDetails(s, r, p));
        server.api("order", r -> order(s, r));
        server.api("product_choice_order", r -> productChoiceOrder(s, r));
    }

    // ==================== coupons ====================

    /** The coupons for one order: each one is enabled when it applies to the product and amount. */
    static JSONObject coupons(State s, Request r, Map<String, String> p) throws Exception {
        if (s.auth(r) == null) return State.fail(State.NOT_SIGNED_IN);
        JSONObject voucher = s.find("vouchers", "id", p.getOrDefault("voucher_id", ""));
        if (voucher == null) return State.fail("Produk tidak ditemukan");
        long amount = voucher.getLong("price") * Math.max(1, toInt(p.get("quantity"), 1));
        JSONArray results = new JSONArray();
        JSONArray coupons = s.list("coupons");
        for (int i = 0; i < coupons.length(); i++) {
            JSONObject c = coupons.getJSONObject(i);
            if (!forProduct(c, voucher.getString("product_id"))) continue;
            results.put(new JSONObject()
                    .put("code", c.getString("code"))
                    .put("ref_id", c.getString("ref_id"))
                    .put("name", c.getString("name"))
                    .put("description", c.getString("description"))
                    .put("enabled", amount >= c.optLong("min_amount")));
        }
        return State.ok(results);
    }

    static boolean forProduct(JSONObject coupon, String productId) throws Exception {
        JSONArray products = coupon.optJSONArray("products");
        if (products == null || products.length() == 0) return true;
        for (int i = 0; i < products.length(); i++) {
            if (products.getString(i).equals(productId)) return true;
        }
        return false;
    }

    static long discount(JSONObject coupon, long amount) {
        long discount = coupon.optLong("discount");
        if (coupon.optInt("percent") > 0) {
            discount = amount * coupon.optInt("percent") / 100;
            if (coupon.optLong("max_discount") > 0) discount = Math.min(discount, coupon.optLong("max_discount"));
        }
        return Math.min(discount, amount);
    }

    // ==================== regions and shipping ====================

    /** {province, city} of a province id and a city id of the regional list, or null. */
    static JSONObject[] region(State s, String provinceId, String cityId) throws Exception {
        JSONObject province = s.find("regional", "id", provinceId);
        if (province == null) return null;
        JSONArray cities = province.getJSONArray("cities");
        for (int i = 0; i < cities.length(); i++) {
            if (String.valueOf(cities.getJSONObject(i).get("id")).equals(cityId)) {
                return new JSONObject[]{province, cities.getJSONObject(i)};
            }
        }
        return null;
    }

    /** Where a shipped voucher leaves from: the region whose city name its shipping_from names. */
    static JSONObject[] origin(State s, JSONObject voucher) throws Exception {
        String from = voucher.optString("shipping_from").toLowerCase(Locale.ROOT);
        JSONArray provinces = s.list("regional");
        for (int i = 0; i < provinces.length(); i++) {
            JSONArray cities = provinces.getJSONObject(i).getJSONArray("cities");
            for (int j = 0; j < cities.length(); j++) {
                String name = cities.getJSONObject(j).getString("name").toLowerCase(Locale.ROOT);
                if (!from.isEmpty() && (from.contains(name) || name.contains(from))) {
                    return new JSONObject[]{provinces.getJSONObject(i), cities.getJSONObject(j)};
                }
            }
        }
        return null;
    }

    /** The cost of one courier: per started kilogram, cheaper inside the origin's province. */
    static long shippingCost(JSONObject courier, JSONObject voucher, int quantity, boolean local) {
        long grams = (long) voucher.optInt("weight") * quantity;
        long kilos = Math.max(1, (grams + 999) / 1000);
        return kilos * courier.optLong(local ? "per_kg_local" : "per_kg");
    }

    static JSONObject shippingCosts(State s, Request r, Map<String, String> p) throws Exception {
        if (s.auth(r) == null) return State.fail(State.NOT_SIGNED_IN);
        JSONObject voucher = s.find("vouchers", "id", p.getOrDefault("voucher_id", ""));
        if (voucher == null) return State.fail("Produk tidak ditemukan");
        if (voucher.optInt("kind") == 0) return State.fail("Produk ini tidak dikirim");
        JSONObject[] to = region(s, p.getOrDefault("province_id", ""), p.getOrDefault("city_id", ""));
        if (to == null) return State.fail("Kota tujuan tidak dikenal");
        if (!p.getOrDefault("postal_code", "").matches("\\d{5}")) return State.fail("Kode pos tidak valid");
        JSONObject[] from = origin(s, voucher);
        boolean local = from != null && from[0].get("id").equals(to[0].get("id"));
        int quantity = Math.max(1, toInt(p.get("quantity"), 1));
        long amount = voucher.getLong("price") * quantity;
        JSONArray results = new JSONArray();
        JSONArray couriers = s.list("couriers");
        for (int i = 0; i < couriers.length(); i++) {
            JSONObject c = couriers.getJSONObject(i);
            long cost = shippingCost(c, voucher, quantity, local);
            results.put(new JSONObject()
                    .put("id", c.getString("id"))
                    .put("name", c.getString("name"))
                    .put("cost", cost)
                    .put("cost_str", rp(cost))
                    .put("etd", c.getString(local ? "etd_local" : "etd"))
                    .put("payment_amount", amount + cost)
                    .put("payment_amount_str", rp(amount + cost)));
        }
        return State.ok(results);
    }

    // ==================== customer check ====================

    /**
     * action=check: looks the customer id up among the "customers" of the checker named by id.
     * A known customer answers with label/value rows, an unknown one with a text.
     */
    static JSONObject check(State s, Request r, Map<String, String> p) throws Exception {
        if (s.auth(r) == null) return State.fail(State.NOT_SIGNED_IN);
        if (!"check".equals(p.get("action"))) return State.fail("Aksi tidak dikenal");
        String type = p.getOrDefault("id", "");
        String customerId = p.getOrDefault("customer_id", "").trim();
        if (type.isEmpty()) return State.fail("Cek pelanggan tidak tersedia");
        if (customerId.isEmpty()) customerId = p.getOrDefault("phone_number", "").trim();
        JSONObject customer = customer(s, type, customerId);
        if (customer == null) {
            return new JSONObject().put("success", true).put("result", "<b>Pelanggan tidak ditemukan</b>");
        }
        return State.ok(new JSONArray()
                .put(new JSONArray().put("Nama").put(customer.getString("name")))
                .put(new JSONArray().put("ID Pelanggan").put(customer.getString("id")))
                .put(new JSONArray().put("Tarif/Daya").put(customer.optString("segment"))));
    }

    static JSONArray billingDetails(JSONObject customer) throws Exception {
        return new JSONArray()
                .put(new JSONArray().put("Nama").put(customer.getString("name")))
                .put(new JSONArray().put("ID Pelanggan").put(customer.getString("id")))
                .put(new JSONArray().put("Tarif/Daya").put(customer.optString("segment")))
                .put(new JSONArray().put("Periode").put(customer.optString("period")))
                .put(new JSONArray().put("Tagihan").put(customer.optLong("bill") > 0 ? rp(customer.getLong("bill")) : "Lunas"));
    }

    static JSONObject customer(State s, String type, String id) throws Exception {
        JSONArray customers = s.list("customers");
        for (int i = 0; i < customers.length(); i++) {
            JSONObject c = customers.getJSONObject(i);
            if (c.getString("type").equals(type) && c.getString("id").equals(id)) return c;
        }
        return null;
    }

    // ==================== order ====================

    /** A handled order that was not accepted: the checkout shows the message. */
    static JSONObject refused(String message) throws Exception {
        return new JSONObject().put("success", true).put("status", false).put("message", message);
    }

    static JSONObject order(State s, Request r) throws Exception {
        JSONObject user = s.auth(r);
        if (user == null) return State.fail(State.NOT_SIGNED_IN);
        JSONObject voucher = s.find("vouchers", "id", r.param("voucher_id"));
        if (voucher == null) return State.fail("Produk tidak ditemukan");
        if (voucher.optInt("status", 1) != 1) return refused("Produk sedang tidak tersedia");
        JSONObject product = s.find("products", "id", voucher.getString("product_id"));
        JSONObject labels = product != null ? product.optJSONObject("labels") : null;

        int quantity = toInt(r.param("quantity"), 1);
        if (quantity < voucher.optInt("min_quantity", 1) || quantity > voucher.optInt("max_quantity", 1)) {
            return refused("Jumlah pembelian tidak valid");
        }
        String customerId = r.param("id_plgn").trim();
        String phone = r.param("phone").trim();
        if (voucher.optInt("kind") == 0) {
            if (labels != null && labels.has("customer_id") && customerId.isEmpty()) {
                return refused(labels.getString("customer_id") + " tidak boleh kosong");
            }
            if (product != null && product.optBoolean("use_phone_number") && phone.isEmpty()) {
                return refused("Nomor HP tidak boleh kosong");
            }
        }
        // The PIN is checked where the app asks for one and sends it.
        if (r.has("pin") && !r.param("pin").equals(user.optString("pin"))) return refused("PIN transaksi salah");

        long amount = voucher.getLong("price") * quantity;

        // A bill check ("inquiry": "bill") and the bill payment ("bill": true) need a known customer;
        // the payment's price is the open bill plus the voucher's admin fee.
        String inquiry = voucher.optString("inquiry");
        JSONObject billed = null;
        if ("bill".equals(inquiry) || voucher.optBoolean("bill")) {
            billed = customer(s, voucher.optString("customer_type"), customerId);
            if (billed == null) return refused("ID pelanggan tidak ditemukan");
            if (voucher.optBoolean("bill")) {
                if (billed.optLong("bill") <= 0) return refused("Tagihan sudah lunas");
                amount = billed.getLong("bill") + voucher.optLong("admin");
            }
        }

        long discount = 0;
        String couponCode = r.param("coupon_code").trim();
        if (!couponCode.isEmpty()) {
            JSONObject coupon = null;
            JSONArray coupons = s.list("coupons");
            for (int i = 0; i < coupons.length(); i++) {
                if (coupons.getJSONObject(i).getString("code").equalsIgnoreCase(couponCode)) coupon = coupons.getJSONObject(i);
            }
            if (coupon == null) return refused("Kode kupon tidak valid");
            if (!forProduct(coupon, voucher.getString("product_id")) || amount < coupon.optLong("min_amount")) {
                return refused("Kupon " + coupon.getString("code") + " tidak dapat dipakai untuk pesanan ini");
            }
            discount = discount(coupon, amount);
        }

        Object shipping = false;
        long shippingCost = 0;
        if (voucher.optInt("kind") != 0) {
            JSONObject[] to = region(s, r.param("shipping[province_id]"), r.param("shipping[city_id]"));
            if (to == null || r.param("shipping[name]").trim().isEmpty() || r.param("shipping[address]").trim().isEmpty()
                    || !r.param("shipping[postal_code]").matches("\\d{5}")) {
                return refused("Alamat pengiriman tidak lengkap");
            }
            JSONObject courier = s.find("couriers", "id", r.param("shipping[courier_id]"));
            if (courier == null) return refused("Pilih kurir pengiriman");
            JSONObject[] from = origin(s, voucher);
            boolean local = from != null && from[0].get("id").equals(to[0].get("id"));
            shippingCost = shippingCost(courier, voucher, quantity, local);
            shipping = new JSONObject()
                    .put("from", from == null ? new JSONObject().put("province_id", 0).put("province", "").put("city_id", 0).put("city", voucher.optString("shipping_from"))
                            : new JSONObject().put("province_id", from[0].getInt("id")).put("province", from[0].getString("name"))
                            .put("city_id", from[1].getInt("id")).put("city", from[1].getString("name")))
                    .put("to", new JSONObject()
                            .put("name", r.param("shipping[name]").trim())
                            .put("phone", r.param("shipping[phone]").trim())
                            .put("province_id", to[0].getInt("id")).put("province", to[0].getString("name"))
                            .put("city_id", to[1].getInt("id")).put("city", to[1].getString("name"))
                            .put("postal_code", r.param("shipping[postal_code]"))
                            .put("address", r.param("shipping[address]").trim()))
                    .put("courier", new JSONObject()
                            .put("id", courier.getString("id"))
                            .put("name", courier.getString("name"))
                            .put("cost", rp(shippingCost))
                            .put("etd", courier.getString(local ? "etd_local" : "etd")))
                    .put("awb_number", "")
                    .put("delivery_status", "menunggu_pengiriman");
        }

        long total = amount - discount + shippingCost;

        String paymentId = r.param("payment").isEmpty() ? "balance" : r.param("payment");
        JSONObject payment = s.find("payments", "id", paymentId);
        if (payment == null || payment.optBoolean("disabled")) return refused("Metode pembayaran tidak tersedia");
        boolean byBalance = "balance".equals(paymentId);
        if (byBalance) {
            if (user.getLong("balance") < total) return refused("Saldo kamu tidak mencukupi untuk pesanan ini");
            user.put("balance", user.getLong("balance") - total);
        }

        JSONObject trx = newTransaction(s, user, voucher, product, quantity, total, payment);
        trx.put("customer_id", customerId)
                .put("phone", phone)
                .put("original_amount", rp(amount))
                .put("shipping", shipping)
                .put("discount", discount)
                .put("coupon_code", couponCode)
                .put("sms_notification", r.param("sms_notification"));
        if (byBalance) {
            if ("choices".equals(inquiry)) {
                trx.put("is_inquiry_product", true).put("product_choices", productChoices(r, voucher));
            } else if ("bill".equals(inquiry)) {
                trx.put("is_ppob_cek", true).put("billing_details", billingDetails(billed));
                JSONObject pay = s.find("vouchers", "id", voucher.opt("pay_voucher"));
                if (pay != null && billed.optLong("bill") > 0) {
                    trx.put("ppob_product", new JSONObject(pay.toString()).put("price", billed.getLong("bill") + pay.optLong("admin")));
                }
            } else if (billed != null) {
                billed.put("bill", 0);
            }
            setStatus(trx, "ok");
            if (voucher.optInt("kind") == 0 && inquiry.isEmpty()) trx.put("sn", serial(voucher));
        } else {
            setStatus(trx, "wp");
            trx.put("expired_time", date(System.currentTimeMillis() + 24L * 3600 * 1000));
            if (payment.has("bank_account")) trx.put("bank_account", payment.getJSONObject("bank_account"));
        }
        s.list("transactions").put(trx);
        return new JSONObject().put("success", true).put("status", true)
                .put("results", new JSONObject().put("id", trx.getInt("id")));
    }

    static JSONObject newTransaction(State s, JSONObject user, JSONObject voucher, JSONObject product, int quantity,
                                     long total, JSONObject payment) throws Exception {
        return new JSONObject()
                .put("id", s.nextId("transactions"))
                .put("username", user.getString("username"))
                .put("timestamp", System.currentTimeMillis() / 1000)
                .put("date", date(System.currentTimeMillis()))
                .put("product", new JSONObject().put("id", voucher.getString("product_id"))
                        .put("name", product != null ? product.getString("name") : voucher.getString("product_id")))
                .put("provider", new JSONObject().put("id", voucher.getInt("provider_id")).put("name", voucher.getString("provider_name")))
                .put("voucher", new JSONObject().put("id", voucher.getInt("id")).put("name", voucher.getString("name")))
                .put("image", voucher.optString("image"))
                .put("weight", String.valueOf(voucher.optInt("weight") * quantity))
                .put("customer_id", "")
                .put("phone", "")
                .put("quantity", quantity)
                .put("price", total)
                .put("income", 0)
                .put("original_amount", rp(total))
                .put("price_str", rp(total))
                .put("payment", new JSONObject().put("id", payment.getString("id")).put("name", payment.getString("name")).put("logo", ""))
                .put("sn", "")
                .put("expired_time", "")
                .put("is_refund", false)
                .put("is_expired", false)
                .put("shipping", false);
    }

    /** Sets status_code and the status text and flags that go with it. */
    static void setStatus(JSONObject trx, String code) throws Exception {
        trx.put("status_code", code)
                .put("status", "ok".equals(code) ? "Sukses" : "ip".equals(code) ? "Diproses"
                        : "wp".equals(code) ? "Menunggu Pembayaran" : "Dibatalkan")
                .put("is_success", "ok".equals(code))
                .put("is_in_process", "ip".equals(code))
                .put("is_waiting_payment", "wp".equals(code))
                .put("is_cancel", "cl".equals(code));
    }

    static String serial(JSONObject voucher) {
        StringBuilder sn = new StringBuilder();
        int digits = "pln".equals(voucher.optString("product_id")) ? 20 : 16;
        for (int i = 0; i < digits; i++) {
            if ("pln".equals(voucher.optString("product_id")) && i > 0 && i % 4 == 0) sn.append('-');
            sn.append(random.nextInt(10));
        }
        return sn.toString();
    }

    // ==================== product choices ====================

    /** The choices offered by an inquiry voucher ("inquiry": "choices", "choices": [...]). */
    static JSONObject productChoices(Request r, JSONObject voucher) throws Exception {
        JSONArray items = new JSONArray();
        JSONArray choices = voucher.optJSONArray("choices");
        for (int i = 0; choices != null && i < choices.length(); i++) {
            JSONObject c = choices.getJSONObject(i);
            items.put(new JSONObject().put("id", c.getString("id")).put("name", c.getString("name"))
                    .put("description", c.optString("description")).put("price", rp(c.getLong("price"))));
        }
        return new JSONObject()
                .put("title", voucher.getString("name"))
                .put("message", "Pilih salah satu produk di bawah ini.")
                .put("items", items)
                .put("button", new JSONObject().put("order_negative", "Batal").put("order_positive", "Beli"))
                .put("url", r.baseUrl + "/api/v2/product_choice_order");
    }

    /**
     * The purchase of one choice of an inquiry transaction (transaction_id, id): checks and debits
     * the balance and answers with the new transaction's id.
     */
    static JSONObject productChoiceOrder(State s, Request r) throws Exception {
        JSONObject user = s.auth(r);
        if (user == null) return State.fail(State.NOT_SIGNED_IN);
        JSONObject inquiry = s.find("transactions", "id", r.param("transaction_id"));
        if (inquiry == null || !inquiry.getString("username").equals(user.getString("username"))
                || !inquiry.has("product_choices")) {
            return State.fail("Transaksi tidak ditemukan");
        }
        JSONObject voucher = s.find("vouchers", "id", inquiry.getJSONObject("voucher").get("id"));
        JSONObject choice = null;
        JSONArray choices = voucher != null ? voucher.optJSONArray("choices") : null;
        for (int i = 0; choices != null && i < choices.length(); i++) {
            if (choices.getJSONObject(i).getString("id").equals(r.param("id"))) choice = choices.getJSONObject(i);
        }
        if (choice == null) return State.fail("Pilihan produk tidak ditemukan");
        long price = choice.getLong("price");
        if (user.getLong("balance") < price) return State.fail("Saldo kamu tidak mencukupi");
        user.put("balance", user.getLong("balance") - price);

        JSONObject balance = s.find("payments", "id", "balance");
        JSONObject product = s.find("products", "id", voucher.getString("product_id"));
        JSONObject trx = newTransaction(s, user, voucher, product, 1, price,
                balance != null ? balance : new JSONObject().put("id", "balance").put("name", "Saldo"));
        trx.getJSONObject("voucher").put("name", choice.getString("name"));
        trx.put("customer_id", inquiry.optString("customer_id")).put("phone", inquiry.optString("phone"))
                .put("sn", serial(voucher));
        setStatus(trx, "ok");
        s.list("transactions").put(trx);
        inquiry.remove("product_choices");
        return new JSONObject().put("success", true).put("transaction_id", trx.getInt("id"));
    }

    // ==================== transaction details ====================

    /** One transaction of the signed-in user, as the checkout's poll and the transaction screen read it. */
    static JSONObject transactionDetails(State s, Request r, Map<String, String> p) throws Exception {
        JSONObject user = s.auth(r);
        if (user == null) return State.fail(State.NOT_SIGNED_IN);
        JSONObject trx = s.find("transactions", "id", p.getOrDefault("id", ""));
        if (trx == null || !trx.getString("username").equals(user.getString("username"))) {
            return State.fail("Transaksi tidak ditemukan");
        }
        JSONObject results = details(trx);
        if (!"1".equals(p.get("product_choices_support"))) results.remove("product_choices");
        // the receipt of a successful transaction can be downloaded as a PDF (a link that signs itself in)
        if ("ok".equals(trx.optString("status_code"))) {
            results.put("pdf_url", State.signedLink(r, user, "/akun/riwayat-transaksi/pdf/" + trx.getInt("id")));
        }
        return State.ok(results);
    }

    /** The reply form of a stored transaction: everything but the server's own fields. */
    public static JSONObject details(JSONObject trx) throws Exception {
        JSONObject results = new JSONObject(trx.toString());
        results.remove("username");
        results.remove("status_code");
        results.remove("timestamp");
        return results;
    }

    // ==================== forgot PIN ====================

    /**
     * The reply of settings action=set key=request_pin_verification_code: sends (here: prints) a
     * verification code to the user's email. Answers the settings key's {success, message}.
     */
    public static JSONObject requestPinVerificationCode(State s, JSONObject user) throws Exception {
        if (user == null) return State.fail(State.NOT_SIGNED_IN);
        String email = user.optString("email");
        if (email.isEmpty()) return State.fail("Akun kamu belum memiliki email");
        String code = String.format("%06d", random.nextInt(1000000));
        pinCodes.put(user.getString("username"), code);
        System.out.println("PIN verification code for " + user.getString("username") + ": " + code);
        int at = email.indexOf('@');
        String masked = at > 1 ? email.charAt(0) + "***" + email.substring(at) : email;
        return new JSONObject().put("success", true)
                .put("message", "Kode verifikasi telah dikirim ke email " + masked + ".");
    }

    // ==================== helpers ====================

    static int toInt(String value, int def) {
        try {
            return value == null || value.trim().isEmpty() ? def : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Rupiah as the app shows it: "Rp11.500". */
    static String rp(long amount) {
        String digits = String.valueOf(Math.abs(amount));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0) out.append('.');
            out.append(digits.charAt(i));
        }
        return (amount < 0 ? "-Rp" : "Rp") + out;
    }

    static String date(long millis) {
        Date d = new Date(millis);
        String day = new SimpleDateFormat("dd", Locale.ROOT).format(d);
        int month = Integer.parseInt(new SimpleDateFormat("M", Locale.ROOT).format(d));
        return day + " " + MONTHS[month - 1] + " " + new SimpleDateFormat("yyyy HH:mm", Locale.ROOT).format(d);
    }
}
