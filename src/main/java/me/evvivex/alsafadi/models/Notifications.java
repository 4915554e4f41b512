/*
 * Gson wrapper: getnotifications returns its list under the key category.
 */
package me.evvivex.alsafadi.models;

import java.util.ArrayList;

public class Notifications {
    private ArrayList<MyNotification> category;

    public ArrayList<MyNotification> getCategory() {
        return category;
    }
}
