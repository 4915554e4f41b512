/*
 * Collects a new delivery address from a form and posts it to the store's server. onCreate loads
 * the city list into one spinner, and picking a city fetches that city's regions into the second.
 * The lists behind both spinners keep a placeholder at index 0, so a spinner position is also a
 * list index. The submit handler checks for banned symbols and required fields, then sends the
 * address with the chosen region's id. On success it reloads the address lists elsewhere and
 * either returns to OrderActivity or closes, while one progress dialog covers both the city load
 * and the submit.
 */
package me.evvivex.alsafadi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.evvivex.alsafadi.models.Cities;
import me.evvivex.alsafadi.models.City;
import me.evvivex.alsafadi.models.Product;
import me.evvivex.alsafadi.models.Region;
import me.evvivex.alsafadi.models.Regions;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AddAddressActivity extends Activity {

    /**
     * Built in onCreate from the Retrofit client and used for the cities, regions and add-address
     * requests.
     */
    ZWZService service;
    ProgressDialog dialog;
    /**
     * Filled by the cities response, with a placeholder inserted at index 0 so spinner position n
     * reads the city at index n; it stays null until that response arrives.
     */
    ArrayList<City> citiesArrayList;
    /**
     * Region list for the selected city, with a placeholder at index 0 whose r_id is 0; the submit
     * handler reads the region id from it by spinner position.
     */
    ArrayList<Region> regionsArrayList;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_address);

        // This dialog stays up until the cities request answers. It is shown again as the busy
        // indicator while the address is submitted.
        dialog = ProgressDialog.show(AddAddressActivity.this, MainActivity.appName, "", true);
        // The progress bar layout replaces the dialog's default content, which is why the message
        // passed above is empty.
        dialog.setContentView(R.layout.progress_bar);

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("AddAddressAcvitity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());


        final TextView cart_size = findViewById(R.id.cart_size);
        final TextView tv_title = findViewById(R.id.header_text);

        // The cart badge shows the sum of item quantities, not the number of distinct products:
        // two products with quantities 2 and 3 show 5, and an empty cart shows a blank.
        if (cart_size != null) {
            Integer cartSize = 0;
            if (MainActivity.cart.getCart().size() == 0) {
                cart_size.setText(" ");
            } else {
                for (Product p : MainActivity.cart.getCart()) {
                    cartSize += p.getQuantity();
                }
                cart_size.setText(cartSize.toString());
            }
        }


        final EditText addressName = findViewById(R.id.address_name_edit_text);
        final EditText address = findViewById(R.id.address_edit_text);
        final EditText building = findViewById(R.id.building_edit_text);
        final EditText apt = findViewById(R.id.app_edit_text);
        final EditText makani = findViewById(R.id.makani_edit_text);
        final Spinner cities = findViewById(R.id.cities_spinner);
        final Spinner regions = findViewById(R.id.regions_spinner);

        RelativeLayout header = findViewById(R.id.header);
        header.setBackgroundColor(Color.parseColor(MainActivity.mainColor));
        TextView lblheadertitle = findViewById(R.id.lblheadertitle);
        lblheadertitle.setTextColor(Color.parseColor(MainActivity.headerTitleColor));

        addressName.setTextColor(Color.parseColor(MainActivity.blackColor));
        address.setTextColor(Color.parseColor(MainActivity.blackColor));
        building.setTextColor(Color.parseColor(MainActivity.blackColor));
        apt.setTextColor(Color.parseColor(MainActivity.blackColor));
        makani.setTextColor(Color.parseColor(MainActivity.blackColor));

        // Every request on this screen goes to this base URL, and Gson turns the JSON replies into
        // the model objects.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://www.shop-api.example/store/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        service = retrofit.create(ZWZService.class);

        IconTextView ivBack = findViewById(R.id.back);
        ivBack.setTextColor(Color.parseColor(MainActivity.iconsColor));
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // With no active connection no request is made, so the dialog closes at once and the
        // spinners stay empty; the submit handler's null check then refuses the form.
        if (isNetworkAvailable()) {


            Call<Cities> citiesCall = service.getCities(MainActivity.rid);

            citiesCall.enqueue(new Callback<Cities>() {
                @Override
                public void onResponse(Call<Cities> call, Response<Cities> response) {
                    // A null body from an error status or an empty reply is routed to onFailure,
                    // so the dialog still closes and the error toast still shows.
                    Cities citiesResponse = response.body();
                    if (citiesResponse == null) {
                        onFailure(call, new HttpException(response));
                        return;
                    }
                    citiesArrayList = citiesResponse.getCity();

                    // The placeholder takes index 0 so that spinner positions and list indexes
                    // line up, and choosing it counts as no city.
                    City select = new City();
                    select.setName("SELECT CITY");
                    select.setNameAr("اختيار المدينة");
                    citiesArrayList.add(0, select);

                    ArrayList<String> cityList = new ArrayList<>();
                    // Cities whose English name is null get no label; each label is the English
                    // name when mylang is "en" and the Arabic name for any other value.
                    for (City c : citiesArrayList) {
                        if (c.getName() != null) {
                            if (MainActivity.mylang.equals("en"))
                                cityList.add(c.getName());
                            else
                                cityList.add(c.getNameAr());

                        }
                    }

                    ArrayAdapter<String> citiesSpinnerArrayAdapter = new ArrayAdapter<>(AddAddressActivity.this, R.layout.add_spinner_item, cityList);
                    citiesSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    cities.setAdapter(citiesSpinnerArrayAdapter);

                    // Until a city is picked, the region spinner holds only its placeholder, so
                    // the region position stays 0 and submit refuses the form.
                    ArrayList<String> regionList = new ArrayList<>();
                    Region regionSelect = new Region();
                    regionSelect.setR_id(0);
                    regionSelect.setR_name("SELECT REGION");
                    regionSelect.setR_name_ar("حدد المنطقة");
                    regionsArrayList = new ArrayList<>();
                    regionsArrayList.add(0, regionSelect);
                    for (Region r : regionsArrayList) {
                        if (r.getR_name() != null) {
                            if (MainActivity.mylang.equals("en"))
                                regionList.add(r.getR_name());
                            else
                                regionList.add(r.getR_name_ar());
                        }
                    }

                    ArrayAdapter<String> regionsSpinnerArrayAdapter = new ArrayAdapter<>(AddAddressActivity.this, R.layout.add_spinner_item, regionList);
                    regionsSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    regions.setAdapter(regionsSpinnerArrayAdapter);

                    // The dialog closes only after both spinners have adapters.
                    dialog.dismiss();
                }

                @Override
                public void onFailure(Call<Cities> call, Throwable t) {
                    Log.e("Failed", "" + t.getMessage());
                    dialog.dismiss();
                    Toast.makeText(getApplicationContext(), MainActivity.poplang[26], Toast.LENGTH_LONG).show();
                }
            });

            // Setting an adapter makes the spinner report position 0, and the early return keeps
            // that report, and any later choice of the placeholder, from sending a regions
            // request.
            cities.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (cities.getSelectedItemPosition() == 0)
                        return;

                    // Both branches read the city name at the selected index, and that name, not
                    // an id, is sent to getRegions.
                    String city;
                    if (cities.getSelectedItemPosition() == 1)
                        city = citiesArrayList.get(1).getName();
                    else
                        city = citiesArrayList.get(cities.getSelectedItemPosition()).getName();

                    Call<Regions> regionsCall = service.getRegions(city, MainActivity.rid);

                    regionsCall.enqueue(new Callback<Regions>() {
                        @Override
                        public void onResponse(Call<Regions> call, Response<Regions> response) {
                            // A null body is handled as in the cities call, and here onFailure
                            // also puts the city back on its placeholder.
                            if (response.body() == null) {
                                onFailure(call, new HttpException(response));
                                return;
                            }
                            // The response's list replaces the old one, and the placeholder goes
                            // back in at index 0 so region positions keep matching the indexes
                            // read on submit.
                            regionsArrayList.clear();
                            Regions regionsResponse = response.body();
                            regionsArrayList = regionsResponse.getRegions();
                            ArrayList<String> regionList = new ArrayList<>();

                            Region regionSelect = new Region();
                            regionSelect.setR_id(0);
                            regionSelect.setR_name("SELECT REGION");
                            regionSelect.setR_name_ar("حدد المنطقة");
                            regionsArrayList.add(0, regionSelect);

                            for (Region r : regionsArrayList) {
                                if (r.getR_name() != null) {
                                    if (MainActivity.mylang.equals("en"))
                                        regionList.add(r.getR_name());
                                    else
                                        regionList.add(r.getR_name_ar());
                                }
                            }
                            ArrayAdapter<String> regionsSpinnerArrayAdapter = new ArrayAdapter<>(AddAddressActivity.this, R.layout.add_spinner_item, regionList);
                            regionsSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            regions.setAdapter(regionsSpinnerArrayAdapter);

                        }

                        @Override
                        public void onFailure(Call<Regions> call, Throwable t) {
                            Log.e("Failed", "" + t.getMessage());
                            // The regions shown still belong to the previous city, so the city
                            // goes back to the placeholder until one is picked again.
                            cities.setSelection(0);
                            Toast.makeText(getApplicationContext(), MainActivity.poplang[26], Toast.LENGTH_LONG).show();
                        }
                    });

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            });


        } else {
            dialog.dismiss();
            Toast.makeText(AddAddressActivity.this, "Please make sure you are connected to the internet", Toast.LENGTH_SHORT).show();
        }

        IconTextView ibSubmit = findViewById(R.id.submit);
        ibSubmit.setTextColor(Color.parseColor(MainActivity.iconsColor));
        ibSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the cities (no connection, or a failed request) no city can be chosen.
                if (cities.getSelectedItem() == null) {
                    Toast.makeText(getApplicationContext(), MainActivity.poplang[20], Toast.LENGTH_LONG).show();
                    return;
                }
                String addressNameString = addressName.getText().toString();
                String addressString = address.getText().toString();
                String buildingStr = building.getText().toString();
                String appStr = apt.getText().toString();
                String makaniStr = makani.getText().toString();
                String cityStr = cities.getSelectedItem().toString();
                int citiesInt = cities.getSelectedItemPosition();
                int regionsInt = regions.getSelectedItemPosition();
                // The name, address, building and apartment text must contain none of these
                // symbols: "Flat 3B" passes, but "Flat #3" and "Bldg. 5" are refused. The makani
                // field is sent without this check.
                Pattern p = Pattern.compile("[$&+,:;=?@#|/'<>.^*()%!-]");
                Matcher m = p.matcher(addressName.getText().toString());
                Matcher m1 = p.matcher(address.getText().toString());
                Matcher m2 = p.matcher(building.getText().toString());
                Matcher m3 = p.matcher(apt.getText().toString());
                if (m.find() || m1.find() || m2.find() || m3.find()) {
                    Toast.makeText(getApplicationContext(), MainActivity.poplang[45], Toast.LENGTH_LONG).show();
                } else {
                    // This lookup runs before the required-field check; with no region picked the
                    // position is 0, which gives the placeholder's id 0.
                    String rId = regionsArrayList.get(regionsInt).getR_id().toString();
                    // Name, address, building, a real city and a real region are required, while
                    // apartment and makani may be empty.
                    if (addressNameString.isEmpty() || addressString.isEmpty() || buildingStr.isEmpty() || citiesInt == 0 || regionsInt == 0) {
                        Toast.makeText(getApplicationContext(), MainActivity.poplang[20], Toast.LENGTH_LONG).show();
                    } else {
                        service = retrofit.create(ZWZService.class);

                        // The dialog from onCreate is shown again as the busy indicator while the
                        // request runs.
                        dialog.show();

                        // The city is sent as the spinner's label, which is the Arabic name when
                        // the app language is not "en". The region is sent as its id.
                        Call<ResponseBody> addAddressCall = service.addAddress(MainActivity.userId, addressNameString, buildingStr, cityStr,
                                appStr, addressString, makaniStr, rId, MainActivity.rid);


                        addAddressCall.enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                try {
                                    // The dialog is dismissed first so every path below, including
                                    // the ones routed to onFailure, leaves it closed.
                                    dialog.dismiss();
                                    if (response.body() == null) {
                                        onFailure(call, new HttpException(response));
                                        return;
                                    }
                                    String res = response.body().string();
                                    Log.e("response.body:", res);

                                    // The server marks a rejected address with the plain body
                                    // "error", and any other body counts as success.
                                    if (res.trim().equals("error")) {
                                        Toast.makeText(getApplicationContext(), MainActivity.poplang[26], Toast.LENGTH_LONG).show();
                                    } else {
                                        Log.e("ADD_ADDRESS", "SUCCESS");
                                        Toast.makeText(getApplicationContext(), MainActivity.poplang[36], Toast.LENGTH_LONG).show();
                                        // Both address lists are reloaded so the new entry shows
                                        // up in them.
                                        AddressesActivity.getAddresses();
                                        DeliveryToInfoFragment.getAddresses();

                                        // fromOrder is 1 when the address list opened this screen
                                        // during ordering. In that case OrderActivity is brought
                                        // back to the top with the screens above it cleared;
                                        // otherwise this screen just closes. The flag is reset
                                        // either way.
                                        if (MainActivity.fromOrder == 1) {
                                            MainActivity.fromOrder = 0;
                                            Intent intent = new Intent(AddAddressActivity.this, OrderActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);

                                        } else {
                                            MainActivity.fromOrder = 0;
                                            finish();
                                        }
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // A failure to read the body is handled the same way as a
                                    // network failure.
                                    onFailure(call, e);
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                dialog.dismiss();
                                Toast.makeText(getApplicationContext(), MainActivity.poplang[26], Toast.LENGTH_LONG).show();
                            }
                        });

                    }
                }
            }
        });
    }

    /**
     * Returns true only when there is an active network and it reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Returns false for null or empty input; otherwise it reports whether the whole text matches
     * the platform's email pattern.
     */
    public final static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

}
