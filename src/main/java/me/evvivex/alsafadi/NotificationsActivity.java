/*
 * Fetches the notification list from the server once per onCreate and shows it in a ListView. The
 * activity is its own Retrofit callback. onCreate shows a progress dialog, styles the header and
 * enqueues the request. onResponse either binds the list through NotAdapter or, when the body is
 * null, falls through to onFailure. onFailure dismisses the dialog and shows an error toast. All
 * state lives in public static fields, which are overwritten each time the activity is created.
 */
package me.evvivex.alsafadi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import me.evvivex.alsafadi.adapters.NotAdapter;
import me.evvivex.alsafadi.models.MyNotification;
import me.evvivex.alsafadi.models.Notifications;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implementing Callback lets call.enqueue(this) deliver onResponse and onFailure straight to this
 * activity.
 */
public class NotificationsActivity extends Activity implements Callback<Notifications>{
    /**
     * Holds the application context, not the activity, and is replaced on every onCreate.
     */
    public static Context context;
    public static ZWZService service;
    public static ProgressDialog progress;
    public static ListView listView;
    public static ArrayList<MyNotification> notificationList;
    public static Notifications notifications;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        context = getApplicationContext();

        // The dialog covers the screen until onResponse or onFailure dismisses it.
        progress = ProgressDialog.show(this, MainActivity.appName, "", true);
        progress.setContentView(R.layout.progress_bar);

        IconTextView back = findViewById(R.id.back);
        back.setTextColor(Color.parseColor(MainActivity.iconsColor));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        RelativeLayout header = findViewById(R.id.header);
        header.setBackgroundColor(Color.parseColor(MainActivity.mainColor));

        TextView lblHeaderTitle = findViewById(R.id.lblheadertitle);
        lblHeaderTitle.setTextColor(Color.parseColor(MainActivity.headerTitleColor));

        listView = findViewById(R.id.notList);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://www.shop.example/app/")
                .addConverterFactory(GsonConverterFactory.create()).build();

        service = retrofit.create(ZWZService.class);

        Call<Notifications> call = service.getNotifications();

        // Runs the request off the main thread. On Android, Retrofit delivers both callbacks on
        // the main thread, so they can touch views directly.
        call.enqueue(this);

    }
    @Override
    public void onResponse(Call<Notifications> call, Response<Notifications> response) {
        progress.dismiss();
        // Null for non-2xx replies and for an empty body; both cases show the failure toast.
        notifications = response.body();
        if (notifications == null) {
            onFailure(call, new HttpException(response));
            return;
        }
        // Notifications arrive under getCategory. notificationList and the adapter share the same
        // list object.
        notificationList = notifications.getCategory();
        Log.e("Notifications",notificationList.size()+"");

        // The adapter gets this activity as its context, together with the list that was just
        // received.
        NotAdapter notAdapter = new NotAdapter(this,notificationList);
        listView.setAdapter(notAdapter);
    }
    @Override
    public void onFailure(Call<Notifications> call, Throwable t) {
        progress.dismiss();
        Toast.makeText(getApplicationContext(), MainActivity.poplang[26], Toast.LENGTH_LONG).show();
    }
}
