/*
 * Follows products from the home list into the cart and on to checkout. Tapping a list row adds to
 * the shared MainActivity.cart, whose total quantity drives the cart_size badge. CartActivity
 * shows one line per product and sends a logged-in user to OrderActivity for a result, or a guest
 * to login. Plus and minus on a line change its quantity, and a line whose quantity reaches zero
 * leaves the cart and its adapter.
 */
package me.evvivex.alsafadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class CartTest extends ShopTest {

    @Test
    public void twoProductsGoThroughTheCartIntoCheckout() {
        logIn();
        MainActivity main = home();
        ListView products = main.findViewById(R.id.productsList);
        // Three taps on product 0 and one on product 4 give a badge of 4 (total quantity) but only
        // 2 cart lines (distinct products).
        tap(products, 0);
        tap(products, 0);
        tap(products, 0);
        tap(products, 4);
        assertEquals("4", ((TextView) main.findViewById(R.id.cart_size)).getText().toString());

        main.findViewById(R.id.btnCart).performClick();
        CartActivity cart = next(main, CartActivity.class);
        ListAdapter lines = ((ListView) cart.findViewById(R.id.cartListView)).getAdapter();
        assertEquals(2, lines.getCount());
        cart.findViewById(R.id.checkout_cart).performClick();
        ShadowActivity.IntentForResult checkout = shadowOf(cart).getNextStartedActivityForResult();
        assertEquals(OrderActivity.class.getName(), checkout.intent.getComponent().getClassName());
        // Checkout is started for a result with request code 111.
        assertEquals(111, checkout.requestCode);
    }

    @Test
    public void anEmptyCartBadgeIsASpaceAndItsCheckoutToasts() {
        MainActivity main = home();
        // An empty cart shows a single space on the badge rather than "0".
        assertEquals(" ", ((TextView) main.findViewById(R.id.cart_size)).getText().toString());
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        cart.findViewById(R.id.checkout_cart).performClick();
        assertEquals("Cart is empty", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(cart).getNextStartedActivity());
    }

    @Test
    public void aGuestsCheckoutOpensLogin() {
        // No logIn() here, so the user is a guest and checkout leads to LoginActivity.
        MainActivity main = home();
        tap((ListView) main.findViewById(R.id.productsList), 1);
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        cart.findViewById(R.id.checkout_cart).performClick();
        next(cart, LoginActivity.class);
    }

    @Test
    public void plusAndMinusChangeTheQuantityAndALineAtZeroGoes() {
        MainActivity main = home();
        tap((ListView) main.findViewById(R.id.productsList), 1);
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        ListView lines = cart.findViewById(R.id.cartListView);
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.plus).performClick();
        assertEquals(2, (int) MainActivity.cart.getCart().get(0).getQuantity());
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.minus).performClick();
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.minus).performClick();
        assertEquals(0, MainActivity.cart.getCart().size());
        assertEquals(0, lines.getAdapter().getCount());
    }

    @Test
    public void inCheckoutPlusAndMinusMoveTheTotalsAndTheBadge() {
        OrderActivity order = checkout();
        ListView lines = order.findViewById(R.id.cartListView);
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.plus).performClick();
        // After plus, 2 items make delivery_tv 24 AED; subtotal_tv adds the 10 AED delivery charge
        // to give 34 AED; the badge reads 2.
        assertEquals("24 AED 34 AED 2", text(order, R.id.delivery_tv) + " " + text(order, R.id.subtotal_tv)
                + " " + text(order, R.id.cart_size));
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.minus).performClick();
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.minus).performClick();
        assertEquals(0, lines.getAdapter().getCount());
        // At zero the item total reads "0 AED" and the badge a single space, hence the two
        // trailing spaces.
        assertEquals("0 AED  ", text(order, R.id.delivery_tv) + " " + text(order, R.id.cart_size));
    }
}
