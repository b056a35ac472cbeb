package com.obletix.mobile.couponing;

import com.obletix.mobile.networking.NetworkHandler;

import java.util.HashMap;

/**
 * Asks the print engine which offers are already loaded onto the user's savings cards.
 */
public class UserRestrictionsForCards {

	public static class Request extends NetworkHandler.SimpleRequest {
		@Override
		public String getOperationName() {
			return "UserRestrictionsForCards";
		}

		public void setUserId(String userId) {
			mValueMap.put("userId", userId);
		}

		public void setDeviceId(String deviceId) {
			mValueMap.put("deviceId", deviceId);
		}
	}

	public static class Response extends RecordListResponse {
		private UserRestrictionList mRestrictions = new UserRestrictionList();

		public UserRestrictionList getUserRestrictionsList() {
			return mRestrictions;
		}

		@Override
		protected void onRecord(HashMap<String, String> record) {
			UserRestrictionList.UserRestriction restriction = new UserRestrictionList.UserRestriction();
			restriction.offerId = (int) number(record, "offerId", 0);
			mRestrictions.add(restriction);
		}
	}
}
