package com.obletix.mobile.couponing;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import com.obletix.mobile.networking.GroceryIQNetworkHandler;
import com.obletix.mobile.userdata.GroceryIQOffer;
import com.obletix.mobile.userdata.GroceryIQOffer.GroceryIQOfferState;
import com.obletix.mobile.userdata.GroceryIQOffer.GroceryIQOfferType;
import com.obletix.mobile.userdata.GroceryIQUserDataBulkProvider;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations.OpFeaturedPrograms;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations.OpOffersList;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.FeaturedProgramsTableDef;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs.OffersTableDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;

public class GroceryIQDigitalSolutionsWebService implements Observer{
		
	private static final String TAG = "giq_solutionswebservice";
	
	public static String ACTION_SHOW_NETWORK_ERROR = "com.obletix.GroceryIQ.SHOW_NETWORK_ERROR";
	
	public GroceryIQOfferList mLoyaltyCardOfferList = null;
	
	ArrayList<ImageLoadObject> mLoadingImages = new ArrayList<ImageLoadObject>();
	
	private boolean mFeaturedProgramsQueueComplete = true;
		
	/**
	 * Returns "" for a missing key so callers can compare the status with equals without a null
	 * check.
	 */
	private static String getMapValue(HashMap<String, String> valueMap, String key)
	{
		String value = valueMap.get(key);
		if (value == null)
			value = "";
		return value;
	}
	
	public GroceryIQOfferList getTargetedOffersForLocation(
			Location location,
			String zipcode,
			Application app)
	{
		GroceryIQOfferList offerList = null;
		
		GroceryIQTargetedOffersMessage.Request targetedReq = new GroceryIQTargetedOffersMessage.Request();
		if (location == null) targetedReq.setLocation("", "");
		else targetedReq.setLocation(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
		
		// The zipcode is only sent when there is no location. With a location, or with a null or
		// empty zipcode, "99999" is sent.
		String localZC = "99999";
		if (location == null && zipcode != null && zipcode.length() > 0) localZC = zipcode;
		targetedReq.setZipcode(localZC);
		
		GroceryIQTargetedOffersMessage.Response targetedResp = new GroceryIQTargetedOffersMessage.Response();
		// On network failure this returns null and broadcasts a sticky error intent. A non-OK
		// status returns an empty list and leaves the stored offers and mLoyaltyCardOfferList
		// unchanged.
		boolean networkAvail = GroceryIQNetworkHandler.SendRequest(targetedReq, targetedResp);
		if (networkAvail == false)
		{
			app.sendStickyBroadcast(new Intent(ACTION_SHOW_NETWORK_ERROR));
		}
		else
		{
			HashMap<String, String> valueMap = targetedResp.getResponseValues();
			String status = getMapValue(valueMap, "Status");
			if (status.equals("OK"))
			{
				mLoyaltyCardOfferList = new GroceryIQOfferList();
				offerList = new GroceryIQOfferList();
				GroceryIQOfferList respOfferList = targetedResp.offerList;
				
				TreeMap<Integer, GroceryIQOffer> insertOfferMap = new TreeMap<Integer, GroceryIQOffer>();
				GroceryIQOffer tOffer;
				int numOffers = respOfferList.getSize();
				for (int i = 0; i < numOffers; i++)
				{
					tOffer = respOfferList.getOfferAtIndex(i);
					// Keyed by offerId, so if the response repeats an id, only the last copy is
					// inserted or updated, although every copy still goes into the lists below.
					insertOfferMap.put(tOffer.offerId, tOffer);
					// StandardAndLoyaltyCard offers go into both lists.
					if (tOffer.type == GroceryIQOfferType.Standard
							|| tOffer.type == GroceryIQOfferType.Local
							|| tOffer.type == GroceryIQOfferType.StandardAndLoyaltyCard)
					{
						offerList.offers.add(tOffer);
					}
					if (tOffer.type == GroceryIQOfferType.LoyaltyCard
							|| tOffer.type == GroceryIQOfferType.StandardAndLoyaltyCard)
					{
						mLoyaltyCardOfferList.offers.add(tOffer);
					}
				}
				offerList.sortBySlot();
				mLoyaltyCardOfferList.sortBySlot();
				
				String OFFER_PROJECTION [] = new String [] {
					OffersTableDef.QUALIFIED_ROWID,
					OffersTableDef.QUALIFIED_OFFERID,
					OffersTableDef.QUALIFIED_IMAGEURL,
					OffersTableDef.QUALIFIED_VALUE,
					OffersTableDef.QUALIFIED_TYPE,
					OffersTableDef.QUALIFIED_BRAND,
					OffersTableDef.QUALIFIED_SUMMARY,
					OffersTableDef.QUALIFIED_L1TEXT,
					OffersTableDef.QUALIFIED_L2TEXT,
					OffersTableDef.QUALIFIED_L3TEXT,
					OffersTableDef.QUALIFIED_CATEGORYID,
					OffersTableDef.QUALIFIED_CATEGORYDESC,
					OffersTableDef.QUALIFIED_EXPIRATIONDATE,
					OffersTableDef.QUALIFIED_ACTIVEDATE,
					OffersTableDef.QUALIFIED_SLOT,
					OffersTableDef.QUALIFIED_PSPT,
					OffersTableDef.QUALIFIED_CANHASADI,
					OffersTableDef.QUALIFIED_CARD_ENABLED,
					OffersTableDef.QUALIFIED_STORES,
					OffersTableDef.QUALIFIED_STC_DICLAIMER,
					OffersTableDef.QUALIFIED_UPC_PURCHASE_QTY,
					OffersTableDef.QUALIFIED_UPC_QTY_DESC, 
					OffersTableDef.QUALIFIED_REDEMPTION_LIMIT_TEXT
				};
				
				Cursor offerCursor = app.getContentResolver().query(OpOffersList.CONTENT_URI, OFFER_PROJECTION, null, null, null); 
				
				int rowidIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_ROWID);
				int offeridIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_OFFERID);
				int imageURLIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_IMAGEURL);
				int valueIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_VALUE);
				int typeIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_TYPE);
				int brandIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_BRAND);
				int summaryIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_SUMMARY);
				int l1textIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_L1TEXT);
				int l2textIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_L2TEXT);
				int l3textIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_L3TEXT);
				int categoryidIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_CATEGORYID);
				int categorydescIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_CATEGORYDESC);
				int expdateIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_EXPIRATIONDATE);
				int actdateIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_ACTIVEDATE);
				int slotIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_SLOT);
				int psptIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_PSPT);
				int adiIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_CANHASADI);
				int cardEnabledIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_CARD_ENABLED);
				int storesIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_STORES);
				int stcDisclaimerIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_STC_DICLAIMER);
				int upcPurchaseQtyIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_UPC_PURCHASE_QTY);
				int upcQtyDescIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_UPC_QTY_DESC);
				int redemptionLimitTextIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_REDEMPTION_LIMIT_TEXT);
				
				int rowId;
				int offerId;
				StringBuilder deleteBuilder = new StringBuilder();
				
				ArrayList<GroceryIQOffer> updateList = new ArrayList<GroceryIQOffer>();
				boolean needsUpdate, storedNot, incomingNot, notEqual;
				for (boolean gotValues = offerCursor.moveToFirst(); gotValues; gotValues = offerCursor.moveToNext())
				{
					rowId = offerCursor.getInt(rowidIndex);
					offerId = offerCursor.getInt(offeridIndex);
					// Removing the offer as it is matched leaves insertOfferMap holding only
					// offers with no stored row. Those are passed to bulkOfferUpdate as new
					// inserts.
					tOffer = insertOfferMap.remove(offerId);
						
					// A stored offer that is absent from the response is scheduled for deletion.
					// Its row ids are joined as "3, 7, 12", and the string stays empty when
					// nothing is deleted.
					if (tOffer == null)
					{
						if (deleteBuilder.length() > 0) deleteBuilder.append(", ");
						deleteBuilder.append(rowId);
					}
					else
					{
						needsUpdate = false;
						
						// Any exception while comparing counts as a change, so a stored row that
						// cannot be read is rewritten rather than stopping the sync. For example,
						// a NULL text column makes getString return null, and the equals call then
						// throws.
						try
						{
							if (offerCursor.getInt(valueIndex) != tOffer.value
								|| offerCursor.getInt(typeIndex) != tOffer.type.type()
								|| offerCursor.getInt(categoryidIndex) != tOffer.categoryId
								|| offerCursor.getLong(expdateIndex) != tOffer.expirationDate.getTime()
								|| offerCursor.getLong(actdateIndex) != tOffer.activeDate.getTime()
								|| offerCursor.getInt(slotIndex) != tOffer.slot
								|| offerCursor.getInt(psptIndex) != tOffer.pSpt
								|| offerCursor.getInt(adiIndex) != (tOffer.canHasADI ? 1 : 0)
								|| offerCursor.getString(imageURLIndex).equals(tOffer.imageUrl) == false
								|| offerCursor.getString(brandIndex).equals(tOffer.brand) == false
								|| offerCursor.getString(summaryIndex).equals(tOffer.summary) == false
								|| offerCursor.getString(l1textIndex).equals(tOffer.l1Text) == false
								|| offerCursor.getString(l2textIndex).equals(tOffer.l2Text) == false
								|| offerCursor.getString(l3textIndex).equals(tOffer.l3Text) == false
								|| offerCursor.getString(categorydescIndex).equals(tOffer.categoryDescription) == false
								|| offerCursor.getInt(cardEnabledIndex) != (tOffer.cardEnabled ? 1 : 0)
								|| offerCursor.getString(storesIndex).equals(tOffer.storeIDs) == false
								|| offerCursor.getString(stcDisclaimerIndex).equals(tOffer.stcDisclaimer) == false
								|| offerCursor.getString(upcQtyDescIndex).equals(tOffer.upcQtyDesc) == false
								|| offerCursor.getString(redemptionLimitTextIndex).equals(tOffer.redemptionLimitText) == false
								)
							{
								needsUpdate = true;
							}
							
							Integer sQty = null;
							if (offerCursor.isNull(upcPurchaseQtyIndex) == false)
							{
								sQty = offerCursor.getInt(upcPurchaseQtyIndex);
							}
							// A NULL stored quantity matches only a null incoming quantity.
							// Integer.equals(null) is false, so a stored value against a null
							// incoming value also counts as a change.
							storedNot = sQty == null;
							incomingNot = tOffer.upcPurchaseQty == null;
							if (storedNot == false)
							{
								notEqual = sQty.equals(tOffer.upcPurchaseQty) == false;
							}
							else
							{
								if (incomingNot == true) notEqual = false;
								else notEqual = true;
							}
							if (needsUpdate == true || notEqual == true)
							{
								needsUpdate = true;
							}
						}
						catch (Exception e)
						{
							needsUpdate = true;
						}
						
						if (needsUpdate)
						{
							// The stored row id lets the bulk update target the existing row.
							tOffer.rowId = rowId;
							updateList.add(tOffer);
						}
					}
				}
				offerCursor.close();
				
				GroceryIQUserDataBulkProvider bulkProvider = GroceryIQUserDataBulkProvider.getInstance(app);
				bulkProvider.bulkOfferUpdate(insertOfferMap.values(), updateList, deleteBuilder.toString());
			}
			else
			{
				offerList = new GroceryIQOfferList();
			}
		}
		
		return offerList;
	}
	
	/**
	 * Returns true only when the request got through and the status is OK. With no clipped offers,
	 * an empty id list is still sent.
	 */
	public boolean setOffers(String email, Activity activity)
	{
		boolean success = false;
		String ids = "";
		
		final String OFFER_PROJECTION [] = new String [] {
				OffersTableDef.QUALIFIED_OFFERID };

		final String OFFERS_SELECTION = OffersTableDef.QUALIFIED_CPN_STATE + " = ?";
		final String selectionArgs [] = new String [] { String.valueOf(GroceryIQOfferState.Clipped.state()) };
		Cursor offersCursor = activity.getContentResolver().query(OpOffersList.CONTENT_URI, OFFER_PROJECTION, OFFERS_SELECTION, selectionArgs, null);
		if (offersCursor.moveToFirst())
		{
			int offerIdColumn = offersCursor.getColumnIndex(OffersTableDef.QUALIFIED_OFFERID);
			String offerId;
		    do {
		    	offerId = offersCursor.getString(offerIdColumn);
		    	ids += offerId + ",";
		    } while (offersCursor.moveToNext());
		}
		offersCursor.close();
		// Drops the trailing comma, so "4,9," becomes "4,9".
		if (ids.length() > 0) ids = ids.substring(0, ids.length() - 1);
		
		GroceryIQSendOffersByEmailMessage.Request offerReq = new GroceryIQSendOffersByEmailMessage.Request();
		offerReq.setEmail(email);
		offerReq.setIds(ids);
		GroceryIQSendOffersByEmailMessage.Response offerResp = new GroceryIQSendOffersByEmailMessage.Response();
		
		boolean networkAvail = GroceryIQNetworkHandler.SendRequest(offerReq, offerResp);
		if (networkAvail == true)
		{
			HashMap<String, String> valueMap = offerResp.getResponseValues();
			String status = getMapValue(valueMap, "Status");
			if (status.equals("OK"))
			{
				success = true;
			}
		}
		
		return success;
	}
	
	public boolean getFeaturedPrograms(Application app)
	{
		boolean success = false;
		
		GroceryIQImageLoader il = GroceryIQImageLoader.getImageLoader(app);
		// Registered before any loadImage call so that no completion is missed. Each exit path
		// below must undo this, either directly or through update() once the last pending image
		// arrives.
		il.addObserver(this);
		// Cleared while the requests are being queued so that update() does not unregister when
		// the pending list is briefly empty; it is set back to true only after every image load
		// has been queued.
		mFeaturedProgramsQueueComplete = false;
		
		final String FEATURED_PROJECTION [] = new String [] {
				FeaturedProgramsTableDef.QUALIFIED_ROWID };
			
		// Every stored featured program is deleted before the request is sent, so a network
		// failure or a non-OK status leaves the table empty.
		Cursor featuredCursor = app.getContentResolver().query(OpFeaturedPrograms.CONTENT_URI, FEATURED_PROJECTION, null, null, null);
		
		if (featuredCursor.moveToFirst())
		{
			long rowid;
			Uri uri;
			int rowIdColumn = featuredCursor.getColumnIndex(OffersTableDef.QUALIFIED_ROWID);
		    do {
		    	rowid = featuredCursor.getLong(rowIdColumn);
		    	uri = ContentUris.withAppendedId(OpFeaturedPrograms.CONTENT_URI, rowid);
			    app.getContentResolver().delete(uri, null, null);
		    } while (featuredCursor.moveToNext());
		}
		featuredCursor.close();

		GroceryIQFeaturedProgramsMessage.Request programsReq = new GroceryIQFeaturedProgramsMessage.Request();		
		GroceryIQFeaturedProgramsMessage.Response programsResp = new GroceryIQFeaturedProgramsMessage.Response();
		
		boolean networkAvail = GroceryIQNetworkHandler.SendRequest(programsReq, programsResp);
  	  	if (networkAvail == false)
  	  	{
  	  		il.deleteObserver(this);
  	  	}
		else
		{
			// True whenever the server is reachable, even when the status is not OK.
			success = true;
			
			HashMap<String, String> valueMap = programsResp.getResponseValues();
			String status = getMapValue(valueMap, "Status");
			if (status.equals("OK"))
			{
				ArrayList<GroceryIQProgramEntity> entities = programsResp.getProgramEntities();
				GroceryIQProgramEntity entity;
				ContentValues entityValues;
				
				String ids;
				for (int i = 0; i < entities.size(); i++)
				{
					entity = entities.get(i);
					// Seconds since the epoch. The program must be strictly inside its start and
					// end window, have a category id of at least 0, and carry at least one coupon
					// id.
					long now = System.currentTimeMillis() / 1000;
					if (entity.categoryId > -1
						&& now > entity.startDate
						&& now < entity.endDate
						&& entity.couponIds.size() > 0)
					{
						entityValues = new ContentValues();
						
						entityValues.put(FeaturedProgramsTableDef.QUALIFIED_ROWID, entity.id);
						entityValues.put(FeaturedProgramsTableDef.QUALIFIED_CATEGORYID, entity.categoryId);
						entityValues.put(FeaturedProgramsTableDef.QUALIFIED_STARTDATE, entity.startDate);
						entityValues.put(FeaturedProgramsTableDef.QUALIFIED_ENDDATE, entity.endDate);
						ids = "";
						for (int j = 0; j < entity.couponIds.size(); j++)
						{
							ids += entity.couponIds.get(j) + ",";
						}
						if (ids.length() > 0) ids = ids.substring(0, ids.length() - 1); 
						entityValues.put(FeaturedProgramsTableDef.QUALIFIED_OFFERIDS, ids);
						
						// The row is not inserted here. update() inserts it once the image file
						// path is known, using entity.id as the row id.
						mLoadingImages.add(new ImageLoadObject(app, entityValues, entity.imgUrl));
						il.loadImage(entity.imgUrl, 990);
					}
				}
			}
			else
			{
				il.deleteObserver(this);
			}
			mFeaturedProgramsQueueComplete = true;
			// If no image load is pending, no update() will unregister, so it is done here.
			if (mLoadingImages.size() == 0)
			{
				il.deleteObserver(this);
			}
		}
		
		return success;
	}

	@Override
	public void update(Observable observable, Object data)
	{
		GroceryIQImageLoader.LoaderObserverParam p = (GroceryIQImageLoader.LoaderObserverParam)data;
		GroceryIQDigitalSolutionsWebService.ImageLoadObject obj;
		// The index only advances when nothing is removed, because remove shifts the next entry
		// into slot x; every pending entry with this URL is inserted, not just the first.
		for (int x = 0; x < mLoadingImages.size();)
		{
			obj = mLoadingImages.get(x);
			if (obj != null && p.getUrl().compareTo(obj.mURL) == 0)
			{
				obj = mLoadingImages.remove(x);
				obj.mValues.put(FeaturedProgramsTableDef.QUALIFIED_IMG, p.getFilePathAndName());
				obj.mApp.getContentResolver().insert(OpFeaturedPrograms.CONTENT_URI, obj.mValues);
			    // Unregisters only once every queued image has arrived and queueing has finished.
			    if (mLoadingImages.size() == 0 && mFeaturedProgramsQueueComplete == true)
				{
				    GroceryIQImageLoader il = GroceryIQImageLoader.getImageLoader(obj.mApp);
				    il.deleteObserver(this);
				}
			}
			else x++;
		}
	}
	
	/**
	 * Holds a featured-program row until its image has loaded.
	 */
	protected class ImageLoadObject
	{
		public ContentValues mValues;
		public String mURL;
		public Application mApp;
		
		ImageLoadObject(Application app, ContentValues val, String url)
		{
			mValues = val;
			mURL = url;
			mApp = app;
		}
	}
}
