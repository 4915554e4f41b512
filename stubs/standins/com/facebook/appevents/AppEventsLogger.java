// Stand-in for the Facebook app events SDK (its POMs don't resolve): logs the events instead of sending them.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal amount, Currency currency) {
        Log.d("AppEvents", "purchase " + amount + " " + currency);
    }

    public void logEvent(String name, Bundle parameters) {
        Log.d("AppEvents", name + " " + parameters);
    }
}
