/*
 * Checks what MainActivity shows once ShopTest.home() has waited for the menu: products,
 * categories, delivery charge, localized texts and its six buttons. It also checks the version
 * answer, which sets MainActivity.versionFlag to "1" only when the backend's latest version is
 * above BuildConfig.VERSION_CODE.
 */
package me.evvivex.alsafadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import me.evvivex.alsafadi.backend.Backend;

public class HomeTest extends ShopTest {

    @Test
    public void homeShowsTheBackendsMenuAndItsButtons() {
        MainActivity main = home();
        ListView products = main.findViewById(R.id.productsList);
        assertEquals(5, products.getAdapter().getCount());
        assertEquals("Falafel Wrap  12 AED", products.getAdapter().getItem(0));
        assertEquals(3, MainActivity.catsList.size());
        assertEquals(10, MainActivity.deliveryCharge);
        assertEquals("Please select a branch.", MainActivity.poplang[15]);
        for (int button : new int[]{R.id.btnCart, R.id.btnProfile, R.id.btnAddresses, R.id.btnOrders,
                R.id.btnNotifications, R.id.btnLanguage}) {
            assertNotNull(((TextView) main.findViewById(button)).getText());
        }
        // home() waits only for the menu and the delivery charge, so the version answer may still
        // be on its way; the link is polled before the flag is read.
        waitFor("version", () -> MainActivity.updateLink.equals("https://www.shop.example/app/update"));
        assertEquals("0", MainActivity.versionFlag);
    }

    @Test
    public void aNewerVersionOnTheBackendRaisesTheUpdateFlag() {
        // This is one above the app's own version code, which is enough to raise the flag; reset()
        // before the next test restores the seed value.
        Backend.latestVersion = BuildConfig.VERSION_CODE + 1;
        home();
        waitFor("version flag", () -> MainActivity.versionFlag.equals("1"));
    }
}
