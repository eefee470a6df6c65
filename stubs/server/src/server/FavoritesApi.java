/*
 * Handles the favorite_contacts key of the batched get for the signed-in user. It first removes
 * the listed server ids, then stores each backed-up row whose name and number are not blank,
 * reusing the user's existing row with the same number. It then returns that user's contacts,
 * filtered by search, sorted newest first (ties by higher id), ten per page, with pages reported
 * as at least 1.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Favorites endpoints of the stand-in server: the signed-in user's favorite contacts (the
 * favorite_contacts key of the batched get), backed up from the app and paged back to it.
 */
public class FavoritesApi {
    static final int CONTACTS_PER_PAGE = 10;

    static void register(ShopServer server) {
        State s = server.state;
        server.getKey("favorite_contacts", (r, p) -> favoriteContacts(s, r, p));
    }

    /**
     * action=get: first removes the contacts listed in "deleted" (server ids), then stores the
     * "backup" rows ({id: the app's row id, nm, nb, dt}) and answers which server id each got, then
     * returns one page of the user's contacts, newest first, optionally filtered by "search".
     */
    static JSONObject favoriteContacts(State s, Request r, Map<String, String> p) throws Exception {
        JSONObject user = s.auth(r);
        if (user == null) return State.fail(State.NOT_SIGNED_IN);
        if (!"get".equals(p.get("action"))) return State.fail("Aksi tidak dikenal");
        String username = user.getString("username");
        JSONArray all = s.list("favorite_contacts");

        if (p.containsKey("deleted")) {
            JSONArray deleted = new JSONArray(p.get("deleted"));
            for (int i = 0; i < deleted.length(); i++) {
                int id = deleted.optInt(i);
                for (int j = all.length() - 1; j >= 0; j--) {
                    JSONObject c = all.getJSONObject(j);
                    if (c.getInt("id") == id && c.getString("username").equals(username)) all.remove(j);
                }
            }
        }

        JSONArray backedUp = new JSONArray();
        JSONArray backup = new JSONArray(p.getOrDefault("backup", "[]").isEmpty() ? "[]" : p.getOrDefault("backup", "[]"));
        for (int i = 0; i < backup.length(); i++) {
            JSONObject b = backup.getJSONObject(i);
            String number = b.optString("nb").trim();
            if (b.optString("nm").trim().isEmpty() || number.isEmpty()) continue;
            JSONObject stored = null;
            for (int j = 0; j < all.length(); j++) {
                JSONObject c = all.getJSONObject(j);
                if (c.getString("username").equals(username) && c.getString("number").equals(number)) stored = c;
            }
            if (stored == null) {
                stored = new JSONObject()
                        .put("id", s.nextId("favorite_contacts"))
                        .put("username", username)
                        .put("uid", b.optString("id"))
                        .put("name", b.optString("nm").trim())
                        .put("number", number)
                        .put("date_added", b.optLong("dt", System.currentTimeMillis() / 1000));
                all.put(stored);
            }
            backedUp.put(new JSONObject().put("id", stored.getInt("id")).put("uid", b.optString("id")));
        }

        String search = p.getOrDefault("search", "").trim().toLowerCase();
        List<JSONObject> mine = new ArrayList<>();
        for (int j = 0; j < all.length(); j++) {
            JSONObject c = all.getJSONObject(j);
            if (!c.getString("username").equals(username)) continue;
            if (!search.isEmpty() && !c.getString("name").toLowerCase().contains(search)
                    && !c.getString("number").contains(search)) continue;
            mine.add(c);
        }
        mine.sort((a, b) -> a.optLong("date_added") != b.optLong("date_added")
                ? Long.compare(b.optLong("date_added"), a.optLong("date_added"))
                : Integer.compare(b.optInt("id"), a.optInt("id")));

        int pages = Math.max(1, (mine.size() + CONTACTS_PER_PAGE - 1) / CONTACTS_PER_PAGE);
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1")));
        } catch (NumberFormatException ignored) {
        }
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * CONTACTS_PER_PAGE; i < Math.min(mine.size(), page * CONTACTS_PER_PAGE); i++) {
            JSONObject c = mine.get(i);
            results.put(new JSONObject()
                    .put("id", c.getInt("id"))
                    .put("uid", c.getString("uid"))
                    .put("name", c.getString("name"))
                    .put("number", c.getString("number"))
                    .put("date_added", c.getLong("date_added")));
        }
        return new JSONObject().put("success", true).put("pages", pages).put("backup", backedUp).put("results", results);
    }
}
