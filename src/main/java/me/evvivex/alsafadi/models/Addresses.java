/*
 * Gson wrapper for the addresses array of the getlocations answer; it is null if the key is
 * absent.
 */
package me.evvivex.alsafadi.models;

import java.util.ArrayList;

public class Addresses {
    private ArrayList<Address> addresses;

    public ArrayList<Address> getAddresses() {
        return addresses;
    }
}
