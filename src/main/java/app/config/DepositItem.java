/*
 * Read-only record of one deposit. It has no setters; fromJson fills the private fields directly.
 * The five status flags are independent booleans, so nothing stops a reply from setting several of
 * them or none.
 */
package app.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One deposit (balance top-up) of the signed-in user. The flags choose the colour of the status
 * badge: warning (waiting for payment), info (in process), success, danger or error.
 */
public class DepositItem {
    private int id;
    private String amount = "";
    private String payment = "";
    private String status = "";
    private String date = "";
    private String info = "";
    /**
     * isInfo reads infoStatus, not the info text field.
     */
    private boolean warning, infoStatus, success, danger, error;

    /**
     * Reads one entry of the server's deposits list: id, amount_str, payment, status, date and the
     * optional is_warning / is_info / is_success / is_danger / is_error flags and info text.
     */
    public static DepositItem fromJson(JSONObject o) throws JSONException {
        DepositItem item = new DepositItem();
        // id, amount_str, payment, status and date are required: if one is missing, its getter
        // throws JSONException and no item is returned.
        item.id = o.getInt("id");
        item.amount = o.getString("amount_str");
        item.payment = o.getString("payment");
        item.status = o.getString("status");
        item.date = o.getString("date");
        // info is optional and becomes "" when absent, so getInfo needs no null check.
        item.info = o.optString("info", "");
        // optBoolean yields false for an absent key, so a reply with none of the flags leaves
        // every badge flag false.
        item.warning = o.optBoolean("is_warning");
        item.infoStatus = o.optBoolean("is_info");
        item.success = o.optBoolean("is_success");
        item.danger = o.optBoolean("is_danger");
        item.error = o.optBoolean("is_error");
        return item;
    }

    public int getId() {
        return id;
    }

    public String getAmount() {
        return amount;
    }

    public String getPayment() {
        return payment;
    }

    public String getStatus() {
        return status;
    }

    public String getDate() {
        return date;
    }

    /** Payment instructions shown on the details screen; "" when there are none. */
    public String getInfo() {
        return info;
    }

    public boolean isWarning() {
        return warning;
    }

    public boolean isInfo() {
        return infoStatus;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isDanger() {
        return danger;
    }

    public boolean isError() {
        return error;
    }
}
