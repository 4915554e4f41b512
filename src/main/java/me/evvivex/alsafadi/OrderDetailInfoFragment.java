/*
 * Fills one order's detail card from the Order and the optional User that newInstance stores in
 * plain fields. The id is shown with a leading "#" and the total with " AED" appended, so order 15
 * with total 40 reads "#15" and "40 AED".
 */
package me.evvivex.alsafadi;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.evvivex.alsafadi.models.Order;
import me.evvivex.alsafadi.models.User;

/**
 * One order of the profile: id, date, method, total, items and, when loaded, the user's name.
 */
public class OrderDetailInfoFragment extends Fragment {
    Order order;
    User user;

    /**
     * The context argument is not stored. order must be non-null, while user may be null.
     */
    public static OrderDetailInfoFragment newInstance(Context context, Order order, User user) {
        OrderDetailInfoFragment fragment = new OrderDetailInfoFragment();
        fragment.order = order;
        fragment.user = user;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_detail_info, container, false);
        ((TextView) view.findViewById(R.id.order_id)).setText("#" + order.getId());
        ((TextView) view.findViewById(R.id.order_date)).setText(order.getDate());
        ((TextView) view.findViewById(R.id.order_method)).setText(order.getMethod());
        ((TextView) view.findViewById(R.id.order_total)).setText(order.getTotal() + " AED");
        ((TextView) view.findViewById(R.id.order_items)).setText(order.getProducts());
        // With no user, the name view keeps whatever text the layout gives it.
        if (user != null) {
            ((TextView) view.findViewById(R.id.user_name)).setText(user.getName());
        }
        return view;
    }
}
