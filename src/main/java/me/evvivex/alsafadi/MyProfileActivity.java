/*
 * Shows a profile screen with three tabs (account, delivery addresses, orders) whose fragments are
 * swapped in and out of one container. onCreate builds a Retrofit client, colours the header, tabs
 * and tab icons from MainActivity's colour strings, and, when the launching intent carries a
 * nonzero userId, fetches that user asynchronously. The tab click listeners are attached only
 * inside that response callback, so the tabs do nothing until the user has loaded. The intent
 * extras toAddress and toOrders choose the starting tab, and handleTabBackground keeps the tab
 * styling in step with whichever fragment is shown. goToEditAddress and onActivityResult share
 * request code 111, so the address list is reloaded after an edit.
 */
package me.evvivex.alsafadi;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import me.evvivex.alsafadi.models.Address;
import me.evvivex.alsafadi.models.Order;
import me.evvivex.alsafadi.models.User;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MyProfileActivity extends FragmentActivity {
    /**
     * Created in onCreate from a fresh Retrofit instance and used only for the getUsers call.
     */
    ZWZService service;
    /**
     * Stays null until the user response arrives, because it is built from the loaded user; the
     * listener that shows it is attached in that same callback.
     */
    AccountInfoFragment accountInfoFragment;
    DeliveryToInfoFragment deliveryToInfoFragment;
    OrderDetailsFragment orderDetailsFragment;
    /**
     * Set in onResponse; switchContent passes it on, so it is still null if an order is opened
     * before the response.
     */
    User user;
    Address editedAddress;
    IconTextView accountimg,orderimg,deliverimg;
    /**
     * Shown only when a userId is present, so it is null when the intent carries no user.
     */
    ProgressDialog progress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        String baseUrl = "https://www.shop.example/app/";

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create()).build();
        service = retrofit.create(ZWZService.class);
        accountInfoTab = findViewById(R.id.account_info_tab);
        deliveryToTab = findViewById(R.id.delivery_to_tab);
        orderDetailsTab = findViewById(R.id.order_details_tab);


        accountimg = findViewById(R.id.accountimg);
        deliverimg = findViewById(R.id.deliverimg);
        orderimg = findViewById(R.id.orderimg);


        // Every icon gets the main colour, and only the visible one shows at a time. The account
        // tab starts black and the others light, which matches handleTabBackground(1) except for
        // the background.
        accountimg.setTextColor(Color.parseColor(MainActivity.mainColor));
        deliverimg.setTextColor(Color.parseColor(MainActivity.mainColor));
        orderimg.setTextColor(Color.parseColor(MainActivity.mainColor));

        accountInfoTab.setTextColor(Color.parseColor(MainActivity.blackColor));
        deliveryToTab.setTextColor(Color.parseColor(MainActivity.lightColor));
        orderDetailsTab.setTextColor(Color.parseColor(MainActivity.lightColor));
        RelativeLayout header = findViewById(R.id.header);
        header.setBackgroundColor(Color.parseColor(MainActivity.mainColor));

        TextView lblHeaderTitle = findViewById(R.id.lblheadertitle);
        lblHeaderTitle.setTextColor(Color.parseColor(MainActivity.headerTitleColor));
        // Built before any network call, so the toAddress branch below can show the delivery
        // fragment while the user is still loading.
        deliveryToInfoFragment = new DeliveryToInfoFragment();
        orderDetailsFragment = new OrderDetailsFragment();
        Intent intent = getIntent();
        // A missing extra reads as 0, which means no request, no fragments and an empty container.
        Integer userId = intent.getIntExtra("userId", 0);

        IconTextView back = findViewById(R.id.back);
        back.setTextColor(Color.parseColor(MainActivity.iconsColor));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        if (userId != 0) {
            // The dialog stays up until the user request answers and is dismissed in onResponse, or
            // in onFailure.
            progress = ProgressDialog.show(this, "BtoB", "", true);
            progress.setContentView(R.layout.progress_bar);
            Call<User> call = service.getUsers(userId);
            call.enqueue(new retrofit2.Callback<User>() {
                @Override
                public void onResponse(Call<User> call, Response<User> response) {
                    // Retrofit gives a null body for non-2xx replies, and also for an empty body.
                    // Routing that to onFailure with an HttpException dismisses the dialog and
                    // shows the error toast.
                    if (response.body() == null) {
                        onFailure(call, new HttpException(response));
                        return;
                    }
                    Log.e("Response body:", response.body().toString());
                    Log.e("here", "here");
                    user = response.body();
                    progress.dismiss();
                    accountInfoFragment = AccountInfoFragment.newInstance(user);
                    // With toAddress == 1, onCreate has already put the delivery fragment in the
                    // container before this callback runs. Adding the account fragment here would
                    // cover it. The answer may come after the user left the screen and its state
                    // was saved; the fragment is still added then, so it is there on return.
                    Integer toAddress = intent.getIntExtra("toAddress",0);
                    if (toAddress != 1) {
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.add(R.id.fragment_container, accountInfoFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                    // Uses add rather than replace, so when the account fragment was also added
                    // above, both are in the container and the orders fragment is added last.
                    Integer toOrders = intent.getIntExtra("toOrders", 0);

                    if (toOrders == 1) {
                        handleTabBackground(3);
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.add(R.id.fragment_container, orderDetailsFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    }

                    // These listeners use replace with a plain commit, because a click can only
                    // happen while the activity is in the foreground.
                    accountInfoTab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleTabBackground(1);
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.fragment_container, accountInfoFragment);
                            fragmentTransaction.commit();
                        }
                    });

                    deliveryToTab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleTabBackground(2);
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.fragment_container, deliveryToInfoFragment);
                            fragmentTransaction.commit();
                        }
                    });

                    orderDetailsTab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleTabBackground(3);
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.fragment_container, orderDetailsFragment);
                            fragmentTransaction.commit();
                        }
                    });
                }

                @Override
                public void onFailure(Call<User> call, Throwable t) {
                    Log.e("ERROR:", "" + t.getMessage());
                    progress.dismiss();
                    // The same poplang entry is used for every request failure on these screens.
                    Toast.makeText(getApplicationContext(), MainActivity.poplang[26], Toast.LENGTH_LONG).show();
                }
            });

            // Styles the account tab as selected right away, so it looks chosen while the user
            // loads; the toAddress branch below overrides this with tab 2.
            accountimg.setVisibility(View.VISIBLE);
            orderimg.setVisibility(View.INVISIBLE);
            deliverimg.setVisibility(View.INVISIBLE);

            accountInfoTab.setTypeface(null, Typeface.BOLD);
            deliveryToTab.setTypeface(null,Typeface.NORMAL);
            orderDetailsTab.setTypeface(null,Typeface.NORMAL);
            // Unlike the callback, this runs at once, before the user arrives. It replaces
            // whatever is in the container with the delivery fragment.
            Integer toAddress = intent.getIntExtra("toAddress",0);
            if (toAddress == 1) {
                handleTabBackground(2);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, deliveryToInfoFragment);
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Starts at 1 to match the account tab styled in onCreate. handleTabBackground stores every
     * index passed to it, including ones that change no view.
     */
    Integer selected = 1;
    /**
     * Declared here but assigned by findViewById in onCreate; they are null before that.
     */
    TextView accountInfoTab,deliveryToTab,orderDetailsTab;
    /**
     * Highlights one tab: 1 = account, 2 = delivery, 3 = orders. The chosen tab gets a white
     * background, bold black text and its icon. The other two get no background and light, normal
     * text with their icons hidden. Any other index changes no view.
     */
    public void handleTabBackground(Integer index){
        // Switching on an Integer unboxes it, so a null index throws a NullPointerException.
        switch(index){
            case 1:
                accountInfoTab.setBackgroundColor(Color.parseColor(MainActivity.whiteColor));
                deliveryToTab.setBackgroundColor(Color.TRANSPARENT);
                orderDetailsTab.setBackgroundColor(Color.TRANSPARENT);
                accountInfoTab.setTextColor(Color.parseColor(MainActivity.blackColor));
                deliveryToTab.setTextColor(Color.parseColor(MainActivity.lightColor));
                orderDetailsTab.setTextColor(Color.parseColor(MainActivity.lightColor));
                accountInfoTab.setTypeface(null,Typeface.BOLD);
                deliveryToTab.setTypeface(null,Typeface.NORMAL);
                orderDetailsTab.setTypeface(null,Typeface.NORMAL);
                accountimg.setVisibility(View.VISIBLE);
                orderimg.setVisibility(View.INVISIBLE);
                deliverimg.setVisibility(View.INVISIBLE);

                break;
            case 2:
                accountInfoTab.setBackgroundColor(Color.TRANSPARENT);
                deliveryToTab.setBackgroundColor(Color.parseColor(MainActivity.whiteColor));
                orderDetailsTab.setBackgroundColor(Color.TRANSPARENT);
                accountInfoTab.setTextColor(Color.parseColor(MainActivity.lightColor));
                deliveryToTab.setTextColor(Color.parseColor(MainActivity.blackColor));
                orderDetailsTab.setTextColor(Color.parseColor(MainActivity.lightColor));
                accountInfoTab.setTypeface(null,Typeface.NORMAL);
                deliveryToTab.setTypeface(null,Typeface.BOLD);
                orderDetailsTab.setTypeface(null,Typeface.NORMAL);
                accountimg.setVisibility(View.INVISIBLE);
                orderimg.setVisibility(View.INVISIBLE);
                deliverimg.setVisibility(View.VISIBLE);

                break;
            case 3:
                accountInfoTab.setBackgroundColor(Color.TRANSPARENT);
                deliveryToTab.setBackgroundColor(Color.TRANSPARENT);
                orderDetailsTab.setBackgroundColor(Color.parseColor(MainActivity.whiteColor));
                accountInfoTab.setTextColor(Color.parseColor(MainActivity.lightColor));
                deliveryToTab.setTextColor(Color.parseColor(MainActivity.lightColor));
                orderDetailsTab.setTextColor(Color.parseColor(MainActivity.blackColor));
                orderDetailsTab.setTypeface(null,Typeface.BOLD);
                accountInfoTab.setTypeface(null,Typeface.NORMAL);
                deliveryToTab.setTypeface(null,Typeface.NORMAL);
                accountimg.setVisibility(View.INVISIBLE);
                orderimg.setVisibility(View.VISIBLE);
                deliverimg.setVisibility(View.INVISIBLE);

                break;
            default:
                break;
        }
        selected = index;
    }

    /**
     * Opens the edit screen for one address. Address must be Serializable or Parcelable for this
     * putExtra to compile. Request code 111 is the one onActivityResult checks.
     */
    public void goToEditAddress(Address address){

        Intent intent = new Intent(this,EditAddressActivity.class);
        intent.putExtra("address", address);
        startActivityForResult(intent, 111);
    }

    /**
     * Replaces the container with the detail view of one order and leaves the tab highlight
     * unchanged, so the orders tab stays selected. The loaded user is passed along and is null if
     * the user request has not answered yet.
     */
    public void switchContent(Order order){
        OrderDetailInfoFragment fragment = OrderDetailInfoFragment.newInstance(getApplicationContext(),order,user);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloading the delivery fragment's list shows the edited address. This runs for any
        // result code, including a cancelled edit.
        if (requestCode == 111) {
            // Called statically on the class, not on this activity's deliveryToInfoFragment
            // instance.
            DeliveryToInfoFragment.getAddresses();
        }
    }
}
