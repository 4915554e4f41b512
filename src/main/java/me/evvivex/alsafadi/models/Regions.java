/*
 * Gson wrapper for the regions array of the getregions answer.
 */
package me.evvivex.alsafadi.models;

import java.util.ArrayList;

public class Regions {
    private ArrayList<Region> regions;

    public ArrayList<Region> getRegions() {
        return regions;
    }
}
