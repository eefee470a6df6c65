/*
 * Mutable holder of a category's id, name, slug and post count, set field by field; unset ints
 * read 0 and unset strings read null.
 */
package model;

/**
 * A blog category with the number of posts in it.
 */
public class BlogCategory {
    private int id;
    private String name;
    private String slug;
    private int totalPosts;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public int getTotalPosts() {
        return totalPosts;
    }

    public void setTotalPosts(int totalPosts) {
        this.totalPosts = totalPosts;
    }
}
