package com.obletix.mobile.couponing;

import android.text.TextUtils;

import com.obletix.mobile.networking.NetworkHandler;

import java.util.ArrayList;

/**
 * Asks the clip server to load offers onto the user's savings cards.
 */
public class AddOffersToCardsMessage {

	public static class Request extends NetworkHandler.SimpleRequest {
		@Override
		public String getOperationName() {
			return "AddOffersToCards";
		}

		/**
		 * The offer ids are sent as one comma-separated value, e.g. "4,9".
		 */
		public void setCouponList(ArrayList<String> offerIds) {
			mValueMap.put("couponList", TextUtils.join(",", offerIds));
		}

		public void setUserId(byte[] userId) {
			mValueMap.put("userId", new String(userId));
		}

		public void setDeviceId(String deviceId) {
			mValueMap.put("deviceId", deviceId);
		}

		public void setOSName(String osName) {
			mValueMap.put("osName", osName);
		}
	}

	public static class Response extends NetworkHandler.SimpleResponse {
	}
}
