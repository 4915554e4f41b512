/*
 * Filled by Gson from menu data, then changed in the cart: quantity, unixTime and myprice are set
 * through setters. price and cid stay Strings, so CartAdapter parses price whenever it needs a
 * number. myprice is a primitive and reads 0.0 until it is set.
 */
package me.evvivex.alsafadi.models;

import java.util.ArrayList;

/**
 * A menu product; in the cart it also carries its quantity, the time it was put in the cart and its chosen
 * customizations.
 */
public class Product {
    private Integer id;
    private String name;
    private String price;
    private String cid;
    private Integer quantity;
    private String unixTime;
    private ArrayList<Customization> customizationArrayList;
    private double myprice;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getCid() {
        return cid;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public String getUnixTime() {
        return unixTime;
    }

    public void setUnixTime(String unixTime) {
        this.unixTime = unixTime;
    }

    public ArrayList<Customization> getCustomizationArrayList() {
        return customizationArrayList;
    }

    public double getMyprice() {
        return myprice;
    }

    public void setMyprice(double myprice) {
        this.myprice = myprice;
    }

    /**
     * Prints id,quantity, e.g. id 7 with quantity 3 gives "7,3", and a null field prints as null.
     * Cart.toString joins these.
     */
    @Override
    public String toString() {
        return id + "," + quantity;
    }
}
