/*
 * Gson wrapper for the branches array of the getbranches answer.
 */
package me.evvivex.alsafadi.models;

import java.util.ArrayList;

public class Branches {
    private ArrayList<Branch> branches;

    public ArrayList<Branch> getBranches() {
        return branches;
    }
}
