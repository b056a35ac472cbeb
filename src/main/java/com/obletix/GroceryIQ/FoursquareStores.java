/*
 * Looks up venues near a postal code or near coordinates through the Foursquare venue search and
 * turns the JSON reply into Store objects. Either loadStores overload builds a GET request with
 * fixed query parameters and keeps the raw body in mResponse. parseStores must be called after a
 * load, because it reads whatever body that load left. Only venues that have a name, address, city
 * and state are returned.
 */
package com.obletix.GroceryIQ;

import android.location.Location;
import android.text.TextUtils;

import com.obletix.mobile.couponing.RESTWebService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoursquareStores implements LoadStores 
{
	/** The venue search; a development setup may point it at another server. */
	public static String FOURSQ_VENUES_URL = "https://api.foursquare.com/v2/venues/search";
	private static String FOURSQ_INTENT = "browse";
	private static String FOURSQ_VERSION_DATE = "20140312";
	
	/**
	 * These values are sent as string query parameters: a radius of 10000 and at most 20 venues.
	 */
	private static String RADIUS = "10000";
	private static String NUMBER_OF_STORES = "20";
	/**
	 * Two category ids joined with a comma and sent together as a single categoryId value.
	 */
	private static String GROCERY_AND_DRUG = "4bf58dd8d48988d118951735," +
											 "4bf58dd8d48988d10f951735";
	
	/**
	 * The client credentials are added as query parameters on every request.
	 */
	private static String COUPONS_ID = "YOUR_FOURSQUARE_CLIENT_ID";
	private static String COUPONS_SECRET = "YOUR_FOURSQUARE_CLIENT_SECRET";
	
	/**
	 * Raw body of the last response. It stays null until a load completes, and parseStores returns
	 * null in that case.
	 */
	private String mResponse = null;
	
	@Override
	public int loadStores(String zip) 
	{
		// A postal code is sent as the "near" parameter.
		return loadStores("near", zip);
	}

	@Override
	public int loadStores(Location loc) 
	{
		// A null location makes no request and reports 0.
		if (loc == null)
			return 0;
		else
			return loadStores("ll", Double.toString(loc.getLatitude()) + "," +
								Double.toString(loc.getLongitude()));
	}
	
	private int loadStores(String paramName, String paramValue)
	{
		RESTWebService foursquare = new RESTWebService(FOURSQ_VENUES_URL);
		foursquare.addParam(paramName, paramValue);
		foursquare.addParam("limit", NUMBER_OF_STORES);
		foursquare.addParam("intent", FOURSQ_INTENT);
		foursquare.addParam("radius", RADIUS);
		foursquare.addParam("categoryId", GROCERY_AND_DRUG);
		foursquare.addParam("client_id", COUPONS_ID);
		foursquare.addParam("client_secret", COUPONS_SECRET);
		foursquare.addParam("v", FOURSQ_VERSION_DATE);
		
		// Stays 0 if execute or reading the result throws. Otherwise it is whatever getResult
		// reports for the request.
		int result = 0;
		
		try 
		{
			foursquare.execute(RESTWebService.GET);
			mResponse = foursquare.getResponse();
			result = foursquare.getResult();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	@Override
	public ArrayList<Store> parseStores() 
	{
		ArrayList<Store> stores = new ArrayList<Store>();
		
		try 
		{
			if (mResponse == null) return null;
			
			JSONObject jsonObj = new JSONObject(mResponse);
			// With org.json, a missing "response" or "venues" key throws JSONException rather than
			// returning null. That path ends in the catch below, which returns null.
			JSONObject jRespObj = jsonObj.getJSONObject("response");
			
			if (jRespObj == null) return null;
			
			JSONArray jVenArray = jRespObj.getJSONArray("venues");
			
			if (jVenArray == null) return null;
			
			// Each field is copied only if present, so a venue lacking a key keeps the Store
			// default for that field instead of failing the parse.
			for (int i = 0; i < jVenArray.length(); i++) 
			{
				Store currStore = new Store();
				JSONObject venue = jVenArray.getJSONObject(i);
				
				if (venue.has("name"))
					currStore.Name = venue.getString("name");
				
				if (venue.has("location"))
				{
					JSONObject location = venue.getJSONObject("location");
					
					if (location.has("address"))
						currStore.Address = location.getString("address");
					if (location.has("city"))
						currStore.City = location.getString("city");
					if (location.has("state"))
						currStore.State = location.getString("state");
					if (location.has("postalCode"))
						currStore.Zip = location.getString("postalCode");
					if (location.has("lat"))
						currStore.Lat = location.getDouble("lat");
					if (location.has("lng"))
						currStore.Long = location.getDouble("lng");
					if (location.has("distance"))
						currStore.Distance = location.getInt("distance");
				}
				
				if (venue.has("contact"))
				{
					JSONObject contact = venue.getJSONObject("contact");
					
					if (contact.has("formattedPhone"))
						currStore.Phone = contact.getString("formattedPhone");
				}

				// Postal code, coordinates, distance and phone are optional. A venue missing any
				// of name, address, city or state is skipped. For example, a venue with no street
				// address is dropped.
				if (!TextUtils.isEmpty(currStore.Name) 
						&& !TextUtils.isEmpty(currStore.Address)
						&& !TextUtils.isEmpty(currStore.City) 
						&& !TextUtils.isEmpty(currStore.State))
					stores.add(currStore);
			}
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
			// Returning null here, rather than an empty list, lets callers tell a parse failure
			// apart from a reply with no usable venues.
			return null;
		}
		
		return stores;
	}
}
