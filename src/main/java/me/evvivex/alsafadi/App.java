/*
 * Lets the user force an app language that stays in effect over device settings. changeLang stores
 * the language code and applies it to the given activity's resources, and getLang reads the stored
 * code back. onConfigurationChanged re-applies the forced locale whenever the system changes the
 * configuration.
 */
package me.evvivex.alsafadi;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

public class App extends Application
{


    /**
     * This is the preference key under which the chosen language is stored, not a language in use.
     */
    String languageKey  = "ar";

    private Locale locale = null;

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // The locale is re-applied only after changeLang has set one; otherwise a system
        // configuration change would bring the device locale back.
        if (this.locale != null)
        {
            Locale.setDefault(this.locale);
            Configuration newConfig = new Configuration(config);
            newConfig.locale = this.locale;
            getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
    }

    public void changeLang(String lang, Activity activity)
    {
        Configuration conf = activity.getResources().getConfiguration();
        // Nothing happens for an empty code or for a code that is already the current language.
        if (!"".equals(lang) && !conf.locale.getLanguage( ).equals(lang)) {
            //
            // Memorize that the user has chosen a
            // specific language that should overide
            // the default locale.
            //
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString(languageKey, lang);
            ed.commit();

            //
            // Apply the new settings.  The hard way, just set the
            // locale directly.
            //
            locale = new Locale(lang);
            Locale.setDefault(locale);
            conf = new Configuration(conf);
            conf.locale = locale;
            activity.getResources().updateConfiguration(conf, activity.getResources().getDisplayMetrics());
        }
    }



    public String getLang(Activity activity)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Returns an empty string when no language has been saved.
        return prefs.getString(languageKey,"");
    }




}
