package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Core endpoints of the stand-in server: blog (blog_category, blog), faqs, the notifications list
 * with its three filters, marking read and deleting, the autologin that web views go through, and
 * a simple price list page.
 */
public class CoreApi {
    static final int BLOG_PAGE_SIZE = 5;
    static final int NOTIFICATIONS_PAGE_SIZE = 10;

    static void register(ShopServer server) {
        State s = server.state;
        server.getKey("blog_category", (r, p) -> blogCategories(s));
        server.getKey("blog", (r, p) -> blog(s, p.get("page"), p.get("slug"), p.get("id")));
        server.getKey("faqs", (r, p) -> State.ok(s.list("faqs")));
        server.getKey("notifications", (r, p) -> notifications(s, r, p.get("status"), p.get("page")));
        server.api("notifications-mark-as-read", r -> markAsRead(s, r));
        server.api("delete-notifications", r -> deleteNotifications(s, r));
        server.page("/api/v2/autologin", (r, ex) -> autologin(s, r, ex));
        server.page("/harga", (r, ex) -> ShopServer.send(ex, 200, "text/html", priceList(s, sessionUser(s, ex))));
    }

    static int number(String text, int def) {
        try {
            return text == null || text.isEmpty() ? def : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static int pages(int total, int size) {
        return Math.max(1, (total + size - 1) / size);
    }

    // ==================== BLOG ====================

    /** Categories with the number of posts in each (a post lists its category ids). */
    static JSONObject blogCategories(State s) throws Exception {
        JSONArray categories = s.list("blog_categories");
        JSONArray posts = s.list("blog_posts");
        JSONArray results = new JSONArray();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject c = categories.getJSONObject(i);
            int total = 0;
            for (int j = 0; j < posts.length(); j++) {
                JSONArray ids = posts.getJSONObject(j).optJSONArray("category_ids");
                for (int k = 0; ids != null && k < ids.length(); k++) {
                    if (ids.getInt(k) == c.getInt("id")) total++;
                }
            }
            results.put(new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name"))
                    .put("slug", c.getString("slug")).put("total_posts", total));
        }
        return State.ok(results);
    }

    /** Posts newest first, one page; or the one post with the given slug or id. */
    static JSONObject blog(State s, String pageText, String slug, String id) throws Exception {
        JSONArray posts = s.list("blog_posts");
        List<JSONObject> selected = new ArrayList<>();
        for (int i = posts.length() - 1; i >= 0; i--) {
            JSONObject post = posts.getJSONObject(i);
            if (slug != null && !slug.isEmpty() && !post.getString("slug").equalsIgnoreCase(slug)) continue;
            if (id != null && !id.isEmpty() && post.getInt("id") != number(id, -1)) continue;
            selected.add(post);
        }
        int page = Math.max(1, number(pageText, 1));
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * BLOG_PAGE_SIZE; i < Math.min(selected.size(), page * BLOG_PAGE_SIZE); i++) {
            results.put(blogPost(s, selected.get(i)));
        }
        return new JSONObject().put("success", true).put("pages", pages(selected.size(), BLOG_PAGE_SIZE))
                .put("results", results);
    }

    static JSONObject blogPost(State s, JSONObject post) throws Exception {
        JSONArray names = new JSONArray();
        JSONArray ids = post.optJSONArray("category_ids");
        for (int k = 0; ids != null && k < ids.length(); k++) {
            JSONObject c = s.find("blog_categories", "id", ids.getInt(k));
            if (c != null) names.put(c.getString("name"));
        }
        return new JSONObject().put("id", post.getInt("id")).put("title", post.getString("title"))
                .put("content", post.getString("content")).put("slug", post.getString("slug"))
                .put("author", post.getString("author")).put("thumbnail", post.optString("thumbnail", ""))
                .put("category", names).put("total_comments", post.optJSONArray("comments") == null
                        ? 0 : post.getJSONArray("comments").length())
                .put("date", post.getString("date"));
    }

    // ==================== NOTIFICATIONS ====================

    static boolean isMine(JSONObject n, JSONObject user) throws Exception {
        return !n.has("username") || n.getString("username").equalsIgnoreCase(user.getString("username"));
    }

    /** status 2: all, 0: unread, 1: read; newest first, one page. */
    static JSONObject notifications(State s, Request r, String statusText, String pageText) throws Exception {
        JSONObject user = s.auth(r);
        if (user == null) return State.fail(State.NOT_SIGNED_IN);
        int status = number(statusText, 2);
        JSONArray all = s.list("notifications");
        List<JSONObject> selected = new ArrayList<>();
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject n = all.getJSONObject(i);
            if (!isMine(n, user)) continue;
            boolean read = n.optBoolean("is_already_read");
            if (status == 0 && read || status == 1 && !read) continue;
            selected.add(n);
        }
        int page = Math.max(1, number(pageText, 1));
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * NOTIFICATIONS_PAGE_SIZE; i < Math.min(selected.size(), page * NOTIFICATIONS_PAGE_SIZE); i++) {
            JSONObject n = selected.get(i);
            results.put(new JSONObject().put("id", n.getInt("id")).put("title", n.getString("title"))
                    .put("message", n.getString("message")).put("link", n.optString("link", ""))
                    .put("is_already_read", n.optBoolean("is_already_read"))
                    .put("is_feedback", n.optBoolean("is_feedback"))
                    .put("is_for_admin", n.optBoolean("is_for_admin"))
                    .put("date", n.getString("date")));
        }
        return new JSONObject().put("success", true)
                .put("pages", pages(selected.size(), NOTIFICATIONS_PAGE_SIZE)).put("results", results);
    }

    /** With an id: that notification; without: all of the user's. */
    static JSONObject markAsRead(State s, Request r) throws Exception {
        JSONObject user = s.auth(r);
        if (user == null) return State.fail(State.NOT_SIGNED_IN);
        JSONArray all = s.list("notifications");
        if (r.has("id") && !r.param("id").isEmpty()) {
            JSONObject n = s.find("notifications", "id", number(r.param("id"), -1));
            if (n == null || !isMine(n, user)) return State.fail("Notifikasi tidak ditemukan");
            n.put("is_already_read", true);
        } else {
            for (int i = 0; i < all.length(); i++) {
                JSONObject n = all.getJSONObject(i);
                if (isMine(n, user)) n.put("is_already_read", true);
            }
        }
        return new JSONObject().put("success", true);
    }

    /** type already_read: the user's read notifications; all: every one of the user's. */
    static JSONObject deleteNotifications(State s, Request r) throws Exception {
        JSONObject user = s.auth(r);
        if (user == null) return State.fail(State.NOT_SIGNED_IN);
        String type = r.param("type");
        if (!type.equals("already_read") && !type.equals("all")) return State.fail("Jenis hapus tidak valid");
        JSONArray all = s.list("notifications");
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject n = all.getJSONObject(i);
            if (isMine(n, user) && (type.equals("all") || n.optBoolean("is_already_read"))) all.remove(i);
        }
        return new JSONObject().put("success", true);
    }

    // ==================== WEB PAGES ====================

    /**
     * Signs the web view in (a session cookie) when auth_username/auth_token are valid, then
     * redirects to the Base64 target, which must be on this server (else to the home page).
     */
    static void autologin(State s, Request r, HttpExchange ex) throws Exception {
        String username = s.tokens.get(r.param("auth_token"));
        if (username != null && username.equalsIgnoreCase(r.param("auth_username"))) {
            ex.getResponseHeaders().add("Set-Cookie", "session=" + r.param("auth_token") + "; Path=/; HttpOnly");
        }
        String target = r.baseUrl + "/";
        String encoded = r.param("redirect").replace(' ', '+').replaceAll("\\s", "");
        try {
            String decoded = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8).trim();
            if (decoded.startsWith(r.baseUrl + "/")) target = decoded;
        } catch (IllegalArgumentException ignored) {
            // not Base64: the home page
        }
        ShopServer.redirect(ex, target);
    }

    /** The user of a web view's session cookie, or null. */
    static JSONObject sessionUser(State s, HttpExchange ex) throws Exception {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies == null) return null;
        for (String cookie : cookies.split(";")) {
            String[] kv = cookie.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("session") && s.tokens.containsKey(kv[1])) {
                return s.user(s.tokens.get(kv[1]));
            }
        }
        return null;
    }

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Active vouchers grouped by provider, with the signed-in user's name when there is one. */
    static String priceList(State s, JSONObject user) throws Exception {
        StringBuilder body = new StringBuilder();
        body.append("<p>").append(user == null ? "Belum masuk" : "Masuk sebagai " + esc(user.getString("name")))
                .append("</p><table border=\"1\" cellpadding=\"4\"><tr><th>Produk</th><th>Harga</th></tr>");
        JSONArray vouchers = s.list("vouchers");
        for (int i = 0; i < vouchers.length(); i++) {
            JSONObject v = vouchers.getJSONObject(i);
            if (v.optInt("status", 1) != 1) continue;
            body.append("<tr><td>").append(esc(v.getString("name"))).append("</td><td>Rp")
                    .append(String.format("%,d", v.getLong("price")).replace(',', '.')).append("</td></tr>");
        }
        body.append("</table>");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Daftar Harga</title></head><body>"
                + "<h3>Daftar Harga</h3>" + body + "</body></html>";
    }
}
