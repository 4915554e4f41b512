/*
 * Feeds a ListView from a caller-owned list of saved addresses, binding each row's name and full
 * address in MainActivity's current colors. The list is read on every call, so changes to it show
 * after notifyDataSetChanged.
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
import me.evvivex.alsafadi.R;
import me.evvivex.alsafadi.models.Address;

/**
 * Rows of a saved address: its name over the full address.
 */
public class AddressesAdapter extends BaseAdapter {
    Context context;
    ArrayList<Address> addresses;

    public AddressesAdapter(Context context, ArrayList<Address> addresses) {
        this.context = context;
        this.addresses = addresses;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the address's own id, so a click listener's id argument identifies the
        // address rather than its position.
        return addresses.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // A recycled view is reused as is; both texts and both colors are set again below, so
            // nothing is left over from an earlier address.
            view = LayoutInflater.from(context).inflate(R.layout.row_address, parent, false);
        }
        Address address = addresses.get(position);
        TextView name = view.findViewById(R.id.address_name);
        TextView full = view.findViewById(R.id.address_full);
        name.setTextColor(Color.parseColor(MainActivity.blackColor));
        full.setTextColor(Color.parseColor(MainActivity.greyColor));
        name.setText(address.getName());
        full.setText(address.getFull());
        return view;
    }
}
