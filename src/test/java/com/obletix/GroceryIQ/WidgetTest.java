/*
 * Places a widget through Robolectric's AppWidgetManager shadow, clicks one of its buttons and
 * takes the activity intent that the click started from the application shadow. startFor then
 * resolves that intent against the manifest's filters, with its MIME type filled in, to name the
 * activity that would receive it. The camera feature flags set on the package manager decide
 * whether the scan button sends an intent or only shows a toast.
 */
package com.obletix.GroceryIQ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;

import com.obletix.mobile.userdata.UserDataOperations;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The home-screen widget: its buttons send their actions to the start (which hands them to the main screen). */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Set again before each test from the Robolectric application.
     */
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Lets work already queued on the main looper run before a widget is created.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addButtonAsksTheStartForItemSearchOnTheCurrentList() {
        Intent sent = click(R.id.addItemButton);

        assertEquals(GroceryIQApp.INTENT_ACTION_SEARCH_ITEM, sent.getAction());
        // The intent's data is the current list's item-search content URI, which the start screen
        // receives along with the action.
        assertEquals(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI, sent.getData());
        assertEquals(StartupActivity.class.getName(), startFor(sent));
    }

    @Test
    public void scanButtonWithAnAutofocusCameraOpensTheScanner() {
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);

        Intent sent = click(R.id.barcodeScanButton);

        assertEquals(GroceryIQApp.INTENT_ACTION_BARCODE_SCAN, sent.getAction());
        assertEquals(StartupActivity.class.getName(), startFor(sent));
    }

    @Test
    public void scanButtonWithoutAnAutofocusCameraSaysScanningIsNotSupported() {
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // With a camera but no autofocus, no activity is started (click returns null) and a toast
        // is shown instead.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, false);

        assertNull(click(R.id.barcodeScanButton));
        assertEquals(mApp.getString(R.string.widget_scan_barcode_not_supported), ShadowToast.getTextOfLatestToast());
    }

    /** Puts a widget on the home screen, clicks one of its buttons, returns the activity intent it sent. */
    private Intent click(int buttonId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(mApp);
        // createWidget inflates R.layout.widget for WidgetProvider, and getViewFor returns that
        // view, so its buttons can be found and clicked.
        int widgetId = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);
        View button = shadowOf(manager).getViewFor(widgetId).findViewById(buttonId);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the click started no activity.
        return shadowOf(mApp).getNextStartedActivity();
    }

    /** The activity that takes the intent, by the manifest's intent filters. */
    private String startFor(Intent sent) {
        // resolveType looks up the MIME type of the content URI. setDataAndType keeps the data and
        // adds that type, because intent filters that declare a data type only match intents that
        // carry one.
        Intent typed = new Intent(sent).setDataAndType(sent.getData(), sent.resolveType(mApp));
        // MATCH_DEFAULT_ONLY keeps only filters in the DEFAULT category, as startActivity
        // requires. When nothing matches, info is null and the next line throws.
        ResolveInfo info = mApp.getPackageManager().resolveActivity(typed, PackageManager.MATCH_DEFAULT_ONLY);
        return info.activityInfo.name;
    }
}
