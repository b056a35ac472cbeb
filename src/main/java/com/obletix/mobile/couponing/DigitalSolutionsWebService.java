package com.obletix.mobile.couponing;

import android.app.Application;
import android.content.ContentUris;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import com.obletix.mobile.couponing.Offer.OfferType;
import com.obletix.mobile.couponing.OffersProviderOperations.OpFeaturedPrograms;
import com.obletix.mobile.couponing.OffersProviderOperations.OpOffersList;
import com.obletix.mobile.couponing.OffersProviderTableDefs.FeaturedProgramsTableDef;
import com.obletix.mobile.couponing.OffersProviderTableDefs.OffersTableDef;
import com.obletix.mobile.networking.NetworkHandler;
import com.obletix.mobile.util.AppInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Loads the targeted offers into the offers provider. The new, updated and deleted offers of the
 * last load stay available (getNewOffers, getUpdatedOffers, getDeletedOffers) until clear().
 */
public class DigitalSolutionsWebService {
		
	private static final String TAG = "giq_solutionswebservice";
	
	private static Collection<Offer> sNewOffers = null;
	private static ArrayList<Offer> sUpdatedOffers = null;
	private static String sDeletedOffers = null;
		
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
	
	/**
	 * The offers stored by the last load, with the row ids they were given.
	 */
	public static Collection<Offer> getNewOffers()
	{
		return sNewOffers;
	}
	
	/**
	 * The stored offers the last load changed, with their row and search ids.
	 */
	public static ArrayList<Offer> getUpdatedOffers()
	{
		return sUpdatedOffers;
	}
	
	/**
	 * The offer ids (not row ids) the last load removed, e.g. "12, 34"; "" when none.
	 */
	public static String getDeletedOffers()
	{
		return sDeletedOffers;
	}
	
	public static void clear()
	{
		sNewOffers = null;
		sUpdatedOffers = null;
		sDeletedOffers = null;
	}
	
	public static OfferList getTargetedOffersForLocation(
			Location location,
			String zipcode,
			Application app,
			AppInfo appInfo)
	{
		OfferList offerList = null;
		
		TargetedOffersMessage.Request targetedReq = new TargetedOffersMessage.Request();
		if (location == null) targetedReq.setLocation("", "");
		else targetedReq.setLocation(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
		
		// The zipcode is only sent when there is no location. With a location, or with a null or
		// empty zipcode, "99999" is sent.
		String localZC = "99999";
		if (location == null && zipcode != null && zipcode.length() > 0) localZC = zipcode;
		targetedReq.setZipcode(localZC);
		
		TargetedOffersMessage.Response targetedResp = new TargetedOffersMessage.Response();
		// On network failure this returns null. A non-OK status returns an empty list and leaves
		// the stored offers unchanged.
		boolean networkAvail = NetworkHandler.SendRequest(targetedReq, targetedResp, appInfo);
		if (networkAvail == true)
		{
			HashMap<String, String> valueMap = targetedResp.getResponseValues();
			String status = getMapValue(valueMap, "Status");
			if (status.equals("OK"))
			{
				offerList = new OfferList();
				OfferList respOfferList = targetedResp.offerList;
				
				TreeMap<Integer, Offer> insertOfferMap = new TreeMap<Integer, Offer>();
				for (Offer tOffer : respOfferList.offers)
				{
					// Keyed by offerId, so if the response repeats an id, only the last copy is
					// inserted or updated, although every copy still goes into the list below.
					insertOfferMap.put(tOffer.offerId, tOffer);
					if (tOffer.type == OfferType.Standard
							|| tOffer.type == OfferType.Local
							|| tOffer.type == OfferType.StandardAndLoyaltyCard)
					{
						offerList.offers.add(tOffer);
					}
				}
				
				String OFFER_PROJECTION [] = new String [] {
					OffersTableDef.QUALIFIED_ROWID,
					OffersTableDef.QUALIFIED_OFFERID,
					OffersTableDef.QUALIFIED_IMAGEURL,
					OffersTableDef.QUALIFIED_VALUE,
					OffersTableDef.QUALIFIED_TYPE,
					OffersTableDef.QUALIFIED_BRAND,
					OffersTableDef.QUALIFIED_BURST,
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
					OffersTableDef.QUALIFIED_STORES,
					OffersTableDef.QUALIFIED_STC_DICLAIMER,
					OffersTableDef.QUALIFIED_UPC_PURCHASE_QTY,
					OffersTableDef.QUALIFIED_UPC_QTY_DESC, 
					OffersTableDef.QUALIFIED_REDEMPTION_LIMIT_TEXT,
					OffersTableDef.QUALIFIED_SEARCHID
				};
				
				Cursor offerCursor = app.getContentResolver().query(OpOffersList.CONTENT_URI, OFFER_PROJECTION, null, null, null); 
				
				int rowidIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_ROWID);
				int offeridIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_OFFERID);
				int imageURLIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_IMAGEURL);
				int valueIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_VALUE);
				int typeIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_TYPE);
				int brandIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_BRAND);
				int burstIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_BURST);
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
				int storesIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_STORES);
				int stcDisclaimerIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_STC_DICLAIMER);
				int upcPurchaseQtyIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_UPC_PURCHASE_QTY);
				int upcQtyDescIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_UPC_QTY_DESC);
				int redemptionLimitTextIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_REDEMPTION_LIMIT_TEXT);
				int searchIdIndex = offerCursor.getColumnIndex(OffersTableDef.QUALIFIED_SEARCHID);
				
				Offer tOffer;
				int rowId;
				int offerId;
				StringBuilder deleteBuilder = new StringBuilder();
				StringBuilder deletedOfferIds = new StringBuilder();
				
				ArrayList<Offer> updateList = new ArrayList<Offer>();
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
						if (deletedOfferIds.length() > 0) deletedOfferIds.append(", ");
						deletedOfferIds.append(offerId);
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
								|| offerCursor.getString(burstIndex).equals(tOffer.burst) == false
								|| offerCursor.getString(summaryIndex).equals(tOffer.summary) == false
								|| offerCursor.getString(l1textIndex).equals(tOffer.l1Text) == false
								|| offerCursor.getString(l2textIndex).equals(tOffer.l2Text) == false
								|| offerCursor.getString(l3textIndex).equals(tOffer.l3Text) == false
								|| offerCursor.getString(categorydescIndex).equals(tOffer.categoryDescription) == false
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
							// The stored row id lets the bulk update target the existing row, and
							// the search id lets the search index entry be updated too.
							tOffer.rowId = rowId;
							if (offerCursor.isNull(searchIdIndex) == false)
							{
								tOffer.searchId = offerCursor.getLong(searchIdIndex);
							}
							updateList.add(tOffer);
						}
					}
				}
				offerCursor.close();
				
				// The inserts get their new row ids here.
				OffersProvider.bulkOfferUpdate(insertOfferMap.values(), updateList, deleteBuilder.toString());
				sNewOffers = insertOfferMap.values();
				sUpdatedOffers = updateList;
				sDeletedOffers = deletedOfferIds.toString();
			}
			else
			{
				offerList = new OfferList();
			}
		}
		
		return offerList;
	}
	
	/**
	 * Returns null when the server cannot be reached; otherwise the programs it sent (none when
	 * the status is not OK).
	 */
	public static ArrayList<ProgramEntity> getFeaturedPrograms(Application app, AppInfo appInfo)
	{
		ArrayList<ProgramEntity> programs = null;
		
		final String FEATURED_PROJECTION [] = new String [] {
				FeaturedProgramsTableDef.QUALIFIED_ROWID };
			
		// Every stored featured program is deleted before the request is sent, so a network
		// failure or a non-OK status leaves the table empty.
		Cursor featuredCursor = app.getContentResolver().query(OpFeaturedPrograms.CONTENT_URI, FEATURED_PROJECTION, null, null, null);
		
		if (featuredCursor.moveToFirst())
		{
			long rowid;
			Uri uri;
			int rowIdColumn = featuredCursor.getColumnIndex(FeaturedProgramsTableDef.QUALIFIED_ROWID);
		    do {
		    	rowid = featuredCursor.getLong(rowIdColumn);
		    	uri = ContentUris.withAppendedId(OpFeaturedPrograms.CONTENT_URI, rowid);
			    app.getContentResolver().delete(uri, null, null);
		    } while (featuredCursor.moveToNext());
		}
		featuredCursor.close();

		FeaturedProgramsMessage.Request programsReq = new FeaturedProgramsMessage.Request();		
		FeaturedProgramsMessage.Response programsResp = new FeaturedProgramsMessage.Response();
		
		boolean networkAvail = NetworkHandler.SendRequest(programsReq, programsResp, appInfo);
		if (networkAvail == true)
		{
			programs = new ArrayList<ProgramEntity>();
			
			HashMap<String, String> valueMap = programsResp.getResponseValues();
			String status = getMapValue(valueMap, "Status");
			if (status.equals("OK"))
			{
				programs = programsResp.getProgramEntities();
			}
		}
		
		return programs;
	}
}
