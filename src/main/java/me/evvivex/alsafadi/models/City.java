/*
 * One city from the getcities answer, with its two display names name and nameAr, filled by Gson.
 */
package me.evvivex.alsafadi.models;

public class City {
    private String name;
    private String nameAr;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameAr() {
        return nameAr;
    }

    public void setNameAr(String nameAr) {
        this.nameAr = nameAr;
    }
}
