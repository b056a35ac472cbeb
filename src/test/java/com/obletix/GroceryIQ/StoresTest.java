/*
 * Runs the store locator, the two store detail screens and FoursquareStores against the
 * replacement server, whose venue search TestServer points FoursquareStores at. setUp starts the
 * server, turns device location off with a fixed zip code, clears the loyalty cards and idles the
 * main looper so the app's own start runs first. tearDown stops the server and logs the key store
 * out. The locator loads on a background task, so tests wait with waitFor or waitForList until the
 * adapter or the empty text changes. Then they read names and rows, and the intents that each
 * click starts.
 */
package com.obletix.GroceryIQ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.obletix.GroceryIQ.loyaltycardadmin.LoyaltyCardDetailActivity;
import com.obletix.GroceryIQ.loyaltycardadmin.LoyaltyCardInsertActivity;
import com.obletix.GroceryIQ.loyaltycardadmin.LoyaltyCardManager;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences.ePreferenceId;
import com.obletix.stubs.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Store locator, store details and the store map against the replacement server's venue search. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    private GroceryIQApp mApp;
    private ReplacementServer mServer;
    /**
     * Preferences from GroceryIQApp.getPreferences(), written by setUp and by the device-location
     * test before a locator is built.
     */
    private GroceryIQPreferences mPrefs;

    @Before
    public void setUp() throws Exception {
        mApp = (GroceryIQApp) RuntimeEnvironment.getApplication();
        mServer = TestServer.start(mApp);
        mPrefs = GroceryIQApp.getPreferences();
        // Device location off, so the locator searches around the zip code set next unless a test
        // turns it back on.
        mPrefs.setPreference(ePreferenceId.USE_DEVICE_LOCATION, false);
        mPrefs.setPreference(ePreferenceId.ZIP_LOCATION, "62701");
        LoyaltyCardManager.getInstance().clearLoyaltyCards();
        shadowOf(Looper.getMainLooper()).idle();   // the app's own start (service binding) runs
    }

    @After
    public void tearDown() {
        mServer.stop();
        // Undoes the setUserId that the card tests make on the key store.
        GroceryIQApp.getKeyStore().logout();
    }

    @Test
    public void listsTheStoresNearTheZipCodeByDistance() throws Exception {
        StoreLocatorActivity locator = openLocator();
        // Within 10 km of 62701: no cafe (other category), no venue without an address.
        assertEquals(Arrays.asList("Corner Market #12", "Value Drug", "FreshWay Foods", "Prairie Grocer", "Meijer"), names(locator));
        // getView is called on the adapter directly with no recycled view, so the first row is
        // inflated and its text read without laying out the list.
        View row = locator.getListAdapter().getView(0, null, locator.getListView());
        assertEquals("0.2 mi, 200 E Adams St", ((TextView) row.findViewById(R.id.storeLocation)).getText().toString());
    }

    @Test
    public void listsTheStoresNearTheDevice() throws Exception {
        mPrefs.setPreference(ePreferenceId.USE_DEVICE_LOCATION, true);
        // Both location permissions are granted and the GPS provider is enabled before the locator
        // is set up.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) mApp.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<StoreLocatorActivity> controller = Robolectric.buildActivity(StoreLocatorActivity.class).setup();

        // A GPS fix with both its wall-clock time and its elapsed-realtime nanos set to now; at
        // these coordinates the search returns one store.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.1164);
        here.setLongitude(-88.2434);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(here);
        // The fix arrives after setup, so waitForList polls until the adapter is set.
        assertEquals(Arrays.asList("Campus Market"), names(waitForList(controller.get())));
    }

    @Test
    public void asksForAZipCodeWhenNoneIsSet() throws Exception {
        mPrefs.setPreference(ePreferenceId.ZIP_LOCATION, "");
        // With an empty zip code and device location off, the invalid-zip text is already showing
        // once setup returns, with no wait.
        StoreLocatorActivity locator = Robolectric.buildActivity(StoreLocatorActivity.class).setup().get();
        assertEquals(mApp.getString(R.string.loading_stores_invalid_ziplocation), emptyText(locator));
    }

    @Test
    public void saysWhenTheStoresCannotBeLoaded() throws Exception {
        // Stopping the server before the locator opens makes its background load fail.
        mServer.stop();
        final StoreLocatorActivity locator = Robolectric.buildActivity(StoreLocatorActivity.class).setup().get();
        // Waits only until the text leaves the loading message, then checks that it became the
        // error text and that no adapter was set.
        waitFor(() -> !emptyText(locator).equals(mApp.getString(R.string.loading_stores)));
        assertEquals(mApp.getString(R.string.loading_stores_error), emptyText(locator));
        assertNull(locator.getListAdapter());
    }

    @Test
    public void showsAStoreDialsItAndLeadsToItsSavingsCard() throws Exception {
        // A user id and the loaded card stores come before the screen opens, and the telephony
        // feature is declared present so the phone number click can be checked.
        GroceryIQApp.getKeyStore().setUserId("user-9".getBytes());
        LoyaltyCardManager.getInstance().loadLoyaltyCardStores(null);
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        StoreLocatorActivity locator = openLocator();
        // The first row is the nearest store; the click starts the Google Maps details screen with
        // that store in its intent.
        shadowOf(locator.getListView()).performItemClick(0);
        Intent detailsIntent = shadowOf(locator).getNextStartedActivity();
        assertEquals(StoreDetailsGoogleMapsActivity.class.getName(), detailsIntent.getComponent().getClassName());

        // Built from the captured intent, so the screen shows what the locator passed; the name
        // appears in upper case.
        StoreDetailsGoogleMapsActivity details = Robolectric.buildActivity(StoreDetailsGoogleMapsActivity.class, detailsIntent).setup().get();
        assertEquals("CORNER MARKET #12", text(details, R.id.store_name));
        assertEquals("200 E Adams St\nSpringfield IL 62701", text(details, R.id.address));
        details.findViewById(R.id.phonenumber).performClick();
        Intent dial = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:(217) 555-0141", dial.getDataString());

        // With no card for this store the button reads add_card, and its click passes store id
        // 1001 to the insert screen.
        assertEquals(mApp.getString(R.string.add_card), text(details, R.id.savingscard));
        details.findViewById(R.id.savingscard).performClick();
        Intent add = shadowOf(details).getNextStartedActivity();
        assertEquals(LoyaltyCardInsertActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("1001", add.getStringExtra(LoyaltyCardInsertActivity.LOYALTYCARD_STOREID));
    }

    @Test
    public void aTapOnTheMarkerOpensTheStoreInTheMapsApp() throws Exception {
        StoreLocatorActivity locator = openLocator();
        shadowOf(locator.getListView()).performItemClick(0);
        StoreDetailsGoogleMapsActivity details = Robolectric.buildActivity(StoreDetailsGoogleMapsActivity.class,
                shadowOf(locator).getNextStartedActivity()).setup().get();
        View map = details.findViewById(R.id.mapview);
        // On the marker: the map is centred on the store, the marker stands above its point.
        float x = map.getWidth() / 2f;
        // For a map 480 pixels high the tap lands at y = 236, four pixels above the centre.
        float y = map.getHeight() / 2f - 4;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make one tap; the map answers it with
        // an ACTION_VIEW intent.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Intent geo = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // The '#' in the store's name stays in the query instead of starting a fragment.
        assertEquals("39.8008,-89.647?z=17&q=Corner Market #12 200 E Adams St Springfield IL",
                geo.getData().getSchemeSpecificPart());
    }

    @Test
    public void aStoreWithACardOffersToManageIt() throws Exception {
        GroceryIQApp.getKeyStore().setUserId("user-9".getBytes());
        LoyaltyCardManager manager = LoyaltyCardManager.getInstance();
        manager.loadLoyaltyCardStores(null);
        // A card numbered 808 is added for store 1002 under the same user id before the screen
        // opens.
        manager.addLoyaltyCard("1002", "808", new android.os.Handler(Looper.getMainLooper()), "user-9".getBytes());
        // The Store carries only its Name, and the screen still shows manage_card, the number 808,
        // and passes 1002 to the detail screen.
        Store store = new Store();
        store.Name = "FreshWay Foods";
        ArrayList<Store> stores = new ArrayList<Store>(Arrays.asList(store));
        StoreDetailsActivity details = Robolectric.buildActivity(StoreDetailsActivity.class,
                new Intent(mApp, StoreDetailsActivity.class).putParcelableArrayListExtra(Store.PARCEL_KEY, stores)).setup().get();
        assertEquals(mApp.getString(R.string.manage_card), text(details, R.id.savingscard));
        assertEquals(mApp.getString(R.string.store_details_card_number, "808"), text(details, R.id.savings_card_number));
        details.findViewById(R.id.savingscard).performClick();
        Intent manage = shadowOf(details).getNextStartedActivity();
        assertEquals(LoyaltyCardDetailActivity.class.getName(), manage.getComponent().getClassName());
        assertEquals("1002", manage.getStringExtra(LoyaltyCardDetailActivity.STORE_ID));
    }

    @Test
    public void anUnknownZipCodeOrNoLocationFindsNothing() throws Exception {
        // Calls FoursquareStores directly: a null location loads 0, the unknown zip 00000 gives
        // 400, and parseStores then returns null.
        FoursquareStores stores = new FoursquareStores();
        assertEquals(0, stores.loadStores((Location) null));
        assertEquals(400, stores.loadStores("00000"));
        assertNull(stores.parseStores());
    }

    /**
     * Opens the locator and returns it once its list has loaded.
     */
    private StoreLocatorActivity openLocator() throws Exception {
        return waitForList(Robolectric.buildActivity(StoreLocatorActivity.class).setup().get());
    }

    /**
     * After the adapter is set the main looper is idled once more, so work posted with it has run
     * before rows are read.
     */
    private static StoreLocatorActivity waitForList(final StoreLocatorActivity locator) throws Exception {
        waitFor(() -> locator.getListAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return locator;
    }

    /** Runs the main looper until the condition holds (the locator loads on a background task). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Fails after a limit of 10000, naming the store locator in its message.
        MainLooperWait.until("the store locator", 10000, condition);
    }

    /**
     * Collects the Name of each adapter item that is a Store and skips every other item.
     */
    private static List<String> names(StoreLocatorActivity locator) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = locator.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Store) {
                names.add(((Store) item).Name);
            }
        }
        return names;
    }

    private static String emptyText(StoreLocatorActivity locator) {
        return text(locator, R.id.empty_text);
    }

    /**
     * Throws if the id is not in the activity's layout or the view is not a TextView.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
