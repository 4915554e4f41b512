package me.evvivex.alsafadi;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start command, `mvn -B test -Dtest=Start` (left out of the plain test run): launches MainActivity under
 * Robolectric against the backend replacement and prints what its home screen shows.
 */
public class Start extends ShopTest {

    @Test
    public void start() {
        MainActivity main = home();
        System.out.println("== " + ((TextView) main.findViewById(R.id.lblheadertitle)).getText()
                + "   cart: [" + ((TextView) main.findViewById(R.id.cart_size)).getText() + "]");
        StringBuilder buttons = new StringBuilder();
        for (int id : new int[]{R.id.btnCart, R.id.btnProfile, R.id.btnAddresses, R.id.btnOrders,
                R.id.btnNotifications, R.id.btnLanguage}) {
            buttons.append("[").append(((TextView) main.findViewById(id)).getText()).append("] ");
        }
        System.out.println(buttons);
        ListAdapter menu = ((ListView) main.findViewById(R.id.productsList)).getAdapter();
        for (int i = 0; i < menu.getCount(); i++) {
            System.out.println("  " + menu.getItem(i));
        }
        System.out.println("delivery charge: " + MainActivity.deliveryCharge + " AED");
    }
}
