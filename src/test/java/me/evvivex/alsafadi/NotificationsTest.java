/*
 * Checks NotificationsActivity against the backend's getnotifications answer. The list gets its
 * adapter once the answer is in, each row fills its title, body and date from one notification,
 * and the progress dialog is dismissed whether the request succeeds, is dropped or gets a 500.
 */
package me.evvivex.alsafadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.evvivex.alsafadi.backend.Backend;

public class NotificationsTest extends ShopTest {

    @Test
    public void theListShowsTheBackendsNotificationsAndTheDialogCloses() {
        MainActivity main = home();
        main.findViewById(R.id.btnNotifications).performClick();
        NotificationsActivity notifications = next(main, NotificationsActivity.class);
        ListView list = notifications.findViewById(R.id.notList);
        // The adapter is still null until the answer has been handled, so its presence marks the
        // end of loading.
        waitFor("notifications", () -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // Builds the second row straight from the adapter, with no view to recycle, so that its
        // three text fields can be read.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("New branch", ((TextView) row.findViewById(R.id.not_title)).getText().toString());
        assertEquals("Our Sharjah branch is now open", ((TextView) row.findViewById(R.id.not_body)).getText().toString());
        assertEquals("2024-04-20", ((TextView) row.findViewById(R.id.not_date)).getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFailedOrRefusedListClosesTheDialogAndSaysSo() {
        home();
        for (int status : new int[]{0, 500}) {
            Backend.fail("getnotifications", status);
            // The activity is started directly, without MainActivity's button, because only the
            // request and its failure are under test here.
            Robolectric.buildActivity(NotificationsActivity.class).setup();
            waitForToast(MainActivity.poplang[26]);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            ShadowToast.reset();
        }
    }
}
