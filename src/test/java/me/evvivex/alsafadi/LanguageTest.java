/*
 * Covers the language choice and the service that MainActivity starts. The Arabic choice is stored
 * in the default shared preferences and is applied again on the next start and after a system
 * configuration change. Myservice logs out through LoginManager both when it is destroyed and when
 * its task is removed.
 */
package me.evvivex.alsafadi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.facebook.login.LoginManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

public class LanguageTest extends ShopTest {

    @Test
    public void arabicChosenIsStoredAndReappliedOnTheNextStart() {
        MainActivity main = home();
        main.findViewById(R.id.btnLanguage).performClick();
        assertEquals("ar", PreferenceManager.getDefaultSharedPreferences(main).getString("ar", ""));

        // English is forced in both the device qualifiers and the static language, so only the
        // stored preference can bring Arabic back on this start.
        RuntimeEnvironment.setQualifiers("en");
        MainActivity.mylang = "en";
        home();
        assertEquals("ar", MainActivity.mylang);
        assertEquals("يرجى اختيار الفرع.", MainActivity.poplang[15]);

        AnalyticsApplication app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        Configuration english = new Configuration(app.getResources().getConfiguration());
        english.locale = Locale.ENGLISH;
        // A system switch to English must not override the stored choice.
        app.onConfigurationChanged(english);
        assertEquals("ar", app.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void myserviceStartedByHomeLogsOutOfFacebookWhenDestroyedOrItsTaskIsRemoved() {
        MainActivity main = home();
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(Myservice.class.getName(), started.getComponent().getClassName());

        // The logOuts count is not reset between tests, so each check is made against the value
        // read here.
        int before = LoginManager.getInstance().logOuts;
        Robolectric.buildService(Myservice.class, started).create().startCommand(0, 1).destroy();
        assertEquals(before + 1, LoginManager.getInstance().logOuts);
        Robolectric.buildService(Myservice.class, started).create().get().onTaskRemoved(started);
        assertEquals(before + 2, LoginManager.getInstance().logOuts);
    }
}
