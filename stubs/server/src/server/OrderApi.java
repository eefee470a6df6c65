package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * Order endpoints of the stand-in server: a product's vouchers and the phone-number validators for
 * the order screen, vouchers by id for the home sections, favourites and the "view more" list, and
 * a voucher's details with its reviews and sales for the product details screen.
 *
 * Vouchers live in data.json's top-level "vouchers" (the fields Voucher.fromJson reads, plus the
 * server's own "images", "shipping_from" and "description"); reviews in "voucher_reviews"
 * ({voucher_id, username ("" for a guest), name, phone, message, date}); sales are the successful
 * transactions of the voucher in "transactions".
 */
public class OrderApi {
    static final int PAGE_SIZE = 10;

    static void register(ShopServer server) {
        State s = server.state;
        server.getKey("vouchers", (r, p) -> vouchers(s, p));
        server.getKey("validators", (r, p) -> State.ok(s.list("validators")));
        server.getKey("vouchers_by_id", (r, p) -> vouchersById(s, p));
        server.getKey("product_details", (r, p) -> productDetails(s, p));
        server.getKey("voucher_reviews", (r, p) -> voucherReviews(s, p));
        server.getKey("voucher_transactions", (r, p) -> voucherTransactions(s, p));
    }

    /** The vouchers of one product (requests[vouchers][product]), or of every product without it. */
    static JSONObject vouchers(State s, Map<String, String> p) throws Exception {
        String product = p.getOrDefault("product", "");
        if (!product.isEmpty() && s.find("products", "id", product) == null) {
            return State.fail("Produk tidak ditemukan");
        }
        JSONArray results = new JSONArray();
        JSONArray all = s.list("vouchers");
        for (int i = 0; i < all.length(); i++) {
            JSONObject v = all.getJSONObject(i);
            if (product.isEmpty() || v.getString("product_id").equals(product)) results.put(v);
        }
        return State.ok(results);
    }

    /** The vouchers of a comma list of ids (",5,9,12"), in the order asked; unknown ids are skipped. */
    static JSONObject vouchersById(State s, Map<String, String> p) throws Exception {
        JSONArray results = new JSONArray();
        for (String id : p.getOrDefault("id", "").split(",")) {
            if (id.trim().isEmpty()) continue;
            JSONObject v = s.find("vouchers", "id", id.trim());
            if (v != null) results.put(v);
        }
        return State.ok(results);
    }

    static JSONObject productDetails(State s, Map<String, String> p) throws Exception {
        JSONObject v = s.find("vouchers", "id", p.getOrDefault("id", ""));
        if (v == null) return State.fail("Produk tidak ditemukan");
        JSONObject details = new JSONObject(v.toString());
        details.put("images", v.optJSONArray("images") == null ? new JSONArray() : v.getJSONArray("images"));
        details.put("shipping_from", v.optString("shipping_from"));
        details.put("description", v.optString("description"));
        details.put("total_transactions", sales(s, v.getInt("id")).length());
        details.put("total_reviews", reviews(s, v.getInt("id")).length());
        return State.ok(details);
    }

    static JSONObject voucherReviews(State s, Map<String, String> p) throws Exception {
        int id = toInt(p.get("id"));
        if (s.find("vouchers", "id", id) == null) return State.fail("Produk tidak ditemukan");
        JSONArray all = reviews(s, id);
        JSONArray results = new JSONArray();
        int page = Math.max(1, toInt(p.get("page")));
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.length(), page * PAGE_SIZE); i++) {
            JSONObject review = all.getJSONObject(i);
            results.put(new JSONObject()
                    .put("is_user", !review.optString("username").isEmpty())
                    .put("name", review.getString("name"))
                    .put("phone", mask(review.optString("phone")))
                    .put("message", review.getString("message"))
                    .put("date", review.getString("date")));
        }
        return State.ok(results).put("pages", pages(all.length()));
    }

    static JSONObject voucherTransactions(State s, Map<String, String> p) throws Exception {
        int id = toInt(p.get("id"));
        if (s.find("vouchers", "id", id) == null) return State.fail("Produk tidak ditemukan");
        JSONArray all = sales(s, id);
        JSONArray results = new JSONArray();
        int page = Math.max(1, toInt(p.get("page")));
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.length(), page * PAGE_SIZE); i++) {
            JSONObject trx = all.getJSONObject(i);
            JSONObject user = trx.optString("username").isEmpty() ? null : s.user(trx.getString("username"));
            results.put(new JSONObject()
                    .put("is_user", user != null)
                    .put("name", user != null ? user.getString("name") : "")
                    .put("phone", mask(trx.optString("phone")))
                    .put("customer_id", mask(trx.optString("customer_id")))
                    .put("date", trx.optString("date")));
        }
        return State.ok(results).put("pages", pages(all.length()));
    }

    /** The voucher's reviews, newest first. */
    static JSONArray reviews(State s, int voucherId) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray all = s.list("voucher_reviews");
        for (int i = all.length() - 1; i >= 0; i--) {
            if (all.getJSONObject(i).optInt("voucher_id") == voucherId) out.put(all.getJSONObject(i));
        }
        return out;
    }

    /** The voucher's successful transactions, newest first. */
    static JSONArray sales(State s, int voucherId) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray all = s.list("transactions");
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject trx = all.getJSONObject(i);
            JSONObject voucher = trx.optJSONObject("voucher");
            if (voucher != null && voucher.optInt("id") == voucherId && "ok".equals(trx.optString("status_code"))) {
                out.put(trx);
            }
        }
        return out;
    }

    static int pages(int count) {
        return (count + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    /** Hides the middle of a number shown to other buyers: "081234567890" gives "0812****7890". */
    static String mask(String number) {
        if (number.length() < 8) return number;
        return number.substring(0, 4) + "****" + number.substring(number.length() - 4);
    }

    static int toInt(String value) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
