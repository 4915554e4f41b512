// Stand-in for Google Play services app indexing (not served): start and end only log the action.
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndex {
    public static final String API = "AppIndex.API";
    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    public static class AppIndexApi {
        public void start(GoogleApiClient client, Action action) {
            Log.d("AppIndex", "start " + action.title + " " + action.appUri);
        }

        public void end(GoogleApiClient client, Action action) {
            Log.d("AppIndex", "end " + action.title + " " + action.appUri);
        }
    }
}
