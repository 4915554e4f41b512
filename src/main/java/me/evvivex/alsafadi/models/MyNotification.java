/*
 * One notification as Gson reads it from the getnotifications answer; NotAdapter displays it.
 */
package me.evvivex.alsafadi.models;

public class MyNotification {
    private String title;
    private String body;
    private String date;

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getDate() {
        return date;
    }
}
