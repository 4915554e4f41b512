package me.evvivex.alsafadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import me.evvivex.alsafadi.backend.Backend;
import me.evvivex.alsafadi.models.Cart;

/**
 * Base of the tests: fresh backend data and app state for each test, and the waits for answers that the
 * backend replacement sends from real background threads.
 */
@RunWith(ShopTestRunner.class)
public abstract class ShopTest {

    @Before
    public void resetState() {
        Backend.reset();
        MainActivity.userId = null;
        MainActivity.cart = new Cart();
        MainActivity.catsList = new ArrayList<>();
        MainActivity.mylang = "en";
        MainActivity.couponVal = 0;
        MainActivity.useCard = 0;
        MainActivity.saveCard = 0;
        MainActivity.fromOrder = 0;
        MainActivity.versionFlag = "0";
        OrderActivity.method = "";
        OrderActivity.addressId = null;
        OrderActivity.offer_flag = 0;
        OrderActivity.couponType = "";
        OrderActivity.voucherCode = null;
        OrderActivity.card = 0;
        OrderActivity.now = 1;
        OrderActivity.scheduled = 0;
        OrderActivity.thebell = OrderActivity.thebread = OrderActivity.thecutl = OrderActivity.thecall = 0;
        OrderActivity.thechange = OrderActivity.changeval = 0;
        DeliverToGPSActivity.lat = null;
        DeliverToGPSActivity.lng = null;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The user of the seed data, logged in as LoginActivity leaves it. */
    static void logIn() {
        RuntimeEnvironment.getApplication().getSharedPreferences("loginPrefs", 0).edit()
                .putBoolean("saveLogin", true).putString("uid", "7").commit();
        MainActivity.userId = 7;
    }

    /** MainActivity started, with the backend's menu and delivery charge loaded. */
    static MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView products = main.findViewById(R.id.productsList);
        waitFor("menu", () -> products.getAdapter() != null && MainActivity.deliveryCharge > 0);
        return main;
    }

    /** Starts, as the system would, the activity that from asked for last. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void tap(ListView list, int position) {
        list.performItemClick(null, position, position);
    }

    /** Taps the products, then cart and its checkout: OrderActivity as it starts. */
    static OrderActivity open(MainActivity main, int... products) {
        for (int p : products) {
            tap((ListView) main.findViewById(R.id.productsList), p);
        }
        main.findViewById(R.id.btnCart).performClick();
        CartActivity cart = next(main, CartActivity.class);
        cart.findViewById(R.id.checkout_cart).performClick();
        Intent intent = shadowOf(cart).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
    }

    /** OrderActivity once its data has loaded. */
    static OrderActivity checkout(MainActivity main, int... products) {
        OrderActivity order = open(main, products);
        waitFor("checkout data", () -> !text(order, R.id.lblAddressTitle).isEmpty()
                && order.branchesSpinner.getAdapter() != null && order.user != null && !text(order, R.id.lblVat).isEmpty());
        return order;
    }

    /** Logged in, one Falafel Wrap in the cart: OrderActivity with its data loaded. */
    static OrderActivity checkout() {
        logIn();
        return checkout(home(), 0);
    }
}
