/*
 * The getuser answer: name, email and mobile, read by Gson from keys of the same names.
 */
package me.evvivex.alsafadi.models;

public class User {
    private String name;
    private String email;
    private String mobile;

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }
}
