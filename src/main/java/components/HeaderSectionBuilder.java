/*
 * Builds the version 1 home header from the server's top menu. The nested Parser classes turn JSON
 * into Title, Menu and FlashInfo values, and a HeaderModel carries them into the constructor,
 * which only inflates the layout. bind() then fills the layout in a fixed order: title, shared
 * balance bar, divider, menu and flash info. It returns the builder so the caller can reach view.
 * Server colors are skipped in the dark theme, except the divider color. The static bindMenu and
 * bindFlashInfo take their view and data as arguments, so the version 5 header can reuse them on
 * its own views.
 */
package components;

import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.MenuItemAdapter;
import app.adapter.SectionRenderer;
import app.config.Product;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import web.id.isipulsa.appkita.R;

/**
 * The home header of the server's top menu (version 1): title, balance bar, a menu of icons and
 * an optional flash info line. Its Menu and FlashInfo are also used by the version 5 header.
 */
public class HeaderSectionBuilder {

    public final SectionRenderer screen;
    public final HeaderModel data;
    public final View view;

    /**
     * Plain holder the caller fills before bind(); colors default to empty, which bind() treats as
     * "keep the layout's color".
     */
    public static class HeaderModel {
        public String backgroundColor = "";
        public String dividerColor = "";
        public Title title = new Title();
        public Menu menu = new Menu();
        /** null when there is none. */
        public FlashInfo flashInfo;
        /** The home screen has its own background image: the header stays transparent. */
        public boolean hasBackground;
    }

    /** The top menu (version 1) as HomeActivity reads it. */
    public static class Config extends HeaderModel {
    }

    public static class Title {
        public String text = "";
        public String textColor = "";

        public static class Parser {
            /** "title" as a string (with "title_color") or as {text, text_color}, from the whole top menu. */
            public static Title parse(JSONObject json) throws JSONException {
                // A missing "title" keeps the empty text, which bind() turns into a hidden title
                // view.
                Title title = new Title();
                if (json.has("title")) {
                    // Two shapes are accepted. {"title":{"text":"Pulsa","text_color":"#FFFFFF"}}
                    // reads both values from the object. {"title":"Pulsa","title_color":"#FFFFFF"}
                    // reads them from the top menu itself. In the object form "text" is required,
                    // and getString throws if it is missing.
                    if (json.get("title") instanceof JSONObject) {
                        JSONObject t = json.getJSONObject("title");
                        title.text = t.getString("text");
                        title.textColor = t.optString("text_color", "");
                    } else {
                        title.text = json.getString("title");
                        title.textColor = json.optString("title_color", "");
                    }
                }
                return title;
            }
        }
    }

    public static class Menu {
        /** "grid" (icon over title) or "list" (icon beside title). */
        public String style = "grid";
        public int columns = 4;
        public boolean compact;
        public ArrayList<Product> items = new ArrayList<>();

        public static class Parser {
            /**
             * An array of items, or {style?, columns?, compact?, items}; each item is
             * {id, title, icon, link, badge?, text_color?}. Any other value is an empty menu.
             */
            public static Menu parse(Object json) throws JSONException {
                Menu menu = new Menu();
                if (json instanceof JSONArray) {
                    menu.items = Product.fromJsonArray((JSONArray) json);
                } else if (json instanceof JSONObject) {
                    JSONObject object = (JSONObject) json;
                    menu.style = object.optString("style", "grid");
                    // The column default follows the style: {"style":"list"} with no "columns"
                    // gives 1, and any other style gives 4. An explicit "columns" always wins.
                    menu.columns = object.optInt("columns", menu.style.equals("list") ? 1 : 4);
                    menu.compact = object.optBoolean("compact", false);
                    // Without "items" the menu keeps its empty list, which hides both the menu and
                    // the header's divider.
                    if (object.has("items")) {
                        menu.items = Product.fromJsonArray(object.getJSONArray("items"));
                    }
                }
                return menu;
            }
        }
    }

    public static class FlashInfo {
        public String text = "";
        public String url = "";
        public String textColor = "";
        public String backgroundColor = "";

        public static class Parser {
            /** {text (HTML), url?, text_color?, background_color?} */
            public static FlashInfo parse(JSONObject json) throws JSONException {
                FlashInfo info = new FlashInfo();
                // getString throws JSONException when "text" is absent, so a flash info without
                // text fails the whole parse instead of giving an empty line.
                info.text = json.getString("text");
                info.url = json.optString("url", "");
                info.textColor = json.optString("text_color", "");
                info.backgroundColor = json.optString("background_color", "");
                return info;
            }
        }
    }

    public HeaderSectionBuilder(SectionRenderer screen, HeaderModel data) {
        this.screen = screen;
        this.data = data;
        // Inflated with no parent, so the caller must add view to a container; nothing is filled
        // until bind().
        view = View.inflate(screen.activity, R.layout.main_content_header, null);
    }

    public HeaderSectionBuilder bind() {
        // All three conditions must hold: no screen background image, a nonempty color, and the
        // light theme. Otherwise the layout's background stays. The color must be a string
        // Color.parseColor accepts, such as "#RRGGBB", or it throws.
        if (!data.hasBackground && !data.backgroundColor.isEmpty() && !screen.prefs.isDarkTheme()) {
            view.setBackgroundColor(Color.parseColor(data.backgroundColor));
        }

        TextView title = view.findViewById(R.id.title);
        title.setText(data.title.text);
        title.setVisibility(data.title.text.isEmpty() ? View.GONE : View.VISIBLE);
        if (!data.title.textColor.isEmpty() && !screen.prefs.isDarkTheme()) {
            title.setTextColor(Color.parseColor(data.title.textColor));
        }

        // The balance and unread count come from stored preferences, not from data.
        ProductSectionLabel.bindBalanceBar(screen, view);

        View divider = view.findViewById(R.id.divider);
        // Unlike the other colors, the divider color is applied in the dark theme too.
        if (!data.dividerColor.isEmpty()) {
            divider.setBackgroundColor(Color.parseColor(data.dividerColor));
        }
        // The divider sits above the menu, so it is hidden whenever the menu has no items.
        divider.setVisibility(data.menu.items.isEmpty() ? View.GONE : View.VISIBLE);

        bindMenu(screen, view.findViewById(R.id.menu), data.menu);
        bindFlashInfo(screen, view.findViewById(R.id.flashInfo), data.flashInfo);
        return this;
    }

    /** Shows a menu's items in the list (hidden when it has none); a tap opens the item's link. */
    static void bindMenu(SectionRenderer screen, RecyclerView list, Menu menu) {
        // A null menu, which the version 5 body menu can be, is treated like an empty one.
        if (menu == null || menu.items.isEmpty()) {
            list.setVisibility(View.GONE);
            return;
        }
        list.setVisibility(View.VISIBLE);
        list.setNestedScrollingEnabled(false);
        // GridLayoutManager needs at least one span, so a columns value of 0 or less becomes 1.
        // The adapter still receives the raw columns value.
        list.setLayoutManager(new GridLayoutManager(screen.activity, Math.max(1, menu.columns)));
        MenuItemAdapter adapter = new MenuItemAdapter(menu.style, menu.columns, menu.compact);
        list.setAdapter(adapter);
        // Items are added one call each after the adapter is attached, so the list fills in menu
        // order.
        for (Product item : menu.items) {
            adapter.addItem(item);
        }
    }

    /** Shows the running flash info line (hidden when there is none); a tap opens its url. */
    static void bindFlashInfo(SectionRenderer screen, TextView textView, FlashInfo info) {
        if (info == null || info.text.isEmpty()) {
            textView.setVisibility(View.GONE);
            return;
        }
        textView.setVisibility(View.VISIBLE);
        // FROM_HTML_MODE_LEGACY exists only from API 24 (N); older devices use the single-argument
        // fromHtml.
        textView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(info.text, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(info.text));
        // In the dark theme both server colors are ignored, so the layout's theme colors stay.
        if (!screen.prefs.isDarkTheme()) {
            if (!info.textColor.isEmpty()) {
                textView.setTextColor(Color.parseColor(info.textColor));
            }
            if (!info.backgroundColor.isEmpty()) {
                textView.setBackgroundColor(Color.parseColor(info.backgroundColor));
            }
        }
        // A TextView runs a marquee only while selected, so the line is selected and kept to a
        // single line.
        textView.setSelected(true);
        textView.setSingleLine();
        // With no url, the line gets no click listener.
        if (!info.url.isEmpty()) {
            textView.setOnClickListener(v -> screen.prefs.handleUrl(info.url));
        }
    }
}
