/*
 * An editable text preference that copies each new value into a static server setting chosen by
 * the preference key. The two tracking keys take the string unchanged. The four network keys get a
 * trailing slash added when it is missing. Any other key rejects the change, so nothing is
 * assigned or persisted.
 */
package com.obletix.GroceryIQ.preferences;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import com.obletix.mobile.networking.NetworkHandler;
import com.obletix.mobile.tracking.TrackingNetworkCall;

/**
 * Extends the  EditTextPreference to provide handling of persistent changes.
 * 
 * */
public class GroceryIQDevServerPreference extends EditTextPreference implements Preference.OnPreferenceChangeListener  {
	
	public GroceryIQDevServerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnPreferenceChangeListener(this);		
	}

	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The cast relies on the text editor passing its value as a String.
		String dbgValue = (String) newValue;
		String prefKey = this.getKey();
		if( prefKey.contentEquals("UA_AUTHORITY") ) {
			TrackingNetworkCall.UA_AUTHORITY = dbgValue;
		} else if ( prefKey.contentEquals("UA_PATH") ) {
			TrackingNetworkCall.UA_PATH = dbgValue;
		} else {
			// For example, an entry without a trailing slash becomes that text plus "/", while one
			// already ending in "/" is kept as is.
			if( !dbgValue.endsWith("/") ) {
				dbgValue = dbgValue + "/";
			}
			if( prefKey.contentEquals("CLIP_URL") ) {
				NetworkHandler.CLIP_URL = dbgValue;
			} else if( prefKey.contentEquals("CLIP_CONTEXT") ) {
				NetworkHandler.CLIP_CONTEXT = dbgValue;
			} else if( prefKey.contentEquals("COUPONWEB_URL") ) {
				NetworkHandler.COUPONWEB_URL = dbgValue;
			} else if( prefKey.contentEquals("COUPONWEB_CONTEXT") ) {
				NetworkHandler.COUPONWEB_CONTEXT = dbgValue;
			} else {
				// This is reached only for keys that match none of the six known names.
				return false;
			}			
		}
		return true;
	}
}
