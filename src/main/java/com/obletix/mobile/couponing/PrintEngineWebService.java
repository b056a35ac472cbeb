/*
 * Fetches a user's restriction list from the web service for a given user and device, in two
 * variants that differ only in their request and response message types. Each builds a request,
 * sends it through NetworkHandler, and returns the parsed list only when sending succeeds and the
 * response Status is OK; otherwise it returns null.
 */
package com.obletix.mobile.couponing;

import com.obletix.mobile.networking.NetworkHandler;
import com.obletix.mobile.util.AppInfo;

import java.util.HashMap;

public class PrintEngineWebService {
	
	/**
	 * A missing key becomes "", so callers can use equals without a null check.
	 */
	private static String getMapValue(HashMap<String,String> valueMap, String key){
		String value = valueMap.get(key);
		if (value==null) 
			value = "";
		
		return value;
	}
	
	
	public UserRestrictionList getUserRestrictions(String userId, String deviveId, AppInfo appInfo){
		UserRestrictionMessage.Request req = new UserRestrictionMessage.Request();
		req.setUserId(userId);
		req.setDeviceId(deviveId);
		
		UserRestrictionMessage.Response res  = new UserRestrictionMessage.Response();
		
		if (NetworkHandler.SendRequest(req, res, appInfo))			
		{
			HashMap<String,String> values = res.getResponseValues();
			String resultMessage = getMapValue(values, "Status");
			// A missing Status reads as "", so it also leads to null.
			if(resultMessage.equals("OK")){
				return res.getUserRestrictionsList();
			}
		}
		
		return null;
	}
	
	
	public UserRestrictionList getUserRestrictionsForCards(String userId, String deviveId, AppInfo appInfo){
		UserRestrictionsForCards.Request req = new UserRestrictionsForCards.Request();
		req.setUserId(userId);
		req.setDeviceId(deviveId);
		
		UserRestrictionsForCards.Response res  = new UserRestrictionsForCards.Response();
		
		
		if (NetworkHandler.SendRequest(req, res, appInfo))			
		{
			HashMap<String,String> values = res.getResponseValues();
			String resultMessage = getMapValue(values, "Status");
			if(resultMessage.equals("OK")){
				return res.getUserRestrictionsList();
			}
		}
		
		return null;
	}
}
