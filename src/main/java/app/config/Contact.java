/*
 * Mutable row model shared by several list screens. Which fields are filled depends on the screen,
 * and unset fields keep Java defaults: null strings, 0 ids and false flags. id is a String while
 * uid is an int, so the local row id and the server id are stored apart. Every setter returns this
 * for chaining.
 */
package app.config;

/**
 * One row of a contact list: a phone-book number, a favorite contact (local row id and server
 * uid) or, in SendMoneyFragment, a bank or branch with a description and an icon. Setters return
 * this so they can be chained.
 */
public class Contact {
    private String id;
    private int uid;
    private String name;
    private String number;
    private String photo;
    private String description;
    /**
     * A drawable resource id; 0 means none was set, and 0 is never a valid resource id.
     */
    private int iconResId;
    private long dateAdded;
    /**
     * The row's checked state in a selectable list. It starts false and changes only through
     * setSelected.
     */
    private boolean selected;
    private boolean backup;

    public String getId() {
        return id;
    }

    public Contact setId(String id) {
        this.id = id;
        return this;
    }

    public int getUid() {
        return uid;
    }

    public Contact setUid(int uid) {
        this.uid = uid;
        return this;
    }

    public String getName() {
        return name;
    }

    public Contact setName(String name) {
        this.name = name;
        return this;
    }

    public String getNumber() {
        return number;
    }

    public Contact setNumber(String number) {
        this.number = number;
        return this;
    }

    public String getPhoto() {
        return photo;
    }

    public Contact setPhoto(String photo) {
        this.photo = photo;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Contact setDescription(String description) {
        this.description = description;
        return this;
    }

    public int getIconResId() {
        return iconResId;
    }

    public Contact setIconResId(int iconResId) {
        this.iconResId = iconResId;
        return this;
    }

    public Contact setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
        return this;
    }

    public boolean isSelected() {
        return selected;
    }

    public Contact setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }

    public Contact setBackup(boolean backup) {
        this.backup = backup;
        return this;
    }
}
