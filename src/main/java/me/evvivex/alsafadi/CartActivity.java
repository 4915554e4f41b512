/*
 * Shows the shared cart from MainActivity and starts checkout. onCreate restores a remembered user
 * id from the "loginPrefs" preferences. Checkout needs a non-empty cart and a user id: it then
 * saves the cart and opens OrderActivity, and with no user it opens the login screen instead.
 * Coming back from the order screen rebuilds this activity.
 */
package me.evvivex.alsafadi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import me.evvivex.alsafadi.adapters.CartAdapter;

public class CartActivity extends AppCompatActivity {
    private SharedPreferences loginPreferences;
    private SharedPreferences.Editor loginPrefsEditor;
    private Boolean saveLogin;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("CartAcvitity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        ListView listView = findViewById(R.id.cartListView);
        listView.setAdapter(new CartAdapter(MainActivity.cart,
                CartActivity.this));

        ImageView login = findViewById(R.id.login);
        // A true saveLogin means a user id was stored under "uid", and Integer.parseInt throws if
        // that string is not a number.
        loginPreferences = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        loginPrefsEditor = loginPreferences.edit();
        final ImageView btnCheckout = findViewById(R.id.checkout_cart);

        saveLogin = loginPreferences.getBoolean("saveLogin", false);
        if (saveLogin) {
            MainActivity.userId = Integer.parseInt(loginPreferences.getString("uid", ""));
        }
        // The login button stays hidden, and checkout triggers its click when no user is set.
        login.setVisibility(View.GONE);
        btnCheckout.setVisibility(View.VISIBLE);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CartActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });


        btnCheckout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivity.cart.getCart().size()!=0) {
                    // A null userId means no one is logged in.
                    if (MainActivity.userId != null) {
                        loginPreferences = getSharedPreferences("loginPrefs", MODE_PRIVATE);
                        loginPrefsEditor = loginPreferences.edit();
                        // The cart's toString form is stored under "saveCart" before ordering.
                        loginPrefsEditor.putString("saveCart", MainActivity.cart.getCart().toString());
                        loginPrefsEditor.commit();

                        final Intent intent = new Intent(CartActivity.this, OrderActivity.class);
                        // Request code 111 is the one matched in onActivityResult.
                        startActivityForResult(intent, 111);
                    } else {
                        // performClick runs the login button's listener even though the view is
                        // gone, which opens LoginActivity.
                        login.performClick();
                    }
                }else{
                    Toast.makeText(getApplicationContext(),
                            "Cart is empty", Toast.LENGTH_LONG).show();
                }
            }
        });

        ImageView ivBack = findViewById(R.id.back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the order screen rebuilds this activity, so the list shows the cart as
        // it now stands.
        if (requestCode == 111) {
            recreate();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

}
