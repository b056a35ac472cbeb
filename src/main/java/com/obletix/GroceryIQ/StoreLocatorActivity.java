package com.obletix.GroceryIQ;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obletix.GroceryIQ.analytics.AnalyticsManager;
import com.obletix.GroceryIQ.app.ActionBarBaseListActivity;
import com.obletix.GroceryIQ.app.ActionBarInfo;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.mobile.tracking.UserActionTracking;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Formatter;

/**
 * This activity is designed to use the FoursquareStores class to locate retail stores near by a location.
 */
public class StoreLocatorActivity extends ActionBarBaseListActivity {
    
    private static final String TAG = "StoresListActivity";
    private static final String GOOGLE_MAPS_MAP_VIEW_CLASS_NAME = "com.google.android.maps.MapView";
    
    /**
     * The map view class name above is a compile-time constant, so it is already set when this
     * static initializer runs. The Google Maps lookup therefore happens once, when the class
     * loads.
     */
    private static final Class<?> sStoreDetailActivityClass = getStoreDetailsActivityClass();

    private BackgroundLoadStores mStoreLocator = null;
    private ArrayAdapter<Store> mStoresAdapter = null;
    private ArrayList<Store> mStores = null;

    private ProgressBar mProgressBar = null;
    private TextView mEmptyMessage = null;

    private Location mLocation = null;

    private LocationManager locationManager = null;

    private View mStoreLocatorAttributionImage = null;

    private long mStartTime;
    
    /** True if we should use the device's location, otherwise use the Ziplocation stored in preferences. */
    private boolean mUseDeviceLocation;
    
    /**
     * Called when the activty is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.store_locator_activity);

        mProgressBar = isActionBarSupported() ? (ProgressBar) findViewById(R.id.ics_loading_indicator)
                : (ProgressBar) findViewById(R.id.loading_indicator);
        mProgressBar.setVisibility(View.VISIBLE);
        mEmptyMessage = (TextView)findViewById(R.id.empty_text);

        
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        
        // Setup the attribution element at the bottom of the list
        mStoreLocatorAttributionImage = getLayoutInflater().inflate(R.layout.stores_list_footer, null);
        getListView().addFooterView(mStoreLocatorAttributionImage, null, false);

        GroceryIQPreferences prefs = GroceryIQApp.getPreferences();

        // The location mode is read once per creation. A change made in preferences takes effect
        // only when this activity is created again.
        mUseDeviceLocation = ((Boolean) prefs
                .getPreference(GroceryIQPreferences.ePreferenceId.USE_DEVICE_LOCATION)).booleanValue();
        
        // Check to see if are using a static location or the GPS location
        // in Preferences.
        if (mUseDeviceLocation == false) {
            // if not using the device's location info, use the saved zip code
            String zipLocation = (String)prefs.getPreference(GroceryIQPreferences.ePreferenceId.ZIP_LOCATION);
            // With a saved zip code, loading starts here. With device location, loading instead
            // starts from the listener registered in onResume.
            if (TextUtils.isEmpty(zipLocation)) {
                // invalid zip location error message
                showError(R.string.loading_stores_invalid_ziplocation);
            }
            else {
                // start loading store list using this location information
                loadNearbyStores(zipLocation);
            }
         }
    }

    /**
     * Called when the activity comes into focus. We start listening for new
     * locations.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        AnalyticsManager.getInstance().recordEvent("store.Visit.locator");
        mStartTime = System.currentTimeMillis();
        boolean locationProviderAvaiable = false;

        if (mUseDeviceLocation) {
            // Listener for the GPS location updates
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // A minTime of 0 allows updates at any rate, but an update comes only after a move
                // of 1000 metres. Both providers feed the same listener, and
                // loadNearbyStores(Location) applies its own 1600 m filter.
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 0, 1000.0f, onLocationChange);

                locationProviderAvaiable = true;
            }

            // Listener for the Network (Cell or Wifi) location updates
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
              locationManager.requestLocationUpdates(
                  LocationManager.NETWORK_PROVIDER, 0, 1000.0f, onLocationChange);

              locationProviderAvaiable = true;
            }
            
            // The error shows only when neither provider is enabled. If a provider is enabled but
            // never reports a fix, the loading indicator stays up.
            if (!locationProviderAvaiable) {
                showError(R.string.loading_stores_no_location);
            }
        }
    }

    @Override
    protected void onPause() {
        // The reported view time runs from the last onResume to this pause.
        UserActionTracking tracking = UserActionTracking.getInstance(getApplicationContext());
        tracking.trackEvent("ShowedView", tracking.getSessionId(), "Stores", null, mStartTime, System.currentTimeMillis());
        // This runs in both location modes; onResume registers the listener again.
        locationManager.removeUpdates(onLocationChange);
        super.onPause();
    }


    /**
     * Initiate the loading of the nearby stores.
     * 
     * @param location
     *            The input location can be either a Location object instance or
     *            a String ZIP code.
     */
    private void loadNearbyStores(Object location) {
        // Step 1). Show the loading indicator
        showProgress();

        // Step 2). clear adapter if it exists
        setListAdapter(null);

        // Step 3). Start the asynchronous task
        if (mStoreLocator != null) {
            mStoreLocator.cancel(true);
        }
        mStoreLocator = new BackgroundLoadStores();
        // The task runs off the UI thread, and its outcome is handled in onPostExecute on the UI
        // thread.
        mStoreLocator.execute(location);
    }

    private void loadNearbyStores(Location location) {
        // A reload happens on the first fix, or once the device has moved more than 1600 m (about
        // one mile) from the last location used. Smaller moves keep the current list.
        if(mLocation == null ||
            mLocation.distanceTo(location) > 1600)
        {
            mLocation = location;
    
            Log.d(TAG, "Distance since last location used  = " + mLocation.distanceTo(location) + "m");
            Log.d(TAG, "Locate stores near " + mLocation);

            // The cast selects the Object overload that starts the task; without it this method
            // would call itself.
            loadNearbyStores((Object) location);
        }        
    }


    /**
     * Show the progress bar and default text.
     */
    private void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
        mEmptyMessage.setText(R.string.loading_stores);
    }


    private void showError(int errId) {
        mProgressBar.setVisibility(View.GONE);
        mEmptyMessage.setText(errId);
    }


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Positions at or past the store count belong to the attribution footer added in onCreate.
        if(position < mStores.size()) {
            Intent intent = getIntent();
            // The incoming intent is copied so that its extras carry over to the details screen.
            Intent storeDetailsIntent = new Intent(intent);

            storeDetailsIntent.setClass(this, sStoreDetailActivityClass);

            ArrayList<Store> store = new ArrayList<Store>();
            store.add(mStores.get(position));
            // The selected store is passed twice: as a one-element list under Store.PARCEL_KEY,
            // and on its own under "storeInfo".
            storeDetailsIntent.putParcelableArrayListExtra(Store.PARCEL_KEY, store);
            storeDetailsIntent.putExtra("storeInfo", mStores.get(position));
            startActivity(storeDetailsIntent);
        }
    }


    /** Listener to process location changes. */
    LocationListener onLocationChange = new LocationListener() {
        /**
         * Called when a new location is reported.
         * 
         * @param loc
         *        Location information
         */
        @Override
      public void onLocationChanged(Location loc) {
            if (mLocation != null) {
                Log.d(TAG, "Old Location = " + mLocation.toString());
            }
            Log.d(TAG, "New Location = " + loc.toString());
            // Every fix from either provider arrives here; the distance filter is in
            // loadNearbyStores(Location).
            loadNearbyStores(loc);
        }
        
        public void onProviderDisabled(String provider){}
        public void onProviderEnabled(String provider){}
        public void onStatusChanged(String provider, int status, Bundle extras){}
    };


    /**
     * Called when the store load request completes execution
     */
    void doneLoadingStores()
    {
        // While mStores is null, nothing is listed and the loading indicator stays visible.
        if(mStores != null)
        {
            mProgressBar.setVisibility(View.GONE);

            for(int i = 0; i < mStores.size(); i++)
            {
                Log.d(TAG, "Name = " + mStores.get(i).Name);
            }

            // Use a store adapter instead of just a text view
            mStoresAdapter = new StoreAdapter(this, R.layout.stores_list_activity_list_item, mStores);
            // The adapter wraps mStores itself, so sorting reorders mStores too. This keeps the
            // click positions in onListItemClick matching the displayed order.
            mStoresAdapter.sort(new CompareDistance());
            setListAdapter(mStoresAdapter);
        }
    }

    /**
     * Helper method for determining if we should be using the Google Maps version of the store details page
     */
    public static Class<?> getStoreDetailsActivityClass() {
        // If the map view class loads, the maps library is on the device and the map details
        // screen is used. Otherwise the text-only screen is used.
        Class<?> c;
        try {
            // Attempt to find Google Maps map view class on the device
            Class.forName(GOOGLE_MAPS_MAP_VIEW_CLASS_NAME);

            // If we don't error out, we can safely use Google Maps
            c = StoreDetailsGoogleMapsActivity.class;
        } catch (ClassNotFoundException e) {
            // No Google Maps classes, so use the default text only store details activity
            e.printStackTrace();
            c = StoreDetailsActivity.class;
        }
        
        return c;
    }

    /**
     * Adapter to handle the mapping from a store object into the dynamic list view.
     */
    private class StoreAdapter extends ArrayAdapter<Store> {
        private ArrayList<Store> mItems;
        private int mLayoutId;

        public StoreAdapter(Context context, int viewResourceId, ArrayList<Store> items) {
            super(context, viewResourceId, items);
            this.mItems = items;
            mLayoutId = viewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A new row is inflated only when the list has no recycled view to reuse.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(mLayoutId, null);
            }
            Store store = mItems.get(position);
            if (store != null) {
                TextView tv = (TextView) v.findViewById(R.id.storeName);
                tv.setText(store.Name);
                tv = (TextView) v.findViewById(R.id.storeLocation);
                // There are 1609.3 metres to a mile, so a Distance of 3218.6 shows as 2.0 miles.
                double miles = ((double)store.Distance / 1609.3);
                Formatter f = new Formatter();
                tv.setText(f.format(getString(R.string.store_locator_location_format), miles, store.Address).toString());
            }
            return v;
        }		
    }

    private class CompareDistance implements Comparator<Store> {
        /**
         * Compares the distance between two stores. The Store object tracks how many meters away
         * it is from the searched address.
         */
        public int compare(Store arg0, Store arg1) {
            // Sorts by ascending distance. Explicit comparisons avoid the overflow that
            // subtracting distances could cause.
            return arg0.Distance < arg1.Distance ? -1 : arg0.Distance > arg1.Distance ? 1 : 0;
        }
    }

    /**
     * Handle the loading of the nearby stores in a background thread.
     */
    class BackgroundLoadStores extends AsyncTask<Object, Void, Void> {

        /**
         * This stays 0 when the parameter is neither a Location nor a String, and onPostExecute
         * then treats that as an error.
         */
        int result = 0;
        ArrayList<Store> loadedStores = null;
        public BackgroundLoadStores() {
        }

        @Override
        protected Void doInBackground(Object... params) {
            Thread.currentThread().setName("BackgroundLoadStores");

            // Step 1). Create the Foursquare client
            LoadStores stores = new FoursquareStores();

            Object location = params[0];

            // Step 2). Load the stores.
            if(location instanceof Location){
                result = stores.loadStores((Location)location);
            }
            else if (location instanceof String) {
                result = stores.loadStores((String)location);
            }

            // Step 3). Create the store list.
            loadedStores = stores.parseStores();
            return null;
        }

        @Override
        protected void onPostExecute(Void obj) {
            mStores = loadedStores;
            // Only a status of 200 counts as success. On any other status the list stays cleared
            // from loadNearbyStores.
            if (result != 200) {
                showError(R.string.loading_stores_error);
            }
            else {
                // Handle the end of the processing.
                doneLoadingStores();
            }
        }

    }

    @Override
    public ActionBarInfo getActionBarInfo() {
        return new ActionBarInfo(getResources().getString(R.string.store_locator_menu_name));
    }

}
