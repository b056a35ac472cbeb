/*
 * Exercises the settings screen. It finds a preference's row in the screen's root adapter, clicks
 * it, and then reads the newest alert dialog and the stored preference value. The main looper is
 * idled after each step so that posted work and dialogs are in place before assertions. The last
 * test marks the application debuggable before the screen starts, so that the developer
 * preferences are built.
 */
package com.obletix.GroceryIQ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obletix.GroceryIQ.preferences.GroceryIQPreferences.ePreferenceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UserPreferencesActivityTest {

    private static UserPreferencesActivity start() {
        UserPreferencesActivity activity = Robolectric.buildActivity(UserPreferencesActivity.class).setup().get();
        // Runs work posted during creation before a test taps anything.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps the settings row of the preference with this key. */
    private static void tap(UserPreferencesActivity activity, String key) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Compares by identity with the Preference that findPreference returns, so the exact
            // preference's row is matched. A key that is not on the screen ends in the
            // AssertionError below.
            if (rows.getItem(i) == screen.findPreference(key)) {
                ListView list = activity.getListView();
                // Passes a null view and clicks by position and adapter item id.
                list.performItemClick(null, i, rows.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void turningLocationOnShowsTheSavedDialog() {
        UserPreferencesActivity activity = start();
        // In a run that is not debuggable, the development-server preference is absent from the
        // screen.
        assertNull(activity.getPreferenceScreen().findPreference("USE_DEV_SERVERS"));

        tap(activity, "USE_DEVICE_LOCATION");

        assertEquals(activity.getString(R.string.location_settings_saved), latestMessage());
        assertEquals(Boolean.TRUE, GroceryIQApp.getPreferences().getPreference(ePreferenceId.USE_DEVICE_LOCATION));
    }

    @Test
    public void zipCodeEntryKeepsOnlyFiveDigits() {
        UserPreferencesActivity activity = start();

        tap(activity, "ZIP_LOCATION");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText zip = (EditText) shadowOf(dialog).getView();
        // The padded " 02139 " is saved as "02139", so surrounding spaces are trimmed before the
        // five-digit check.
        zip.setText(" 02139 ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("02139", GroceryIQApp.getPreferences().getPreference(ePreferenceId.ZIP_LOCATION));

        tap(activity, "ZIP_LOCATION");
        // This reuses the EditText from the first dialog, so the test relies on the same dialog
        // view being shown on the second tap.
        zip.setText("0213");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Four digits are rejected with the invalid_zipcode message, and the stored value stays
        // "02139".
        assertEquals(activity.getString(R.string.invalid_zipcode), latestMessage());
        assertEquals("02139", GroceryIQApp.getPreferences().getPreference(ePreferenceId.ZIP_LOCATION));
    }

    @Test
    public void debuggableBuildOffersServerSettingsAndPartnerChangeAsksForRestart() {
        // The flag is set on the application's shared info object before start, which makes
        // USE_DEV_SERVERS and SHOW_PRICING appear.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        UserPreferencesActivity activity = start();
        assertNotNull(activity.getPreferenceScreen().findPreference("USE_DEV_SERVERS"));
        assertNotNull(activity.getPreferenceScreen().findPreference("SHOW_PRICING"));

        tap(activity, "USE_PID");
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the entry at position 1 of the partner choices. USE_PID then equals the
        // pref_pid_test string, and a restart prompt is shown.
        choices.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.restart_application), latestMessage());
        assertEquals(activity.getString(R.string.pref_pid_test),
                GroceryIQApp.getPreferences().getPreference(ePreferenceId.USE_PID));
    }
}
