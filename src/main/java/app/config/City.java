/*
 * Holds one city's id, name and postal code. The postal code is an int, so a code with leading
 * zeros loses them when stored.
 */
package app.config;

/**
 * A city of a Province in the stored regional list.
 */
public class City {
    private int id;
    private String name;
    private int postalCode;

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

    public void setPostalCode(int postalCode) {
        this.postalCode = postalCode;
    }
}
