package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Home endpoints of the stand-in server: the keys of the batched get that build the home screen
 * (main_page, products, the top and bottom menus, config) and refresh the signed-in account
 * (account, toolbar, toolbar_button, navigation_menu, popup, privacy_policy, payments,
 * unread_notification_count), and the pictures that its data names (placeholders, one per kind).
 */
public class HomeApi {
    static void register(ShopServer server) {
        State s = server.state;
        server.getKey("main_page", (r, p) -> State.ok(onServer(s.list("main_page"), r.baseUrl)));
        server.getKey("products", (r, p) -> State.ok(onServer(s.list("products"), r.baseUrl)));
        server.getKey("top_menu", (r, p) -> configured(s, "top_menu"));
        server.getKey("top_menu_v5", (r, p) -> configured(s, "top_menu_v5"));
        server.getKey("bottom_menu", (r, p) -> configured(s, "bottom_menu"));
        server.getKey("config", (r, p) -> State.ok(s.db.has("config") ? s.db.getJSONObject("config") : new JSONObject()));
        server.getKey("navigation_menu", (r, p) -> State.ok(s.list("navigation_menu")).put("override", false));
        server.getKey("privacy_policy", (r, p) -> privacyPolicy(s));
        server.getKey("account", (r, p) -> account(s, r));
        server.getKey("toolbar", (r, p) -> toolbar(s, r));
        server.getKey("toolbar_button", (r, p) -> State.ok(s.db.has("toolbar_button") ? s.db.getJSONObject("toolbar_button") : new JSONObject()));
        server.getKey("popup", (r, p) -> popup(s, r));
        server.getKey("payments", (r, p) -> payments(s, r));
        server.getKey("unread_notification_count", (r, p) -> unreadNotifications(s, r));
        server.page("/testimonial", (r, ex) -> ShopServer.send(ex, 200, "text/html", testimonialPage(s)));
        server.page("/akun/contact-us", (r, ex) -> ShopServer.send(ex, 200, "text/html", contactPage(s)));
        server.page("/assets/", (r, ex) -> image(s, r, ex));
    }

    /** Where the placeholder images are kept: one plain PNG for each kind of picture. */
    static final String IMAGES = "stubs/server/images/";

    /**
     * The pictures that the data names: banners (/assets/banners/*), vouchers (/assets/vouchers/*)
     * and products (/assets/{product id}.png), each kind served from its own placeholder file.
     */
    static void image(State s, Request r, HttpExchange ex) throws Exception {
        String path = r.path;
        String kind = null;
        if (path.matches("/assets/banners/[^/]+\\.png")) {
            kind = "banner";
        } else if (path.matches("/assets/vouchers/[^/]+\\.png")) {
            kind = "voucher";
        } else if (path.matches("/assets/[^/]+\\.png") && s.find("products", "id", path.substring(8, path.length() - 4)) != null) {
            kind = "product";
        }
        if (kind == null) {
            ShopServer.send(ex, 404, "text/html", html("Gambar tidak ditemukan", ""));
            return;
        }
        ShopServer.send(ex, 200, "image/png", Files.readAllBytes(Paths.get(IMAGES + kind + ".png")));
    }

    /**
     * A copy of a list whose root-relative "image" and "icon" paths name this server, as the app
     * loads those pictures as they come.
     */
    static JSONArray onServer(JSONArray list, String base) throws Exception {
        JSONArray copy = new JSONArray(list.toString());
        absolute(copy, base);
        return copy;
    }

    private static void absolute(Object node, String base) throws Exception {
        if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) absolute(((JSONArray) node).get(i), base);
        } else if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            for (String key : o.keySet()) {
                Object value = o.get(key);
                if ((key.equals("image") || key.equals("icon")) && value instanceof String && ((String) value).startsWith("/")) {
                    o.put(key, base + value);
                } else {
                    absolute(value, base);
                }
            }
        }
    }

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>"
                + "<h3>" + esc(title) + "</h3>" + body + "</body></html>";
    }

    /** The published testimonials (state "testimonials"), newest first. */
    static String testimonialPage(State s) throws Exception {
        StringBuilder body = new StringBuilder();
        JSONArray all = s.list("testimonials");
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject t = all.getJSONObject(i);
            if (!t.optBoolean("is_published", true)) continue;
            body.append("<div class=\"testimonial\"><b>").append(esc(t.optString("name"))).append("</b> <small>")
                    .append(esc(t.optString("date"))).append("</small><p>").append(esc(t.optString("message"))).append("</p></div>");
        }
        if (body.length() == 0) body.append("<p>Belum ada testimoni.</p>");
        return html("Testimoni", body.toString());
    }

    /** The shop's contacts (state "contact": label to value). */
    static String contactPage(State s) throws Exception {
        StringBuilder body = new StringBuilder("<ul>");
        JSONObject contact = s.db.has("contact") ? s.db.getJSONObject("contact") : new JSONObject();
        for (String key : contact.keySet()) {
            body.append("<li>").append(esc(key)).append(": ").append(esc(contact.getString(key))).append("</li>");
        }
        return html("Hubungi Kami", body.append("</ul>").toString());
    }

    /** A menu the shop has set up (a top-level object of the state), or success:false when it has none. */
    static JSONObject configured(State s, String key) throws Exception {
        if (!s.db.has(key) || s.db.isNull(key)) return State.fail("Menu belum diatur");
        return State.ok(s.db.getJSONObject(key));
    }

    static JSONObject privacyPolicy(State s) throws Exception {
        return new JSONObject().put("success", true).put("content", s.db.optString("privacy_policy", ""));
    }

    static String rupiah(long amount) {
        return "Rp" + NumberFormat.getNumberInstance(new Locale("in", "ID")).format(amount);
    }

    static JSONObject account(State s, Request r) throws Exception {
        JSONObject user = s.auth(r);
        if (user == null) return State.fail(State.NOT_SIGNED_IN);
        long balance = user.optLong("balance");
        return State.ok(new JSONObject()
                .put("id", user.getInt("id")).put("username", user.getString("username"))
                .put("name", user.getString("name"))
                .put("phone", user.optString("phone"))
                .put("email", user.optString("email"))
                .put("balance", balance)
                .put("balance_str", rupiah(balance)));
    }

    /** The toolbar greets the signed-in user by first name; the shop's logo, when set, replaces the title. */
    static JSONObject toolbar(State s, Request r) throws Exception {
        JSONObject user = s.auth(r);
        if (user == null) return State.fail(State.NOT_SIGNED_IN);
        JSONObject toolbar = s.db.has("toolbar") ? new JSONObject(s.db.getJSONObject("toolbar").toString()) : new JSONObject();
        toolbar.put("title", "Hai, " + user.getString("name").split(" ")[0]);
        return State.ok(toolbar);
    }

    /**
     * The first popup of the shop (state "popups") that this user has not been shown yet; it is
     * then marked as shown for the user. success:false when there is none.
     */
    static JSONObject popup(State s, Request r) throws Exception {
        JSONObject user = s.auth(r);
        if (user == null) return State.fail(State.NOT_SIGNED_IN);
        if (!user.has("popups_seen")) user.put("popups_seen", new JSONArray());
        JSONArray seen = user.getJSONArray("popups_seen");
        JSONArray popups = s.list("popups");
        for (int i = 0; i < popups.length(); i++) {
            JSONObject popup = popups.getJSONObject(i);
            boolean shown = false;
            for (int a = 0; a < seen.length(); a++) {
                if (seen.optInt(a) == popup.getInt("id")) shown = true;
            }
            if (!shown) {
                seen.put(popup.getInt("id"));
                JSONObject results = new JSONObject(popup.toString());
                results.remove("id");
                return State.ok(results);
            }
        }
        return State.fail("Tidak ada pesan");
    }

    static JSONObject payments(State s, Request r) throws Exception {
        if (s.auth(r) == null) return State.fail(State.NOT_SIGNED_IN);
        return State.ok(s.list("payments"));
    }

    /** The user's notifications not read yet ("notifications" of the state, for everyone or for this username). */
    static JSONObject unreadNotifications(State s, Request r) throws Exception {
        JSONObject user = s.auth(r);
        if (user == null) return State.fail(State.NOT_SIGNED_IN);
        int count = 0;
        JSONArray all = s.list("notifications");
        for (int i = 0; i < all.length(); i++) {
            JSONObject n = all.getJSONObject(i);
            boolean mine = !n.has("username") || n.getString("username").equalsIgnoreCase(user.getString("username"));
            if (mine && !n.optBoolean("is_already_read")) count++;
        }
        return new JSONObject().put("success", true).put("result", count);
    }
}
