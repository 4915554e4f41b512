/*
 * Robolectric tests that drive the add-address, address-picker and GPS screens through their UI
 * against the test Backend. Backend.fail refuses one layout's calls, and Backend.reset restores
 * them. The static helpers here wrap the city and region spinners, whose lists arrive
 * asynchronously. Several tests read or change static state such as MainActivity.userId,
 * OrderActivity.method and OrderActivity.addressId, so the order of their steps matters.
 */
package me.evvivex.alsafadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.evvivex.alsafadi.backend.Backend;
import me.evvivex.alsafadi.models.Address;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AddressTest extends ShopTest {

    /**
     * Returns the city spinner once its adapter is set, that is, once the getcities answer has
     * been bound.
     */
    static Spinner cities(AddAddressActivity add) {
        Spinner cities = add.findViewById(R.id.cities_spinner);
        waitFor("cities", () -> cities.getAdapter() != null);
        return cities;
    }

    /**
     * Picks the city at a spinner position and waits for its regions (placeholder + regions rows). Robolectric's
     * setSelection(int) also calls the listener itself, which would request the regions twice.
     */
    static Spinner pickCity(AddAddressActivity add, int position, int regionRows) {
        // Animation is off. The idle then runs whatever the selection posted to the main looper
        // before the wait begins.
        cities(add).setSelection(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        Spinner regions = add.findViewById(R.id.regions_spinner);
        // regionRows includes the placeholder row: in these tests the city at position 1 gives 4
        // rows and the city at position 2 gives 3.
        waitFor("regions", () -> regions.getAdapter().getCount() == regionRows);
        return regions;
    }

    /**
     * Types the four text fields. An empty string leaves a field blank, which is how the
     * validation tests build incomplete forms.
     */
    static void fill(AddAddressActivity add, String name, String full, String building, String apt) {
        type(add, R.id.address_name_edit_text, name);
        type(add, R.id.address_edit_text, full);
        type(add, R.id.building_edit_text, building);
        type(add, R.id.app_edit_text, apt);
    }

    @Test
    public void anAddressAddedFromTheCheckoutPickerIsSavedAndListedBackAtCheckout() {
        OrderActivity order = checkout();
        assertEquals("Home", text(order, R.id.lblAddressTitle));
        order.findViewById(R.id.btnChangeAddress).performClick();
        AddressesActivity picker = next(order, AddressesActivity.class);
        picker.findViewById(R.id.btnAddAddress).performClick();
        AddAddressActivity add = next(picker, AddAddressActivity.class);

        fill(add, "Office", "Sheikh Zayed Road", "Tower 2", "12");
        pickCity(add, 1, 4).setSelection(2);
        add.findViewById(R.id.submit).performClick();
        waitForToast(MainActivity.poplang[36]);

        ListView list = picker.findViewById(R.id.list_addresses);
        waitFor("refreshed picker", () -> list.getAdapter().getCount() == 2);
        // getNextStartedActivity reads the intent that add started. The test launches it by hand,
        // since Robolectric does not start activities itself.
        Intent back = shadowOf(add).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(0, MainActivity.fromOrder);
        OrderActivity again = Robolectric.buildActivity(OrderActivity.class, back).setup().get();
        again.findViewById(R.id.btnChangeAddress).performClick();
        ListView listed = next(again, AddressesActivity.class).findViewById(R.id.list_addresses);
        assertEquals(2, listed.getAdapter().getCount());
        Address office = (Address) listed.getAdapter().getItem(1);
        assertEquals("Office", office.getName());
        assertEquals("Sheikh Zayed Road", office.getFull());
        assertEquals(12, (int) office.getRid());
    }

    @Test
    public void fromTheProfileTheCityAndRegionPositionsAreSavedAndTheScreenFinishes() {
        logIn();
        MainActivity main = home();
        main.findViewById(R.id.btnAddresses).performClick();
        MyProfileActivity profile = next(main, MyProfileActivity.class);
        ListView list = profile.findViewById(R.id.list_addresses);
        waitFor("profile addresses", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        profile.findViewById(R.id.btnAddAddress).performClick();
        AddAddressActivity add = next(profile, AddAddressActivity.class);

        Spinner cities = cities(add);
        assertEquals(3, cities.getAdapter().getCount());
        assertEquals("SELECT CITY", cities.getAdapter().getItem(0));
        assertEquals("Sharjah", cities.getAdapter().getItem(2));
        assertEquals("SELECT REGION", ((Spinner) add.findViewById(R.id.regions_spinner)).getAdapter().getItem(0));
        // Picking the first city before Sharjah checks that the second pick replaces the region
        // list rather than adding to it.
        pickCity(add, 1, 4);
        Spinner regions = pickCity(add, 2, 3);
        assertEquals("Al Nahda", regions.getAdapter().getItem(2));
        regions.setSelection(2);
        fill(add, "Flat 12", "Corniche Street", "Crystal Plaza", "");
        add.findViewById(R.id.submit).performClick();
        waitForToast(MainActivity.poplang[36]);

        assertTrue(add.isFinishing());
        assertNull(shadowOf(add).getNextStartedActivity());
        waitFor("refreshed profile", () -> list.getAdapter().getCount() == 2);
        Address saved = (Address) list.getAdapter().getItem(1);
        assertEquals("Flat 12", saved.getName());
        assertEquals(22, (int) saved.getRid());
    }

    @Test
    public void punctuationInNameAddressBuildingOrApartmentIsRejected() {
        logIn();
        AddAddressActivity add = Robolectric.buildActivity(AddAddressActivity.class).setup().get();
        pickCity(add, 1, 4).setSelection(1);
        String[][] forms = {{"Home!", "Street", "Tower", "1"}, {"Home", "Street, 5", "Tower", "1"},
                {"Home", "Street", "Bldg. 5", "1"}, {"Home", "Street", "Tower", "1-A"}};
        for (String[] f : forms) {
            // Resetting before each submit stops a toast from an earlier form from passing the
            // assertion. The joined form serves as the failure message.
            ShadowToast.reset();
            fill(add, f[0], f[1], f[2], f[3]);
            add.findViewById(R.id.submit).performClick();
            assertEquals(String.join("|", f), MainActivity.poplang[45], ShadowToast.getTextOfLatestToast());
        }
        fill(add, "Home", "Street", "Tower", "1");
        type(add, R.id.makani_edit_text, "301-234.5678");
        add.findViewById(R.id.submit).performClick();
        waitForToast(MainActivity.poplang[36]);
        assertTrue(add.isFinishing());
    }

    @Test
    public void aMissingFieldCityOrRegionIsRejected() {
        logIn();
        AddAddressActivity add = Robolectric.buildActivity(AddAddressActivity.class).setup().get();
        cities(add);
        fill(add, "Home", "Street", "Tower", "1");
        add.findViewById(R.id.submit).performClick();
        assertEquals(MainActivity.poplang[20], ShadowToast.getTextOfLatestToast());

        Spinner regions = pickCity(add, 1, 4);
        ShadowToast.reset();
        add.findViewById(R.id.submit).performClick();
        assertEquals(MainActivity.poplang[20], ShadowToast.getTextOfLatestToast());

        regions.setSelection(1);
        String[][] forms = {{"", "Street", "Tower"}, {"Home", "", "Tower"}, {"Home", "Street", ""}};
        for (String[] f : forms) {
            ShadowToast.reset();
            fill(add, f[0], f[1], f[2], "1");
            add.findViewById(R.id.submit).performClick();
            assertEquals(String.join("|", f), MainActivity.poplang[20], ShadowToast.getTextOfLatestToast());
        }
        assertFalse(add.isFinishing());
    }

    @Test
    public void withoutANetworkTheFormToastsAndLoadsNoCities() {
        logIn();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // This has to happen before the activity is built, because the toast is already checked
        // right after setup.
        shadowOf(cm).setActiveNetworkInfo(null);
        AddAddressActivity add = Robolectric.buildActivity(AddAddressActivity.class).setup().get();
        assertEquals("Please make sure you are connected to the internet", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((Spinner) add.findViewById(R.id.cities_spinner)).getAdapter());
        assertNull(((Spinner) add.findViewById(R.id.cities_spinner)).getOnItemSelectedListener());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedOrRefusedRequestsCloseTheDialogAndSaySo() {
        logIn();
        home();
        for (int status : new int[]{0, 500}) {
            Backend.fail("getcities", status);
            AddAddressActivity add = Robolectric.buildActivity(AddAddressActivity.class).setup().get();
            waitForToast(MainActivity.poplang[26]);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            fill(add, "Home", "Street", "Tower", "1");
            add.findViewById(R.id.submit).performClick();
            assertEquals(MainActivity.poplang[20], ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        Backend.reset();
        AddAddressActivity add = Robolectric.buildActivity(AddAddressActivity.class).setup().get();
        pickCity(add, 1, 4).setSelection(1);
        fill(add, "Home", "Street", "Tower", "1");
        for (int status : new int[]{0, 500}) {
            ShadowToast.reset();
            Backend.fail("addaddress", status);
            add.findViewById(R.id.submit).performClick();
            waitForToast(MainActivity.poplang[26]);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        assertFalse(add.isFinishing());

        // Saved, but the refresh of the lists is refused: the screen still finishes.
        Backend.reset();
        Backend.fail("getlocations", 500);
        add.findViewById(R.id.submit).performClick();
        waitForToast(MainActivity.poplang[36]);
        // waitFor on a clock keeps idling for one second, so the late refresh answers are handled
        // before isFinishing is checked.
        long end = System.currentTimeMillis() + 1000;
        waitFor("the refreshes' answers", () -> System.currentTimeMillis() > end);
        assertTrue(add.isFinishing());

        // A user without saved addresses: the refresh selects none.
        Backend.reset();
        // MainActivity.userId is switched before the static getAddresses call. The refresh counts
        // as done once OrderActivity.addressId reads 0.
        MainActivity.userId = 8;
        AddressesActivity.getAddresses();
        waitFor("empty refresh", () -> Integer.valueOf(0).equals(OrderActivity.addressId));

        // Sharjah's regions are refused, so Dubai's stay listed: the city goes back to none.
        AddAddressActivity other = Robolectric.buildActivity(AddAddressActivity.class).setup().get();
        pickCity(other, 1, 4);
        Backend.fail("getregions", 500);
        // The refused regions for position 2 must both show the poplang[26] toast and move the
        // city spinner back to position 0, the placeholder.
        cities(other).setSelection(2, false);
        waitForToast(MainActivity.poplang[26]);
        assertEquals(0, cities(other).getSelectedItemPosition());
    }

    @Test
    public void aTappedAddressInThePickerBecomesTheOrdersAddress() throws Exception {
        logIn();
        new Retrofit.Builder().baseUrl("https://www.shop-api.example/store/")
                .addConverterFactory(GsonConverterFactory.create()).build()
                .create(ZWZService.class)
                .addAddress(7, "Office", "Tower 2", "Dubai", "", "Sheikh Zayed Road", "", "12", MainActivity.rid).execute();
        OrderActivity order = checkout();
        order.findViewById(R.id.btnChangeAddress).performClick();
        AddressesActivity picker = next(order, AddressesActivity.class);
        ListView list = picker.findViewById(R.id.list_addresses);
        assertEquals(2, list.getAdapter().getCount());
        tap(list, 1);

        assertEquals("delivery", OrderActivity.method);
        assertEquals(OrderActivity.addressArrayList.get(1).getId(), (int) OrderActivity.addressId);
        assertEquals("Office", text(order, R.id.lblAddressTitle));
        assertEquals("Sheikh Zayed Road", text(order, R.id.lblAddressFull));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void theGpsButtonDeliversToTheDeviceLocationWithItsBuilding() {
        OrderActivity order = checkout();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.2048);
        here.setLongitude(55.2708);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        order.findViewById(R.id.btnChangeAddress).performClick();
        AddressesActivity picker = next(order, AddressesActivity.class);
        picker.findViewById(R.id.btngps).performClick();
        DeliverToGPSActivity gps = next(picker, DeliverToGPSActivity.class);
        assertTrue(picker.isFinishing());
        assertEquals("25.2048, 55.2708", text(gps, R.id.coordinates));

        // Confirming before the building is typed gets poplang[20]. After building, floor and
        // apartment are typed, confirm stores lat, lng and bldg as strings in
        // DeliverToGPSActivity's static fields, sets method to gps and relabels the order screen.
        gps.findViewById(R.id.confirm).performClick();
        assertEquals(MainActivity.poplang[20], ShadowToast.getTextOfLatestToast());
        type(gps, R.id.building_edit_text, "Tower 9");
        type(gps, R.id.floor_edit_text, "3");
        type(gps, R.id.apartment_edit_text, "301");
        gps.findViewById(R.id.confirm).performClick();

        assertEquals("gps", OrderActivity.method);
        assertEquals("25.2048", DeliverToGPSActivity.lat);
        assertEquals("55.2708", DeliverToGPSActivity.lng);
        assertEquals("Tower 9", DeliverToGPSActivity.bldg);
        assertEquals("My Location", text(order, R.id.lblAddressFull));
        assertEquals("Deliver to GPS", text(order, R.id.lblAddressTitle));
        assertTrue(gps.isFinishing());
    }
}
