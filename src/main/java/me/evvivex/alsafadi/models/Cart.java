/*
 * Holds the cart's product list, which starts empty. toString lists each product as id,quantity,
 * e.g. [3,2, 5,1].
 */
package me.evvivex.alsafadi.models;

import java.util.ArrayList;

public class Cart {
    private ArrayList<Product> cart = new ArrayList<>();

    public ArrayList<Product> getCart() {
        return cart;
    }

    public void setCart(ArrayList<Product> cart) {
        this.cart = cart;
    }

    @Override
    public String toString() {
        return cart.toString();
    }
}
