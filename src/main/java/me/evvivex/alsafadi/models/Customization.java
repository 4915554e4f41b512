package me.evvivex.alsafadi.models;

/**
 * One customization of a cart product. Id 500 is the bread choice, whose selected value holds two parts.
 */
public class Customization {
    public int id;
    public String name;
    public String price;
    public String value;
    public String selected;
}
