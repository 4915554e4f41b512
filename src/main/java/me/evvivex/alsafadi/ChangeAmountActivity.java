/*
 * Lets the customer enter the cash amount they will pay with, stores it as a whole number in
 * OrderActivity.changeval and closes. The header, back icon, field and button take their colours
 * from MainActivity's static palette, and the back icon acts like the system back key.
 */
package me.evvivex.alsafadi;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Asks the cash amount the customer pays with, so the driver brings change; stored in OrderActivity.changeval.
 */
public class ChangeAmountActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_amount);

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

        final EditText amount = findViewById(R.id.amount_edit_text);
        amount.setTextColor(Color.parseColor(MainActivity.blackColor));
        TextView confirm = findViewById(R.id.confirm);
        confirm.setBackgroundColor(Color.parseColor(MainActivity.buttonsBgColor));
        confirm.setTextColor(Color.parseColor(MainActivity.buttonsTextColor));
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field keeps the screen open with poplang message 20, the same index the
                // other screens use for their empty-field checks.
                if (amount.getText().toString().isEmpty()) {
                    Toast.makeText(getApplicationContext(), MainActivity.poplang[20], Toast.LENGTH_LONG).show();
                } else {
                    // parseInt takes the whole text, so "50" stores 50. No result Intent is set,
                    // so the amount reaches OrderActivity only through this static.
                    OrderActivity.changeval = Integer.parseInt(amount.getText().toString());
                    finish();
                }
            }
        });
    }
}
