package me.evvivex.alsafadi;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The manifest's application: App's language handling plus the shared analytics Tracker, also kept in
 * eTracker for the order screen's transaction hits.
 */
public class AnalyticsApplication extends App {
    static Tracker eTracker;
    private Tracker mTracker;

    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.app_name));
            eTracker = mTracker;
        }
        return mTracker;
    }
}
