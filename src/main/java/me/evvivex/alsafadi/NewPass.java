/*
 * Second step of a password reset. The user types a reset code, a new password and a confirmation.
 * On submit, the fields are validated, connectivity is checked, and the code and password are sent
 * to the newPass endpoint. The reply is read as plain text: "error" shows one message, "success"
 * shows another and closes the screen. The header also shows the number of items in the shared
 * cart.
 */
package me.evvivex.alsafadi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import me.evvivex.alsafadi.models.Product;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NewPass extends Activity {
    /**
     * Static, so it is shared by every NewPass instance and reassigned on each onCreate.
     */
    static ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pass2);

        // Shown and dismissed at once, so the dialog already has the progress layout and submit
        // can bring it back with dialog.show() while the request runs.
        dialog = ProgressDialog.show(this, MainActivity.appName, "", true);
        dialog.setContentView(R.layout.progress_bar);
        dialog.dismiss();

        final EditText codeET = findViewById(R.id.code_edit_text);
        final EditText passwordET = findViewById(R.id.password_edit_text);
        final EditText confirmET = findViewById(R.id.confirm_edit_text);
        final TextView submit = findViewById(R.id.submit);
        submit.setBackgroundColor(Color.parseColor(MainActivity.buttonsBgColor));
        submit.setTextColor(Color.parseColor(MainActivity.buttonsTextColor));
        final TextView cartsize = findViewById(R.id.cart_size);

        IconTextView back = findViewById(R.id.back);
        back.setTextColor(Color.parseColor(MainActivity.iconsColor));


        RelativeLayout header = findViewById(R.id.header);
        header.setBackgroundColor(Color.parseColor(MainActivity.mainColor));

        final TextView lblHeaderTitle = findViewById(R.id.lblheadertitle);
        lblHeaderTitle.setTextColor(Color.parseColor(MainActivity.headerTitleColor));

        codeET.setTextColor(Color.parseColor(MainActivity.blackColor));
        passwordET.setTextColor(Color.parseColor(MainActivity.blackColor));
        confirmET.setTextColor(Color.parseColor(MainActivity.blackColor));

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The layout may have no cart badge, hence the null check. The badge shows the total
        // quantity, not the number of products: quantities 2 and 3 show "5". An empty cart shows a
        // space rather than 0.
        if (cartsize != null) {
            if (MainActivity.cart.getCart().size() == 0) {
                cartsize.setText(" ");
            } else {
                Integer i = 0;
                for (Product p : MainActivity.cart.getCart()) {
                    i += p.getQuantity();
                }
                cartsize.setText(i.toString());
            }

        }

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both password fields must match and be nonempty; otherwise the poplang[7]
                // message is shown and nothing is sent.
                if (passwordET.getText().toString().equals(confirmET.getText().toString()) && passwordET.getText().toString().length() > 0) {
                    final String code = codeET.getText().toString();

                    String baseUrl = "https://www.shop.example/app/";

                    // A new Retrofit client is built on every tap of submit.
                    Retrofit retrofit = new Retrofit.Builder()
                            .baseUrl(baseUrl)
                            .addConverterFactory(GsonConverterFactory.create()).build();

                    final String password = passwordET.getText().toString();

                    // An empty code gets the same poplang[7] message as a password mismatch.
                    if (code.length() > 0) {


                        // With no connection, the failure message is shown without opening the
                        // dialog or making a request.
                        if (isNetworkAvailable()) {
                            final Call<ResponseBody> call = retrofit.create(ZWZService.class).newPass(code, password);

                            dialog.show();

                            if (!password.isEmpty()) {
                                call.enqueue(new Callback<ResponseBody>() {
                                    @Override
                                    public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {

                                        // Dismissed before the body is checked, so onFailure's
                                        // second dismiss works on a dialog that is already closed.
                                        dialog.dismiss();
                                        if (response.body() == null) {
                                            onFailure(call, new HttpException(response));
                                            return;
                                        }

                                        try {

                                            // string() reads the whole body and can throw
                                            // IOException. Trimming lets " success\n" still match.
                                            String result = response.body().string().trim();


                                            if (result.trim().equals("error")) {
                                                Toast.makeText(getApplicationContext(), MainActivity.poplang[11], Toast.LENGTH_LONG).show();
                                            } else {
                                                // Any reply other than "error" or "success" shows
                                                // nothing and leaves the screen open.
                                                if (!result.isEmpty() && result.trim().equals("success")) {
                                                    Toast.makeText(NewPass.this, MainActivity.poplang[10], Toast.LENGTH_SHORT).show();
                                                    NewPass.this.finish();
                                                }
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            // A failed body read ends in the same dismiss and
                                            // failure toast as a network error.
                                            onFailure(call, e);
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                                        dialog.dismiss();
                                        Toast.makeText(getApplicationContext(), MainActivity.poplang[26], Toast.LENGTH_LONG).show();
                                    }
                                });

                            } else {
                                dialog.dismiss();
                                Toast.makeText(getApplicationContext(), MainActivity.poplang[7], Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), MainActivity.poplang[26], Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(getApplicationContext(), MainActivity.poplang[7], Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), MainActivity.poplang[7], Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Returns true only when there is an active network and it reports connected. This query needs
     * the ACCESS_NETWORK_STATE permission.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Null or empty input returns false, because TextUtils.isEmpty handles both. Any other value
     * must match Android's built-in email pattern in full.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
}
