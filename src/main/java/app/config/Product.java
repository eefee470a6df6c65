/*
 * Model for a product or a home-menu entry, plus the nested ProductListSettings that styles a
 * category section. fromJsonArray turns a JSON array of menu entries into Products recursively, so
 * subcategories form a tree of the same type. Several accessors share one field: title and name
 * both use name, image and imageUrl both use image, getKey returns id, and isPhoneRequired and
 * requiresPhone both return usePhoneNumber. String fields start as "", except the phone and
 * customer-ID labels and input types, which start null.
 */
package app.config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import web.id.isipulsa.appkita.R;

/**
 * A product (pulsa, e-wallet, a physical good, ...) from the stored "products" list, or a menu
 * entry of a home category section that points at one. The title of a menu entry is the product
 * name and its icon is the product image.
 */
public class Product {
    private String id = "";
    private String name = "";
    private String image = "";
    private String providerLabel = "";
    private String voucherLabel = "";
    /**
     * These four start null rather than "", and fromJsonArray never sets them, so a menu entry
     * parsed from JSON has none of them.
     */
    private String phoneNumberLabel;
    private String phoneNumberInputType;
    private String customerIdInputType;
    private String customerIdLabel;
    /**
     * Defaults to true, so a product asks for a phone number unless setUsePhoneNumber(false) is
     * called.
     */
    private boolean usePhoneNumber = true;
    private String badge = "";
    private String textColor = "";
    private String link = "";
    /**
     * Both lists stay null unless the JSON has the matching key, so null means the key was absent,
     * while an empty list means the key held [].
     */
    private ArrayList<Product> subcategories;
    private ArrayList<Integer> vouchers;

    /**
     * Reads menu entries {id, title, icon, link, badge?, text_color?, subcategories?, vouchers?}.
     */
    public static ArrayList<Product> fromJsonArray(JSONArray array) throws JSONException {
        ArrayList<Product> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws if an element is not an object, and the exception aborts the
            // whole list. "id" and "title" are required in the same way; the other keys fall back
            // to "".
            JSONObject o = array.getJSONObject(i);
            Product product = new Product();
            product.setId(o.getString("id"));
            // The entry's title lands in name through setTitle, and its icon lands in image
            // through setImageUrl.
            product.setTitle(o.getString("title"));
            product.setImageUrl(o.optString("icon", ""));
            product.setLink(o.optString("link", ""));
            product.setBadge(o.optString("badge", ""));
            // Assigned to the field directly; no setter exists for it.
            product.textColor = o.optString("text_color", "");
            if (o.has("subcategories")) {
                // The same method parses each nested array, so depth is bounded only by the JSON,
                // and an error at any depth makes the top-level call throw.
                product.subcategories = fromJsonArray(o.getJSONArray("subcategories"));
            }
            if (o.has("vouchers")) {
                JSONArray ids = o.getJSONArray("vouchers");
                product.vouchers = new ArrayList<>();
                // getInt accepts numbers and numeric strings, so ["3", 4] gives [3, 4]; a
                // non-numeric element throws.
                for (int a = 0; a < ids.length(); a++) product.vouchers.add(ids.getInt(a));
            }
            list.add(product);
        }
        return list;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The key a transaction filter uses for this product: its id. */
    public String getKey() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return name;
    }

    public void setTitle(String title) {
        // Writes name, so setTitle and setName overwrite each other; setImage and setImageUrl
        // share image in the same way.
        this.name = title;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImageUrl() {
        return image;
    }

    public void setImageUrl(String imageUrl) {
        this.image = imageUrl;
    }

    /** The bundled picture shown when there is no image URL. */
    public int getImageRes() {
        // Does not depend on any field; every Product returns the same drawable.
        return R.drawable.image_default;
    }

    public String getProviderLabel() {
        return providerLabel;
    }

    public void setProviderLabel(String providerLabel) {
        this.providerLabel = providerLabel;
    }

    public String getVoucherLabel() {
        return voucherLabel;
    }

    public void setVoucherLabel(String voucherLabel) {
        this.voucherLabel = voucherLabel;
    }

    public void setPhoneNumberLabel(String phoneNumberLabel) {
        this.phoneNumberLabel = phoneNumberLabel;
    }

    public void setPhoneNumberInputType(String phoneNumberInputType) {
        this.phoneNumberInputType = phoneNumberInputType;
    }

    /** The phone input type ("rp" sends only its digits), or null. */
    public String getPhoneFormat() {
        return phoneNumberInputType;
    }

    public void setCustomerIdInputType(String customerIdInputType) {
        this.customerIdInputType = customerIdInputType;
    }

    /** The customer-ID input type ("rp" sends only its digits), or null. */
    public String getCustomerIdInputType() {
        return customerIdInputType;
    }

    /** Null when the product has no customer-ID field. */
    public String getCustomerIdLabel() {
        return customerIdLabel;
    }

    public void setCustomerIdLabel(String customerIdLabel) {
        this.customerIdLabel = customerIdLabel;
    }

    public void setUsePhoneNumber(boolean usePhoneNumber) {
        this.usePhoneNumber = usePhoneNumber;
    }

    public boolean isPhoneRequired() {
        return usePhoneNumber;
    }

    public boolean requiresPhone() {
        return usePhoneNumber;
    }

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    /** "" means the default colour. */
    public String getTextColor() {
        return textColor;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /** Null when there are none. */
    public ArrayList<Product> getSubcategories() {
        return subcategories;
    }

    /** Voucher ids, null when there are none. */
    public ArrayList<Integer> getVouchers() {
        return vouchers;
    }

    /**
     * How a category section shows its products.
     */
    public static class ProductListSettings {
        /**
         * 0 unless set. The setters return this so settings chain, e.g. new
         * ProductListSettings().setSpanCount(5).setMaxVisible(10).
         */
        private int maxVisible;
        /**
         * Default layout: 4 columns, round icons, title, divider and margins shown, and the hide
         * button off; a caller sets only what differs.
         */
        private int spanCount = 4;
        private boolean circleIcon = true;
        private boolean showHideButton;
        private boolean showTitle = true;
        private boolean showDivider = true;
        private boolean useMargin = true;
        /**
         * The colour strings default to null, unlike Product's textColor, which starts as ""; here
         * null, not "", marks an unset colour.
         */
        private String backgroundColor;
        private String borderColor;
        private String titleColor;
        private String dividerColor;
        private String categoryColor;

        public int getMaxVisible() {
            return maxVisible;
        }

        public ProductListSettings setMaxVisible(int maxVisible) {
            this.maxVisible = maxVisible;
            return this;
        }

        public int getSpanCount() {
            return spanCount;
        }

        public ProductListSettings setSpanCount(int spanCount) {
            this.spanCount = spanCount;
            return this;
        }

        public boolean isCircleIcon() {
            return circleIcon;
        }

        public ProductListSettings setCircleIcon(boolean circleIcon) {
            this.circleIcon = circleIcon;
            return this;
        }

        public boolean isShowHideButton() {
            return showHideButton;
        }

        public ProductListSettings setShowHideButton(boolean showHideButton) {
            this.showHideButton = showHideButton;
            return this;
        }

        public boolean isShowTitle() {
            return showTitle;
        }

        public ProductListSettings setShowTitle(boolean showTitle) {
            this.showTitle = showTitle;
            return this;
        }

        public boolean isShowDivider() {
            return showDivider;
        }

        public ProductListSettings setShowDivider(boolean showDivider) {
            this.showDivider = showDivider;
            return this;
        }

        public boolean isUseMargin() {
            return useMargin;
        }

        public ProductListSettings setUseMargin(boolean useMargin) {
            this.useMargin = useMargin;
            return this;
        }

        public String getBackgroundColor() {
            return backgroundColor;
        }

        public ProductListSettings setBackgroundColor(String backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public String getBorderColor() {
            return borderColor;
        }

        public ProductListSettings setBorderColor(String borderColor) {
            this.borderColor = borderColor;
            return this;
        }

        public String getTitleColor() {
            return titleColor;
        }

        public ProductListSettings setTitleColor(String titleColor) {
            this.titleColor = titleColor;
            return this;
        }

        public String getDividerColor() {
            return dividerColor;
        }

        public ProductListSettings setDividerColor(String dividerColor) {
            this.dividerColor = dividerColor;
            return this;
        }

        public String getCategoryColor() {
            return categoryColor;
        }

        public ProductListSettings setCategoryColor(String categoryColor) {
            this.categoryColor = categoryColor;
            return this;
        }
    }
}
