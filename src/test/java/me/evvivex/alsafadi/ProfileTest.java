/*
 * Drives MyProfileActivity and its address screens against the backend. It covers the account,
 * addresses and order-detail tabs, the MainActivity buttons that open the profile on a given tab,
 * editing and adding an address, and failures of the user request. service() gives a Retrofit
 * client of ZWZService that places an order and reads addresses directly from the backend. open()
 * logs in and follows the button's intent. list() waits for a ListView that exists and has an
 * adapter, because tab content appears only after the answers arrive.
 */
package me.evvivex.alsafadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.evvivex.alsafadi.backend.Backend;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ProfileTest extends ShopTest {

    static ZWZService service() {
        // Calls made through this client are run with execute() on the test thread, so their
        // result is ready on return.
        return new Retrofit.Builder().baseUrl("https://api.shop.example/store/")
                .addConverterFactory(GsonConverterFactory.create()).build().create(ZWZService.class);
    }

    /** The profile the given MainActivity button opens. */
    static MyProfileActivity open(int button) {
        // Logging in first gives MainActivity a saved user, so the profile it opens has a user id
        // to load.
        logIn();
        MainActivity main = home();
        main.findViewById(button).performClick();
        return next(main, MyProfileActivity.class);
    }

    static ListView list(Activity a, int id) {
        // Both checks are needed: findViewById is null until the tab's view is in place, and the
        // adapter is set later still.
        waitFor("list", () -> a.findViewById(id) != null && ((ListView) a.findViewById(id)).getAdapter() != null);
        return a.findViewById(id);
    }

    static String addressRow(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.address_name)).getText().toString();
    }

    @Test
    public void theThreeTabsShowTheAccountTheAddressesAndAnOrdersDetail() throws Exception {
        // Places one order through the same API before the screen opens, so the orders tab has an
        // entry. The products field "101,2,,12,1700000000" is id, quantity, an empty field, price
        // and time; the backend lists it as "2 x Falafel Wrap" and numbers it 1001, its first id
        // after reset().
        assertEquals("success", service().addOrder("", 7, "101,2,,12,1700000000", "", "takeaway", 1, 0, "", "", 0, 1, 24, "", "android",
                0, 1, 0, 0, 0, "", "", "", "", "", "en", 0, 0, "1", 0, 0, "", "", 0).execute().body().string());
        MyProfileActivity profile = open(R.id.btnProfile);
        waitFor("account", () -> profile.findViewById(R.id.user_name) != null);
        assertEquals("Sara Haddad", text(profile, R.id.user_name));
        assertEquals("sara@mail.example", text(profile, R.id.user_email));
        assertEquals("0501234567", text(profile, R.id.user_mobile));
        // The account tab is the default, and its user request must already have dismissed the
        // progress dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Each tab click swaps the content and moves the visible marker image to that tab.
        profile.findViewById(R.id.delivery_to_tab).performClick();
        assertEquals("Home", addressRow(list(profile, R.id.list_addresses), 0));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.deliverimg).getVisibility());
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.accountimg).getVisibility());

        profile.findViewById(R.id.order_details_tab).performClick();
        ListView orders = list(profile, R.id.list_orders);
        assertEquals(1, orders.getAdapter().getCount());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.orderimg).getVisibility());
        // Tapping the row replaces the list with that order's detail, which still shows the
        // account name.
        orders.performItemClick(null, 0, 0);
        waitFor("order detail", () -> profile.findViewById(R.id.order_id) != null);
        assertEquals("#1001", text(profile, R.id.order_id));
        assertEquals("takeaway", text(profile, R.id.order_method));
        assertEquals("2 x Falafel Wrap", text(profile, R.id.order_items));
        assertEquals("Sara Haddad", text(profile, R.id.user_name));
    }

    @Test
    public void myAddressesAndMyOrdersOpenTheProfileOnTheirTab() {
        MyProfileActivity addresses = open(R.id.btnAddresses);
        assertEquals("Home", addressRow(list(addresses, R.id.list_addresses), 0));
        // Waits for the user request to finish, so the next check proves that its answer does not
        // bring the account view back over the addresses tab.
        waitFor("user", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(addresses.findViewById(R.id.user_name));
        assertEquals(View.VISIBLE, addresses.findViewById(R.id.deliverimg).getVisibility());

        MyProfileActivity orders = open(R.id.btnOrders);
        // The list is empty here because this test placed no order and reset() cleared the
        // previous test's orders.
        assertEquals(0, list(orders, R.id.list_orders).getAdapter().getCount());
        assertEquals(View.VISIBLE, orders.findViewById(R.id.orderimg).getVisibility());
        assertEquals(View.INVISIBLE, orders.findViewById(R.id.accountimg).getVisibility());
    }

    @Test
    public void withoutAUserIdNothingLoads() {
        // Started with no intent and no logged-in user, so there is no user id to load.
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        // Lets any queued main-looper work run once before the checks that nothing happened.
        waitFor("idle", () -> true);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, ((ViewGroup) profile.findViewById(R.id.fragment_container)).getChildCount());
        // The tabs get no click listener either, so the screen stays empty.
        assertFalse(profile.findViewById(R.id.delivery_to_tab).hasOnClickListeners());
    }

    @Test
    public void anEditedAddressIsSavedAndListedOnReturn() throws Exception {
        MyProfileActivity profile = open(R.id.btnAddresses);
        list(profile, R.id.list_addresses).performItemClick(null, 0, 0);
        // The row click starts the editor for a result with request code 111, carrying the chosen
        // address in its intent.
        ShadowActivity.IntentForResult edit = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(EditAddressActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(111, edit.requestCode);
        EditAddressActivity editor = Robolectric.buildActivity(EditAddressActivity.class, edit.intent).setup().get();
        EditText name = editor.findViewById(R.id.address_name_edit_text);
        assertEquals("Home", name.getText().toString());
        name.setText("Office");
        editor.findViewById(R.id.submit).performClick();
        waitFor("saved", () -> editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // Checks the saved name on the backend itself, before the result goes back to the profile.
        assertEquals("Office", service().getLocations(7, "1").execute().body().getAddresses().get(0).getName());
        // Delivering RESULT_OK is what must make the profile reload its address list.
        shadowOf(profile).receiveResult(edit.intent, Activity.RESULT_OK, null);
        waitFor("edited row", () -> addressRow(list(profile, R.id.list_addresses), 0).equals("Office"));
    }

    @Test
    public void anEditWithPunctuationOrAMissingFieldIsRefused() {
        MyProfileActivity profile = open(R.id.btnAddresses);
        list(profile, R.id.list_addresses).performItemClick(null, 0, 0);
        EditAddressActivity editor = Robolectric.buildActivity(EditAddressActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        ((EditText) editor.findViewById(R.id.building_edit_text)).setText("Bldg. 5");
        editor.findViewById(R.id.submit).performClick();
        assertEquals(MainActivity.poplang[45], ShadowToast.getTextOfLatestToast());
        ((EditText) editor.findViewById(R.id.building_edit_text)).setText("");
        editor.findViewById(R.id.submit).performClick();
        assertEquals(MainActivity.poplang[20], ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void anAddressAddedFromTheTabIsListed() {
        MyProfileActivity profile = open(R.id.btnAddresses);
        ListView addresses = list(profile, R.id.list_addresses);
        profile.findViewById(R.id.btnAddAddress).performClick();
        AddAddressActivity add = next(profile, AddAddressActivity.class);
        Spinner cities = add.findViewById(R.id.cities_spinner);
        Spinner regions = add.findViewById(R.id.regions_spinner);
        // Index 1 is chosen in both spinners. The regions adapter holds more than one entry only
        // after the chosen city's regions have arrived.
        waitFor("cities", () -> cities.getAdapter() != null);
        cities.setSelection(1);
        waitFor("regions", () -> regions.getAdapter().getCount() > 1);
        regions.setSelection(1);
        ((EditText) add.findViewById(R.id.address_name_edit_text)).setText("Work");
        ((EditText) add.findViewById(R.id.address_edit_text)).setText("Street 9");
        ((EditText) add.findViewById(R.id.building_edit_text)).setText("Gold Tower");
        add.findViewById(R.id.submit).performClick();
        waitFor("added", () -> add.isFinishing());
        // The new address must reach the list already shown on the tab, without rebuilding the
        // activity.
        waitFor("new row", () -> addresses.getAdapter().getCount() == 2);
        assertEquals("Work", addressRow(addresses, 1));
    }

    @Test
    public void aFailedRefusedOrLateUserRequestLeavesTheScreenUsable() {
        logIn();
        home();
        // Opens the profile directly with the userId extra instead of going through MainActivity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyProfileActivity.class).putExtra("userId", 7);
        for (int status : new int[]{0, 500}) {
            Backend.fail("getuser", status);
            Robolectric.buildActivity(MyProfileActivity.class, intent).setup();
            waitForToast(MainActivity.poplang[26]);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            ShadowToast.reset();
        }
        // The user leaves the screen before the answer: the account tab is there on return.
        Backend.reset();
        // The activity is paused, saved and stopped before the user answer arrives, and that
        // answer is then awaited while it is stopped.
        ActivityController<MyProfileActivity> left = Robolectric.buildActivity(MyProfileActivity.class, intent)
                .create().start().resume().pause().saveInstanceState(new Bundle()).stop();
        waitFor("user", () -> !ShadowDialog.getLatestDialog().isShowing());
        // On return, the account tab must show the user that was loaded while the activity was
        // stopped.
        MyProfileActivity profile = left.restart().resume().get();
        waitFor("account", () -> profile.findViewById(R.id.user_name) != null);
        assertEquals("Sara Haddad", text(profile, R.id.user_name));
    }
}
