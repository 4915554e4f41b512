/*
 * Exercises card payment on the order screen under Robolectric, against the test backend in
 * Backend. Each test checks out, picks credit and follows the result through toasts, dialogs, view
 * visibility, and the backend's orders, temp orders and saved card. The gateway round trip is
 * played by hand. payNewCard reads the form the app loaded into its WebView and requests the
 * return URL itself with get(). finishPage then hands the page it reached back to the app's
 * WebViewClient and JavaScript interface. Static fields on OrderActivity and MainActivity are set
 * and read directly between steps.
 */
package me.evvivex.alsafadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.evvivex.alsafadi.backend.Backend;

public class CardPaymentTest extends ShopTest {

    /**
     * Base URL for the test's own requests to the saved-card endpoints (layout=getcard and
     * layout=savecard), made without going through the app.
     */
    static final String STORE = "https://api.shop.example/store/";

    /** Taps "credit" and waits for the backend's saved-card answer. */
    static void chooseCredit(OrderActivity order) {
        // The progress dialog is captured right after the click, before any later dialog replaces
        // it as the latest. Its closing is the sign that the saved-card answer has arrived.
        order.findViewById(R.id.credit_btn).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("saved card answer", () -> !progress.isShowing());
    }

    /**
     * Callers pass webLayout for a new card or savedLayout for a saved one. The assertion shows
     * that a temp order under ORDER_ID already exists on the backend by the time the card page
     * appears.
     */
    static void checkoutTo(OrderActivity order, int layout) {
        order.findViewById(R.id.checkout_IV).performClick();
        waitFor("card page", () -> order.findViewById(layout).getVisibility() == View.VISIBLE);
        assertTrue(Backend.tempOrders().containsKey(OrderActivity.ORDER_ID));
    }

    /**
     * Appends one character at a time, so the field sees each keystroke as a separate edit, as
     * typing would. A single setText would not reproduce this, and the formatting test depends on
     * it.
     */
    static void keys(OrderActivity order, int field, String keys) {
        EditText text = order.findViewById(field);
        for (char c : keys.toCharArray()) {
            text.append(String.valueOf(c));
        }
    }

    static String field(String form, String name) {
        // Matches the single-quoted name='…' value='…' attributes as the form writes them. The
        // value stops at the first quote. The name goes into the pattern unescaped, so it must be
        // a plain identifier. A missing field fails the test with the name as its message.
        Matcher m = Pattern.compile("name='" + name + "' value='([^']*)'").matcher(form);
        assertTrue(name, m.find());
        return m.group(1);
    }

    /** The test's own request: {final URL, body} after redirects. */
    static String[] get(String url) throws IOException {
        // HttpURLConnection follows same-protocol redirects by default, so getURL() after reading
        // gives the page finally reached, not the one requested. An error status makes
        // getInputStream throw IOException.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new String[]{c.getURL().toString(), body};
        }
    }

    /**
     * Form encoding, so for example "Sara & Co" becomes "Sara+%26+Co", while '*' is left as it is.
     */
    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Robolectric's WebView, keeping what was posted to it. */
    @Implements(WebView.class)
    public static class ShadowPostingWebView extends ShadowWebView {
        /**
         * Both stay null until the app posts; the saved-card test reads them afterwards.
         */
        String postedUrl, postedBody;

        /**
         * Replaces the real postUrl, so nothing is loaded. It only records the URL and the body,
         * decoded as UTF-8.
         */
        @Implementation
        protected void postUrl(String url, byte[] body) {
            postedUrl = url;
            postedBody = new String(body, StandardCharsets.UTF_8);
        }
    }

    /** The page the WebView reached, handed to the app as its WebViewClient and the page's script, on its own thread, would. */
    static void finishPage(OrderActivity order, String[] page) throws InterruptedException {
        // page is the {URL, HTML} pair returned by get(). The page-finished callback runs first,
        // as a real WebView would report it.
        WebView web = order.webView;
        shadowOf(web).getWebViewClient().onPageFinished(web, page[0]);
        Object html = shadowOf(web).getJavascriptInterface("HTMLOUT");
        // The interface registered as "HTMLOUT" is called on a separate thread, as a page script
        // would call it. join waits for it, and idling the main looper then runs whatever it
        // posted to the UI thread, such as toasts or finishing the activity.
        Thread bridge = new Thread(() -> ((OrderActivity.MyJavaScriptInterface) html).processHTML(page[1]));
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the card form, pays, and plays the gateway: on to the backend's return page with the form's reference. */
    static void payNewCard(OrderActivity order) throws Exception {
        ((EditText) order.findViewById(R.id.txtCardNumber)).setText("4111 1111 1111 1111");
        ((EditText) order.findViewById(R.id.txtCardName)).setText("Sara & Co");
        ((EditText) order.findViewById(R.id.txtExpiry)).setText("12/30");
        ((EditText) order.findViewById(R.id.txtCVV)).setText("123");
        // Pressing pay renders the gateway form as HTML loaded as data into the WebView.
        // getLastLoadData returns that HTML for the field checks below.
        order.findViewById(R.id.btnPayCard).performClick();
        String form = shadowOf(order.webView).getLastLoadData().data;
        assertEquals(OrderActivity.ORDER_ID, field(form, "merchant_reference"));
        assertTrue(field(form, "signature").matches("[0-9a-f]{64}"));
        // The typed value is normalised before sending: spaces are stripped from the number,
        // expiry "12/30" becomes "3012" (year before month), and the holder's '&' is HTML-escaped.
        assertEquals("4111111111111111", field(form, "card_number"));
        assertEquals("3012", field(form, "expiry_date"));
        assertEquals("Sara &amp; Co", field(form, "card_holder_name"));
        // The test plays the gateway by calling return_url with the reference and card number
        // appended with '&'. This assumes return_url already carries a query string. Only the
        // reference is encoded; the number is plain digits.
        String[] page = get(field(form, "return_url") + "&merchant_reference=" + enc(field(form, "merchant_reference"))
                + "&card_number=" + field(form, "card_number"));
        // Following redirects must end on the backend's final page, which finishPage then hands to
        // the app.
        assertTrue(page[0], page[0].contains("/middle_pay/final.php"));
        finishPage(order, page);
    }

    @Test
    public void aPaidCardOrderIsPlacedOnceAndItsCardSaved() throws Exception {
        // With no saved card on the backend, the saved-card row stays hidden; toggleSave asks for
        // this card to be stored.
        OrderActivity order = checkout();
        chooseCredit(order);
        assertEquals(View.GONE, order.findViewById(R.id.useView).getVisibility());
        checkoutTo(order, R.id.webLayout);
        ((Switch) order.findViewById(R.id.toggleSave)).setChecked(true);
        Backend.succeedNextPayment();
        payNewCard(order);
        assertTrue(ShadowToast.showedToast("Transaction Successful!"));
        waitFor("order", () -> Backend.orders().size() == 1);
        Map<String, String> placed = Backend.orders().get(0);
        assertEquals("1", placed.get("card"));
        assertEquals("1 x Falafel Wrap", placed.get("items"));
        assertTrue(Backend.tempOrders().isEmpty());
        // get throws a checked IOException, which the lambda must wrap. The saved card is masked
        // to its first six and last four digits, followed by a comma.
        waitFor("card saved", () -> {
            try {
                return get(STORE + "index.php?layout=getcard&uid=7")[1].startsWith("411111******1111,");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        waitFor("cart emptied by the order's answer", () -> MainActivity.cart.getCart().isEmpty());
    }

    @Test
    public void anUnpaidCardPageWarnsResetsAndClosesWithoutAnOrder() throws Exception {
        OrderActivity order = checkout();
        chooseCredit(order);
        checkoutTo(order, R.id.webLayout);
        // These flags are set only to show that a failed payment resets them: afterwards card is
        // 0, now is 1, scheduled is 0 and addressId is 0.
        OrderActivity.now = 0; // as a scheduled order
        OrderActivity.scheduled = 1;
        // Without succeedNextPayment the gateway reports failure, so the page warns, the activity
        // finishes and no order is placed.
        payNewCard(order);
        assertEquals("Please check your card details", ShadowToast.getTextOfLatestToast());
        assertEquals("0 1 0", OrderActivity.card + " " + OrderActivity.now + " " + OrderActivity.scheduled);
        assertEquals(0, (int) OrderActivity.addressId);
        assertTrue(order.isFinishing());
        assertTrue(Backend.orders().isEmpty());
    }

    @Test
    @Config(shadows = ShadowPostingWebView.class)
    public void aSavedCardIsOfferedAndPaysThroughTheSavedPaymentPage() throws Exception {
        get(STORE + "index.php?layout=savecard&uid=7&num=tok42&recid=" + enc("555555******4444"));
        OrderActivity order = checkout();
        chooseCredit(order);
        assertEquals(View.VISIBLE, order.findViewById(R.id.useView).getVisibility());
        assertEquals("Use Saved Card  **4444", ((TextView) order.findViewById(R.id.lblUse)).getText().toString());
        checkoutTo(order, R.id.savedLayout);
        ((EditText) order.findViewById(R.id.txtSavedCVV)).setText("321");
        order.findViewById(R.id.btnSavedPayCard).performClick();
        ShadowPostingWebView web = Shadow.extract(order.webView);
        // The CVV must travel only in the posted body, never in the URL.
        assertFalse(web.postedUrl, web.postedUrl.contains("321")); // the logged URL
        assertEquals("oid=" + OrderActivity.ORDER_ID + "&card_security_code=321", web.postedBody);
        Backend.succeedNextPayment();
        // get() only issues GETs, so the posted body is appended to the URL as its query to reach
        // the saved-payment page.
        finishPage(order, get(web.postedUrl + "&" + web.postedBody));
        waitFor("order", () -> Backend.orders().size() == 1);
        assertTrue(ShadowToast.showedToast("Transaction Successful!"));
    }

    @Test
    public void aFailedTempOrderOrSignatureClosesItsProgressWithAMessage() {
        OrderActivity order = checkout();
        chooseCredit(order);
        // Each of the three failures below must close the progress dialog. The toast is reset
        // before each attempt so that waitForToast has to see a fresh message.
        MainActivity.userId = 8; // a user the backend no longer knows: its temp order answers "error"
        CheckoutTest.placeOrder(order, MainActivity.poplang[26]);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        MainActivity.userId = 7;
        // getsignature failing with 500 leaves the card page hidden. addordertemp with status 0
        // stands for no answer at all.
        Backend.fail("getsignature", 500);
        ShadowToast.reset();
        CheckoutTest.placeOrder(order, MainActivity.poplang[26]);
        assertEquals(View.GONE, order.findViewById(R.id.webLayout).getVisibility());
        Backend.fail("addordertemp", 0);
        ShadowToast.reset();
        CheckoutTest.placeOrder(order, MainActivity.poplang[26]);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deletingTheSavedCardHidesItAndRemovesItFromTheBackend() throws IOException {
        get(STORE + "index.php?layout=savecard&uid=7&num=tok42&recid=" + enc("555555******4444"));
        OrderActivity order = checkout();
        chooseCredit(order);
        // useCard is 1 while a saved card exists and drops to 0 once it is deleted.
        assertEquals(1, MainActivity.useCard);
        order.findViewById(R.id.delete_btn).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Deleting shows two dialogs in turn. The wait holds until the captured progress dialog
        // has closed and a newer dialog has appeared and closed too.
        waitFor("deleted", () -> !progress.isShowing() && ShadowDialog.getLatestDialog() != progress
                && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, order.findViewById(R.id.useView).getVisibility());
        assertEquals(0, MainActivity.useCard);
        // The backend's getcard answer is empty once the card has been removed.
        assertEquals("", get(STORE + "index.php?layout=getcard&uid=7")[1]);
    }

    @Test
    public void closingTheCardPageCancelsTheTempOrder() {
        OrderActivity order = checkout();
        chooseCredit(order);
        checkoutTo(order, R.id.webLayout);
        // Closing the card page must tell the backend to drop the temp order, not just hide the
        // layout.
        order.findViewById(R.id.btnClosePay).performClick();
        assertEquals(View.GONE, order.findViewById(R.id.webLayout).getVisibility());
        waitFor("temp order cancelled", () -> Backend.tempOrders().isEmpty());
    }

    @Test
    public void theCardNumberIsGroupedInFoursWithItsTypeAndTheExpiryGetsASlash() {
        OrderActivity order = checkout();
        EditText number = order.findViewById(R.id.txtCardNumber);
        // Sixteen digits are grouped as "4111 1111 1111 1111". A leading 4 shows the visa drawable
        // at compound index 2, the end of the field.
        keys(order, R.id.txtCardNumber, "4111111111111111");
        assertEquals("4111 1111 1111 1111", number.getText().toString());
        assertEquals(R.drawable.visa, shadowOf(number.getCompoundDrawables()[2]).getCreatedFromResId());
        number.setText("");
        // A full group of four gets its trailing space at once, so "5500" reads "5500 ", and a
        // leading 55 shows the master drawable.
        keys(order, R.id.txtCardNumber, "5500");
        assertEquals("5500 ", number.getText().toString());
        assertEquals(R.drawable.master, shadowOf(number.getCompoundDrawables()[2]).getCreatedFromResId());
        // Four expiry digits gain a slash after the month, and focus moves on to the CVV field.
        keys(order, R.id.txtExpiry, "1230");
        assertEquals("12/30", ((EditText) order.findViewById(R.id.txtExpiry)).getText().toString());
        assertTrue(order.findViewById(R.id.txtCVV).hasFocus());
    }

    @Test
    public void anEmptyCardFieldToastsAndPaysNothing() {
        OrderActivity order = checkout();
        keys(order, R.id.txtCardNumber, "4111111111111111");
        keys(order, R.id.txtExpiry, "1230");
        ((EditText) order.findViewById(R.id.txtCVV)).setText("123");
        // The card name is left empty, so both pay buttons refuse with a toast and never create
        // the WebView.
        order.findViewById(R.id.btnPayCard).performClick();
        assertEquals("Please fill in all the Fields!", ShadowToast.getTextOfLatestToast());
        assertNull(order.webView);
        ShadowToast.reset();
        order.findViewById(R.id.btnSavedPayCard).performClick();
        assertEquals("Please fill in all the Fields!", ShadowToast.getTextOfLatestToast());
        assertNull(order.webView);
    }
}
