/*
 * Shows cart lines with name, quantity and line price, and lets the user change a quantity in
 * place. Plus and minus change the Product object itself, so every holder of that object sees the
 * new quantity. Order mode additionally makes OrderActivity recompute its total and cart after
 * each change.
 */
package me.evvivex.alsafadi.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import me.evvivex.alsafadi.MainActivity;
import me.evvivex.alsafadi.OrderActivity;
import me.evvivex.alsafadi.R;
import me.evvivex.alsafadi.models.Cart;
import me.evvivex.alsafadi.models.Product;

/**
 * Cart lines with plus/minus. Cart mode reads MainActivity.cart at use time; order mode works on the given
 * list and has OrderActivity follow each change.
 */
public class CartAdapter extends BaseAdapter {
    ArrayList<Product> products;
    Context context;

    public CartAdapter(Cart cart, Context context) {
        this.context = context;
    }

    public CartAdapter(ArrayList<Product> products, Context context, int order) {
        this.products = products;
        this.context = context;
    }

    /**
     * The list is looked up on every call rather than stored, so a cart list swapped through
     * Cart.setCart is picked up by the next getCount or getView.
     */
    ArrayList<Product> lines() {
        return products != null ? products : MainActivity.cart.getCart();
    }

    @Override
    public int getCount() {
        return lines().size();
    }

    @Override
    public Object getItem(int position) {
        return lines().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.row_cart, parent, false);
        }
        final Product p = lines().get(position);
        TextView name = view.findViewById(R.id.product_name);
        TextView quantity = view.findViewById(R.id.product_quantity);
        TextView price = view.findViewById(R.id.product_price);
        TextView plus = view.findViewById(R.id.plus);
        TextView minus = view.findViewById(R.id.minus);
        name.setTextColor(Color.parseColor(MainActivity.blackColor));
        plus.setTextColor(Color.parseColor(MainActivity.mainColor));
        minus.setTextColor(Color.parseColor(MainActivity.mainColor));
        name.setText(p.getName());
        quantity.setText(p.getQuantity().toString());
        // The line price is the unit price string times the quantity, e.g. price "12.5" with
        // quantity 2 shows "25.0 AED". A price that is not a number makes parseDouble throw.
        price.setText(Double.parseDouble(p.getPrice()) * p.getQuantity() + " AED");

        // Listeners are set anew on every bind, so a recycled row acts on the product it now
        // shows.
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                p.setQuantity(p.getQuantity() + 1);
                notifyDataSetChanged();
                if (products != null) {
                    ((OrderActivity) context).addQuantity(p);
                    changed();
                }
            }
        });
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                p.setQuantity(p.getQuantity() - 1);
                // At zero the product is removed from whichever list lines() returns; its row goes
                // away when notifyDataSetChanged rebuilds the list.
                if (p.getQuantity() == 0) {
                    lines().remove(p);
                }
                notifyDataSetChanged();
                if (products != null) {
                    ((OrderActivity) context).minusQuantity(p);
                    changed();
                }
            }
        });
        return view;
    }

    /**
     * Used in order mode only. It assumes the context is an OrderActivity, and the cast fails
     * otherwise. It updates the total and the cart there, then resizes OrderActivity's static
     * listView to fit its rows.
     */
    void changed() {
        ((OrderActivity) context).updateTotal();
        ((OrderActivity) context).updateCart();
        OrderActivity.justifyListViewHeightBasedOnChildren(OrderActivity.listView);
    }
}
