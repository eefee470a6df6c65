/*
 * Keeps the app's settings and cached server data in the default SharedPreferences and hands them
 * out through one shared instance. Most values are stored as JSON strings (config, products,
 * payments, vouchers, regions, validators) and are parsed again into model objects on every read.
 * A few often-used values are kept in fields after their first read, and their setters update the
 * field and the stored preference together. The decrypted base URL feeds buildUrl, buildApiUrl,
 * getHost and the API request parameters. Links go through resolveUrl and then handleUrl, which
 * checks the host and uses resolveIntent to pick a native screen, or falls back to WebViewActivity
 * or an external viewer.
 */
package app.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;

import com.w38s.AccountActivity;
import com.w38s.BalanceActivity;
import com.w38s.BlogActivity;
import com.w38s.BlogSinglePostActivity;
import com.w38s.ContactUsActivity;
import com.w38s.DepositActivity;
import com.w38s.EditProfileActivity;
import com.w38s.FaqActivity;
import com.w38s.FavoritesActivity;
import com.w38s.ForgotPassActivity;
import com.w38s.HomeActivity;
import com.w38s.LoginActivity;
import com.w38s.NotificationActivity;
import com.w38s.OrderActivityV2;
import com.w38s.ProductDetailsActivity;
import com.w38s.SMActivity;
import com.w38s.SettingsActivity;
import com.w38s.TestimonialActivity;
import com.w38s.TransactionsActivity;
import com.w38s.VerificationsActivity;
import com.w38s.WebViewActivity;
import com.w38s.settings.PasswordActivity;
import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;
import app.network.ApiRequester;
import app.network.AppDatabaseHelper;
import app.network.CryptoUtils;
import app.network.ImageEncoder;
import app.network.WebAppBridge;
import androidx.core.content.ContextCompat;

import web.id.isipulsa.appkita.R;

public class ConfigManager {

    public static final String[] trustedHosts = {"t.me", "telegram.org"};

    private static ConfigManager instance;
    /**
     * Monitor for getInstance, so two threads making the first call at the same moment still get
     * one instance.
     */
    private static final Object lock = new Object();

    /**
     * The context from the first getInstance call, kept for the life of the instance. It builds
     * every Intent, starts activities and reads resources, the database and permissions.
     */
    private final Context appContext;
    private final SharedPreferences prefs;

    /**
     * Read only through getBaseUrl, which decrypts it with decryptionKey on each call. getHost
     * keeps only the host taken from the result.
     */
    private final String encryptedBaseUrl = "YjA1ZmY4ODg3NDNmN2I5MfUut3HXF5ZFxJW5FSchjUXIMRIz225o0+w3BAtdYe38";
    private final String decryptionKey = "e3e79d438b8e127a";

    // cache
    private String cachedHost;
    /**
     * Null means the preference has not been read yet. Once read, even an empty string stays
     * cached, so getToken reads the preferences at most once until setToken replaces the value.
     */
    private String cachedToken;
    private String cachedUsername;
    private JSONArray cachedValidators;
    /**
     * Built on the first getPermissions call from the "permissions" custom message and then kept;
     * later changes to app_config do not rebuild it.
     */
    private PermissionHelper cachedPermissions;
    private String cachedPinApp;
    /**
     * Checker objects filled by loadCheckers on the first findChecker call; null means they are
     * not loaded yet.
     */
    private ArrayList cachedCheckers;

    /**
     * Maps a product id to its Product; getProduct fills it from the whole stored product list at
     * once.
     */
    private final HashMap productCache;

    // ==================== CONSTRUCTOR & SINGLETON ====================
    private ConfigManager(Context context) {
        appContext = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        productCache = new HashMap<>();
    }

    /**
     * Returns the single instance, creating it on the first call with the given context. Contexts
     * passed on later calls are ignored.
     */
    public static ConfigManager getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new ConfigManager(context);
            }
            return instance;
        }
    }

    // ==================== MAIN GETTERS / SETTERS ====================
    public SharedPreferences getPrefs() { return prefs; }

    public String getToken() {
        if (cachedToken != null) return cachedToken;
        return cachedToken = prefs.getString("token", "");
    }

    public void setToken(String token) {
        // The cache is set before the asynchronous apply(), so getToken returns the new token at
        // once, even before the write reaches disk.
        cachedToken = token;
        getPreferences().edit().putString("token", token).apply();
    }

    public String getUsername() {
        if (cachedUsername != null) return cachedUsername;
        return cachedUsername = prefs.getString("username", "");
    }

    public void setUsername(String username) {
        // Uses the same cache-then-apply order as setToken.
        cachedUsername = username;
        getPreferences().edit().putString("username", username).apply();
    }

    public long getLastSendFeedback() {
        // The time is stored as a string and parsed here. A missing key gives 0, and a stored
        // value that is not a whole number throws NumberFormatException.
        return Long.parseLong(getPreferences().getString("last_send_feedback", "0"));
    }

    public void setLastSendFeedback(long value) {
        // Written with String.valueOf to match the parse in getLastSendFeedback. A long stored
        // under this key with putLong would make getString throw ClassCastException.
        getPreferences().edit().putString("last_send_feedback", String.valueOf(value)).apply();
    }

    public long getLastConfirmPayment() {
        return Long.parseLong(getPreferences().getString("last_confirm_payment", "0"));
    }

    public void setLastConfirmPayment(long value) {
        getPreferences().edit().putString("last_confirm_payment", String.valueOf(value)).apply();
    }

    public String buildUrl(String path) {
        // Joins the base URL and a path with exactly one slash: "blog" and "/blog" both give base
        // + "/blog", and null gives the bare base URL.
        return path != null ? (path.startsWith("/") ? getBaseUrl() + path : getBaseUrl() + "/" + path) : getBaseUrl();
    }

    public String buildApiUrl(String path) {
        // Joins the path the same way under "/api/v2": "get" becomes base + "/api/v2/get", as
        // fetchRequests uses, and null gives base + "/api/v2".
        return path != null ? (path.startsWith("/") ? getBaseUrl() + "/api/v2" + path : getBaseUrl() + "/api/v2/" + path)
                             : getBaseUrl() + "/api/v2";
    }

    public String getHost() {
        // The host is cached after the first successful parse. If the base URL cannot be parsed,
        // the field stays null, null is returned, and the parse is tried again on the next call.
        if (cachedHost != null) return cachedHost;
        try {
            cachedHost = new URI(getBaseUrl()).getHost().toLowerCase().replaceFirst("^www\\.", "");
        } catch (URISyntaxException ignored) {}
        return cachedHost;
    }

    // ==================== CONFIG & APP CONFIG ====================
    public Object getConfig(String key, Object def) {
        // Parses the stored "config" JSON again on every call; a missing key or unreadable JSON
        // returns def. The result has whatever JSON type was stored, so callers that cast it, such
        // as shouldShowProductImage casting to Boolean, depend on the stored type matching.
        try {
            JSONObject config = new JSONObject(getPreferences().getString("config", new JSONObject().toString()));
            return config.has(key) ? config.get(key) : def;
        } catch (JSONException ignored) {}
        return def;
    }

    public Object getAppConfig(String key, Object def) {
        // Same lookup as getConfig, but in the "app_config" string, which no method in this class
        // writes.
        try {
            JSONObject config = new JSONObject(getPreferences().getString("app_config", new JSONObject().toString()));
            return config.has(key) ? config.get(key) : def;
        } catch (JSONException ignored) {}
        return def;
    }

    public Object getCustomMessage(String key, Object def) {
        // custom_messages must be a JSON object when present, because it is cast to JSONObject.
        // With no app_config, or no such key, the empty default sends every key to def.
        JSONObject messages = (JSONObject) getAppConfig("custom_messages", new JSONObject());
        if (messages.has(key)) {
            try {
                return messages.get(key);
            } catch (JSONException e) {
                return def;
            }
        }
        return def;
    }

    public void putConfigValue(String key, Object value) {
        // Adds or replaces one key and keeps the rest of the stored config. If the stored JSON
        // cannot be read, nothing is written.
        try {
            JSONObject config = new JSONObject(getPreferences().getString("config", new JSONObject().toString()));
            config.put(key, value);
            getPreferences().edit().putString("config", config.toString()).apply();
        } catch (JSONException ignored) {}
    }

    public void saveConfig(JSONObject response) throws JSONException {
        // Replaces the whole stored config with response.config.results, so keys written earlier
        // by putConfigValue (such as show_product_image) are gone unless the server sends them
        // again. Throws JSONException when "config" has no "results" object.
        if (response.has("config")) {
            JSONObject newConfig = response.getJSONObject("config").getJSONObject("results");
            // Makes sure custom_contact_list is always present, false unless the server sent a
            // value.
            if (!newConfig.has("custom_contact_list")) newConfig.put("custom_contact_list", false);
            getPreferences().edit().putString("config", newConfig.toString()).apply();
            // An empty or missing main_page_bgcolor removes the stored color, so
            // getMainPageBgColor returns null instead of a color left from an earlier config.
            if (newConfig.has("main_page_bgcolor") && !newConfig.getString("main_page_bgcolor").isEmpty()) {
                setMainPageBgColor(newConfig.getString("main_page_bgcolor"));
            } else {
                setMainPageBgColor(null);
            }
            // Every config save with a "config" section turns pref_use_pin_trx off; the branch
            // without config leaves it as it is.
            getPreferences().edit().putBoolean("pref_use_pin_trx", false).apply();
        } else {
            // Without a "config" section a minimal config is stored, so the other getConfig
            // lookups fall back to their defaults.
            JSONObject defaultConfig = new JSONObject().put("custom_contact_list", false);
            getPreferences().edit().putString("config", defaultConfig.toString()).apply();
            setMainPageBgColor(null);
        }
    }

    // ==================== PRODUCTS, VOUCHERS, PAYMENTS ====================
    public ArrayList getProducts() {
        // Builds Product objects from the stored "products" JSON on each call, and returns an
        // empty list when nothing is stored. Every entry needs id, name, image and labels with
        // provider and voucher. The first entry missing one of them throws, which ends the loop
        // and returns the products read before it.
        ArrayList products = new ArrayList();
        String json = getPrefs().getString("products", null);
        if (json != null) {
            try {
                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    JSONObject label = o.getJSONObject("labels");
                    Product product = new Product();
                    product.setId(o.getString("id"));
                    product.setName(o.getString("name"));
                    product.setImage(o.getString("image"));
                    product.setProviderLabel(label.getString("provider"));
                    product.setVoucherLabel(label.getString("voucher"));
                    // An empty phone_number label counts as missing, so the Product keeps its own
                    // default label.
                    if (label.has("phone_number") && !label.getString("phone_number").isEmpty())
                        product.setPhoneNumberLabel(label.getString("phone_number"));
                    // When input_types is present, its phone_number entry is required; customer_id
                    // is optional.
                    if (label.has("input_types")) {
                        JSONObject inputTypes = label.getJSONObject("input_types");
                        product.setPhoneNumberInputType(inputTypes.getString("phone_number"));
                        if (inputTypes.has("customer_id"))
                            product.setCustomerIdInputType(inputTypes.getString("customer_id"));
                    }
                    if (label.has("customer_id"))
                        product.setCustomerIdLabel(label.getString("customer_id"));
                    // use_phone_number is true when the key is missing.
                    product.setUsePhoneNumber(!o.has("use_phone_number") || o.getBoolean("use_phone_number"));
                    products.add(product);
                }
            } catch (JSONException ignored) {}
        }
        return products;
    }

    public void setProducts(JSONArray products) {
        getPrefs().edit().putString("products", products.toString()).apply();
    }

    public Product getProduct(String id) {
        // Answers from the cache when it can. On a miss, every stored product is parsed and
        // cached, and then the lookup is repeated. An id that is not among the products returns
        // null, and each such call parses the whole list again.
        if (productCache.containsKey(id)) return (Product) productCache.get(id);
        ArrayList products = getProducts();
        for (int i = 0; i < products.size(); i++) {
            Product p = (Product) products.get(i);
            productCache.put(p.getId(), p);
        }
        return productCache.containsKey(id) ? (Product) productCache.get(id) : null;
    }

    public ArrayList getPayments() {
        // Each payment entry needs id, name, template, integer rate and round, and a disabled
        // flag. A missing or wrongly typed field stops the parsing and returns the methods read so
        // far; with nothing stored the list is empty.
        ArrayList list = new ArrayList();
        String json = getPreferences().getString("payments", "[]");
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                PaymentMethod p = new PaymentMethod();
                p.setId(o.getString("id"));
                p.setName(o.getString("name"));
                p.setTemplate(o.getString("template"));
                p.setRate(o.getInt("rate"));
                p.setRound(o.getInt("round"));
                // confirm_button is true when the key is missing; enabled is the inverse of the
                // stored disabled flag.
                p.setConfirmButton(!o.has("confirm_button") || o.getBoolean("confirm_button"));
                p.setEnabled(!o.getBoolean("disabled"));
                list.add(p);
            }
        } catch (JSONException ignored) {}
        return list;
    }

    public void setPayments(JSONArray payments) {
        getPrefs().edit().putString("payments", payments.toString()).apply();
    }

    public ArrayList getVouchers(String filter) {
        // The stored object maps product ids to arrays of voucher JSON. A null filter returns the
        // vouchers of every product, in key order, and a filter naming a product returns only that
        // product's vouchers. A filter that is not a key returns an empty list.
        ArrayList list = new ArrayList();
        String json = getPreferences().getString("vouchers", "{}");
        try {
            JSONObject all = new JSONObject(json);
            if (filter == null || all.has(filter)) {
                Iterator<String> keys = all.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (filter != null && !filter.equals(key)) continue;
                    JSONArray arr = all.getJSONArray(key);
                    for (int i = 0; i < arr.length(); i++) {
                        list.add(Voucher.fromJson(appContext, arr.getJSONObject(i)));
                    }
                }
            }
        } catch (JSONException ignored) {}
        return list;
    }

    public void saveVouchers(String productId, JSONArray vouchers) {
        // Replaces the voucher array of one product id and keeps the other products' arrays; when
        // nothing is stored it starts a new object.
        String json = getPrefs().getString("vouchers", null);
        try {
            JSONObject obj = json == null ? new JSONObject() : new JSONObject(json);
            obj.put(productId, vouchers);
            getPrefs().edit().putString("vouchers", obj.toString()).apply();
        } catch (JSONException ignored) {}
    }

    public void clearVouchers() {
        getPrefs().edit().remove("vouchers").apply();
    }

    public void saveVoucherDescriptions(Map map) {
        // Merges the given id-to-description pairs into the stored "vouchers_description" object.
        // Each given key's old value is replaced, keys not in the map are kept, and every entry is
        // also printed to standard output.
        String json = getPrefs().getString("vouchers_description", "{}");
        try {
            JSONObject obj = new JSONObject(json);
            Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                System.out.println(entry.getKey() + " = " + entry.getValue());
                if (obj.has(entry.getKey())) obj.remove(entry.getKey());
                obj.put(entry.getKey(), entry.getValue());
            }
            getPrefs().edit().putString("vouchers_description", obj.toString()).apply();
        } catch (JSONException ignored) {}
    }

    public String getVoucherDescription(String productId, int voucherId) {
        // Looks first in the product's stored voucher array for an entry with this numeric id that
        // has a description. If there is none, or the product is unknown, or parsing fails, it
        // falls back to getStoredVoucherDescription.
        String json = getPrefs().getString("vouchers", "{}");
        try {
            JSONObject all = new JSONObject(json);
            if (all.has(productId)) {
                JSONArray arr = all.getJSONArray(productId);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    if (o.getInt("id") == voucherId && o.has("description"))
                        return o.getString("description");
                }
            }
        } catch (JSONException ignored) {}
        return getStoredVoucherDescription(voucherId);
    }

    public String getStoredVoucherDescription(int voucherId) {
        // Descriptions are keyed by the voucher id as a decimal string, so voucher 17 is read from
        // key "17". Returns null when the key is missing or the JSON cannot be read.
        String json = getPrefs().getString("vouchers_description", "{}");
        try {
            String key = String.valueOf(voucherId);
            JSONObject obj = new JSONObject(json);
            return obj.has(key) ? obj.getString(key) : null;
        } catch (JSONException ignored) {}
        return null;
    }

    public void clearVoucherDescriptions() {
        getPrefs().edit().remove("vouchers_description").apply();
    }

    public void clearProducts() {
        getPrefs().edit().remove("products").apply();
    }

    // ==================== AUTH, VALIDATORS, PERMISSIONS ====================
    public JSONArray getValidators() {
        // Parsed once and then cached. Stored JSON that cannot be read caches an empty array,
        // which stays until setValidators or clearValidators. Callers get the cached array itself,
        // so changes they make to it appear in later calls.
        if (cachedValidators != null) return cachedValidators;
        String json = getPrefs().getString("validators", "[]");
        try {
            return cachedValidators = new JSONArray(json);
        } catch (JSONException e) {
            return cachedValidators = new JSONArray();
        }
    }

    public void setValidators(JSONArray arr) {
        cachedValidators = arr;
        getPrefs().edit().putString("validators", arr.toString()).apply();
    }

    public void clearValidators() {
        // Clearing the field makes the next getValidators read the preference again, which after
        // this removal gives an empty array.
        cachedValidators = null;
        getPrefs().edit().remove("validators").apply();
    }

    public PermissionHelper getPermissions() {
        // Built on first use from the "permissions" entry of custom_messages in app_config, with
        // an empty object when that entry is missing.
        return cachedPermissions != null ? cachedPermissions
               : (cachedPermissions = new PermissionHelper(
                   appContext,
                   (JSONObject) ConfigManager.getInstance(appContext).getCustomMessage("permissions", new JSONObject())));
    }

    public String getPinApp() {
        if (cachedPinApp != null) return cachedPinApp;
        return cachedPinApp = prefs.getString("pin_app", "");
    }

    public void setPinApp(String value) {
        cachedPinApp = value;
        getPreferences().edit().putString("pin_app", value).apply();
    }

    // ==================== UI & LAYOUT ====================
    public String getProductLayout() {
        // "list" when nothing has been saved.
        return getPrefs().getString("product_layout", "list");
    }

    public void setProductLayout(String layout) {
        getPrefs().edit().putString("product_layout", layout).apply();
    }

    public GridLayoutManager createGridLayoutManager(boolean wide) {
        // Only the "grid" layout together with wide == true gives two columns; every other
        // combination gives one column.
        if (getProductLayout().equals("grid")) {
            return wide ? new GridLayoutManager(appContext, 2) : new GridLayoutManager(appContext, 1);
        }
        return new GridLayoutManager(appContext, 1);
    }

    public boolean shouldShowProductImage() {
        // Casts the config value to Boolean, so show_product_image must be stored as a JSON
        // boolean. setShowProductImage writes into the same config object, which saveConfig
        // replaces.
        return (Boolean) getConfig("show_product_image", true);
    }

    public void setShowProductImage(boolean value) {
        putConfigValue("show_product_image", value);
    }

    public boolean shouldShowProductImageButton() {
        return (Boolean) getConfig("show_hide_product_image_button", true);
    }

    public String getMainPageBgColor() {
        // Null when saveConfig found no color.
        return getPrefs().getString("main_page_bgcolor", null);
    }

    public void setMainPageBgColor(String color) {
        // Null removes the key instead of storing an empty value, so getMainPageBgColor returns
        // null again.
        if (color == null) {
            getPrefs().edit().remove("main_page_bgcolor").apply();
        } else {
            getPrefs().edit().putString("main_page_bgcolor", color).apply();
        }
    }

    // ==================== MISC ====================
    public boolean isDarkTheme() {
        // The theme comes from the app_theme string resource, which is fixed in the app's
        // resources and not read from the device night mode.
        return appContext.getResources().getString(R.string.app_theme).equals("dark");
    }

    public boolean isSortEnabled() {
        // Sorting is on until it is turned off.
        return getPrefs().getBoolean("sort", true);
    }

    public void setSortEnabled(boolean value) {
        getPrefs().edit().putBoolean("sort", value).apply();
    }

    public int getMaxPinLength() {
        String host = getHost();
        // The host from getHost is compared exactly, and that host always gets 6. For any other
        // host, max_pin_length must be an integer in the config, and 4 is used when it is missing.
        if (host.equals("pin-store.example")) return 6;
        return (Integer) getConfig("max_pin_length", 4);
    }

    public String[] getPaperSizes() {
        return new String[]{"58mm", "80mm"};
    }

    public boolean isLegacyMode() {
        return false;
    }

    public String getFcmToken() {
        // Empty until setFcmToken is called; buildRequestParams sends it as app_reg_id.
        return getPrefs().getString("fcm_token", "");
    }

    public void setFcmToken(String token) {
        getPrefs().edit().putString("fcm_token", token).apply();
    }

    public boolean isFavorite(int voucherId) {
        // Opens the database, counts the rows in favorites whose voucher_id equals the id, and
        // closes the database again on every call; any count above zero means a favorite. The id
        // is an int, so it goes straight into the where clause.
        AppDatabaseHelper dbHelper = new AppDatabaseHelper(appContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        boolean exists = DatabaseUtils.queryNumEntries(db, "favorites", "voucher_id=" + voucherId, null) != 0L;
        db.close();
        return exists;
    }

    public Map buildRequestParams() {
        // Builds a new map on every call with the parameters each API request carries, so callers
        // such as fetchRequests can add their own keys. If the package lookup fails, both version
        // fields are empty strings. Longitude and latitude come from preferences and are empty
        // when not stored.
        String versionCode = "";
        String versionName;
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            versionCode = String.valueOf(info.versionCode);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
        }
        Map params = new HashMap<>();
        params.put("auth_username", getUsername());
        params.put("auth_token", getToken());
        params.put("app_version_code", versionCode);
        params.put("app_version_name", versionName);
        params.put("app_reg_id", getFcmToken());
        params.put("longitude", prefs.getString("longitude", ""));
        params.put("latitude", prefs.getString("latitude", ""));
        params.put("ui_mode", appContext.getString(R.string.app_theme));
        params.put("vss", "1");
        return params;
    }

    public ArrayList getRegionalList() {
        // Builds provinces, each with its cities, from the stored "regional" JSON. id and
        // postal_code must be integers. A malformed entry stops the parsing and returns the
        // provinces read before it.
        ArrayList list = new ArrayList();
        String json = getPrefs().getString("regional", "[]");
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                JSONArray cityArr = o.getJSONArray("cities");
                ArrayList cities = new ArrayList();
                for (int j = 0; j < cityArr.length(); j++) {
                    JSONObject c = cityArr.getJSONObject(j);
                    City city = new City();
                    city.setId(c.getInt("id"));
                    city.setName(c.getString("name"));
                    city.setPostalCode(c.getInt("postal_code"));
                    cities.add(city);
                }
                Province province = new Province();
                province.setId(o.getInt("id"));
                province.setName(o.getString("name"));
                province.setCities(cities);
                list.add(province);
            }
        } catch (JSONException ignored) {}
        return list;
    }

    public void setRegionalList(JSONArray regionalList) {
        getPrefs().edit().putString("regional", regionalList.toString()).apply();
    }

    public JSONArray getDefaultCategories() throws JSONException {
        // Fixed fallback category list: one section of twelve tiles, each with product id "pulsa",
        // a bundled asset icon, its own background color and an empty link.
        return new JSONArray("[{\"title\":\"Kategori Produk\",\"contents\":[{\"id\":\"pulsa\",\"title\":\"Telkomsel\",\"background_color\":\"#fe0022\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/telkomsel.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Indosat\",\"background_color\":\"#fed500\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/indosat.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"XL Axiata\",\"background_color\":\"#1c3771\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/xl.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"AXIS\",\"background_color\":\"#712c92\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/axis.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Three\",\"background_color\":\"#b02e7f\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/three.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Smartfren\",\"background_color\":\"#ff0f57\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/smartfren.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Token PLN\",\"background_color\":\"#006492\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/pln.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Gojek\",\"background_color\":\"#00ac0b\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/gojek.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"OVO\",\"background_color\":\"#4d2ca1\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/ovo.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"DANA\",\"background_color\":\"#339fed\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/dana.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"ShopeePay\",\"background_color\":\"#ee4b2b\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/shopeepay.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Maxim\",\"background_color\":\"#ffcd00\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/maxim.png\",\"link\":\"\"}]}]");
    }

    public String buildAutoLoginUrl(String url) {
        // The target is made absolute with resolveUrl, Base64-encoded without line breaks, and
        // then percent-encoded so it travels as one query value; for example, "/akun" is sent as
        // the encoding of base + "/akun". Username and token are added as they are, without
        // encoding.
        return buildApiUrl("autologin?auth_username=" + getUsername() + "&auth_token=" + getToken() + "&redirect="
                + Uri.encode(Base64.encodeToString(resolveUrl(url).getBytes(), Base64.NO_WRAP)));
    }

    public void fetchRequests(ApiRequester requester, int transactionId, ApiRequester.ApiCallback callback) {
        // Asks the "get" endpoint for several named requests in one call. The indexed entries name
        // plain requests, and the keyed entries pass the transaction id to the testimonial and
        // transaction_details requests. The result goes only to the given callback; nothing is
        // stored here.
        Map params = buildRequestParams();
        params.put("requests[0]", "recaptcha_key");
        params.put("requests[1]", "account");
        params.put("requests[2]", "print_logo");
        params.put("requests[3]", "payments");
        params.put("requests[testimonial][transaction_id]", String.valueOf(transactionId));
        params.put("requests[transaction_details][id]", String.valueOf(transactionId));
        params.put("requests[transaction_details][product_choices_support]", "1");
        requester.request(buildApiUrl("get"), params, callback);
    }

    public Intent createDepositIntent() { return new Intent(appContext, DepositActivity.class); }

    public Intent createOrderIntent() { return new Intent(appContext, OrderActivityV2.class); }

    public Intent resolveIntent(String url, String path) {
        // Maps a lowercased path to a native screen; null means there is no native screen, and
        // handleUrl then opens the web view. The checks use startsWith, so longer prefixes must
        // come before shorter ones, as the three /in-app/settings/ routes come before
        // /in-app/settings.
        if (path != null) {
            if (path.startsWith("/in-app/")) {
                if (path.startsWith("/in-app/edit-profile")) {
                    return new Intent(appContext, EditProfileActivity.class);
                }
                if (path.startsWith("/in-app/order-page")) {
                    try {
                        // Order links need a product query parameter:
                        // "?product=pulsa&provider_id=3&phone=0812" gives an order intent with
                        // product_id "pulsa", provider_id 3 and phone "0812". provider_ids is used
                        // only when provider_id is missing. A link without a query string makes
                        // parseQueryParams throw NullPointerException, which is caught and gives
                        // null.
                        Map params = parseQueryParams(new URL(resolveUrl(url)));
                        if (params.containsKey("product")) {
                            Intent intent = createOrderIntent();
                            intent.putExtra("product_id", (String) params.get("product"));
                            if (params.containsKey("provider_id")) {
                                String providerId = (String) params.get("provider_id");
                                Objects.requireNonNull(providerId);
                                intent.putExtra("provider_id", Integer.parseInt(providerId));
                            } else if (params.containsKey("provider_ids")) {
                                String providerIds = (String) params.get("provider_ids");
                                Objects.requireNonNull(providerIds);
                                intent.putExtra("provider_ids", providerIds);
                            }
                            if (params.containsKey("phone")) {
                                intent.putExtra("phone", (String) params.get("phone"));
                            }
                            if (params.containsKey("customer_id")) {
                                intent.putExtra("customer_id", (String) params.get("customer_id"));
                            }
                            if (params.containsKey("voucher_id")) {
                                intent.putExtra("voucher_id", (String) params.get("voucher_id"));
                            }
                            return intent;
                        }
                    } catch (UnsupportedEncodingException | MalformedURLException | NullPointerException ignored) {}
                    return null;
                }
                if (path.startsWith("/in-app/share")) {
                    try {
                        // Share links need a message parameter; the optional title becomes the
                        // chooser title.
                        Map params = parseQueryParams(new URL(resolveUrl(url)));
                        if (params.containsKey("message")) {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.SEND");
                            intent.putExtra("android.intent.extra.TEXT", (String) params.get("message"));
                            intent.setType("text/plain");
                            return Intent.createChooser(intent,
                                    params.containsKey("title") ? (CharSequence) params.get("title") : null);
                        }
                    } catch (UnsupportedEncodingException | MalformedURLException | NullPointerException ignored) {}
                    return null;
                }
                if (path.startsWith("/in-app/favorites")) {
                    return new Intent(appContext, FavoritesActivity.class);
                }
                if (path.startsWith("/in-app/send-money")) {
                    return new Intent(appContext, SMActivity.class);
                }
                if (path.startsWith("/in-app/settings/change-password")) {
                    return new Intent(appContext, PasswordActivity.class);
                }
                if (path.startsWith("/in-app/settings/pin-app")) {
                    return new Intent(appContext, PinAppActivity.class);
                }
                if (path.startsWith("/in-app/settings/pin-trx")) {
                    return new Intent(appContext, PinTrxActivity.class);
                }
                if (path.startsWith("/in-app/settings")) {
                    return new Intent(appContext, SettingsActivity.class);
                }
                // Any other /in-app/ path has no screen and returns null, so handleUrl opens it in
                // the web view.
                return null;
            }
            if (path.startsWith("/user/login")) {
                return new Intent(appContext, LoginActivity.class);
            }
            if (path.startsWith("/user/forgot-password")) {
                return new Intent(appContext, ForgotPassActivity.class);
            }
            if (path.startsWith("/faq")) {
                return new Intent(appContext, FaqActivity.class);
            }
            if (path.startsWith("/akun/verifikasi")) {
                return new Intent(appContext, VerificationsActivity.class);
            }
            // The profile page and the logout link both open AccountActivity.
            if (path.startsWith("/akun/profil") || path.startsWith("/user/logout")) {
                return new Intent(appContext, AccountActivity.class);
            }
            if (path.startsWith("/akun/riwayat-saldo")) {
                return new Intent(appContext, BalanceActivity.class);
            }
            if (path.startsWith("/akun/notifikasi")) {
                return new Intent(appContext, NotificationActivity.class);
            }
            if (path.startsWith("/akun/transfer-saldo")) {
                return new Intent(appContext, BalanceActivity.class).putExtra("transfer", true);
            }
            // Unlike the prefix checks around them, deposit and transaction history match only the
            // exact path, so "/akun/deposit/x" falls through and returns null.
            if (path.equals("/akun/deposit")) {
                return new Intent(appContext, DepositActivity.class).putExtra("transfer", true);
            }
            if (path.equals("/akun/riwayat-transaksi")) {
                return new Intent(appContext, TransactionsActivity.class).putExtra("transfer", true);
            }
            if (path.startsWith("/akun/pengaturan")) {
                return new Intent(appContext, SettingsActivity.class);
            }
            if (path.startsWith("/akun/contact-us")) {
                return new Intent(appContext, ContactUsActivity.class);
            }
            if (path.startsWith("/testimonial")) {
                return new Intent(appContext, TestimonialActivity.class);
            }
            if (path.startsWith("/blog")) {
                // "/blog/my-post" matches and opens the single post with slug "my-post"; "/blog"
                // itself, or a deeper path such as "/blog/a/b", opens the blog list.
                Matcher matcher = Pattern.compile("^/blog/([-a-z0-9]+)$").matcher(path);
                if (matcher.matches()) {
                    return new Intent(appContext, BlogSinglePostActivity.class).putExtra("slug", matcher.group(1));
                }
                return new Intent(appContext, BlogActivity.class);
            }
            // Only the bare root path opens the home screen.
            if (path.equals("/")) {
                return new Intent(appContext, HomeActivity.class);
            }
            if (path.matches("^/produk/([-a-z0-9_]+)/([-a-z0-9]+)/([-a-z0-9#]+)?$")) {
                // the product id is the last dash-separated part of the path; a link without one
                // opens in the web view
                String[] parts = path.split("-");
                try {
                    Intent intent = new Intent(appContext, ProductDetailsActivity.class);
                    intent.putExtra("id", Integer.valueOf(parts[parts.length - 1]));
                    return intent;
                } catch (NumberFormatException ignored) {}
            }
        }
        return null;
    }

    public String getMainPage() {
        // Returns the raw JSON text, or "[]" when nothing is stored.
        return getPrefs().getString("main_page", "[]");
    }

    public void setMainPage(JSONArray mainPage) {
        getPrefs().edit().putString("main_page", mainPage.toString()).apply();
    }

    public void handleUrl(String url) {
        // Relative links are made absolute first. The whole URL is lowercased only to read its
        // host and path; the resolved URL in its original case is what gets opened.
        String resolved = resolveUrl(url);
        try {
            URI uri = new URI(resolved.toLowerCase());
            String host = uri.getHost();
            if (host != null && (host.replaceFirst("^www\\.", "").equals(getHost())
                    || Arrays.asList(trustedHosts).contains(host.replaceFirst("^www\\.", "")))) {
                if (uri.getPath() != null) {
                    Intent intent = resolveIntent(resolved, uri.getPath().toLowerCase());
                    if (intent != null) {
                        appContext.startActivity(intent);
                        return;
                    }
                    openWebView(resolved);
                    return;
                }
                openWebView(resolved);
                return;
            }
            // Links to other hosts, links without a host, and URLs that URI cannot parse all go to
            // the system with ACTION_VIEW.
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(resolved));
            appContext.startActivity(intent);
        } catch (URISyntaxException e) {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(resolved));
            appContext.startActivity(intent);
        }
    }

    public static Map parseQueryParams(URL url) throws UnsupportedEncodingException {
        // Splits the query on "&" and keeps only the first value of each key, in order:
        // "a=1&b&a=2&c=" gives a="1", b="" and c="". Pairs with "=" after the first character are
        // URL-decoded as UTF-8. A pair without "=", or starting with it like "=x", becomes a key
        // as written with an empty value. A URL with no query throws NullPointerException.
        Map params = new LinkedHashMap<>();
        for (String pair : url.getQuery().split("&")) {
            int index = pair.indexOf("=");
            String key;
            if (index > 0) {
                key = URLDecoder.decode(pair.substring(0, index), "UTF-8");
            } else {
                key = pair;
            }
            if (!params.containsKey(key)) {
                params.put(key,
                        index > 0 && pair.length() > ++index ? URLDecoder.decode(pair.substring(index), "UTF-8") : "");
            }
        }
        return params;
    }

    public String formatCurrency(double amount) {
        // Formats with the Indonesian locale and removes ",00", the zero-cents suffix of whole
        // amounts; amounts with nonzero cents keep their decimals.
        return NumberFormat.getCurrencyInstance(new Locale("in", "ID")).format(amount).replace(",00", "");
    }

    public String resolveUrl(String url) {
        return !url.contains("http://") && !url.contains("https://") ? buildUrl(url) : url;
    }

    public void clearSession() {}

    public void setSessionId(String value) { getPreferences().edit().putString("session_id", value).apply(); }

    public void setSessionData(String value) { getPreferences().edit().putString("session_data", value).apply(); }

    /** The saved (last used) numbers, the list the Google login also clears. */
    public void setSavedItems(JSONArray items) { getPreferences().edit().putString("last_numbers", items.toString()).apply(); }

    public Checker findChecker(int providerId, int voucherId) {
        // Loads the checker list on first use; later calls reuse it, even after the config
        // changes, until loadCheckers runs again.
        if (cachedCheckers == null) {
            cachedCheckers = loadCheckers();
        }
        for (int i = 0; i < cachedCheckers.size(); i++) {
            Checker checker = (Checker) cachedCheckers.get(i);
            // Returns the first checker that matches either the provider id or the voucher id, so
            // list order decides between several matches; null when none match.
            if (providerId == checker.getProviderId() || voucherId == checker.getVoucherId()) {
                return checker;
            }
        }
        return null;
    }

    public ArrayList loadCheckers() {
        // Each "checkers" config entry is an array of name, provider id, voucher id and an
        // optional description; ["Name", 5, 0] gives a checker without a description. An entry
        // that is not such an array is skipped on its own. Every checker gets
        // checker_request_name, "customer_info" by default, and the new list also replaces
        // cachedCheckers.
        String requestName = (String) getConfig("checker_request_name", "customer_info");
        JSONArray arr = (JSONArray) getConfig("checkers", new JSONArray());
        ArrayList list = new ArrayList();
        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONArray item = arr.getJSONArray(i);
                list.add(new Checker().setRequestName(requestName).setName(item.getString(0))
                        .setProviderId(item.getInt(1)).setVoucherId(item.getInt(2))
                        .setDescription(item.length() > 3 ? item.getString(3) : null));
            } catch (JSONException ignored) {}
        }
        cachedCheckers = list;
        return list;
    }

    public int getOffsetAtPoint(TextView tv, float x, float y) {
        // Turns a touch point into a character offset in the TextView's text, or -1 before the
        // text has a layout. The point is moved inside the padding and shifted by the scroll
        // position before the hit test.
        if (tv.getLayout() == null) return -1;
        return getOffsetAtX(tv, getLineAtY(tv, y), x);
    }

    public boolean hasPermissions(String... permissions) {
        // Returns false at the first permission that is not granted and true otherwise; with no
        // permissions, a null array or a null context it returns true.
        if (appContext != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(appContext, permission) != PackageManager.PERMISSION_GRANTED) return false;
            }
        }
        return true;
    }

    public String appendThemeParam(String url) {
        // Adds ui_mode only once: a URL without "?" gets "?ui_mode=" plus the theme, and one with
        // a query gets "&ui_mode=..." instead. A URL that already contains the same parameter is
        // returned unchanged.
        String param = "ui_mode=" + appContext.getString(R.string.app_theme);
        if (url.contains(param)) return url;
        if (url.contains("?")) return url + "&" + param;
        return url + "?" + param;
    }

    // ==================== PRIVATE HELPERS ====================

    private String getBaseUrl() {
        // Decrypts on every call; buildUrl, buildApiUrl and getHost all get the base URL through
        // here.
        return CryptoUtils.decrypt(decryptionKey, encryptedBaseUrl).toString();
    }

    private void openWebView(String url) {
        Intent intent = new Intent(appContext, WebViewActivity.class);
        intent.putExtra("url", url);
        appContext.startActivity(intent);
    }

    // scales to a width of 252 px, keeping the aspect ratio
    private Bitmap scaleLogo(Bitmap bitmap) {
        // The height is 252 divided by the width-to-height ratio, rounded: a 504×200 image has
        // ratio 2.52 and becomes 252×100. Filtering is off.
        return Bitmap.createScaledBitmap(bitmap, 252,
                Math.round(252 / ((float) bitmap.getWidth() / bitmap.getHeight())), false);
    }

    private int getLineAtY(TextView tv, float y) {
        // Subtracts the top padding and clamps negative values to 0, so with a top padding of 10 a
        // touch at y 4 maps to 0. The value is capped at the height minus the bottom padding minus
        // one, and then the vertical scroll is added.
        float clamped = Math.max(0.0F, y - tv.getTotalPaddingTop());
        float scrolledY = Math.min(tv.getHeight() - tv.getTotalPaddingBottom() - 1, clamped) + tv.getScrollY();
        return tv.getLayout().getLineForVertical((int) scrolledY);
    }

    private int getOffsetAtX(TextView tv, int line, float x) {
        return tv.getLayout().getOffsetForHorizontal(line, clampX(tv, x));
    }

    private float clampX(TextView tv, float x) {
        // Same clamping for x with the left and right padding and the horizontal scroll; a touch
        // inside the left padding maps to 0 plus scrollX.
        float clamped = Math.max(0.0F, x - tv.getTotalPaddingLeft());
        return Math.min(tv.getWidth() - tv.getTotalPaddingRight() - 1, clamped) + tv.getScrollX();
    }

    public Bitmap getLogo(int type) {
        // Prefers the stored "logo", scaled to 252 px wide when type is 1 and full size otherwise.
        // Without it, "print_logo" is returned unscaled, and null when neither is stored.
        String logo = getPreferences().getString("logo", null);
        if (logo != null) {
            if (type == 1) {
                return scaleLogo(ImageEncoder.decode(logo));
            }
            return ImageEncoder.decode(logo);
        }
        String printLogo = getPreferences().getString("print_logo", null);
        if (printLogo != null) {
            return ImageEncoder.decode(printLogo);
        }
        return null;
    }

    public void loadHtmlContent(Activity activity, WebView webView, String html) {
        // Configures the view before loading. The fragment is wrapped in a page with the bundled
        // stylesheet and font, and the asset base URL makes relative references in the fragment
        // resolve to bundled assets.
        configureWebView(activity, webView);
        webView.loadDataWithBaseURL("file:///android_asset/",
                "<!DOCTYPE html><html lang=\"en\"><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\"><link rel=\"stylesheet\" href=\"file:///android_asset/css/bootstrap.min.css\"><style type=\"text/css\">@font-face{font-family: 'OpenSans-Regular'; src: url('file:///android_asset/fonts/OpenSans-Regular.ttf');}*{font-family: 'OpenSans-Regular';}</style></head><body><div class=\"container\" style=\"padding-right:2px;padding-left:2px;\">"
                + html + "</div></body></html>", "text/html", "UTF-8", null);
    }

    public void configureWebView(Activity activity, WebView webView) {
        WebSettings settings = webView.getSettings();
        // JavaScript is on and WebAppBridge is exposed to page scripts under the name "w38s", so
        // every page loaded into this view can call it.
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setUserAgentString("WebView");
        webView.addJavascriptInterface(new WebAppBridge(activity), "w38s");
        // Downloads are not handled inside the view; the download URL goes to ACTION_VIEW through
        // the given activity.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
        });
        // When the feature is supported, force dark is turned on in night mode and off when night
        // mode is undefined or off. When the feature is unsupported the setting is left alone.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            int nightMode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (nightMode != Configuration.UI_MODE_NIGHT_UNDEFINED && nightMode != Configuration.UI_MODE_NIGHT_NO) {
                if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
                    WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_ON);
                    return;
                }
            } else {
                WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_OFF);
            }
        }
    }

    /**
     * Returns the same object as getPrefs; the class uses both names.
     */
    public SharedPreferences getPreferences() { return prefs; }
}
