/*
 * Bean for one payment method, filled through setters, with a String id. isConfirmable reads
 * confirmButton, so setConfirmButton decides whether a confirmation is offered. rate and round are
 * ints.
 */
package app.config;

/**
 * A payment method from the stored "payments" list. Only enabled methods can be picked in the
 * checkout; confirmable ones offer a payment confirmation on the transaction screen.
 */
public class PaymentMethod {
    private String id;
    private String name;
    private String template;
    private int rate;
    private int round;
    private boolean confirmButton;
    /**
     * Defaults to false, so a method built without setEnabled(true) cannot be picked.
     */
    private boolean enabled;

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

    public void setTemplate(String template) {
        this.template = template;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setRound(int round) {
        this.round = round;
    }

    public boolean isConfirmable() {
        return confirmButton;
    }

    public void setConfirmButton(boolean confirmButton) {
        this.confirmButton = confirmButton;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
