/*
 * One saved address as the backend returns it, filled by Gson from JSON keys named like the
 * fields. It is Serializable, so it can be put in an Intent or Bundle. A missing id reads as 0 and
 * a missing rid as null.
 */
package me.evvivex.alsafadi.models;

import java.io.Serializable;

public class Address implements Serializable {
    private int id;
    private Integer rid;
    private String name;
    private String full;
    private String building;
    private String apt;
    private String makani;

    public int getId() {
        return id;
    }

    public Integer getRid() {
        return rid;
    }

    public String getName() {
        return name;
    }

    public String getFull() {
        return full;
    }

    public String getBuilding() {
        return building;
    }

    public String getApt() {
        return apt;
    }

    public String getMakani() {
        return makani;
    }
}
