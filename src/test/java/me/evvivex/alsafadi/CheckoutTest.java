/*
 * Checks order placement end to end through the checkout screen and the test backend. Helpers
 * click the app's own buttons and then wait for the expected toast. totals() reads the total,
 * discount and delivery-charge labels as one string, and placed() reads what the backend recorded
 * for its first order. Tests change Backend switches (fail, appOpen, deliveryOpen,
 * defaultDiscount, latestVersion) before acting. They compare static fields on OrderActivity and
 * MainActivity before and after an order.
 */
package me.evvivex.alsafadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import me.evvivex.alsafadi.backend.Backend;

public class CheckoutTest extends ShopTest {

    static void idle() {
        // Runs the tasks queued on the main looper, so dialog and button callbacks take effect
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void placeOrder(OrderActivity order, String expectedToast) {
        order.findViewById(R.id.checkout_IV).performClick();
        waitForToast(expectedToast);
    }

    static void voucher(OrderActivity order, String code, String expectedToast) {
        ((EditText) order.findViewById(R.id.voucher_et)).setText(code);
        order.findViewById(R.id.code_btn).performClick();
        waitForToast(expectedToast);
    }

    /** Total, discount and delivery charge labels. */
    static String totals(OrderActivity order) {
        // Joined as "subtotal / discount / delivery charge". For example, "42 AED / 0 AED / 10
        // AED" means 32 AED of items plus 10 AED delivery with no discount.
        return text(order, R.id.subtotal_tv) + " / " + text(order, R.id.delivery_to_tv) + " / "
                + text(order, R.id.delivery_fees_tv);
    }

    /** The fields the backend recorded for the first order. */
    static String placed(String... keys) {
        // Keys are joined with single spaces in the order given; String.join writes a missing key
        // as "null".
        Map<String, String> order = Backend.orders().get(0);
        return String.join(" ", Arrays.stream(keys).map(order::get).toArray(String[]::new));
    }

    @Test
    public void aCashDeliveryOrderWithItsExtrasGoesFromTheMenuToTheBackend() {
        logIn();
        MainActivity main = home();
        // Two Falafel Wraps and one Lemon Mint come to 32 AED of items, which with 10 AED delivery
        // gives the total of 42.0.
        OrderActivity order = checkout(main, 0, 0, 4);
        assertEquals("Home", text(order, R.id.lblAddressTitle));
        assertEquals("0501234567", text(order, R.id.lblAddressPhone));
        // change_btn opens ChangeAmountActivity, where 100 becomes the recorded changeval.
        for (int extra : new int[]{R.id.bell_btn, R.id.bread_btn, R.id.cutl_btn, R.id.call_btn, R.id.change_btn}) {
            order.findViewById(extra).performClick();
        }
        ChangeAmountActivity change = next(order, ChangeAmountActivity.class);
        ((EditText) change.findViewById(R.id.amount_edit_text)).setText("100");
        change.findViewById(R.id.confirm).performClick();

        placeOrder(order, MainActivity.poplang[33]);
        assertEquals("2 x Falafel Wrap, 1 x Lemon Mint", placed("items"));
        assertEquals("delivery 31 42.0 1 1", placed("method", "address", "total", "cash", "now"));
        assertEquals("1 1 1 1 1 100", placed("bell", "bread", "cutl", "call", "change", "changeval"));
        assertEquals(0, MainActivity.cart.getCart().size());
        // After the order the extras' static fields are all back to 0.
        assertEquals(0, OrderActivity.thebell + OrderActivity.changeval + OrderActivity.thechange);
        assertEquals(MainActivity.class.getName(), shadowOf(order).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theCheaperHalfOfOfferItemsIsFreeAndOnlyDeliveryIsCharged() {
        logIn();
        // 2 Hummus Plates (18) and 2 Mixed Grills (35) of the 2-for-1 Plates, 1 Falafel Wrap (12)
        OrderActivity order = checkout(home(), 2, 2, 3, 3, 0);
        // delivery_tv holds the undiscounted item sum: 2×18 + 2×35 + 12 = 118. The two free Hummus
        // Plates (36) leave 82, plus 10 delivery gives 92.
        assertEquals("118 AED", text(order, R.id.delivery_tv));
        assertEquals("92 AED / 36 AED / 10 AED", totals(order));
        order.findViewById(R.id.btnTakeaway).performClick();
        // Takeaway drops only the delivery charge, so 118 − 36 + 0 = 82.
        assertEquals("82 AED / 36 AED / 0 AED", totals(order));
    }

    @Test
    public void eachVoucherAnswerChangesTheTotalAndAnOrderedVoucherIsUsed() {
        logIn();
        MainActivity main = home();
        OrderActivity order = checkout(main, 0, 0, 4); // 32 AED, delivery 10
        voucher(order, "NOPE", MainActivity.poplang[39]);
        assertEquals("42 AED / 0 AED / 10 AED", totals(order));
        voucher(order, "TWOFOR1", "Buy one get one free"); // Sandwiches take the 2for1 voucher
        // One of the two 12 AED wraps is free: 32 − 12 + 10 = 30.
        assertEquals("30 AED / 12 AED / 10 AED", totals(order));
        placeOrder(order, MainActivity.poplang[33]);
        assertEquals("TWOFOR1 30.0", placed("voucher", "total"));

        OrderActivity again = checkout(main, 0, 0); // 24 AED: the voucher stayed with its order
        assertEquals("34 AED / 0 AED / 10 AED", totals(again));
        voucher(again, "TWOFOR1", MainActivity.poplang[17]);
        voucher(again, "FREEDEL", "Free delivery on this order");
        // A new voucher replaces the previous one rather than adding to it. FREEDEL zeroes
        // delivery, and SAVE10 then restores the 10 AED charge while taking 10 off.
        assertEquals("24 AED / 0 AED / 0 AED", totals(again));
        voucher(again, "SAVE10", "You saved 10 AED");
        assertEquals("24 AED / 10 AED / 10 AED", totals(again));
        voucher(again, "PCT15", "15% off your order");
        // 15% of 24 is 3.6, so 24 − 3.6 + 10 = 30.4.
        assertEquals("30.4 AED / 3.6 AED / 10 AED", totals(again));
    }

    @Test
    public void theDefaultDiscountAppliesOnOpeningAndTheVatShowsInTheCurrentLanguage() {
        Backend.defaultDiscount = 20;
        logIn();
        MainActivity main = home();
        OrderActivity order = checkout(main, 0, 0, 4);
        // A 20% default discount on 32 is 6.4, giving 32 − 6.4 + 10 = 35.6. The running promotion
        // then refuses SAVE10 and leaves the totals as they were.
        waitFor("default discount", () -> totals(order).equals("35.6 AED / 6.4 AED / 10 AED"));
        assertEquals("All prices include 5% VAT", text(order, R.id.lblVat));
        voucher(order, "SAVE10", "Another promotion is currently running; You can not use your coupon code at this time.");
        assertEquals("35.6 AED / 6.4 AED / 10 AED", totals(order));

        MainActivity.mylang = "ar";
        OrderActivity arabic = checkout(main);
        assertEquals("جميع الأسعار تشمل ضريبة القيمة المضافة 5%", text(arabic, R.id.lblVat));
    }

    @Test
    public void takeawayNeedsABranchAndEachErrorWordKeepsTheCart() {
        logIn();
        OrderActivity order = checkout(home(), 0);
        Spinner branches = order.findViewById(R.id.branches_locations2);
        SpinnerAdapter before = branches.getAdapter();
        order.findViewById(R.id.btnTakeaway).performClick();
        // The branch spinner gets a new adapter once takeaway loads the branches, headed by the
        // "Select Branch" placeholder. Ordering with the placeholder selected toasts poplang[15].
        waitFor("branches", () -> branches.getAdapter() != before);
        assertEquals(View.VISIBLE, order.findViewById(R.id.branchesView).getVisibility());
        assertEquals("Select Branch", branches.getAdapter().getItem(0));
        placeOrder(order, MainActivity.poplang[15]);

        branches.setSelection(2); // Jumeirah Branch, closed
        // The selection callback only fires during layout, so the looper is advanced before
        // branchId is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the spinner reports it on layout
        assertEquals(2, (int) OrderActivity.branchId);
        placeOrder(order, MainActivity.poplang[43]);
        // Each condition is checked in turn: a closed branch, the whole app closed, then delivery
        // closed. None of them places an order or clears the cart.
        Backend.appOpen = false;
        placeOrder(order, "Sorry we are closed now. Please order again later.");

        Backend.appOpen = true;
        Backend.deliveryOpen = false;
        order.findViewById(R.id.btnDelivery).performClick();
        waitFor("address", () -> OrderActivity.addressId == 31);
        placeOrder(order, MainActivity.poplang[42]);
        assertEquals(1, MainActivity.cart.getCart().size());
        assertEquals(0, Backend.orders().size());
    }

    @Test
    public void deliveryNeedsAnAddressOrLocationAndABackendErrorKeepsTheCart() {
        // a user the backend no longer knows: no addresses, and its order answers "error"
        RuntimeEnvironment.getApplication().getSharedPreferences("loginPrefs", 0).edit()
                .putBoolean("saveLogin", true).putString("uid", "8").commit();
        OrderActivity order = checkout(home(), 0);
        assertEquals("No addresses found.", text(order, R.id.lblAddressTitle));
        placeOrder(order, MainActivity.poplang[14]);
        // A GPS location stands in for an address, so the order reaches the backend, which answers
        // with an error (poplang[26]).
        DeliverToGPSActivity.lat = "25.2";
        DeliverToGPSActivity.lng = "55.3";
        placeOrder(order, MainActivity.poplang[26]);
        assertEquals(1, MainActivity.cart.getCart().size());
    }

    @Test
    public void aFailedAddressOrOrderRequestClosesItsProgressWithAMessageAndKeepsTheCart() {
        Backend.fail("getlocations", 500);
        logIn();
        OrderActivity order = open(home(), 0);
        // When getlocations fails, addressId still gets a value, which shows the address request
        // has ended.
        waitFor("no address", () -> OrderActivity.addressId != null);
        placeOrder(order, MainActivity.poplang[14]);
        DeliverToGPSActivity.lat = "25.2";
        DeliverToGPSActivity.lng = "55.3";
        for (int status : new int[]{0, 500}) { // no answer, then an error status
            Backend.fail("addorder", status);
            ShadowToast.reset();
            placeOrder(order, MainActivity.poplang[26]);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        assertEquals(1, MainActivity.cart.getCart().size());
        assertEquals(0, Backend.orders().size());
    }

    @Test
    public void aNewerVersionShowsTheUpdateDialogInsteadOfOrdering() {
        // A backend version one above the build's makes MainActivity set versionFlag to "1".
        // Checkout then shows the update dialog, and its positive button opens updateLink.
        Backend.latestVersion = BuildConfig.VERSION_CODE + 1;
        logIn();
        MainActivity main = home();
        waitFor("version flag", () -> MainActivity.versionFlag.equals("1"));
        OrderActivity order = checkout(main, 0);
        order.findViewById(R.id.checkout_IV).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("To ensure an exceptional experience while using our app, please update the app.",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(MainActivity.updateLink, shadowOf(order).getNextStartedActivity().getDataString());
    }

    /** Scheduled: date then time; the dialog's own buttons choose. */
    static void schedule(OrderActivity order, Calendar day, int hour, int minute) {
        // The date dialog's positive button opens the time dialog, so the looper is idled after
        // each button before the next dialog is read.
        order.findViewById(R.id.btnScheduled).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aScheduleLessThanAnHourAheadTodayOrCancelledFallsBackToImmediate() {
        logIn();
        OrderActivity order = checkout(home(), 0);
        order.findViewById(R.id.btnScheduled).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(MainActivity.poplang[16], ShadowToast.getTextOfLatestToast());
        assertEquals("1 0", OrderActivity.now + " " + OrderActivity.scheduled);

        Calendar now = Calendar.getInstance();
        // Today at 59 minutes from now, capped at 23:59 so it stays today. For example, at 14:10
        // this gives 909 minutes, which is 15:09. Being under an hour ahead, it is refused with a
        // second toast and lblDate stays empty.
        int soon = Math.min(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + 59, 23 * 60 + 59);
        schedule(order, now, soon / 60, soon % 60);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("1 0 ", OrderActivity.now + " " + OrderActivity.scheduled + " " + text(order, R.id.lblDate));

        // One year ahead at minute 5 is accepted. lblDate shows the month counted from 1 and the
        // minute without zero-padding, as in "Y-M-D H:5:00".
        now.add(Calendar.YEAR, 1); // the same day of the month, but not today
        schedule(order, now, now.get(Calendar.HOUR_OF_DAY), 5);
        String when = String.format("%d-%d-%d %d:5:00", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY));
        assertEquals("0 1 " + when, OrderActivity.now + " " + OrderActivity.scheduled + " " + text(order, R.id.lblDate));
        placeOrder(order, MainActivity.poplang[33]);
        // The backend records the date and time fields that match lblDate. Once the order is
        // placed, now and scheduled return to 1 and 0.
        assertEquals("0 1 " + when, placed("now", "scheduled", "date", "time"));
        assertEquals("1 0", OrderActivity.now + " " + OrderActivity.scheduled);
    }
}
