/*
 * Builds the version 5 home header in three passes over one inflated layout. First it binds the
 * optional toolbar into the screen's own toolbar view. Then it fills the top body with a banner
 * and a menu. Last it fills the card with the headline, the main menu and the flash info. Drawing
 * of menus and flash info goes through HeaderSectionBuilder's static helpers, and the balance bar
 * through ProductSectionLabel, so their rules hold here too. Body and card colors from the server
 * apply only in the light theme; the divider color applies in both.
 */
package components;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.card.MaterialCardView;

import app.adapter.SectionRenderer;
import app.config.Product;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import web.id.isipulsa.appkita.R;

/**
 * The home header of the server's top menu version 5: an optional own toolbar, a top part with a
 * banner and a menu, and a card with the headline (balance bar and shortcuts), the main menu and
 * the flash info line.
 */
public class TextSectionBuilder {

    public final SectionRenderer screen;
    public final TextModel data;
    public final View view;

    public static class TextModel {
        public Content content = new Content();
        /** null when the top menu has no toolbar of its own. */
        public ToolbarSection.Data toolbar = new ToolbarSection.Data();
        public Body body = new Body();

        public static class Content {
            public HeaderSectionBuilder.Menu menu = new HeaderSectionBuilder.Menu();
            public String backgroundColor = "";
            public String borderColor = "";
            public String dividerColor = "";
            /** null when there is none. */
            public Config.Headline headline;
            /** null when there is none. */
            public HeaderSectionBuilder.FlashInfo flashInfo;
        }

        public static class Body {
            /** null when there is none. */
            public BannerSection.BannerModel banner;
            /** null when there is none. */
            public HeaderSectionBuilder.Menu menu;
            public String backgroundColor = "";
        }
    }

    /** The top menu (version 5) as HomeActivity reads it. */
    public static class Config extends TextModel {

        /** The card's first row: the balance bar and a few shortcut items. */
        public static class Headline {
            public boolean showBalance = true;
            public String textColor = "";
            public ArrayList<Product> items = new ArrayList<>();

            public static class Parser {
                /** {show_balance?, text_color?, menu?: [items]} */
                public static Headline parse(JSONObject json) throws JSONException {
                    Headline headline = new Headline();
                    // show_balance defaults to true, so a headline with no keys still shows the
                    // balance bar but no shortcuts.
                    headline.showBalance = json.optBoolean("show_balance", true);
                    headline.textColor = json.optString("text_color", "");
                    if (json.has("menu")) {
                        headline.items = Product.fromJsonArray(json.getJSONArray("menu"));
                    }
                    return headline;
                }
            }
        }
    }

    public TextSectionBuilder(SectionRenderer screen, TextModel data) {
        this.screen = screen;
        this.data = data;
        // Inflated with no parent; bind() fills it and the caller adds view.
        view = View.inflate(screen.activity, R.layout.main_content_top_menu, null);
    }

    public TextSectionBuilder bind() {
        // Read once, so every color choice in bind() agrees on the theme.
        boolean light = !screen.prefs.isDarkTheme();
        // The toolbar is drawn into data.toolbar.view, not into this layout, so both the data and
        // its target view must be present.
        if (data.toolbar != null && data.toolbar.view != null) {
            new ToolbarSection(screen, data.toolbar).bind();
        }

        // top part: banner and menu
        View body = view.findViewById(R.id.body);
        LinearLayout bannerContainer = view.findViewById(R.id.bannerContainer);
        // A banner model with no banners adds nothing, leaving the container empty.
        if (data.body.banner != null && !data.body.banner.banners.isEmpty()) {
            bannerContainer.addView(new BannerSection(screen, data.body.banner).bind().view);
        }
        // body.menu may be null; bindMenu hides the list in that case.
        HeaderSectionBuilder.bindMenu(screen, view.findViewById(R.id.bodyMenu), data.body.menu);
        if (light && !data.body.backgroundColor.isEmpty()) {
            body.setBackgroundColor(Color.parseColor(data.body.backgroundColor));
        }

        // the card
        MaterialCardView card = view.findViewById(R.id.materialCardView);
        if (light) {
            if (!data.content.backgroundColor.isEmpty()) {
                card.setCardBackgroundColor(ColorStateList.valueOf(Color.parseColor(data.content.backgroundColor)));
            }
            if (!data.content.borderColor.isEmpty()) {
                card.setStrokeColor(Color.parseColor(data.content.borderColor));
                // The stroke is one density-independent pixel, e.g. density 2.75 gives round(2.75)
                // = 3 px. Without a border color the card keeps its default stroke.
                card.setStrokeWidth(Math.round(screen.activity.getResources().getDisplayMetrics().density));
            }
        }

        View headlineView = view.findViewById(R.id.headline);
        Config.Headline headline = data.content.headline;
        if (headline != null) {
            headlineView.setVisibility(View.VISIBLE);
            View balanceBar = view.findViewById(R.id.balanceBar);
            // With showBalance false, only the balance bar is hidden; the headline row still shows
            // its shortcuts.
            if (headline.showBalance) {
                ProductSectionLabel.bindBalanceBar(screen, balanceBar);
                // The headline text color tints only the balance text, not the shortcuts.
                if (light && !headline.textColor.isEmpty()) {
                    ((android.widget.TextView) balanceBar.findViewById(R.id.balance)).setTextColor(Color.parseColor(headline.textColor));
                }
            } else {
                balanceBar.setVisibility(View.GONE);
            }
            HeaderSectionBuilder.Menu shortcuts = new HeaderSectionBuilder.Menu();
            shortcuts.items = headline.items;
            // One column per shortcut puts them all in a single row, e.g. 3 items give 3 columns.
            // With no items, max keeps the span at 1 and bindMenu hides the empty list.
            shortcuts.columns = Math.max(1, headline.items.size());
            shortcuts.compact = true;
            HeaderSectionBuilder.bindMenu(screen, view.findViewById(R.id.headlineMenu), shortcuts);
        } else {
            headlineView.setVisibility(View.GONE);
        }

        View divider = view.findViewById(R.id.divider);
        if (!data.content.dividerColor.isEmpty()) {
            divider.setBackgroundColor(Color.parseColor(data.content.dividerColor));
        }
        // The divider sits between headline and main menu, so it needs both; a card with only a
        // menu shows no divider.
        divider.setVisibility(headline != null && !data.content.menu.items.isEmpty() ? View.VISIBLE : View.GONE);

        HeaderSectionBuilder.bindMenu(screen, view.findViewById(R.id.menu), data.content.menu);
        HeaderSectionBuilder.bindFlashInfo(screen, view.findViewById(R.id.flashInfo), data.content.flashInfo);
        return this;
    }
}
