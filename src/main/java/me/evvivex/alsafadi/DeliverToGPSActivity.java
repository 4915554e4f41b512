/*
 * Collects a delivery point from the device's last known position plus building, floor and
 * apartment text, and passes them to the order flow through public statics. onCreate requests fine
 * location when it is not granted and reads the position at once; the permission callback reads it
 * again, so the coordinates label can fill in after access is given. Confirm needs a position and
 * a building, then sets OrderActivity.method to "gps", calls OrderActivity.updateAddress and
 * closes.
 */
package me.evvivex.alsafadi;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Delivery to the device's last known location plus building, floor and apartment, kept in the statics
 * that OrderActivity sends with the order.
 */
public class DeliverToGPSActivity extends Activity {
    /**
     * These are set only on a successful confirm. lat and lng are String.valueOf of the doubles,
     * so 25.2 gives "25.2", and floor and apartment may be empty strings.
     */
    public static String lat, lng, bldg, flr, apart;
    Location location;
    TextView coordinates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deliver_gps);

        RelativeLayout header = findViewById(R.id.header);
        header.setBackgroundColor(Color.parseColor(MainActivity.mainColor));
        TextView lblHeaderTitle = findViewById(R.id.lblheadertitle);
        lblHeaderTitle.setTextColor(Color.parseColor(MainActivity.headerTitleColor));
        IconTextView back = findViewById(R.id.back);
        back.setTextColor(Color.parseColor(MainActivity.iconsColor));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        final EditText building = findViewById(R.id.building_edit_text);
        final EditText floor = findViewById(R.id.floor_edit_text);
        final EditText apartment = findViewById(R.id.apartment_edit_text);
        coordinates = findViewById(R.id.coordinates);
        TextView confirm = findViewById(R.id.confirm);
        confirm.setBackgroundColor(Color.parseColor(MainActivity.buttonsBgColor));
        confirm.setTextColor(Color.parseColor(MainActivity.buttonsTextColor));

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous, so the readLocation call below runs before the user
            // answers and finds nothing while access is missing.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        readLocation();

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is checked first, so with neither a position nor a building the
                // user sees only the position message.
                if (location == null) {
                    Toast.makeText(getApplicationContext(), MainActivity.poplang[26], Toast.LENGTH_LONG).show();
                } else if (building.getText().toString().isEmpty()) {
                    Toast.makeText(getApplicationContext(), MainActivity.poplang[20], Toast.LENGTH_LONG).show();
                } else {
                    lat = String.valueOf(location.getLatitude());
                    lng = String.valueOf(location.getLongitude());
                    bldg = building.getText().toString();
                    flr = floor.getText().toString();
                    apart = apartment.getText().toString();
                    OrderActivity.method = "gps";
                    OrderActivity.updateAddress();
                    finish();
                }
            }
        });
    }

    /**
     * Takes the GPS provider's cached fix and falls back to the network provider's. No fresh fix
     * is requested, so location stays null when neither provider has one cached.
     */
    void readLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            // Without permission the lookup throws SecurityException, which is only logged; the
            // label is left unchanged.
            Log.e("location", "" + e);
        }
        if (location != null) {
            coordinates.setText(location.getLatitude() + ", " + location.getLongitude());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reads the position again whatever the request code or grant results were.
        readLocation();
    }
}
