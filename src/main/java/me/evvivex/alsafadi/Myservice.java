/*
 * Ends the Facebook login session through LoginManager when the service is destroyed or its task
 * is swiped away. Starting it only logs a line, and it cannot be bound.
 */
package me.evvivex.alsafadi;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.facebook.login.LoginManager;

public class Myservice extends Service {
    private SharedPreferences loginPreferences;
    private SharedPreferences.Editor loginPrefsEditor;



    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service can only be started.
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("app","Service Started");
        // With START_NOT_STICKY, the system does not recreate the service after killing it, so
        // onDestroy may not run in that case.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        loginPreferences = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        loginPrefsEditor = loginPreferences.edit();
        Log.d("app","Service Destroyed");
        LoginManager.getInstance().logOut();
    if(MainActivity.userId != null) {
        LoginManager.getInstance().logOut();
    }
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e("app","END");
        loginPreferences = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        loginPrefsEditor = loginPreferences.edit();
        LoginManager.getInstance().logOut();
        Log.d("app","Service Destroyed");
        if(MainActivity.userId != null) {
            LoginManager.getInstance().logOut();
        }

    }
}
