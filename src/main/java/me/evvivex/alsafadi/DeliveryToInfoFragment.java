/*
 * Lists the signed-in user's saved addresses from the backend. A tap hands the chosen Address to
 * the hosting MyProfileActivity for editing, and the add button opens AddAddressActivity.
 * onCreateView stores the list view and an application context, then loads the list; each later
 * getAddresses call replaces that list's adapter.
 */
package me.evvivex.alsafadi;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import me.evvivex.alsafadi.adapters.AddressesAdapter;
import me.evvivex.alsafadi.models.Address;
import me.evvivex.alsafadi.models.Addresses;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Profile tab listing the user's addresses: tap edits one, "Add address" adds one. The list view and
 * context are static so getAddresses can refresh it from AddAddressActivity.
 */
public class DeliveryToInfoFragment extends Fragment {
    static Context con;
    static ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_delivery_to_info, container, false);
        // The application context outlives the activity, so the adapter built later in the async
        // callback does not hold on to the activity.
        con = getActivity().getApplicationContext();
        listView = view.findViewById(R.id.list_addresses);
        TextView btnAddAddress = view.findViewById(R.id.btnAddAddress);
        btnAddAddress.setTextColor(Color.parseColor(MainActivity.mainColor));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The host must be MyProfileActivity, or this cast throws.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MyProfileActivity) getActivity()).goToEditAddress((Address) parent.getItemAtPosition(position));
            }
        });

        btnAddAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the shared flag, so AddAddressActivity does not see a value left behind
                // by another screen.
                MainActivity.fromOrder = 0;
                startActivity(new Intent(getActivity(), AddAddressActivity.class));
            }
        });

        getAddresses();
        return view;
    }

    /**
     * Queries getLocations with the static userId and rid and sets a new adapter on each success.
     * A call made before onCreateView has run has no list to fill.
     */
    public static void getAddresses() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://www.shop-api.example/store/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        ZWZService service = retrofit.create(ZWZService.class);
        service.getLocations(MainActivity.userId, MainActivity.rid).enqueue(new Callback<Addresses>() {
            @Override
            public void onResponse(Call<Addresses> call, Response<Addresses> response) {
                // listView is null until the fragment has been shown once.
                try {
                    // Any exception here, including from a null body or list, is only logged, and
                    // the list keeps its old adapter.
                    listView.setAdapter(new AddressesAdapter(con, response.body().getAddresses()));
                } catch (Exception e) {
                    Log.e("refresh_addresses", "" + e);
                }
            }

            @Override
            public void onFailure(Call<Addresses> call, Throwable t) {
                // On a network failure the failure is only logged and the list is left as it was.
                Log.e("Failed", "" + t.getMessage());
            }
        });
    }
}
