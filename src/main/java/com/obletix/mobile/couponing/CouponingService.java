package com.obletix.mobile.couponing;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.obletix.mobile.couponing.OffersProviderOperations.OpOffersList;
import com.obletix.mobile.couponing.OffersProviderTableDefs.OffersTableDef;
import com.obletix.mobile.networking.security.UserInfo;
import com.obletix.mobile.util.AppInfo;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Loads offers, featured programs and card restrictions from the web services into the offers
 * content provider, and removes stored offers.
 */
public class CouponingService {
	public static final String ACTION_FEATURED_PROGRAMS_COMPLETE = "com.obletix.mobile.couponing.CouponingService.featured_programs_complete";
	public static final String EXTRA_FEATURED_PROGRAM_IDS = "featured_program_ids";

	/**
	 * Returns null when the offers could not be loaded. The restrictions are applied only after a
	 * load; their own result does not change the return value.
	 */
	public static OfferList loadCouponsFromNetwork(Application app, String zipcode, Location geocodeDetail, String serialNumber, AppInfo appInfo) {

		OfferList result = DigitalSolutionsWebService.getTargetedOffersForLocation(geocodeDetail, zipcode, app, appInfo);

		if (result != null) {
			getAndApplyUserRestrictions(app, serialNumber, appInfo);
		}
		return result;
	}
	
	/**
	 * Returns null when the programs could not be fetched. Otherwise it broadcasts the programs'
	 * category ids, comma-separated, and returns the programs for the caller to store.
	 */
	public static ArrayList<ProgramEntity> loadFeaturedProgramsFromNetwork(Application app, AppInfo appInfo) {
		
		ArrayList<ProgramEntity> programs = DigitalSolutionsWebService.getFeaturedPrograms(app, appInfo);
		
		if (programs != null) {
			ArrayList<String> categoryIds = new ArrayList<String>();
			for (ProgramEntity program : programs) {
				categoryIds.add(String.valueOf(program.categoryId));
			}
			Intent broadcastIntent = new Intent(ACTION_FEATURED_PROGRAMS_COMPLETE);
			broadcastIntent.putExtra(EXTRA_FEATURED_PROGRAM_IDS, TextUtils.join(",", categoryIds));
			app.sendBroadcast(broadcastIntent);
		}
		
		return programs;
	}

	/**
	 * Returns false when no restriction list could be fetched, including when no user id is
	 * stored. Offers named by a restriction but not stored locally are passed over.
	 */
	public static boolean getAndApplyUserRestrictions(Context ctx, String serialNumber, AppInfo appInfo) {
		boolean ret = true;

		UserRestrictionList result = getUserRestrictionsForCards(ctx, serialNumber, appInfo);

		if (result == null) {
			ret = false;
		}
		else {
			// Mark every stored offer named by a restriction as being on the card
			for (int i = 0; i < result.getSize(); i++) {
				UserRestrictionList.UserRestriction restriction = result.getRestrictionAtIndex(i);

				String[] OFFER_PROJECTION = new String[] { OffersTableDef.QUALIFIED_ROWID };

				String OFFER_SELECTION = OffersTableDef.QUALIFIED_OFFERID + " = ?";
				String[] selectionArgs = { String.valueOf(restriction.offerId) };

				Cursor cursor = ctx.getContentResolver().query(OpOffersList.CONTENT_URI, OFFER_PROJECTION, OFFER_SELECTION,
						selectionArgs, null);

				// Only the first matching row is marked, so duplicate offer ids in the table leave
				// the rest unchanged.
				if (cursor.moveToFirst()) {
					ContentValues updateValues = new ContentValues();
					updateValues.put(OffersTableDef.QUALIFIED_SC_STATE, String.valueOf(Offer.OfferState.OnCard.state()));

					int rowidIndex = cursor.getColumnIndex(OffersTableDef.QUALIFIED_ROWID);
					long rowid = cursor.getLong(rowidIndex);

					Uri rowUri = ContentUris.withAppendedId(OpOffersList.CONTENT_URI, rowid);
					ctx.getContentResolver().update(rowUri, updateValues, null, null);
				}
				cursor.close();
			}
		}

		return ret;
	}

	private static UserRestrictionList getUserRestrictionsForCards(Context ctx, String serialNumber, AppInfo appInfo) {
		UserInfo userInfo = UserInfo.getInstance(ctx);
		String userName = null;
		byte[] res = userInfo.getUserId();
		UserRestrictionList result = null;
		// With no stored user id no request is sent, and the caller gets null.
		if (res == null) {
		}
		else {
			// The user id bytes are decoded with the platform default charset.
			userName = new String(res);

			PrintEngineWebService ws = new PrintEngineWebService();
			result = ws.getUserRestrictionsForCards(userName, serialNumber, appInfo);
		}

		return result;
	}

	/**
	 * Removes the expired offers, or every stored offer when expiredOnly is false, and returns
	 * them so the caller can drop their cached images.
	 */
	public static ArrayList<Offer> removeCoupons(Application app, boolean expiredOnly) {
		ArrayList<Offer> removed = new ArrayList<Offer>();
		Calendar currDate = Calendar.getInstance();

		String[] OFFER_PROJECTION = new String[] { OffersTableDef.QUALIFIED_ROWID, OffersTableDef.QUALIFIED_OFFERID, OffersTableDef.QUALIFIED_IMAGEURL };

		String OFFER_SELECTION = null;
		String[] selectionArgs = null;

		if (expiredOnly) {
			OFFER_SELECTION = OffersTableDef.QUALIFIED_EXPIRATIONDATE + " < ?";
			// Expiration dates are compared as epoch milliseconds against now. A row expiring
			// exactly now is kept.
			selectionArgs = new String[] { String.valueOf(currDate.getTime().getTime()) };
		}

		Cursor cursor = app.getContentResolver().query(OpOffersList.CONTENT_URI, OFFER_PROJECTION, OFFER_SELECTION, selectionArgs, null);

		if (cursor.moveToFirst()) {
			int rowidIndex = cursor.getColumnIndex(OffersTableDef.QUALIFIED_ROWID);
			int offeridIndex = cursor.getColumnIndex(OffersTableDef.QUALIFIED_OFFERID);
			int imageUrlIndex = cursor.getColumnIndex(OffersTableDef.QUALIFIED_IMAGEURL);

			do {
				Offer offer = new Offer();
				offer.rowId = cursor.getInt(rowidIndex);
				offer.offerId = cursor.getInt(offeridIndex);
				offer.imageUrl = cursor.getString(imageUrlIndex);

				Uri rowUri = ContentUris.withAppendedId(OpOffersList.CONTENT_URI, offer.rowId);
				app.getContentResolver().delete(rowUri, null, null);
				removed.add(offer);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return removed;
	}
}
