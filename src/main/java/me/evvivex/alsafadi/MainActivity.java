/*
 * Starts the app: applies a saved language, loads the poplang messages, restores a saved user id,
 * creates the shared event logger and starts Myservice. It lists every menu product as one text
 * row, fetches the delivery charge and the latest version code, and wires the header buttons to
 * the cart, profile, addresses, orders, notifications and a language switch. Public statics hold
 * the palette, messages, user, cart and order data that other screens read and write. The cart
 * badge is recounted on create, on each resume and after each add.
 */
package me.evvivex.alsafadi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.appevents.AppEventsLogger;

import java.io.IOException;
import java.util.ArrayList;

import me.evvivex.alsafadi.models.Cart;
import me.evvivex.alsafadi.models.Category;
import me.evvivex.alsafadi.models.Product;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The launcher: restores the language and the login, loads the menu, the delivery charge and the latest
 * version from the backend, and holds the state the other screens share. A tap on a product puts one in the
 * cart.
 */
public class MainActivity extends AppCompatActivity {
    public static String appName = "Shop";
    public static String mainColor = "#7e4132", iconsColor = "#FFFFFF", headerTitleColor = "#FFFFFF",
            blackColor = "#000000", lightColor = "#9E9E9E", whiteColor = "#FFFFFF", greyColor = "#757575",
            buttonsBgColor = "#7e4132", buttonsTextColor = "#FFFFFF", radioOnColor = "#7e4132",
            radioOffColor = "#BDBDBD", orderLblColor = "#212121", orderAddressColor = "#7e4132",
            orderAddressFullColor = "#424242", orderDateColor = "#7e4132", orderVatColor = "#757575";
    /**
     * Other screens index into this array, so it stays null until this activity's onCreate has
     * loaded it.
     */
    public static String[] poplang;
    public static String mylang = "en";
    public static String rid = "1";
    /**
     * Null means nobody is signed in, and in that case the profile buttons go to LoginActivity.
     */
    public static Integer userId;
    public static Cart cart = new Cart();
    public static ArrayList<Category> catsList = new ArrayList<>();
    public static double couponVal;
    public static int deliveryCharge;
    /**
     * versionFlag becomes "1" only when the backend reports a higher version code than this build.
     */
    public static String myToken = "", versionFlag = "0", updateLink = "", card = "", tranid = "";
    public static String userPhone, userEmail;
    public static int useCard, saveCard, fromOrder;
    public static AppEventsLogger logger;
    /**
     * Runs parallel to the list rows: index i here is row i of productsList, which the click
     * handler relies on.
     */
    ArrayList<Product> products = new ArrayList<>();
    TextView cartSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App app = (App) getApplication();
        String lang = app.getLang(this);
        // An empty value keeps mylang at "en". The language is set before the layout is inflated
        // and before the messages are read.
        if (!lang.equals("")) {
            app.changeLang(lang, this);
            mylang = lang;
        }
        setContentView(R.layout.activity_main);
        poplang = getResources().getStringArray(R.array.poplang);

        SharedPreferences loginPreferences = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        if (loginPreferences.getBoolean("saveLogin", false)) {
            // uid holds the reply text LoginActivity stored; here it is parsed back to an Integer.
            userId = Integer.parseInt(loginPreferences.getString("uid", ""));
        }
        logger = AppEventsLogger.newLogger(this);
        startService(new Intent(this, Myservice.class));

        RelativeLayout header = findViewById(R.id.header);
        header.setBackgroundColor(Color.parseColor(mainColor));
        TextView lblHeaderTitle = findViewById(R.id.lblheadertitle);
        lblHeaderTitle.setTextColor(Color.parseColor(headerTitleColor));
        cartSize = findViewById(R.id.cart_size);
        cartSize.setTextColor(Color.parseColor(headerTitleColor));
        updateCart();

        final ListView productsList = findViewById(R.id.productsList);
        productsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on row 3 adds products.get(3).
                addToCart(products.get(position));
            }
        });

        getDelivery();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.shop.example/store/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        ZWZService service = retrofit.create(ZWZService.class);
        service.getVersion().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String[] version = response.body().string().trim().split(",");
                    // A reply of "12,x" with VERSION_CODE 10 gives versionFlag "1" and updateLink
                    // "x"; a code of 10 or less gives "0". The reply needs at least two
                    // comma-separated parts.
                    versionFlag = Integer.parseInt(version[0]) > BuildConfig.VERSION_CODE ? "1" : "0";
                    updateLink = version[1];
                } catch (IOException e) {
                    Log.e("VERSION", "" + e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("VERSION", t.toString());
            }
        });
        service.getMenu(rid).enqueue(new Callback<ArrayList<Category>>() {
            @Override
            public void onResponse(Call<ArrayList<Category>> call, Response<ArrayList<Category>> response) {
                catsList = response.body();
                // A fresh list is built, with rows and products filled in the same
                // category-then-product order, so their positions line up.
                products = new ArrayList<>();
                ArrayList<String> rows = new ArrayList<>();
                for (Category c : catsList) {
                    for (Product p : c.getProducts()) {
                        products.add(p);
                        // Each row is the name, two spaces, the price and " AED", so a product
                        // named Tea priced 5 shows "Tea  5 AED".
                        rows.add(p.getName() + "  " + p.getPrice() + " AED");
                    }
                }
                productsList.setAdapter(new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_list_item_1, rows));
            }

            @Override
            public void onFailure(Call<ArrayList<Category>> call, Throwable t) {
                Log.e("MENU", t.toString());
            }
        });

        findViewById(R.id.btnCart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, CartActivity.class));
            }
        });
        findViewById(R.id.btnProfile).setOnClickListener(new ProfileListener(null));
        findViewById(R.id.btnAddresses).setOnClickListener(new ProfileListener("toAddress"));
        findViewById(R.id.btnOrders).setOnClickListener(new ProfileListener("toOrders"));
        findViewById(R.id.btnNotifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, NotificationsActivity.class));
            }
        });
        findViewById(R.id.btnLanguage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((App) getApplication()).changeLang(mylang.equals("ar") ? "en" : "ar", MainActivity.this);
                // recreate runs onCreate again, which reinflates the layout and reloads poplang
                // and the menu.
                recreate();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Other screens can change the static cart, so the badge is recounted each time this
        // screen comes back.
        updateCart();
    }

    /**
     * Opens the profile (at the tab the extra names) for a logged-in user, the login screen for a guest.
     */
    class ProfileListener implements View.OnClickListener {
        final String tab;

        ProfileListener(String tab) {
            this.tab = tab;
        }

        @Override
        public void onClick(View v) {
            // A guest goes to the login screen, and the tab, if any, is not carried over.
            if (userId == null) {
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                return;
            }
            Intent intent = new Intent(MainActivity.this, MyProfileActivity.class);
            intent.putExtra("userId", userId.intValue());
            if (tab != null) {
                // The extra's value is always 1; only its name tells which tab to open.
                intent.putExtra(tab, 1);
            }
            startActivity(intent);
        }
    }

    /**
     * Matches products by id, not by object, so a product already in the cart has its quantity
     * raised by one instead of being added a second time.
     */
    void addToCart(Product product) {
        for (Product p : cart.getCart()) {
            if (p.getId().equals(product.getId())) {
                p.setQuantity(p.getQuantity() + 1);
                updateCart();
                return;
            }
        }
        // A new entry starts at quantity 1 and records the add time in whole seconds, so 1234567
        // ms becomes "1234". The menu's own Product object is the one placed in the cart.
        product.setQuantity(1);
        product.setUnixTime(String.valueOf(System.currentTimeMillis() / 1000L));
        cart.getCart().add(product);
        updateCart();
    }

    /**
     * Shows the sum of quantities, not the number of entries, so entries with quantities 2 and 3
     * show "5". An empty cart shows a single space so the badge looks blank.
     */
    void updateCart() {
        if (cart.getCart().size() == 0) {
            cartSize.setText(" ");
        } else {
            Integer count = 0;
            for (Product p : cart.getCart()) {
                count += p.getQuantity();
            }
            cartSize.setText(count.toString());
        }
    }

    /**
     * Fetches the delivery charge into deliveryCharge.
     */
    public static void getDelivery() {
        // Static, so it can run without an instance of this activity; it builds its own Retrofit
        // on each call.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.shop.example/store/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        retrofit.create(ZWZService.class).getDelivery(rid).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // The body must be a whole number. If the read fails, deliveryCharge keeps its
                    // previous value, which is 0 before any success.
                    deliveryCharge = Integer.parseInt(response.body().string().trim());
                } catch (IOException e) {
                    Log.e("DELIVERY", "" + e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("DELIVERY", t.toString());
            }
        });
    }
}
