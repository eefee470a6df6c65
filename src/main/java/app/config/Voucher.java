/*
 * Builds a Serializable voucher from one server JSON object through fromJson, which reads the
 * required keys strictly and the optional ones with defaults. fromJson needs the Context only to
 * reach ConfigManager for currency formatting and url resolving. There are no setters, so the
 * fields keep their parsed values. Several getters are second names for the same field.
 */
package app.config;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One voucher (a purchasable item) of a product, as sent by the server in "vouchers",
 * "vouchers_by_id", "product_details" and "ppob_product". It is passed between screens as a
 * Serializable extra.
 */
public class Voucher implements Serializable {
    private int id;
    private String productId;
    private int providerId;
    private String providerName;
    private String name;
    private int price;
    private String priceText;
    private int status;
    private int kind;
    private int shipping;
    private int weight;
    private String imageUrl;
    private String url;
    private int minQuantity;
    private int maxQuantity;
    private String checkPhone;
    private String checkCustomerId;

    /**
     * Reads a voucher object. The price text is formatted here with the app's currency format and
     * a relative image path is made absolute against the server.
     */
    public static Voucher fromJson(Context context, JSONObject json) throws JSONException {
        ConfigManager config = ConfigManager.getInstance(context);
        Voucher voucher = new Voucher();
        // The id, product_id, provider_id, provider_name, name and price are required: if one is
        // missing or of the wrong type, getInt or getString throws JSONException and no voucher is
        // returned.
        voucher.id = json.getInt("id");
        voucher.productId = json.getString("product_id");
        voucher.providerId = json.getInt("provider_id");
        voucher.providerName = json.getString("provider_name");
        voucher.name = json.getString("name");
        voucher.price = json.getInt("price");
        // The price is formatted once, when read, so priceText uses the currency format in force
        // at parse time.
        voucher.priceText = config.formatCurrency(voucher.price);
        // Optional keys default as follows: status 1 (can be bought), and kind, shipping and
        // weight 0 (not shipped, no weight).
        voucher.status = json.optInt("status", 1);
        voucher.kind = json.optInt("kind", 0);
        voucher.shipping = json.optInt("shipping", 0);
        voucher.weight = json.optInt("weight", 0);
        // With no "image" key, the path is built from the id (for example, id 42 gives
        // /assets/vouchers/42.png), and resolveUrl then makes it absolute.
        voucher.imageUrl = config.resolveUrl(json.optString("image", "/assets/vouchers/" + voucher.id + ".png"));
        voucher.url = json.optString("url", "");
        voucher.minQuantity = json.optInt("min_quantity", 1);
        // Both limits default to 1, so a voucher without limits allows exactly one unit.
        voucher.maxQuantity = json.optInt("max_quantity", 1);
        // isNull is true both for a missing key and for JSON null, so either one leaves the check
        // field null; any other value is read as a string.
        voucher.checkPhone = json.isNull("check_phone") ? null : json.getString("check_phone");
        voucher.checkCustomerId = json.isNull("check_customer_id") ? null : json.getString("check_customer_id");
        return voucher;
    }

    public int getId() {
        return id;
    }

    public int getVoucherId() {
        return id;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductCode() {
        return productId;
    }

    public int getProviderId() {
        return providerId;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getProvider() {
        return providerName;
    }

    public String getName() {
        return name;
    }

    public String getVoucherName() {
        return name;
    }

    public int getPrice() {
        return price;
    }

    public String getPriceText() {
        return priceText;
    }

    public String getAmountText() {
        return priceText;
    }

    /** 1 = can be bought; anything else is out of order. */
    public int getStatus() {
        return status;
    }

    /** Non-zero for a physical good that needs a shipping address. */
    public int getKind() {
        return kind;
    }

    /** Non-zero when the voucher is shipped. */
    public int getShipping() {
        return shipping;
    }

    /** Weight in grams. */
    public int getWeight() {
        return weight;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public int getMinQuantity() {
        return minQuantity;
    }

    public int getMaxQuantity() {
        return maxQuantity;
    }

    public String getCheckPhone() {
        // Null when the server sent no check_phone value.
        return checkPhone;
    }

    public String getCheckCustomerId() {
        return checkCustomerId;
    }
}
