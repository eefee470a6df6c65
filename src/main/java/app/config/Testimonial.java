/*
 * A plain mutable holder for one review: the author's name and phone, whether the author is a
 * member, the message, a date string for display, an int timestamp, and id and published flags. No
 * setter here normalises its input, so strings that are never set stay null.
 */
package app.config;

/**
 * A buyer's review of a voucher or of a transaction.
 */
public class Testimonial {
    private int id;
    private boolean isUser;
    private boolean published;
    private String name;
    private String phone;
    private String message;
    private String date;
    /**
     * Held as an int, so it fits a count of seconds, but a count of milliseconds since the epoch
     * would overflow it.
     */
    private int timestamp;

    public void setId(int id) {
        this.id = id;
    }

    public boolean isUser() {
        return isUser;
    }

    public void setIsUser(boolean isUser) {
        this.isUser = isUser;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }
}
