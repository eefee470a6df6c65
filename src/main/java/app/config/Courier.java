/*
 * Bean for one shipping option. The cost can be held as an int in cost or as text in costStr.
 * setCost(String), setCostStr, getCost and getCostStr all work on costStr, so only setCost(int)
 * touches the numeric field. The payment amount likewise has an int field and a text field, each
 * set on its own.
 */
package app.config;

/**
 * A shipping service. The checkout reads it from the shipping_costs reply (numeric cost and
 * payment amount with their formatted texts); a transaction's courier carries the cost as text.
 */
public class Courier {
    private String id;
    private String name;
    private int cost;
    private String costStr;
    private String etd;
    private int paymentAmount;
    private String paymentAmountStr;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Writes only the numeric field; getCost returns costStr, so a value set here is not what
     * getCost reports.
     */
    public void setCost(int cost) {
        this.cost = cost;
    }

    /**
     * The cost as shown; a transaction's courier only has this form.
     */
    public void setCost(String cost) {
        this.costStr = cost;
    }

    public String getCost() {
        return costStr;
    }

    public String getCostStr() {
        return costStr;
    }

    public void setCostStr(String costStr) {
        this.costStr = costStr;
    }

    public String getEtd() {
        return etd;
    }

    public void setEtd(String etd) {
        this.etd = etd;
    }

    public void setPaymentAmount(int paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    public String getPaymentAmountStr() {
        return paymentAmountStr;
    }

    public void setPaymentAmountStr(String paymentAmountStr) {
        this.paymentAmountStr = paymentAmountStr;
    }
}
