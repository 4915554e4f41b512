/*
 * Runs the password reset and login flows against the backend. forgotpass issues a six-digit code
 * that Backend.lastResetCode() exposes, NewPass sends it with the new password, and LoginActivity
 * then accepts only the new password. The later tests check that NewPass refuses bad input
 * locally, sends nothing when offline, and keeps its screen open with the dialog dismissed when
 * the request is dropped or refused.
 */
package me.evvivex.alsafadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.evvivex.alsafadi.backend.Backend;

public class LoginTest extends ShopTest {

    /**
     * This types only the password, so it reuses whatever email the caller already typed into this
     * login screen.
     */
    static void logInWith(LoginActivity login, String password) {
        type(login, R.id.password_edit_text, password);
        login.findViewById(R.id.login).performClick();
    }

    static NewPass newPass(String code, String password, String confirm) {
        NewPass screen = Robolectric.buildActivity(NewPass.class).setup().get();
        type(screen, R.id.code_edit_text, code);
        type(screen, R.id.password_edit_text, password);
        type(screen, R.id.confirm_edit_text, confirm);
        // Returns without waiting; callers that expect an answer wait for its toast.
        screen.findViewById(R.id.submit).performClick();
        return screen;
    }

    @Test
    public void aResetCodeSetsTheNewPasswordThatThenLogsIn() {
        MainActivity main = home();
        main.findViewById(R.id.btnProfile).performClick();
        LoginActivity login = next(main, LoginActivity.class);
        type(login, R.id.email_edit_text, "sara@mail.example");
        login.findViewById(R.id.forgot_password).performClick();
        waitForToast(MainActivity.poplang[1]);
        next(login, NewPass.class);

        // Nothing on screen shows the issued code, so it is read from the backend; the same
        // password twice passes the match check.
        NewPass reset = newPass(Backend.lastResetCode(), "fresh22", "fresh22");
        waitForToast(MainActivity.poplang[10]);
        assertTrue(reset.isFinishing());

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("loginPrefs", 0);
        // The seed password stopped working when newpass replaced it, so nothing is saved and
        // userId stays null.
        logInWith(login, "secret1");
        waitForToast(MainActivity.poplang[0]);
        assertFalse(prefs.getBoolean("saveLogin", false));
        assertNull(MainActivity.userId);

        logInWith(login, "fresh22");
        // A successful login finishes LoginActivity and stores the id that the backend's login
        // answer carried.
        waitFor("login", () -> login.isFinishing());
        assertTrue(prefs.getBoolean("saveLogin", false));
        assertEquals("7", prefs.getString("uid", ""));
        assertEquals(7, (int) MainActivity.userId);
    }

    @Test
    public void newPassRefusesMismatchedOrEmptyInputAndAWrongCode() {
        home();
        // These three refusals are checked at once with no wait: mismatched confirmation, empty
        // code, and empty password, each giving poplang[7].
        newPass("123456", "fresh22", "fresh23");
        assertEquals(MainActivity.poplang[7], ShadowToast.getTextOfLatestToast());
        newPass("", "fresh22", "fresh22");
        assertEquals(MainActivity.poplang[7], ShadowToast.getTextOfLatestToast());
        newPass("123456", "", "");
        assertEquals(MainActivity.poplang[7], ShadowToast.getTextOfLatestToast());

        // A well-formed code that the backend never issued gets "error", and the screen stays open
        // for another try.
        NewPass wrong = newPass("000000", "fresh22", "fresh22");
        waitForToast(MainActivity.poplang[11]);
        assertFalse(wrong.isFinishing());
    }

    @Test
    public void newPassWithoutANetworkRequestsNothing() {
        home();
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NewPass refuses at once, so the toast is read without waiting.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        NewPass offline = newPass("123456", "fresh22", "fresh22");
        assertEquals(MainActivity.poplang[26], ShadowToast.getTextOfLatestToast());
        assertFalse(offline.isFinishing());
    }

    @Test
    public void aFailedOrRefusedResetClosesTheDialogAndSaysSo() {
        home();
        for (int status : new int[]{0, 500}) {
            // With 0, the backend drops the connection unanswered; with 500, it answers with an
            // empty body. Both must end in the same toast with the dialog dismissed.
            Backend.fail("newpass", status);
            NewPass reset = newPass("123456", "fresh22", "fresh22");
            waitForToast(MainActivity.poplang[26]);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(reset.isFinishing());
            // Clears the toast so that the second round cannot pass on the first round's message.
            ShadowToast.reset();
        }
    }
}
