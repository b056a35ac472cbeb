package com.obletix.GroceryIQ;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.obletix.GroceryIQ.app.ActionBarBaseMapActivity;
import com.obletix.GroceryIQ.app.ActionBarInfo;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to show store details and a Google Maps MapView. Clicking 
 * on the MapView opens the store in the maps app.
 *
 */
public class StoreDetailsGoogleMapsActivity extends ActionBarBaseMapActivity implements View.OnClickListener {
    private StoreDetailContent mStoreDetails;
    private MapView mMap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.store_details_google_maps_activity);

        // find the store details view and fill it with the store from the intent
        mStoreDetails = (StoreDetailContent)findViewById(R.id.store_details_content); 
        mStoreDetails.initializeStoreDetails(getIntent(), this, getApplication());

        initializeMapView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mStoreDetails.onResume();
    }

    @Override
    protected void onPause() {
        mStoreDetails.onPause();
        super.onPause();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = mStoreDetails.onCreateDialog(id);
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mStoreDetails.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public ActionBarInfo getActionBarInfo() {
        return mStoreDetails.getActionBarInfo();
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    private void showStoreInMapsApp() {
        // show the store in the maps app
        Store store = mStoreDetails.getStore();
        // Example: Lat 40.5, Long -74.25 gives "geo:40.5,-74.25?z=17&q=" followed by the encoded
        // name, address, city and state.
        String uri = "geo:" + store.Lat + "," + store.Long;
        uri += "?z=17&q=" + Uri.encode(store.Name + " " + store.Address + " " + store.City + " " + store.State);

        Intent showMap = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
        // If no installed app handles geo URIs, the error is logged and nothing is shown.
        try {
            startActivity(showMap);
        } catch (ActivityNotFoundException e) {
            Log.e("TAG", "Unable to start activity: ", e);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mapview:
                showStoreInMapsApp();
                break;
        }
    }

    private void initializeMapView() {
        mMap = (MapView) findViewById(R.id.mapview);

        if (mMap != null) {
            mMap.setOnClickListener(this);

            //Get a list of all the overlays.
            List<Overlay> mapOverlays = mMap.getOverlays();

            // Marker drawable for the store.
            Drawable mapMarker = this.getResources().getDrawable(R.drawable.map_marker);
            // The two-argument constructor is needed, because onTap builds its dialog from
            // mContext.
            StoreItemizedOverlay itemizedOverlay = new StoreItemizedOverlay(mapMarker, this);

            Store store = mStoreDetails.getStore();
            // GeoPoint takes microdegrees: 40.5 becomes 40500000. The int cast truncates toward
            // zero.
            int lat = (int)(store.Lat * 1E6);
            int lng = (int)(store.Long * 1E6);
            GeoPoint point = new GeoPoint(lat, lng);
            OverlayItem overlayItem = new OverlayItem(point, store.Name, store.Address + " " + store.City);
            itemizedOverlay.addOverlay(overlayItem);

            //Add the overlays to the map.
            mapOverlays.add(itemizedOverlay);

            //Add an overlay to handle touches on the map.
            Overlay overlay = new Overlay() {
                public boolean onTouchEvent(MotionEvent e, MapView mapView) {
                    if (e.getAction() == MotionEvent.ACTION_UP) {
                        showStoreInMapsApp();
                    }
                    return true;
                }
            };
            mMap.getOverlays().add(overlay);

            // Zoom 17 matches the z=17 used in the geo URI.
            mMap.getController().setZoom(17);
            mMap.getController().setCenter(point);
            mMap.getController().animateTo(point);
        }
    }

    /**
     * Holds the store's marker. ItemizedOverlay reads items through size() and createItem().
     */
    public class StoreItemizedOverlay extends ItemizedOverlay {

        //The list of overlay items.
        private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

        //The runtime context.
        private Context mContext = null;

        /**
         * Leaves mContext null, so onTap cannot build its dialog with an overlay made this way.
         */
        public StoreItemizedOverlay(Drawable defaultMarker) {
            //Creates the Overlay item and provides the default marker.
            super(boundCenterBottom(defaultMarker));
        }

        public StoreItemizedOverlay(Drawable defaultMarker, Context context) {
            //Creates the Overlay item and provides the default marker.
            super(boundCenterBottom(defaultMarker));

            mContext = context;
        }

        //Allows adding items to the list.
        public void addOverlay(OverlayItem overlay) {
            mOverlays.add(overlay);
            // populate must follow every add so the overlay picks up the new item through size()
            // and createItem().
            populate();
        }

        //Returns the item at the given index.
        @Override
        protected OverlayItem createItem(int i) {
            return mOverlays.get(i);
        }


        @Override
        public int size() {
            return mOverlays.size();
        }

        @Override
        protected boolean onTap(int index) {
            Store store = mStoreDetails.getStore();
            OverlayItem item = mOverlays.get(index);
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            dialog.setTitle(store.Name);
            dialog.setMessage(store.Address + " " + store.City);
            dialog.show();

            return true;
        }
    }
}
