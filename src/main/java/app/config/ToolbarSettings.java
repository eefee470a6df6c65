/*
 * Keeps the two server JSON objects for the home toolbar as raw strings in the app's preferences
 * and rebuilds a ToolbarSettings from them when asked. Until save has run, or when the stored text
 * is not valid JSON, load returns the app name as title, an empty logo and no button.
 */
package app.config;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import web.id.isipulsa.appkita.R;

/**
 * The home toolbar as the server last sent it ("toolbar" and "toolbar_button"), kept in the
 * preferences. Every string is non-null; an empty one means "not set".
 */
public class ToolbarSettings {
    private static final String PREF_TOOLBAR = "toolbar_settings";
    private static final String PREF_BUTTON = "toolbar_button_settings";

    public String logoUrl = "";
    public String title = "";
    /** null when there is no button. */
    public Button button;

    public static class Button {
        public String label = "";
        public String icon = "";
        public String iconPosition = "";
        public String url = "";
        public boolean showBadge;
        public Colors colors = new Colors();
    }

    public static class Colors {
        public String background = "";
        public String stroke = "";
        public String text = "";
        public String badgeColor = "";
    }

    /**
     * toolbar: {title, logo}; button: {label, url, icon, icon_position, show_badge,
     * colors{background, stroke, text, badge}}, an empty button object meaning no button.
     */
    public static void save(Context context, JSONObject toolbar, JSONObject button) {
        // Both strings go through one editor, so they are stored together; apply writes to disk in
        // the background, but later reads in the same process already see the new values.
        ConfigManager.getInstance(context).getPreferences().edit()
                .putString(PREF_TOOLBAR, toolbar.toString())
                .putString(PREF_BUTTON, button.toString())
                .apply();
    }

    public static ToolbarSettings load(Context context) {
        ToolbarSettings settings = new ToolbarSettings();
        // The title is set before parsing, so a missing "title" key or a parse failure leaves the
        // app name.
        settings.title = context.getString(R.string.app_name);
        try {
            JSONObject toolbar = new JSONObject(ConfigManager.getInstance(context).getPreferences().getString(PREF_TOOLBAR, "{}"));
            settings.title = toolbar.optString("title", settings.title);
            settings.logoUrl = toolbar.optString("logo", "");

            // The button is parsed after the toolbar, so a broken button string still keeps the
            // title and logo already read.
            JSONObject button = new JSONObject(ConfigManager.getInstance(context).getPreferences().getString(PREF_BUTTON, "{}"));
            // The presence of "label" is the only test for a button: a saved object with other
            // keys but no label also leaves button null.
            if (button.has("label")) {
                Button b = new Button();
                b.label = button.getString("label");
                b.icon = button.optString("icon", "");
                b.iconPosition = button.optString("icon_position", "");
                b.url = button.optString("url", "");
                b.showBadge = button.optBoolean("show_badge", false);
                JSONObject colors = button.optJSONObject("colors");
                // Without a "colors" object every colour stays "", which callers read as not set.
                if (colors != null) {
                    b.colors.background = colors.optString("background", "");
                    b.colors.stroke = colors.optString("stroke", "");
                    b.colors.text = colors.optString("text", "");
                    b.colors.badgeColor = colors.optString("badge", "");
                }
                settings.button = b;
            }
        } catch (JSONException ignored) {
            // a broken saved value leaves the defaults
        }
        return settings;
    }
}
