/*
 * Collects the restricted offer ids in the order the response parser adds them; add is
 * package-private, so only couponing code fills the list.
 */
package com.obletix.mobile.couponing;

import java.util.ArrayList;

/**
 * The offers the print engine restricts for a user.
 */
public class UserRestrictionList {

	public static class UserRestriction {
		public int offerId;
	}

	private ArrayList<UserRestriction> mRestrictions = new ArrayList<UserRestriction>();

	void add(UserRestriction restriction) {
		mRestrictions.add(restriction);
	}

	public int getSize() {
		return mRestrictions.size();
	}

	public UserRestriction getRestrictionAtIndex(int index) {
		return mRestrictions.get(index);
	}
}
