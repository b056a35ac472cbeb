/*
 * Looks up a scanned UPC locally and, if nothing is found, asks a web service for it.
 * runQueryForDataObject runs the inherited local query first. Only on a null or empty result does
 * it set the local-failure flag and call networkQuery. networkQuery sends a UPCSearchMessage
 * request and turns the response into either a NetworkItemRecord or a UPCNoMatchItemRecord. Each
 * outcome is logged through a tracker that getUAT creates on first use.
 */
package com.obletix.GroceryIQ.core;

import android.content.Context;

import com.obletix.GroceryIQ.webservices.UPCSearchMessage;
import com.obletix.mobile.networking.NetworkHandler;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.util.AppInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class NetworkUPCQuery extends UPCQuery {  
    private String TAG = "NetworkUPCQuery";
    private UserActionTracking mUAT;
    /**
     * Set when the local search returns nothing; callers read it through localSearchFailed after
     * running the query.
     */
    private boolean mLocalSearchFailed = false;

    public NetworkUPCQuery(String upcItem, Context context) {
        super(upcItem, context);
    }
    
    public boolean localSearchFailed() {
        return mLocalSearchFailed;
    }
    
    @Override
    public ArrayList<ItemRecord> runQueryForDataObject() {
    
        ArrayList<ItemRecord> records = super.runQueryForDataObject();  // Run local UPC search
        
        if (records == null || records.size() == 0) {
            // Local UPC Search didn't find anything so run network search
            mLocalSearchFailed = true;
            UserActionTracking uat = getUAT();
            // The event carries the length of the UPC rather than the code itself.
            uat.trackEvent("SearchBarcodeNoLocalResultFound", getUPCLengthAsString());
            records = networkQuery();
        }
        
        return records;
    }
    
    protected ArrayList<ItemRecord> networkQuery() {
        
        ArrayList<ItemRecord> records;
        
        UPCSearchMessage.Request msgreq = new UPCSearchMessage.Request();
        msgreq.setUPC(getSearchString());
        
        UPCSearchMessage.Response msgresp = new UPCSearchMessage.Response();
        
        // A send failure yields an empty list, unlike a FAIL status, which yields a list holding
        // one no-match record.
        boolean bSuccess = NetworkHandler.SendRequest(msgreq, msgresp, AppInfo.getInstance());
        if (!bSuccess) {
            // Request could not be sent; return no results.
            records = new ArrayList<ItemRecord>();
        } else {
            UserActionTracking uat = getUAT();         
            HashMap<String, String> map = msgresp.getResponseValues();
            records = new ArrayList<ItemRecord>();
            
            // An empty response map is handled the same way as a Status of FAIL.
            if (map.isEmpty() || getMapValue(map, "Status").equals("FAIL")) {
                
                // Add UPCNoMatchItemRecord for this search string so we can display 
                // a message to user.
                UPCNoMatchItemRecord upcNoMatchRecord = new UPCNoMatchItemRecord(
                        getSearchString(), null, 0, null);
                
                records.add(upcNoMatchRecord);
                
                // A missing Message becomes an empty string through getMapValue.
                String sErrorMessage = getMapValue(map, "Message");               
                uat.trackEvent("SearchBarcodeOnlineSearchFailed", sErrorMessage);
            } else {              
                // Builds the record from the Brand, Description and Size values in the response.
                NetworkItemRecord record = NetworkItemRecord.createFromValueMap(map);
                records.add(record);
                
                uat.trackEvent("SearchBarcodeOnlineResultFound", getUPCLengthAsString());
            }            
        }
        return records;
    }
    
    private String getMapValue(HashMap<String, String> map, String key) {
        String sValue = map.get(key);
        if (sValue == null) {
            sValue = "";
        }       
        return sValue;
    }
        
    /**
     * Creates the tracker on first use and reuses it for later events.
     */
    protected UserActionTracking getUAT() {
        if (mUAT == null) {
            mUAT = UserActionTracking.getInstance(mContext);
        }
        return mUAT;
    }
    
    /**
     * For example, the 12-digit code "012345678905" gives "12".
     */
    protected String getUPCLengthAsString() {
        return Integer.toString(getSearchString().length());
    }
}
