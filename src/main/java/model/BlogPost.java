/*
 * Mutable holder for one post, set and read through getters and setters that do no checks. Unset
 * numbers read 0, and unset strings and the category list read null.
 */
package model;

import java.util.List;

/**
 * A blog post as the blog list and the single post screen show it; content is HTML.
 */
public class BlogPost {
    private int id;
    private String title;
    private String content;
    private String slug;
    private String author;
    private String thumbnail;
    /**
     * The list is stored and returned as the same reference, so changes made to it through either
     * side show through.
     */
    private List<String> categories;
    /**
     * A stored count only; nothing here keeps it in step with any list of comments.
     */
    private int totalComments;
    /**
     * Kept as whatever string was set; nothing here parses it.
     */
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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public List<String> getCategories() {
        return categories;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public int getTotalComments() {
        return totalComments;
    }

    public void setTotalComments(int totalComments) {
        this.totalComments = totalComments;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
