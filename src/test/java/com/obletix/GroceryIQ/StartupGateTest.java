package com.obletix.GroceryIQ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.obletix.GroceryIQ.analytics.AnalyticsManager;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences.ePreferenceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starting the app: the application starts whole, then the start screen asks the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class StartupGateTest {

    @Test
    public void applicationStartsWhole() {
        GroceryIQApp app = (GroceryIQApp) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();

        // The last steps of onCreate: the version code is recorded and analytics is running.
        assertEquals(1, GroceryIQApp.getPreferences().getPreference(ePreferenceId.LAST_APP_VERSION_CODE));
        assertNotNull(AnalyticsManager.getInstance());
        // The bound network status service has reported the connection.
        assertTrue(app.isNetworkAvailable());
    }

    @Test
    public void refusedLicenceShowsExpiredDialogWhoseCloseEndsTheApp() {
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.license_expired_msg),
                shadowOf(dialog).getMessage().toString());
        // No worker was started: the product database is not installed.
        assertFalse(activity.getFileStreamPath("installfile.txt").exists());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
