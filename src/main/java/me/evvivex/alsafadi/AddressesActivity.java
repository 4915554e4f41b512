/*
 * Shows the user's saved addresses and lets a tap pick one as the delivery address for the current
 * order. The rows come from OrderActivity's static address list, and a tap writes the chosen id
 * and the delivery method back to OrderActivity before closing. Static fields let getAddresses,
 * which runs after an address is added, fetch the list again, reset the selection and rebuild the
 * list view. Two other buttons lead to the GPS delivery screen and to the add-address form.
 */
package me.evvivex.alsafadi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.evvivex.alsafadi.adapters.AddressesAdapter;
import me.evvivex.alsafadi.models.Addresses;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AddressesActivity extends Activity {
    /**
     * These are static so that the static getAddresses can rebuild the list from another screen;
     * they are set in onCreate.
     */
    static Context con;
    static AddressesAdapter adapter;
    static ListView listView;
    IconTextView btnGps, back;
    TextView btnAddAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addresses);


        listView = findViewById(R.id.list_addresses);
        btnGps = findViewById(R.id.btngps);
        btnGps.setTextColor(Color.parseColor(MainActivity.iconsColor));

        back = findViewById(R.id.back);
        back.setTextColor(Color.parseColor(MainActivity.iconsColor));

        btnAddAddress = findViewById(R.id.btnAddAddress);
        btnAddAddress.setTextColor(Color.parseColor(MainActivity.iconsColor));

        RelativeLayout header = findViewById(R.id.header);
        header.setBackgroundColor(Color.parseColor(MainActivity.mainColor));
        TextView lblheadertitle = findViewById(R.id.lblheadertitle);
        lblheadertitle.setTextColor(Color.parseColor(MainActivity.headerTitleColor));

        con = getApplicationContext();

        getAddress();


        // The position indexes OrderActivity.addressArrayList, the same list the current adapter
        // was built from, so the tapped row's id becomes the delivery address.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                OrderActivity.addressId = OrderActivity.addressArrayList.get(position).getId();

                OrderActivity.method = "delivery";
                OrderActivity.updateAddress();

                finish();
            }
        });

        btnGps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen closes so that going back from the GPS screen skips it.
                Intent intent = new Intent(AddressesActivity.this, DeliverToGPSActivity.class);
                startActivity(intent);
                finish();
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnAddAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This flag tells AddAddressActivity to return to OrderActivity once the address
                // is saved.
                MainActivity.fromOrder = 1;
                Intent intent = new Intent(AddressesActivity.this, AddAddressActivity.class);
                startActivity(intent);
            }
        });
    }

    void getAddress() {
        // Shows the list OrderActivity already holds, without making a request.
        adapter = new AddressesAdapter(this, OrderActivity.addressArrayList);
        listView.setAdapter(adapter);

    }

    /**
     * Fetches the user's addresses for the current store and replaces OrderActivity's list with
     * them, then rebuilds the visible list from the new data.
     */
    public static void getAddresses() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://www.shop-api.example/store/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        ZWZService service = retrofit.create(ZWZService.class);
        Call<Addresses> addressesCall = service.getLocations(MainActivity.userId, MainActivity.rid);

        addressesCall.enqueue(new Callback<Addresses>() {
            @Override
            public void onResponse(Call<Addresses> call, Response<Addresses> response) {
                Addresses addressResponse = response.body();
                // An error status has no body; the list stays as it was, as on a failure.
                if (addressResponse == null) {
                    return;
                }
                OrderActivity.addressArrayList = addressResponse.getAddresses();

                // After every refresh, the selected address resets to the first one in the
                // response, or to 0 (none) when it has none, as OrderActivity does.
                OrderActivity.addressId = OrderActivity.addressArrayList.isEmpty() ? 0 : OrderActivity.addressArrayList.get(0).getId();
                OrderActivity.updateAddress();

                try {
                    // listView is null if this screen was never created, and the catch logs that
                    // or any other failure instead of letting it escape the callback.
                    AddressesActivity.listView.setAdapter(new AddressesAdapter(con, OrderActivity.addressArrayList));
                } catch (Exception e) {
                    Log.e("refresh_addresses", "" + e);
                }
            }

            // On failure nothing changes, so the previous list and selection stay as they were.
            @Override
            public void onFailure(Call<Addresses> call, Throwable t) {

            }
        });
    }
}
