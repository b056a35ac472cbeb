/*
 * A zip code text preference that checks each new entry before it is saved. A valid code shows
 * dialog 100 on the hosting preference activity and logs a LocationSettingsChanged OFF event with
 * the code. An invalid code shows dialog 101 instead.
 */
package com.obletix.GroceryIQ.preferences;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import com.obletix.GroceryIQ.GroceryIQPreferenceActivity;
import com.obletix.GroceryIQ.GroceryIQUtils;
import com.obletix.mobile.tracking.UserActionTracking;

/**
 * Overrides the EditTextPreference for the use of support classes and methods 
 * 
 * */
public class GroceryIQEditZipcodePreference extends EditTextPreference implements Preference.OnPreferenceChangeListener {
	Context mContext = null;
	public GroceryIQEditZipcodePreference(Context context, AttributeSet attrs) {
		super(context, attrs);	
		mContext = context;
		this.setOnPreferenceChangeListener(this);
	}
	
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String newZipcode = (String) newValue;
		// The context must be a GroceryIQPreferenceActivity, or this cast throws
		// ClassCastException.
		GroceryIQPreferenceActivity ucvExec = (GroceryIQPreferenceActivity)mContext;
        boolean ltProcessResult = GroceryIQUtils.isValidZipcode(newZipcode);
		if( ltProcessResult )
		{
			ucvExec.showDialog(100);
			UserActionTracking uatInstance = UserActionTracking.getInstance(mContext);
			uatInstance.trackEvent("LocationSettingsChanged", "OFF", newZipcode);
		} else {
			ucvExec.showDialog(101);
		}
		// Returning the check result means an invalid zip code is not persisted and the previous
		// value stays.
		return ltProcessResult;
	}
}
