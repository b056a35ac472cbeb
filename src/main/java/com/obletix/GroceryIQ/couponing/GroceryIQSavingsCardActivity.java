/*
 * Shows the offers that can be loaded onto a store savings card, and sends a chosen offer to the
 * server so it is added to the user's cards. A tap on a list item, or a coupon id returned from a
 * started activity, goes through the same checks in order: logged in, network up, and a stored
 * card whose store id matches one of the offer's store ids. When a check fails, a dialog is shown
 * instead. When all pass, an AddToSavingsCardThread sends the request off the UI thread, marks the
 * row as on card, and posts back to mHandler so the UI-thread work runs there. The shared
 * mOffersCursor is moved by several helpers; some of them put it back to its earlier position.
 */
package com.obletix.GroceryIQ.couponing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.GroceryIQFixedPointMath;
import com.obletix.GroceryIQ.GroceryIQLoginActivity;
import com.obletix.GroceryIQ.GroceryIQRegisterActivity;
import com.obletix.GroceryIQ.GroceryIQTab;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.loyaltycardadmin.GroceryIQLoyaltyCard;
import com.obletix.GroceryIQ.loyaltycardadmin.GroceryIQLoyaltyCardManager;
import com.obletix.GroceryIQ.loyaltycardadmin.GroceryIQLoyaltyCardSelectStoreActivity;
import com.obletix.GroceryIQ.loyaltycardadmin.GroceryIQLoyaltyCardStore;
import com.obletix.GroceryIQ.webservices.GroceryIQAddCouponsToCardsMessage;
import com.obletix.mobile.networking.GroceryIQNetworkActivityHelper;
import com.obletix.mobile.networking.GroceryIQNetworkHandler;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.GroceryIQOffer;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.OffersTableDef;

import java.util.ArrayList;
import java.util.StringTokenizer;

/*
 * activity which shows "savings card" coupons
 */
public class GroceryIQSavingsCardActivity extends GroceryIQOffersActivity implements View.OnClickListener, 
        DialogInterface.OnClickListener {

	/**
	 * Footer text showing the count and total value of selected offers; refreshed by
	 * UpdateSelectionTotal.
	 */
	protected TextView mSavingsTextLarge;
	private static final int DIALOG_LOGIN = 100;
	private static final int DIALOG_SAVINGS_CARDS = 200;
    private static final int DIALOG_ADD_REQUIRED_CARD = 300;
    
	/**
	 * The three dialogs are kept so the dialog onClick can tell by identity which one was
	 * answered, since all of them share this activity as their listener.
	 */
	private Dialog mLoginDialog = null;
	private Dialog mSavingsCardDialog = null;
	private Dialog mAddRequiredCardDialog = null;
	
	/**
	 * Set just before dialog 300 is shown, so onPrepareDialog can list the stores of the offer
	 * that triggered it.
	 */
	private int mPendingAddCouponPosition;
	
	/**** Request codes for started activities ****/
    private static final int REQ_CODE_LOGIN = 100;
    /**
     * Shares the value 100 with REQ_CODE_LOGIN, so onActivityResult treats results from the card
     * store picker exactly like login results.
     */
    private static final int REQ_CODE_SAVINGS_CARDS = 100;
    
    /**
     * Created as a field, so it is bound to the thread that builds the activity; the worker thread
     * posts here so dialogs, requery and toasts run on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case R.id.msg_show_savings_card_dialog:
                    // 200 is DIALOG_SAVINGS_CARDS.
                    showDialog(200);
                    break;
                case R.id.msg_show_network_error:
                    // -1 is the network timeout dialog built in onCreateDialog.
                    showDialog(-1);
                    break;
                case R.id.msg_finish:
                    {
                        // Reloads rows so the offer just written as on card shows its new state.
                        mOffersCursor.requery();
                        // dont need to update here. cursor requery will notify of changes
                        Toast.makeText((GroceryIQTab)getParent(), R.string.message_adding_savings_card_offer, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };
    
    @Override
    public int getProgressDialogMessage() { return R.string.add_to_card_message; }


    @Override
    public String getLogTag() { return "giq_savings_card_activity"; }


    /**
     * Columns bound by the adapter, plus the offer id and store list that getPositionForId and
     * getValidStoresForCoupon read by column name.
     */
    private static final String[] PROJECTION = new String[] {
        "_id",
        GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_IMAGEURL,
        GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_VALUE,
        GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_BRAND,
        GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_CATEGORYDESC,
        GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_L1TEXT,
        GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_L2TEXT,
        GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_L3TEXT,
        GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_TYPE,
        GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_SC_STATE,
        GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_CATEGORYID,
        GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_EXPIRATIONDATE,
        GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_ACTIVEDATE,
        GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_SLOT,
        GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_OFFERID,
        GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_SUMMARY,
        GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_CARD_ENABLED,
        GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_STORES       
    };

	/**
	 * SQL filter built once when the class loads: keep rows whose type is either the loyalty card
	 * type or the combined standard-and-card type.
	 */
	private static final String mWhereClause =
		OffersTableDef.QUALIFIED_TYPE + " = " + GroceryIQOffer.GroceryIQOfferType.LoyaltyCard.type() + " OR " +
		OffersTableDef.QUALIFIED_TYPE + " = " + GroceryIQOffer.GroceryIQOfferType.StandardAndLoyaltyCard.type();
	
	@Override
	protected String getWhereClause() { return mWhereClause;}
    
    // Custom items pod for this activity
	@Override
    protected int getListItemResource() { return R.layout.offer_pod_card; }

    @Override
    protected int getListResource() { return R.layout.savingscard_content; }

	@Override
	protected GroceryIQOffersAdapter getAdapterInstance() {return new GroceryIQSavingsCardAdapter(this, mOffersCursor);}
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// findViewById below needs the layout, which must already be set during the parent's
		// onCreate.
		super.onCreate(savedInstanceState);
		findViewById(R.id.toggle_left).setOnClickListener(this);

		int couponGalleryType = getResources().getInteger(R.integer.coupon_gallery_type);
		// Any non-zero gallery type hides the toggle button; only 0 keeps it.
		if (couponGalleryType != 0) {
		    findViewById(R.id.toggle_button).setVisibility(View.GONE);
		}
		mSavingsTextLarge = (TextView) findViewById(R.id.savings_text_large);
		
		// Second managed cursor over the same filtered offers, using the parent's aggregate
		// projection.
		mRegularItemsCursor = managedQuery(GroceryIQUserDataOperations.OpOffersList.CONTENT_URI, AGGREGATE_PROJECTION, getWhereClause(), null, null);
	}
	
    @Override
    protected Intent getTargetIntent() {
        return ((GroceryIQTab)getParent()).retrieveSavingsCardTargetIntent();
    }

    @Override
    protected boolean isTargetIntentChanged() {
        return ((GroceryIQTab)getParent()).retrieveSavingsCardTargetIntentChanged();
    }
			
	@Override
	protected void onActivityResult(int requestCode, int returnCode, Intent data)
	{
		// Results for code 100 skip the parent's handling, since this class consumes them itself.
		if (requestCode != REQ_CODE_LOGIN)
		{
			super.onActivityResult(requestCode, returnCode, data);
		}

		// A successful result that carries a CouponId resumes the add that was interrupted; other
		// results end here.
		if ((returnCode == RESULT_OK) && (data != null))
		{
			// Get trigger coupon
			String sCouponID = data.getStringExtra("CouponId");
			if (sCouponID != null)
			{
                // Requery first so the row lookup in saveCoupon sees the data changed by the
                // finished activity.
                mOffersCursor.requery();
				saveCoupon(sCouponID);
			}
		}
	}
		
    @Override
    protected String[] getProjection() { return PROJECTION; }

	@Override
	protected void onListItemClick(ListView l, View v, final int position, final long id) {
		// answer to click on offer item in the list
		GroceryIQOfferPodView pod = (GroceryIQOfferPodView)v;
		// The pod holds the state bound in onBindView; only state 0 goes on to the add flow below.
		final int nState = pod.getOfferState();
        UserActionTracking tracker = UserActionTracking.getInstance(getApplicationContext());
  
        // Maps the list row id to the server offer id, which tracking events need.
        final Cursor c = getContentResolver().query(GroceryIQUserDataOperations.OpOffersList.CONTENT_URI,
                new String[] {OffersTableDef.QUALIFIED_OFFERID}, OffersTableDef.QUALIFIED_ROWID + "= ?",
                new String[] {Long.toString(id)}, null);
        c.moveToFirst();
        String offerId = c.getString(0);
        c.close();
		switch (nState)
		{
		// Each failed check shows its dialog, logs why, and stops; the order matters, because the
		// card checks need a signed-in user and the network.
		case 0:
    			// Check that we're logged in...
    			if (GroceryIQApp.getKeyStore().getUserId() == null)
    			{
    			    tracker.trackEvent(
    			            "CouponGalleryCouponAddedToCard",
    			            offerId,
    			            "noaccount");
    				showDialog(100);
    				break;
    			}
    
    			// Check if we're offline
    			if (!((GroceryIQApp)getApplication()).isNetworkAvailable())
    			{
    				// Dialog 1 has no case here, so it is built by the parent's onCreateDialog.
    				showDialog(1);
    				break;
    			}

    			// Check if we have any loyalty cards
    			GroceryIQLoyaltyCardManager mgr = ((GroceryIQApp)getApplication()).getLoyaltyCardManager();
    			ArrayList<GroceryIQLoyaltyCard> addedCardList = mgr.getLoyaltyCardList();
    			
    			// With some cards stored but none for this offer's stores, the user is asked for
    			// the specific card; with no cards at all, the dialog depends on the offer's store
    			// count.
    			if (canAddCouponToCard(position, addedCardList) == false)
    			{
    			    // can't add coupon to card.
    			    if ((addedCardList != null) && (addedCardList.size() > 0)) {
    			        // show add required card dialog
    			        mPendingAddCouponPosition = position;
    			        // Shows the required-card dialog, whose store list comes from
    			        // mPendingAddCouponPosition.
    			        showDialog(300);
                        tracker.trackEvent(
                                "CouponGalleryCouponAddedToCard",
                                offerId,
                                "nocardforstore");
    			        return;
    			    }
    			    // else tell user to get add loy card
    			    ArrayList<GroceryIQLoyaltyCardStore> availList = mgr.getAvailableLoyaltyCardStoreList();
    			    // if no available stores, do normal "add card" dialog case
    			    if (couponValidForAllStores(position, availList) == false) {
    			        // show add required card dialog
                        mPendingAddCouponPosition = position;
                        showDialog(300);
    			    } else {
    			        // show generic dialog
       		            showDialog(200);
    			    }
                    tracker.trackEvent(
                            "CouponGalleryCouponAddedToCard",
                            offerId,
                            "nocards");
    			    return;
    			}

    			// We can add this offer to a card. Do it!
    			new AddToSavingsCardThread(position, id).start();
			break;
		}
		// Runs for every state, including ones that skip the add flow.
		UpdateSelectionTotal();
	}
	
	/**
	 * Repeats the add flow of onListItemClick for an offer identified by its server offer id
	 * instead of a tapped row.
	 */
	private void saveCoupon(String couponId) {
        UserActionTracking tracker = UserActionTracking.getInstance(getApplicationContext());
	    ContentResolver resolver = getContentResolver();
	    // Fetch offer details
        String[] projection = {
                "_id",
                OffersTableDef.QUALIFIED_CPN_STATE,
                OffersTableDef.QUALIFIED_SC_STATE,
                OffersTableDef.QUALIFIED_OFFERID };
            String selection = OffersTableDef.QUALIFIED_OFFERID
                + " = ?";
            String[] selectionArgs = {couponId};
        // Looks up the row by offer id to get its row id and both state columns.
        Cursor c = resolver.query(
                GroceryIQUserDataOperations.OpOffersList.CONTENT_URI,
                projection,
                selection, selectionArgs,
                null);
        c.moveToFirst();
        final long ID =
                c.getLong(c.getColumnIndexOrThrow("_id"));
        int offerCPNState = c.getInt(
                c.getColumnIndexOrThrow(OffersTableDef.QUALIFIED_CPN_STATE));
        int offerSCState = c.getInt(
                c.getColumnIndexOrThrow(OffersTableDef.QUALIFIED_SC_STATE));
        String offerId = c.getString(
                c.getColumnIndexOrThrow(OffersTableDef.QUALIFIED_OFFERID));
        // A savings card state of 0 defers to the coupon state; e.g. SC 0 and CPN 2 gives 2, SC 3
        // and CPN 2 gives 3. Only a result of 0 starts an add.
        int offerState = offerSCState == 0 ? offerCPNState : offerSCState;
        c.close();
        // couponId must parse as a long. It is matched against the offer ID column, not the row
        // ID. A miss leaves position at -1, which is logged and ends the save.
        int position = getPositionForId(Long.parseLong(couponId));
        if (position == -1) {
            Log.w("giq_userdata",
                "saveCoupon() - could not retrieve position for id: " + couponId);
            return;
        }

        switch (offerState) {
            case 0:
                // Check that we're logged in...
                if (GroceryIQApp.getKeyStore().getUserId() == null) {
                    showDialog(100);
                    tracker.trackEvent(
                            "CouponGalleryCouponAddedToCard",
                            offerId,
                            "noaccount");
                    break;
                }
    
                // Check if we're offline
                if (!((GroceryIQApp)getApplication()).isNetworkAvailable()) {
                    showDialog(1);
                    break;
                }
                // Check if we have any savings cards
                GroceryIQLoyaltyCardManager mgr = ((GroceryIQApp)getApplication())
                        .getLoyaltyCardManager();
                ArrayList<GroceryIQLoyaltyCard> addedCardList = mgr.getLoyaltyCardList();
                
                if (canAddCouponToCard(position, addedCardList) == false) {
                    // can't add coupon to card.
                    if ((addedCardList != null) && (addedCardList.size() > 0)) {
                        // show add required card dialog
                        mPendingAddCouponPosition = position;
                        showDialog(300);
                        tracker.trackEvent(
                                "CouponGalleryCouponAddedToCard",
                                offerId,
                                "nocardforstore");
                        return;
                    }
                    // else tell user to get add loy card
                    ArrayList<GroceryIQLoyaltyCardStore> availList = mgr.getAvailableLoyaltyCardStoreList();
                    // if no available stores, do normal "add card" dialog case
                    if (couponValidForAllStores(position, availList) == false) {
                        // show add required card dialog
                        mPendingAddCouponPosition = position;
                        showDialog(300);
                    } else {
                        // show generic dialog
                        showDialog(200);
                    }
                    tracker.trackEvent(
                            "CouponGalleryCouponAddedToCard",
                            offerId,
                            "nocards");
                    return;
                }
    
                // We can add this offer to a card. Do it!
                new AddToSavingsCardThread(position, ID).start();
    			break;
            default:
                break;
    	}

    	UpdateSelectionTotal();
	}
	
	/**
	 * Linear scan from the first row that compares each row's offer id, read as a long, with id.
	 * E.g. rows with offer ids 501, 502, 503 and id 503 return 2; no match returns -1. The cursor
	 * is put back where it was in both cases.
	 */
	public int getPositionForId(long id) {
	    int pos = 0;
	    int curPos = mOffersCursor.getPosition();
	    mOffersCursor.moveToFirst();
        do {
            long offId = mOffersCursor.getLong(
                    mOffersCursor.getColumnIndex(OffersTableDef.QUALIFIED_OFFERID));
            if (offId == id) {
                mOffersCursor.moveToPosition(curPos);
                return pos;
            }
            pos++;
        } while (mOffersCursor.moveToNext());
        pos = -1;
        mOffersCursor.moveToPosition(curPos);
	    return pos;
	}
	
	/**
	 * Splits the offer's comma-separated store column into ids, e.g. "12,34" gives ["12","34"].
	 * StringTokenizer skips empty tokens, so "12,,34" also gives two ids, and a string with no
	 * tokens returns null, not an empty list.
	 */
	public ArrayList<String> getValidStoresForCoupon(int position) {
	    // NOTE: this function moves the cursor to the given position and does not requery
	    ArrayList<String> storeIDs = null;
	    int posStoreColumn = mOffersCursor.getColumnIndex(OffersTableDef.QUALIFIED_STORES);
        mOffersCursor.moveToPosition(position); // make sure cursor is correct!
        String storeString = mOffersCursor.getString(posStoreColumn);
        StringTokenizer st = new StringTokenizer(storeString, ",");
        
        if (st.hasMoreElements() == true) {
            storeIDs = new ArrayList<String>();
            while (st.hasMoreTokens()) {
                String storeID = st.nextToken();
                storeIDs.add(storeID);
            }
        }
        return storeIDs;
	}
	
	/**
	 * True only when at least one stored card's store id equals one of the offer's store ids; no
	 * cards, or no store ids, gives false.
	 */
	private boolean canAddCouponToCard(int couponPos, ArrayList<GroceryIQLoyaltyCard> addedCardList) {
	    // no cards means we can't add to card
	    if ((addedCardList == null) || (addedCardList.isEmpty() == true)) {
	        return false;
	    }

	    // all coupons must have valid stores
	    ArrayList<String> storeIDs = getValidStoresForCoupon(couponPos);
	    if (storeIDs != null) {
    	    // for each savings card added, see if there is an assoc. store
    	    for (GroceryIQLoyaltyCard savCard : addedCardList) {
    	        for (String storeID: storeIDs) {
    	            // String comparison, so ids must match exactly, with no trimming.
    	            if (storeID.equals(savCard.getStoreId()) == true) {
    	                return true;
    	            }
    	        }
    	    }
	    } else {
	        Log.w(getLogTag(), "canAddCouponToCard, storeIDs for savings card coupon was null!");
	    }
	    return false;
	}

	/**
	 * Compares only counts: e.g. 3 available stores and an offer listing 3 store ids gives true,
	 * whichever ids they are. Empty or null availability gives false.
	 */
	private boolean couponValidForAllStores(int couponPos, ArrayList<GroceryIQLoyaltyCardStore> availStoreList) {
	    // if we have some available stores and the coupon we're holding is valid
	    // for all of them, then do not post "All Store" dialog.
        if ((availStoreList != null) && (availStoreList.isEmpty() == false)) {
            // make sure it is valid for all available stores
            ArrayList<String> storeIDs = getValidStoresForCoupon(couponPos);
            if ((storeIDs != null) && (storeIDs.size() == availStoreList.size())) {
                return true;
            }
        }
	    
	    return false;
	}
	
	/**
	 * Background add-to-card request; built on the UI thread, then runNetworkOperation runs on the
	 * worker thread started by start().
	 */
	private class AddToSavingsCardThread extends GroceryIQNetworkActivityHelper.NetworkThread {
		long mId;
		int mPosition;
		String mOfferId;

		public AddToSavingsCardThread(int pos, long id)
		{
			// Qualified super call needed because NetworkThread is an inner class of the helper
			// instance mNetworkHelper.
			mNetworkHelper.super();
			mId = id;
            mPosition = pos;

            // Package up the request on the creating thread.  The offer list may have
            // changed...make sure we find the correct offer id.
            int sourcePos = mOffersCursor.getPosition();
            mOffersCursor.moveToPosition(mPosition);

            mOfferId = mOffersCursor
                .getString(
                     mOffersCursor.getColumnIndex(
                            OffersTableDef.QUALIFIED_OFFERID));
            mOffersCursor.moveToPosition(sourcePos);
		}

		@Override
		public void runNetworkOperation()
		{
            setPriority(Thread.MAX_PRIORITY);

            // Uses the id captured in the constructor rather than reading the cursor from this
            // worker thread.
            String offerId = mOfferId;

		    GroceryIQAddCouponsToCardsMessage.Request req =
		        new GroceryIQAddCouponsToCardsMessage.Request();
		    ArrayList<String> couponList = new ArrayList<String>();
		    couponList.add(offerId);
		    req.setCouponList(couponList);
	        TelephonyManager telMgr =
	            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            // The device id from the telephony service goes with the coupon list in the request.
            String deviceId = telMgr.getDeviceId();
            req.setDeviceId(deviceId);

		    // Send the network request.
		    GroceryIQAddCouponsToCardsMessage.Response resp = 
		        new GroceryIQAddCouponsToCardsMessage.Response();
		    // Blocks this worker thread until the request finishes; the result picks which message
		    // is posted back.
		    boolean networkSuccess = GroceryIQNetworkHandler.SendRequest(req, resp);

		    // Update the database and track user action.
		    if (networkSuccess)
		    {
		        ContentValues values = new ContentValues();
	            // Marks the row as on card: savings card state 3 with coupon state cleared to 0,
	            // so saveCoupon's state rule yields 3 for it.
	            values.put(
                        GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_SC_STATE, 
                        3);
                values.put(
                        GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_CPN_STATE, 
                        0);    
	            // Updates the single row whose row id is mId.
	            Uri uri = ContentUris.withAppendedId(GroceryIQUserDataOperations.OpOffersList.CONTENT_URI, mId);
	            getContentResolver().update(uri, values, null, null);
	            
	            // Update the savings total.
	            ArrayList<Integer> positions = new ArrayList<Integer>();
	            // The savings total is updated from the list position, not the row id.
	            positions.add(mPosition);
	            
	            ((GroceryIQTab)getParent()).getCouponingLocalService().
	                addOffersToList(mOffersCursor, positions);
	            
	            UserActionTracking tracker =
                    UserActionTracking.getInstance(getApplicationContext());
                tracker.trackEvent(
                    "CouponGalleryCouponAddedToCard",
                    offerId);
	            
	            // Hands UI work to mHandler, which requeries and shows the toast on the UI thread.
	            mHandler.sendEmptyMessage(R.id.msg_finish);
		    }
		    else
		    {
		        // Makes the handler show the -1 timeout dialog.
		        mHandler.sendEmptyMessage(R.id.msg_show_network_error);
		    }
		}
	}

	/**
	 * Binds each offer row into a pod view using the column indexes of the parent adapter.
	 */
	private class GroceryIQSavingsCardAdapter extends GroceryIQOffersAdapter {
	    public GroceryIQSavingsCardAdapter(Context context, Cursor c) { super(context, c); }
	    
	    public GroceryIQSavingsCardAdapter(Context context, Cursor c, boolean autoRequery) {
	    	super(context, c, autoRequery);
    	}
    
	    @Override
	    protected int getListItemImageId() {
	    	return R.id.pod_image;
	    }
	    
	    @Override
	    protected int getListItemImageDefaultResource() {
	    	return 0;
	    }

	    /**
	     * Picks the pod layout variant: 1 for the OnCard state, 0 for every other state.
	     */
	    protected int choosePod(int nState)
	    {
	    	// on-card offers use the second pod, everything else the first
	    	return nState != GroceryIQOffer.GroceryIQOfferState.OnCard.state() ? 0 : 1;
	    }
	    
	    @Override
	    protected void onBindView(GroceryIQOfferBaseView podBaseView, Context context, Cursor cursor) {
	            
	        long id = cursor.getLong(mColumnIndexRowId);
	            
	        // The state comes from the savings card column, not the coupon column.
	        int nState = cursor.getInt(mColumnIndexSCState);
	        // The integer value column is wrapped as a fixed-point number with 2 as its second
	        // argument before being shown.
	        GroceryIQFixedPointMath.Number value = new GroceryIQFixedPointMath.Number(cursor.getInt(mColumnIndexValue), 2);
	        String title = cursor.getString(mColumnIndexL1Text);
	        String description = cursor.getString(mColumnIndexL2Text);
	        // The brand column is passed as the pod's category text.
	        String category = cursor.getString(mColumnIndexBrand);
	        String summary =cursor.getString(mColumnIndexSummary);
	        
	        GroceryIQOfferPodView pod = (GroceryIQOfferPodView)podBaseView;
            pod.initFromOfferData(id, nState, choosePod(nState),
		            value, title, description, category, summary);
            View detailsButton = podBaseView.findViewById(R.id.offer_details_button);
            if (detailsButton != null) {
            	// All details buttons share the activity's click listener; onClick(View) finds the
            	// row from the button's place in the list.
            	detailsButton.setOnClickListener(GroceryIQSavingsCardActivity.this);
            }
    	}
    }
    
	/**
	 * Builds the footer text: with exactly one offer the singular format gets currency and total
	 * only; otherwise the count comes first.
	 */
	private String GenerateLargeCouponText() {
		String nRetVal;
		final String sCurrencySymbol = getString(R.string.currency_symbol);
		if (getTotalNumber() == 1)
		{
			final String sFormatString = getString(R.string.coupons_tab_footer_text_str_single);
			nRetVal = String.format(sFormatString, sCurrencySymbol, getTotalPrice().getStringValue());
		}
		else
		{
			final String sFormatString = getString(R.string.coupons_tab_footer_text_str);
			nRetVal = String.format(sFormatString, getTotalNumber(), sCurrencySymbol, getTotalPrice().getStringValue());
		}
		return nRetVal;
	}
	
	@Override
	protected void UpdateSelectionTotal() {
		super.UpdateSelectionTotal();
		// With no selected offers the whole footer is hidden; otherwise it is shown with fresh
		// text.
		if (getTotalNumber() == 0)
		{
			findViewById(R.id.coupons_tab_footer).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.coupons_tab_footer).setVisibility(View.VISIBLE);
			mSavingsTextLarge.setVisibility(View.VISIBLE);
			mSavingsTextLarge.setText(GenerateLargeCouponText());
		}
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dlg = null;
    	switch(id) {
	        // Shown by the handler when the worker's network request fails.
	        case -1:
	            dlg = new AlertDialog.Builder(this)
			        .setTitle(R.string.networktimeout_title)
			        .setMessage(R.string.networktimeout_message2)
			        .setPositiveButton(R.string.ok, this)
			    	.create();
	            break;
            case DIALOG_LOGIN:
            	mLoginDialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.savings_card_err_login)
                .setPositiveButton(R.string.show_login, this)
                .setNeutralButton(R.string.show_register, this)
                .setNegativeButton(R.string.dialog_cancel, this)
                .create();
            	dlg = mLoginDialog;
            	break;
	        case DIALOG_SAVINGS_CARDS:
                mSavingsCardDialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.savings_card_err_savings_card)
                    .setPositiveButton(R.string.savings_card_err_add_card_btn, this)
                    .setNegativeButton(R.string.dialog_cancel, this)
                    .create();
                dlg = mSavingsCardDialog;
                break;
            case DIALOG_ADD_REQUIRED_CARD:
                // The message set here is replaced each time the dialog is shown, by
                // onPrepareDialog.
                mAddRequiredCardDialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.add_card, this)
                    .setNegativeButton(R.string.dialog_cancel, this)
                    .setMessage(R.string.add_required_card_message)
                    .create();
                dlg = mAddRequiredCardDialog;
                break;
	       default:
	        	dlg = super.onCreateDialog(id);
    	}
    	return dlg;
    }
    
	@Override
	public void onPrepareDialog(int dlgId, Dialog dlg) {
		switch (dlgId)
		{
		case DIALOG_ADD_REQUIRED_CARD:
		    String reqStores = "";
		    StringBuilder bld = new StringBuilder();
		    GroceryIQLoyaltyCardManager mgr = GroceryIQLoyaltyCardManager.getInstance();
		    // Also moves mOffersCursor to that position, leaving it there.
		    ArrayList<String> stores = getValidStoresForCoupon(mPendingAddCouponPosition);
		    if (stores != null) {
    		    for (String storeID : stores) {
    		        GroceryIQLoyaltyCardStore store = 
    		            mgr.getLoyaltyCardStoreById(storeID);
    		        // Store ids with no known store are skipped, so the list may be shorter than
    		        // the offer's store list, or empty.
    		        if (store != null) {
    		            bld.append(store.getStoreName()).append('\n');
    		        }
    		    }
                reqStores = bld.toString();
		    }
		    AlertDialog textDlg = (AlertDialog)dlg;
		    // The store names, one per line, fill the format argument of the message.
		    textDlg.setMessage(
		            getString(R.string.add_required_card_message, reqStores));
		    break;
		default:
		    super.onPrepareDialog(dlgId, dlg);
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// While the network is down, every dialog button does nothing beyond the dialog's own
		// dismissal.
		if(!mIsNetworkAvailable) {
			return;
		}
		switch( which ) {
			case DialogInterface.BUTTON_POSITIVE:
			{
				if (dialog == mLoginDialog)
				{
				    Intent intent = new Intent(this, GroceryIQLoginActivity.class);
					intent.putExtra("SHOW_LOGIN_DIALOG", true);
					// A result from this login screen can carry a CouponId that onActivityResult
					// uses to retry the add.
					startActivityForResult(intent, REQ_CODE_LOGIN);
				}
				else if (dialog == mSavingsCardDialog)
				{
				    Intent intent = new Intent(this, GroceryIQLoyaltyCardSelectStoreActivity.class);
					startActivityForResult(intent, REQ_CODE_SAVINGS_CARDS);
				}
				else if (dialog == mAddRequiredCardDialog)
                {
                    Intent intent = new Intent(this, GroceryIQLoyaltyCardSelectStoreActivity.class);
                    // Started without a result, so choosing a card here does not resume the
                    // pending add.
                    startActivity(intent);
                }
			}
			break;
			case DialogInterface.BUTTON_NEUTRAL:
            {
                if(dialog == mLoginDialog)
                {
                    Intent intent = new Intent(this, GroceryIQRegisterActivity.class);
                    intent.putExtra("SHOW_REGISTER_DIALOG", true);
                    // Register uses the login request code, so its result goes the same path as a
                    // login.
                    startActivityForResult(intent, REQ_CODE_LOGIN);
                }
            }
            break;
			default:
				break;
		}
	}
	
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toggle_left:
                // Toggling is ignored while offline.
                if(mIsNetworkAvailable) {
                ((GroceryIQTab)getParent()).ToggleCouponsTab();
                }
                break;
           case R.id.offer_details_button:
            {
                ListView l = getListView();
                if (l != null) {
                    // Turns the button's view into its list position for the details screen.
                    showCouponDetails(l.getPositionForView(v), "S2CCoupons");
                }
                break;
            }
        }
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// when the center key is hit on the toggle button, toggle the coupons tab
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getRepeatCount() == 0) {
			View view = getWindow().getCurrentFocus();
			// With no focused view, id 0 never matches the toggle button.
			int id = view != null ? view.getId() : 0; 
			if (id == R.id.toggle_button) {
				((GroceryIQTab)getParent()).ToggleCouponsTab();
				return true;
			}
		}
		// Every other key, or center on another view, keeps default handling.
		return super.onKeyDown(keyCode, event);
	}
}
