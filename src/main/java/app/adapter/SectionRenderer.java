/*
 * Builds a screen from a JSON array of section descriptors by appending one view per section to
 * container. addSections maps each descriptor's "id" to a model object filled from its JSON, and
 * createItemView matches the model's class to the section builder that makes the view. Builders
 * receive this renderer, so they share its activity, container, checkout callback, prefs, the
 * listener set through setListener, and currentStage. Category and product sections also depend on
 * stored config and on whether the username is "demo".
 */
package app.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import components.BannerSection;
import components.CategorySectionBuilder;
import components.HeaderSectionBuilder;
import components.ProductSection;
import components.ProductSectionBuilder;
import components.ProductSectionLabel;
import components.RunningTextSection;
import components.TextSectionBuilder;
import components.WebViewSection;

import app.config.ConfigManager;
import app.config.Product;
import app.dialog.CheckoutDialog;
import app.network.WebAppBridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import web.id.isipulsa.appkita.R;

public class SectionRenderer {
    /**
     * Null until setListener is called; the section builders read it through this renderer.
     */
    public WebAppBridge listener;
    /**
     * Public and mutable; it starts as "onCreate" and is left for the caller and the builders to
     * read or change.
     */
    public String currentStage = "onCreate";
    public final CheckoutDialog.CheckoutCallback callback;
    public final LinearLayout container;
    public final Activity activity;
    public final ConfigManager prefs;

    public SectionRenderer(Activity activity, LinearLayout container, CheckoutDialog.CheckoutCallback callback) {
        this.activity = activity;
        this.container = container;
        this.callback = callback;
        // ConfigManager is obtained once here and used for the config, username, product and
        // category lookups below.
        prefs = ConfigManager.getInstance(activity);
    }

    /**
     * Sections are handled in array order, so views appear in that order. A missing required key
     * throws JSONException out of the loop, and views added before that point stay in the
     * container.
     */
    public void addSections(JSONArray sections) throws JSONException {
        for (int i = 0; i < sections.length(); ++i) {
            var section = sections.getJSONObject(i);
            // Descriptors whose id matches no case are skipped without adding a view.
            switch (section.getString("id")) {
                case "banner": {
                    var data = section.getJSONArray("data");
                    // A banner section with an empty data array adds no view.
                    if (data.length() > 0) {
                        var model = new BannerSection.BannerModel();
                        for (int a = 0; a < data.length(); a++) {
                            var item = new BannerSection.BannerModel.BannerItem();
                            item.imageUrl = data.getJSONObject(a).getString("image");
                            item.link = data.getJSONObject(a).getString("url");
                            model.banners.add(item);
                        }
                        // A missing "config" is passed to fromJson as an empty object.
                        model.settings = BannerSection.BannerModel.BannerSettings.fromJson(section.has("config") ? section.getJSONObject("config") : new JSONObject());
                        addItemView(model);
                    }

                    break;
                }
                // Both ids build the same running-text section.
                case "text_marquee":
                case "running_text":
                    // An empty text skips the section; the two colour settings are optional and
                    // each is copied only when present.
                    if (!section.getString("text").isEmpty()) {
                        var model = new RunningTextSection.RunningTextModel();
                        model.text = section.getString("text");
                        if (section.has("config")) {
                            if (section.getJSONObject("config").has("text_color")) {
                                model.textColor = section.getJSONObject("config").getString("text_color");
                            }
                            if (section.getJSONObject("config").has("background_color")) {
                                model.backgroundColor = section.getJSONObject("config").getString("background_color");
                            }
                        }
                        addItemView(model);
                    }
                    break;
                case "category": {
                    // The stored "xproducts" config decides which categories appear. If it has
                    // "show": true the default categories are used, and if it has "show": false
                    // this section's categories are used. Without that key, the "demo" user gets
                    // the defaults and everyone else gets this section.
                    JSONObject xproducts = (JSONObject) prefs.getConfig("xproducts", new JSONObject());
                    if (xproducts.has("show")) {
                        if (xproducts.getBoolean("show")) {
                            addDefaultSections();
                        } else {
                            addCategorySection(section);
                        }
                    } else if (prefs.getUsername().equalsIgnoreCase("demo")) {
                        addDefaultSections();
                    } else {
                        addCategorySection(section);
                    }
                    break;
                }
                case "product":
                    // Product sections are left out entirely for the "demo" user, compared without
                    // regard to case.
                    if (!prefs.getUsername().equalsIgnoreCase("demo")) {
                        var data = section.getJSONArray("data");
                        if (data.length() > 0) {
                            // "orientation" is required; only the exact value "horizontal" gives
                            // the horizontal model, and any other value gives the vertical
                            // ProductSection. Data entries are read with getInt, so each must be
                            // numeric.
                            if (section.getString("orientation").equals("horizontal")) {
                                var model = new ProductSectionBuilder.HorizontalProductModel();
                                model.title = section.getString("title");
                                for (int a = 0; a < data.length(); a++) {
                                    model.products.add(a, data.getInt(a));
                                }
                                model.callback = callback;
                                addItemView(model);
                            } else {
                                var model = new ProductSection.ProductSectionModel();
                                model.title = section.getString("title");
                                for (int a = 0; a < data.length(); a++) {
                                    model.products.add(a, data.getInt(a));
                                }
                                model.detail = callback;
                                addItemView(model);
                            }
                        }
                    }
                    break;
                case "webview": {
                    var model = new WebViewSection.WebViewModel();
                    // The section's "data" string is used as the URL with no emptiness check.
                    model.url = section.getString("data");
                    addItemView(model);
                    break;
                }
            }
        }
    }

    /**
     * Adds one category section per entry of the stored default categories. Each gets fixed
     * settings: 32 visible items, 4 columns, circle icons, a hide button, title, divider and
     * margins, and no "more" link.
     */
    private void addDefaultSections() throws JSONException {
        JSONArray defaultItems = prefs.getDefaultCategories();
        for (int i = 0; i < defaultItems.length(); i++) {
            CategorySectionBuilder.CategoryModel model = new CategorySectionBuilder.CategoryModel();
            model.title = defaultItems.getJSONObject(i).getString("title");
            model.more = null;
            model.products = Product.fromJsonArray(defaultItems.getJSONObject(i).getJSONArray("contents"));
            model.settings = new Product.ProductListSettings().setMaxVisible(32).setSpanCount(4).setCircleIcon(true).setShowHideButton(true)
                    .setShowTitle(true).setShowDivider(true).setUseMargin(true);
            addItemView(model);
        }
    }

    private void addCategorySection(JSONObject section) throws JSONException {
        CategorySectionBuilder.CategoryModel model = new CategorySectionBuilder.CategoryModel();
        // Falls back to the localized category string when the section has no title.
        model.title = section.has("title") ? section.getString("title") : activity.getString(R.string.category);

        // settings
        if (section.get("data") instanceof JSONObject) {
            // Reached when "data" is an object. max_visible and circle_icon are required there,
            // while span_count (default 4), use_margin, show_title and show_divider (default true)
            // are optional. section.get throws if "data" is missing.
            JSONObject settings = section.getJSONObject("data");
            model.settings.setMaxVisible(settings.getInt("max_visible"));
            model.settings.setSpanCount(settings.has("span_count") ? settings.getInt("span_count") : 4);
            model.settings.setCircleIcon(settings.getBoolean("circle_icon"));
            model.settings.setUseMargin(settings.has("use_margin") ? settings.getBoolean("use_margin") : true);
            model.settings.setShowTitle(settings.has("show_title") ? settings.getBoolean("show_title") : true);
            model.settings.setShowDivider(settings.has("show_divider") ? settings.getBoolean("show_divider") : true);

            if (settings.has("colors")) {
                JSONObject colors = settings.getJSONObject("colors");
                // Each colour key missing from "colors" is set to null.
                model.settings.setBackgroundColor(colors.has("background") ? colors.getString("background") : null);
                model.settings.setBorderColor(colors.has("border") ? colors.getString("border") : null);
                model.settings.setTitleColor(colors.has("title") ? colors.getString("title") : null);
                model.settings.setDividerColor(colors.has("divider") ? colors.getString("divider") : null);
                model.settings.setCategoryColor(colors.has("category") ? colors.getString("category") : null);
            }
        } else {
            // Any non-object "data" gives these fixed settings, with max visible set to 0.
            model.settings.setMaxVisible(0);
            model.settings.setSpanCount(4);
            model.settings.setCircleIcon(true);
            model.settings.setUseMargin(true);
            model.settings.setShowTitle(true);
            model.settings.setShowDivider(true);
        }
        // The hide button is always off here, unlike the default category sections.
        model.settings.setShowHideButton(false);

        // categories & more button
        if (section.has("contents") && section.getJSONArray("contents").length() > 0) {
            // "more" must be an array whose index 0 is the label and index 1 is the URL.
            if (section.has("more")) {
                model.more.label = section.getJSONArray("more").getString(0);
                model.more.url = section.getJSONArray("more").getString(1);
            } else {
                model.more = null;
            }
            model.products = Product.fromJsonArray(section.getJSONArray("contents"));
        } else {
            // With no contents, every stored product becomes a category item and no "more" link is
            // shown.
            model.more = null;

            for (Object entry : prefs.getProducts()) {
                Product contentProduct = (Product) entry;
                // A new Product is built so the empty badge set here leaves the stored product
                // untouched.
                var item = new Product();
                item.setId(contentProduct.getId());
                item.setImageUrl(contentProduct.getImageUrl());
                item.setTitle(contentProduct.getTitle());
                item.setBadge("");
                model.products.add(item);
            }
        }

        addItemView(model);
    }

    /**
     * A model of an unrecognized type yields no view, and nothing is added.
     */
    public void addItemView(Object model) {
        View view = createItemView(model);
        if (view != null) {
            container.addView(view);
        }
    }

    /**
     * Swaps the child at index for a freshly built view. The index counts every child of
     * container, not only section views. Nothing changes if the model type is unrecognized.
     */
    public void replaceItemView(int index, Object model) {
        View view = createItemView(model);
        if (view != null) {
            container.removeViewAt(index);
            container.addView(view, index);
        }
    }

    /**
     * Matches the model's class to its builder. WebViewSection is started with load() instead of
     * bind(), and the builder's view field is returned.
     */
    private View createItemView(Object model) {
        if (model instanceof TextSectionBuilder.TextModel) {
            return new TextSectionBuilder(this, (TextSectionBuilder.TextModel) model).bind().view;
        } else if (model instanceof HeaderSectionBuilder.HeaderModel) {
            return new HeaderSectionBuilder(this, (HeaderSectionBuilder.HeaderModel) model).bind().view;
        } else if (model instanceof BannerSection.BannerModel) {
            return new BannerSection(this, (BannerSection.BannerModel) model).bind().view;
        } else if (model instanceof RunningTextSection.RunningTextModel) {
            return new RunningTextSection(this, (RunningTextSection.RunningTextModel) model).bind().view;
        } else if (model instanceof WebViewSection.WebViewModel) {
            return new WebViewSection(this, (WebViewSection.WebViewModel) model).load().view;
        } else if (model instanceof ProductSection.ProductSectionModel) {
            return new ProductSection(this, (ProductSection.ProductSectionModel) model).bind().view;
        } else if (model instanceof ProductSectionBuilder.HorizontalProductModel) {
            return new ProductSectionBuilder(this, (ProductSectionBuilder.HorizontalProductModel) model).bind().view;
        } else if (model instanceof CategorySectionBuilder.CategoryModel) {
            return new CategorySectionBuilder(this, (CategorySectionBuilder.CategoryModel) model).bind().view;
        } else if (model instanceof ProductSectionLabel.LabelModel) {
            return new ProductSectionLabel(this, (ProductSectionLabel.LabelModel) model).bind().view;
        }
        return null;
    }

    /**
     * Sets the listener the builders read through this renderer; it should be set before sections
     * that use it are built.
     */
    public void setListener(WebAppBridge listener) {
        this.listener = listener;
    }
}
