package me.evvivex.alsafadi.models;

import java.io.Serializable;

/**
 * A placed order as the backend lists it: products is the readable list of its items ("2 x Falafel Wrap, ...").
 */
public class Order implements Serializable {
    private String id;
    private String date;
    private String method;
    private String total;
    private String products;

    public String getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getMethod() {
        return method;
    }

    public String getTotal() {
        return total;
    }

    public String getProducts() {
        return products;
    }
}
