// Stand-in for the Facebook sign-in SDK (a sign-in service, not rebuilt): logOut only counts and logs.
package com.facebook.login;

import android.util.Log;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    public int logOuts;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
        logOuts++;
        Log.d("LoginManager", "logged out of Facebook");
    }
}
