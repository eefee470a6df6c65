/*
 * A plain mutable holder for one province's numeric id, name and list of cities.
 */
package app.config;

import java.util.ArrayList;

/**
 * A province of the stored regional list, with its cities.
 */
public class Province {
    private int id;
    private String name;
    private ArrayList<City> cities = new ArrayList<>();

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

    public ArrayList<City> getCities() {
        // Returns the stored list itself, not a copy, so a caller's additions or removals change
        // this province.
        return cities;
    }

    public void setCities(ArrayList<City> cities) {
        this.cities = cities;
    }
}
