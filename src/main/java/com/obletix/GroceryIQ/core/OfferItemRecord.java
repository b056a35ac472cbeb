package com.obletix.GroceryIQ.core;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.couponing.Coupon;
import com.obletix.mobile.couponing.Offer.OfferState;
import com.obletix.mobile.couponing.Offer.OfferType;
import com.obletix.mobile.couponing.OffersProviderOperations;
import com.obletix.mobile.couponing.OffersProviderOperations.OpOffersList;
import com.obletix.mobile.couponing.OffersProviderTableDefs.OffersTableDef;
import com.obletix.mobile.userdata.UserDataOperations.OpCurrentListItemSearch;

/**
 * OfferItemRecord class represents an item from the OpOffersList table that has been loaded from the local offers
 * provider database.
 * 
 */
public class OfferItemRecord extends FTSItemRecord
{
	/**
	 * Each record reads its columns by name, not by position, so any cursor given to
	 * initFromCursor must contain every column listed here. The index numbers beside each entry
	 * are for reference only.
	 */
	public static final String[] PROJECTION = new String[] {
		OffersTableDef.QUALIFIED_ROWID,							// 0
		OffersTableDef.QUALIFIED_OFFERID,						// 1
		OffersTableDef.QUALIFIED_VALUE,							// 2
		OffersTableDef.QUALIFIED_TYPE,							// 3
		OffersTableDef.QUALIFIED_BRAND,							// 4
		OffersTableDef.QUALIFIED_BURST,							// 5
		OffersTableDef.QUALIFIED_SUMMARY,						// 6
		OffersTableDef.QUALIFIED_L1TEXT,						// 7
		OffersTableDef.QUALIFIED_L2TEXT,						// 8
		OffersTableDef.QUALIFIED_CATEGORYID,					// 9
		OffersTableDef.QUALIFIED_CATEGORYDESC,					// 10
		OffersTableDef.QUALIFIED_IMAGEURL,						// 11
		OffersTableDef.QUALIFIED_CPN_STATE,						// 12
		OffersTableDef.QUALIFIED_SC_STATE,						// 13
		OffersTableDef.QUALIFIED_EXPIRATIONDATE,				// 14
		OffersTableDef.QUALIFIED_ACTIVEDATE,					// 15
		OffersTableDef.QUALIFIED_SLOT,							// 16
		OffersTableDef.QUALIFIED_REDEMPTION_LIMIT_TEXT,			// 17
		OffersTableDef.QUALIFIED_STC_DICLAIMER					// 18
	};

	/** Member variables */
	private boolean mIsValid;
	private Context mContext;
	private long mRowId;
	private String mCategoryDescription;
	private String mL1Text;			// first line offer field
	private String mL2Text;			// second line offer field
	private String mBurst;
	private String mSummary;
	private int mValue;
	private String mOfferId;
	private int mOfferType;			// stores type of entry coupon or deal
	private String mImageUrl;		// url of the coupon image
	private int mCpnState;			// Current state of coupon
	private int mSCState;			// State of smartcoupon for this user.
	private long mActiveDate;		// Activation date
	private long mExpirationDate;	// expiration date of coupon
	private long mSlot;				// slot number of the offer
	private String mRedemptionLimitText;	// Holds text such as 1 per customer for the offer.
	private String mSTCDisclaimer;	// Smart coupon disclaimer

	/**
	 * Constructor
	 */
	public OfferItemRecord(long offerId, Context context)
	{
		// The offer id is set before the query because it is the selection argument. If no row
		// matches, the record keeps only this id and the context, and isValid() stays false.
		mOfferId = String.valueOf(offerId);
		mIsValid = false;
		mContext = context;

		Cursor cursor = context.getContentResolver().query(OpOffersList.CONTENT_URI, PROJECTION,
															OffersTableDef.QUALIFIED_OFFERID + " =? ",
															new String[]{ mOfferId }, null);
		// Only the first matching row is used.
		if(cursor.moveToFirst())
		{
			initFromCursor(cursor);
		}

		// The cursor is closed whether or not a row was found.
		cursor.close();
	}
	
	/**
	 * Constructor 
	 */
	public OfferItemRecord(Cursor the_cursor, Context the_context)
	{
		// The cursor must already be positioned on a row, because this constructor never moves it.
		mIsValid = false;
		mContext = the_context;
		initFromCursor(the_cursor);
		
		// copy local data to base class fields
		mDescription = mSummary + " " + (TextUtils.isEmpty(mL2Text) ? mL1Text : mL2Text);
		mType = 1;
		mUpc = "";
		mListItemId = -1L;	// item does not refer to a list item.
	}
	
	/**
	 * Overwrites every database-backed field from the cursor's current row, including mOfferId,
	 * with the stored value.
	 */
	protected void initFromCursor(Cursor cursor)
	{
		mRowId = cursor.getLong(cursor.getColumnIndex(OffersTableDef.QUALIFIED_ROWID));
		mBrand = cursor.getString(cursor.getColumnIndex(OffersTableDef.QUALIFIED_BRAND));
		mL1Text = cursor.getString(cursor.getColumnIndex(OffersTableDef.QUALIFIED_L1TEXT));
		mL2Text = cursor.getString(cursor.getColumnIndex(OffersTableDef.QUALIFIED_L2TEXT));
		mCategoryId = cursor.getLong(cursor.getColumnIndex(OffersTableDef.QUALIFIED_CATEGORYID));
		mCategoryDescription = cursor.getString(cursor.getColumnIndex(OffersTableDef.QUALIFIED_CATEGORYDESC));
		mSummary = cursor.getString(cursor.getColumnIndex(OffersTableDef.QUALIFIED_SUMMARY));
		mBurst = cursor.getString(cursor.getColumnIndex(OffersTableDef.QUALIFIED_BURST));
		mValue = cursor.getInt(cursor.getColumnIndex(OffersTableDef.QUALIFIED_VALUE));
		mOfferId = cursor.getString(cursor.getColumnIndex(OffersTableDef.QUALIFIED_OFFERID));
		mOfferType = cursor.getInt(cursor.getColumnIndex(OffersTableDef.QUALIFIED_TYPE));
		mImageUrl = cursor.getString(cursor.getColumnIndex(OffersTableDef.QUALIFIED_IMAGEURL));
		mCpnState = cursor.getInt(cursor.getColumnIndex(OffersTableDef.QUALIFIED_CPN_STATE));
		mSCState = cursor.getInt(cursor.getColumnIndex(OffersTableDef.QUALIFIED_SC_STATE));
		mActiveDate = cursor.getLong(cursor.getColumnIndex(OffersTableDef.QUALIFIED_ACTIVEDATE));
		mExpirationDate = cursor.getLong(cursor.getColumnIndex(OffersTableDef.QUALIFIED_EXPIRATIONDATE));
		mSlot = cursor.getLong(cursor.getColumnIndex(OffersTableDef.QUALIFIED_SLOT));
		mRedemptionLimitText = cursor.getString(cursor.getColumnIndex(OffersTableDef.QUALIFIED_REDEMPTION_LIMIT_TEXT));
		mSTCDisclaimer = cursor.getString(cursor.getColumnIndex(OffersTableDef.QUALIFIED_STC_DICLAIMER));

		// The record is marked valid only after every column has been read.
		mIsValid = true;
	}
	
	/**
	 * update all the current values from the database
	 */
	public void refresh()
	{
		// The re-query uses the row id, not the offer id, so it finds the same database row that
		// was first loaded.
		final Uri offerUri = ContentUris.withAppendedId(OffersProviderOperations.OpOffersList.CONTENT_URI, mRowId);				
		Cursor cursor = mContext.getContentResolver().query(offerUri, PROJECTION, null, null, null);
		if(cursor.moveToFirst())
		{
			initFromCursor(cursor);
		}
		else
		{
			// If the row is gone, the old field values stay but the record reports itself invalid.
			mIsValid = false;
		}
		
		cursor.close();
	}

	/**
	 * Constructor which takes Parcel data and constructs object data from within.
	 */
	public OfferItemRecord(Parcel in)
	{
		// Fields must be read in exactly the order writeToParcel writes them, after the base class
		// has read its part. mIsValid and mContext are not carried, so an unparceled record
		// reports isValid() false and holds no context for refresh().
		super(in);

		mRowId = in.readLong();
		mCategoryDescription = in.readString();
		mBrand = in.readString();
		mL1Text = in.readString();
		mL2Text = in.readString();
		mSummary = in.readString();
		mBurst = in.readString();
		mValue = in.readInt();
		mOfferId = in.readString();
		mOfferType = in.readInt();
		mImageUrl = in.readString();
		mCpnState = in.readInt();
		mSCState = in.readInt();
		mActiveDate = in.readLong();
		mExpirationDate = in.readLong();
		mSlot = in.readLong();
		mRedemptionLimitText = in.readString();
		mSTCDisclaimer = in.readString();
	}

	/**
	 * Write object data into Parcel structure.  Refer variables names
	 * in constructor for reference when writing and reading parcelable data.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The base class writes first, matching the order the Parcel constructor reads.
		super.writeToParcel(dest, flags);

		dest.writeLong(mRowId);
		dest.writeString(mCategoryDescription);
		dest.writeString(mBrand);
		dest.writeString(mL1Text);
		dest.writeString(mL2Text);
		dest.writeString(mSummary);
		dest.writeString(mBurst);
		dest.writeInt(mValue);
		dest.writeString(mOfferId);
		dest.writeInt(mOfferType);
		dest.writeString(mImageUrl);
		dest.writeInt(mCpnState);
		dest.writeInt(mSCState);
		dest.writeLong(mActiveDate);
		dest.writeLong(mExpirationDate);
		dest.writeLong(mSlot);
		dest.writeString(mRedemptionLimitText);
		dest.writeString(mSTCDisclaimer);
	}

	/**
	 * The brand doubles as the display name.
	 */
	@Override
	public String getName()
	{
		return mBrand;
	}

	@Override
	public String getBrand()
	{
		return mBrand;
	}
	
	/**
	 *  Returns the mCategoryDescription member item
	 */
	public String getCategoryDescription()
	{
		return mCategoryDescription;
	}


	/**
	 * Return the mImageUrl member item
	 */
	public String getImageUrl()
	{
		return mImageUrl;
	}
	
	/**
	 * Return the mCpnState member item
	 */
	public int getCpnState()
	{
		return mCpnState;
	}
	
	/**
	 * Return the mSCState member item
	 */
	public int getSCState()
	{
		return mSCState;
	}

	/**
	 * Return the mValue member item
	 */
	public int getValue()
	{
		return mValue;
	}

	/**
	 * Return the mL1Text member item
	 */
	public String getL1Text()
	{
		return mL1Text;
	}

	/**
	 * Return the mL2Text member item
	 */
	public String getL2Text()
	{
		return mL2Text;
	}

	/**
	 * Return the mBurst member item
	 */
	public String getBurst()
	{
		return mBurst;
	}

	/**
	 * Return the mSummary member item
	 */
	public String getSummary()
	{
		return mSummary;
	}
	
	/**
	 * Return the offerId member item
	 */
	public String getOfferId()
	{
		return mOfferId;	
	}
	
	/**
	 * Return the row id of this offer
	 */
	public long getOfferRowId()
	{
		return mRowId;	
	}
	
	/**
	 * Return the offerType member item 
	 */
	public int getOfferType()
	{
		return mOfferType;
	}


	/**
	 * Return the activeDate member item 
	 */
	public long getActiveDate()
	{
		return mActiveDate;
	}

	/**
	 * Return the expirationDate member item 
	 */
	public long getExpirationDate()
	{
		return mExpirationDate;
	}
	
	/**
	 * Return the slot member item 
	 */
	public long getSlot()
	{
		return mSlot;
	}
	
	/**
	 * Return the redemption limit for this offer
	 */
	public String getRedemptionLimitText()
	{
		return mRedemptionLimitText;
	}
	
	/**
	 * Return the smartcoupon disclaimer
	 */
	public String getSTCDisclaimer()
	{
		return mSTCDisclaimer;
	}

	/**
	 * Returns the mIsValid member item
	 */
	public boolean isValid()
	{
		return mIsValid;
	}
	
	/**
	 * Returns true if this is an offer type of coupon
	 */
	public boolean isPrintOffer()
	{
		return (mOfferType == OfferType.Standard.type() || mOfferType == OfferType.StandardAndLoyaltyCard.type());
	}
	
	/**
	 * Clips this offer and returns a list item search Uri with no list item id.
	 */
	@Override
	public Uri addToItemList(Uri uri, long storeId, Context context, GroceryIQApp app)
	{
		Uri resultUri;
		// Long.valueOf throws NumberFormatException if the offer id is not numeric.
		Coupon appCoupon = new Coupon(mRowId, Long.valueOf(mOfferId), context);
		appCoupon.clip();
		// The local state is set to Clipped without reloading from the database.
		mCpnState = OfferState.Clipped.ordinal();
		// Row id -1 marks the result as referring to no list item.
		resultUri = ContentUris.withAppendedId(OpCurrentListItemSearch.CONTENT_URI, -1);	// no list id for this item
		return resultUri;
	}
	
	/**
	 * Matching offer id's is what we are interested in here.
	 */
	@Override
	public boolean equals(Object inData)
	{
		boolean is_equal;
		
		// instanceof is false for null, so equals(null) returns false.
		if(!(inData instanceof OfferItemRecord))
		{
			is_equal = false;
		}
		else
		{
			OfferItemRecord other_offer_data = (OfferItemRecord)inData;
			// Two records are equal whenever their offer ids match, even if other fields differ.
			is_equal = (getOfferId().equals(other_offer_data.getOfferId()));
		}
		
		return is_equal;
	}

	/**
	 * Hash code follows equals and depends only on the offer id.
	 */
	@Override
	public int hashCode()
	{
		return (mOfferId == null) ? 0 : mOfferId.hashCode();
	}

	/**
	 * Parcelable requires this CREATOR field to rebuild records from a Parcel.
	 */
	public static final Parcelable.Creator<OfferItemRecord> CREATOR
			= new Parcelable.Creator<OfferItemRecord>()
	{
		@Override
		public OfferItemRecord createFromParcel(Parcel in)
		{
			return new OfferItemRecord(in);
		}

		@Override
		public OfferItemRecord[] newArray(int size)
		{
			return new OfferItemRecord[size];
		}
	};

}
