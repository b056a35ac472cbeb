package com.obletix.GroceryIQ;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One store found by the store locator: name, address, phone, position and its distance from the
 * search point in metres. Passed to the store details screens as a Parcelable.
 */
public class Store implements Parcelable {
	public static final String PARCEL_KEY = "com.obletix.GroceryIQ.Store";

	public String Name;
	public String Address;
	public String City;
	public String State;
	public String Zip;
	public String Phone;
	public double Lat;
	public double Long;
	public int Distance;

	public Store() {
	}

	private Store(Parcel in) {
		Name = in.readString();
		Address = in.readString();
		City = in.readString();
		State = in.readString();
		Zip = in.readString();
		Phone = in.readString();
		Lat = in.readDouble();
		Long = in.readDouble();
		Distance = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(Name);
		dest.writeString(Address);
		dest.writeString(City);
		dest.writeString(State);
		dest.writeString(Zip);
		dest.writeString(Phone);
		dest.writeDouble(Lat);
		dest.writeDouble(Long);
		dest.writeInt(Distance);
	}

	public static final Parcelable.Creator<Store> CREATOR = new Parcelable.Creator<Store>() {
		public Store createFromParcel(Parcel in) {
			return new Store(in);
		}

		public Store[] newArray(int size) {
			return new Store[size];
		}
	};
}
