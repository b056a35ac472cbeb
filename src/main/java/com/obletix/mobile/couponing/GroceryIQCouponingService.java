package com.obletix.mobile.couponing;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import com.obletix.mobile.networking.GroceryIQNetworkHandler;
import com.obletix.mobile.networking.security.GroceryIQUserInfo;
import com.obletix.mobile.userdata.GroceryIQOffer;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Loads offers and card restrictions from the web services into the offers content provider, and
 * removes stored offers along with their cached images.
 */
public class GroceryIQCouponingService {
	public static final String ACTION_REFRESH_CART_LIST = "com.obletix.GroceryIQ.GroceryIQCartList.REFRESH";

	public static boolean loadCouponsFromNetwork(Application app, String zipcode, Location geocodeDetail, String serialNumber) {

		GroceryIQDigitalSolutionsWebService ws = new GroceryIQDigitalSolutionsWebService();

		boolean ret = true;

		GroceryIQOfferList offers = new GroceryIQOfferList();
		GroceryIQOfferList localOffers = new GroceryIQOfferList();

		GroceryIQOfferList result = ws.getTargetedOffersForLocation(geocodeDetail, zipcode, app);

		if (result == null) {
			ret = false;
		}
		else
		{
			if (result != null && result.offers != null) {
				GroceryIQImageLoader imageLoader = GroceryIQImageLoader.getImageLoader(app);

				for (int i = 0; i < result.offers.size(); i++) {
					GroceryIQOffer currentOffer = result.getOfferAtIndex(i);

					// Standard and loyalty-card offers are collected apart from Local ones, and
					// each gets its image loaded. Any other offer type is skipped and gets no
					// image.
					if (currentOffer.type == GroceryIQOffer.GroceryIQOfferType.Standard || currentOffer.type == GroceryIQOffer.GroceryIQOfferType.StandardAndLoyaltyCard) {
						offers.offers.add(currentOffer);
						imageLoader.loadImage(currentOffer.imageUrl, 960);
					}
					else if (currentOffer.type == GroceryIQOffer.GroceryIQOfferType.Local) {
						localOffers.offers.add(currentOffer);
						imageLoader.loadImage(currentOffer.imageUrl, 970);
					}
				}

				GroceryIQOfferList loyaltyCardOfferList = ws.mLoyaltyCardOfferList;
				// Runs only when the offer fetch returned a list. Its own result does not change
				// the return value, which reflects only the offer fetch.
				getAndApplyUserRestrictions(app, serialNumber);
			}
		}
		return ret;
	}
	
	public static boolean loadFeaturedProgramsFromNetwork(Application app) {
		
		GroceryIQDigitalSolutionsWebService ws = new GroceryIQDigitalSolutionsWebService();
		
		boolean ret = true;
		
		if(ws.getFeaturedPrograms(app)) {
			// The cart list is told to refresh only when the featured programs were fetched.
			Intent broadcastIntent = new Intent(ACTION_REFRESH_CART_LIST);
			app.sendBroadcast(broadcastIntent);
		}
		else {
			ret = false;
		}
		
		return ret;
		
	}

	/**
	 * Returns false when no restriction list could be fetched, including when no user id is
	 * stored. Offers named by a restriction but not stored locally are passed over.
	 */
	public static boolean getAndApplyUserRestrictions(Context ctx, String serialNumber) {
		boolean ret = true;

		GroceryIQUserRestrictionList result = getUserRestrictionsForCards(ctx, serialNumber);

		if (result == null) {
			ret = false;
		}
		else {
			// Mark every stored offer named by a restriction as being on the card
			for (int i = 0; i < result.getSize(); i++) {
				GroceryIQUserRestriction restriction = result.getRestrictionAtIndex(i);

				String[] OFFER_PROJECTION = new String[] { GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_ROWID };

				String OFFER_SELECTION = GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_OFFERID + " = ?";
				String[] selectionArgs = { String.valueOf(restriction.offerId) };

				Cursor cursor = ctx.getContentResolver().query(GroceryIQUserDataOperations.OpOffersList.CONTENT_URI, OFFER_PROJECTION, OFFER_SELECTION,
						selectionArgs, null);

				// Only the first matching row is marked, so duplicate offer ids in the table leave
				// the rest unchanged.
				if (cursor.moveToFirst()) {
					ContentValues updateValues = new ContentValues();
					updateValues.put(GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_SC_STATE, String.valueOf(GroceryIQOffer.GroceryIQOfferState.OnCard.state()));

					int rowidIndex = cursor.getColumnIndex(GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_ROWID);
					long rowid = cursor.getLong(rowidIndex);

					Uri rowUri = ContentUris.withAppendedId(GroceryIQUserDataOperations.OpOffersList.CONTENT_URI, rowid);
					ctx.getContentResolver().update(rowUri, updateValues, null, null);
				}
				cursor.close();
			}
		}

		return ret;
	}

	private static GroceryIQUserRestrictionList getUserRestrictionsForCards(Context ctx, String serialNumber) {
		GroceryIQUserInfo userInfo = GroceryIQUserInfo.getInstance(ctx);
		String userName = null;
		byte[] res = userInfo.getUserId();
		GroceryIQUserRestrictionList result = null;
		// With no stored user id no request is sent, and the caller gets null.
		if (res == null) {
		}
		else {
			// The user id bytes are decoded with the platform default charset.
			userName = new String(res);

			GroceryIQPrintEngineWebService ws = new GroceryIQPrintEngineWebService();
			result = ws.getUserRestrictionsForCards(userName, serialNumber);
		}

		return result;
	}
	
	private static GroceryIQUserRestrictionList getUserRestrictions(Application app, String serialNumber) {
        GroceryIQUserInfo userInfo = GroceryIQUserInfo.getInstance(app);
        String userName = null;
        byte[] res = userInfo.getUserId();
        GroceryIQUserRestrictionList result = null;

		if(res == null) {
		}
		else
		{
    		userName = new String(res);
    		
    		GroceryIQPrintEngineWebService ws = new GroceryIQPrintEngineWebService();
    		result = ws.getUserRestrictions(userName, serialNumber);
		}
		
		return result;
		
	}
	
	private static String getMapValue(HashMap<String, String> map, String key) {
		String value = map.get(key);

		// An absent key becomes "", so the Status comparison below cannot hit a null.
		if (value == null) {
			value = "";
		}

		return value;
	}

	private static Location getGeoCodeDetail(String zipcode) {
		Location geocodeDetail = null;

		// A null or empty zipcode returns null without any network request.
		if (zipcode != null && !zipcode.equals("")) {
			GroceryIQGeoCodeDetailMessage.Request req = new GroceryIQGeoCodeDetailMessage.Request();

			req.setZipcode(zipcode);

			GroceryIQGeoCodeDetailMessage.Response getCodeResp = new GroceryIQGeoCodeDetailMessage.Response();

			boolean result = GroceryIQNetworkHandler.SendRequest(req, getCodeResp);
			if (result && getMapValue(getCodeResp.getResponseValues(), "Status").equals("OK")) {
				geocodeDetail = new Location("local");
				geocodeDetail.setLatitude(getCodeResp.mLatitude);
				geocodeDetail.setLongitude(getCodeResp.mLongitude);
			}
		}
		return geocodeDetail;
	}

	/**
	 * When expiredOnly is false the selection stays null, so every stored offer is removed.
	 */
	public static void removeCoupons(Application app, boolean expiredOnly) {
		Calendar currDate = Calendar.getInstance();

		String[] OFFER_PROJECTION = new String[] { GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_ROWID, GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_IMAGEURL };

		String OFFER_SELECTION = null;
		String[] selectionArgs = null;

		if (expiredOnly) {
			OFFER_SELECTION = GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_EXPIRATIONDATE + " < ?";
			// Expiration dates are compared as epoch milliseconds against now. A row expiring
			// exactly now is kept.
			selectionArgs = new String[] { String.valueOf(currDate.getTime().getTime()) };
		}

		Cursor cursor = app.getContentResolver().query(GroceryIQUserDataOperations.OpOffersList.CONTENT_URI, OFFER_PROJECTION, OFFER_SELECTION, selectionArgs, null);

		if (cursor.moveToFirst()) {
			int rowidIndex = cursor.getColumnIndex(GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_ROWID);
			int imageUrlIndex = cursor.getColumnIndex(GroceryIQUserDataTableDefs.OffersTableDef.QUALIFIED_IMAGEURL);

			do {
				long rowid = cursor.getLong(rowidIndex);
				String urlString = cursor.getString(imageUrlIndex);

				// The cached image path comes from the row's URL, so the file is deleted before
				// the row that records it.
				String filePathAndName = GroceryIQImageLoader.getCachedFileNameFromUrl(urlString);

				File file = new File(filePathAndName);
				if (file.exists()) {
					file.delete();
				}

				Uri rowUri = ContentUris.withAppendedId(GroceryIQUserDataOperations.OpOffersList.CONTENT_URI, rowid);
				app.getContentResolver().delete(rowUri, null, null);
			} while (cursor.moveToNext());
		}
		cursor.close();

	}
}
