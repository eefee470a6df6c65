/*
 * Plain bean for one FAQ entry: an int id plus title and content strings, each with a getter and a
 * setter. Nothing is parsed or validated here.
 */
package app.config;

/**
 * One question of the FAQ list: its title and its answer (HTML or plain text).
 */
public class Faq {
    private int id;
    private String title;
    private String content;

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
}
