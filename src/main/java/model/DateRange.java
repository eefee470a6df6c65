/*
 * Both bounds start empty and the setters turn null into empty, so callers such as
 * PostListFragment can test isEmpty directly.
 */
package model;

/**
 * The date filter of the balance history: from and to as "dd-MM-yyyy". A null bound (an extra that
 * was never set) is kept as "", so the getters never return null.
 */
public class DateRange {
    private String fromDate = "";
    private String toDate = "";

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate == null ? "" : fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate == null ? "" : toDate;
    }
}
