package com.obletix.GroceryIQ.couponing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.GroceryIQBaseListActivity;
import com.obletix.GroceryIQ.GroceryIQFixedPointMath;
import com.obletix.GroceryIQ.GroceryIQTab;
import com.obletix.GroceryIQ.GroceryIQUtils;
import com.obletix.GroceryIQ.R;
import com.obletix.mobile.couponing.GroceryIQImageLoader;
import com.obletix.mobile.couponing.GroceryIQOfferSortAdapter;
import com.obletix.mobile.networking.GroceryIQNetworkLogging;
import com.obletix.mobile.networking.GroceryIQNetworkStatusUpdateService;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.AisleNamesTableDef;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.OffersTableDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Represents a base screen that is used to show list of offers (coupons and
 * savings card)
 */
public abstract class GroceryIQOffersActivity extends GroceryIQBaseListActivity implements AdapterView.OnItemSelectedListener
{
   /**
    * An internal class used to hold each sort category item. A List of these
    * will represent the Sort Manager
    */
   public class SortCategory
   {
      private String mName;
      private long   mRowId;

      private SortCategory(String name, Long id)
      {
         mName = name;
         mRowId = id;
      }

      @Override
      public String toString()
      {
         return mName;
      }
   }

   public class OffersBroadcastReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         ProgressBar progress = (ProgressBar) findViewById(R.id.coupons_progress);

         // Only the two actions registered in onResume reach this receiver.
         if (intent.getAction().equals(ACTION_COUPONS_INCOMPLETE))
         {
            if (progress != null)
            {
               // mCouponsLoading changes only when the layout has this progress view; onPause and
               // onResume use it to hide and restore the indicator.
               mCouponsLoading = true;
               progress.setVisibility(View.VISIBLE);
            }

         }
         else if (intent.getAction().equals(ACTION_REFRESH_UI))
         {
            Cursor cursor = mAdapter.getCursor();
            // When requery fails, the spinner and totals are left as they were, but the progress
            // indicator is still hidden.
            if (cursor != null && cursor.requery())
            {
               initSpinner();
               UpdateSelectionTotal();
            }

            if (progress != null)
            {
               mCouponsLoading = false;
               progress.setVisibility(View.INVISIBLE);
            }
         }

      }
   }

   /**
    * This inner class serves as a callback used by ImageLoader to handle image
    * load
    */
   protected class ImageObserver implements Observer
   {
      public void update(Observable observable, Object data)
      {
         GroceryIQImageLoader.LoaderObserverParam loaderResp = (GroceryIQImageLoader.LoaderObserverParam) data;

         mImageMap.put(loaderResp.getUrl(), loaderResp.getFilePathAndName());
         // The UI is touched only through the adapter's handler, which runs on the main looper.
         // This needs mAdapter to be set, and finish removes this observer before it clears
         // mAdapter.
         mAdapter.mUpdateHandler.sendMessage(mAdapter.mUpdateHandler.obtainMessage(MSG_UPDATE_UI, loaderResp));
      }
   }
   
   protected class GroceryIQDataSetObserver extends DataSetObserver
   {
      public GroceryIQDataSetObserver ()
      {
      }
      
      public void onChanged ()
      {
         super.onChanged();
      }
   }

   protected abstract class GroceryIQOffersAdapter extends CursorAdapter
   {
      /**
       * This inner class extends the Handler functionality in order to process
       * the downloaded images and list refreshes on the main thread
       */
      private class ImageHandler extends Handler
      {
         private ImageHandler(Looper looper)
         {
            // Bound to the main looper so image and refresh messages are handled on the UI thread,
            // whatever thread posted them.
            super(looper);
         }

         @Override
         public void handleMessage(Message msg)
         {
            switch (msg.what)
            {
               case MSG_UPDATE_UI:
                  GroceryIQImageLoader.LoaderObserverParam loaderResp = (GroceryIQImageLoader.LoaderObserverParam) msg.obj;

                  // Removing the entry means each downloaded image is applied at most once. A null
                  // result means the row was rebound to another offer or was never waiting, and
                  // the file is then only used through mImageMap on later binds.
                  ImageView image = mVisibleCoupons.remove(loaderResp.getUrl());
                  if (image != null)
                  {
                     GroceryIQUtils.setImageURI(image, loaderResp.getFilePathAndName());
                  }
                  break;

               case MSG_REFRESH_UI:
                  if (mOffersCursor != null && mOffersCursor.requery())
                  {
                     initSpinner();
                     UpdateSelectionTotal();
                  }
                  break;
            }
         }
      }

      protected int mLoadImagePriority = 0;

      // Column indices in the cursor, dictated by the projection used
      // in the various inheriting classes.
      protected int mColumnIndexRowId;
      protected int mColumnIndexL1Text;
      protected int mColumnIndexL2Text;
      protected int mColumnIndexL3Text;
      protected int mColumnIndexImageUrl;
      protected int mColumnIndexValue;
      protected int mColumnIndexCategoryDesc;
      protected int mColumnIndexBrand;
      protected int mColumnIndexCPNState;
      protected int mColumnIndexSCState;
      protected int mColumnIndexType;
      protected int mColumnIndexSummary;
      protected int mColumnIndexOfferId;

      protected LayoutInflater mLayoutInflater;
      protected Context mContext;

      protected HashMap<String, ImageView> mVisibleCoupons;

      private ImageHandler mUpdateHandler = null;

      public GroceryIQOffersAdapter(Context context, Cursor cursor)
      {
         super(context, cursor);
         initialize(context, cursor);
      }

      public GroceryIQOffersAdapter(Context context, Cursor cursor, boolean autoRequery)
      {
         super(context, cursor, autoRequery);
         initialize(context, cursor);
      }

      private void initialize(Context context, Cursor cursor)
      {
         mContext = context;
         mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

         updateColumns(cursor);

         mVisibleCoupons = new HashMap<String, ImageView>();
         // Get a new Handler that we will use to process response on the main thread
         mUpdateHandler = new ImageHandler(getMainLooper());

      }

      @Override
      public View newView(Context context, Cursor cursor, ViewGroup parent)
      {
         View view = mLayoutInflater.inflate(getListItemResource(), null);

         view.setOnTouchListener(new View.OnTouchListener()
         {
            public boolean onTouch(View v, MotionEvent event)
            {
               if(event.getAction() == MotionEvent.ACTION_DOWN)
               {
                  int x = (int) event.getX();
                  int y = (int) event.getY();
                  String loc = Integer.toString(x) +  "," + Integer.toString(y);
                  UserActionTracking actionTracking = UserActionTracking.getInstance(mContext);
                  actionTracking.trackEvent("CouponTapped", (String) v.getTag(), loc);                 
               }
               // Returning false lets the list still handle the tap; the tag read here is the
               // offer id set at the end of bindView.
               return false;
            }
         });
         
         return view;
      }

      @Override
      public View newDropDownView(Context context, Cursor cursor, ViewGroup parent)
      {
         View view = mLayoutInflater.inflate(getListItemResource(), null);
         return view;
      }

      @Override
      public void bindView(View view, Context context, Cursor cursor)
      {
         // This should go first, cause we will need some info from the cursor
         // to set up the contents of the view
         String imageKey = cursor.getString(mColumnIndexImageUrl);

         GroceryIQOfferBaseView podView = (GroceryIQOfferBaseView) view;

         // Ensure we clear it when the view is reused
         mVisibleCoupons.remove(podView.getTargetImageUri());
         // The view keeps the image URL it is waiting for, so the next rebind can drop that stale
         // entry from mVisibleCoupons; otherwise a late download for the old offer would land on
         // the recycled row.
         podView.setTargetImageUri(imageKey);

         // Now we can forward
         onBindView(podView, context, cursor);

         // Now comes the portion of the listView that updates with the image fetch
         ImageView image = (ImageView) view.findViewById(getListItemImageId());

         String fileLoc = getImageFileLocation(imageKey);
         if (fileLoc == null)
         {
            // Each missing image is queued with a value one above the previous request, e.g. 1000,
            // 1001, 1002 for three binds; nothing in this class resets the counter.
            mImageLoader.loadImage(imageKey, mLoadImagePriority + 1000);
            mLoadImagePriority++;
            GroceryIQUtils.setImageResource(image, getListItemImageDefaultResource());

            // Keyed by URL, so when two visible rows share one image URL only the last bound
            // ImageView is updated when the download arrives; the other keeps the default image
            // until it is rebound.
            mVisibleCoupons.put(imageKey, image);
         }
         else
         {
            GroceryIQUtils.setImageURI(image, fileLoc);
         }

         String offerId = cursor.getString(mColumnIndexOfferId);
         
         // attach the offerId as a tag so if it is clicked, we know what coupon it is
         view.setTag(offerId);
      }

      @Override
      public void changeCursor(Cursor c)
      {
         super.changeCursor(c);
         // Indices are looked up again because a new cursor may come from a different projection.
         updateColumns(c);
      }

      protected abstract int getListItemImageDefaultResource();

      protected abstract int getListItemImageId();

      protected abstract void onBindView(GroceryIQOfferBaseView podView, Context context, Cursor cursor);

      public void updateColumns(Cursor c)
      {
         boolean cursorOpen = (c != null);

         // A null cursor or a missing column gives -1. CursorAdapter needs the "_id" column.
         mColumnIndexRowId = cursorOpen ? c.getColumnIndex("_id") : -1;
         mColumnIndexL1Text = cursorOpen ? c.getColumnIndex(OffersTableDef.QUALIFIED_L1TEXT) : -1;
         mColumnIndexL2Text = cursorOpen ? c.getColumnIndex(OffersTableDef.QUALIFIED_L2TEXT) : -1;
         mColumnIndexL3Text = cursorOpen ? c.getColumnIndex(OffersTableDef.QUALIFIED_L3TEXT) : -1;
         mColumnIndexValue = cursorOpen ? c.getColumnIndex(OffersTableDef.QUALIFIED_VALUE) : -1;
         mColumnIndexCategoryDesc = cursorOpen ? c.getColumnIndex(OffersTableDef.QUALIFIED_CATEGORYDESC) : -1;
         mColumnIndexBrand = cursorOpen ? c.getColumnIndex(OffersTableDef.QUALIFIED_BRAND) : -1;
         mColumnIndexImageUrl = cursorOpen ? c.getColumnIndex(OffersTableDef.QUALIFIED_IMAGEURL) : -1;
         mColumnIndexCPNState = cursorOpen ? c.getColumnIndex(OffersTableDef.QUALIFIED_CPN_STATE) : -1;
         mColumnIndexSCState = cursorOpen ? c.getColumnIndex(OffersTableDef.QUALIFIED_SC_STATE) : -1;
         mColumnIndexType = cursorOpen ? c.getColumnIndex(OffersTableDef.QUALIFIED_TYPE) : -1;
         mColumnIndexSummary = cursorOpen ? c.getColumnIndex(OffersTableDef.QUALIFIED_SUMMARY) : -1;
         mColumnIndexOfferId = cursorOpen ? c.getColumnIndex(OffersTableDef.QUALIFIED_OFFERID) : -1;
      }
   }

   // internal
   public static final String TAG = "giq_userdata";

   // a message fired back to us from an ImageLoad
   private static final int MSG_UPDATE_UI = 100;

   // the coupons list has changed
   private static final int MSG_REFRESH_UI = 101;

   // Constants
   static final String LOG_TAG = "GroceryIQOffersActivity";

   public static final String ACTION_COUPONS_INCOMPLETE = "com.obletix.GroceryIQ.couponing.LOADING_COUPONS";
   public static final String ACTION_REFRESH_UI = "com.obletix.GroceryIQ.couponing.REFRESH_UI";
   public static final String SORT_CATEGORY_INTENT_EXTRA = "SORT_CATEGORY_INTENT_EXTRA";
   public static final String SPONSORED_OFFERS_INTENT_EXTRA = "SPONSORED_OFFERS_INTENT_EXTRA";

   static final String[] AGGREGATE_PROJECTION = { "count(value)", "sum(value)" };

   protected static final String[] PROJECTION = new String[] { "_id", OffersTableDef.QUALIFIED_IMAGEURL,
         OffersTableDef.QUALIFIED_VALUE, OffersTableDef.QUALIFIED_BRAND, OffersTableDef.QUALIFIED_CATEGORYDESC,
         OffersTableDef.QUALIFIED_L1TEXT, OffersTableDef.QUALIFIED_L2TEXT, OffersTableDef.QUALIFIED_L3TEXT,
         OffersTableDef.QUALIFIED_TYPE, OffersTableDef.QUALIFIED_CPN_STATE, OffersTableDef.QUALIFIED_SC_STATE,
         OffersTableDef.QUALIFIED_CATEGORYID, OffersTableDef.QUALIFIED_SLOT, OffersTableDef.QUALIFIED_SUMMARY,
         OffersTableDef.QUALIFIED_OFFERID };

   private static final String[] SORT_PROJECTION = new String[] { "_id",
         AisleNamesTableDef.QUALIFIED_CATEGORYID, AisleNamesTableDef.QUALIFIED_NAME };

   /**
    * Not closed here: initSpinner appends the subclass where clause and the closing parenthesis.
    */
   private static final String SORT_SELECTION = AisleNamesTableDef.QUALIFIED_CATEGORYID + " IN "
         + "(SELECT DISTINCT " + OffersTableDef.QUALIFIED_CATEGORYID + " FROM offers WHERE ";

   protected static final int DIALOG_NETWORK = 1;

   public static final int ACTIVITY_OFFER_DETAILS = 100;

   // Member variables

   // images that we have cached already, keyed by the file URL. Simplified to
   // speed operations.
   private HashMap<String, String> mImageMap;

   // Used to fetch the images when user pages a list for something we haven't
   // seen before
   private GroceryIQImageLoader mImageLoader;

   private OffersBroadcastReceiver mBroadcastReceiver;

   // One-time allocated observer for the ImageLoader
   protected ImageObserver mObserver;

   // keep track of how long spent in ListView
   protected long mStartTime;

   // totals computed when page opens
   protected GroceryIQFixedPointMath.Number mTotalPrice = new GroceryIQFixedPointMath.Number(0, 1);
   protected GroceryIQFixedPointMath.Number mSelectedPrice = new GroceryIQFixedPointMath.Number(0, 1);
   protected int mNumberItems = 0;
   protected int mNumberSelectedItems = 0;

   // child classes store their Cursors here to be used in math
   protected Cursor mSelectedItemsCursor = null;
   protected Cursor mRegularItemsCursor = null;

   protected int mHeaderID = 0;
   protected View mHeaderView;

   protected int mFooterID = 0;
   protected View mFooterView;

   private boolean mCouponsLoading = false;

   protected GroceryIQOffersAdapter mAdapter = null;
   protected Cursor mOffersCursor = null;
   
   private GroceryIQDataSetObserver mDataSetObserver = null;

   private ArrayList<SortCategory> mSortList = null;
   private ArrayAdapter<SortCategory> mSortAdapter = null;
   private Spinner mSortSpinner = null;
   private SparseArray<Integer> mMapCategoryIdToSortPosition;

   protected boolean mIsNetworkAvailable;

   private AlertDialog mNetworkDialog;
   
   private boolean mNetworkStatusUpdateServiceConnectionBound = false;

   private GroceryIQNetworkStatusUpdateService mNetworkStatusUpdateService = null;

   private ServiceConnection mNetworkStatusUpdateServiceConnection = new ServiceConnection()
   {
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         // This is called when the connection with the service has been
         // established, giving us the service object we can use to
         // interact with the service.
         mNetworkStatusUpdateService = ((GroceryIQNetworkStatusUpdateService.LocalBinder) service).getService();

         try
         {
            // get current status
            mCallbackHandle = mNetworkStatusUpdateService.registerNetworkStatusUpdateCallback(mCallback, 0, true);
         }
         catch (RemoteException e)
         {
            // Remote Exception
         }
      }

      public void onServiceDisconnected(ComponentName className)
      {
         // This is called when the connection with the service has been
         // unexpectedly disconnected -- that is, its process crashed.
         // Because it is running in our same process, we should never
         // see this happen.
         mNetworkStatusUpdateService = null;

      }
   };

   private int mCallbackHandle;

   private GroceryIQNetworkStatusUpdateService.Callback mCallback = new GroceryIQNetworkStatusUpdateService.Callback()
   {
      public void onStatusChanged(boolean connected, int quality, long timestamp,
            int callbackHandle)
      {
         setNetworkAvailable(connected);
      }
   };

   protected View mNetworkDownView = null;

   @Override
   public int getProgressDialogMessage()
   {
      return -1;
   }

   @Override
   public String getLogTag()
   {
      return "";
   }

   // Return the list view item resource for the Activity
   protected abstract int getListResource();

   // Return the list view item resource for the ListView element
   protected abstract int getListItemResource();

   protected abstract GroceryIQOffersAdapter getAdapterInstance();

   protected abstract String getWhereClause();

   protected abstract boolean isTargetIntentChanged();

   protected abstract Intent getTargetIntent();

   public int getTotalNumber()
   {
      return mNumberItems;
   }

   public int getTotalSelected()
   {
      return mNumberSelectedItems;
   }

   public GroceryIQFixedPointMath.Number getTotalPrice()
   {
      return mTotalPrice;
   }

   public GroceryIQFixedPointMath.Number getClippedPrice()
   {
      return mSelectedPrice;
   }

   protected String GenerateSmallCouponText()
   {
      String sRetVal;
      String sCurrencyString = getString(R.string.currency_symbol);

      if (getTotalSelected() == 1)
      {
         // The singular format takes currency and amount only; the plural one takes the count
         // first, so the argument lists differ.
         String sFormatString = getString(R.string.coupons_tab_footer_clipped_single);
         sRetVal = String.format(sFormatString, sCurrencyString, getClippedPrice().getStringValue());
      }
      else
      {
         String sFormatString = getString(R.string.coupons_tab_footer_clipped);
         sRetVal = String.format(sFormatString, getTotalSelected(), sCurrencyString, getClippedPrice().getStringValue());
      }

      return sRetVal;
   }

   // The default implementation allows the filename for each data item to be
   // stored away and retrieved as needed
   protected String getImageFileLocation(String imageUrlKey)
   {
      return mImageMap.get(imageUrlKey);
   }

   /* Return the list view projection */
   protected String[] getProjection()
   {
      return PROJECTION;
   }

   protected void initSpinner()
   {
      long selectedCategoryId = 0;
      if (mSortSpinner != null && mSortSpinner.getSelectedItem() != null)
      {
         selectedCategoryId = ((SortCategory) mSortSpinner.getSelectedItem()).mRowId;
      }

      mSortSpinner = (Spinner) findViewById(R.id.sort_spinner);

      // make sure we have a spinner to work with
      if (mSortSpinner != null)
      {
         // Get the notion of a list of categories for the store
         Uri listUri = GroceryIQUserDataOperations.OpAislesListByStore.CONTENT_URI;
         listUri = ContentUris.withAppendedId(listUri, 0);

         // The closing parenthesis ends the subquery opened in SORT_SELECTION. With a where clause
         // of "a = 1" the selection ends in "... FROM offers WHERE a = 1)", so only categories
         // with at least one matching offer are listed.
         Cursor cursor = getContentResolver().query(listUri, SORT_PROJECTION, SORT_SELECTION + getWhereClause() + ")",
               null, null);
         int categoryNamePosition = cursor.getColumnIndex(AisleNamesTableDef.QUALIFIED_NAME);
         int categoryIdPosition = cursor.getColumnIndex(AisleNamesTableDef.QUALIFIED_CATEGORYID);

         long categoryId;
         boolean goodMove;

         int i = 0;
         mMapCategoryIdToSortPosition = new SparseArray<Integer>();
         mSortList = new ArrayList<SortCategory>();

         // first append special 'All' category
         mSortList.add(new SortCategory(getString(R.string.all_category_name), Long.valueOf(0)));
         mMapCategoryIdToSortPosition.append(0, Integer.valueOf(i++));

         // walk the cursor
         goodMove = cursor.moveToFirst();
         while (goodMove)
         {
            categoryId = cursor.getLong(categoryIdPosition);

            mSortList.add(new SortCategory(cursor.getString(categoryNamePosition), Long.valueOf(categoryId)));

            // Keys are category ids cast to int and values are spinner positions; a repeated id
            // overwrites its earlier position, so lookups land on the last occurrence.
            mMapCategoryIdToSortPosition.append((int) categoryId, Integer.valueOf(i++));

            goodMove = cursor.moveToNext();
         }

         // The adapter shows mSortList in order, so an index in mSortList is also the spinner
         // position stored in the map.
         mSortAdapter = new GroceryIQOfferSortAdapter<SortCategory>(this, R.layout.sort_spinner_item, mSortList);
         mSortAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

         mSortSpinner.setAdapter(mSortAdapter);
         mSortSpinner.setOnItemSelectedListener(this);
         Integer selectedPosition = mMapCategoryIdToSortPosition.get((int) selectedCategoryId);
         if (selectedPosition != null)
         {
            mSortSpinner.setSelection(selectedPosition);
         }
         // With no matching categories only 'All' remains, and the spinner is disabled.
         mSortSpinner.setEnabled(cursor.getCount() != 0);

         cursor.close();
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      mImageMap = new HashMap<String, String>();

      setContentView(getListResource());

      initSpinner();
      
      // and the main list view
      if(mSortSpinner == null)
      {
          // When the layout has no sort spinner, no selection callback will load the list, so the
          // offers cursor is queried here; otherwise onItemSelected loads it.
          refreshCursor(GroceryIQUserDataOperations.OpOffersList.CONTENT_URI);
      }

      // mHeaderID and mFooterID must be set by the subclass before this runs; 0 means no header or
      // footer.
      if (mHeaderID != 0 || mFooterID != 0)
      {
         // we need the LayoutInflator
         LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

         if (mHeaderID != 0)
         {
            mHeaderView = inflater.inflate(mHeaderID, null);
            // Headers and footers are added before setListAdapter, as ListView requires on older
            // platform versions.
            getListView().addHeaderView(mHeaderView, null, false);
         }

         if (mFooterID != 0)
         {
            mFooterView = inflater.inflate(mFooterID, null);
            getListView().addFooterView(mFooterView, null, false);
         }
      }

      // Now create the instance of the list adapter
      mAdapter = getAdapterInstance();
      setListAdapter(mAdapter);

      // Now all the stuff necessary to the handle the image loading
      // and updating
      mImageLoader = GroceryIQImageLoader.getImageLoader(getApplication());
      mObserver = new ImageObserver();
      mImageLoader.addObserver(mObserver);

      // also let the tab know we are running
      Activity parent = getParent();
      if (parent != null)
      {
         ((GroceryIQTab) parent).registerOfferActivity(this);
      }

      Intent bindIntent = new Intent(this, GroceryIQNetworkStatusUpdateService.class);
      // The result is kept so finish unbinds only a connection that was actually bound.
      mNetworkStatusUpdateServiceConnectionBound = this.bindService(bindIntent, mNetworkStatusUpdateServiceConnection,
            Context.BIND_AUTO_CREATE);

      mBroadcastReceiver = new OffersBroadcastReceiver();
   }

   @Override
   protected void onPause()
   {
      super.onPause();

      if (mBroadcastReceiver != null)
      {
         // Unregistered on every pause and re-created in onResume, so broadcasts sent while paused
         // are not seen; finish checks for null because this may already have run.
         unregisterReceiver(mBroadcastReceiver);
         mBroadcastReceiver = null;
      }

      View progress = findViewById(android.R.id.empty);
      if (progress != null)
      {
         if (progress.getVisibility() == View.VISIBLE)
         {
            // The separate list progress indicator is hidden while paused and shown again in
            // onResume only if the empty view is still visible.
            progress = findViewById(R.id.progress);
            progress.setVisibility(View.INVISIBLE);
         }
      }
      
      progress = findViewById(R.id.coupons_progress);
      if(progress != null)
      {
         if(mCouponsLoading)
         {
            // mCouponsLoading stays set so onResume shows the indicator again.
            progress.setVisibility(View.INVISIBLE);
         }
      }

      // report how long spent in coupons page
      UserActionTracking uat = UserActionTracking.getInstance(this);
      // Reports the time from mStartTime, set at the end of onResume, until this pause.
      uat.trackEvent("ShowedView", uat.getSessionId(), "Coupons", null, mStartTime,
            System.currentTimeMillis());
      
      GroceryIQUtils.memoryDump("End of Coupons onPause");
   }

   @Override
   protected void onResume()
   {
      super.onResume();

      // pick up the saved Intent in the tab and apply
      // its sort criteria
      onNewIntent(getIntent());

      // requery to show any changes
      if (mAdapter != null && mAdapter.getCursor() != null)
      {
         mAdapter.getCursor().requery();
      }

      setNetworkAvailable(((GroceryIQApp) getApplication()).isNetworkAvailable());

      if (mBroadcastReceiver == null)
      {
         mBroadcastReceiver = new OffersBroadcastReceiver();
      }

      // One receiver holds both filters, so a single unregisterReceiver call removes both.
      registerReceiver(mBroadcastReceiver, new IntentFilter(ACTION_COUPONS_INCOMPLETE));
      registerReceiver(mBroadcastReceiver, new IntentFilter(ACTION_REFRESH_UI));
      
      // Toggle visibility of progress spinner based on status
      View progress = findViewById(android.R.id.empty);
      if(progress != null)
      {
         if(progress.getVisibility() == View.VISIBLE)
         {
            progress = findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
         }
      }
      
      progress = findViewById(R.id.coupons_progress);
      if(progress != null)
      {
         if(mCouponsLoading)
         {
            progress.setVisibility(View.VISIBLE);
         } 
      }
            
      // used to calculate how long spent on first page
      mStartTime = System.currentTimeMillis();
   }

   public boolean isNetworkAvailable()
   {
      return mIsNetworkAvailable;
   }

   public void setNetworkAvailable(boolean isAvailable)
   {
      GroceryIQNetworkLogging.logv("Network Available = " + isAvailable);

      mIsNetworkAvailable = isAvailable;

      if (!isAvailable)
      {
         // Inflate the network down view only when needed.
         if (mNetworkDownView == null)
         {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated once and laid over the content; later calls only toggle its visibility.
            mNetworkDownView = inflater.inflate(R.layout.network_down_content, null);
            addContentView(mNetworkDownView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                  ViewGroup.LayoutParams.FILL_PARENT));
         }

         mNetworkDownView.setVisibility(View.VISIBLE);

         // The list is hidden and disabled while offline so it cannot take taps.
         getListView().setVisibility(View.GONE);
         getListView().setClickable(false);
         getListView().setEnabled(false);
      }
      else
      {
         if (mNetworkDownView != null)
         {
            mNetworkDownView.setVisibility(View.GONE);
         }

         getListView().setVisibility(View.VISIBLE);
         getListView().setClickable(true);
         getListView().setEnabled(true);

         // update the clipped price
         UpdateSelectionTotal();
      }
   }

   @Override
   protected void onNewIntent(Intent intent)
   {
      // The Category Id is passed to the Coupon page through the target Intent
      if (isTargetIntentChanged())
      {
         // Only the intent from getTargetIntent is read, not the one passed in; onResume calls
         // this with getIntent() so the tab's saved category is applied again.
         if (mSortSpinner != null)
         {
            Intent targetIntent = getTargetIntent();
            int sortCategoryPosition;
            if (null == targetIntent)
            {
               sortCategoryPosition = 0;
            }
            else
            {
               sortCategoryPosition = targetIntent.getIntExtra(SORT_CATEGORY_INTENT_EXTRA, 0);
            }
            Log.d("GroceryIQOffersActivity", "SortCategory = " + sortCategoryPosition);
            
            // The extra holds a category id, not a position; the map turns it into a spinner
            // position, and an unknown id falls back to 0, the 'All' entry.
            Integer position = mMapCategoryIdToSortPosition.get(sortCategoryPosition);
            resetSortCriteria();
            mSortSpinner.setSelection(position == null ? 0 : position);
         }
      }
   }

   @Override
   public void finish()
   {
      Activity parent = getParent();
      if (parent != null)
      {
         ((GroceryIQTab) parent).unRegisterOfferActivity(this);
      }

      try
      {
         // If the service never connected, no callback was registered.
         if (mNetworkStatusUpdateService != null)
            mNetworkStatusUpdateService.unregisterNetworkStatusUpdateCallback(mCallbackHandle);

         mCallback = null;
      }
      catch (RemoteException e)
      {
      }

      if (mNetworkStatusUpdateServiceConnectionBound)
      {
         this.unbindService(mNetworkStatusUpdateServiceConnection);

         mNetworkStatusUpdateServiceConnectionBound = false;
         mNetworkStatusUpdateService = null;
      }

      mImageLoader = GroceryIQImageLoader.getImageLoader(getApplication());
      // The observer is removed before mAdapter is cleared below, since ImageObserver posts
      // through mAdapter's handler.
      mImageLoader.deleteObserver(mObserver);
      mImageLoader = null;
      mObserver = null;
      
      if (mBroadcastReceiver != null)
      {
         unregisterReceiver(mBroadcastReceiver);
         mBroadcastReceiver = null;
      }

      mAdapter = null;
      
      if(mDataSetObserver != null)
      {
         // mOffersCursor is set whenever mDataSetObserver is, since refreshCursor sets both.
         mOffersCursor.unregisterDataSetObserver(mDataSetObserver);
         mDataSetObserver = null;
      }
      
      if(mMapCategoryIdToSortPosition != null)
      {
         mMapCategoryIdToSortPosition.clear();
         mMapCategoryIdToSortPosition = null;
      }

      mFooterView = null;
      mHeaderView = null;
      mNetworkDialog = null;
      mNetworkDownView = null;
      mOffersCursor = null;
      
      mSelectedItemsCursor = null;
      mRegularItemsCursor = null;

      if(mSortList != null)
      {
         mSortList.clear();
         mSortList = null;
      }

      mSortAdapter = null;
      mSortSpinner = null;

      super.finish();
   }

   /** Called to force a refresh (for example, the coupon list has changed) */
   public void refresh()
   {
      // query the cursor and redraw the view
      mAdapter.mUpdateHandler.sendMessage(mAdapter.mUpdateHandler.obtainMessage(MSG_REFRESH_UI));
   }

   /** Called to reset the sort dropdown list */
   public void resetSortCriteria()
   {
      if (mSortSpinner != null)
      {
         // Simply update the spinner
         mSortSpinner.setAdapter(mSortAdapter);
         mSortSpinner.setOnItemSelectedListener(this);
      }
   }

   // The back key navigates to the cart when hosted in a tab
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      boolean result = false;

      Activity parent = getParent();
      if (keyCode == KeyEvent.KEYCODE_BACK && parent != null)
      {
         Intent intent = new Intent("com.obletix.GroceryIQ.action.NAVIGATE_CART", null, parent, GroceryIQTab.class);
         startActivity(intent);
         result = true;
      }
      else
      {
         result = super.onKeyDown(keyCode, event);
      }

      return result;
   }
   
   protected void refreshCursor (Uri path)
   {
      // Clean up the resources of the previous cursor before creating a new one
      
      // Unregister the old 'listener'
      if(mDataSetObserver != null)
      {
         // If its a close + reopen situation, then release the old
         // listener
         mOffersCursor.unregisterDataSetObserver(mDataSetObserver);
      }
      else
      {
         // this is the first time the cursor is being created, then
         // we need the Observer
         mDataSetObserver = new GroceryIQDataSetObserver();
      }
      
      if(mOffersCursor != null)
      {
         // Management stops before closing so the activity does not later requery or close a
         // cursor that is already closed.
         stopManagingCursor(mOffersCursor);
         mOffersCursor.close();
      }
      
      
      // Get a new cursor for the ListView
      mOffersCursor = managedQuery(path, getProjection(), getWhereClause(), null, null);

      // Use the cursor and register to be notified if there is
      // any change in its contents
      mOffersCursor.moveToFirst();
      mOffersCursor.registerDataSetObserver(mDataSetObserver);
      }

   public void onItemSelected(AdapterView<?> parent, View v, int position, long rowid)
   {
      // Get the new offers cursor
      SortCategory categoryInfo = mSortAdapter.getItem(position);
      // This is the category id, 0 for 'All', not the row's _id.
      long categoryId = categoryInfo.mRowId;

      String categoryCoupons = null;
      
      Intent targetIntent = getTargetIntent();
      
      if(targetIntent != null)
      {
         // Sponsored offers are used only when the selected category is the one named in the
         // target intent. The int extra is compared with the long id, and a missing extra reads as
         // 0, the 'All' category.
         int targetCategory = targetIntent.getIntExtra(SORT_CATEGORY_INTENT_EXTRA, 0);
         if(targetCategory == categoryId)
         {
            categoryCoupons = targetIntent.getStringExtra(SPONSORED_OFFERS_INTENT_EXTRA);
         }
      }
      
      Uri offers;
      if(TextUtils.isEmpty(categoryCoupons))
      {
         // The CATEGORY_CONTENT_URI accepts a Sort Category Id which is used to
         // return a sorted list of coupons
         offers = GroceryIQUserDataOperations.OpOffersList.CATEGORY_CONTENT_URI;
         offers = ContentUris.withAppendedId(offers, categoryId);
      }
      else
      {
         offers = GroceryIQUserDataOperations.OpOffersList.SPONSORED_CATEGORY_CONTENT_URI;
         offers = ContentUris.withAppendedId(offers, categoryId);
         // The sponsored list is appended without encoding, so it must already be valid encoded
         // path text, and it may add more than one segment.
         offers = offers.buildUpon().appendEncodedPath(categoryCoupons).build();
      }

      refreshCursor(offers);
      // refreshCursor has already closed the previous cursor; changeCursor hands the new one to
      // the adapter and recomputes its column indices.
      mAdapter.changeCursor(mOffersCursor);
      setListAdapter(mAdapter);

      // report the sort event
      UserActionTracking uat = UserActionTracking.getInstance(getApplicationContext());
      String source = null;
      // Other subclasses report a null source.
      if(this instanceof GroceryIQCouponsActivity)
      {
         source = "print";
      }
      else if (this instanceof GroceryIQSavingsCardActivity)
      {
         source = "savingscard";
      }
      uat.trackEvent("CouponGallerySorted", source, categoryInfo.toString());
   }

   public void onNothingSelected(AdapterView<?> parent)
   {
      // do nothing for now
   }

   protected void UpdateSelectionTotal()
   {
      int nPrice = 0;
      int nSelectedPrice = 0;
      int nNumberItems = 0;
      int nNumberSelectedItems = 0;

      // While finishing, the stored totals are left unchanged.
      if (!isFinishing())
      {
         // .. if the cursor still available, moves to the first record
         if (mRegularItemsCursor != null)
         {
            // If requery fails, the count and sum from this cursor both stay 0.
            if (mRegularItemsCursor.requery())
            {
               mRegularItemsCursor.moveToFirst();

               int columnIndex = mRegularItemsCursor.getColumnIndex(AGGREGATE_PROJECTION[1]);
               // Aggregates are read by their expression text, which SQLite uses as the column
               // name. With no matching rows count is 0 and sum is NULL, which getInt reads as 0.
               nPrice = mRegularItemsCursor.getInt(columnIndex);

               columnIndex = mRegularItemsCursor.getColumnIndex(AGGREGATE_PROJECTION[0]);
               nNumberItems = mRegularItemsCursor.getInt(columnIndex);
            }
         }

         if (mSelectedItemsCursor != null)
         {
            if (mSelectedItemsCursor.requery())
            {
               // .. if the cursor still available, moves to the first record
               mSelectedItemsCursor.moveToFirst();

               int columnIndex = mSelectedItemsCursor.getColumnIndex(AGGREGATE_PROJECTION[1]);
               nSelectedPrice = mSelectedItemsCursor.getInt(columnIndex);

               columnIndex = mSelectedItemsCursor.getColumnIndex(AGGREGATE_PROJECTION[0]);
               nNumberSelectedItems = mSelectedItemsCursor.getInt(columnIndex);
            }
         }

         mTotalPrice = new GroceryIQFixedPointMath.Number(nPrice, 2);
         mSelectedPrice = new GroceryIQFixedPointMath.Number(nSelectedPrice, 2);
         mNumberItems = nNumberItems;
         mNumberSelectedItems = nNumberSelectedItems;
      }
   }

   protected void setOfferCPNState(long rowId, int state)
   {
      // Now do the database update with the appropriate coupon state.
      ContentValues values;

      values = new ContentValues();
      values.put(OffersTableDef.QUALIFIED_CPN_STATE, state);

      Uri itemUri = GroceryIQUserDataOperations.OpOffersList.CONTENT_URI;
      itemUri = ContentUris.withAppendedId(itemUri, rowId);
      ContentResolver resolver = getContentResolver();
      // Updates the single row with this row id.
      resolver.update(itemUri, values, null, null);
   }

   protected void showCouponDetails(int position, String source)
   {
      // save cursor position;
      int queryPos = mOffersCursor.getPosition();

      // get details for the offers
      mOffersCursor.moveToPosition(position);
      String couponId = mOffersCursor.getString(mOffersCursor.getColumnIndex(OffersTableDef.QUALIFIED_OFFERID));
      String imageKey = mOffersCursor.getString(mOffersCursor.getColumnIndex(OffersTableDef.QUALIFIED_IMAGEURL));

      // restore cursor
      mOffersCursor.moveToPosition(queryPos);

      // Click has occurred on the coupon. Get the info associated and use
      // it to display the coupon info report
      Intent intent = new Intent(this, GroceryIQCouponDetailsActivity.class);
      intent.putExtra("CouponId", couponId);
      String imageLocation = getImageFileLocation(imageKey);
      // Null when the image has not been downloaded yet.
      intent.putExtra("CachedCouponImage", imageLocation);
      intent.putExtra("GallerySource", source);
      
      // report the tap
      UserActionTracking uat = UserActionTracking.getInstance(getApplicationContext());
      uat.trackEvent("CouponGalleryViewedCouponDetails", couponId);

      startActivityForResult(intent, ACTIVITY_OFFER_DETAILS);
   }

   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;
      switch (id)
      {
         case DIALOG_NETWORK:
            // The dialog is also kept in mNetworkDialog, which finish clears.
            mNetworkDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(
                  R.string.coupons_err_network_title).setMessage(R.string.coupons_err_network_msg).setPositiveButton(
                  R.string.ok, null).create();

            dialog = mNetworkDialog;
            break;

         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }
}
