package com.obletix.mobile.couponing;

import com.obletix.mobile.networking.NetworkHandler;

/**
 * Asks the coupon server to mail the given offers to an e-mail address.
 */
public class SendOffersByEmailMessage {

	public static class Request extends NetworkHandler.SimpleRequest {
		@Override
		public String getOperationName() {
			return "SendOffersByEmail";
		}

		@Override
		public String getTargetURI() {
			return NetworkHandler.COUPONWEB_URL + NetworkHandler.COUPONWEB_CONTEXT + getOperationName();
		}

		public void setEmail(String email) {
			mValueMap.put("email", email);
		}

		/**
		 * @param ids comma-separated offer ids, e.g. "4,9"
		 */
		public void setIds(String ids) {
			mValueMap.put("ids", ids);
		}
	}

	public static class Response extends NetworkHandler.SimpleResponse {
	}
}
