/*
 * Fluent bean for one customer-id check. Every setter returns this, so a Checker can be built in
 * one chained expression such as new Checker().setRequestName(r).setName(n).setProviderId(p). No
 * field is validated.
 */
package app.config;

/**
 * A customer-id check from config.checkers: the batched request it is sent under, the check's
 * name and the provider/voucher it applies to.
 */
public class Checker {
    private String requestName;
    private String name;
    /**
     * providerId and voucherId stay 0 unless their setters are called.
     */
    private int providerId;
    private int voucherId;
    private String description;

    public String getRequestName() {
        return requestName;
    }

    public Checker setRequestName(String requestName) {
        this.requestName = requestName;
        return this;
    }

    public String getName() {
        return name;
    }

    public Checker setName(String name) {
        this.name = name;
        return this;
    }

    public int getProviderId() {
        return providerId;
    }

    public Checker setProviderId(int providerId) {
        this.providerId = providerId;
        return this;
    }

    public int getVoucherId() {
        return voucherId;
    }

    public Checker setVoucherId(int voucherId) {
        this.voucherId = voucherId;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Checker setDescription(String description) {
        this.description = description;
        return this;
    }
}
