/*
 * Fetches the orders of the user in MainActivity.userId through the getorders call and shows each
 * order as a one-line row. Tapping a row hands that Order to the hosting MyProfileActivity. The
 * view is returned at once and filled later, when the asynchronous answer arrives. Until then the
 * list is empty, and it stays empty if the call fails.
 */
package me.evvivex.alsafadi;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import me.evvivex.alsafadi.models.Order;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Profile tab listing the user's orders; tap opens one in OrderDetailInfoFragment.
 */
public class OrderDetailsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_details, container, false);
        final ListView listView = view.findViewById(R.id.list_orders);

        // A new Retrofit client is built on every onCreateView with this fragment's own base URL.
        // ZWZService paths are relative to that URL, so it must end in a slash.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://www.shop.example/app/")
                .addConverterFactory(GsonConverterFactory.create()).build();
        ZWZService service = retrofit.create(ZWZService.class);
        // enqueue runs the request off the main thread. On Android, Retrofit delivers onResponse
        // or onFailure back on the main thread, which is why the ListView can be touched directly
        // in them.
        service.getOrders(MainActivity.userId).enqueue(new Callback<ArrayList<Order>>() {
            @Override
            public void onResponse(Call<ArrayList<Order>> call, Response<ArrayList<Order>> response) {
                final ArrayList<Order> orders = response.body();
                // rows is built in the same order as orders, so a row's position is also the index
                // of its Order in the click listener below. Each row is id, date and total
                // separated by two spaces, followed by " AED".
                ArrayList<String> rows = new ArrayList<>();
                for (Order o : orders) {
                    rows.add("#" + o.getId() + "  " + o.getDate() + "  " + o.getTotal() + " AED");
                }
                listView.setAdapter(new ArrayAdapter<>(listView.getContext(), android.R.layout.simple_list_item_1, rows));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ((MyProfileActivity) getActivity()).switchContent(orders.get(position));
                    }
                });
            }

            @Override
            public void onFailure(Call<ArrayList<Order>> call, Throwable t) {
                Log.e("Failed", "" + t.getMessage());
            }
        });
        return view;
    }
}
