/*
 * Gson wrapper: getcities returns its cities under the key city.
 */
package me.evvivex.alsafadi.models;

import java.util.ArrayList;

public class Cities {
    private ArrayList<City> city;

    public ArrayList<City> getCity() {
        return city;
    }
}
