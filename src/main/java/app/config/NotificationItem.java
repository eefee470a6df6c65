/*
 * Plain bean for one notification, with a getter and a setter for each field. getSubtitle and
 * getDate both return date, so setDate changes the subtitle too, and there is no separate subtitle
 * field.
 */
package app.config;

/**
 * One notification of the notifications list.
 */
public class NotificationItem {
    private int id;
    private String title;
    private String message;
    private String link;
    /**
     * Defaults to false, so a new item counts as unread until setAlreadyRead(true) is called.
     */
    private boolean alreadyRead;
    /**
     * feedback and forAdmin also default to false when never set.
     */
    private boolean feedback;
    private boolean forAdmin;
    private String date;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The line under the title: the date of the notification. */
    public String getSubtitle() {
        return date;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public boolean isAlreadyRead() {
        return alreadyRead;
    }

    public void setAlreadyRead(boolean alreadyRead) {
        this.alreadyRead = alreadyRead;
    }

    public boolean isFeedback() {
        return feedback;
    }

    public void setFeedback(boolean feedback) {
        this.feedback = feedback;
    }

    public boolean isForAdmin() {
        return forAdmin;
    }

    public void setForAdmin(boolean forAdmin) {
        this.forAdmin = forAdmin;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
