package com.obletix.mobile.couponing;

/**
 * Asks the print engine which offers are already loaded onto the user's savings cards: the same
 * values and answer as UserRestrictionMessage, under its own operation.
 */
public class UserRestrictionsForCards {

	public static class Request extends UserRestrictionMessage.Request {
		@Override
		public String getOperationName() {
			return "UserRestrictionsForCards";
		}
	}

	public static class Response extends UserRestrictionMessage.Response {
	}
}
