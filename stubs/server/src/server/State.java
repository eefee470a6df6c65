package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** The stand-in server's state: the seed data (data.json) and what the calls change, in memory. */
public class State {
    public final JSONObject db;
    /** token → username */
    public final Map<String, String> tokens = new HashMap<>();

    public State(JSONObject db) {
        this.db = db;
    }

    public static JSONObject ok(Object results) throws JSONException {
        return new JSONObject().put("success", true).put("results", results);
    }

    public static JSONObject fail(String message) {
        try {
            return new JSONObject().put("success", false).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public JSONArray list(String name) throws JSONException {
        if (!db.has(name)) db.put(name, new JSONArray());
        return db.getJSONArray(name);
    }

    /** The first object of a list whose field equals the value (compared as text), or null. */
    public JSONObject find(String list, String field, Object value) throws JSONException {
        JSONArray items = list(list);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.has(field) && String.valueOf(item.get(field)).equals(String.valueOf(value))) return item;
        }
        return null;
    }

    /** A new id for a list: one more than the largest "id" in it. */
    public int nextId(String list) throws JSONException {
        JSONArray items = list(list);
        int max = 0;
        for (int i = 0; i < items.length(); i++) max = Math.max(max, items.getJSONObject(i).optInt("id"));
        return max + 1;
    }

    public JSONObject user(String username) throws JSONException {
        JSONArray users = list("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("username").equalsIgnoreCase(username) || u.optString("email").equalsIgnoreCase(username)) {
                return u;
            }
        }
        return null;
    }

    public String newToken(String username) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, username);
        return token;
    }

    /** The signed-in user of a call (auth_username + auth_token), or null. */
    public JSONObject auth(Request request) throws JSONException {
        String username = tokens.get(request.param("auth_token"));
        if (username == null || !username.equalsIgnoreCase(request.param("auth_username"))) return null;
        return user(username);
    }

    /** A link to one of this server's pages that signs the caller in by itself (auth_username + auth_token). */
    public static String signedLink(Request request, JSONObject user, String path) throws JSONException {
        return request.baseUrl + path + "?auth_username=" + user.getString("username") + "&auth_token=" + request.param("auth_token");
    }

    public static final String NOT_SIGNED_IN = "Sesi login tidak valid, silakan login kembali";
}
