package com.obletix.mobile.couponing;

import java.util.ArrayList;

/**
 * The offers one load from the server returned.
 */
public class OfferList {
	public ArrayList<Offer> offers = new ArrayList<Offer>();
}
