/*
 * Carries the transactions search values between screens as five strings that are never null,
 * because each setter turns null into "". getProduct is a second reader of the key field, so there
 * is no separate product value to keep in step.
 */
package app.config;

import java.io.Serializable;

/**
 * The search filter of the transactions list: product key, product name, number (sid) and the
 * date range (dd-MM-yyyy). A null value is kept as "", because the screen passes intent extras
 * that are null on a plain launch.
 */
public class TransactionFilter implements Serializable {
    private String key = "";
    private String name = "";
    private String sid = "";
    private String fromDate = "";
    private String toDate = "";

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key == null ? "" : key;
    }

    /** The product key, sent as requests[transactions][produk]. */
    public String getProduct() {
        return key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid == null ? "" : sid;
    }

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        // Dates are stored as given; nothing here checks the dd-MM-yyyy form or that the from date
        // is not after the to date.
        this.fromDate = fromDate == null ? "" : fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate == null ? "" : toDate;
    }
}
