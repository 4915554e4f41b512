/*
 * One branch of the getbranches answer, filled by Gson from keys named like its fields. id is an
 * Integer, so a missing id stays null rather than 0.
 */
package me.evvivex.alsafadi.models;

public class Branch {
    private Integer id;
    private String name;
    private String nameAr;
    private String city;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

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

    public void setCity(String city) {
        this.city = city;
    }
}
