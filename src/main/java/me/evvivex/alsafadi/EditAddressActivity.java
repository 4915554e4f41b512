/*
 * Pre-fills a form from the Address passed as the "address" extra, checks the edited fields on
 * submit and sends them, with the address id and MainActivity.userId, to the backend's editAddress
 * call. The backend replies with plain text. "error" keeps the screen open with a message; any
 * other text sets RESULT_OK and closes, so a caller started for result can refresh its list.
 */
package me.evvivex.alsafadi;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.regex.Pattern;

import me.evvivex.alsafadi.models.Address;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Edits the "address" extra with AddAddressActivity's field rules and saves it to the backend.
 */
public class EditAddressActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_address);
        // The extra must be present, because the getters below are called on it without a null
        // check.
        final Address address = (Address) getIntent().getSerializableExtra("address");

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

        final EditText name = findViewById(R.id.address_name_edit_text);
        final EditText full = findViewById(R.id.address_edit_text);
        final EditText building = findViewById(R.id.building_edit_text);
        final EditText apt = findViewById(R.id.app_edit_text);
        final EditText makani = findViewById(R.id.makani_edit_text);
        name.setText(address.getName());
        full.setText(address.getFull());
        building.setText(address.getBuilding());
        apt.setText(address.getApt());
        makani.setText(address.getMakani());

        TextView submit = findViewById(R.id.submit);
        submit.setBackgroundColor(Color.parseColor(MainActivity.buttonsBgColor));
        submit.setTextColor(Color.parseColor(MainActivity.buttonsTextColor));

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://www.shop-api.example/store/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        final ZWZService service = retrofit.create(ZWZService.class);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nameStr = name.getText().toString();
                String fullStr = full.getText().toString();
                String buildingStr = building.getText().toString();
                String aptStr = apt.getText().toString();
                // Rejects text that contains any one of these punctuation characters. The trailing
                // - is literal inside the class, so "12-B" is refused while "12 B" passes.
                Pattern p = Pattern.compile("[$&+,:;=?@#|/'<>.^*()%!-]");
                // The symbol check runs before the empty check. Name, full address and building
                // are required, the apartment may be empty, and makani is not checked at all.
                if (p.matcher(nameStr).find() || p.matcher(fullStr).find() || p.matcher(buildingStr).find() || p.matcher(aptStr).find()) {
                    Toast.makeText(getApplicationContext(), MainActivity.poplang[45], Toast.LENGTH_LONG).show();
                } else if (nameStr.isEmpty() || fullStr.isEmpty() || buildingStr.isEmpty()) {
                    Toast.makeText(getApplicationContext(), MainActivity.poplang[20], Toast.LENGTH_LONG).show();
                } else {
                    // Values go in the order name, building, apartment, full address, makani,
                    // which differs from the form's order; this order must match editAddress's
                    // parameters.
                    service.editAddress(address.getId(), MainActivity.userId, nameStr, buildingStr, aptStr, fullStr,
                            makani.getText().toString()).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                // The body is trimmed so that surrounding whitespace such as a
                                // trailing newline does not defeat the "error" comparison.
                                String res = response.body().string().trim();
                                Log.e("edit_address", res);
                                if (res.equals("error")) {
                                    Toast.makeText(getApplicationContext(), MainActivity.poplang[26], Toast.LENGTH_LONG).show();
                                } else {
                                    // RESULT_OK is set before finish so that the caller's
                                    // onActivityResult receives it.
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            } catch (IOException e) {
                                // A body that cannot be read is only printed; the screen stays
                                // open with no message.
                                e.printStackTrace();
                            }
                        }

                        // A network failure shows the same message as an "error" reply and keeps
                        // the form.
                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            Toast.makeText(getApplicationContext(), MainActivity.poplang[26], Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }
}
