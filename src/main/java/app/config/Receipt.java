/*
 * Holds the parts of one receipt as strings plus label/value rows. Every setter turns null into
 * "", or into "normal" for the serial style, so readers never need a null check. Header and body
 * are second names that read and write the same title and items fields. The fixed version id and
 * Serializable fields let the whole object be passed between screens.
 */
package app.config;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A receipt to print or share: date, title (header), subtitle, label/value rows (body), the serial
 * block and the footer. Serializable, because it travels to ShareActivity as an extra.
 */
public class Receipt implements Serializable {
    private static final long serialVersionUID = 1L;

    private String date = "";
    private String title = "";
    private String subtitle = "";
    /**
     * Each row is a String array; both ArrayList and arrays of String are serializable, so the
     * rows survive being sent as an extra.
     */
    private ArrayList<String[]> items = new ArrayList<>();
    private String serialLabel = "";
    private String serialNumber = "";
    private String serialStyle = "normal";
    private String footer = "";

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date == null ? "" : date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    public String getHeader() {
        return getTitle();
    }

    public void setHeader(String header) {
        setTitle(header);
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle == null ? "" : subtitle;
    }

    public ArrayList<String[]> getItems() {
        return items;
    }

    @SuppressWarnings("unchecked")
    public void setItems(ArrayList items) {
        // Takes a raw list so callers with an untyped ArrayList can pass it; the cast is
        // unchecked, and null gives a fresh empty list rather than keeping the old rows.
        this.items = items == null ? new ArrayList<>() : (ArrayList<String[]>) items;
    }

    public ArrayList<String[]> getBody() {
        return getItems();
    }

    public void setBody(ArrayList<String[]> body) {
        setItems(body);
    }

    public String getSerialLabel() {
        return serialLabel;
    }

    public void setSerialLabel(String serialLabel) {
        this.serialLabel = serialLabel == null ? "" : serialLabel;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber == null ? "" : serialNumber;
    }

    /** "2h" double height, "2wh" double width and height, anything else normal. */
    public String getSerialStyle() {
        return serialStyle;
    }

    public void setSerialStyle(String serialStyle) {
        // Null falls back to "normal", the same value the field starts with.
        this.serialStyle = serialStyle == null ? "normal" : serialStyle;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer == null ? "" : footer;
    }
}
