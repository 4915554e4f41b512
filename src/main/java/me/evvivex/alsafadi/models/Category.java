package me.evvivex.alsafadi.models;

import java.util.ArrayList;

/**
 * A menu category with its products. offer "1" makes its items 2-for-1; offercoupon "1" lets a 2for1 voucher
 * apply to them.
 */
public class Category {
    private int catId;
    private String offer;
    private String offercoupon;
    private ArrayList<Product> products;

    public int getCatId() {
        return catId;
    }

    public String getOffer() {
        return offer;
    }

    public String getOffercoupon() {
        return offercoupon;
    }

    public ArrayList<Product> getProducts() {
        return products;
    }
}
