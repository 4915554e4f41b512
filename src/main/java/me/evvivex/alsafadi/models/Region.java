/*
 * One region of the getregions answer. The underscored field names match the JSON keys Gson reads,
 * and r_id is boxed, so it is null when the key is missing.
 */
package me.evvivex.alsafadi.models;

public class Region {
    private Integer r_id;
    private String r_name;
    private String r_name_ar;

    public Integer getR_id() {
        return r_id;
    }

    public void setR_id(Integer r_id) {
        this.r_id = r_id;
    }

    public String getR_name() {
        return r_name;
    }

    public void setR_name(String r_name) {
        this.r_name = r_name;
    }

    public String getR_name_ar() {
        return r_name_ar;
    }

    public void setR_name_ar(String r_name_ar) {
        this.r_name_ar = r_name_ar;
    }
}
