/*
 * Feeds a ListView from a caller-owned list of notifications. Each row shows the title and body in
 * MainActivity.blackColor and the date in greyColor. Row ids are positions, since the entries
 * carry no id.
 */
package me.evvivex.alsafadi.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import me.evvivex.alsafadi.MainActivity;
import me.evvivex.alsafadi.R;
import me.evvivex.alsafadi.models.MyNotification;

/**
 * Rows of a notification: title, body and date.
 */
public class NotAdapter extends BaseAdapter {
    Context context;
    ArrayList<MyNotification> notifications;

    public NotAdapter(Context context, ArrayList<MyNotification> notifications) {
        this.context = context;
        this.notifications = notifications;
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Object getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // Rows are recycled; all three texts and colors are set on every bind, so nothing
            // carries over from an earlier notification.
            view = LayoutInflater.from(context).inflate(R.layout.row_notification, parent, false);
        }
        MyNotification notification = notifications.get(position);
        TextView title = view.findViewById(R.id.not_title);
        TextView body = view.findViewById(R.id.not_body);
        TextView date = view.findViewById(R.id.not_date);
        // Color.parseColor reads the color strings on every bind and throws
        // IllegalArgumentException if one is not a valid color.
        title.setTextColor(Color.parseColor(MainActivity.blackColor));
        body.setTextColor(Color.parseColor(MainActivity.blackColor));
        date.setTextColor(Color.parseColor(MainActivity.greyColor));
        title.setText(notification.getTitle());
        body.setText(notification.getBody());
        date.setText(notification.getDate());
        return view;
    }
}
