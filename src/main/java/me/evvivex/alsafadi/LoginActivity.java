/*
 * Signs the user in by e-mail and password, and asks the backend to start a password reset for the
 * typed e-mail. One Retrofit service built in onCreate serves both buttons. A successful login
 * sets MainActivity.userId, saves the saveLogin flag and the id text in loginPrefs for
 * MainActivity to read at its next start, and closes the screen; a successful reset request opens
 * NewPass.
 */
package me.evvivex.alsafadi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * E-mail login. The backend answers the user id as text, or "error"; the id is kept in loginPrefs.
 */
public class LoginActivity extends Activity {
    ZWZService service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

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

        final EditText email = findViewById(R.id.email_edit_text);
        final EditText password = findViewById(R.id.password_edit_text);
        TextView login = findViewById(R.id.login);
        TextView forgot = findViewById(R.id.forgot_password);
        email.setTextColor(Color.parseColor(MainActivity.blackColor));
        password.setTextColor(Color.parseColor(MainActivity.blackColor));
        login.setBackgroundColor(Color.parseColor(MainActivity.buttonsBgColor));
        login.setTextColor(Color.parseColor(MainActivity.buttonsTextColor));
        forgot.setTextColor(Color.parseColor(MainActivity.mainColor));

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://www.shop.example/app/")
                .addConverterFactory(GsonConverterFactory.create()).build();
        service = retrofit.create(ZWZService.class);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are sent as typed, even when empty; all checking is left to the
                // backend's reply.
                service.login(email.getText().toString(), password.getText().toString()).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            // Trimming turns, for example, "42\n" into "42" before both the
                            // comparison and the parse.
                            String res = response.body().string().trim();
                            Log.e("login", res);
                            // Any reply other than "error" is taken as the id, so it must be a
                            // whole number for parseInt to succeed.
                            if (res.equals("error")) {
                                Toast.makeText(getApplicationContext(), MainActivity.poplang[0], Toast.LENGTH_LONG).show();
                            } else {
                                MainActivity.userId = Integer.parseInt(res);
                                // saveLogin and uid are written together because MainActivity
                                // restores userId only when saveLogin is true, by parsing uid.
                                SharedPreferences.Editor editor = getSharedPreferences("loginPrefs", MODE_PRIVATE).edit();
                                editor.putBoolean("saveLogin", true);
                                editor.putString("uid", res);
                                // commit writes synchronously, so the id is stored before the
                                // screen closes.
                                editor.commit();
                                // Because userId is static, MainActivity's profile buttons open
                                // the profile instead of this screen once it returns.
                                finish();
                            }
                        } catch (IOException e) {
                            // A body that cannot be read is only printed, with no message to the
                            // user.
                            e.printStackTrace();
                        }
                    }

                    // On a network failure the generic message is shown and the typed fields are
                    // kept.
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Toast.makeText(getApplicationContext(), MainActivity.poplang[26], Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the e-mail field is sent here; the password field is not used.
                service.forgotPass(email.getText().toString()).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            // Only the exact text "success", after trimming, counts; any other
                            // reply shows the generic message and opens nothing.
                            if (response.body().string().trim().equals("success")) {
                                Toast.makeText(getApplicationContext(), MainActivity.poplang[1], Toast.LENGTH_LONG).show();
                                // NewPass is started on top of this screen, which stays in the
                                // back stack.
                                startActivity(new Intent(LoginActivity.this, NewPass.class));
                            } else {
                                Toast.makeText(getApplicationContext(), MainActivity.poplang[26], Toast.LENGTH_LONG).show();
                            }
                        } catch (IOException e) {
                            // An unreadable body is only printed, and no message is shown.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Toast.makeText(getApplicationContext(), MainActivity.poplang[26], Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}
